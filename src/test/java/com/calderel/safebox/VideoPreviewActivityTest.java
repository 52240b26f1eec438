/*
 * Opens the video preview on a cover from the default video folder. It checks that the cover is
 * plain while shown, that play starts VideoDisplayActivity with the matching video path, and that
 * teardown puts the encrypted head back on the cover.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    @Test
    public void showsCoverDecryptedAndPlayOpensTheVideo() throws Exception {
        String dir = FolderInfo.getDefaultFolderPath(RuntimeEnvironment.getApplication(), Constants.FolderPageType.VIDEO);
        File cover = TestFiles.write(dir + "200.anBn", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        TestFiles.write(dir + "200.bXA0", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        // The image picker is set up before the preview is built.
        PrivateFoldersDisplayActivity.initImagePicker();

        ActivityController<VideoPreviewActivity> controller = Robolectric.buildActivity(VideoPreviewActivity.class,
                new Intent().putExtra("video_first_pic_path", cover.getPath())).setup();
        assertArrayEquals(TestFiles.JPG_HEAD, TestFiles.head(cover));

        controller.get().findViewById(R.id.iv_preview_video_play).performClick();
        Intent display = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VideoDisplayActivity.class.getName(), display.getComponent().getClassName());
        // The video path keeps the cover's folder and stem with the suffix swapped, so 200.anBn
        // maps to 200.bXA0.
        assertEquals(dir + "200.bXA0", display.getStringExtra("video_path"));

        // The cover gets its encrypted head back only once the activity has gone through pause,
        // stop and destroy.
        controller.pause().stop().destroy();
        assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(cover));
    }
}
