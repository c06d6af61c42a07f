/*
 * One static slot holds the app's callback. Registering replaces it, and notifyMessage drops
 * messages silently while nothing is registered.
 */
package chat.icloudsoft.userwebchatlib.utils;

/**
 * 客服新消息的通知：应用登记一个回调，收到客服消息时调用
 */
public class MessageNotifyUtils {
    private static MessCallBack messCallBack;

    public interface MessCallBack {
        void onMessage(String mes);
    }

    /**
     * 登记回调，替换之前登记的
     */
    public static void getMessCallBack(MessCallBack callBack) {
        // Passing null unregisters.
        messCallBack = callBack;
    }

    /**
     * 收到客服消息时调用
     */
    public static void notifyMessage(String mes) {
        if (messCallBack != null) messCallBack.onMessage(mes);
    }
}
