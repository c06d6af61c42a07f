/*
 * Runs one chat over a WebSocket: on open it sends the visitor's opening packet, each incoming
 * frame becomes a MessBean appended to the list, and typed or clicked text goes straight to the
 * socket. Pictures and files are shown as pending, uploaded by HTTP multipart, then sent with the
 * upload reply in place of the file name. Each message is saved under custId when added and again
 * when its status changes. OkHttp callbacks move to the UI thread before touching the list, the
 * adapter or the database.
 */
package chat.icloudsoft.userwebchatlib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.data.bean.MessBean;
import chat.icloudsoft.userwebchatlib.data.bean.PropertyInfo;
import chat.icloudsoft.userwebchatlib.data.local.DbMessTransUtils;
import chat.icloudsoft.userwebchatlib.ui.adapter.SessionDetailAdapter;
import chat.icloudsoft.userwebchatlib.ui.base.BaseActivity;
import chat.icloudsoft.userwebchatlib.ui.fragment.AttachmentOneFragment;
import chat.icloudsoft.userwebchatlib.ui.fragment.AttachmentTwoFragment;
import chat.icloudsoft.userwebchatlib.utils.AppUtil;
import chat.icloudsoft.userwebchatlib.utils.ConnectionChangeReceiver;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.LogUtil;
import chat.icloudsoft.userwebchatlib.utils.MessageNotifyUtils;
import chat.icloudsoft.userwebchatlib.utils.XmlTool;
import chat.icloudsoft.userwebchatlib.widget.view.TopMenuBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 在线客服会话：连接 AppUtil.init 设置的客服消息服务，发送访客信息（hostNum 客服号、custId 访客号、
 * imUserNick、strIMUserheadimgurl），之后收发文字消息，发送图片和文件（先上传，消息里带上传后的地址）。
 * 消息报文由 XmlTool 生成和解析；历史消息存在本地（DbMessTransUtils）。
 */
public class SessionDetailsActivity extends BaseActivity {
    private static final String TAG = "SessionDetailsActivity";

    /**
     * The adapter shows this same list, so each add is followed by a notify call.
     */
    private final List<MessBean> messages = new ArrayList<>();
    private final Gson gson = new Gson();
    private SessionDetailAdapter adapter;
    private RecyclerView recyclerView;
    private EditText inputEdit;
    private WebSocket webSocket;
    private String hostNum;
    private String custId;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Registered for connectivity broadcasts in onCreate and unregistered in onDestroy.
     */
    private final ConnectionChangeReceiver connectionReceiver = new ConnectionChangeReceiver();
    /**
     * 消息中的指令被点击：发送指令；文件列表中选了文件：发送文件
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only two actions, so anything other than the click action is the
            // file-pick action, whose path extra is sent as a file.
            if (Constant.BROADCAST_RECEIVER_Click_MSG_ACTION_KEY.equals(intent.getAction())) {
                sendText(intent.getStringExtra(Constant.BROADCAST_RECEIVER_ClickMsg_Content_key));
            } else {
                sendFile(new File(intent.getStringExtra(Constant.BROADCAST_RECEIVER_File_Path)), "file");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_details);
        // custId also selects which saved history is loaded and under which id new messages are
        // stored.
        hostNum = getIntent().getStringExtra("hostNum");
        custId = getIntent().getStringExtra("custId");

        TopMenuBar topMenuBar = findViewById(R.id.session_details_top_menu);
        topMenuBar.setTitle("在线客服");
        topMenuBar.getLeftButton().setBackgroundResource(R.drawable.selector_icon_top_back_btn);
        topMenuBar.getLeftButton().setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.session_details_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // History is loaded before the adapter is built so the first layout already shows it.
        messages.addAll(DbMessTransUtils.QueryMessages(custId));
        adapter = new SessionDetailAdapter(this, messages, recyclerView);
        // This screen records no voice: text and pictures are resent.
        adapter.setOnFailSendMessageListener((flag, msg, dialog, total) -> {
            dialog.dismiss();
            // The adapter gives 0 with the text or 2 with the local picture path; other flags only
            // close the dialog. A resend is a new message with a new id, so the failed entry stays
            // in the list.
            if (flag == 0) sendText(msg);
            if (flag == 2) sendFile(new File(msg), "img");
        });
        recyclerView.setAdapter(adapter);

        inputEdit = findViewById(R.id.session_details_et);
        findViewById(R.id.session_details_send_btn).setOnClickListener(v -> {
            // Trimmed, so whitespace-only input is neither sent nor cleared.
            String text = inputEdit.getText().toString().trim();
            if (text.length() > 0) {
                sendText(text);
                inputEdit.setText("");
            }
        });
        View attachPanel = findViewById(R.id.session_details_attach_panel);
        findViewById(R.id.session_details_add_btn).setOnClickListener(v ->
                attachPanel.setVisibility(attachPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        AttachmentOneFragment attachment = new AttachmentOneFragment();
        // Chosen and taken pictures both go through the same upload path as files, marked "img".
        attachment.setOnChoosePictureListener(file -> sendFile(file, "img"));
        attachment.setOnTakePictureListener(file -> sendFile(file, "img"));
        getFragmentManager().beginTransaction().add(R.id.session_details_attach_one, attachment)
                .add(R.id.session_details_attach_two, new AttachmentTwoFragment()).commit();

        IntentFilter filter = new IntentFilter(Constant.BROADCAST_RECEIVER_Click_MSG_ACTION_KEY);
        // The file action is registered by its literal name; the sender must broadcast the same
        // string.
        filter.addAction("BROADCAST_RECEIVER_FILE_ACTION_KEY");
        registerLocalReceiver(localReceiver, filter);
        // Set through a static method and cleared with setCleanConnectChangeListener in onDestroy.
        ConnectionChangeReceiver.getConnectChangeListener(new ConnectionChangeReceiver.ConnectChangeListener() {
            @Override
            public void connecting() {
                showToast("网络已连接");
            }

            @Override
            public void unconnecting() {
                showToast("网络连接不可用，请检查网络");
            }
        });
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Connecting last ensures the adapter and list exist before any frame arrives.
        connect();
    }

    @Override
    protected Integer getThemeColor() {
        return ContextHelper.getThemeColor();
    }

    private void connect() {
        Request request = new Request.Builder().url(AppUtil.getWsUrl()).build();
        // Listener methods run on OkHttp's threads, not the UI thread.
        webSocket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                PropertyInfo info = new PropertyInfo();
                // Nick and avatar come from the launching intent; the other four visitor fields
                // are set to empty strings.
                info.imUserNick = getIntent().getStringExtra("imUserNick");
                info.strIMUserheadimgurl = getIntent().getStringExtra("strIMUserheadimgurl");
                info.imUserCityId = "";
                info.imUserIP = "";
                info.imUserBirthday = "";
                info.imUserGender = "";
                // Each connection's opening packet gets a fresh random id.
                socket.send(XmlTool.sendInitXml(hostNum, custId, "0", UUID.randomUUID().toString(), info));
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                // Parsing and list changes move to the UI thread, where the adapter must be
                // touched.
                runOnUiThread(() -> receive(text));
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                LogUtil.showLogI(TAG, "连接失败：" + t);
                runOnUiThread(() -> {
                    if (!isFinishing()) showToast("客服连接失败，请稍后再试");
                });
            }
        });
    }

    /**
     * 客服发来的报文：有消息内容时加入列表（作为收到的消息）
     */
    private void receive(String xml) {
        MessBean bean;
        try {
            // xml2JSON turns the packet into JSON for Gson; text Gson cannot parse is logged and
            // dropped.
            bean = gson.fromJson(XmlTool.xml2JSON(xml), MessBean.class);
        } catch (JsonSyntaxException e) {
            LogUtil.showLogI(TAG, "无法解析的消息：" + xml);
            return;
        }
        // Packets without a message content at any level are ignored, so the list only holds
        // displayable messages.
        if (bean == null || bean.getImcc() == null || bean.getImcc().getRequest() == null
                || bean.getImcc().getRequest().getMessage() == null || bean.getImcc().getRequest().getMessage().getContent() == null) {
            return;
        }
        // Received messages count as delivered; positionFlag stays null, which marks them as the
        // other side's.
        bean.getImcc().getRequest().setsendStatus("1");
        addMessage(bean);
        DbMessTransUtils.SaveMessage(custId, bean);
        MessageNotifyUtils.notifyMessage(bean.getImcc().getRequest().getMessage().getContent());
    }

    private void sendText(String text) {
        MessBean bean = newMessage(text);
        // send() only queues the text; a closed or failed connection refuses it.
        bean.getImcc().getRequest().setsendStatus(webSocket.send(XmlTool.sendMessage2(bean)) ? "1" : "2");
        // The message is added and saved after its status is set, so it appears as sent or failed
        // at once.
        addMessage(bean);
        DbMessTransUtils.SaveMessage(custId, bean);
    }

    /**
     * 图片（kind "img"）或文件（"file"）：先上传，再发送带上传地址的消息；上传失败的消息标为发送失败
     */
    private void sendFile(File file, String kind) {
        // The pending content holds the file name: a photo.png sent as "img" reads
        // <weixin><img>photo.png</img></weixin> until the upload succeeds.
        MessBean bean = newMessage("<weixin><" + kind + ">" + file.getName() + "</" + kind + "></weixin>");
        MessBean.ImccBean.RequestBean request = bean.getImcc().getRequest();
        // The local path is kept on the message, so it is still known after the content is
        // replaced by the upload reply.
        request.setimgPath(file.getAbsolutePath());
        addMessage(bean);
        // Saved with a null status, which marks it as sending.
        DbMessTransUtils.SaveMessage(custId, bean);
        // The file goes as one multipart form field named "file" with a generic binary type.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        client.newCall(new Request.Builder().url(AppUtil.getUploadUrl()).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> sent(bean, false));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the UI thread, and used as the attachment's address;
                // it is read even for an error status.
                String url = response.body().string();
                boolean ok = response.isSuccessful();
                runOnUiThread(() -> {
                    // Only a successful upload replaces the file name with the reply; && skips the
                    // socket send when the upload failed, so a failed upload is never sent.
                    if (ok) request.getMessage().setContent("<weixin><" + kind + ">" + url + "</" + kind + "></weixin>");
                    sent(bean, ok && webSocket.send(XmlTool.sendMessage2(bean)));
                });
            }
        });
    }

    /**
     * Saving again updates the same row, since the id is unchanged; the whole list is refreshed
     * because the item's position is not tracked.
     */
    private void sent(MessBean bean, boolean ok) {
        bean.getImcc().getRequest().setsendStatus(ok ? "1" : "2");
        DbMessTransUtils.SaveMessage(custId, bean);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each call gets a random UUID as id, so every send, resends included, becomes its own row;
     * positionFlag "1" marks it as the visitor's own.
     */
    private MessBean newMessage(String text) {
        MessBean.ImccBean.RequestBean.MessageBean message = new MessBean.ImccBean.RequestBean.MessageBean();
        message.setDatetime(String.valueOf(System.currentTimeMillis()));
        message.setContent(text);
        MessBean.ImccBean.RequestBean request = new MessBean.ImccBean.RequestBean();
        request.setmsgID(UUID.randomUUID().toString());
        request.setSequence("0");
        request.setHostimnumber(hostNum);
        request.setCustimnumber(custId);
        request.setMessage(message);
        request.setpositionFlag("1");
        MessBean.ImccBean.CommandBean command = new MessBean.ImccBean.CommandBean();
        command.setCode("sendmessage2");
        MessBean.ImccBean imcc = new MessBean.ImccBean();
        imcc.setCommand(command);
        imcc.setRequest(request);
        MessBean bean = new MessBean();
        bean.setImcc(imcc);
        return bean;
    }

    private void addMessage(MessBean bean) {
        messages.add(bean);
        // The new item is always the last one: notify that index, then scroll to it.
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers and the static listener are released so they no longer call back into
        // this finished screen.
        unregisterLocalReceiver(localReceiver);
        unregisterReceiver(connectionReceiver);
        ConnectionChangeReceiver.setCleanConnectChangeListener();
        webSocket.close(1000, null);
        adapter.cleanSendDelayListener();
    }
}
