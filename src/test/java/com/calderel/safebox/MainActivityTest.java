/*
 * Drives MainActivity under Robolectric through its startup folders, CAMERA permission flow, page
 * navigation, rate prompt and camera captures. Helpers build the activity, read the permission
 * request it sends on setup, feed back a grant or denial, and check which page it starts next. The
 * camera helper stands in for the camera app: it writes a file where the output URI points and
 * returns a result code. Each test reads started intents in the order the activity sent them,
 * because getNextStartedActivity removes one intent from the queue per call.
 */
package com.calderel.safebox;

import static com.calderel.safebox.Constants.FolderPageType.PHOTO;
import static com.calderel.safebox.Constants.FolderPageType.VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import com.calderel.util.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] maps '7' to btn_seven; this holds only while the
     * ids stay listed from zero to nine.
     */
    private static final int[] DIGITS = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
            R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks one button per PIN character, then advances the main looper 200 ms so work the
     * calculator posted with a delay runs. A character outside '0' to '9' indexes past DIGITS and
     * throws ArrayIndexOutOfBoundsException.
     */
    static void type(Activity calculator, String pin) {
        for (char c : pin.toCharArray()) {
            calculator.findViewById(DIGITS[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * setup() runs create, start and resume, so any request the activity makes at startup is
     * already queued when the test looks.
     */
    private ActivityController<MainActivity> home(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // The CAMERA request the host was sent.
    private ShadowActivity.PermissionsRequest asked(MainActivity home) {
        // Reading the request here also takes it off the started-activity queue, so later next()
        // calls see only page launches.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        return asked;
    }

    // The host's answer to it.
    private void answer(MainActivity home, ShadowActivity.PermissionsRequest asked, int... results) {
        // Only a first result of GRANTED also grants the permission in the shadow application, so
        // later permission checks agree with the callback; an empty results array grants nothing.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // The request code is reused from the captured request, which is what lets the activity
        // match this answer to its own request.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /**
     * Pops the next started intent and fails unless it targets the given class; the intent is
     * returned so callers can read its extras or build the page from it.
     */
    private Intent next(Activity activity, Class<?> page) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void refusedCameraOffersSettingsOrCloses() {
        MainActivity home = home(new Intent(app, MainActivity.class)).get();
        for (Constants.FolderPageType type : new Constants.FolderPageType[]{PHOTO, VIDEO}) {
            // The default and recycle bin folders for both types exist right after setup, before
            // any permission answer.
            assertTrue(new File(FolderInfo.getDefaultFolderPath(app, type)).isDirectory());
            assertTrue(new File(FolderInfo.getRecycleBinFolderPath(app, type)).isDirectory());
        }
        ShadowActivity.PermissionsRequest asked = asked(home);
        home.findViewById(R.id.photo_button).performClick();
        // While the permission is still pending, the photo button starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Denial shows a dialog; its OK opens this package's app details settings, finishes home
        // and closes the dialog.
        answer(home, asked, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_permission_ok).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(home.isFinishing());
        assertFalse(dialog.isShowing());

        MainActivity again = home(new Intent(app, MainActivity.class)).get();
        // An empty results array is treated like a denial: the same dialog appears, and its cancel
        // finishes home without starting anything.
        answer(again, asked(again));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permission_cancel).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void unlockedHomeOpensPagesAndBackClosesAll() {
        Activity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // Typing the same four digits twice makes the calculator start MainActivity, and that
        // intent is reused to build home.
        type(calculator, "1234");
        type(calculator, "1234");
        MainActivity home = home(next(calculator, MainActivity.class)).get();
        answer(home, asked(home), PackageManager.PERMISSION_GRANTED);

        home.findViewById(R.id.photo_button).performClick();
        assertEquals("PHOTO", next(home, PrivateFoldersDisplayActivity.class).getStringExtra("folder_type"));
        home.findViewById(R.id.video_button).performClick();
        assertEquals("VIDEO", next(home, PrivateFoldersDisplayActivity.class).getStringExtra("folder_type"));
        home.findViewById(R.id.setting_button).performClick();
        next(home, SettingActivity.class);

        // The back key is consumed, and it finishes both home and the calculator beneath it.
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(calculator.isFinishing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void rateDialogOn8th12th20thCountedResume() {
        ActivityController<MainActivity> controller = home(new Intent(app, MainActivity.class));
        MainActivity home = controller.get();
        answer(home, asked(home), PackageManager.PERMISSION_GRANTED);
        List<Integer> shownAt = new ArrayList<Integer>();
        // Each pause and resume is one counted resume. getLatestDialog still returns a dialog
        // after it is dismissed, so the isShowing check keeps an old dialog from being counted
        // again. The prompt is declined before the 20th resume and accepted on it.
        for (int n = 1; n <= 24; n++) {
            controller.pause().resume();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                shownAt.add(n);
                dialog.findViewById(n < 20 ? R.id.rate_5star_dialog_no_thanks : R.id.rate_5star_dialog_ok_sure)
                        .performClick();
                assertFalse(dialog.isShowing());
            }
        }
        assertEquals(Arrays.asList(8, 12, 20), shownAt);
        // Accepting opened the store page for this package.
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertFalse(SharedPreferenceUtil.getPromptRate(home));
        // The count ends at 21, not 24, so resumes are no longer counted once the prompt is turned
        // off.
        assertEquals(21, SharedPreferenceUtil.getPromptRateChanceCount(home));
    }

    /**
     * Derives the encrypted name from the capture path plus the mapped postfix for the given
     * extension, and checks that the file starts with the encrypted header.
     */
    private static File encrypted(File capture, String postFix) throws Exception {
        File file = new File(capture.getPath() + "." + Constants.getEncryptFilePostFixMap().get(postFix));
        assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(file));
        return file;
    }

    /**
     * After a kept capture, home opens the default folder's photo page, whose name is the
     * localized folder string.
     */
    private void folderPage(Activity home, Constants.FolderPageType type, int name) {
        Intent page = next(home, PrivatePhotosDisplayActivity.class);
        assertEquals(type.toString(), page.getStringExtra("folder_type"));
        assertEquals(app.getString(name), page.getStringExtra("folder_name"));
    }

    // Plays the camera: writes the file behind the output URI it was given and answers.
    private File camera(MainActivity home, int button, String action, byte[] head, int result) throws Exception {
        return camera(home, button, action, head, result, true);
    }

    /**
     * frame decides whether a video gets a readable first frame; without one the capture is
     * dropped.
     */
    private File camera(MainActivity home, int button, String action, byte[] head, int result, boolean frame)
            throws Exception {
        home.findViewById(button).performClick();
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(action, sent.getAction());
        Uri output = sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The URI's last segment is the file name inside the default folder for the capture type,
        // so the test writes the file there directly.
        String folder = action.equals(MediaStore.ACTION_IMAGE_CAPTURE) ? home.mPhotoDefaultFolderPath
                : home.mVideoDefaultFolderPath;
        File file = TestFiles.write(folder + output.getLastPathSegment(), head);
        // Reading the first byte back through the resolver confirms that the test provider maps
        // the URI to that same file.
        try (InputStream in = app.getContentResolver().openInputStream(output)) {
            assertEquals(head[0], (byte) in.read());
        }
        if (frame && action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
            // Registers a frame at time 0 so MediaMetadataRetriever can produce a thumbnail for
            // the video path.
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0,
                    Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }
        shadowOf(home).receiveResult(sent, result, null);
        // Idling lets work posted by the result handler finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    @Test
    public void cameraCapturesPhotoAndVideoIntoDefaultFolders() throws Exception {
        // Registers the test provider under the MediaStore authority so the output URIs handed to
        // the camera resolve.
        Robolectric.buildContentProvider(TestFiles.Media.class).create(MediaStore.AUTHORITY);
        // Granted before setup, so no permission answer is fed to the activity in this test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = home(new Intent(app, MainActivity.class)).get();

        File photo = camera(home, R.id.photo_camera_btn, MediaStore.ACTION_IMAGE_CAPTURE, TestFiles.JPG_HEAD,
                Activity.RESULT_OK);
        // A kept photo leaves only its encrypted copy; the plain capture is removed.
        File kept = encrypted(photo, "jpg");
        assertFalse(photo.exists());
        folderPage(home, PHOTO, R.string.photo);

        File cancelled = camera(home, R.id.photo_camera_btn, MediaStore.ACTION_IMAGE_CAPTURE, TestFiles.JPG_HEAD,
                Activity.RESULT_CANCELED);
        assertFalse(cancelled.exists());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(Arrays.asList(kept.getName()), Arrays.asList(new File(home.mPhotoDefaultFolderPath).list()));

        File video = camera(home, R.id.video_camera_btn, MediaStore.ACTION_VIDEO_CAPTURE, TestFiles.MP4_HEAD,
                Activity.RESULT_OK);
        assertFalse(video.exists());
        // A kept video yields its encrypted video and an encrypted jpg beside it, made from the
        // registered frame.
        encrypted(video, "mp4");
        encrypted(video, "jpg");
        folderPage(home, VIDEO, R.string.video);
    }

    @Test
    public void leavingClosesTheVaultAfterACaptureThatFails() throws Exception {
        Robolectric.buildContentProvider(TestFiles.Media.class).create(MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = home(new Intent(app, MainActivity.class));
        MainActivity home = controller.get();

        // No first frame can be read, so the capture is dropped on an early return.
        camera(home, R.id.video_camera_btn, MediaStore.ACTION_VIDEO_CAPTURE, TestFiles.MP4_HEAD,
                Activity.RESULT_OK, false);
        // The dropped capture leaves the video folder empty and opens no page.
        assertEquals(0, new File(home.mVideoDefaultFolderPath).list().length);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Stopping home after the failed capture finishes it.
        controller.pause().stop();
        assertTrue(home.isFinishing());
    }
}
