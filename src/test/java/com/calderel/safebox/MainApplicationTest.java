/*
 * Checks that MainApplication finishes every activity it tracks when the user leaves the app.
 * Leaving means a close-system-dialogs broadcast with the home or recents reason, or the last
 * started tracked activity stopping. A recreate does not count as leaving; it swaps the old
 * instance for the new one in mActivityStack. The tests build real activities so the application's
 * lifecycle tracking sees them.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Sends the broadcast the system sends for home and recents, with the reason extra, then idles
     * the looper so the receiver runs.
     */
    private static void press(String reason) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeAndRecentKeysFinishEveryTrackedActivity() {
        for (String reason : new String[]{"homekey", "recentapps"}) {
            Activity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
            Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // Another reason finishes nothing.
            press("assist");
            assertFalse(calculator.isFinishing() || settings.isFinishing());
            press(reason);
            assertTrue(calculator.isFinishing());
            assertTrue(settings.isFinishing());
        }
    }

    @Test
    public void lastStartedActivityStoppingFinishesEveryTrackedActivity() {
        ActivityController<CalculatorActivity> calculator = Robolectric.buildActivity(CalculatorActivity.class).setup();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // Stopping one activity while another is still started finishes nothing; only the stop of
        // the last started one ends both.
        calculator.pause().stop();
        assertFalse(calculator.get().isFinishing());
        settings.pause().stop();
        assertTrue(calculator.get().isFinishing());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void rotationKeepsTheVaultOpenAndDestroyedActivitiesLeaveTheStack() {
        ActivityController<CalculatorActivity> calculator = Robolectric.buildActivity(CalculatorActivity.class).setup();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        calculator.pause().stop();
        SettingActivity rotated = settings.get();
        // recreate destroys the old instance and builds a new one, and the calculator stays open
        // through it.
        settings.recreate();
        assertFalse(calculator.get().isFinishing());
        assertFalse(settings.get().isFinishing());
        assertFalse(MainApplication.getInstance().mActivityStack.contains(rotated));
        assertTrue(MainApplication.getInstance().mActivityStack.contains(settings.get()));
    }
}
