/*
 * Persists the login session in the EnterPrise_UserLogin preferences file. The three-argument
 * saveUserLogin writes token, phone, new_user and the login flag together. The two-argument form
 * changes only IsLogin. getUserLogin rebuilds an instance with empty or false defaults, and
 * clearUserLogin removes every key in the file.
 */
package com.elrevex.enterprisehouse100.bean.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 登录结果：token、手机号、是否新用户；isLogin 为本地的登录状态（拉取用户信息成功后才置为 true）
 */
public class UserLogin extends BaseBean {
    public String token;
    public String cell;
    public boolean new_user;
    public boolean isLogin;

    public UserLogin() {
    }

    /**
     * isLogin is not set here; it is passed separately to saveUserLogin.
     */
    public UserLogin(String token, String cell, boolean new_user) {
        this.token = token;
        this.cell = cell;
        this.new_user = new_user;
    }

    /**
     * 保存登录结果和登录状态
     */
    public static void saveUserLogin(Context context, UserLogin userLogin, boolean isLogin) {
        SharedPreferences.Editor editor = context.getSharedPreferences("EnterPrise_UserLogin", Context.MODE_PRIVATE).edit();
        editor.putString("UserToken", userLogin.token);
        editor.putString("UserCell", userLogin.cell);
        editor.putBoolean("NewUser", userLogin.new_user);
        // The login flag comes from the argument, not from userLogin.isLogin.
        editor.putBoolean("IsLogin", isLogin);
        editor.commit();
    }

    /**
     * 只更新登录状态
     */
    public static void saveUserLogin(Context context, boolean isLogin) {
        // Leaves token and phone untouched, so a stored token stays readable while IsLogin is
        // false.
        context.getSharedPreferences("EnterPrise_UserLogin", Context.MODE_PRIVATE).edit()
                .putBoolean("IsLogin", isLogin).commit();
    }

    /**
     * 读取登录信息，从不返回 null；没有保存过时 token 为 ""
     */
    @SuppressWarnings("unchecked")
    public static <T extends UserLogin> T getUserLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("EnterPrise_UserLogin", Context.MODE_PRIVATE);
        // This always builds a plain UserLogin; the generic return type only spares the caller a
        // cast.
        UserLogin userLogin = new UserLogin();
        userLogin.token = preferences.getString("UserToken", "");
        userLogin.cell = preferences.getString("UserCell", "");
        userLogin.new_user = preferences.getBoolean("NewUser", false);
        userLogin.isLogin = preferences.getBoolean("IsLogin", false);
        return (T) userLogin;
    }

    public static void clearUserLogin(Context context) {
        // clear removes every key of this file, so getUserLogin afterwards returns the defaults.
        context.getSharedPreferences("EnterPrise_UserLogin", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
