/*
 * Runs as a sticky background service. On creation it saves the customer-service phone number to
 * preferences and listens for screen and system-dialog broadcasts. A home-key press sets the
 * shared homeKeyPressed flag. A later custom wake-up broadcast clears the flag and asks the server
 * for the latest Android version. checkVersion compares that version with the installed version
 * code and with a record in the local database, shows UpdateDialog when needed, and writes the
 * record back so an ordinary update is offered only once per version.
 */
package com.elrevex.enterprisehouse100.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.elrevex.enterprisehouse100.bean.AppContact;
import com.elrevex.enterprisehouse100.bean.CheckVersion;
import com.elrevex.enterprisehouse100.db.DbManager;
import com.elrevex.enterprisehouse100.dialog.UpdateDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class EnterpriseService extends Service {

    /**
     * Obtained in onCreate; checkVersion uses it to remember which versions have already been
     * offered.
     */
    private DbManager dbManager;

    //退到后台检查更新
    public static boolean homeKeyPressed = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null means no client can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver registered here is unregistered in onDestroy, so the two calls must stay
        // paired.
        registerScreenReceiver();
        dbManager = DbManager.getInstance(this);
        /* 获取客服电话并保存 */
        requestContactPhone();
    }

    private void requestContactPhone() {
        GetRequest request = RequestFactory.get(ApiUrls.appInfoUrl).tag("service_get_contact_phone");
        request.execute(new DialogCallback<ResultResponse<AppContact>>(this) {

            @Override
            public void onSuccess(HttpResponse<ResultResponse<AppContact>> response) {
                ResultResponse<AppContact> body = response.body();
                // If the server sends no data or an empty tell, the fallback number is stored
                // instead, and the same fallback is stored on error, so either outcome writes a
                // number under the preference key.
                AppContact appContact = new AppContact("021-12345678");
                if (body.data != null) {
                    appContact = body.data;
                }
                if (StringUtils.isEmpty(appContact.tell)) {
                    appContact.tell = "021-12345678";
                }
                PreferenceUtil.putString(getApplication(), "contact_phone", "contact_phone", appContact.tell);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<AppContact>> response) {
                PreferenceUtil.putString(getApplication(), "contact_phone", "contact_phone", "021-12345678");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // registers the receiver and fetches the phone number again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        // Screen-on broadcasts are received but match no branch in onReceive, so they are ignored.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        //退到后台检测更新
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Custom wake-up action; onReceive compares against this exact string before calling
        // onWakeUp.
        filter.addAction("com.elrevex.enterprisehouse100.enterpriseservice.action.wake.up");
        registerReceiver(screenReceiver, filter);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                //息屏不处理
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                //退到后台检测更新
                String reason = intent.getStringExtra("reason");
                // Only the "homekey" reason changes state. The recentapps, lock and assist reasons
                // are matched but do nothing, and a missing reason is skipped.
                if (reason != null) {
                    if (reason.equals("homekey")) {
                        onHomeKeyPressed();
                    } else if (reason.equals("recentapps")) {
                        //最近任务
                    } else if (reason.equals("lock")) {
                        //锁屏
                    } else if (reason.equals("assist")) {
                        //长按home键
                    }
                }
            } else if ("com.elrevex.enterprisehouse100.enterpriseservice.action.wake.up".equals(action)) {
                //退到后台检测更新
                onWakeUp();
            }
        }
    };

    //退到后台检测更新
    protected void onHomeKeyPressed() {
        // The flag is static, so it is shared with all code reading
        // EnterpriseService.homeKeyPressed and survives across service instances in the same
        // process.
        if (!homeKeyPressed) {
            homeKeyPressed = true;
        }
    }

    //退到后台检测更新
    protected void onWakeUp() {
        // Only the first wake-up after a home press checks the version; the flag is cleared first,
        // so repeated wake-ups without another home press do nothing.
        if (homeKeyPressed) {
            homeKeyPressed = false;
            //检查版本更新
            checkVersion();
        }
    }

    private void checkVersion() {
        GetRequest request = RequestFactory.get(ApiUrls.appUpdateLogUrl).tag("service_get_version_info");
        request.params("source_type", "Android");
        request.execute(new DialogCallback<ResultResponse<CheckVersion>>(this) {

            @Override
            public void onSuccess(HttpResponse<ResultResponse<CheckVersion>> response) {
                ResultResponse<CheckVersion> body = response.body();
                CheckVersion version = body.data;
                // A missing version or an android_num of 0 is treated as no usable data, so
                // nothing is shown or stored.
                if (version != null && version.android_num != 0) {
                    // Looks up the local record for this exact version number; its isShow field
                    // records whether the dialog was already shown for that version.
                    List<CheckVersion> list = dbManager.query(CheckVersion.class, "android_num=?", new String[]{version.android_num + ""});
                    // Example: the server reports 12 and nothing is stored. With installed code
                    // 10, the dialog opens with isShow true and the record is inserted. With
                    // installed code 12, no dialog opens, but the record is still inserted as
                    // received.
                    if (list == null || list.size() == 0) {
                        //最新版本>本地版本
                        if (version.android_num > DeviceUtils.getVersionCode(EnterpriseApplication.getInstance().getApplicationContext())) {
                            version.isShow = true;
                            // The dialog is attached to the activity that ActivityStack reports as
                            // current.
                            UpdateDialog updateDialog = new UpdateDialog(ActivityStack.getInstance().currentActivity(), version);
                            updateDialog.show();
                        }
                        //压入数据库
                        dbManager.insert(version);
                    } else {
                        //本地数据库已有记录
                        if (version.android_num > DeviceUtils.getVersionCode(EnterpriseApplication.getInstance().getApplicationContext())) {//最新版本>本地版本
                            // A temporary_update version shows the dialog on every check, whatever
                            // isShow was stored.
                            if ("temporary_update".equals(version.update_type)) {
                                version.isShow = true;
                                UpdateDialog updateDialog = new UpdateDialog(ActivityStack.getInstance().currentActivity(), version);
                                updateDialog.show();
                            } else {
                                // For other update types the stored isShow is carried over, so the
                                // dialog appears once per version: the first check flips false to
                                // true, and the update below saves it.
                                version.isShow = list.get(0).isShow;
                                //本地未显示过弹窗, 显示弹窗
                                if (!list.get(0).isShow) {
                                    version.isShow = true;
                                    UpdateDialog updateDialog = new UpdateDialog(ActivityStack.getInstance().currentActivity(), version);
                                    updateDialog.show();
                                }
                            }
                        }
                        // The stored row is updated by its id even when the server version is not
                        // newer, so it keeps the latest server fields.
                        dbManager.update(CheckVersion.class, version, list.get(0).id);
                    }
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CheckVersion>> response) {
                //拿不到最新版本，目前不做处理
            }
        });
    }
}
