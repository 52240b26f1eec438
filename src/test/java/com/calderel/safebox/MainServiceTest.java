/*
 * Checks the command that clears the share folder. Once started, the service waits seven minutes
 * and then deletes only the copy whose leading timestamp was eight minutes old. The six-minute
 * copy and a name without a timestamp survive. The service is run by hand from the intent that
 * startMyService queued.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Test
    public void deletesOnlyCopiesOlderThanSevenMinutesSevenMinutesLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        String share = FolderInfo.getDataStorageDir(app) + FolderInfo.SharePhotoFolderBasePath;
        // Names begin with a millisecond timestamp followed by a dot.
        File old = TestFiles.write(share + (now - Duration.ofMinutes(8).toMillis()) + ".a.jpg", TestFiles.JPG_HEAD);
        File fresh = TestFiles.write(share + (now - Duration.ofMinutes(6).toMillis()) + ".b.jpg", TestFiles.JPG_HEAD);
        File unnamed = TestFiles.write(share + "copy.c.jpg", TestFiles.JPG_HEAD);
        try {
            MainService.startMyService(app, MainService.COMMAND_DELETE_SHARE_TEMP_PHOTO_FILE);
            // startMyService only queues a start intent, so the test builds the service from that
            // intent and delivers one start command.
            Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // One second short of seven minutes nothing is gone yet; the next second triggers the
            // delete.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7).minusSeconds(1));
            assertTrue(old.exists());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(old.exists());
            assertTrue(fresh.exists());
            assertTrue(unnamed.exists());
        } finally {
            // The files are removed even when an assertion fails.
            old.delete();
            fresh.delete();
            unnamed.delete();
        }
    }
}
