/*
 * Builds its content in onCreate as a lone ProgressBar and lets the back key cancel it.
 */
package chat.icloudsoft.userwebchatlib.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * 小的加载中对话框（只有一个转圈）
 */
public class SmallLoadingDialog extends Dialog {
    public SmallLoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
        setCancelable(true);
    }
}
