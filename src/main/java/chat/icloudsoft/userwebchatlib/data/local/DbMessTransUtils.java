package chat.icloudsoft.userwebchatlib.data.local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import chat.icloudsoft.userwebchatlib.utils.ContextHelper;

/**
 * 本地保存的会话消息（表 message，以消息 id 为主键）的状态更新
 */
public class DbMessTransUtils {

    private static final String TABLE = "message";
    private static SQLiteOpenHelper helper;

    private static synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(ContextHelper.getContext(), "userwebchat.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (msg_id TEXT PRIMARY KEY, content TEXT, "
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

    private static void update(String msgId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db().update(TABLE, values, "msg_id=?", new String[]{msgId});
    }
}
