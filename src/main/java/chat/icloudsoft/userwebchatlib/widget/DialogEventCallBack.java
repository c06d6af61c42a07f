package chat.icloudsoft.userwebchatlib.widget;

import android.app.Dialog;

/**
 * DialogManager 对话框的按钮回调，对话框交给回调决定是否关闭
 */
public interface DialogEventCallBack {
    /**
     * @param date 输入框中的文字，没有输入框时为 null
     */
    void eventOk(Dialog mDialog, String date);

    void eventCancel(Dialog mDialog);
}
