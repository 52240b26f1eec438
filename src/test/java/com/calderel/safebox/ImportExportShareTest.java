/*
 * End-to-end tests of moving media into the vault, back out of it, and sharing decrypted copies. A
 * fake media provider, TestFiles.Media, keeps (uri, path) rows; onDevice writes a file into the
 * public Pictures folder and adds a row for it. openFolder goes from home to the folder list to
 * the default folder's page. pick drives the import picker and feeds its result back, operate
 * switches the page into operation mode, and tick checks grid tiles. Async tasks run inline, so
 * each click's work is done before the following assertion.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calderel.photovideoselector.ImagePicker;
import com.calderel.photovideoselector.ui.ImageGridActivity;
import com.calderel.photovideoselector.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImportExportShareTest {

    /**
     * Each provider row is keyed by one of these URIs, so media.paths can list images and videos
     * apart.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ends in a slash so names can be appended directly.
     */
    private final String gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
    private TestFiles.Media media;

    @Before
    public void setUp() {
        // The fake provider is registered under the "media" authority so the app's MediaStore
        // queries reach it.
        media = Robolectric.buildContentProvider(TestFiles.Media.class).create("media").get();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private File onDevice(String name, byte[] head, Uri uri) throws Exception {
        File file = TestFiles.write(gallery + name, head);
        // A row is the collection URI string and the file's path.
        media.rows.add(new String[]{uri.toString(), file.getPath()});
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Home's photo or video button, then the default folder's tile.
    private Activity openFolder(int button) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        Activity folders = Robolectric.buildActivity(PrivateFoldersDisplayActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) folders.findViewById(R.id.ll_folders)).getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        Activity page = Robolectric.buildActivity(PrivatePhotosDisplayActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
        idle();
        return page;
    }

    // The import control opens the picker; the given tiles are ticked and its answer goes back to the page.
    private ImageGridActivity pick(Activity page, boolean video, int... tiles) {
        page.findViewById(R.id.fab_import).performClick();
        Intent sent = shadowOf(page).getNextStartedActivity();
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(video, sent.getBooleanExtra("extra_pick_video", !video));
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, sent).setup().get();
        idle();
        GridView grid = picker.findViewById(R.id.gv_image_grid);
        for (int tile : tiles) {
            // Position and id are both the tile index.
            grid.performItemClick(grid.getChildAt(tile), tile, tile);
        }
        picker.findViewById(R.id.tv_grid_confirm).performClick();
        // The picker's result code and intent are handed to the page by hand.
        shadowOf(page).receiveResult(sent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return picker;
    }

    private static void operate(Activity page) {
        page.findViewById(R.id.iv_private_photos_operate).performClick();
        idle();
    }

    private static void tick(Activity page, int... tiles) {
        GridView grid = page.findViewById(R.id.gv_private_photos);
        for (int tile : tiles) {
            ((ViewGroup) grid.getChildAt(tile)).getChildAt(4).performClick();
        }
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void importMovesTheTickedItemsIntoTheFolder() throws Exception {
        File a = onDevice("a.jpg", TestFiles.JPG_HEAD, IMAGES);
        File b = onDevice("b.png", TestFiles.PNG_HEAD, IMAGES);
        File gif = onDevice("c.gif", new byte[]{'G', 'I'}, IMAGES);
        File d = onDevice("d.jpg", TestFiles.JPG_HEAD, IMAGES);
        Activity page = openFolder(R.id.photo_button);
        // With a limit of 3, the fourth tick is refused with a toast.
        ImagePicker.getInstance().setSelectLimit(3);
        ImageGridActivity picker = pick(page, false, 0, 1, 2, 3);
        // The limit goes back to 10 right after the pick, since ImagePicker is reached through
        // getInstance.
        ImagePicker.getInstance().setSelectLimit(10);
        assertEquals("You can select at most 3 items", ShadowToast.getTextOfLatestToast());
        assertEquals("3/3", text(picker, R.id.tv_grid_title));

        // Of the three items taken, only the JPEG and PNG files are moved into the vault. The GIF
        // stays on the device and keeps its provider row, as does d, which was not picked.
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(gif.exists());
        assertTrue(d.exists());
        assertEquals(Arrays.asList(gif.getPath(), d.getPath()), media.paths(IMAGES));
        String folder = FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.PHOTO);
        assertEquals(2, new File(folder).list().length);
        // The page's size label and grid both show the 2 moved items.
        assertEquals("(2)", text(page, R.id.tv_folder_size));
        assertEquals(2, ((GridView) page.findViewById(R.id.gv_private_photos)).getChildCount());
        // The last dialog shown carries the photo_safe message.
        assertEquals(app.getString(R.string.photo_safe), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void exportPutsTheSelectedBackDecrypted() throws Exception {
        File a = onDevice("a.jpg", TestFiles.JPG_HEAD, IMAGES);
        File b = onDevice("b.png", TestFiles.PNG_HEAD, IMAGES);
        Activity page = openFolder(R.id.photo_button);
        pick(page, false, 0, 1);
        operate(page);
        page.findViewById(R.id.rl_export_photos).performClick();
        // Export with nothing ticked only shows a toast.
        assertEquals(app.getString(R.string.no_selected_files), ShadowToast.getTextOfLatestToast());

        tick(page, 0, 1);
        page.findViewById(R.id.rl_export_photos).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, each file is back at its old path with its original head and has a
        // provider row again, and the vault folder is empty.
        assertArrayEquals(TestFiles.JPG_HEAD, TestFiles.head(a));
        assertArrayEquals(TestFiles.PNG_HEAD, TestFiles.head(b));
        assertTrue(media.paths(IMAGES).containsAll(Arrays.asList(a.getPath(), b.getPath())));
        assertEquals(0, new File(FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.PHOTO)).list().length);
        assertEquals("(0)", text(page, R.id.tv_folder_size));
    }

    @Test
    public void videoThatCannotGoBackStaysEncryptedInTheVault() throws Exception {
        File video = onDevice("v1.mp4", TestFiles.MP4_HEAD, VIDEOS);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        Activity page = openFolder(R.id.video_button);
        pick(page, true, 0);
        // The directory now standing at the original path means the restored file cannot be
        // written back there.
        assertTrue(video.mkdir()); // a folder has taken its old place
        operate(page);
        tick(page, 0);
        page.findViewById(R.id.rl_export_photos).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The failed export leaves the item in the vault under its original name plus the video
        // postfix, still encrypted, and the count stays at (1).
        File kept = new File(FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.VIDEO) + "v1.mp4.bXA0");
        assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(kept));
        assertEquals("(1)", text(page, R.id.tv_folder_size));
    }

    @Test
    public void shareHandsDecryptedCopiesToTheChooser() throws Exception {
        for (String name : new String[]{"v1.mp4", "v2.mp4"}) {
            File video = onDevice(name, TestFiles.MP4_HEAD, VIDEOS);
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        Activity page = openFolder(R.id.video_button);
        pick(page, true, 0, 1);
        // Import writes a JPEG thumbnail named after the video into VideoThumbFolderBasePath.
        assertTrue(new File(CommonUtil.VideoThumbFolderBasePath + "v1.mp4.jpg").exists());
        // Two videos leave four entries in the vault folder, and both video rows are gone from the
        // provider.
        assertEquals(4, new File(FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.VIDEO)).list().length);
        assertTrue(media.paths(VIDEOS).isEmpty());

        operate(page);
        page.findViewById(R.id.rl_share_photos).performClick();
        // As with export, sharing with nothing ticked only shows a toast.
        assertEquals(app.getString(R.string.no_selected_files), ShadowToast.getTextOfLatestToast());
        tick(page, 0, 1);
        page.findViewById(R.id.rl_share_photos).performClick();

        // Share wraps a SEND_MULTIPLE intent typed video/mp4 in a chooser, with one stream URI for
        // each ticked item.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("video/mp4", send.getType());
        ArrayList<Uri> copies = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, copies.size());
        for (Uri copy : copies) {
            // Each shared copy lives under ShareVideo/ in the data storage dir, named as the last
            // segment of its URI.
            File file = new File(FolderInfo.getDataStorageDir(app) + "ShareVideo/" + new File(copy.getPath()).getName());
            try (InputStream in = app.getContentResolver().openInputStream(copy)) {
                // The two-byte buffer is compared with MP4_HEAD, so the copy is readable through
                // the resolver and already decrypted.
                byte[] head = new byte[2];
                in.read(head);
                assertArrayEquals(TestFiles.MP4_HEAD, head);
            } finally {
                // The copy is deleted in finally so it does not remain after the test, whether or
                // not the check passed.
                assertTrue(file.delete());
            }
        }
        // Sharing also starts MainService with the command that deletes the temporary share files.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        assertEquals(MainService.COMMAND_DELETE_SHARE_TEMP_VIDEO_FILE, service.getIntExtra(MainService.FIELD_COMMAND, 0));
    }
}
