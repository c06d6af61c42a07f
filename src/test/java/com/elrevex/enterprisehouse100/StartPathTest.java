package com.elrevex.enterprisehouse100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.elrevex.enterprisehouse100.activity.GuideActivity;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.bean.AppSkin.AppSkins;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.bean.user.UserLogin;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.AccountApi;
import backend.Backend;

/** The start: launcher, version check, first start, stored token, sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private Backend backend;
    private Context app;

    @Before
    public void setUp() {
        // signOut must run before anything is launched. Otherwise an earlier test's Authorization
        // header and static singletons would make a fresh start look signed in.
        AppDriver.signOut();
        backend = AppDriver.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartGoesToTheGuide() {
        // Nothing is stored at this point, so the app's routing from the launcher is expected to
        // stop at the guide.
        Activity screen = AppDriver.route(AppDriver.launch());
        assertTrue(screen instanceof GuideActivity);
    }

    @Test
    public void storedTokenLoadsSkinsAndUserInfoThenMain() {
        JsonObject user = AppDriver.signIn("13800000002");
        user.addProperty("name", "孙七");
        Activity screen = AppDriver.route(AppDriver.launch());
        assertTrue(screen.getClass().getName(), screen instanceof MainActivityKT);
        assertEquals("孙七", UserInfo.getUserInfo(app).name);
        assertEquals(7, AppSkins.getAppSkins(app).app_bbc_services.size());
    }

    @Test
    public void unknownTokenLandsOnLogin() {
        JsonObject user = AppDriver.signIn("13800000001");
        // the server no longer knows the stored token
        backend.usersByToken.values().removeIf(u -> u == user);
        Activity screen = AppDriver.route(AppDriver.launch());
        assertTrue(screen.getClass().getName(), screen instanceof LoginActivityKT);
    }

    private LoginActivityKT loginWith(String cell) {
        LoginActivityKT login = Robolectric.buildActivity(LoginActivityKT.class).setup().get();
        ((EditText) login.findViewById(R.id.login_et_phone)).setText(cell);
        login.findViewById(R.id.login_tbv_code).performClick();
        AppDriver.settle();
        return login;
    }

    @Test
    public void signInByCodeReachesMain() {
        LoginActivityKT login = loginWith("13900000003");
        String code = backend.module(AccountApi.class).lastCode("13900000003");
        ((EditText) login.findViewById(R.id.login_et_pass)).setText(code);
        login.findViewById(R.id.login_tbv_login).performClick();
        AppDriver.settle();
        // Routing starts from the login screen because a successful login is what starts the next
        // screen.
        Activity screen = AppDriver.route(login);
        assertTrue(screen.getClass().getName(), screen instanceof MainActivityKT);
        assertTrue(UserLogin.getUserLogin(app).isLogin);
        assertEquals("13900000003", UserInfo.getUserInfo(app).cell);
    }

    @Test
    public void wrongCodeShowsTheServersError() {
        LoginActivityKT login = loginWith("13900000004");
        ((EditText) login.findViewById(R.id.login_et_pass)).setText("000000x");
        login.findViewById(R.id.login_tbv_login).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("验证码错误"));
        // A refused login must leave no token stored, or the next launch would try it.
        assertTrue(UserLogin.getUserLogin(app).token.isEmpty());
    }
}
