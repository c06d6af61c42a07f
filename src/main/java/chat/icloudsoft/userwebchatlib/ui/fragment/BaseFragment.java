/*
 * Abstract base for fragments: a subclass supplies its view through initFragmentView and may
 * override the initDataFragment and ResumeFragment hooks. onCreateView stores the view in
 * mRootView. onActivityCreated registers a ConnectionChangeReceiver for connectivity broadcasts on
 * the host activity and then runs initDataFragment, and onDestroy unregisters that receiver. The
 * class also manages a single non-cancelable progress dialog and a toast helper, reporting both to
 * VdsAgent.
 */
package chat.icloudsoft.userwebchatlib.ui.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import chat.icloudsoft.userwebchatlib.utils.ConnectionChangeReceiver;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

@Instrumented
public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    public View mRootView;
    /**
     * Static, so a single value is shared by every instance of every subclass.
     */
    public static int i = 0;
    /**
     * Non-null while a dialog exists; showDialog will not create a second one.
     */
    ProgressDialog mProgressDialog;
    /**
     * Set once the receiver is registered; it guards against registering twice and against
     * unregistering when registration never happened.
     */
    ConnectionChangeReceiver myReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        mRootView = initFragmentView();
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver is registered before the subclass's initDataFragment hook runs.
        registerReceiver(this.getActivity());
        initDataFragment();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the null check.
        if (myReceiver != null) {
            unregisterReceiver(this.getActivity());
        }
    }


    /**
     * 用于加载数据
     */
    public void initDataFragment() {
    }

    public abstract View initFragmentView();


    /**
     * 获取到根fragment
     */
    protected Fragment getRootFragment() {
        // Requires a nested fragment, since the walk starts from the parent. For example, if A
        // contains B and B contains this fragment, the result is A.
        Fragment fragment = getParentFragment();
        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        return fragment;
    }

    public void showDialog(String message) {
        // The handled flag limits reporting to one VdsAgent call, trying Dialog, Toast,
        // TimePickerDialog and PopupMenu in that order.
        boolean handled = false;
        // If a dialog already exists, the call does nothing and the message is not updated.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(message);
            // Not cancelable, so closeDialog must be called to remove it.
            mProgressDialog.setCancelable(false);
            ProgressDialog dialog = mProgressDialog;
            dialog.show();
            if (VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/app/Dialog")) {
                VdsAgent.showDialog(dialog);
                handled = true;
            }
            if (!handled && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/widget/Toast")) {
                VdsAgent.showToast((Toast) (Object) dialog);
                handled = true;
            }
            if (!handled && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V",
                    "android/app/TimePickerDialog")) {
                VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
                handled = true;
            }
            if (!handled && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/widget/PopupMenu")) {
                VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
            }
        }
    }

    public void closeDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Clearing the field lets the next showDialog build a new dialog with its own message.
        mProgressDialog = null;
    }

    public void showToast(String toast) {
        // Uses the context from ContextHelper rather than getActivity().
        Toast shownToast = Toast.makeText(ContextHelper.getContext(), toast, Toast.LENGTH_SHORT);
        shownToast.show();
        if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast(shownToast);
        }
    }


    /**
     * 动态注册网络变化广播
     */
    private void registerReceiver(Context context) {
        // A repeated onActivityCreated does not register a second receiver.
        if (myReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver();
        context.registerReceiver(myReceiver, filter);
    }

    /**
     * 注销注册的网络广播
     */
    private void unregisterReceiver(Context context) {
        context.unregisterReceiver(myReceiver);
    }

    @Override
    public void onResume() {
        // VdsAgent is notified before super.onResume here, unlike onPause. The ResumeFragment hook
        // runs last.
        VdsAgent.onFragmentResume(this);
        super.onResume();
        ResumeFragment();
    }

    /**
     * Empty default hook that subclasses override to act on every resume.
     */
    protected void ResumeFragment() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
