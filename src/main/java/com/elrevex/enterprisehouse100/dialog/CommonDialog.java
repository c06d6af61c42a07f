/*
 * Builds an app-styled alert dialog with an optional title, icon, message and one or two buttons,
 * all from a single inflated layout. Callers chain the Builder setters and then call create(),
 * which inflates the layout, shows or hides each part from the collected fields, wires the button
 * listeners, and sizes the window from the screen metrics. The Builder holds every setting until
 * create() runs, so setters called afterwards do not change a dialog that is already built.
 * Calling hide() on the result cancels the dialog instead of keeping it hidden for reuse.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * @describe 常用的 Dialog
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context) {
        super(context, R.style.dialog_bg_white);
    }

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Routed to cancel(), so any cancel listener fires and the dialog is dismissed rather than
     * only made invisible.
     */
    @Override
    public void hide() {
        super.cancel();
    }


    public static class Builder {

        private Context context;
        private String leftText;
        private String message;
        private Spanned spannedMessage;
        private String rightText;
        private String title;
        /**
         * -1 means no icon; any other value goes straight to setImageResource, so it must be a
         * real drawable id.
         */
        private int iconRes = -1;//icon图标
        private View contentView;
        private DialogInterface.OnClickListener leftListener;
        private DialogInterface.OnClickListener rightListener;
        /**
         * -1 selects the one-argument constructor and its white background style; any other value
         * is passed on as the dialog theme.
         */
        private int theme = -1;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置内容
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setIconRes (int iconRes) {
            this.iconRes = iconRes;
            return this;
        }
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 左侧按钮文字与监听器
         */
        public Builder setLeftButton(String text, DialogInterface.OnClickListener listener) {
            this.leftText = text;
            this.leftListener = listener;
            return this;
        }

        /**
         * 右侧按钮文字与监听器
         */
        public Builder setRightButton(String text, DialogInterface.OnClickListener listener) {
            this.rightText = text;
            this.rightListener = listener;
            return this;
        }

        /**
         * Must run on a thread that may create views, because it inflates the layout and sets the
         * window attributes before returning the dialog unshown.
         */
        public CommonDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            CommonDialog dialog;
            if (theme == -1) {
                dialog = new CommonDialog(context);
            } else {
                dialog = new CommonDialog(context, theme);
            }
            // Touches outside the dialog do not close it, but cancelable is left unchanged, so the
            // back key still cancels it.
            dialog.setCanceledOnTouchOutside(false);
            // Inflated with a null parent, so the root's own layout params are not applied; a new
            // view replaces contentView on every call to create().
            contentView = inflater.inflate(R.layout.layout_dialog_manager, null); //自定义布局应用在这里

            //找到dialog的布局文件的内部控件
            RelativeLayout rl_title = (RelativeLayout) contentView.findViewById(R.id.dialog_manager_rl_title);
            TextView tv_title = (TextView) contentView.findViewById(R.id.dialog_manager_tv_title);
            ImageView iv_icon = (ImageView) contentView.findViewById(R.id.dialog_manager_iv_icon);
            TextView tv_message = (TextView) contentView.findViewById(R.id.dialog_manager_tv_message);

            TextView tv_left = (TextView) contentView.findViewById(R.id.dialog_manager_tv_left);
            View v_line = contentView.findViewById(R.id.dialog_manager_v_line);
            TextView tv_right = (TextView) contentView.findViewById(R.id.dialog_manager_tv_right);

            if (StringUtils.isEmpty(title)) {
                rl_title.setVisibility(View.GONE);
            } else {
                rl_title.setVisibility(View.VISIBLE);
                tv_title.setText(title);
            }

            if (iconRes != -1) {
                iv_icon.setVisibility(View.VISIBLE);
                iv_icon.setImageResource(iconRes);
            } else {
                iv_icon.setVisibility(View.GONE);
            }

            // A spanned message takes precedence; the plain message is used only when no spanned
            // text is present.
            if (spannedMessage != null) {
                tv_message.setText(spannedMessage);
            } else {
                tv_message.setText(message);
            }
            //设置对应控件的属性
            tv_left.setText(leftText);
            // Single-button mode: with no right text, the left button turns blue and the divider
            // and right button are hidden, e.g. setLeftButton("OK", l) alone gives one blue OK;
            // with right text, the left button turns dark gray.
            if (StringUtils.isEmpty(rightText)) {
                tv_left.setTextColor(context.getResources().getColor(R.color.text_main_blue));
                v_line.setVisibility(View.GONE);
                tv_right.setVisibility(View.GONE);
            } else {
                tv_left.setTextColor(context.getResources().getColor(R.color.text_main_dark_gray));
                v_line.setVisibility(View.VISIBLE);
                tv_right.setVisibility(View.VISIBLE);
                tv_right.setText(rightText);
            }

            // set the left button
            if (leftListener != null) {
                final CommonDialog clickDialog = dialog;
                tv_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Both buttons report -1 (DialogInterface.BUTTON_POSITIVE) as the which
                        // argument, so a shared listener cannot tell them apart by that value.
                        leftListener.onClick(clickDialog, -1);
                    }
                });
            }

            // set the right button
            if (rightListener != null) {
                final CommonDialog clickDialog = dialog;
                tv_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        rightListener.onClick(clickDialog, -1);
                    }
                });
            }

            // The content has to be set first, because applyWindowSize looks up dialog_manager_lv
            // through the dialog and measures it.
            dialog.setContentView(contentView);
            applyWindowSize(context, dialog);
            return dialog;
        }

        /**
         * 设置弹窗尺寸
         */
        private void applyWindowSize(Context context, Dialog dialog) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int phoneWidth = displayMetrics.widthPixels;
            int phoneHeight = displayMetrics.heightPixels;

            int[] dialogSize = measureView(dialog.findViewById(R.id.dialog_manager_lv));
            int dialogWidth = dialogSize[0];
            int dialogHeight = dialogSize[1];

            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (phoneWidth * 0.85f);// 设置Window宽度
            if (phoneHeight * 0.65 < dialogHeight) {
                params.height = (int) (phoneHeight * 0.75f);
            }
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
        }

        /**
         * Measures with UNSPECIFIED on both axes, so the size is the view's natural size,
         * unbounded by the screen; the view must not be null, and the result is {width, height}.
         */
        public int[] measureView(View view) {
            int[] size = new int[2];
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            view.measure(w, h);
            size[0] = view.getMeasuredWidth();
            size[1] = view.getMeasuredHeight();
            return size;
        }
    }
}
