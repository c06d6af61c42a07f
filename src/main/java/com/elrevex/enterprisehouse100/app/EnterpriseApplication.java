/*
 * Sets up process-wide state at startup: onCreate stores the singleton and screen size, then
 * initSdks configures image loading, the shared HTTP client, analytics, crash reporting, push and
 * customer-service chat in sequence. The HTTP setup adds an Authorization header built from the
 * stored session token. refreshHttpHeaders can add that header again from the current token, and
 * clearAuthHeader removes it. bindUserInfo attaches the signed-in user to analytics and crash
 * reports. logout clears that identity, the stored user data and the header, then either reopens
 * the login screen or broadcasts a logout action. getResources resets any non-default font scale
 * so system font settings do not resize text.
 */
package com.elrevex.enterprisehouse100.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;

import chat.icloudsoft.userwebchatlib.utils.AppUtil;

import cn.jpush.android.api.JPushInterface;

import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.cache.CacheMode;
import com.elrevex.enterprisehouse100.http.okgo.cookie.PersistentCookieJar;
import com.elrevex.enterprisehouse100.http.okgo.cookie.store.MemoryCookieStore;
import com.elrevex.enterprisehouse100.http.okgo.https.SslConfig;
import com.elrevex.enterprisehouse100.http.okgo.interceptor.HttpLoggingInterceptor;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpHeaders;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.DynamicTimeFormat;
import com.elrevex.enterprisehouse100.util.FileUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.AnalyticsUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreater;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class EnterpriseApplication extends MultiDexApplication {

    /**
     * Display size in pixels, read only in onCreate; both stay 0 until then and this class never
     * refreshes them, for example after a rotation.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Assigned in onCreate, so getInstance returns null to any caller that runs before the
     * Application is created.
     */
    private static EnterpriseApplication instance;

    static {
        //启用矢量图兼容
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        //设置默认的刷新头部
        SmartRefreshLayout.setDefaultRefreshHeaderCreater(new DefaultRefreshHeaderCreater() {
            // Registered in a static initializer, so the factory is in place before any
            // SmartRefreshLayout asks for a header; each layout gets its own ClassicsHeader with
            // white primary and black accent colors.
            @NonNull
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                layout.setPrimaryColorsId(R.color.white, android.R.color.black);
                return new ClassicsHeader(context).setTimeFormat(new DynamicTimeFormat("更新于 %s"));
            }
        });
    }

    public static EnterpriseApplication getInstance() {
        return instance;
    }

    /**
     * isShowToast only controls the expiry toast. isFullLogout chooses between two endings:
     * finishing every activity and starting the login screen, or broadcasting the logout action
     * and finishing the other activities.
     */
    public void logout(boolean isShowToast, boolean isFullLogout) {
        if (isShowToast) {
            ToastUtils.show(EnterpriseApplication.getInstance().getApplicationContext(), "登录过期，请重新登录");
        }
        //清除growingio 用户
        GrowingIO.getInstance().clearUserId();
        PreferenceUtil.clearUserData(EnterpriseApplication.this, true);
        //清除auth header
        this.clearAuthHeader();
        if (isFullLogout) {
            //关闭所有页面并打开登录页面
            ActivityStack.getInstance().finishAll();
            Intent intent = new Intent(EnterpriseApplication.getInstance().getApplicationContext(), LoginActivityKT.class);
            // NEW_TASK is required because the activity is started from the application context,
            // which has no task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            EnterpriseApplication.getInstance().getApplicationContext().startActivity(intent);
        } else {
            //广播通知退出登录
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elrevex.enterprisehouse100.user.out.login"));
            // The broadcast above goes out first, so screens that are still alive can react to the
            // logout before the other activities are finished.
            ActivityStack.getInstance().finishOtherActivities();
        }
    }

    /**
     * Same as logout(true, true): shows the expiry toast, clears the session and returns to a
     * fresh login screen.
     */
    public void forceLogout() {
        logout(true, true);
    }

    /**
     * A null userInfo is ignored. Otherwise the cell goes to AnalyticsUtil, and the id, name, cell
     * and organization go to both crash reports and GrowingIO.
     */
    public static void bindUserInfo(Context context, UserInfo userInfo) {
        if (userInfo != null) {
            AnalyticsUtil.setUserCell(userInfo.cell);
            setCrashReportUser(context, userInfo);
            setGrowingUser(context, userInfo);
        }
    }

    public static void setCrashReportUser(Context context, UserInfo userInfo) {
        // Appending "" turns the id into a string for the SDK calls, whatever its declared type.
        CrashReport.setUserId(userInfo.id + "");
        // 设置自定义数据
        CrashReport.putUserData(context, "userId", userInfo.id + "");
        CrashReport.putUserData(context, "userName", userInfo.name);
        CrashReport.putUserData(context, "userCell", userInfo.cell);
        CrashReport.putUserData(context, "userOrganization", userInfo.organization);
    }

    /**
     * Uses the same four keys as setCrashReportUser so both tools describe a user alike; logout
     * later removes the GrowingIO user id with clearUserId.
     */
    public static void setGrowingUser(Context context, UserInfo userInfo) {
        GrowingIO.getInstance().setUserId(userInfo.id + "");
        GrowingIO.getInstance().setPeopleVariable("userId", userInfo.id + "");
        GrowingIO.getInstance().setPeopleVariable("userName", userInfo.name);
        GrowingIO.getInstance().setPeopleVariable("userCell", userInfo.cell);
        GrowingIO.getInstance().setPeopleVariable("userOrganization", userInfo.organization);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance must be set before initSdks, because initGrowingIO reads it back through
        // getInstance.
        instance = this;
        // This call goes through the getResources override below, which resets the font scale
        // before the metrics are read.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        initSdks();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext lets classes from secondary dex files load
        // before onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Runs once from onCreate. initGrowingIO comes last and depends on instance, which onCreate
     * has already set.
     */
    private void initSdks() {
        FileUtils.init(this);
        ImageLoader.init(this);
        //OKGO
        initHttp();
        AnalyticsUtil.init(this);
        ImageOptions.init(this);
        //腾讯bugly
        initCrashReport();
        //极光推送
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //在线客服
        AppUtil.init(this, "ws://u.im-cc.com:17998/httpif",
                "http://uccfile.im-cc.com/download/", "http://uccfile.im-cc.com/");
        AppUtil.initThemeColor(R.color.colorPrimary);

        initGrowingIO();
    }

    private void initGrowingIO() {
        // Starts GrowingIO with tracking of all fragments; the user id is attached later by
        // setGrowingUser and cleared in logout.
        GrowingIO.startWithConfiguration(EnterpriseApplication.getInstance(), new Configuration()
                .useID()
                .trackAllFragments()
                .setChannel("demo_channel")//设置项目的渠道
                .setAppID("YOUR_GROWINGIO_APP_ID")//项目的AppId
                .setHashTagEnable(true)//开启hashTag
                .setTestMode(false)
                .setDebugMode(false));
    }

    private void initCrashReport() {
        // 获取当前进程名
        String processName = DeviceUtils.getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // Crash reports upload only from the process whose name equals the package name; a null
        // process name is also treated as that process.
        strategy.setUploadProcess(processName == null || processName.equals(DeviceUtils.getPackageName(getApplicationContext())));
        strategy.setAppChannel("demo_channel");
        strategy.setAppVersion("1.0.4");
        strategy.setAppPackageName("com.example.enterprisehouse100");
        /* 10秒后允许上报 */
        strategy.setAppReportDelay(10000);

        // 初始化崩溃上报sdk
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }

    /**
     * 初始化网络请求
     */
    private void initHttp() {
        // 创建并配置我们的OkHttpClient
        OkHttpClient.Builder buidler = new OkHttpClient.Builder();
        //日志拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setLogLevel(Level.INFO);
        buidler.addInterceptor(loggingInterceptor);

        //全局的读取超时时间
        buidler.readTimeout(60000L, TimeUnit.MILLISECONDS);

        //全局的写入超时时间
        buidler.writeTimeout(60000L, TimeUnit.MILLISECONDS);

        //全局的连接超时时间
        buidler.connectTimeout(60000L, TimeUnit.MILLISECONDS);

        //cookie
        buidler.cookieJar(new PersistentCookieJar(new MemoryCookieStore()));

        //https
        SslConfig.SslParams s = SslConfig.getSslParams();
        // The socket factory and trust manager come from SslConfig as a pair, together with its
        // hostname verifier, so every HTTPS connection from this client follows SslConfig's rules.
        buidler.sslSocketFactory(s.sslSocketFactory, s.trustManager);
        buidler.hostnameVerifier(SslConfig.hostnameVerifier);

        // The token is read once here at startup. If none is stored, no Authorization header is
        // added until refreshHttpHeaders runs with a token present.
        HttpHeaders headers = new HttpHeaders();
        //添加token
        if (StringUtils.isNotEmpty(UserSession.getInstance().getToken(this))) {
            headers.put("Authorization", "Token token=" + UserSession.getInstance().getToken(this));
        }

        // Every request made through RequestFactory then shares this client, skips the cache and
        // is not retried.
        RequestFactory.getInstance()
                .init(this)
                .setOkHttpClient(buidler.build())
                .setCacheMode(CacheMode.NO_CACHE)
                .setRetryCount(0)
                .addCommonHeaders(headers);
    }

    /**
     * Rebuilds the header from the currently stored token. An empty token adds nothing new, and
     * removing an existing header is left to clearAuthHeader.
     */
    public void refreshHttpHeaders() {
        HttpHeaders headers = new HttpHeaders();
        //添加token
        if (StringUtils.isNotEmpty(UserSession.getInstance().getToken(this))) {
            headers.put("Authorization", "Token token=" + UserSession.getInstance().getToken(this));
        }
        RequestFactory.getInstance()
                .addCommonHeaders(headers);
    }

    public void clearAuthHeader() {
        RequestFactory.getInstance()
                .removeCommonHeader("Authorization");
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Only a non-default scale needs handling; calling getResources applies the reset below
        // before the superclass handles the change.
        if (newConfig.fontScale != 1.0F) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // Checked on every call. Example: with the system font at 1.3, fontScale reads 1.3, the
        // configuration is replaced by defaults with scale 1.0, and sp text renders as at 1.0;
        // later calls then see 1.0 and skip the update.
        Resources res = super.getResources();
        //非默认值
        if (res.getConfiguration().fontScale != 1.0f) {
            //恢复默认的字体缩放
            android.content.res.Configuration newConfig = new android.content.res.Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
}
