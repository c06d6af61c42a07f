/*
 * Tests of the frequent-traveller screens reached from the Mine tab. Each test signs in its own
 * number and seeds contacts through the backend's SharedApi where needed. It then drives the add
 * and edit form, the country search, the list's search and delete, and the address-book tab, and
 * checks both the screen texts and what the backend stored. AddressBook is registered under the
 * contacts authority to answer the address-book query with fixed rows.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.personal.ContactInfoActivity;
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SharedApi;

/** Frequent travellers from the "Mine" tab: list, add with a certificate, edit, country, delete, search. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Used to seed a user's contacts before the list opens and to read back what a save or delete
     * stored; it is fetched again in every setUp.
     */
    private SharedApi shared;

    @Before
    public void setUp() {
        AppDriver.signOut();
        shared = AppDriver.backend().module(SharedApi.class);
    }

    @Test
    public void addATravellerWithAnIdCard() {
        // The returned user object is the key that SharedApi's addContact and contacts calls take.
        JsonObject user = AppDriver.signIn("13600000401");
        Activity list = Steps.open(Steps.mineTab("13600000401").findViewById(R.id.fragment_mine_ll_contact));
        assertTrue(list instanceof ContactListActivity);
        // A newly signed-in user starts with the empty-list message.
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).contains("暂无联系人"));

        Activity form = Steps.open(list.findViewById(R.id.toolbar_iv_right));
        assertTrue(form instanceof ContactInfoActivity);
        assertTrue(AppDriver.texts(form).contains("添加联系人"));
        // The index picks among rows that share a label; 0 is the first such row.
        Steps.typeInRow(form.getWindow().getDecorView(), "中文姓名", 0, "张三");
        Steps.typeInRow(form.getWindow().getDecorView(), "手机号码", 0, "13812345678");
        Steps.typeInRow(form.getWindow().getDecorView(), "证件号码", 0, "11010519491231002X");
        Steps.click(form.findViewById(R.id.contact_info_tbv_save));
        assertEquals("保存成功", Steps.toast());
        assertTrue(form.isFinishing());
        Steps.back(form, list);

        // Checks that the save reached the backend and not only the list: one contact stored for
        // this user.
        assertEquals(1, shared.contacts(user).size());
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).containsAll(
                java.util.Arrays.asList("张三", "13812345678", "身份证", "11010519491231002X")));
    }

    /**
     * Builds the contact JSON that addContact takes. With kind null, certificates is an empty
     * array, not a missing key; otherwise it holds one certificate marked preselected.
     */
    private static JsonObject traveller(String name, String mobile, String kind, String no) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("mobile", mobile);
        com.google.gson.JsonArray certificates = new com.google.gson.JsonArray();
        if (kind != null) {
            JsonObject cer = new JsonObject();
            cer.addProperty("kind", kind);
            cer.addProperty("no", no);
            cer.addProperty("preselected", true);
            certificates.add(cer);
        }
        c.add("certificates", certificates);
        return c;
    }

    @Test
    public void editATravellerAddingAPassportAndACountry() {
        JsonObject user = AppDriver.signIn("13600000402");
        shared.addContact(user, traveller("张三", "13812345678", "idcard", "11010519491231002X"));
        Activity list = Steps.open(Steps.mineTab("13600000402").findViewById(R.id.fragment_mine_ll_contact));

        Steps.clickText(list.getWindow().getDecorView(), "张三");
        Activity form = AppDriver.follow();
        assertTrue(AppDriver.texts(form).contains("编辑联系人"));
        // Adding a certificate row brings a passport row, so a second "证件号码" row appears at index
        // 1.
        Steps.click(form.findViewById(R.id.contact_info_ll_add_cer));
        android.view.View root = form.getWindow().getDecorView();
        assertTrue(AppDriver.texts(form).contains("护照"));
        Steps.typeInRow(root, "证件号码", 0, "11010519491231002X");
        Steps.typeInRow(root, "证件号码", 1, "E12345678");
        Steps.typeInRow(root, "英文姓", 0, "zhang");
        Steps.typeInRow(root, "英文名", 0, "san");

        // the nationality comes from the country list
        Activity countries = Steps.open(((android.view.View) AppDriver.find(root, "国籍").getParent())
                .findViewById(R.id.table_form_et_value));
        ((android.widget.EditText) countries.findViewById(R.id.country_et_search)).setText("日本");
        // the countries are searched on a thread of their own
        Steps.await(() -> AppDriver.find(countries.findViewById(R.id.country_lv_search_result), "日本") != null);
        // Tapping a result finishes the country screen; the form then shows the name followed by
        // its two-letter code, "日本JP".
        Steps.clickText(countries.findViewById(R.id.country_lv_search_result), "日本");
        assertTrue(countries.isFinishing());
        Steps.back(countries, form);
        assertTrue(AppDriver.texts(form).toString(), AppDriver.texts(form).contains("日本JP"));

        Steps.click(form.findViewById(R.id.contact_info_tbv_save));
        assertEquals("编辑成功", Steps.toast());
        Steps.back(form, list);
        JsonObject stored = shared.contacts(user).get(0);
        assertEquals("JP", stored.get("country_two_code").getAsString());
        // The surname typed as "zhang" is stored upper-cased, and the list shows "ZHANG SAN".
        assertEquals("ZHANG", stored.get("surname").getAsString());
        // The idcard row and the new passport row are both stored.
        assertEquals(2, stored.getAsJsonArray("certificates").size());
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).containsAll(
                java.util.Arrays.asList("ZHANG SAN", "护照", "E12345678")));
    }

    @Test
    public void textTypedRightAfterOpeningTheSearchIsSearched() {
        JsonObject user = AppDriver.signIn("13600000404");
        // Passing null for kind seeds contacts with no certificate.
        shared.addContact(user, traveller("张三", "13812345678", null, null));
        shared.addContact(user, traveller("李四", "13912345678", null, null));
        Activity list = Steps.open(Steps.mineTab("13600000404").findViewById(R.id.fragment_mine_ll_contact));
        Steps.click(list.findViewById(R.id.toolbar_iv_right_2));
        ((android.widget.EditText) list.findViewById(R.id.contact_list_et_search)).setText("李");
        // Unlike searchAndDeleteTravellers, no pause comes between opening the search and typing,
        // so the very first change must still filter the list.
        AppDriver.settle();
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).contains("李四")
                && !AppDriver.texts(list).contains("张三"));
    }

    @Test
    public void searchAndDeleteTravellers() {
        JsonObject user = AppDriver.signIn("13600000403");
        shared.addContact(user, traveller("张三", "13812345678", "idcard", "11010519491231002X"));
        shared.addContact(user, traveller("李四", "13912345678", null, null));
        Activity list = Steps.open(Steps.mineTab("13600000403").findViewById(R.id.fragment_mine_ll_contact));
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).containsAll(java.util.Arrays.asList("张三", "李四")));

        Steps.click(list.findViewById(R.id.toolbar_iv_right_2));
        // the search field takes at most one change each 150 ms
        Steps.pause(200);
        ((android.widget.EditText) list.findViewById(R.id.contact_list_et_search)).setText("李");
        AppDriver.settle();
        assertTrue(AppDriver.texts(list).contains("李四"));
        assertTrue(!AppDriver.texts(list).contains("张三"));
        // While the search is open, the toolbar's left button closes only the search, and the full
        // list comes back.
        Steps.click(list.findViewById(R.id.toolbar_iv_left));
        assertTrue("back closes the search first", !list.isFinishing());
        assertTrue(AppDriver.texts(list).contains("张三"));

        android.view.View row = AppDriver.find(list.getWindow().getDecorView(), "李四");
        // Climbs from the name's text view to its enclosing row, so that the delete button clicked
        // below belongs to the same contact. This assumes the name sits inside a contact_list_item
        // row.
        while (row.getId() != R.id.contact_list_item) {
            row = (android.view.View) row.getParent();
        }
        Steps.click(row.findViewById(R.id.contact_list_tv_delete));
        assertEquals("删除成功", Steps.toast());
        // The delete reached the backend, leaving only 张三.
        assertEquals(1, shared.contacts(user).size());
        assertTrue(!AppDriver.texts(list).contains("李四"));
    }

    /** The phone's address book, as the contacts provider answers the address-list tab's query. */
    public static class AddressBook extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns are whatever projection the caller asks for, and each row's seven values are
            // positional. MatrixCursor.addRow throws when a row's length differs from the column
            // count, so the app's query must project exactly seven columns in this order.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            String phone = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            String email = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            // Contact id "1" has two rows, a phone and an email, which belong to the same person;
            // id "2" has only a phone. Phone numbers carry spaces here.
            c.addRow(new Object[]{"1", "陈七", "CHEN QI", null, phone, "138 0000 1111", 2});
            c.addRow(new Object[]{"1", "陈七", "CHEN QI", null, email, "chenqi@example.com", 1});
            c.addRow(new Object[]{"2", "周八", "ZHOU BA", null, phone, "139 0000 2222", 2});
            return c;
        }

        /**
         * The provider is read-only: insert, delete and update change nothing and return null or
         * 0.
         */
        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressBookContactOpensTheFormFilledIn() {
        // Registering under ContactsContract.AUTHORITY makes the app's contacts queries reach
        // AddressBook.
        org.robolectric.Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        // With READ_CONTACTS already granted, the tab reads the address book directly instead of
        // opening the permission screen that refusingTheAddressBookGoesBackToTravellers meets.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_CONTACTS);
        AppDriver.signIn("13600000404");
        Activity list = Steps.open(Steps.mineTab("13600000404").findViewById(R.id.fragment_mine_ll_contact));
        // The second title switches the list to the address-book tab.
        Steps.click(list.findViewById(R.id.toolbar_tv_title_2));
        // the address book is read on a thread of its own
        Steps.await(() -> AppDriver.texts(list).contains("陈七"));
        // Entries are grouped under index letters, C for 陈七 and Z for 周八.
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).containsAll(
                java.util.Arrays.asList("C", "陈七", "138 0000 1111", "Z", "周八")));

        Steps.clickText(list.getWindow().getDecorView(), "陈七");
        Activity form = AppDriver.follow();
        assertTrue(form instanceof ContactInfoActivity);
        java.util.List<String> texts = AppDriver.texts(form);
        // The form gets the phone with its spaces removed, "13800001111", and the email from the
        // second row of the same contact id.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("添加联系人", "陈七", "13800001111", "chenqi@example.com")));

        // a row of the searched list opens its own contact
        Steps.back(form, list);
        Steps.click(list.findViewById(R.id.toolbar_iv_right_2));
        // Waits out the search field's limit of one change each 150 ms before typing.
        Steps.pause(200);
        ((android.widget.EditText) list.findViewById(R.id.contact_list_et_search)).setText("周");
        AppDriver.settle();
        Steps.clickText(list.getWindow().getDecorView(), "周八");
        texts = AppDriver.texts(AppDriver.follow());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("周八", "13900002222")));
    }

    @Test
    public void refusingTheAddressBookGoesBackToTravellers() {
        AppDriver.signIn("13600000405");
        Activity list = Steps.open(Steps.mineTab("13600000405").findViewById(R.id.fragment_mine_ll_contact));
        Steps.click(list.findViewById(R.id.toolbar_tv_title_2));
        // Without READ_CONTACTS granted, switching to the address-book tab opens the permission
        // screen.
        Activity permission = AppDriver.follow();
        assertTrue(permission instanceof com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity);
        // the user answers the system's permission prompt with "deny"
        permission.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.READ_CONTACTS},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("请同意使用通讯录权限", Steps.toast());
        // A refusal shows a toast and finishes the permission screen with RESULT_CANCELED, and the
        // list tab stays shown.
        assertEquals(Activity.RESULT_CANCELED, Steps.resultCode(permission));
        Steps.back(permission, list);
        assertTrue(list.findViewById(R.id.contact_list_lv).isShown());
    }
}
