/*
 * Checks two settings entries under Robolectric. The recycle bin row opens RecycleBinActivity.
 * Reset password does nothing on the dialog's negative button; the positive button starts an
 * activity flagged with reset_password. That flag makes CalculatorActivity ask for a new password,
 * and it opens MainActivity only once the entries agree.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Clicks a button of the newest alert dialog, then idles the main looper so any work posted by
     * the click runs before the test checks.
     */
    private static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recycleBinEntryAndResetPassword() {
        // Types 1234 on the calculator before settings opens, giving the reset flow an existing
        // password.
        Activity first = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        MainActivityTest.type(first, "1234");
        Activity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();

        settings.findViewById(R.id.rl_recycle_bin).performClick();
        assertEquals(RecycleBinActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.rl_reset_password).performClick();
        choose(DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.rl_reset_password).performClick();
        choose(DialogInterface.BUTTON_POSITIVE);
        Intent reset = shadowOf(settings).getNextStartedActivity();
        assertTrue(reset.getBooleanExtra("reset_password", false));

        // Opening the calculator with the reset intent shows the first set-password guide.
        Activity calculator = Robolectric.buildActivity(CalculatorActivity.class, reset).setup().get();
        assertEquals(calculator.getString(R.string.set_password_guide_1),
                ((TextView) calculator.findViewById(R.id.tv_set_password_guide)).getText().toString());
        MainActivityTest.type(calculator, "5678");
        // A second entry that differs from the first, 1234 after 5678, starts no activity; typing
        // 5678 again then opens MainActivity.
        MainActivityTest.type(calculator, "1234");
        assertNull(shadowOf(calculator).getNextStartedActivity());
        MainActivityTest.type(calculator, "5678");
        assertEquals(MainActivity.class.getName(),
                shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
    }
}
