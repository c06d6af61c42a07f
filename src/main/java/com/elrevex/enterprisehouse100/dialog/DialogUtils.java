/*
 * Builds and shows CommonDialog prompts in three shapes: one button, confirm with left and right
 * buttons, and a call prompt that opens the phone dialer. Each overload fills in defaults and
 * passes down to one of two full methods. Those methods configure a CommonDialog.Builder, replace
 * empty button text with default labels and a null listener with one that only dismisses. They
 * then pass through the private show helper, which creates the dialog, applies the cancel flags,
 * shows it and records it in the shared static field that isShowing reads.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 常用提示框（CommonDialog）：showDialog 为一个按钮，showConfirmDialog 为左右两个按钮，showCallDialog 为拨打电话。
 * iconRes 为 -1 时不显示图标；按钮文字为空时用默认文字；监听为 null 时点击只关闭弹框。
 * 按钮的监听自己负责关闭弹框。
 */
public class DialogUtils {

    /**
     * Holds the most recently shown dialog. It is set only after a successful show, so a skipped
     * show leaves the previous dialog in place.
     */
    private static CommonDialog currentDialog;

    /**
     * 最近一次弹出的提示框是否还在显示
     */
    public static boolean isShowing() {
        // Returns false before any dialog has been shown, and false once the last one has been
        // dismissed.
        return currentDialog != null && currentDialog.isShowing();
    }

    /* 一个按钮 */

    public static void showDialog(Context context, String message) {
        // The short overloads default to cancelable true, canceledOnTouchOutside false, iconRes -1
        // for no icon and a null title.
        showDialog(context, true, false, -1, null, message, null, null);
    }

    public static void showDialog(Context context, String message, String buttonText) {
        showDialog(context, true, false, -1, null, message, buttonText, null);
    }

    public static void showDialog(Context context, int iconRes, String message) {
        showDialog(context, true, false, iconRes, null, message, null, null);
    }

    public static void showDialog(Context context, String message, String buttonText,
                                  DialogInterface.OnClickListener listener) {
        showDialog(context, true, false, -1, null, message, buttonText, listener);
    }

    public static void showDialog(Context context, String title, String message, String buttonText) {
        showDialog(context, true, false, -1, title, message, buttonText, null);
    }

    public static void showDialog(Context context, int iconRes, String title, String message, String buttonText) {
        showDialog(context, true, false, iconRes, title, message, buttonText, null);
    }

    public static void showDialog(Context context, int iconRes, String message, String buttonText,
                                  DialogInterface.OnClickListener listener) {
        showDialog(context, true, false, iconRes, null, message, buttonText, listener);
    }

    public static void showDialog(Context context, String title, String message, String buttonText,
                                  DialogInterface.OnClickListener listener) {
        showDialog(context, true, false, -1, title, message, buttonText, listener);
    }

    public static void showDialog(Context context, String message, String buttonText, boolean cancelable,
                                  boolean canceledOnTouchOutside, DialogInterface.OnClickListener listener) {
        showDialog(context, cancelable, canceledOnTouchOutside, -1, null, message, buttonText, listener);
    }

    public static void showDialog(Context context, int iconRes, String title, String message, String buttonText,
                                  DialogInterface.OnClickListener listener) {
        showDialog(context, true, false, iconRes, title, message, buttonText, listener);
    }

    public static void showDialog(Context context, String title, String message, String buttonText, boolean cancelable,
                                  boolean canceledOnTouchOutside, DialogInterface.OnClickListener listener) {
        showDialog(context, cancelable, canceledOnTouchOutside, -1, title, message, buttonText, listener);
    }

    public static void showDialog(Context context, int iconRes, String message, String buttonText, boolean cancelable,
                                  boolean canceledOnTouchOutside, DialogInterface.OnClickListener listener) {
        showDialog(context, cancelable, canceledOnTouchOutside, iconRes, null, message, buttonText, listener);
    }

    public static void showDialog(Context context, int iconRes, String title, String message, String buttonText,
                                  boolean cancelable, boolean canceledOnTouchOutside,
                                  DialogInterface.OnClickListener listener) {
        showDialog(context, cancelable, canceledOnTouchOutside, iconRes, title, message, buttonText, listener);
    }

    public static void showDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside, int iconRes,
                                  String title, String message, String buttonText) {
        showDialog(context, cancelable, canceledOnTouchOutside, iconRes, title, message, buttonText, null);
    }

    /**
     * Full one-button form; every showDialog overload ends here, and the single button is placed
     * in the left slot.
     */
    public static void showDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside, int iconRes,
                                  String title, String message, String buttonText,
                                  DialogInterface.OnClickListener listener) {
        // Empty button text becomes "确定". A null listener becomes dismissListener(), so the button
        // always closes the dialog.
        CommonDialog.Builder builder = new CommonDialog.Builder(context)
                .setIconRes(iconRes)
                .setTitle(title)
                .setMessage(message)
                .setLeftButton(StringUtils.isEmpty(buttonText) ? "确定" : buttonText,
                        listener == null ? dismissListener() : listener);
        // Nothing is shown if the context is an Activity that is already finishing.
        show(context, builder, cancelable, canceledOnTouchOutside);
    }

    /* 两个按钮：左边 negative，右边 positive */

    public static void showConfirmDialog(Context context, String message, String negativeText, String positiveText,
                                         DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnClickListener positiveListener) {
        // Confirm overloads use the same defaults as the one-button form: cancelable, not closed
        // by an outside touch, no icon.
        showConfirmDialog(context, true, false, -1, null, message, negativeText, positiveText,
                negativeListener, positiveListener);
    }

    public static void showConfirmDialog(Context context, String title, String message, String negativeText,
                                         String positiveText, DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnClickListener positiveListener) {
        showConfirmDialog(context, true, false, -1, title, message, negativeText, positiveText,
                negativeListener, positiveListener);
    }

    public static void showConfirmDialog(Context context, int iconRes, String message, String negativeText,
                                         String positiveText, DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnClickListener positiveListener) {
        showConfirmDialog(context, true, false, iconRes, null, message, negativeText, positiveText,
                negativeListener, positiveListener);
    }

    public static void showConfirmDialog(Context context, int iconRes, String title, String message,
                                         String negativeText, String positiveText,
                                         DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnClickListener positiveListener) {
        showConfirmDialog(context, true, false, iconRes, title, message, negativeText, positiveText,
                negativeListener, positiveListener);
    }

    public static void showConfirmDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside,
                                         String message, String negativeText, String positiveText,
                                         DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnClickListener positiveListener) {
        showConfirmDialog(context, cancelable, canceledOnTouchOutside, -1, null, message, negativeText, positiveText,
                negativeListener, positiveListener);
    }

    public static void showConfirmDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside,
                                         int iconRes, String title, String message, String negativeText,
                                         String positiveText, DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnClickListener positiveListener) {
        // The left button is the negative one and defaults to "取消"; the right button is positive
        // and defaults to "确定". Each null listener falls back to a plain dismiss.
        CommonDialog.Builder builder = new CommonDialog.Builder(context)
                .setIconRes(iconRes)
                .setTitle(title)
                .setMessage(message)
                .setLeftButton(StringUtils.isEmpty(negativeText) ? "取消" : negativeText,
                        negativeListener == null ? dismissListener() : negativeListener)
                .setRightButton(StringUtils.isEmpty(positiveText) ? "确定" : positiveText,
                        positiveListener == null ? dismissListener() : positiveListener);
        show(context, builder, cancelable, canceledOnTouchOutside);
    }

    /* 拨打电话 */

    /**
     * 显示 message，右边按钮拨打 phone
     */
    public static void showCallDialog(Context context, String message, String phone, String buttonText) {
        // Short form: no title, and the dialog is cancelable.
        showCallDialog(context, null, message, phone, buttonText, true);
    }

    public static void showCallDialog(final Context context, String title, String message, final String phone,
                                      String buttonText, boolean cancelable) {
        // An empty message falls back to the phone number itself. Outside touches never close the
        // call prompt, and the negative button is fixed to "取消" with a plain dismiss.
        showConfirmDialog(context, cancelable, false, -1, title, StringUtils.isEmpty(message) ? phone : message,
                "取消", StringUtils.isEmpty(buttonText) ? "呼叫" : buttonText, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing first means the prompt is gone when the user returns from the
                        // dialer.
                        dialog.dismiss();
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        // Starting an activity from a non-Activity context needs
                        // FLAG_ACTIVITY_NEW_TASK, or Android throws; an Activity context can start
                        // it in its own task.
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                });
    }

    /**
     * A new listener is created on each call; it only dismisses the dialog and ignores which
     * button was pressed.
     */
    private static DialogInterface.OnClickListener dismissListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    private static void show(Context context, CommonDialog.Builder builder, boolean cancelable,
                             boolean canceledOnTouchOutside) {
        // Showing a dialog on a finishing Activity can fail with a bad window token, so the call
        // is dropped. No dialog is created and currentDialog is left unchanged.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        CommonDialog dialog = builder.create();
        // These flags are set on the created dialog rather than the builder, so every path applies
        // the caller's values in the same way.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        currentDialog = dialog;
    }
}
