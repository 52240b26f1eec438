/*
 * Takes a cover and video pair from the video folder through the preview screen into the player.
 * It checks playback time, seeking, the cover frame and the encrypted state of both files. Files
 * are written with the encrypted head and expected plain while on screen. Robolectric's shadow
 * media player and metadata retriever are fed a 4000 ms video and a 2 s frame beforehand. Time
 * moves only through idle, which advances the main looper clock and runs the player's posted
 * updates.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoDisplayActivityTest {

    @Test
    public void previewOpensPlayerThatPlaysPausesSeeksAndEncryptsOnLeaving() throws Exception {
        // The image picker is set up before any activity that shows images is built, as the
        // preview test also does.
        PrivateFoldersDisplayActivity.initImagePicker();
        // Every shadow player created from here on emulates how a real player reacts to calls made
        // in the wrong state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        String folder = FolderInfo.getDefaultFolderPath(RuntimeEnvironment.getApplication(), Constants.FolderPageType.VIDEO);
        File cover = TestFiles.write(folder + "3001.anBn", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        File video = TestFiles.write(folder + "3001.bXA0", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        // A cover with no matching video file, used to check that play opens nothing.
        File lonelyCover = TestFiles.write(folder + "3002.anBn", Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        DataSource source = DataSource.toDataSource(video.getPath());
        // Duration 4000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaMetadataRetriever.addFrame(source, 2000 * 1000L, Bitmap.createBitmap(31, 17, Bitmap.Config.ARGB_8888));

        VideoPreviewActivity lonely = Robolectric.buildActivity(VideoPreviewActivity.class,
                new Intent().putExtra("video_first_pic_path", lonelyCover.getPath())).setup().get();
        lonely.findViewById(R.id.iv_preview_video_play).performClick();
        assertNull(shadowOf(lonely).getNextStartedActivity());

        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class,
                new Intent().putExtra("video_first_pic_path", cover.getPath())).setup().get();
        preview.findViewById(R.id.iv_preview_video_play).performClick();
        // The player is built from the intent the preview started, so it receives the video path
        // chosen by the preview.
        ActivityController<VideoDisplayActivity> controller = Robolectric.buildActivity(VideoDisplayActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup();
        VideoDisplayActivity player = controller.get();
        // While the player is open, both the video and its cover carry plain heads.
        assertArrayEquals(TestFiles.MP4_HEAD, TestFiles.head(video));
        assertArrayEquals(TestFiles.JPG_HEAD, TestFiles.head(cover));
        ImageView play = player.findViewById(R.id.iv_display_playOrPause);
        TextView time = player.findViewById(R.id.tv_display_start_time);
        SeekBar bar = player.findViewById(R.id.pb_display_progress);

        play.performClick();
        // 1.2 s of playing shows 00:01, whole seconds rounded down.
        idle(1200);
        assertEquals("00:01", time.getText().toString());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        long t = SystemClock.uptimeMillis();
        // Touching the middle of the bar seeks to half of 4000 ms, which is 2000 ms, shown as
        // 00:02.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        idle(100);
        assertEquals("00:02", time.getText().toString());
        assertEquals(31, ((BitmapDrawable) ((ImageView) player.findViewById(R.id.iv_display_coverView)).getDrawable()).getBitmap().getWidth());
        play.performClick();
        // Resuming from 2 s for 1.5 s reaches 3.5 s, which shows as 00:03.
        idle(1500);
        assertEquals("00:03", time.getText().toString());

        // The surface goes and comes again: the video is shown decrypted and the player still works.
        SurfaceHolder surface = ((SurfaceView) player.findViewById(R.id.sf_display_surfaceView)).getHolder();
        // Losing the surface puts the encrypted head back on the video, and a new surface removes
        // it again.
        player.surfaceDestroyed(surface);
        assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(video));
        player.surfaceCreated(surface);
        assertArrayEquals(TestFiles.MP4_HEAD, TestFiles.head(video));
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // After back and a full teardown, the video and the cover both carry the encrypted head
        // again.
        player.onBackPressed();
        controller.pause().stop().destroy();
        assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(video));
        assertArrayEquals(Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(cover));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
