/*
 * Reads every row of the Android contacts Data table in one query, sorted by the primary sort key,
 * and folds the rows into one ContactInfo per CONTACT_ID. A LinkedHashMap keyed by id keeps
 * first-seen order, which follows the query's sort. Later rows of the same contact only fill in
 * phone, email and birthday. A missing permission or a null cursor gives an empty list instead of
 * an exception.
 */
package com.elrevex.enterprisehouse100.unified.personal.contactform;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.elrevex.enterprisehouse100.unified.personal.bean.ContactInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取手机通讯录
 */
public class ContactUtil {
    private final Context context;

    public ContactUtil(Context context) {
        this.context = context;
    }

    /**
     * 按通讯录排序键排列的联系人，每人带手机、住宅、单位电话、邮箱和生日。没有权限或没有数据时为空列表。
     */
    public List<ContactInfo> getContactInfos() {
        // Several Data rows share one CONTACT_ID, so entries are looked up by id; insertion order
        // keeps the sort order of each contact's first row.
        Map<String, ContactInfo> contacts = new LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Contacts.SORT_KEY_PRIMARY, ContactsContract.Contacts.PHOTO_URI,
                            ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2},
                    null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
        } catch (SecurityException e) {
            // The provider throws SecurityException when READ_CONTACTS is not granted.
            return new ArrayList<>();
        }
        if (cursor == null) return new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                ContactInfo info = contacts.get(id);
                if (info == null) {
                    info = new ContactInfo();
                    info.MobileId = id;
                    // A null display name becomes "", so the name is never null.
                    info.UserName = cursor.getString(1) == null ? "" : cursor.getString(1);
                    String sortKey = cursor.getString(2);
                    // Example: "zhang san" becomes "ZHANG SAN"; a null or empty key becomes "#".
                    info.SortKey = sortKey == null || sortKey.length() == 0 ? "#" : sortKey.toUpperCase();
                    info.UserHead = cursor.getString(3);
                    contacts.put(id, info);
                }
                String mimeType = cursor.getString(4);
                String value = cursor.getString(5);
                // DATA2 is the type column for phone, email and event rows alike.
                int type = cursor.getInt(6);
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Home and work numbers are overwritten on each matching row, so the last one
                    // wins. Any other phone type fills PhoneMobile only once, so the first one is
                    // kept.
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) info.PhoneHome = value;
                    else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) info.PhoneCompany = value;
                    else if (info.PhoneMobile == null) info.PhoneMobile = value;
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Only the first email row is kept.
                    if (info.EmailMobile == null) info.EmailMobile = value;
                } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)
                        && type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    // Assigned on every birthday row, so the last one wins; the value is the
                    // stored string as it was written.
                    info.BirthDay = value;
                }
            }
        } finally {
            // Closes the cursor even when reading a row throws.
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }
}
