/*
 * Drives the photo and video recycle bins through the app's screens under Robolectric and checks
 * the files on disk after each step. One test deletes two selected videos into the video bin and
 * then empties that bin. The other fills the photo bin from a deleted folder plus one copied file,
 * then restores everything. openBin walks from the home screen through settings and the bin list
 * to a bin page. files lists a folder in sorted order, so the assertions can index each cover next
 * to its companion file.
 */
package com.calderel.safebox;

import static com.calderel.safebox.PrivatePhotosDisplayActivityTest.checkBox;
import static com.calderel.safebox.PrivatePhotosDisplayActivityTest.click;
import static com.calderel.safebox.PrivatePhotosDisplayActivityTest.confirm;
import static com.calderel.safebox.PrivatePhotosDisplayActivityTest.home;
import static com.calderel.safebox.PrivatePhotosDisplayActivityTest.next;
import static com.calderel.safebox.PrivatePhotosDisplayActivityTest.openFolder;
import static com.calderel.safebox.PrivatePhotosDisplayActivityTest.vault;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.calderel.safebox.Constants.FolderPageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

    /**
     * Application context from Robolectric, used to resolve folder paths and expected strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    // Settings, its recycle bin entry, then the photo or video bin.
    private static PrivatePhotosDisplayActivity openBin(MainActivity home, int bin) {
        home.findViewById(R.id.setting_button).performClick();
        Activity settings = next(home, SettingActivity.class).get();
        settings.findViewById(R.id.rl_recycle_bin).performClick();
        Activity bins = next(settings, RecycleBinActivity.class).get();
        // bin is the view id of the wanted entry, such as R.id.video_recycle_bin or
        // R.id.photo_recycle_bin.
        bins.findViewById(bin).performClick();
        return next(bins, PrivatePhotosDisplayActivity.class).get();
    }

    private static File[] files(String folder) {
        // The folder must exist, because listFiles returns null for a missing folder and sorting
        // null throws.
        File[] files = new File(folder).listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void deletesVideosIntoTheBinThenForGood() throws Exception {
        MainActivity home = home();
        String videos = FolderInfo.getDefaultFolderPath(app, FolderPageType.VIDEO);
        String bin = FolderInfo.getRecycleBinFolderPath(app, FolderPageType.VIDEO);
        File[] covers = vault(videos, 2, "anBn");
        // Each cover gets a companion file on the same stem with the same head, so a selected
        // video is a two-file pair.
        for (File cover : covers) {
            TestFiles.write(cover.getPath().replace(".anBn", ".bXA0"), Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        }
        Activity page = openFolder(home, R.id.video_button).get();
        // With nothing selected, delete only shows the no-selection toast and moves no files.
        click(page, R.id.iv_private_photos_operate);
        click(page, R.id.rl_delete_photos);
        assertEquals(app.getString(R.string.no_selected_files), ShadowToast.getTextOfLatestToast());
        checkBox(page, 0).performClick();
        checkBox(page, 1).performClick();
        click(page, R.id.rl_delete_photos);
        confirm();

        assertEquals(0, files(videos).length);
        File[] inBin = files(bin);
        // Four files in the bin: the two covers and their two companions, all moved out of the
        // video folder.
        assertEquals(4, inBin.length);
        FolderInfo binInfo = FolderInfo.getStaticFolderInfo(FolderInfo.RecycleBinVideoFolderName, FolderPageType.SETTING);
        for (int i = 0; i < 2; i++) {
            File cover = inBin[2 * i];
            assertTrue(cover.getName().endsWith(".anBn"));
            assertEquals(cover.getPath().replace(".anBn", ".bXA0"), inBin[2 * i + 1].getPath());
            assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(cover));
            // The bin's metadata for each moved cover records the path it came from, which is what
            // a restore needs.
            assertEquals(covers[i].getPath(), binInfo.getImageMetaData(cover.getPath()).inSrcFolderPath);
        }
        assertEquals("(0)", ((TextView) page.findViewById(R.id.tv_folder_size)).getText().toString());

        // The bin page is reached again through settings, and select-all then delete removes every
        // bin file for good.
        page = openBin(home, R.id.video_recycle_bin);
        click(page, R.id.iv_private_photos_operate);
        click(page, R.id.iv_private_photos_select_all);
        click(page, R.id.rl_delete_photos);
        confirm();
        assertEquals(0, files(bin).length);
    }

    @Test
    public void restoresEverythingIntoItsFolderRecreatedWhenGone() throws Exception {
        MainActivity home = home();
        String photos = FolderInfo.getDefaultFolderPath(app, FolderPageType.PHOTO);
        String trip = FolderInfo.getFolderPath(app, "Trip", FolderPageType.PHOTO);
        // Two files go into the new Trip folder and one into the default photo folder.
        FolderInfo.createFolder("Trip", FolderPageType.PHOTO, app);
        vault(trip, 2, "anBn");
        File[] kept = vault(photos, 1, "anBn");
        // After the folder is deleted and the kept file is copied into the bin, the bin holds 3
        // files: the two from Trip plus the kept one.
        FolderInfo.deleteFolder(app, "Trip", FolderPageType.PHOTO);
        FolderInfo.getStaticFolderInfo(app.getString(R.string.photo), FolderPageType.PHOTO)
                .copyToRecycle(Arrays.asList(kept[0].getPath()), FolderPageType.PHOTO);
        assertFalse(new File(trip).exists());
        String bin = FolderInfo.getRecycleBinFolderPath(app, FolderPageType.PHOTO);
        assertEquals(3, files(bin).length);

        Activity page = openBin(home, R.id.photo_recycle_bin);
        // The bin page title is the recycle bin label, " - ", then the media type label.
        assertEquals(app.getString(R.string.recycle_bin) + " - " + app.getString(R.string.photo),
                ((TextView) page.findViewById(R.id.tv_folder_name)).getText().toString());
        click(page, R.id.iv_private_photos_operate);
        click(page, R.id.rl_restore_photos);
        assertEquals(app.getString(R.string.no_selected_files), ShadowToast.getTextOfLatestToast());
        // Restoring with nothing selected only toasts; after select-all, restore empties the bin.
        click(page, R.id.iv_private_photos_select_all);
        click(page, R.id.rl_restore_photos);
        confirm();

        assertEquals(0, files(bin).length);
        assertEquals(2, files(trip).length);
        assertEquals(1, files(photos).length);
        assertTrue(FolderInfo.getStaticFolderInfo("Trip", FolderPageType.PHOTO) != null);
        // Restored files keep their .anBn names and their encrypted head bytes.
        for (File file : new File[]{files(trip)[0], files(trip)[1], files(photos)[0]}) {
            assertTrue(file.getName().endsWith(".anBn"));
            assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(file));
        }
    }
}
