/*
 * Persists an app skin configuration in the private preferences file "EnterPrise_App_Skins" and
 * rebuilds it from there. saveAppSkins writes the two plain strings directly and each of the three
 * lists as a JSON string. getAppSkins reads the same keys back and parses only non-empty JSON into
 * lists. clearAppSkins wipes the file, so all three methods must use the same file name and keys.
 */
package com.elrevex.enterprisehouse100.bean.AppSkin;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class AppSkins extends BaseBean {
    public String name;
    public String person_ceneter_img;
    public List<ads_images> app_ads_images;
    public List<bbc_services> app_bbc_services;
    public List<bb_services> app_bb_services;

    @Override
    public String toString() {
        return "AppSkins{" +
                "name='" + name + '\'' +
                ", person_ceneter_img='" + person_ceneter_img + '\'' +
                ", app_ads_images=" + app_ads_images +
                ", app_bbc_services=" + app_bbc_services +
                '}';
    }

    /**
     * Does nothing when appSkins is null, so the skin saved earlier stays stored. A null list is
     * written as an empty string, which getAppSkins treats as no list and leaves that field null.
     */
    public static void saveAppSkins(Context context, AppSkins appSkins) {
        if (null != appSkins) {
            SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("EnterPrise_App_Skins", Context.MODE_PRIVATE).edit();
            // With Android's editor a null string removes the key, so the value reads back as the
            // empty-string default.
            sharedPreferences.putString("Name", appSkins.name);
            sharedPreferences.putString("PersonCenterImg", appSkins.person_ceneter_img);
            if (null == appSkins.app_ads_images) {
                sharedPreferences.putString("AppADSImages", "");
            } else {
                sharedPreferences.putString("AppADSImages", JsonUtils.toJson(appSkins.app_ads_images));
            }
            if (null == appSkins.app_bbc_services) {
                sharedPreferences.putString("AppBBCServices", "");
            } else {
                sharedPreferences.putString("AppBBCServices", JsonUtils.toJson(appSkins.app_bbc_services));
            }
            if (null == appSkins.app_bb_services) {
                sharedPreferences.putString("AppBBServices", "");
            } else {
                sharedPreferences.putString("AppBBServices", JsonUtils.toJson(appSkins.app_bb_services));
            }
            // commit() writes synchronously, so a getAppSkins call made right after sees the new
            // values.
            sharedPreferences.commit();
        }
    }

    /**
     * Always returns a new object, even when nothing was saved; strings then default to "" and all
     * three lists stay null. Each list is parsed through its array class, so a stored JSON array
     * of two objects under AppADSImages becomes a two-element list.
     */
    public static AppSkins getAppSkins(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EnterPrise_App_Skins", Context.MODE_PRIVATE);
        AppSkins appSkins = new AppSkins();
        appSkins.name = sharedPreferences.getString("Name", "");
        appSkins.person_ceneter_img = sharedPreferences.getString("PersonCenterImg", "");
        String ads_images = sharedPreferences.getString("AppADSImages", "");
        if (StringUtils.isNotEmpty(ads_images)) {
            appSkins.app_ads_images = JsonUtils.fromJsonList(ads_images, ads_images[].class);
        }
        String app_bbc_services = sharedPreferences.getString("AppBBCServices", "");
        if (StringUtils.isNotEmpty(app_bbc_services)) {
            appSkins.app_bbc_services = JsonUtils.fromJsonList(app_bbc_services, bbc_services[].class);
        }
        String app_bb_services = sharedPreferences.getString("AppBBServices", "");
        if (StringUtils.isNotEmpty(app_bb_services)) {
            appSkins.app_bb_services = JsonUtils.fromJsonList(app_bb_services, bb_services[].class);
        }
        return appSkins;
    }

    /**
     * 清空应用皮肤信息
     *
     * @param context
     */
    public static void clearAppSkins(Context context) {
        // Removes every key in the skin file; afterwards getAppSkins returns the all-default
        // object.
        context.getSharedPreferences("EnterPrise_App_Skins", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
