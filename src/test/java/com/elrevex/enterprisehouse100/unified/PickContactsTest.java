/*
 * Checks ContactPicker end to end. A bare caller screen calls pickContact or pickContacts, the
 * test follows to the ContactListActivity that starts, and taps travellers by the names shown. The
 * list's result intent is then unpacked into CommonContact objects. Travellers are seeded through
 * the backend's SharedApi before the picker opens, except in the hotel test, where one is created
 * on the simple form.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.personal.ContactInfoActivity;
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity;
import com.elrevex.enterprisehouse100.unified.personal.SimpleContactActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.SharedApi;

/** Choosing travellers for a booking through ContactPicker, as the booking screens open the traveller list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PickContactsTest {

    private SharedApi shared;

    @Before
    public void setUp() {
        // Signing out first keeps contacts from an earlier test's user out of the list.
        AppDriver.signOut();
        shared = AppDriver.backend().module(SharedApi.class);
    }

    /**
     * Builds a traveller as the backend stores it, with each given certificate marked preselected;
     * a null kind leaves the certificates array empty, and the train test relies on that to get a
     * traveller whose information is incomplete.
     */
    static JsonObject traveller(String name, String mobile, String kind, String no) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("mobile", mobile);
        JsonArray certificates = new JsonArray();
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

    @SuppressWarnings("unchecked")
    private static List<CommonContact> picked(Activity list) {
        // Fails unless the list finished with RESULT_OK, then reads the "CommonContact" extra; the
        // cast is unchecked because the extra comes back only as a Serializable.
        assertEquals(Activity.RESULT_OK, Steps.resultCode(list));
        return (List<CommonContact>) Steps.result(list).getSerializableExtra("CommonContact");
    }

    @Test
    public void hotelGuestAddedOnTheSimpleFormAndPicked() {
        AppDriver.signIn("13600000501");
        // as the hotel booking asks for its contact person
        ContactPicker.pickContact(Steps.caller(), 6, null, 200);
        Activity list = AppDriver.follow();
        assertTrue(list instanceof ContactListActivity);

        // The toolbar's right icon opens the simple form for a new guest.
        Activity form = Steps.open(list.findViewById(R.id.toolbar_iv_right));
        assertTrue(form instanceof SimpleContactActivity);
        ((EditText) form.findViewById(R.id.simple_contact_et_name)).setText("王五");
        ((EditText) form.findViewById(R.id.simple_contact_et_mobile)).setText("13712345678");
        // Taps the 同事 choice by its text before saving, so the new guest carries that tag.
        Steps.clickText(form.getWindow().getDecorView(), "同事");
        Steps.click(form.findViewById(R.id.simple_contact_tbv_save));
        assertEquals("保存成功", Steps.toast());
        // Hands the form's result back to the list, which then shows the new guest together with
        // the tag.
        Steps.back(form, list);
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).containsAll(Arrays.asList("同事", "王五")));

        // With a single pick, the tap alone finishes the list; there is no confirm step.
        Steps.clickText(list.getWindow().getDecorView(), "王五");
        assertTrue(list.isFinishing());
        List<CommonContact> picked = picked(list);
        assertEquals(1, picked.size());
        assertEquals("王五", picked.get(0).name);
        assertEquals("13712345678", picked.get(0).mobile);
    }

    @Test
    public void trainPassengersNeedAnIdAndComeBackWithTheirCertificate() {
        JsonObject user = AppDriver.signIn("13600000502");
        shared.addContact(user, traveller("张三", "13812345678", "idcard", "11010519491231002X"));
        shared.addContact(user, traveller("李四", "13912345678", null, null));
        // as the train booking picks up to 5 passengers
        ContactPicker.pickContacts(Steps.caller(), 3, 23, 5, new ArrayList<CommonContact>(), 100);
        Activity list = AppDriver.follow();
        assertTrue(AppDriver.texts(list).toString().contains("火车票支持身份证"));

        // an incomplete traveller opens the form instead
        Steps.clickText(list.getWindow().getDecorView(), "李四");
        assertEquals("请先完善所选人的相关信息", Steps.toast());
        assertEquals(ContactInfoActivity.class.getName(), AppDriver.follow().getClass().getName());

        Steps.clickText(list.getWindow().getDecorView(), "张三");
        // One choice shows the chosen name and a counter of 1 out of the 5 allowed.
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("已选：张三", "确定1/5")));
        Steps.click(list.findViewById(R.id.contact_list_tv_sure));
        List<CommonContact> picked = picked(list);
        assertEquals(1, picked.size());
        assertEquals("11010519491231002X", picked.get(0).getDefaultCertificate().no);
        assertTrue(picked.get(0).getDefaultCertificate().isSelect);
        // The idcard certificate comes back selected, with train_id_type "1".
        assertEquals("1", picked.get(0).getDefaultCertificate().train_id_type);
    }

    @Test
    public void flightPassengersKeepEarlierPicksAndStopAtTheLimit() {
        JsonObject user = AppDriver.signIn("13600000503");
        JsonObject first = shared.addContact(user, traveller("张三", "13812345678", "idcard", "11010519491231002X"));
        shared.addContact(user, traveller("李四", "13912345678", "passport", "E12345678"));
        shared.addContact(user, traveller("王五", "13712345678", "idcard", "310101199003071230"));
        // The earlier pick carries only the contact's id, yet the list shows that contact as
        // chosen and counts it, 1 of 2.
        CommonContact earlier = new CommonContact(first.get("id").getAsInt());
        ContactPicker.pickContacts(Steps.caller(), 4, 22, 2, Arrays.asList(earlier), 100);
        Activity list = AppDriver.follow();
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("已选：张三", "确定1/2")));

        Steps.clickText(list.getWindow().getDecorView(), "李四");
        // The second tap fills the limit of 2, so the third tap is refused with a toast and that
        // traveller is not added.
        Steps.clickText(list.getWindow().getDecorView(), "王五");
        assertEquals("最多允许选择2位", Steps.toast());
        Steps.click(list.findViewById(R.id.contact_list_tv_sure));
        List<CommonContact> picked = picked(list);
        // The earlier pick stays first in the result, and the passport comes back with
        // flight_id_type "PP".
        assertEquals(Arrays.asList("张三", "李四"), Arrays.asList(picked.get(0).name, picked.get(1).name));
        assertEquals("PP", picked.get(1).getDefaultCertificate().flight_id_type);
    }
}
