/*
 * Builds and shows the chat library's button dialogs from custom layouts and routes their taps to
 * a DialogEventCallBack. Each static method inflates a layout, sets the message text, shows the
 * dialog through AlertDialog.Builder.show, then attaches click listeners to the cancel, close and
 * confirm buttons. Cancel and close both report eventCancel, and confirm reports eventOk with
 * either null or the typed text. Nothing here dismisses the dialog, so the callback receives it
 * and decides when to close it.
 */
package chat.icloudsoft.userwebchatlib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Has only static methods and no state; each call builds a fresh dialog.
 */
public class DialogManager {
    /***
     * 默认dialog
     * @param context 上下文
     * @param msg         dialog信息
     * @param callBack    回调
     */
    public static void TwoDialog(Context context, String msg, final DialogEventCallBack callBack) {
        // The builder both creates and shows the dialog; listeners are attached after show, which
        // works because the buttons belong to the view already set on it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.over_all_two_dialog, null);
        Button cancelBtn = (Button) view.findViewById(R.id.over_all_two_dialog_cancel_btn);
        Button closeBtn = (Button) view.findViewById(R.id.over_all_two_dialog_close_btn);
        Button sureBtn = (Button) view.findViewById(R.id.over_all_two_dialog_sure_btn);
        TextView desc = (TextView) view.findViewById(R.id.over_all_two_dialog_desc);

        desc.setText(msg);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        // Passes the builder and the shown dialog to VdsAgent only when its class check passes;
        // the dialog is shown either way.
        if (VdsAgent.isRightClass("android/app/AlertDialog$Builder", "show", "()Landroid/app/AlertDialog;",
                "android/app/AlertDialog$Builder")) {
            VdsAgent.showAlertDialogBuilder(builder, dialog);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The dialog is handed over because this handler does not close it; a callback
                // that ignores it leaves the dialog on screen.
                callBack.eventCancel(dialog);
            }
        });
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Null text marks a plain confirm, unlike TwoEditDialog, which passes the typed
                // text.
                callBack.eventOk(dialog, null);
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The close button reports the same event as cancel, so callers cannot tell the
                // two apart.
                callBack.eventCancel(dialog);
            }
        });
    }

    /***
     * 输入diaolg
     * @param context 上下文木
     * @param msg         dialog信息
     * @param callBack    回调
     */
    public static void TwoEditDialog(Context context, String msg, final DialogEventCallBack callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.all_over_edit_dialog, null);
        Button cancelBtn = (Button) view.findViewById(R.id.all_over_edit_dialog_cancel_btn);
        Button closeBtn = (Button) view.findViewById(R.id.all_over_edit_dialog_close_btn);
        Button sureBtn = (Button) view.findViewById(R.id.all_over_edit_dialog_sure_btn);
        TextView desc = (TextView) view.findViewById(R.id.all_over_edit_dialog_desc_tv);
        // Final so that the confirm listener can read its text when tapped.
        final EditText mEtContent = (EditText) view.findViewById(R.id.all_over_edit_dialog_conten_et);

        desc.setText(msg);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        if (VdsAgent.isRightClass("android/app/AlertDialog$Builder", "show", "()Landroid/app/AlertDialog;",
                "android/app/AlertDialog$Builder")) {
            VdsAgent.showAlertDialogBuilder(builder, dialog);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callBack.eventCancel(dialog);
            }
        });
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Read at tap time rather than when the dialog opens, so it holds whatever the
                // user typed, as a String that may be empty.
                String msg = mEtContent.getText().toString();
                callBack.eventOk(dialog, msg);
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callBack.eventCancel(dialog);
            }
        });
    }

    /***
     * dialog不可点击dialog外部范围来退出
     * @param context 上下文
     * @param msg         dialog信息
     * @param callBack    回调
     */
    public static void TwoNoCancelDialog(Context context, String msg, final DialogEventCallBack callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.over_all_two_dialog, null);
        Button cancelBtn = (Button) view.findViewById(R.id.over_all_two_dialog_cancel_btn);
        Button closeBtn = (Button) view.findViewById(R.id.over_all_two_dialog_close_btn);
        Button sureBtn = (Button) view.findViewById(R.id.over_all_two_dialog_sure_btn);
        TextView desc = (TextView) view.findViewById(R.id.over_all_two_dialog_desc);

        desc.setText(msg);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        if (VdsAgent.isRightClass("android/app/AlertDialog$Builder", "show", "()Landroid/app/AlertDialog;",
                "android/app/AlertDialog$Builder")) {
            VdsAgent.showAlertDialogBuilder(builder, dialog);
        }
        // Set after show, these block the back key and outside taps, leaving the on-screen buttons
        // as the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // With cancel hidden, only close and confirm can be tapped; its listener stays attached
        // but cannot be reached while the button is hidden.
        cancelBtn.setVisibility(View.GONE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callBack.eventCancel(dialog);
            }
        });
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callBack.eventOk(dialog, null);
            }
        });
        // Close still reports eventCancel, so the callback must dismiss the dialog here, since
        // back and outside taps cannot close it.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callBack.eventCancel(dialog);
            }
        });
    }
}
