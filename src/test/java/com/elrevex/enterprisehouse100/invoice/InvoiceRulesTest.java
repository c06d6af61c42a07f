/*
 * Checks three invoicing rules by driving the app through the InvoiceSteps helpers, from launch to
 * the "Mine" tab's invoice home, and then reading the backend's state through its API. A company
 * with no invoicing details gets a dialog and the invoice home closes. One order yields only one
 * request, even when two forms submit it. A service fee that goes unpaid leaves its request
 * pending. Each test signs out first and then signs in with its own phone number.
 */
package com.elrevex.enterprisehouse100.invoice;

import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.click;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.fill;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.history;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.home;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.open;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.orders;
import static com.elrevex.enterprisehouse100.invoice.InvoiceSteps.paidFlight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountApi;

/** The rules invoicing rests on: the company's details must exist; an order is invoiced once; a fee must be paid. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceRulesTest {

    @Before
    public void setUp() {
        AppDriver.signOut();
    }

    @Test
    public void companyWithoutInvoicingDetailsIsToldAndTheScreenCloses() {
        String cell = "13700120101";
        // Registers the user before home() signs in and gives it the organization code ORG002. The
        // test expects the backend to hold no invoicing details for that organization.
        AppDriver.backend().module(AccountApi.class).newUser(cell).addProperty("organization_code", "ORG002");
        Activity home = home(cell);
        // The prefix match allows the dialog to carry more text after the notice. The failure
        // message lists every dialog text that was shown.
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().stream().anyMatch(t -> t.startsWith("暂无开票信息")));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manager_tv_left));
        // The dialog's left button must end the invoice home itself, not only close the dialog.
        assertTrue(home.isFinishing());
    }

    @Test
    public void anOrderIsInvoicedOnlyOnce() {
        String cell = "13700120102";
        Activity home = home(cell);
        JsonObject flight = paidFlight(cell, "CA1502", "钱六");
        Activity orders = orders(home, "国内机票");
        // Selects every offered order, here just the one paid flight.
        click(orders.findViewById(R.id.base_invoice_order_iv_select));
        // the same orders sent twice, from two forms
        Activity first = open(orders.findViewById(R.id.base_invoice_order_tbv_next));
        // Both clicks start a new form from the same selection, so the two forms carry the same
        // order.
        Activity second = open(orders.findViewById(R.id.base_invoice_order_tbv_next));
        fill(first, "示例科技有限公司", "91310000MA1K000001", "qian@example.com");
        fill(second, "示例科技有限公司", "91310000MA1K000001", "qian@example.com");
        click(first.findViewById(R.id.invoice_create_tbv_submit));
        // The first submit creates the request. The second is refused, and its toast names the
        // order number.
        click(second.findViewById(R.id.invoice_create_tbv_submit));
        assertEquals("订单 " + flight.get("no").getAsString() + " 不能开票", ShadowToast.getTextOfLatestToast());
        // The history lists one request, so the refused submit left nothing behind.
        assertEquals(1, history(cell).size());
    }

    @Test
    public void feeLeftUnpaidByAlipayKeepsTheRequestWaiting() {
        String cell = "13700120103";
        Activity home = home(cell);
        // Posts the request straight to the API for the hotel coupon's invoice amount plus a 20
        // fee, as the form would send it. Its status starts as "待支付".
        String no = InvoiceSteps.request(cell, "HotelOrder", InvoiceSteps.hotelOverStandard(cell), 20);
        Activity history = open(home.findViewById(R.id.ticket_history_layout));
        InvoiceSteps.clickText(history.findViewById(R.id.base_order_lv), "待支付");
        Activity detail = AppDriver.follow();
        click(detail.findViewById(R.id.invoice_detail_tbv_submit));
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("支付宝支付"));
        // Confirms the dialog's payment choice and takes the payment screen it starts.
        Activity pass = open(ShadowDialog.getLatestDialog().findViewById(R.id.choice_pay_type_tv_sure));
        // Keeps settling for up to 20 seconds of wall time, stopping as soon as the payment screen
        // finishes.
        for (long end = System.currentTimeMillis() + 20000; !pass.isFinishing() && System.currentTimeMillis() < end; ) {
            AppDriver.settle();
        }
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // Hands the payment screen's result back to the detail screen.
        AppDriver.returnResult(detail, pass);
        assertFalse(detail.isFinishing());
        // The request's service order is still pending on the backend after the failed payment.
        assertEquals("pending", InvoiceSteps.invoices().request(no).getAsJsonObject("service_order").get("status").getAsString());
    }
}
