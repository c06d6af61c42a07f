/*
 * Static helpers that start ContactListActivity for result to pick one contact, pick several, or
 * edit one. Every entry point builds its Intent through buildIntent, so the extras are the same
 * each time and isChoice is always true. The single-contact entry points pass range 1 and wrap the
 * contact in a one-item list through selection. getTypeParam maps a serverType to the API type
 * string, and getSelected filters a list by isSelect.
 */
package com.elrevex.enterprisehouse100.unified.personal.contactform;

import android.app.Activity;
import android.content.Intent;

import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens ContactListActivity to pick frequent travellers. The picked contacts come back as the
 * ArrayList&lt;CommonContact&gt; extra "CommonContact".
 * serverType: 1 用车，2 接送机，3 火车票，4 国内机票，5 国际机票，6 酒店，7 京东，9 汽车票。
 * formType: 11、12、13 为简易表单（无证件），21、22、23 为带证件的乘客表单。
 */
public final class ContactPicker {

    private ContactPicker() {
    }

    /**
     * 选择一位联系人（姓名和手机）
     */
    public static void pickContact(Activity activity, int serverType, CommonContact contact, int requestCode) {
        // formType 11 makes buildIntent set isSimple to true.
        pickContact(activity, serverType, 11, contact, requestCode);
    }

    public static void pickContact(Activity activity, int serverType, int formType, CommonContact contact, int requestCode) {
        // range 1 limits the choice to one person; a null contact becomes an empty list rather
        // than a null extra.
        activity.startActivityForResult(buildIntent(activity, serverType, formType, 1, selection(contact)), requestCode);
    }

    /**
     * 直接打开联系人表单编辑 contact，保存后返回编辑过的联系人
     */
    public static void editContact(Activity activity, int serverType, int formType, CommonContact contact, int requestCode) {
        Intent intent = buildIntent(activity, serverType, formType, 1, selection(contact));
        intent.putExtra("isEdit", true);
        // The contact also travels in the "CommonContact" list; "shouldEdit" names the one to open
        // in the form.
        intent.putExtra("shouldEdit", contact);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 选择多位联系人
     *
     * @param range    最多可选人数，0 为不限
     * @param selected 已选的联系人，列表中会标为选中
     */
    public static void pickContacts(Activity activity, int serverType, int formType, int range,
                                    List<CommonContact> selected, int requestCode) {
        // An ArrayList copy is needed because putExtra takes a Serializable and the List interface
        // is not one; a null selected becomes an empty list.
        ArrayList<CommonContact> contacts = selected == null ? new ArrayList<>() : new ArrayList<>(selected);
        activity.startActivityForResult(buildIntent(activity, serverType, formType, range, contacts), requestCode);
    }

    private static ArrayList<CommonContact> selection(CommonContact contact) {
        ArrayList<CommonContact> contacts = new ArrayList<>();
        if (contact != null) contacts.add(contact);
        return contacts;
    }

    private static Intent buildIntent(Activity activity, int serverType, int formType, int range,
                                      ArrayList<CommonContact> selected) {
        Intent intent = new Intent(activity, ContactListActivity.class);
        intent.putExtra("server_type", serverType);
        intent.putExtra("form_type", formType);
        // 简易表单不选证件，只需要手机号
        intent.putExtra("isSimple", formType == 11 || formType == 12 || formType == 13);
        // Per pickContacts, 0 means no limit on how many people can be chosen.
        intent.putExtra("range", range);
        intent.putExtra("isChoice", true);
        intent.putExtra("CommonContact", selected);
        return intent;
    }

    /**
     * 联系人接口的业务类型参数，个人中心（0）为空
     */
    public static String getTypeParam(int serverType) {
        switch (serverType) {
            case 1:
                return "car";
            case 2:
                return "reception";
            case 3:
                return "train";
            case 4:
                return "flight";
            case 5:
                return "international_flight";
            case 6:
                return "hotel";
            case 7:
                return "jd";
            case 9:
                return "bus";
            default:
                // serverType 0, 8 and any unlisted value all give an empty string.
                return "";
        }
    }

    /**
     * contacts 中选中的联系人
     */
    public static ArrayList<CommonContact> getSelected(List<CommonContact> contacts) {
        ArrayList<CommonContact> selected = new ArrayList<>();
        for (CommonContact contact : contacts) {
            // Keeps the input order; contacts with isSelect false are skipped.
            if (contact.isSelect) selected.add(contact);
        }
        return selected;
    }
}
