/*
 * Tests the page that lists one folder's files. Opening the page decrypts the files in place, and
 * leaving re-encrypts them. Selection is capped at ten. A delete queued but not run before the
 * page is destroyed leaves the file where it was. Camera captures add files to this folder. The
 * static helpers build home with CAMERA granted and AsyncTasks inline, and they open the default
 * folder via home and the folder page. Files are written with only the encrypted header as content
 * so they read as already encrypted.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivatePhotosDisplayActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    // The vault home, camera granted; file tasks run at once on the calling thread.
    static MainActivity home() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Opens a page from the intent the activity sent last.
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> page) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    // Home's photo or video button, then the first folder tile (the default folder).
    static ActivityController<PrivatePhotosDisplayActivity> openFolder(MainActivity home, int button) {
        home.findViewById(button).performClick();
        Activity folders = next(home, PrivateFoldersDisplayActivity.class).get();
        ViewGroup row = (ViewGroup) ((ViewGroup) folders.findViewById(R.id.ll_folders)).getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        return next(folders, PrivatePhotosDisplayActivity.class);
    }

    /**
     * Writes count files named by getImageId(i) and the postfix, each holding only the encrypted
     * header.
     */
    static File[] vault(String folder, int count, String postFix) throws Exception {
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            files[i] = TestFiles.write(folder + FolderInfo.getImageId(i) + "." + postFix, Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        }
        return files;
    }

    // The tile's check box (the adapter renumbers the tile's views, so it is found by place).
    static CheckBox checkBox(Activity page, int position) {
        return (CheckBox) ((ViewGroup) ((GridView) page.findViewById(R.id.gv_private_photos)).getChildAt(position)).getChildAt(4);
    }

    /**
     * Idles after the click so queued tasks and layout changes finish.
     */
    static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest alert dialog and idles so its task runs.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "h800dp") // all eleven tiles on screen
    public void showsDecryptedPicksAtMostTenAndEncryptsOnLeaving() throws Exception {
        MainActivity home = home();
        File[] photos = vault(FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.PHOTO), 11, "anBn");
        ActivityController<PrivatePhotosDisplayActivity> controller = openFolder(home, R.id.photo_button);
        PrivatePhotosDisplayActivity page = controller.get();
        // The size label and the tile count both show all eleven files.
        assertEquals("(11)", ((TextView) page.findViewById(R.id.tv_folder_size)).getText().toString());
        assertEquals(11, ((GridView) page.findViewById(R.id.gv_private_photos)).getChildCount());
        for (File photo : photos) {
            // Opening the page rewrote each file's head to the plain JPG head.
            assertArrayEquals(TestFiles.JPG_HEAD, TestFiles.head(photo));
        }

        click(page, R.id.iv_private_photos_operate);
        // Select mode shows the check boxes and hides the take-photo button.
        assertEquals(View.VISIBLE, checkBox(page, 0).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fab_take_photos).getVisibility());
        for (int i = 0; i < 11; i++) {
            checkBox(page, i).performClick();
            // Ten picks are accepted; the eleventh click is refused and toasts.
            assertEquals(i < 10, checkBox(page, i).isChecked());
        }
        assertEquals(app.getString(R.string.select_photo_max_alert), ShadowToast.getTextOfLatestToast());
        click(page, R.id.iv_private_photos_operate_cancel);
        // Cancel hides the check boxes and brings back the operate and camera buttons.
        assertEquals(View.GONE, checkBox(page, 0).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_private_photos_operate).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab_take_photos).getVisibility());

        click(page, R.id.iv_photos_back);
        assertTrue(page.isFinishing());
        // Destroying the page encrypts every file again.
        controller.pause().stop().destroy();
        for (File photo : photos) {
            assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(photo));
        }
    }

    @Test
    public void leavingBeforeADeleteStartsLeavesTheItemsInPlace() throws Exception {
        MainActivity home = home();
        File[] photos = vault(FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.PHOTO), 1, "anBn");
        ActivityController<PrivatePhotosDisplayActivity> controller = openFolder(home, R.id.photo_button);
        List<Runnable> waiting = new ArrayList<>();
        // Later tasks are held in a list instead of running, so the delete can be queued before
        // the page goes away.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        click(controller.get(), R.id.iv_private_photos_operate);
        checkBox(controller.get(), 0).performClick();
        click(controller.get(), R.id.rl_delete_photos);
        confirm();
        // The page is destroyed before the held delete runs.
        controller.pause().stop().destroy();
        waiting.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The held delete, run after the destroy, leaves the file in place.
        assertTrue(photos[0].exists());
    }

    // Plays the camera: writes the output it was given, then answers.
    private void camera(Activity page, int button, String action, byte[] head, int result) throws Exception {
        page.findViewById(button).performClick();
        // The capture must be started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult sent = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(action, sent.intent.getAction());
        Uri output = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(head);
            // Four extra bytes after the head give the written file a body.
            out.write(new byte[]{1, 2, 3, 4});
        }
        if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
            // The frame is registered at the file's path in the default video folder, named by the
            // URI's last segment.
            ShadowMediaMetadataRetriever.addFrame(FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.VIDEO)
                    + output.getLastPathSegment(), 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }
        shadowOf(page).receiveResult(sent.intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] names(String folder) {
        String[] names = new File(folder).list();
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void capturesPhotoAndVideoIntoThisFolder() throws Exception {
        Robolectric.buildContentProvider(TestFiles.Media.class).create(MediaStore.AUTHORITY);
        MainActivity home = home();
        String photos = FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.PHOTO);
        String videos = FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.VIDEO);
        vault(photos, 2, "anBn");
        ActivityController<PrivatePhotosDisplayActivity> controller = openFolder(home, R.id.photo_button);
        PrivatePhotosDisplayActivity page = controller.get();
        // A cancelled capture adds nothing.
        camera(page, R.id.fab_take_photos, MediaStore.ACTION_IMAGE_CAPTURE, TestFiles.JPG_HEAD, Activity.RESULT_CANCELED);
        assertEquals(2, names(photos).length);
        camera(page, R.id.fab_take_photos, MediaStore.ACTION_IMAGE_CAPTURE, TestFiles.JPG_HEAD, Activity.RESULT_OK);
        String[] kept = names(photos);
        assertEquals(3, kept.length);
        // The new file sorts after the two existing ones.
        assertTrue(kept[2].endsWith(".jpg.anBn"));
        assertEquals("(3)", ((TextView) page.findViewById(R.id.tv_folder_size)).getText().toString());
        assertEquals(3, ((GridView) page.findViewById(R.id.gv_private_photos)).getChildCount());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        // A kept photo updates the count and grid, and shows a dialog with the photo_safe message.
        assertEquals(app.getString(R.string.photo_safe), shadowOf(done).getMessage().toString());
        controller.pause().stop().destroy();
        // Leaving encrypts the new capture too, though it was written with a plain head.
        assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(new File(photos + kept[2])));

        controller = openFolder(home, R.id.video_button);
        camera(controller.get(), R.id.fab_take_videos, MediaStore.ACTION_VIDEO_CAPTURE, TestFiles.MP4_HEAD, Activity.RESULT_OK);
        String[] video = names(videos);
        // One video capture makes two files, both sharing the name before the postfix, and the
        // grid shows them as one tile.
        assertEquals(2, video.length);
        assertTrue(video[0].endsWith(".mp4.anBn"));
        assertEquals(video[0].replace(".anBn", ".bXA0"), video[1]);
        assertEquals(1, ((GridView) controller.get().findViewById(R.id.gv_private_photos)).getChildCount());
        controller.pause().stop().destroy();
        // Leaving encrypts both files of the pair.
        for (String name : video) {
            assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(new File(videos + name)));
        }
    }
}
