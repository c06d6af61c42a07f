/*
 * Robolectric tests of the in-app customer-service chat, opened from the help centre and answered
 * by an in-process ChatServer. The tests read the texts the server received and the files it
 * stored. The chat's socket and uploads run on threads of their own, so every check on the answers
 * goes through await, which polls while idling the main looper. messages and last read the
 * adapter's data list rather than views, and layOut sizes the RecyclerView so that its rows exist
 * before they are tapped. The last three tests check a network-loss broadcast, the XML and JSON
 * conversion of a message, and file-type sorting without opening the chat.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import chat.icloudsoft.userwebchatlib.data.bean.MessBean;
import chat.icloudsoft.userwebchatlib.ui.activity.PreViewActivitiy;
import chat.icloudsoft.userwebchatlib.ui.activity.SessionDetailsActivity;
import chat.icloudsoft.userwebchatlib.ui.adapter.SessionDetailAdapter;
import chat.icloudsoft.userwebchatlib.ui.file.activity.FileActivity;
import chat.icloudsoft.userwebchatlib.utils.FileType;
import chat.icloudsoft.userwebchatlib.utils.XmlTool;
import imcc.ChatServer;

/** Online customer service from the help centre: text, suggested replies, history, pictures, files, the network. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() {
        // Each test starts from the signed-out state; the phone number passed to chat decides
        // which user opens the chat.
        AppDriver.signOut();
    }

    /**
     * Opens the help centre from the mine tab of the given number, then its online service, and
     * returns the chat screen.
     */
    private static SessionDetailsActivity chat(String cell) {
        Activity help = Screens.open(Screens.mineTab(cell), R.id.fragment_mine_rl_help);
        Activity chat = Screens.open(help, R.id.help_ll_online);
        assertTrue(chat instanceof SessionDetailsActivity);
        return (SessionDetailsActivity) chat;
    }

    /** Runs the main looper until the condition holds: the chat's socket and uploads run on threads of their own. */
    private static void await(BooleanSupplier condition) {
        // At most 200 rounds of 25 ms, about 5 seconds, before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle applies the UI work posted during the final round, and the assertion makes a
        // timeout fail the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The adapter's data list includes messages that have no bound row yet.
     */
    private static List<MessBean> messages(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.session_details_rv);
        return ((SessionDetailAdapter) list.getAdapter()).getDataList();
    }

    private static String last(Activity chat) {
        List<MessBean> all = messages(chat);
        // Gives "" for an empty chat, so conditions such as startsWith can be polled before the
        // greeting arrives.
        return all.isEmpty() ? "" : all.get(all.size() - 1).getImcc().getRequest().getMessage().getContent();
    }

    private static void layOut(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.session_details_rv);
        // measure(0, 0) passes unspecified specs; the 480 by 4000 layout is tall enough for the
        // rows in these tests to be bound, so they can be found and tapped.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void textAndSuggestedRepliesAreAnsweredAndKeptAsHistory() {
        SessionDetailsActivity chat = chat("13700000691");
        // Waits for the service's greeting, which starts with "您好".
        await(() -> last(chat).startsWith("您好"));
        ((EditText) chat.findViewById(R.id.session_details_et)).setText("发票怎么开？");
        chat.findViewById(R.id.session_details_send_btn).performClick();
        await(() -> last(chat).equals("已收到您的问题：发票怎么开？"));
        // Index 1 is the user's own question, sent after the greeting at index 0.
        assertEquals("1", messages(chat).get(1).getImcc().getRequest().getpositionFlag());

        layOut(chat);
        // Taps a suggested reply by its text, which needs the rows laid out first.
        Screens.clickText(chat, "机票改签");
        await(() -> last(chat).equals("已收到您的问题：机票改签"));
        assertTrue(ChatServer.get().received.contains("机票改签"));
        chat.finish();

        // Reopening the chat for the same number loads the earlier messages as history.
        SessionDetailsActivity again = chat("13700000691");
        assertEquals("发票怎么开？", messages(again).get(1).getImcc().getRequest().getMessage().getContent());
        assertEquals("1", messages(again).get(1).getImcc().getRequest().getsendStatus());
        // Greeting, question, answer, suggested reply and its answer make 5; more are allowed.
        assertTrue(messages(again).size() >= 5);
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedSentAndPreviewed() throws Exception {
        SessionDetailsActivity chat = chat("13700000692");
        await(() -> last(chat).startsWith("您好"));
        chat.findViewById(R.id.session_details_add_btn).performClick();
        chat.findViewById(R.id.session_detail_attache_gallery_tv).performClick();
        // The gallery entry starts a GET_CONTENT request for a result, which is answered by hand
        // below.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 40 by 30 PNG into the app cache to act as the chosen picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the picture's file URI as the gallery result, which starts the upload.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> last(chat).equals("图片已收到"));
        String sent = ChatServer.get().received.get(ChatServer.get().received.size() - 1);
        // The last text the server received wraps a download address on the local server that ends
        // in .jpg.
        assertTrue(sent, sent.matches("<weixin><img>http://127\\.0\\.0\\.1:\\d+/download/.+\\.jpg</img></weixin>"));

        layOut(chat);
        RecyclerView list = chat.findViewById(R.id.session_details_rv);
        // Adapter position 1 is the picture message, the one after the greeting; tapping its image
        // starts the preview.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.type_session_detail_iV).performClick();
        assertEquals(PreViewActivitiy.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFileChosenFromTheListIsSent() throws Exception {
        // Writes a small PDF to external storage before opening the chat, so that the file list
        // can find it.
        File report = new File(Environment.getExternalStorageDirectory(), "行程报告.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("%PDF-1.4 trip".getBytes());
        }
        SessionDetailsActivity chat = chat("13700000693");
        await(() -> last(chat).startsWith("您好"));
        chat.findViewById(R.id.session_details_add_btn).performClick();
        chat.findViewById(R.id.session_detail_attache_file_tv).performClick();
        Activity files = AppDriver.follow();
        assertTrue(files instanceof FileActivity);
        // Waits until the pager's first page is a list holding at least one file.
        await(() -> ((ViewPager) files.findViewById(R.id.activity_file_layout_viewpager)).getChildCount() > 0
                && ((ListView) ((ViewPager) files.findViewById(R.id.activity_file_layout_viewpager)).getChildAt(0)).getCount() > 0);
        ListView documents = (ListView) ((ViewPager) files.findViewById(R.id.activity_file_layout_viewpager)).getChildAt(0);
        // Picking the first document sends it and closes the file list.
        documents.performItemClick(null, 0, 0);
        assertTrue(files.isFinishing());
        await(() -> last(chat).equals("文件已收到"));
        String name = ChatServer.get().received.get(ChatServer.get().received.size() - 1).replaceAll(".*/download/(.*)</file>.*", "$1");
        // The stored name keeps the original name after a hyphen.
        assertTrue(name, name.endsWith("-行程报告.pdf"));
        assertEquals("%PDF-1.4 trip", new String(ChatServer.get().files.get(name)));

        // the sent file opens in another app through a content address
        layOut(chat);
        RecyclerView rows = chat.findViewById(R.id.session_details_rv);
        // Taps each shown file view among the laid-out rows, which starts a viewer for the file.
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View file = rows.getChildAt(i).findViewById(R.id.type_session_detail_file_vv);
            if (file != null && file.isShown()) file.performClick();
        }
        assertEquals("content", shadowOf(chat).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void losingTheNetworkIsToldToTheUser() {
        SessionDetailsActivity chat = chat("13700000694");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so the broadcast below reports no network
        // at all.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver on the main looper so that its toast is shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接不可用，请检查网络", ShadowToast.getTextOfLatestToast());
        chat.finish();
    }

    /** What the app sends comes back intact through the XML the server reads and the JSON the screen parses. */
    @Test
    public void messageXmlRoundTripKeepsMarkupInTheText() {
        // Parses a message whose content holds <, & and double quotes. It converts the message to
        // XML with sendMessage2 and back to JSON with xml2JSON, then parses that JSON into a
        // MessBean again.
        MessBean bean = new com.google.gson.Gson().fromJson(XmlTool.xml2JSON(XmlTool.sendMessage2(
                new com.google.gson.Gson().fromJson("{\"imcc\":{\"command\":{\"code\":\"sendmessage2\"},\"request\":{\"msgID\":\"m1\","
                        + "\"host-im-number\":\"5101\",\"cust-im-number\":\"138\",\"message\":{\"date-time\":\"1\",\"content\":\"a<b & \\\"c\\\"\"}}}}",
                        MessBean.class))), MessBean.class);
        assertEquals("a<b & \"c\"", bean.getImcc().getRequest().getMessage().getContent());
        // The host number survives the round trip as well as the content.
        assertEquals("5101", bean.getImcc().getRequest().getHostimnumber());
    }

    /** Files are sorted into documents and others, and each kind gets its icon. */
    @Test
    public void fileTypesPickTheirPageAndIcon() {
        // An upper-case extension still counts as a document, a .jpg does not, and a .tar counts
        // as an archive.
        assertTrue(FileType.isDocument("REPORT.PDF") && !FileType.isDocument("trip.jpg") && FileType.isZip("logs.tar"));
        assertEquals(chat.icloudsoft.userwebchatlib.R.drawable.type_doc, FileType.getResuorceIdByPath("plan.docx"));
        // A .tar.gz also gets the archive icon.
        assertEquals(chat.icloudsoft.userwebchatlib.R.drawable.type_zip, FileType.getResuorceIdByPath("logs.tar.gz"));
        assertEquals(chat.icloudsoft.userwebchatlib.R.drawable.type_unknow, FileType.getResuorceIdByPath("trip.jpg"));
    }
}
