/*
 * Holds the user's profile and company settings and mirrors them into the private preferences file
 * "EnterPrise_UserInfo". saveUserInfo writes each scalar field under its own key and each nested
 * object (the WeChat profile and four insurance settings) as a JSON string. getUserInfo reads
 * those keys back into a new instance and parses the JSON only when the stored string is
 * non-empty. clearUserInfo empties the file. Keys do not always match field names (is_manger is
 * stored as "isManager" and dept_name as "deptName"), so a key renamed in one method must be
 * renamed in the other.
 */
package com.elrevex.enterprisehouse100.bean.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevex.enterprisehouse100.bean.WechatUser;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 保存用户信息
 */
public class UserInfo extends BaseBean {
    /**
     * getUserInfo returns -1 here when the store holds no UserId, for example after clearUserInfo.
     */
    public int id;
    public String name;//姓名
    public String cell;//电话
    public String email;
    public String dept_name;//部门名称
    public String avatar;//头像地址
    public String gender;//性别
    /**
     * Kept as a string, not a number, and stored and restored verbatim.
     */
    public String balance;//钱包
    public String id_no;//身份证
    public String organization;
    public boolean is_manger;//是否是管理员
    public boolean has_pay_code;//是否有支付密码
    public String organization_address;
    public String organization_phone;
    public boolean parent_payment;
    public String organization_code;
    public String organization_codes;
    public String organization_names;
    public boolean current_organization_disabled;
    public String default_taxi_insurance_name;
    public String other_taxi_insurance_name;
    public boolean buy_taxi_insurance;//购买打车险
    public boolean buy_other_insurance;//购买其他险
    public String taxi_insurance_name;//打车险名称
    public boolean write_note;
    /**
     * Stored as JSON under the key "Wechat"; on read it stays null when nothing or an empty string
     * was saved.
     */
    public WechatUser wechat_profile;
    /**
     * Each of the four insurance settings is serialised separately as JSON. One that is null is
     * saved as "" and comes back null.
     */
    public InsuranceSettings all_taxi_insurance_settings;
    public InsuranceSettings train_insurance_settings;
    public InsuranceSettings flight_insurance_settings;
    public InsuranceSettings intlflight_insurance_settings;

    /**
     * Holds two flags per insurance type. As a non-static inner class, each instance is tied to an
     * enclosing UserInfo.
     */
    public class InsuranceSettings extends BaseBean {
        public boolean default_setting;
        public boolean cancel_setting;
    }

    @Override
    public String toString() {
        // Prints only identity and organisation fields; wechat_profile appears through its own
        // toString.
        return "UserInfo{" +
                "name='" + name + '\'' +
                ", cell='" + cell + '\'' +
                ", organization='" + organization + '\'' +
                ", dept_name='" + dept_name + '\'' +
                ", wechat_profile='" + wechat_profile + '\'' +
                '}';
    }

    /**
     * 清空用户信息
     *
     * @param context
     */
    public static void clearUserInfo(Context context) {
        // Removes every key, so a following getUserInfo returns the defaults: id -1, strings "",
        // booleans false and nested objects null.
        context.getSharedPreferences("EnterPrise_UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * 保存用户信息
     *
     * @param context
     * @param userInfo
     */
    public static void saveUserInfo(Context context, UserInfo userInfo) {
        // userInfo must not be null, because its fields are read with no check. A null string
        // field removes its key under Android's editor rule, so it reads back as "".
        SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("EnterPrise_UserInfo", Context.MODE_PRIVATE).edit();
        sharedPreferences.putInt("UserId", userInfo.id);
        sharedPreferences.putString("UserName", userInfo.name);
        sharedPreferences.putString("UserCell", userInfo.cell);
        sharedPreferences.putString("UserEmail", userInfo.email);
        sharedPreferences.putString("deptName", userInfo.dept_name);
        sharedPreferences.putString("UserAvatar", userInfo.avatar);
        sharedPreferences.putString("UserGender", userInfo.gender);
        sharedPreferences.putString("UserBalance", userInfo.balance);
        sharedPreferences.putString("UserIdNo", userInfo.id_no);
        sharedPreferences.putString("Organization", userInfo.organization);
        sharedPreferences.putBoolean("isManager", userInfo.is_manger);
        sharedPreferences.putBoolean("HasPayCode", userInfo.has_pay_code);
        sharedPreferences.putString("OrganizationAddress", userInfo.organization_address);
        sharedPreferences.putString("OrganizationPhone", userInfo.organization_phone);
        sharedPreferences.putBoolean("ParentPayment", userInfo.parent_payment);
        sharedPreferences.putString("organization_code", userInfo.organization_code);
        sharedPreferences.putString("organization_codes", userInfo.organization_codes);
        sharedPreferences.putString("organization_names", userInfo.organization_names);
        sharedPreferences.putBoolean("CurrentOrganizationDisabled", userInfo.current_organization_disabled);
        sharedPreferences.putBoolean("BuyTaxiInsurance", userInfo.buy_taxi_insurance);
        sharedPreferences.putBoolean("BuyOtherInsurance", userInfo.buy_other_insurance);
        sharedPreferences.putString("TaxiInsuranceName", userInfo.taxi_insurance_name);
        sharedPreferences.putString("DefaultTaxiInsuranceName", userInfo.default_taxi_insurance_name);
        sharedPreferences.putString("OtherTaxiInsuranceName", userInfo.other_taxi_insurance_name);
        sharedPreferences.putBoolean("WriteNote", userInfo.write_note);
        // A null nested object is saved as the empty string. getUserInfo's isNotEmpty check reads
        // that as absent and leaves the field null.
        if (null == userInfo.wechat_profile) {
            sharedPreferences.putString("Wechat", "");
        } else {
            sharedPreferences.putString("Wechat", JsonUtils.toJson(userInfo.wechat_profile));
        }

        if (null == userInfo.all_taxi_insurance_settings) {
            sharedPreferences.putString("AllTaxiInsuranceSettings", "");
        } else {
            sharedPreferences.putString("AllTaxiInsuranceSettings", JsonUtils.toJson(userInfo.all_taxi_insurance_settings));
        }

        if (null == userInfo.train_insurance_settings) {
            sharedPreferences.putString("TrainInsuranceSettings", "");
        } else {
            sharedPreferences.putString("TrainInsuranceSettings", JsonUtils.toJson(userInfo.train_insurance_settings));
        }

        if (null == userInfo.flight_insurance_settings) {
            sharedPreferences.putString("FlightInsuranceSettings", "");
        } else {
            sharedPreferences.putString("FlightInsuranceSettings", JsonUtils.toJson(userInfo.flight_insurance_settings));
        }

        if (null == userInfo.intlflight_insurance_settings) {
            sharedPreferences.putString("IntlFlightInsuranceSettings", "");
        } else {
            sharedPreferences.putString("IntlFlightInsuranceSettings", JsonUtils.toJson(userInfo.intlflight_insurance_settings));
        }

        // commit() applies all the puts above atomically and writes synchronously, so readers
        // never see half a save.
        sharedPreferences.commit();
    }

    /**
     * 获取用户信息
     *
     * @param context
     * @return
     */
    public static UserInfo getUserInfo(Context context) {
        // Always returns a new, non-null UserInfo. The defaults given here (-1, "", false) are
        // what a caller gets for any key that was never written.
        SharedPreferences sharedPreferences = context.getSharedPreferences("EnterPrise_UserInfo", Context.MODE_PRIVATE);
        UserInfo userInfo = new UserInfo();
        userInfo.id = sharedPreferences.getInt("UserId", -1);
        userInfo.name = sharedPreferences.getString("UserName", "");
        userInfo.cell = sharedPreferences.getString("UserCell", "");
        userInfo.email = sharedPreferences.getString("UserEmail", "");
        userInfo.dept_name = sharedPreferences.getString("deptName", "");
        userInfo.avatar = sharedPreferences.getString("UserAvatar", "");
        userInfo.gender = sharedPreferences.getString("UserGender", "");
        userInfo.balance = sharedPreferences.getString("UserBalance", "");
        userInfo.id_no = sharedPreferences.getString("UserIdNo", "");
        userInfo.organization = sharedPreferences.getString("Organization", "");
        userInfo.is_manger = sharedPreferences.getBoolean("isManager", false);
        userInfo.has_pay_code = sharedPreferences.getBoolean("HasPayCode", false);
        userInfo.organization_address = sharedPreferences.getString("OrganizationAddress", "");
        userInfo.organization_phone = sharedPreferences.getString("OrganizationPhone", "");
        userInfo.parent_payment = sharedPreferences.getBoolean("ParentPayment", false);
        userInfo.organization_code = sharedPreferences.getString("organization_code", "");
        userInfo.organization_codes = sharedPreferences.getString("organization_codes", "");
        userInfo.organization_names = sharedPreferences.getString("organization_names", "");
        userInfo.current_organization_disabled = sharedPreferences.getBoolean("CurrentOrganizationDisabled", false);
        userInfo.buy_taxi_insurance = sharedPreferences.getBoolean("BuyTaxiInsurance", false);
        userInfo.buy_other_insurance = sharedPreferences.getBoolean("BuyOtherInsurance", false);
        userInfo.taxi_insurance_name = sharedPreferences.getString("TaxiInsuranceName", "");
        userInfo.default_taxi_insurance_name = sharedPreferences.getString("DefaultTaxiInsuranceName", "");
        userInfo.other_taxi_insurance_name = sharedPreferences.getString("OtherTaxiInsuranceName", "");
        userInfo.write_note = sharedPreferences.getBoolean("WriteNote", false);
        // Parsed only when non-empty: the "" stored by saveUserInfo for a null profile leaves
        // wechat_profile null.
        String wechat_profile = sharedPreferences.getString("Wechat", "");
        if (StringUtils.isNotEmpty(wechat_profile)) {
            userInfo.wechat_profile = JsonUtils.fromJson(wechat_profile, WechatUser.class);
        }

        // The same check-then-parse pattern repeats for the train, flight and international flight
        // settings, each under its own key.
        String all_taxi_insurance_settings = sharedPreferences.getString("AllTaxiInsuranceSettings", "");
        if(StringUtils.isNotEmpty(all_taxi_insurance_settings)){
            userInfo.all_taxi_insurance_settings = JsonUtils.fromJson(all_taxi_insurance_settings,InsuranceSettings.class);
        }

        String train_insurance_settings = sharedPreferences.getString("TrainInsuranceSettings", "");
        if(StringUtils.isNotEmpty(train_insurance_settings)){
            userInfo.train_insurance_settings = JsonUtils.fromJson(train_insurance_settings,InsuranceSettings.class);
        }

        String flight_insurance_settings = sharedPreferences.getString("FlightInsuranceSettings", "");
        if(StringUtils.isNotEmpty(flight_insurance_settings)){
            userInfo.flight_insurance_settings = JsonUtils.fromJson(flight_insurance_settings,InsuranceSettings.class);
        }

        String intlflight_insurance_settings = sharedPreferences.getString("IntlFlightInsuranceSettings", "");
        if(StringUtils.isNotEmpty(intlflight_insurance_settings)){
            userInfo.intlflight_insurance_settings = JsonUtils.fromJson(intlflight_insurance_settings,InsuranceSettings.class);
        }
        return userInfo;
    }
}
