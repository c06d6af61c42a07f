/*
 * Stores the current company in the EnterPrise_UserCompany preferences file. saveUserCompany
 * writes the company's fields plus a separately passed JSON string of all companies.
 * getUserCompany rebuilds a fresh instance from them. All_Company is filled only on read; save
 * ignores that field on its company argument and uses allCompanyJson instead.
 */
package com.elrevex.enterprisehouse100.bean.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 当前所在企业
 */
public class UserCompany extends BaseBean {
    public int id;
    public String name;
    public String phone;
    /**
     * 未审核、未验证、未通过、已离职 等
     */
    public String state;
    /**
     * 禁用的功能，例如含 "代叫车"
     */
    public String forbidden;
    /**
     * 用户所有企业的 JSON 数组（只在本地保存）
     */
    public String All_Company;

    /**
     * 保存当前企业和全部企业列表的 JSON
     */
    public static void saveUserCompany(Context context, UserCompany company, String allCompanyJson) {
        // commit writes synchronously, so a getUserCompany right after this call returns these
        // values. company must not be null.
        SharedPreferences.Editor editor = context.getSharedPreferences("EnterPrise_UserCompany", Context.MODE_PRIVATE).edit();
        editor.putInt("CompanyId", company.id);
        editor.putString("CompanyName", company.name);
        editor.putString("CompanyPhone", company.phone);
        editor.putString("CompanyState", company.state);
        editor.putString("CompanyForbidden", company.forbidden);
        // The full list comes from the argument, not from company.All_Company.
        editor.putString("AllCompany", allCompanyJson);
        editor.commit();
    }

    /**
     * 读取当前企业，从不返回 null；没有保存过时字符串为 ""
     */
    public static UserCompany getUserCompany(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("EnterPrise_UserCompany", Context.MODE_PRIVATE);
        UserCompany company = new UserCompany();
        // id falls back to -1, not 0, when nothing was saved.
        company.id = preferences.getInt("CompanyId", -1);
        company.name = preferences.getString("CompanyName", "");
        company.phone = preferences.getString("CompanyPhone", "");
        company.state = preferences.getString("CompanyState", "");
        company.forbidden = preferences.getString("CompanyForbidden", "");
        company.All_Company = preferences.getString("AllCompany", "");
        return company;
    }
}
