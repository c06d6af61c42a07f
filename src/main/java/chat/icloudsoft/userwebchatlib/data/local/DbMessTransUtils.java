/*
 * Keeps chat messages in one SQLite table: each row holds the whole MessBean as Gson JSON plus
 * copies of send status and voice-read flag, so those two can change without rewriting the JSON.
 * Reading rebuilds beans from the JSON and then takes the two values from their columns. The
 * database opens lazily through ContextHelper's context, which AppUtil.init must have set.
 */
package chat.icloudsoft.userwebchatlib.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import chat.icloudsoft.userwebchatlib.data.bean.MessBean;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的会话消息（表 message，以消息 id 为主键）：按访客号存取历史，更新状态
 */
public class DbMessTransUtils {

    private static final String TABLE = "message";
    private static SQLiteOpenHelper helper;
    private static final Gson gson = new Gson();

    /**
     * Synchronized so two first calls cannot create two helpers; SQLiteOpenHelper opens the
     * database once and returns the same one on later calls.
     */
    private static synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(ContextHelper.getContext(), "userwebchat.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (msg_id TEXT PRIMARY KEY, cust_id TEXT, content TEXT, "
                            + "send_status TEXT, voice_read_flag TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /**
     * 保存一条消息（整条报文存为 JSON）；已存过的同 id 消息就地更新
     */
    public static void SaveMessage(String custId, MessBean bean) {
        MessBean.ImccBean.RequestBean request = bean.getImcc().getRequest();
        ContentValues values = new ContentValues();
        values.put("msg_id", request.getmsgID());
        values.put("cust_id", custId);
        values.put("content", gson.toJson(bean));
        values.put("send_status", request.getsendStatus());
        values.put("voice_read_flag", request.getvoiceReadFlag());
        // Update first; zero changed rows means the id is new, so insert. sendFile saves a bean
        // before and after its upload and still keeps one row.
        if (db().update(TABLE, values, "msg_id=?", new String[]{request.getmsgID()}) == 0) {
            db().insert(TABLE, null, values);
        }
    }

    /**
     * 访客的历史消息，按保存顺序
     */
    public static List<MessBean> QueryMessages(String custId) {
        List<MessBean> list = new ArrayList<>();
        // Sorted by rowid, which is insertion order; an update keeps the rowid, so a message stays
        // where it first appeared.
        Cursor cursor = db().query(TABLE, new String[]{"content", "send_status", "voice_read_flag"},
                "cust_id=?", new String[]{custId}, null, null, "rowid");
        while (cursor.moveToNext()) {
            MessBean bean = gson.fromJson(cursor.getString(0), MessBean.class);
            // Column values replace the JSON copy, which holds the status from the last full save,
            // not from update().
            bean.getImcc().getRequest().setsendStatus(cursor.getString(1));
            bean.getImcc().getRequest().setvoiceReadFlag(cursor.getString(2));
            list.add(bean);
        }
        cursor.close();
        return list;
    }

    /**
     * 标记语音消息已听
     */
    public static void UpdateUserVoiceReadFlag(String msgId, String flag) {
        update(msgId, "voice_read_flag", flag);
    }

    /**
     * 更新消息的发送状态："1" 成功，"2" 失败
     */
    public static void UpdateUserSendStatus(String msgId, String status) {
        update(msgId, "send_status", status);
    }

    /**
     * 删除一条消息
     */
    public static void RemovePositionMessage(String msgId) {
        db().delete(TABLE, "msg_id=?", new String[]{msgId});
    }

    /**
     * An id with no row changes nothing.
     */
    private static void update(String msgId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db().update(TABLE, values, "msg_id=?", new String[]{msgId});
    }
}
