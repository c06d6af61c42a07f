/*
 * Tests of the cancel-reason dialog, built directly with two fixed reasons and a listener that
 * appends every given reason to the given list. Each test shows the dialog, chooses or types a
 * reason, confirms, and checks both what the listener received and whether the dialog stayed open.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.activity.CancelReasonDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choosing or typing the reason for giving back a ticket in CancelReasonDialog, as the coach order's detail does. */
@RunWith(RobolectricTestRunner.class)
public class CancelReasonTest {

    /**
     * Reasons from every dialog opened in one test land here in order, so a second dialog's reason
     * is appended after the first.
     */
    private final List<String> given = new ArrayList<>();

    @Before
    public void setUp() {
        AppDriver.signOut();
    }

    /**
     * input is true in the tests that use the reason text field, and false where only the list is
     * offered.
     */
    private CancelReasonDialog open(boolean input) {
        CancelReasonDialog dialog = new CancelReasonDialog(Steps.caller(),
                new ArrayList<>(Arrays.asList("行程有变", "无法准时到达车站")), input,
                (d, view, reason) -> given.add(reason));
        dialog.show();
        // Lets work the dialog posts on showing run before the test clicks anything.
        AppDriver.settle();
        return dialog;
    }

    @Test
    public void aReasonMustBeChosenAndTheChosenOneIsGiven() {
        CancelReasonDialog dialog = open(false);
        // Confirming with nothing chosen only shows a toast: the listener is not called and the
        // dialog stays open.
        Steps.click(dialog.findViewById(R.id.cancel_reason_tv_confirm));
        assertEquals("请先选择取消原因", Steps.toast());
        assertTrue(dialog.isShowing());

        Steps.clickText(dialog.findViewById(R.id.cancel_reason_lv), "无法准时到达车站");
        Steps.click(dialog.findViewById(R.id.cancel_reason_tv_confirm));
        assertEquals(Arrays.asList("无法准时到达车站"), given);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void typingAReasonDropsTheChosenOneAndChoosingClearsTheText() {
        CancelReasonDialog dialog = open(true);
        ListView reasons = dialog.findViewById(R.id.cancel_reason_lv);
        EditText typed = dialog.findViewById(R.id.cancel_reason_et_reason);
        Steps.clickText(reasons, "行程有变");
        typed.setText("改乘高铁");
        // Text typed after choosing wins: the typed reason is given instead of the chosen one.
        Steps.click(dialog.findViewById(R.id.cancel_reason_tv_confirm));
        assertEquals(Arrays.asList("改乘高铁"), given);

        dialog = open(true);
        typed = dialog.findViewById(R.id.cancel_reason_et_reason);
        typed.setText("改乘高铁");
        // Choosing after typing clears the field, so the chosen reason is given.
        Steps.clickText(dialog.findViewById(R.id.cancel_reason_lv), "行程有变");
        assertEquals("", typed.getText().toString());
        Steps.click(dialog.findViewById(R.id.cancel_reason_tv_confirm));
        assertEquals(Arrays.asList("改乘高铁", "行程有变"), given);
    }
}
