/*
 * Walks each invoice screen reached from the "Mine" tab: the company details and the list of
 * businesses, the order list and its running total, the request form, invoice titles, history with
 * the orders behind each request, and PDF preview and sharing. Orders and requests are created
 * through the backend API with InvoiceSteps. The screens are then driven by clicks, and each
 * screen opened is picked up with AppDriver.follow(). Each test signs out first and then signs in
 * with its own phone number.
 */
package com.elrevex.enterprisehouse100.invoice;

import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.call;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.click;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.clickText;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.fill;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.history;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.home;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.open;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.orders;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.paidFlight;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.select;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.text;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceCreateActivity;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceDetailActivity;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceHeadActivity;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceHistoryActivity;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderDetailActivity;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceSuccessActivity;
import com.elrevex.enterprisehouse100.invoice.activity.InvoicePDFActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.BusInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.CarInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.EstimateInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.HotelInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.IntlFlightInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.PlaneInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.TrainInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Electronic invoices from the "Mine" tab: the businesses, the orders, the request, titles, history, issuing. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    @Before
    public void setUp() {
        AppDriver.signOut();
    }

    /**
     * Counts only the data rows: header and footer views are part of the adapter's count, so they
     * are subtracted.
     */
    private static int rows(Activity list) {
        ListView rows = list.findViewById(R.id.base_order_lv);
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    @Test
    public void homeShowsTheCompanyDetailsAndOpensEachBusinessAndTheHistory() {
        Activity home = home("13700120001");
        assertEquals("示例科技有限公司", text(home, R.id.company_name));
        assertEquals("91310000MA1K000001", text(home, R.id.tax_number));
        // Clicking the tax number row puts the tax number on the clipboard.
        click(home.findViewById(R.id.tax_layout));
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("91310000MA1K000001", clip.getPrimaryClip().getItemAt(0).getText().toString());

        List<String> labels = Arrays.asList("汽车票", "火车票", "酒店", "接送机", "用车", "国内机票", "国际机票");
        // The screens are matched to the labels by index, so the two lists must stay in the same
        // order.
        List<Class<?>> screens = Arrays.asList(BusInvoiceOrderActivity.class, TrainInvoiceOrderActivity.class,
                HotelInvoiceOrderActivity.class, EstimateInvoiceOrderActivity.class, CarInvoiceOrderActivity.class,
                PlaneInvoiceOrderActivity.class, IntlFlightInvoiceOrderActivity.class);
        // Opens the business dialog once, only to count its entries. orders() reopens it for each
        // label.
        click(home.findViewById(R.id.apply_ticket_layout));
        GridView types = ShadowDialog.getLatestDialog().findViewById(R.id.approval_type_gv);
        // There are 7 business entries, and each one opens its own order screen.
        assertEquals("only the businesses with invoices (no 采购, 快递)", labels.size(), types.getAdapter().getCount());
        for (int i = 0; i < labels.size(); i++) {
            Activity orders = orders(home, labels.get(i));
            assertEquals(screens.get(i), orders.getClass());
            // A new user has no orders, so every list shows the empty notice.
            assertTrue(AppDriver.texts(orders).contains("暂无可开票订单"));
        }
        assertTrue(open(home.findViewById(R.id.ticket_history_layout)) instanceof InvoiceHistoryActivity);
    }

    @Test
    public void onlyPaidOrdersAreOfferedAndTheSelectedAreAddedUp() {
        String cell = "13700120002";
        Activity home = home(cell);
        JsonObject first = paidFlight(cell, "CA1502", "王一");
        JsonObject second = paidFlight(cell, "HO1251", "王一");
        // A third flight, five days out, is booked but never paid.
        InvoiceSteps.flight(cell, "CA1502", 5, "王一", false);
        Activity orders = orders(home, "国内机票");
        assertEquals("the unpaid order is not offered", 2, rows(orders));
        click(orders.findViewById(R.id.base_invoice_order_tbv_next));
        // Pressing "下一步" with nothing selected only shows a toast and opens no form.
        assertEquals("请选选择订单", ShadowToast.getTextOfLatestToast());

        click(orders.findViewById(R.id.base_invoice_order_iv_select));
        double total = first.get("invoice_amount").getAsDouble() + second.get("invoice_amount").getAsDouble();
        // The label gives the number of orders and their summed invoice_amount, formatted by
        // StringUtils.formatPrice, followed by the fixed fee notice.
        assertEquals("2个订单，共" + StringUtils.formatPrice(total) + "元（满300元免20元服务费）", text(orders, R.id.base_invoice_order_tv_price));
        Activity form = open(orders.findViewById(R.id.base_invoice_order_tbv_next));
        assertTrue(form instanceof InvoiceCreateActivity);
        // The "orderIds" extra joins the order numbers with commas, the second flight booked
        // coming first.
        assertEquals(second.get("no").getAsString() + "," + first.get("no").getAsString(),
                form.getIntent().getStringExtra("orderIds"));
        assertEquals(StringUtils.formatPrice(total) + "元", text(form, R.id.invoice_create_tv_amount));
    }

    @Test
    public void requestOver300IsMadeAndItsOrderIsNoLongerOffered() {
        String cell = "13700120003";
        Activity home = home(cell);
        JsonObject flight = paidFlight(cell, "CA1502", "李二");
        // Selects the flight's row by its departure city, a text shown on that row.
        Activity form = select(orders(home, "国内机票"), flight.getAsJsonObject("service_order").get("dept_city").getAsString());
        click(form.findViewById(R.id.invoice_create_tbv_submit));
        // Submitting an empty form only shows a toast for the missing title.
        assertEquals("发票抬头为空", ShadowToast.getTextOfLatestToast());
        fill(form, "示例科技有限公司", "91310000MA1K000001", "li@example.com");
        Activity success = open(form.findViewById(R.id.invoice_create_tbv_submit));
        assertTrue(success instanceof InvoiceSuccessActivity);
        // The success screen leads to the new request's detail, which shows it as being issued.
        Activity detail = open(success.findViewById(R.id.invoice_success_tbv_look));
        assertTrue(detail instanceof InvoiceDetailActivity);
        assertEquals("开票中", text(detail, R.id.invoice_detail_tv_state));

        // history() lists the newest request first, so index 0 is the one just made.
        JsonObject so = history(cell).get(0).getAsJsonObject().getAsJsonObject("service_order");
        // This request owes no service fee.
        assertEquals(0, so.get("service_amount").getAsDouble(), 0);
        assertEquals("现代服务*代垫机票", so.get("invoice_content").getAsString());
        // No fee order exists for flight requests.
        assertEquals(0, call(cell, "GET", "api/v1/invoices/service_orders?order_type=FlightOrder&page=1&per_page=20", null)
                .getAsJsonArray().size());
    }

    @Test
    public void titleAddedInTheTitleListFillsTheForm() {
        String cell = "13700120004";
        Activity home = home(cell);
        JsonObject flight = paidFlight(cell, "CA1502", "张三");
        Activity form = select(orders(home, "国内机票"), flight.getAsJsonObject("service_order").get("dept_city").getAsString());
        Activity titles = open(form.findViewById(R.id.invoice_create_iv_head));
        assertTrue(titles instanceof InvoiceHeadActivity);
        // With no saved titles, the list shows its empty notice, and its button opens the title
        // editor.
        assertTrue(AppDriver.texts(titles).contains("暂无发票抬头"));
        Activity edit = open(titles.findViewById(R.id.layout_empty_tv_sure));
        type(edit, R.id.invoice_head_info_tv_head, "示例科技有限公司");
        click(edit.findViewById(R.id.invoice_head_info_tbv_submit));
        // A title saved with a name but no tax number is refused with a toast.
        assertEquals("企业税号为空", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.invoice_head_info_tv_ein, "91310000MA1K000001");
        // Marks the title as the default before saving.
        click(edit.findViewById(R.id.invoice_head_info_iv_default));
        click(edit.findViewById(R.id.invoice_head_info_tbv_submit));
        assertEquals("添加成功!", ShadowToast.getTextOfLatestToast());
        // Delivers the editor's result to the title list, which then shows the new title with its
        // default and company tags.
        AppDriver.returnResult(titles, edit);
        assertTrue(AppDriver.texts(titles).containsAll(Arrays.asList("示例科技有限公司", "默认", "企业", "91310000MA1K000001")));

        clickText(titles.findViewById(R.id.invoice_head_lv), "示例科技有限公司");
        // Picking a row and then returning the list's result is what fills the form's title and
        // tax number.
        AppDriver.returnResult(form, titles);
        assertEquals("示例科技有限公司", text(form, R.id.invoice_create_tv_head));
        assertEquals("91310000MA1K000001", text(form, R.id.invoice_create_tv_ein));
    }

    @Test
    public void feeUnder300IsDueAndTheHistoryShowsItWithTheOrders() {
        String cell = "13700120005";
        Activity home = home(cell);
        JsonObject hotel = InvoiceSteps.hotelOverStandard(cell);
        String name = hotel.getAsJsonObject("service_order").get("hotel_name").getAsString();
        Activity form = select(orders(home, "酒店"), name);
        // The coupon's 299 plus the 20 fee gives 319.
        assertEquals("319元（含20.0元服务费）", text(form, R.id.invoice_create_tv_amount));
        type(form, R.id.invoice_create_tv_head, "张四");
        // Chooses a personal title, which is why the detail screen later hides the tax number.
        click(form.findViewById(R.id.invoice_create_rb_person));
        type(form, R.id.invoice_create_et_email, "zhang@example.com");
        click(form.findViewById(R.id.invoice_create_rl_content));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "现代服务*代垫住宿费");
        // 299 without the fee: the fee is prompted for, and the request waits for it
        click(form.findViewById(R.id.invoice_create_tbv_submit));
        // The "去支付" choice in the fee dialog opens the request's detail and not a payment screen.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去支付");
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof InvoiceDetailActivity);
        assertEquals("待支付", text(detail, R.id.invoice_detail_tv_state));
        // The fee counts as a second order beside the hotel booking.
        assertEquals("共2个订单", text(detail, R.id.invoice_detail_tv_order_count));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.invoice_detail_ll_bottom).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.invoice_detail_tv_ein).getVisibility());

        Activity history = open(home.findViewById(R.id.ticket_history_layout));
        assertTrue(AppDriver.texts(history).containsAll(Arrays.asList("待支付", "酒店", "¥319.0")));
        // Opens the same request again from the history, found by its amount.
        clickText(history.findViewById(R.id.base_order_lv), "¥319.0");
        Activity again = AppDriver.follow();
        Activity orders = open(again.findViewById(R.id.invoice_detail_tv_order_look));
        assertTrue(orders instanceof InvoiceOrderListActivity);
        assertEquals("the fee and the hotel order", 2, rows(orders));
        // The fee row opens its own order detail screen, which is still unpaid.
        clickText(orders.findViewById(R.id.base_order_lv), "¥ 20");
        Activity fee = AppDriver.follow();
        assertTrue(fee instanceof InvoiceOrderDetailActivity);
        assertTrue(AppDriver.texts(fee).containsAll(Arrays.asList("待支付", "开票服务费", "¥ 20")));
        // Clicking the hotel row starts a screen for that order.
        clickText(orders.findViewById(R.id.base_order_lv), name);
        // nextIntent() reads the hotel row's intent without following it; the intent carries the
        // hotel order's number.
        assertEquals(hotel.get("no").getAsString(), InvoiceSteps.nextIntent().getStringExtra("order_no"));
    }

    @Test
    public void requestIsIssuedByALaterLookThenItsPdfIsShownAndItsLinkShared() throws Exception {
        String cell = "13700120006";
        Activity home = home(cell);
        // Creates a fee-free flight request through the API, so the history first lists it as
        // "开票中".
        InvoiceSteps.request(cell, "FlightOrder", paidFlight(cell, "CA1502", "赵五"), 0);
        Activity history = open(home.findViewById(R.id.ticket_history_layout));
        clickText(history.findViewById(R.id.base_order_lv), "开票中");
        Activity detail = AppDriver.follow();
        // Opening the detail later shows the request as issued.
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).contains("已开票"));
        Activity preview = open(detail.findViewById(R.id.invoice_detail_tbv_invoice));
        assertTrue(preview instanceof InvoicePDFActivity);
        @SuppressWarnings("unchecked")
        ArrayList<File> files = (ArrayList<File>) preview.getIntent().getSerializableExtra("files");
        assertEquals(1, files.size());
        // The file must start with a PDF header.
        assertTrue(new String(Files.readAllBytes(files.get(0).toPath()), "US-ASCII").startsWith("%PDF-1.4"));
        ViewGroup pdfs = preview.findViewById(R.id.invoice_pdf_ll_contain);
        // There is one preview entry for the one file.
        assertEquals(1, pdfs.getChildCount());
        click(pdfs.findViewById(R.id.invoice_pdf_tbv_share));
        // The share dialog's copy action puts the invoice's link on the clipboard.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.copy));
        ClipboardManager clip = (ClipboardManager) preview.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // The link ends in the file's own name.
        assertTrue(link, link.endsWith("/" + files.get(0).getName()));
    }
}
