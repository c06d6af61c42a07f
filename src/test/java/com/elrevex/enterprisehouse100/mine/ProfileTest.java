/*
 * Robolectric tests for the profile screen reached from the Mine tab. They cover editing the name
 * and e-mail, joining and switching companies from the profile and from the home tab menu,
 * uploading an avatar, and the company QR code with its share sheet. Each flow opens screens
 * through Screens, fills fields, clicks the toolbar or dialog buttons, and passes results back
 * with AppDriver.returnResult or by answering requests for a result. Assertions compare what the
 * screens show with the user record the backend holds in usersByCell. Company switching depends on
 * order: the join request is made by scanning, and is only usable after a fresh sign-in.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BindingMailActivity;
import com.elrevex.enterprisehouse100.activity.EnterpriseCheckActivity;
import com.elrevex.enterprisehouse100.activity.EnterpriseQRAcitivity;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.activity.MyProfileNameActivity;
import com.elrevex.enterprisehouse100.activity.UserCenterActivityKT;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.Backend;
import backend.MineApi;

/** The profile: name, e-mail, switching company, the company QR code and its share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Backend reached through AppDriver; its usersByCell map shows what each profile change stored
     * on the server.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Every test starts signed out; each signs in under its own cell number, so users do not
        // share state.
        AppDriver.signOut();
        backend = AppDriver.backend();
    }

    /**
     * Opens the profile from the Mine tab's info view and checks it is the user center screen
     * before returning it.
     */
    private static Activity profile(MainActivityKT main) {
        Activity profile = Screens.open(main, R.id.fragment_mine_tv_info);
        assertTrue(profile instanceof UserCenterActivityKT);
        return profile;
    }

    @Test
    public void changedNameShowsOnProfileAndMineTab() {
        MainActivityKT main = Screens.mineTab("13700000201");
        Activity profile = profile(main);
        Activity name = Screens.open(profile, R.id.user_center_rl_name);
        assertTrue(name instanceof MyProfileNameActivity);
        Screens.type(name, R.id.et_name, "张三丰");
        // The toolbar's right view submits the typed name.
        Screens.click(name, R.id.toolbar_tv_right);
        // Delivers the name screen's result to the profile, so the profile's text is read only
        // after that result arrived.
        AppDriver.returnResult(profile, name);
        assertEquals("张三丰", ((TextView) profile.findViewById(R.id.user_center_tv_name)).getText().toString());
        assertEquals("张三丰", backend.usersByCell.get("13700000201").get("name").getAsString());
        // The main screen stays alive under the profile, and its Mine tab also shows the new name.
        assertEquals("张三丰", ((TextView) main.findViewById(R.id.fragment_mine_tv_name)).getText().toString());
    }

    @Test
    public void nameRulesAreCheckedBeforeSending() {
        Activity name = Screens.open(profile(Screens.mineTab("13700000202")), R.id.user_center_rl_name);
        // An empty name is refused with a toast.
        Screens.type(name, R.id.et_name, "");
        Screens.click(name, R.id.toolbar_tv_right);
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        // This name has 9 Chinese characters, one more than the 8 allowed, so it is refused too.
        Screens.type(name, R.id.et_name, "欧阳一二三四五六七");
        Screens.click(name, R.id.toolbar_tv_right);
        assertEquals("中文姓名长度不能大于8个字符", ShadowToast.getTextOfLatestToast());
        // The stored name is still the seeded one, so both refusals happened before anything was
        // sent.
        assertEquals("用户0202", backend.usersByCell.get("13700000202").get("name").getAsString());
    }

    @Test
    public void boundEmailIsStoredAndShownOnTheProfile() {
        MainActivityKT main = Screens.mineTab("13700000203");
        Activity mail = Screens.open(profile(main), R.id.user_center_rl_email);
        assertTrue(mail instanceof BindingMailActivity);
        // No top-level domain after "example", so the e-mail format check fails and nothing is
        // bound.
        Screens.type(mail, R.id.et_email, "zhang.san@example");
        Screens.click(mail, R.id.toolbar_tv_right);
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        Screens.type(mail, R.id.et_email, "zhang.san@example.com");
        Screens.click(mail, R.id.toolbar_tv_right);
        assertTrue(AppDriver.dialogTexts().contains("绑定邮箱成功！"));
        // The left button of the success dialog closes it, and the mail screen is then finishing.
        Screens.dialogButton(false);
        assertTrue(mail.isFinishing());
        // Opens the profile again from main so the e-mail is read from a freshly loaded screen.
        Activity again = profile(main);
        TextView email = again.findViewById(R.id.user_center_tv_email);
        assertEquals("zhang.san@example.com", email.getText().toString());
    }

    /** Signs in and asks to join 示例物流有限公司 by its QR code; its administrators approve by the user's next sign-in. */
    private MainActivityKT joinSecondCompany(String cell) {
        MainActivityKT main = Screens.mineTab(cell);
        Screens.click(main, R.id.fragment_mine_tv_scan);
        Screens.scan(main, "http://qr.example/join?code=ORG002&orgin=示例物流有限公司");
        return main;
    }

    @Test
    public void switchingCompanyUpdatesProfileAndServer() {
        joinSecondCompany("13700000204");
        // Signs in a second time, after the join request, so the join is approved before the
        // company list is read.
        AppDriver.signIn("13700000204");
        Activity profile = profile(Screens.tab(3));
        // The company row opens the company chooser; clickText below picks the second company by
        // its name.
        Activity check = Screens.open(profile, R.id.user_center_rl_company);
        assertTrue(check instanceof EnterpriseCheckActivity);
        Screens.clickText(check, "示例物流有限公司");
        AppDriver.returnResult(profile, check);
        // UserCompany.getUserCompany reads the company stored on the device, which must now be the
        // new one.
        assertEquals("示例物流有限公司", UserCompany.getUserCompany(check).name);
        // The server copy of the user switched its organization_code from ORG001 to ORG002 as
        // well.
        assertEquals("ORG002", backend.usersByCell.get("13700000204").get("organization_code").getAsString());
        assertEquals("示例物流有限公司", ((TextView) profile.findViewById(R.id.user_center_tv_company)).getText().toString());
    }

    @Test
    public void companyWaitingForApprovalCannotBeSwitchedTo() {
        MainActivityKT main = joinSecondCompany("13700000205");
        Activity check = Screens.open(profile(main), R.id.user_center_rl_company);
        Screens.clickText(check, "示例物流有限公司");
        // Without a second sign-in the join is still unapproved, so choosing it only shows a
        // toast.
        assertEquals("您加入该企业的申请未审核，暂不能切换", ShadowToast.getTextOfLatestToast());
        // The user's company on the server stays ORG001.
        assertEquals("ORG001", backend.usersByCell.get("13700000205").get("organization_code").getAsString());
    }

    @Test
    public void homeTabShowsTheCurrentCompanyAndSwitchesFromItsMenu() {
        joinSecondCompany("13700000208");
        AppDriver.signIn("13700000208");
        // Tab index 0 is the home tab; its company label is a view that opens a menu.
        MainActivityKT main = Screens.tab(0);
        TextView company = main.findViewById(R.id.fragment_service_tv_company);
        assertEquals("示例科技有限公司", company.getText().toString());
        company.performClick();
        // The menu is the latest popup window Robolectric recorded; the list inside it holds the
        // user's companies.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lvShouCangPop);
        // populateItems builds the list rows so that getChildAt(1) returns a real row to click.
        shadowOf(menu).populateItems();
        assertEquals("示例物流有限公司", ((UserCompany) menu.getItemAtPosition(1)).name);
        // Position 1 is the second company, whose name the previous assertion checked.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // Lets pending main-thread work and server calls finish before the label and server are
        // read.
        AppDriver.settle();
        assertEquals("示例物流有限公司", company.getText().toString());
        assertEquals("ORG002", backend.usersByCell.get("13700000208").get("organization_code").getAsString());
        // the new company's settings disable coaches on the grid
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        // Walks the service grid to find the coach item by name and clicks it, passing no view,
        // since the handler is given the position.
        for (int i = 0; i < grid.getCount(); i++) {
            if ("汽车票".equals(((ServiceItem) grid.getItemAtPosition(i)).name)) {
                grid.performItemClick(null, i, i);
            }
        }
        // Clicking the coach item only shows the "service not enabled" toast instead of opening a
        // screen.
        assertEquals("该服务暂未开通，请联系企业管理员", ShadowToast.getTextOfLatestToast());
    }

    /** Hands a result to the screen for the request it made last, as the picker or the crop screen would. */
    private static Intent answerLastRequest(Activity a, Intent data) {
        // Pops the oldest request for a result the screen made, so each call answers the next
        // request in order.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers that request with RESULT_OK and the given data, as the started screen would.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
        AppDriver.settle();
        return request;
    }

    @Test
    public void avatarPickedFromTheAlbumIsCroppedAndUploaded() throws Exception {
        MainActivityKT main = Screens.mineTab("13700000207");
        // Grants camera and storage permissions up front, so the picker flow is driven without
        // answering any permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity profile = profile(main);
        Screens.click(profile, R.id.user_center_rl_head);
        // The chooser dialog's content holds one container whose children are the options.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup items = (ViewGroup) content.getChildAt(0);
        // The second option is the album; its request is checked below to be an ACTION_GET_CONTENT
        // pick.
        items.getChildAt(1).performClick();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 64×64 ARGB image as a JPEG at quality 90 into the cache dir, as the picked
            // picture.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the pick with the file's URI; the app then requests the crop screen.
        Intent pick = answerLastRequest(profile, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the crop screen writes the cropped picture where it was asked to
        Intent crop = shadowOf(profile).peekNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Puts a picture at the crop output path before answering, since the crop result carries
        // no data.
        Files.copy(picture.toPath(), new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // null data: the app must read the cropped file from the path it chose.
        answerLastRequest(profile, null);
        assertEquals("上传头像成功", ShadowToast.getTextOfLatestToast());
        // The server stores the avatar under a path ending in .jpg.
        assertTrue(backend.usersByCell.get("13700000207").get("avatar").getAsString().endsWith(".jpg"));
    }

    @Test
    public void companyQrCarriesTheCompanyCodeAndShareCopiesIt() throws Exception {
        Activity qr = Screens.open(profile(Screens.mineTab("13700000206")), R.id.user_center_rl_code);
        assertTrue(qr instanceof EnterpriseQRAcitivity);
        assertTrue(AppDriver.texts(qr).contains("示例科技有限公司"));
        ImageView image = qr.findViewById(R.id.qr_enterprise_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // One int per pixel, so width × height entries, read row by row with stride equal to the
        // width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing reads the QR image back into text: the pixels become luminance values, which are
        // binarized and then decoded.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded link must end with the company code ORG001, followed by either the company
        // name or an empty "orgin" value.
        assertTrue(text, text.endsWith("ORG001&orgin=示例科技有限公司") || text.endsWith("ORG001&orgin="));

        Screens.click(qr, R.id.share_wechat);
        // The share dialog's "pengyou" option opens a further dialog; the copy view is then looked
        // up on the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.pengyou).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copy).performClick();
        assertEquals("已复制到剪贴板！", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the text the QR image encodes.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
