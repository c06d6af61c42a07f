/*
 * A RelativeLayout that shows the send status of one chat message: a spinner while sending, a
 * tappable failure view on failure, and neither on success. SendMessageing starts a 12000 ms timer
 * through a DelayRunnable posted on mHandler, and SendMessageSuccess and SendMessageFail cancel
 * that timer and set isFlag. If the timer fires while isFlag is still false and a delay listener
 * is still reachable, the listener is told and the view switches to the failure look.
 * setCleanDelay drops the handler, after which no further timers are scheduled.
 */
package chat.icloudsoft.userwebchatlib.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import chat.icloudsoft.userwebchatlib.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.lang.ref.WeakReference;

public class CustomProgressView extends RelativeLayout {

    public ProgressBar mPb;
    public View mFaileView;
    private FailViewListener mFailListener;

    /**
     * True once a final result, success or failure, has been shown, and false while a send is
     * pending; the timeout checks it so that a late timer changes nothing.
     */
    private boolean isFlag;

    private Handler mHandler;
    private DelayRunnable mDelayRunnable;
    private Context mContext;

    public boolean isFlag() {
        return isFlag;
    }

    public void setFlag(boolean flag) {
        isFlag = flag;
    }

    public CustomProgressView(Context context) {
        this(context, null);
        mContext = context;
        init();
    }

    public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Inflates the layout and keeps both direct and weak references to the spinner and the failure
     * view, then starts in the sending look.
     */
    private void init() {
        mHandler = new Handler();
        isFlag = false;
        removeAllViews();
        View addView = View.inflate(mContext, R.layout.custom_progress_view, null);
        mPb = (ProgressBar) addView.findViewById(R.id.custom_progress_view_pb);
        mWeakProgressBar = new WeakReference<ProgressBar>(mPb);
        mFaileView = addView.findViewById(R.id.custom_progress_view_send_fail);
        mWeakFailedView = new WeakReference<View>(mFaileView);
        addView(addView);
        // Taps on the failure view go to whichever FailViewListener is set at tap time, so the
        // listener may be set after construction.
        mFaileView.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (mFailListener != null) {
                    mFailListener.onClick(view);
                }
            }
        });
        mPb.setVisibility(VISIBLE);
        mFaileView.setVisibility(GONE);
    }

    /***
     * 消息发送成功
     */
    public void SendMessageSuccess() {
        mPb.setVisibility(GONE);
        mFaileView.setVisibility(GONE);
        if (mHandler != null) {
            // Cancels a pending timeout so that it cannot later flip this finished message to the
            // failure look.
            mHandler.removeCallbacks(mDelayRunnable);
        }
        isFlag = true;
    }

    /***
     * 消息发送失败
     */
    public void SendMessageFail() {
        if (mWeakProgressBar != null && mWeakProgressBar.get() != null) {
            mWeakProgressBar.get().setVisibility(GONE);
        }
        if (mWeakFailedView != null && mWeakFailedView.get() != null) {
            mWeakFailedView.get().setVisibility(VISIBLE);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mDelayRunnable);
        }
        isFlag = true;
    }

    /***
     * 消息或图片、音频等发送中
     */
    public void SendMessageing() {
        mPb.setVisibility(VISIBLE);
        mFaileView.setVisibility(GONE);
        isFlag = false;
        // Each call replaces any earlier timer, so only the latest send is timed: two calls 5 s
        // apart give a single timeout 12 s after the second. With mHandler null after
        // setCleanDelay, the spinner still shows but no timeout is posted.
        if (mHandler != null) {
            mHandler.removeCallbacks(mDelayRunnable);
            mDelayRunnable = new DelayRunnable(this);
            mHandler.postDelayed(mDelayRunnable, 12000);
        }
    }


    public interface FailViewListener {
        @Instrumented
        void onClick(View v);
    }

    public void setFailViewListener(FailViewListener l) {
        mFailListener = l;
    }

    private WeakReference<ProgressBar> mWeakProgressBar;
    private WeakReference<View> mWeakFailedView;


    public interface SendDelayListener {
        void delay();
    }

    /**
     * Held weakly, so a listener with no other strong reference may be collected, and the timeout
     * then does nothing.
     */
    private WeakReference<SendDelayListener> mWeakSendDelayListener;

    public void setSendDelayListener(SendDelayListener l) {
        mWeakSendDelayListener = new WeakReference<SendDelayListener>(l);
    }

    /**
     * Cancels the timer and drops the handler and the listener for good; later SendMessageing
     * calls skip scheduling because mHandler stays null.
     */
    public void setCleanDelay() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mDelayRunnable);
            mHandler = null;
            mDelayRunnable = null;
        }
        mWeakSendDelayListener = null;
    }

    /**
     * Static and holding only a weak reference to the view, so a queued timer does not keep the
     * view alive.
     */
    static class DelayRunnable implements Runnable {
        private WeakReference<CustomProgressView> mWeakProgressView;

        public DelayRunnable(CustomProgressView customProgressView) {
            mWeakProgressView = new WeakReference<CustomProgressView>(customProgressView);
        }

        @Override
        public void run() {

            // Fires only when the view still exists, no result has been shown, and the listener is
            // still reachable; the listener hears delay() before the view switches to the failure
            // look.
            if (mWeakProgressView != null && mWeakProgressView.get() != null &&
                    !mWeakProgressView.get().isFlag && mWeakProgressView.get().mWeakSendDelayListener != null) {
                if (mWeakProgressView.get().mWeakSendDelayListener.get() != null) {
                    mWeakProgressView.get().mWeakSendDelayListener.get().delay();
                    mWeakProgressView.get().SendMessageFail();
                }
            }
        }
    }
}
