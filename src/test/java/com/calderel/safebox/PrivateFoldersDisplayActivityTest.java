/*
 * Walks the folder page through folder create, rename, open, tab switch and delete. Create covers
 * a blank name, a duplicate name and a name with a slash. The helpers answer the latest
 * AlertDialog, typing into its EditText view first when text is given. cell() finds a folder tile
 * by its label: ll_folders holds rows of RelativeLayout cells. A cell's child 1 is a bar whose
 * child 0 holds the label TextView; rename and delete follow it. The default folder's bar holds
 * only the label.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrivateFoldersDisplayActivityTest {

    private PrivateFoldersDisplayActivity page;

    @Test
    public void foldersPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // AsyncTasks run inline, so folder work finishes within each click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.photo_button).performClick();
        page = Robolectric.buildActivity(PrivateFoldersDisplayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout grid = page.findViewById(R.id.ll_folders);

        create("  ");
        assertEquals(app.getString(R.string.folder_name_alert_empty), ShadowToast.getTextOfLatestToast());
        create("Photo");
        assertEquals("Photo " + app.getString(R.string.folder_name_alert_exist), ShadowToast.getTextOfLatestToast());
        // The slash is dropped, so this creates Trip.
        create("Tr/ip");
        create("Beach");
        String photos = FolderInfo.PhotoFolderBasePath(app);
        assertTrue(new File(photos + "Trip").isDirectory());
        // Three photo folders span two rows, the second holding two cells.
        assertEquals(2, grid.getChildCount());
        assertEquals(2, ((LinearLayout) grid.getChildAt(1)).getChildCount());
        // The default folder's bar has only its label, so it cannot be renamed or deleted.
        assertEquals(1, bar(cell("Photo")).getChildCount());

        // Bar child 2 is rename; Trip's directory is renamed to Sea.
        bar(cell("Trip")).getChildAt(2).performClick();
        answer("Sea");
        assertTrue(new File(photos + "Sea").isDirectory());
        assertFalse(new File(photos + "Trip").exists());

        // Cell child 0 opens the folder's photo page, and that page stays open once built.
        cell("Sea").getChildAt(0).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(PrivatePhotosDisplayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Sea", open.getStringExtra("folder_name"));
        assertEquals("PHOTO", open.getStringExtra("folder_type"));
        assertFalse(Robolectric.buildActivity(PrivatePhotosDisplayActivity.class, open).setup().get().isFinishing());

        // The video tab makes later creates and lookups use video folders.
        page.findViewById(R.id.tab_video).performClick();
        create("Clips");
        String clips = FolderInfo.getFolderPath(app, "Clips", Constants.FolderPageType.VIDEO);
        for (int i = 0; i < 2; i++) {
            long id = FolderInfo.getImageId(i);
            TestFiles.write(clips + id + ".anBn", TestFiles.JPG_HEAD);
            TestFiles.write(clips + id + ".bXA0", TestFiles.MP4_HEAD);
        }
        // Bar child 1 is delete; answer(null) confirms without typing.
        bar(cell("Clips")).getChildAt(1).performClick();
        answer(null);
        assertFalse(new File(clips).exists());
        assertNull(cell("Clips"));
        // Deleting the folder moved both pairs, four files, into the video recycle bin.
        assertEquals(4, new File(FolderInfo.getRecycleBinFolderPath(app, Constants.FolderPageType.VIDEO)).list().length);
        assertEquals(1, bar(cell("Video")).getChildCount());
        cell("Video").getChildAt(0).performClick();
        open = shadowOf(page).getNextStartedActivity();
        assertEquals("Video", open.getStringExtra("folder_name"));
        assertEquals("VIDEO", open.getStringExtra("folder_type"));
    }

    private void create(String name) {
        page.findViewById(R.id.iv_folder_add).performClick();
        answer(name);
    }

    private void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text only presses the positive button.
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's work and any tile rebuild finish before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RelativeLayout cell(String name) {
        LinearLayout grid = page.findViewById(R.id.ll_folders);
        for (int i = 0; i < grid.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                RelativeLayout cell = (RelativeLayout) row.getChildAt(j);
                // Cells with one child have no bar and are skipped; the name is compared with the
                // label in the bar's first child.
                if (cell.getChildCount() > 1 && name.equals(((TextView) ((LinearLayout) bar(cell).getChildAt(0)).getChildAt(0)).getText())) {
                    return cell;
                }
            }
        }
        // Returns null when no tile has that label, for example after a delete.
        return null;
    }

    private static RelativeLayout bar(RelativeLayout cell) {
        return (RelativeLayout) cell.getChildAt(1);
    }
}
