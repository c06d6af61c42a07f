package com.elrevex.enterprisehouse100.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * Drives the shared empty/error state view (layout/layout_empty.xml, included with id layout_empty) of a
 * screen: a message and an optional button (layout_empty_tv_sure) whose clicks go to the listener given
 * to setup. The view starts hidden.
 */
public class EmptyLayout {
    public View rootView;
    public TextView layout_empty_tv_sure;
    private TextView messageView;

    public EmptyLayout(Activity activity) {
        this(activity, activity.findViewById(R.id.layout_empty));
    }

    /**
     * @param view the included layout itself, or a view that contains it
     */
    public EmptyLayout(Context context, View view) {
        rootView = view.findViewById(R.id.layout_empty);
        messageView = (TextView) rootView.findViewById(R.id.layout_empty_tv_text);
        layout_empty_tv_sure = (TextView) rootView.findViewById(R.id.layout_empty_tv_sure);
        rootView.setVisibility(View.GONE);
    }

    public void setEmptyText(String text) {
        messageView.setText(text);
    }

    public void setup(String text, String buttonText, View.OnClickListener listener) {
        messageView.setText(text);
        layout_empty_tv_sure.setText(buttonText);
        layout_empty_tv_sure.setOnClickListener(listener);
    }

    public void setup(String text, View.OnClickListener listener) {
        setup(text, null, listener);
    }

    /** Shows (View.VISIBLE) or hides the view, keeping its message and button. */
    public void show(int visibility) {
        rootView.setVisibility(visibility);
    }

    /** Sets the visibility and shows the message without the button. */
    public void show(int visibility, String text) {
        messageView.setText(text);
        layout_empty_tv_sure.setVisibility(View.GONE);
        rootView.setVisibility(visibility);
    }

    /** Sets the visibility and shows the message with the button, labelled buttonText. */
    public void show(int visibility, String text, String buttonText) {
        messageView.setText(text);
        layout_empty_tv_sure.setText(buttonText);
        layout_empty_tv_sure.setVisibility(View.VISIBLE);
        rootView.setVisibility(visibility);
    }
}
