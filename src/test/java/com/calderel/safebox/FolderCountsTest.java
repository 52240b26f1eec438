/*
 * Checks the count label that the folder list shows under each folder name, before and after a
 * background reload. The test seeds the photo folder and an empty extra folder, queues async work
 * instead of running it, opens the list from the home screen, then adds a file and runs the queued
 * work.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderCountsTest {

    // The second line under the folder's name.
    private static String count(Activity folders, String name) {
        // Walks each row of the folder grid and each cell in the row; returns null if no cell
        // carries the given name.
        LinearLayout grid = folders.findViewById(R.id.ll_folders);
        for (int i = 0; i < grid.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                RelativeLayout cell = (RelativeLayout) row.getChildAt(j);
                // Cells with fewer than two children are skipped, because they lack the block that
                // holds the name and count.
                if (cell.getChildCount() < 2) continue;
                // In that block, child 0 is the name label and child 1 is the count label.
                LinearLayout left = (LinearLayout) ((RelativeLayout) cell.getChildAt(1)).getChildAt(0);
                if (name.equals(((TextView) left.getChildAt(0)).getText().toString())) {
                    return ((TextView) left.getChildAt(1)).getText().toString();
                }
            }
        }
        return null;
    }

    @Test
    public void foldersShowTheirCountAndTheRefreshUpdatesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String photos = FolderInfo.getDefaultFolderPath(app, Constants.FolderPageType.PHOTO);
        String trip = FolderInfo.PhotoFolderBasePath(app) + "Trip/";
        TestFiles.write(photos + FolderInfo.getImageId(0) + ".anBn", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        TestFiles.write(photos + FolderInfo.getImageId(1) + ".cG5n", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        // The text file is not counted: the Photo folder shows 2, not 3.
        TestFiles.write(photos + "notes.txt", new byte[]{'n', 'o'});
        new File(trip).mkdirs();
        List<Runnable> loading = new ArrayList<>();
        // Async tasks are collected rather than run, so the counts asserted next come from what
        // the screen computes without them.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.photo_button).performClick();
        Activity folders = Robolectric.buildActivity(PrivateFoldersDisplayActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("2", count(folders, "Photo"));
        assertEquals("0", count(folders, "Trip"));

        // This file is written after the list already shows 0 for Trip.
        TestFiles.write(trip + FolderInfo.getImageId(2) + ".anBn", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        for (Runnable task : loading) {
            task.run();
        }
        // Running the queued tasks and then draining the main looper is what updates Trip's label
        // to 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", count(folders, "Trip"));
    }
}
