/*
 * Process-wide singleton that reads the login token from shared preferences on every call, so a
 * token saved or cleared after login is seen at once, with no cached copy.
 */
package com.elrevex.enterprisehouse100.app;

import android.content.Context;

/**
 * 当前登录用户的令牌，即登录时保存在 EnterPrise_UserLogin / UserToken 中的值
 */
public class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    /**
     * 未登录时为 ""
     */
    public String getToken(Context context) {
        return context.getSharedPreferences("EnterPrise_UserLogin", Context.MODE_PRIVATE).getString("UserToken", "");
    }
}
