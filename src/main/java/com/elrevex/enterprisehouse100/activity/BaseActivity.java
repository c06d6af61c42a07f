/*
 * Base screen extended by the activities shown, handling shared lifecycle work: registering in
 * ActivityStack, shake-to-screenshot listening, analytics hooks, a reusable loading dialog, status
 * bar tinting and swipe-right-to-close. onResume starts the shake listener and onPause stops it,
 * so only the resumed screen reacts to a shake; onPause and onDestroy also close the loading
 * dialog. dispatchTouchEvent feeds each touch into a VelocityTracker and decides on ACTION_UP
 * whether to finish, while still passing every event on to normal dispatch. Subclasses can
 * override onLocationResult and onClick, and can call disableSwipeBack to opt out of the gesture.
 */
package com.elrevex.enterprisehouse100.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import chat.icloudsoft.userwebchatlib.utils.MessageNotifyUtils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.dialog.MyProgressDialog;
import com.elrevex.enterprisehouse100.dialog.ScreenShotDialog;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.unified.permission.LocationHelper;
import com.elrevex.enterprisehouse100.util.AnalyticsUtil;
import com.elrevex.enterprisehouse100.util.ShakeManager;
import com.elrevex.enterprisehouse100.view.DensityUtil;

/**
 * 功  能：控制基类
 */

public class BaseActivity extends AppCompatActivity implements
        View.OnClickListener, LocationHelper.LocationCallback {

    /**
     * Set to this in onCreate so lambdas such as the shake listener can build dialogs on the
     * activity.
     */
    protected Context activityContext;

    public String className = getClass().getSimpleName();    //当前界面的类名
    /**
     * Keeps ShakeManager from being started or stopped twice; it is true only between a start and
     * the matching stop.
     */
    private boolean shakeListening = false;  //摇动监听
    private ScreenShotDialog screenShotDialog;

    //右划关闭界面的初始坐标和现实坐标
    private float touchStartX;
    private float touchStartY;
    private float touchX;
    private float touchY;
    /**
     * Created lazily on the first touch event and recycled on ACTION_UP and in onDestroy.
     */
    private VelocityTracker velocityTracker;
    /**
     * Cleared by disableSwipeBack; while it is false, dispatchTouchEvent skips the gesture logic
     * entirely.
     */
    private boolean swipeEnabled = true;
    /**
     * True when the current touch began in the left third of the screen; a swipe closes the screen
     * only if this holds.
     */
    private boolean edgeStart = false;
    /**
     * Recomputed on every ACTION_MOVE, so only the last move before ACTION_UP decides whether the
     * screen closes.
     */
    private boolean swipeToClose = false;
    /**
     * 动态权限申请
     */
    protected LocationHelper permissionRequester;
    /**
     * 摇动工具类
     */
    private ShakeManager shakeManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // The activity is removed again in finish() and in onDestroy().
        ActivityStack.getInstance().add(this);

        permissionRequester = new LocationHelper(this, this);
        permissionRequester.setRequestLevel(4);
        shakeManager = ShakeManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startShakeListening();
        // MainActivityKT gets an extra main-screen analytics call on top of the generic one sent
        // for every screen.
        if(this instanceof MainActivityKT){
            AnalyticsUtil.onMainResume(this);
        }
        AnalyticsUtil.onResume(this);
        // The callback handed to MessageNotifyUtils only logs the message it receives.
        MessageNotifyUtils.getMessCallBack(mes -> Log.i("111", "接受到消息 ----- mes = " +mes));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopShakeListening();
        // Closes any visible loading dialog whenever the screen is paused.
        hideWaitDialog();
        if(this instanceof MainActivityKT){
            AnalyticsUtil.onMainPause(this);
        }
        AnalyticsUtil.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sends the wake-up action each time the activity returns from the stopped state.
        sendBroadcast(new Intent("com.elrevex.enterprisehouse100.enterpriseservice.action.wake.up"));
    }

    @Override
    protected void onDestroy() {
        hideWaitDialog();
        if (screenShotDialog != null) {
            if (screenShotDialog.isShowing()) {
                screenShotDialog.dismiss();
            }
            screenShotDialog = null;
        }
        if (permissionRequester != null) permissionRequester.stopUpdates();
        releaseVelocityTracker();

        // Cancels requests tagged with the simple class name.
        RequestFactory.getInstance().cancelTag(this.getClass().getSimpleName());
        ActivityStack.getInstance().remove(this);
        ImageLoader.getInstance().clearMemoryCache();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The base handler only reports the click to VdsAgent; subclasses override it to act on
        // their own views.
        VdsAgent.onClick(this, view);
    }

    //同意用户，得到用户位置信息（包含拒绝后）
    @Override
    public void onLocationResult(Location location, int locationType) {

    }

    /**
     * 开启摇动监听
     */
    private void startShakeListening() {

        // Makes repeated calls do nothing while already listening.
        if (shakeListening) return;

        if (shakeManager != null) {
            // The listener receives the path of a captured image. One ScreenShotDialog is created
            // lazily and then reused, with only its image path updated on later shakes.
            shakeManager.setListener(imagePath -> {

                if (screenShotDialog == null) {
                    screenShotDialog = new ScreenShotDialog(activityContext, imagePath);
                } else {
                    screenShotDialog.setImagePath(imagePath);
                }

                screenShotDialog.show();
                // The isRightClass checks below run in order, and tracked stops the later checks
                // once one of them has reported the show to VdsAgent.
                boolean tracked = false;
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ScreenShotDialog", "show", "()V",
                        "android/app/Dialog")) {
                    VdsAgent.showDialog(screenShotDialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ScreenShotDialog", "show",
                        "()V", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) screenShotDialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ScreenShotDialog", "show",
                        "()V", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) screenShotDialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ScreenShotDialog", "show",
                        "()V", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) screenShotDialog);
                }
            });

            shakeManager.start();
            // Set only inside the null check, so without a ShakeManager the flag stays false.
            shakeListening = true;
        }
    }

    /**
     * 停止摇动监听
     */
    private void stopShakeListening() {

        if (!shakeListening) return;

        if (shakeManager != null) {
            shakeManager.stop();
            shakeListening = false;
        }
    }

    /**
     * 等待框
     */
    protected MyProgressDialog progressDialog;

    /**
     * 判断loading框是否显示
     */
    public boolean isWaitDialogShowing() {

        // Null means no dialog has been built yet or it was dropped after a dismiss, and it counts
        // as not showing.
        return null == progressDialog ? false : progressDialog.isShowing();
    }

    /**
     * 隐藏loading框
     */
    public void hideWaitDialog() {

        if (progressDialog == null) return;

        // A dialog that exists but is hidden is kept, so showWaitDialog can reuse it.
        if (isWaitDialogShowing()) {

            try {
                progressDialog.dismiss();
                // The reference is dropped only after a successful dismiss; if dismiss throws, the
                // instance is kept and the error is logged.
                progressDialog = null;
            }catch (RuntimeException e){
                Log.i("111", "弹窗出异常啦 --- BaseActivity.hideWaitDialog() = "+this.getClass().getSimpleName());
                e.printStackTrace();
            }

        }
    }

    /**
     * 显示loading框
     */
    public void showLoadingDialog() {
        showWaitDialog("加载中...");
    }

    /**
     * 显示等待框
     *
     * @param waitText
     */
    public void showWaitDialog(String waitText) {

        // Skips showing while a dialog is already visible, or once the activity or its fragment
        // manager is finishing or destroyed.
        if (isWaitDialogShowing() || isDestroyed() || isFinishing() || getFragmentManager().isDestroyed()) {
            return;
        }

        // waitText only applies when a new dialog is built here; a reused instance keeps the text
        // it was created with.
        if (progressDialog == null) {
            progressDialog = new MyProgressDialog(this, waitText);
        }

        try {
            progressDialog.show();
            // Reports the show to VdsAgent through the same ordered checks used for the screenshot
            // dialog.
            boolean tracked = false;
            if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/MyProgressDialog", "show", "()V",
                    "android/app/Dialog")) {
                VdsAgent.showDialog(progressDialog);
                tracked = true;
            }
            if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/MyProgressDialog", "show",
                    "()V", "android/widget/Toast")) {
                VdsAgent.showToast((Toast) (Object) progressDialog);
                tracked = true;
            }
            if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/MyProgressDialog", "show",
                    "()V", "android/app/TimePickerDialog")) {
                VdsAgent.showDialog((TimePickerDialog) (Object) progressDialog);
                tracked = true;
            }
            if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/MyProgressDialog", "show",
                    "()V", "android/widget/PopupMenu")) {
                VdsAgent.showPopupMenu((PopupMenu) (Object) progressDialog);
            }
        }catch (RuntimeException e){
            Log.i("111", "弹窗出异常啦 --- BaseActivity.showWaitDialog() = "+this.getClass().getSimpleName());
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        // Removes the activity from ActivityStack before the normal finish; onDestroy removes it
        // again.
        ActivityStack.getInstance().remove(this);
        super.finish();
    }

    /**
     * 设置沉浸布局
     *
     * @param header 布局
     */
    public void setImmerseLayout(View header) {
        // Pads the header and sets status bar color 0. That color has luminance 0, so the
        // non-light icon branch is used.
        applyImmerseLayout(header, true, 0);
    }

    /**
     * 设置沉浸式状态栏
     *
     * @param headerView     headerView
     * @param isSetStatusBar isSetStatusBar
     * @param color          color
     */
    public void applyImmerseLayout(View headerView, boolean isSetStatusBar, @ColorInt int color) {
        //只有在Android4.4及以上版本才起作用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The color is applied only on request, but the header padding below is applied either
            // way.
            if (isSetStatusBar) {
                setStatusBarColor2(color);
            }

            //获取状态栏高度
            int statusBarHeight = getStatusBarHeight(this.getBaseContext());
            //获取Toolbar，并重新布局
            if (headerView != null) {
                // Pushes the header content below the status bar. A 72-pixel status bar, for
                // example, gives a top padding of 72 and sets the other sides to 0.
                headerView.setPadding(0, statusBarHeight, 0, 0);
            }
        }
    }

    /**
     * 设置状态栏颜色
     * Android4.4+生效
     */
    public void setStatusBarColor2(@ColorInt int color) {
        //只有在Android4.4及以上版本才起作用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and newer the window draws the bar itself in the given color; the
            // translucent flag is cleared because setStatusBarColor has no effect while it is set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(color);
            // Light colors get dark status bar icons through SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; both
            // branches also lay the content out behind the bar.
            if (isLightColor(color)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat only a translucent bar can be set, so the color argument is not used
            // there.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }

    /**
     * 判断颜色是深是浅
     */
    private boolean isLightColor(@ColorInt int color) {
        // Luminance runs from 0 for black to 1 for white, so white counts as light and black does
        // not.
        return ColorUtils.calculateLuminance(color) >= 0.5; //0-1
    }

    public int getStatusBarHeight(Context context) {
        //获取status_bar_height资源的ID
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight0 = 0;
        // A missing resource gives id 0, and the method then returns 0, so callers add no padding.
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight0 = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight0;
    }

    /**
     * 禁止右划关闭Activity
     */
    protected void disableSwipeBack() {
        swipeEnabled = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is recorded, even when swiping is disabled, so getYVelocity always has
        // samples from the current gesture.
        trackVelocity(ev);
        if (swipeEnabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = ev.getRawX();
                    // With 1080 as the first screen size value the cutoff is 360, so a press at
                    // x=100 can start a closing swipe and a press at x=500 cannot.
                    edgeStart = touchStartX < (DensityUtil.getScreenSize(this)[0] / 3); //按下点是否在屏幕左侧三分之一内
                    touchStartY = ev.getRawY();
                    swipeToClose = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = ev.getRawX();
                    touchY = ev.getRawY();
                    // Despite the names, these are distances in pixels from the press point, not
                    // speeds.
                    int xVelocity = (int) (touchX - touchStartX);
                    int yVelocity = (int) (touchY - touchStartY);
                    // Vertical speed in pixels per second, as an absolute value.
                    int velocity = getYVelocity();
                    // A move counts when it is more than 300 px right, less than 100 px up or
                    // down, and its vertical speed is under 1000 px/s. For example, dx 350, dy 40
                    // at 600 px/s qualifies, while dx 350, dy 120 does not.
                    if (xVelocity > 300
                            && yVelocity < 100
                            && yVelocity > -100
                            && velocity < 1000) {
                        swipeToClose = true;
                    } else {
                        swipeToClose = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Recycled at each release so the next gesture starts from a fresh tracker
                    // with no stale samples.
                    releaseVelocityTracker();
                    if (swipeToClose && edgeStart) {
                        //能手动关闭的页面
                        this.finish();
                    }
                    break;
            }
        }
        // The gesture never consumes events, so views below still receive every touch, including
        // the one that finishes the screen.
        return super.dispatchTouchEvent(ev);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        // Nulled so trackVelocity and getYVelocity obtain a new tracker next time.
        velocityTracker = null;
    }

    /**
     * 获取Y方向的滑动速度
     *
     * @return yVelocity
     */
    protected int getYVelocity() {
        // Obtained here too so the method also works before any touch, when it reports 0.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // A unit value of 1000 makes the result pixels per second.
        velocityTracker.computeCurrentVelocity(1000);

        // Despite its name this holds the Y velocity, and its sign is dropped on return.
        int xVelocity = (int) velocityTracker.getYVelocity();
        return Math.abs(xVelocity);
    }
}
