/*
 * Checks the forgot-password screen: it shows an address, its button sends a mailto intent to that
 * address, a missing mail app is tolerated, and its back control finishes the screen.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    @Test
    public void showsAddressMailsItAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class);
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
        String address = ((TextView) activity.findViewById(R.id.email_address)).getText().toString();
        // Only the shape of the address is checked, not its value.
        assertTrue(address.contains("@"));

        activity.findViewById(R.id.go_email_btn).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The intent's data is the shown address with the mailto scheme.
        assertEquals("mailto:" + address, mail.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
        activity.findViewById(R.id.go_email_btn).performClick();
        // With activity checking on, a start that finds no handler throws; the screen survives the
        // click, and no intent is recorded as started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.forgetpassword_back).performClick();
        // The back control finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
