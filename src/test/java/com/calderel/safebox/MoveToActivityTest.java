/*
 * Moves selected items out of the default photo and video folders through MoveToActivity. It
 * checks the toasts for an empty selection and for no other folder, the moved file headers, and
 * how video pairs stay together. AsyncTasks run inline, and MainActivity setup creates the default
 * folders before files are written. move() selects tiles, clicks move, builds MoveToActivity from
 * the sent intent, picks its first row, and hands the result back to the source page by hand.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoveToActivityTest {

    /**
     * Moved files must start with these two bytes rather than the plain heads they were written
     * with.
     */
    private static final byte[] LOCKED = {0x77, 0x77};

    @Test
    public void moveToOtherFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Runs every AsyncTask at once on the calling thread, so file work is done when each click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainActivity.class).setup();
        String photo = FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.PHOTO);
        String video = FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.VIDEO);
        for (int i = 0; i < 2; i++) {
            // Each id names a pair in the video folder: a file with each of the two postfixes.
            long id = FolderInfo.getImageId(i);
            TestFiles.write(photo + id + ".anBn", TestFiles.JPG_HEAD);
            TestFiles.write(video + id + ".anBn", TestFiles.JPG_HEAD);
            TestFiles.write(video + id + ".bXA0", TestFiles.MP4_HEAD);
        }
        File lonely = TestFiles.write(video + FolderInfo.getImageId(2) + ".anBn", TestFiles.JPG_HEAD); // its video is gone
        // Trip is the only other photo folder, so it is row 0 of the move list.
        FolderInfo.createFolder("Trip", Constants.FolderPageType.PHOTO, app);

        Activity photos = open("Photo", "PHOTO");
        photos.findViewById(R.id.rl_move_photos).performClick();
        // Move with nothing selected only toasts.
        assertEquals(app.getString(R.string.no_selected_files), ShadowToast.getTextOfLatestToast());
        move(photos, true);
        assertEquals(2, moved(FolderInfo.getFolderPath(app, "Trip", Constants.FolderPageType.PHOTO)).length);
        assertEquals(0, new File(photo).list().length);
        // Both photos land in Trip, and the default folder and its grid are left empty.
        assertEquals(0, ((GridView) photos.findViewById(R.id.gv_private_photos)).getAdapter().getCount());

        Activity videos = open("Video", "VIDEO");
        // The selection stays made when move toasts for no other folder, and the later
        // move(videos, false) reuses it.
        select(videos);
        videos.findViewById(R.id.rl_move_photos).performClick();
        assertEquals(app.getString(R.string.no_other_folders), ShadowToast.getTextOfLatestToast());
        FolderInfo.createFolder("Clips", Constants.FolderPageType.VIDEO, app);
        move(videos, false);
        String clips = FolderInfo.getFolderPath(app, "Clips", Constants.FolderPageType.VIDEO);
        String[] names = moved(clips);
        // Two pairs moved make four files; the thumbnail whose video is gone stays in the default
        // folder.
        assertEquals(4, names.length);
        assertEquals(Arrays.asList(lonely.getName()), Arrays.asList(new File(video).list()));
        // After sorting, each even entry is a pair's first file and the next entry is the video
        // name derived from it.
        for (int i = 0; i < 4; i += 2) {
            assertEquals(names[i + 1], FolderInfo.getVideoNameFromFirstPicPath(clips + names[i]));
        }
    }

    /**
     * Lists and sorts the folder, and checks that each file starts with the moved-file header.
     */
    private static String[] moved(String folder) throws Exception {
        String[] names = new File(folder).list();
        Arrays.sort(names);
        for (String name : names) {
            assertArrayEquals(LOCKED, TestFiles.head(new File(folder + name)));
        }
        return names;
    }

    /**
     * Builds the page for the folder name and type, idles so loading finishes, then enters select
     * mode.
     */
    private Activity open(String name, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivatePhotosDisplayActivity.class)
                .putExtra("folder_name", name).putExtra("folder_type", type);
        Activity activity = Robolectric.buildActivity(PrivatePhotosDisplayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.iv_private_photos_operate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void select(Activity activity) {
        GridView grid = activity.findViewById(R.id.gv_private_photos);
        // Only tiles currently laid out are child views, so only those get selected.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ((PrivatePhotosAdapter.ViewHolder) grid.getChildAt(i).getTag()).mCheckBox.performClick();
        }
    }

    private void move(Activity from, boolean select) {
        if (select) {
            select(from);
        }
        from.findViewById(R.id.rl_move_photos).performClick();
        Intent request = shadowOf(from).getNextStartedActivity();
        MoveToActivity moveTo = Robolectric.buildActivity(MoveToActivity.class, request).setup().get();
        shadowOf((ListView) moveTo.findViewById(R.id.move_to_list_view)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(moveTo.isFinishing());
        // Robolectric does not route results between built activities, so the picker's result code
        // and intent are passed back by hand.
        shadowOf(from).receiveResult(request, shadowOf(moveTo).getResultCode(), shadowOf(moveTo).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
