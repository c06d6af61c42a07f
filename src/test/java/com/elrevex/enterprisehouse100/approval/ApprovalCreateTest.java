package com.elrevex.enterprisehouse100.approval;

import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.approvals;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.call;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.click;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.clickText;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.colleague;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.dialogButton;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.nextIntent;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.open;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.pickDay;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.approval.activity.TissueStructureActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Creating an application: the car form with people from the org chart, order approvals, drafts, attachments. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalCreateTest {

    @Before
    public void setUp() {
        // The sign-out state is cleared before every test, because the HTTP headers and singletons
        // outlive each test's Application.
        AppDriver.signOut();
    }

    /** The car application form, opened from the approvals tab's "发起申请" and the type "用车". */
    private static Activity carForm(String cell) {
        MainActivityKT main = tab(cell);
        click(main.findViewById(R.id.approval_rl_add));
        // The type picker is a grid inside the dialog that the add button just showed, so it is
        // found through the latest dialog.
        GridView types = ShadowDialog.getLatestDialog().findViewById(R.id.approval_type_gv);
        // Position 0 is the type this form is tested with; clicking the laid-out child at that
        // position works as a tap on it would.
        types.performItemClick(types.getChildAt(0), 0, 0);
        // follow starts the screen the app asked for and settles. The assertion prints what was
        // reached, so a wrong route shows in the failure message.
        Activity form = AppDriver.follow();
        assertTrue(String.valueOf(form), form instanceof ApprovalCreateNewActivity);
        return form;
    }

    /** Taps the "add" tile of a people row and picks someone of a department in the org chart. */
    private static void pick(Activity form, int row, String department, String name) {
        RecyclerView people = form.findViewById(row);
        // The last laid-out child of a people row is its add tile, whatever people the row already
        // holds.
        Activity org = open(people.getChildAt(people.getChildCount() - 1));
        assertTrue(org instanceof TissueStructureActivity);
        clickText(org, department);
        // The search for the name is limited to the department's list, so a matching text
        // elsewhere on the screen cannot be tapped by mistake.
        clickText(org.findViewById(R.id.tissue_structure_lv), name);
        click(org.findViewById(R.id.tissue_structure_tbv_sure));
        // The form only learns the choice once the org chart's result is passed to it, as the
        // system would for a screen started for a result.
        AppDriver.returnResult(form, org);
    }

    /** Fills the car part: a city, the days and a car type. */
    private static void carDetails(Activity form, String city, LocalDate begin, LocalDate end, String carType) {
        clickText(form, "+ 添加");
        Activity cities = AppDriver.follow();
        ((EditText) cities.findViewById(R.id.car_city_et_search)).setText(city);
        ListView list = cities.findViewById(R.id.car_city_lv);
        // The first row of the search results is taken, and no view is passed with the click, so
        // the list's listener must act from the position alone.
        list.performItemClick(null, 0, 0);
        // The city reaches the form only through this hand-back, just as the people do in pick.
        AppDriver.returnResult(form, cities);
        // The day picker for each end is opened from its own field and reports the day back to the
        // form.
        pickDay(form, open(form.findViewById(R.id.tv_start_time)), begin);
        pickDay(form, open(form.findViewById(R.id.tv_end_time)), end);
        // The car type is chosen by its label, as the user sees it.
        clickText(form, carType);
    }

    private static List<String> names(JsonArray people) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : people) {
            out.add(e.getAsJsonObject().get("user_name").getAsString());
        }
        return out;
    }

    /** The user's latest application, as the server keeps it. */
    private static JsonObject latest(String cell) {
        // Entry 0 is taken to be the newest one. Since each test uses its own phone number, the
        // list holds only that test's applications.
        JsonArray sent = call(cell, "GET", "api/v1/approvals?type=my_submit&page=1", null).getAsJsonArray("data");
        return sent.get(0).getAsJsonObject();
    }

    @Test
    public void carApplicationGoesToTheChosenApproverThenTheCompanyDefault() {
        colleague("13600130201", "钱六");
        Activity form = carForm("13600130201");
        click(form.findViewById(R.id.approval_tbv_0));
        ((EditText) form.findViewById(R.id.remark_et_content)).setText("去上海参加培训");
        pick(form, R.id.recycle_approval_people, "财务部", "李经理");
        pick(form, R.id.recycle_copy_people, "市场部", "赵敏");
        carDetails(form, "上海", LocalDate.now().plusDays(1), LocalDate.now().plusDays(3), "经济型");
        click(form.findViewById(R.id.tv_add));
        click(form.findViewById(R.id.tbv_commit_approval));
        // Submitting shows a dialog first, and the application is sent only after one of its
        // buttons is pressed.
        dialogButton(false);
        // A successful submit asks for the main screen and closes the form.
        assertEquals(MainActivityKT.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(form.isFinishing());

        JsonObject sent = latest("13600130201");
        assertEquals("applying", sent.get("status").getAsString());
        assertEquals("evection", sent.get("category").getAsString());
        assertEquals("去上海参加培训", sent.get("description").getAsString());
        // The approver picked by hand comes before the company default. In the copy list the
        // default comes first and the picked person follows.
        assertEquals(Arrays.asList("李经理", "陈总"), names(sent.getAsJsonArray("approve_users")));
        assertEquals(Arrays.asList("王会计", "赵敏"), names(sent.getAsJsonArray("cc_users")));
        JsonObject car = sent.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("detail");
        assertEquals("上海市", car.getAsJsonArray("cities").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("经济型", car.getAsJsonArray("types").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, car.get("total_count").getAsInt());
        // The chosen days are sent as whole days: the start at the day's first second, the end at
        // its last.
        assertEquals(LocalDate.now().plusDays(1) + " 00:00:00", car.get("begin_at").getAsString());
        assertEquals(LocalDate.now().plusDays(3) + " 23:59:59", car.get("end_at").getAsString());
        assertEquals("钱六", car.get("user_name").getAsString());
    }

    @Test
    public void approverFoundBySearchInTheOrgChart() {
        colleague("13600130202", "孙八");
        Activity form = carForm("13600130202");
        RecyclerView people = form.findViewById(R.id.recycle_approval_people);
        Activity org = open(people.getChildAt(people.getChildCount() - 1));
        // The toolbar's right icon opens the org chart's search screen.
        Activity search = open(org.findViewById(R.id.toolbar_iv_right));
        ((EditText) search.findViewById(R.id.tissue_search_et_search)).setText("会计");
        // Settling lets the search request that the typed text set off finish before the results
        // are read.
        AppDriver.settle();
        assertTrue(AppDriver.texts(search).containsAll(Arrays.asList("王会计", "财务部")));
        clickText(search, "王会计");
        // Results go back in the reverse order of opening: the search first reports to the org
        // chart, and the org chart then reports to the form.
        AppDriver.returnResult(org, search);
        AppDriver.returnResult(form, org);
        // The company default approver is still shown next to the one found by search.
        assertTrue(AppDriver.texts(form).containsAll(Arrays.asList("王会计", "陈总")));
        // The adapter's first item is the person chosen by hand, because hand-picked approvers
        // come before the default.
        assertEquals("王会计", ((com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson)
                ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) people.getAdapter()).getData().get(0)).name);
    }

    @Test
    public void orderOverTheTravelRulesShowsItsReasonAndGoesForApprovalOnce() {
        JsonObject user = colleague("13600130203", "李九");
        approvals().overLimit(user, "T2400000301", "train_order", "553.50", Arrays.asList("超出差旅标准：一等座"),
                Arrays.asList("企业规定乘坐二等座"));
        ApprovalSteps.signIn("13600130203");
        // as the train order screen opens it when the company's rule asks for an approval
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                ApprovalCreateNewActivity.class).putExtra("orderNo", "T2400000301").putExtra("orderType", "train_order")
                .putExtra("orderPrice", "553.50");
        Activity form = AppDriver.start(intent);
        // Settling lets the form's loads finish, so the order's reason, price and default approver
        // are on screen.
        AppDriver.settle();
        assertTrue(AppDriver.texts(form).containsAll(Arrays.asList("超出差旅标准：一等座", "553.50", "陈总")));
        click(form.findViewById(R.id.approval_tbv_1));
        ((EditText) form.findViewById(R.id.remark_et_content)).setText("客户临时改期");
        click(form.findViewById(R.id.tbv_commit_approval));
        dialogButton(false);

        // The application is looked up by its order number, since this order was not started from
        // the car form.
        JsonObject sent = approvals().approvalOf("T2400000301");
        assertEquals("applying", sent.get("status").getAsString());
        JsonObject item = sent.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("train_order", item.get("itemable_type").getAsString());
        assertEquals("553.50", item.get("expect_amount").getAsString());
        assertEquals("超出差旅标准：一等座", item.getAsJsonArray("transfinite_cause").get(0).getAsString());

        // the same order cannot go for approval twice, and an order within the rules needs none
        form = AppDriver.start(intent);
        AppDriver.settle();
        click(form.findViewById(R.id.approval_tbv_1));
        ((EditText) form.findViewById(R.id.remark_et_content)).setText("再次提交");
        click(form.findViewById(R.id.tbv_commit_approval));
        // This time no confirm dialog is answered; the server's refusal is shown as a dialog
        // straight away.
        assertTrue(AppDriver.dialogTexts().contains("该订单已提交审批"));
        // putExtra changes the shared intent in place, so this start and any later use of the
        // intent carry the other order number.
        form = AppDriver.start(intent.putExtra("orderNo", "T2400000399"));
        AppDriver.settle();
        assertTrue(AppDriver.texts(form).contains("553.50"));
        click(form.findViewById(R.id.approval_tbv_1));
        ((EditText) form.findViewById(R.id.remark_et_content)).setText("无需审批的订单");
        click(form.findViewById(R.id.tbv_commit_approval));
        assertTrue(AppDriver.dialogTexts().contains("该订单无需审批"));
    }

    @Test
    public void draftIsSavedThenSubmittedFromTheSentList() {
        colleague("13600130204", "周十");
        Activity form = carForm("13600130204");
        click(form.findViewById(R.id.approval_tbv_2));
        ((EditText) form.findViewById(R.id.remark_et_content)).setText("办公室搬迁用车");
        carDetails(form, "杭州", LocalDate.now().plusDays(2), LocalDate.now().plusDays(2), "商务型");
        click(form.findViewById(R.id.tbv_save_draft));
        assertEquals("草稿已保存！", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        JsonObject draft = latest("13600130204");
        assertEquals("draft", draft.get("status").getAsString());
        // A draft has been sent to nobody yet, so the server has no received time for it.
        assertTrue("nobody is asked yet", approvals().approval(draft.get("id").getAsInt()).get("received_at").isJsonNull());

        // The list of sent applications is opened from the main screen's approvals tab.
        Activity sent = open(tab("13600130204").findViewById(R.id.fv_approval_send));
        assertTrue(AppDriver.texts(sent).containsAll(Arrays.asList("周十的办公申请", "草稿", "提交")));
        // The draft's row has its own submit button, which sends the stored draft without opening
        // the form again.
        clickText(sent, "提交");
        assertEquals("提交审批成功!", ShadowToast.getTextOfLatestToast());
        JsonObject submitted = approvals().approval(draft.get("id").getAsInt());
        assertEquals("applying", submitted.get("status").getAsString());
        assertEquals("办公室搬迁用车", submitted.get("description").getAsString());
        // The same list screen updates the row's status after a successful submit.
        assertTrue(AppDriver.texts(sent).contains("审批中"));
    }

    @Test
    public void applicationIsRefusedWhenTheCompanyApproversChangedMeanwhile() {
        colleague("13600130205", "吴十一");
        Activity form = carForm("13600130205");
        click(form.findViewById(R.id.approval_tbv_3));
        ((EditText) form.findViewById(R.id.remark_et_content)).setText("参加行业展会");
        carDetails(form, "北京", LocalDate.now(), LocalDate.now().plusDays(1), "出租车");
        // The company defaults are changed after the form has loaded them, so the form now holds
        // an outdated set.
        approvals().setDefaults(Arrays.asList(ApprovalSteps.MANAGER), Arrays.asList(ApprovalSteps.ACCOUNTANT));
        try {
            click(form.findViewById(R.id.tbv_commit_approval));
            assertTrue(AppDriver.dialogTexts().contains("企业默认审批人已变更，请确认后重新提交"));
            // The refused application must not have been stored at all, so the user's sent list
            // stays empty.
            assertEquals(0, call("13600130205", "GET", "api/v1/approvals?type=my_submit&page=1", null)
                    .getAsJsonArray("data").size());
            // a new form starts from the company's approvers as they are now
            assertTrue(AppDriver.texts(carForm("13600130205")).contains("李经理"));
        } finally {
            // The defaults are put back even when an assertion fails, because other tests expect
            // the original approvers.
            approvals().setDefaults(Arrays.asList(ApprovalSteps.BOSS), Arrays.asList(ApprovalSteps.ACCOUNTANT));
        }
    }

    @Test
    @Config(shadows = FileImageDecoderShadow.class)
    public void pictureFromTheGalleryGoesWithTheApplication() throws Exception {
        colleague("13600130206", "郑十二");
        Activity form = carForm("13600130206");
        // The permissions are granted so that the app's checks pass and the photo dialog opens.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView pictures = form.findViewById(R.id.recycle_approval_pic);
        // The picture row starts with its add tile in position 0, and that tile opens the photo
        // dialog.
        click(pictures.getChildAt(0).findViewById(R.id.approval_attachment_iv_icon));
        // the photo dialog: take a picture, or choose one from the gallery
        ViewGroup choices = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
                .getChildAt(0);
        click(choices.getChildAt(1));
        // The app asks for a picture by starting an activity for a result, and that request is
        // read back here instead of going to a real gallery.
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picture = new File(form.getCacheDir(), "receipt.jpg");
        // a real JPEG, which the host's image decoding reads (a bitmap compressed under Robolectric is not one)
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the system's crop screen writes the cut picture where the app asked
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request names the file to write the cut picture to, and the copy below fills
        // that file.
        Uri cut = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture.toPath(), new File(cut.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The crop result carries no data, so the app reads the picture from the file it named.
        shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        AppDriver.settle();
        // The row now holds the chosen picture next to the tile that was tapped, and the server
        // receives exactly one attachment for it.
        assertEquals(2, pictures.getAdapter().getItemCount());

        click(form.findViewById(R.id.approval_tbv_0));
        ((EditText) form.findViewById(R.id.remark_et_content)).setText("报销凭证见附件");
        carDetails(form, "南京", LocalDate.now(), LocalDate.now(), "出租车");
        click(form.findViewById(R.id.tbv_commit_approval));
        dialogButton(false);
        JsonArray attachments = latest("13600130206").getAsJsonArray("attachments");
        assertEquals(1, attachments.size());
        // The uploaded picture keeps its JPEG file ending in the stored URL.
        assertTrue(attachments.get(0).getAsJsonObject().get("file_url").getAsString().endsWith(".jpg"));
    }
}
