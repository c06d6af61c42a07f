/*
 * Lets the user pick a file from tabbed pages and reports the chosen file. onCreate binds the
 * views, initEvent sets the title and back button, and initData shows a loading dialog and
 * attaches a FileAdapter to the ViewPager and TitleTabView. The adapter's load-finished callback
 * dismisses the dialog; its choose callback notifies the static OnChooseFileListener, broadcasts
 * the file path locally, pops the activity from ActivityManager and finishes. The back button
 * leaves the same way without reporting a file.
 */
package chat.icloudsoft.userwebchatlib.ui.file.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.data.bean.FileBean;
import chat.icloudsoft.userwebchatlib.ui.base.BaseActivity;
import chat.icloudsoft.userwebchatlib.ui.file.adapter.FileAdapter;
import chat.icloudsoft.userwebchatlib.utils.ActivityManager;
import chat.icloudsoft.userwebchatlib.utils.AppUtil;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.widget.view.SmallLoadingDialog;
import chat.icloudsoft.userwebchatlib.widget.view.TitleTabView;
import chat.icloudsoft.userwebchatlib.widget.view.TopMenuBar;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class FileActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FileActivity";

    ViewPager mViewPager ;
    TitleTabView mTitleTabView;
    TopMenuBar mTopMenuBar;
    SmallLoadingDialog smallLoadingDialog;
    /**
     * Static, so a caller sets it through setOnChooseFileListener before starting the activity; it
     * stays set across instances until replaced.
     */
    static OnChooseFileListener mChooseFileItemListener ;
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_layout);
        mViewPager =(ViewPager)findViewById(R.id.activity_file_layout_viewpager);
        mTitleTabView = (TitleTabView)findViewById(R.id.activity_file_layout_ttv);
        mTopMenuBar = (TopMenuBar) findViewById(R.id.activity_file_layout_top_menu);
        // initEvent needs only the menu bar; initData needs the pager and tab view found above.
        initEvent();
        initData();
    }

    @Override
    protected Integer getThemeColor() {
        // Returns a color resource id from the "ThemeColor" extra, or back_color when the extra is
        // absent.
        return getIntent().getIntExtra("ThemeColor", R.color.back_color);
    }

    private void initEvent() {
        mTopMenuBar.setTitle("文件列表");
        Button btn = mTopMenuBar.getLeftButton();
        btn.setBackground(getResources().getDrawable(R.drawable.selector_icon_top_back_btn));
        // This activity is the listener; onClick reacts only when the clicked view's id is
        // title_btn_left.
        btn.setOnClickListener(this);
    }

    private void initData() {
        // The loading dialog stays up until the adapter reports that its data has loaded.
        smallLoadingDialog = new SmallLoadingDialog(this);
        SmallLoadingDialog dialog = smallLoadingDialog;
        dialog.show();
        int shown;
        // At most one VdsAgent report is made, trying the class checks in the order listed.
        if (VdsAgent.isRightClass("chat/icloudsoft/userwebchatlib/widget/view/SmallLoadingDialog", "show", "()V",
                "android/app/Dialog")) {
            VdsAgent.showDialog(dialog);
            shown = 1;
        } else {
            shown = 0;
        }
        if (shown == 0 && VdsAgent.isRightClass("chat/icloudsoft/userwebchatlib/widget/view/SmallLoadingDialog", "show",
                "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) dialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("chat/icloudsoft/userwebchatlib/widget/view/SmallLoadingDialog", "show",
                "()V", "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("chat/icloudsoft/userwebchatlib/widget/view/SmallLoadingDialog", "show",
                "()V", "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FileAdapter mFileAdapter =new FileAdapter(fragmentManager,this);
        mViewPager.setAdapter(mFileAdapter);
        mViewPager.setCurrentItem(0);
        // Keeps up to three pages on each side of the current one alive, so swiping between tabs
        // does not rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        mTitleTabView.setTitles(R.array.file_title_tab_view);
        mTitleTabView.setViewPager(mViewPager);
        // Selecting tab 0 matches setCurrentItem(0) above, so the tab strip and the page start in
        // step.
        mTitleTabView.setTitleItem(0);
        mFileAdapter.setOnLoadDataFinishListener(new FileAdapter.OnLoadDataFinishListener() {
            @Override
            public void onSuccess() {
                // The null and isShowing checks make a repeated or late callback do nothing once
                // the dialog is gone.
                if (smallLoadingDialog!=null && smallLoadingDialog.isShowing()){
                    smallLoadingDialog.dismiss();
                }
            }
        });
        mFileAdapter.setOnChooseItemListener(new FileAdapter.OnChooseItemListener() {
            @Override
            public void onSuccess(FileBean bean) {
                // The direct listener is called before the broadcast goes out.
                if (mChooseFileItemListener!=null){
                    mChooseFileItemListener.onSuccessFile(bean);
                }
                Intent i = new Intent();
                i.setPackage(AppUtil.getAppPageName(ContextHelper.getContext()));
                // Receivers must filter on this exact action string; the chosen path travels under
                // BROADCAST_RECEIVER_File_Path.
                i.setAction("BROADCAST_RECEIVER_FILE_ACTION_KEY");
                i.putExtra(Constant.BROADCAST_RECEIVER_File_Path,bean.path);
                BaseActivity.sendLocalBroadcast(i);
                // Popping from ActivityManager before finish keeps its stack in step with the
                // activities that are still open.
                ActivityManager.popStackActivity(FileActivity.this);
                finish();
            }
        });

    }
    /**
     * Replaces any listener set before; passing null stops the direct callback while the broadcast
     * still goes out.
     */
    public static void setOnChooseFileListener(OnChooseFileListener chooseFileItemListener){
        mChooseFileItemListener =chooseFileItemListener;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Clicks on any other view are ignored.
        if (v.getId()==R.id.title_btn_left){
            ActivityManager.popStackActivity(this);
            finish();
        }
    }
    public interface OnChooseFileListener{
        void onSuccessFile(FileBean bean);
    }
}
