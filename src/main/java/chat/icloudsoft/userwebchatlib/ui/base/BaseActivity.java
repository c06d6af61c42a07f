/*
 * Common base for the chat library's screens that colors the status bar on creation and keeps
 * shared UI helpers. It tracks one ProgressDialog through showDialog and closeDialog, shows toasts
 * on the ContextHelper context, and shows or hides the soft keyboard. dispatchTouchEvent hides the
 * keyboard when a press lands away from the focused EditText and can report that decision to an
 * OnKeyInputListener. Static helpers register, unregister and send broadcasts through the app-wide
 * LocalBroadcastManager, and a back press also pops the activity from ActivityManager.
 */
package chat.icloudsoft.userwebchatlib.ui.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.utils.ActivityManager;
import chat.icloudsoft.userwebchatlib.utils.AppUtil;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.StatusBarUtils;

import com.growingio.android.sdk.agent.VdsAgent;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Set in onCreate, so showJanPan and HideJanPan work only after onCreate has run.
     */
    InputMethodManager imm;
    /**
     * Left null here; a subclass must assign it before sendMessage is called, or sendMessage
     * throws.
     */
    protected Handler handler;
    /**
     * Holds only the most recently shown dialog, which is the one closeDialog dismisses.
     */
    private ProgressDialog progressDialog = null;
    private OnKeyInputListener mOnKeyInputListener;

    protected abstract Integer getThemeColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configured theme color is a color resource id; null or 0 means none was set, so the
        // library's yi_lian_bg color is used instead.
        if(ContextHelper.getThemeColor()!=null && ContextHelper.getThemeColor()!= 0){
            StatusBarUtils.setWindowStatusBarColor(this,getResources().getColor(ContextHelper.getThemeColor()));
        }else {
            StatusBarUtils.setWindowStatusBarColor(this,getResources().getColor(R.color.yi_lian_bg));
        }
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    }

    public void sendMessage(JSONObject js, int what) {
        Message msg = new Message();
        msg.obj = js;
        // obj carries the JSON payload and what selects the branch in the subclass's handler.
        msg.what = what;
        handler.sendMessage(msg);
    }

    public ProgressDialog showDialog(String msg) {
        int shown = 0;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        // Not cancelable, so the dialog stays until closeDialog is called.
        progressDialog.setCancelable(false);
        ProgressDialog dialog = progressDialog;
        dialog.show();
        // The shown flag limits VdsAgent to one report for the dialog, trying the class checks in
        // the order listed.
        if (VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog(dialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) dialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
        }
        return progressDialog;
    }

    public void closeDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Clearing the field makes a second closeDialog call do nothing.
            progressDialog = null;
        }
    }
    public void showToast(String s){
        // The application-level context from ContextHelper is used, so the toast does not depend
        // on this activity's window.
        Toast toast = Toast.makeText(ContextHelper.getContext(), s, Toast.LENGTH_SHORT);
        toast.show();
        if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast(toast);
        }
    }
    public void showJanPan(EditText editText){
        imm.showSoftInput(editText,0);
    }
    public void HideJanPan(EditText editText){
        imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN evaluates the keyboard; the listener is told the same decision that
        // drives the hide below.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (mOnKeyInputListener!=null){
                mOnKeyInputListener.showInputKey(isShouldHideInput(v, ev));
            }
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Only a focused EditText counts, and only the vertical position is compared. If
     * AppUtil.getHeight returns 1800, the cut-off is 1800*2/3 = 1200; with the field at top 1500
     * and height 100, a press at y 1550 keeps the keyboard, y 900 hides it, and y 1300 keeps it.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons put a press exactly on the field's top or bottom edge outside the
            // field.
            if (event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            }else if (event.getY()<AppUtil.getHeight(this)*2/3){
                return true;
            }else {
                return false;
            }
        }
        return false;
    }
    /**
     * Only one listener is kept; a new call replaces the previous one, and null stops the reports.
     */
    public void setOnKeyInputListener(OnKeyInputListener mOnKeyInputListener) {
        this.mOnKeyInputListener = mOnKeyInputListener;
    }
    public interface  OnKeyInputListener{
        void showInputKey(boolean isShow);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so ActivityManager drops the activity as it finishes.
        ActivityManager.popActivity(this);
    }

    /**
     * 本地广播注册接收者
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver must be unregistered with the same object, since registrations live in the
        // app-wide manager, not in the activity.
        LocalBroadcastManager.getInstance(ContextHelper.getContext()).registerReceiver(receiver, filter);
    }

    /**
     * 本地广播取消注册接收者
     */
    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ContextHelper.getContext()).unregisterReceiver(receiver);
    }

    /**
     * 本地广播发送
     */
    public static void sendLocalBroadcast(Intent intent) {
        // Receivers run on the calling thread before this returns.
        LocalBroadcastManager.getInstance(ContextHelper.getContext()).sendBroadcastSync(intent);
    }
}
