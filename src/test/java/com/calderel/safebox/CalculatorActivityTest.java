/*
 * Robolectric tests for the calculator screen, which is the launcher activity and also works as
 * the password lock. launch checks that the manifest's first launcher match is this activity, then
 * builds it. type clicks keypad buttons in the given order, and guide reads the guide label. The
 * password is kept in UserInfo, so a value put before launch is the one the keypad is checked
 * against. The tests cover moving an old folder at start, setting a first password, unlocking, the
 * reset done by a default password, and the storage permission dialog.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private CalculatorActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The test fails here if the launcher entry in the manifest points at another activity.
        assertEquals(CalculatorActivity.class.getName(), app.getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        return Robolectric.buildActivity(CalculatorActivity.class, launcher).setup().get();
    }

    /**
     * Clicks happen in array order, so the ids spell the digits as typed.
     */
    private static void type(CalculatorActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private static String guide(CalculatorActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_set_password_guide)).getText().toString();
    }

    @Test
    public void startMovesOldVersionFolderIntoDataDir() throws Exception {
        // Mounting external storage makes the old folder's path reachable during the launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File oldFolder = new File(Environment.getExternalStorageDirectory(), ".zzGhvdG9oaWRlCg");
        // The nested file shows that the move keeps the folder's inner relative path.
        TestFiles.write(oldFolder + "/cGhvdG8K/old/a.anBn", TestFiles.JPG_HEAD);

        CalculatorActivity activity = launch();

        assertTrue(app instanceof MainApplication);
        // Starting the app registers a receiver for the close-system-dialogs broadcast and puts
        // the activity on the application's stack.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
        assertTrue(MainApplication.getInstance().mActivityStack.contains(activity));
        MainApplication.getInstance().showPageAd(activity);
        // showPageAd starts no activity in this setup.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(oldFolder.exists());
        // The old folder is gone from external storage and the same relative path now exists under
        // the data storage dir.
        assertTrue(new File(FolderInfo.getDataStorageDir(app) + ".zzGhvdG9oaWRlCg/cGhvdG8K/old/a.anBn").isFile());
    }

    @Test
    public void fourDigitsSetThePassword() {
        CalculatorActivity activity = launch();
        assertEquals(app.getString(R.string.set_password_guide_1), guide(activity));

        type(activity, R.id.btn_five, R.id.btn_eight, R.id.btn_zero, R.id.btn_two);

        assertEquals("5802", new UserInfo(app).getPassword());
        assertTrue(new File(FolderInfo.PasswordParentDirectory(app) + "5802").isDirectory());
        assertEquals(app.getString(R.string.set_password_guide_2, "5802", "5802"), guide(activity));
    }

    @Test
    public void unlockWrongRightDefaultAndDelete() {
        new UserInfo(app).putPassword("1470");
        CalculatorActivity activity = launch();
        View forget = activity.findViewById(R.id.forget_password_text);
        ImageView dot1 = activity.findViewById(R.id.password_pos1);

        // 1234 against the stored 1470 shows the error text. After this first failure the forget
        // link stays hidden.
        type(activity, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four);
        assertEquals(app.getString(R.string.set_password_error), guide(activity));
        assertEquals(View.GONE, forget.getVisibility());
        // The first dot stays filled right after the fourth digit and is cleared within 111 ms, so
        // the reset is posted with a delay rather than done at once.
        assertEquals(R.drawable.password_point, shadowOf(dot1.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(111));
        assertEquals(R.drawable.password_blank, shadowOf(dot1.getDrawable()).getCreatedFromResId());

        // After a second wrong code the forget link becomes visible.
        type(activity, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_five);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(111));
        assertEquals(View.VISIBLE, forget.getVisibility());
        forget.performClick();
        assertEquals(ForgetPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Delete removes the 9, so the digits entered are 1, 4, 7, 0; that matches 1470 and starts
        // MainActivity.
        type(activity, R.id.btn_one, R.id.btn_four, R.id.btn_nine, R.id.btn_delete, R.id.btn_seven, R.id.btn_zero);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(111));

        // 2358 is a default that Constants.isDefaultPassword accepts. Typing it clears the stored
        // password to "" and brings back the first set-password guide.
        type(activity, R.id.btn_two, R.id.btn_three, R.id.btn_five, R.id.btn_eight);
        assertEquals(app.getString(R.string.set_password_guide_1), guide(activity));
        assertEquals("", new UserInfo(app).getPassword());
        assertEquals(View.GONE, forget.getVisibility());
    }

    @Test
    public void refusedStorageKeepsTheSettingsDialogUntilAChoice() {
        // Pins SDK_INT at 28 so the permission handling runs as it does on that level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        CalculatorActivity activity = launch();
        activity.onRequestPermissionsResult(CalculatorActivity.PERMISSION_STORAGE_REQUEST_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back does not dismiss the settings dialog; only a button choice closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_permission_cancel).performClick();
        // Cancelling finishes the calculator.
        assertTrue(activity.isFinishing());
    }
}
