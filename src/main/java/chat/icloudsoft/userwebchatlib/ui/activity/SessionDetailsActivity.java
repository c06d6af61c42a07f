package chat.icloudsoft.userwebchatlib.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.data.bean.MessBean;
import chat.icloudsoft.userwebchatlib.data.bean.PropertyInfo;
import chat.icloudsoft.userwebchatlib.ui.adapter.SessionDetailAdapter;
import chat.icloudsoft.userwebchatlib.ui.base.BaseActivity;
import chat.icloudsoft.userwebchatlib.utils.AppUtil;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.LogUtil;
import chat.icloudsoft.userwebchatlib.utils.MessageNotifyUtils;
import chat.icloudsoft.userwebchatlib.utils.XmlTool;
import chat.icloudsoft.userwebchatlib.widget.view.TopMenuBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 在线客服会话：连接 AppUtil.init 设置的客服消息服务，发送访客信息（hostNum 客服号、custId 访客号、
 * imUserNick、strIMUserheadimgurl），之后收发文字消息。消息报文由 XmlTool 生成和解析。
 */
public class SessionDetailsActivity extends BaseActivity {
    private static final String TAG = "SessionDetailsActivity";

    private final List<MessBean> messages = new ArrayList<>();
    private final Gson gson = new Gson();
    private SessionDetailAdapter adapter;
    private RecyclerView recyclerView;
    private EditText inputEdit;
    private WebSocket webSocket;
    private String hostNum;
    private String custId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_details);
        hostNum = getIntent().getStringExtra("hostNum");
        custId = getIntent().getStringExtra("custId");

        TopMenuBar topMenuBar = findViewById(R.id.session_details_top_menu);
        topMenuBar.setTitle("在线客服");
        topMenuBar.getLeftButton().setBackgroundResource(R.drawable.selector_icon_top_back_btn);
        topMenuBar.getLeftButton().setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.session_details_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SessionDetailAdapter(this, messages, recyclerView);
        // Only text is resent: this screen sends no pictures, voice or files.
        adapter.setOnFailSendMessageListener((flag, msg, dialog, total) -> {
            dialog.dismiss();
            if (flag == 0) sendText(msg);
        });
        recyclerView.setAdapter(adapter);

        inputEdit = findViewById(R.id.session_details_et);
        findViewById(R.id.session_details_send_btn).setOnClickListener(v -> {
            String text = inputEdit.getText().toString().trim();
            if (text.length() > 0) {
                sendText(text);
                inputEdit.setText("");
            }
        });
        connect();
    }

    @Override
    protected Integer getThemeColor() {
        return ContextHelper.getThemeColor();
    }

    private void connect() {
        Request request = new Request.Builder().url(AppUtil.getWsUrl()).build();
        webSocket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                PropertyInfo info = new PropertyInfo();
                info.imUserNick = getIntent().getStringExtra("imUserNick");
                info.strIMUserheadimgurl = getIntent().getStringExtra("strIMUserheadimgurl");
                info.imUserCityId = "";
                info.imUserIP = "";
                info.imUserBirthday = "";
                info.imUserGender = "";
                socket.send(XmlTool.sendInitXml(hostNum, custId, "0", UUID.randomUUID().toString(), info));
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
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
            bean = gson.fromJson(XmlTool.xml2JSON(xml), MessBean.class);
        } catch (JsonSyntaxException e) {
            LogUtil.showLogI(TAG, "无法解析的消息：" + xml);
            return;
        }
        if (bean == null || bean.getImcc() == null || bean.getImcc().getRequest() == null
                || bean.getImcc().getRequest().getMessage() == null || bean.getImcc().getRequest().getMessage().getContent() == null) {
            return;
        }
        bean.getImcc().getRequest().setsendStatus("1");
        addMessage(bean);
        MessageNotifyUtils.notifyMessage(bean.getImcc().getRequest().getMessage().getContent());
    }

    private void sendText(String text) {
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
        // send() only queues the text; a closed or failed connection refuses it.
        request.setsendStatus(webSocket.send(XmlTool.sendMessage2(bean)) ? "1" : "2");
        addMessage(bean);
    }

    private void addMessage(MessBean bean) {
        messages.add(bean);
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webSocket.close(1000, null);
        adapter.cleanSendDelayListener();
    }
}
