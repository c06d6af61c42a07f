/*
 * Inflates its own layout into itself and keeps the left button and title view found there.
 * Callers set the title text and attach actions through getLeftButton.
 */
package chat.icloudsoft.userwebchatlib.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.R;

/**
 * 标题栏：左侧按钮（id title_btn_left）和居中的标题
 */
public class TopMenuBar extends RelativeLayout {
    private final Button leftButton;
    private final TextView titleView;

    public TopMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain both ids; otherwise the fields are null and setTitle fails.
        View.inflate(context, R.layout.top_menu_bar, this);
        leftButton = findViewById(R.id.title_btn_left);
        titleView = findViewById(R.id.title_tv_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public Button getLeftButton() {
        return leftButton;
    }
}
