/*
 * Robolectric tests that drive the image preview screen, once reached by a tap in the photo grid
 * and once opened directly on a video list. Both tests seed the vault folder with files that hold
 * only the encryption head. Each builds the next activity from the intent the previous screen
 * started, and uses idle to advance the main looper's clock between steps. The shared state is the
 * files on disk and, for the video test, the DataHolder slot. Each test ends by checking that back
 * plus the full lifecycle leaves every file starting with the encryption head again.
 */
package com.calderel.photovideoselector.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calderel.photovideoselector.DataHolder;
import com.calderel.photovideoselector.R;
import com.calderel.safebox.Constants;
import com.calderel.safebox.FolderInfo;
import com.calderel.safebox.PrivateFoldersDisplayActivity;
import com.calderel.safebox.PrivatePhotosAdapter;
import com.calderel.safebox.PrivatePhotosDisplayActivity;
import com.calderel.safebox.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {

    @Test
    public void tapPhotoOpensPreviewAtItSwipesAndEncryptsAllOnLeaving() throws Exception {
        // Async tasks run inline on the calling thread, so the folder and grid screens have
        // finished loading by the time the next line reads their views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Index 1 is the photo tapped below; index 0 is where the swipe should land.
        File[] files = vault(Constants.FolderPageType.PHOTO, "1001.anBn", "1002.cG5n", "1003.anBn");
        PrivateFoldersDisplayActivity folders = Robolectric.buildActivity(PrivateFoldersDisplayActivity.class,
                new Intent().putExtra("folder_type", "PHOTO")).setup().get();
        // The click must start an activity, because the next line builds the photo grid from the
        // intent it recorded.
        folders.findViewById(1).performClick();
        PrivatePhotosDisplayActivity photos = Robolectric.buildActivity(PrivatePhotosDisplayActivity.class,
                shadowOf(folders).getNextStartedActivity()).setup().get();
        // A zero-length idle runs only what is already due on the main looper, which is enough for
        // the grid to have children.
        idle(0);
        GridView grid = photos.findViewById(com.calderel.safebox.R.id.gv_private_photos);
        ((PrivatePhotosAdapter.ViewHolder) grid.getChildAt(1).getTag()).mIVPhotoView.performClick();

        // The controller is kept so the preview can later be taken through pause, stop and
        // destroy.
        ActivityController<ImagePreviewActivity> controller = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(photos).getNextStartedActivity()).setup();
        ImagePreviewActivity preview = controller.get();
        ViewPager pager = preview.findViewById(R.id.vp_image_preview);
        // The pager opens on the item whose path is the tapped file's path.
        assertEquals(files[1].getPath(), preview.mImageItems.get(pager.getCurrentItem()).path);

        // All events share the same down time t and step 10 ms apart, so the gesture reads as one
        // drag lasting 80 ms.
        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth();
        // The drag starts at 90% of the pager's width.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.9f * w, 100, 0));
        // Steps 1 to 7 are moves and step 8 is the up; x goes from 0.8w down to 0.1w in steps of
        // 0.1w.
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i < 8 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    (0.9f - i * 0.1f) * w, 100, 0));
        }
        // One second of looper time lets the settle scroll after the up run to its end.
        idle(1000);
        assertEquals(files[0].getPath(), preview.mImageItems.get(pager.getCurrentItem()).path);

        // Back and then the lifecycle calls together are expected to re-encrypt what the preview
        // opened.
        preview.onBackPressed();
        controller.pause().stop().destroy();
        for (File file : files) {
            assertArrayEquals(file.getName(), Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(file));
        }
    }

    @Test
    public void videoPagePlaysPausesAndSeeks() throws Exception {
        PrivateFoldersDisplayActivity.initImagePicker();
        // EMULATE makes each new shadow player act as a real player would on a call in the wrong
        // state, rather than ignoring that call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        // Two number-matched pairs; indices 1 and 3 are the videos that the loop below registers.
        File[] files = vault(Constants.FolderPageType.VIDEO, "2001.anBn", "2001.bXA0", "2002.anBn", "2002.bXA0");
        for (File video : new File[]{files[1], files[3]}) {
            DataSource source = DataSource.toDataSource(video.getPath());
            // Each video is given a duration of 4000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(4000, 0));
            // The frame time is in microseconds: 2000 * 1000 = 2,000,000 µs, which is 2 s. Its
            // width of 31 is checked after the seek.
            ShadowMediaMetadataRetriever.addFrame(source, 2000 * 1000L, Bitmap.createBitmap(31, 17, Bitmap.Config.ARGB_8888));
        }
        FolderInfo info = new FolderInfo(Constants.FolderPageType.VIDEO, "Video", RuntimeEnvironment.getApplication());
        info.buildAllImagePathAndItem();
        // The item list travels through DataHolder under this key; the intent below carries only a
        // position and a flag.
        DataHolder.getInstance().save("dh_current_image_folder_items", info.getAllImageItemList());

        ActivityController<ImagePreviewActivity> controller = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent().putExtra("selected_image_position", 0).putExtra("hide_top_bar", true)).setup();
        idle(0);
        // After setup the second video, files[3], already begins with the MP4 head, even though
        // the preview opens at position 0.
        assertArrayEquals(TestFiles.MP4_HEAD, TestFiles.head(files[3]));
        ViewPager pager = controller.get().findViewById(R.id.vp_image_preview);
        // Whichever pager child has its left edge at the current scroll is the page on screen;
        // child order alone does not tell which one that is.
        View page = pager.getChildAt(0).getLeft() == pager.getScrollX() ? pager.getChildAt(0) : pager.getChildAt(1);
        ImageView play = page.findViewById(R.id.playOrPause);
        TextView time = page.findViewById(R.id.tv_start_time);

        play.performClick();
        idle(2500);
        // At 2500 ms into the video the label reads 00:02, so it shows whole seconds.
        assertEquals("00:02", time.getText().toString());
        // A click on the page itself does not stop playback: another 1000 ms moves the label on to
        // 00:03.
        page.performClick();
        idle(1000);
        assertEquals("00:03", time.getText().toString());
        // The second click on the control pauses, and its icon becomes the framework's play
        // drawable.
        play.performClick();
        idle(1000);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        SeekBar bar = page.findViewById(R.id.pb_progress);
        long t = SystemClock.uptimeMillis();
        // Tapping the middle of the bar seeks to half of 4000 ms, which is 2000 ms; the label then
        // reads 00:02, and the cover shows the 31-pixel-wide frame registered at 2 s.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        idle(100);
        assertEquals("00:02", time.getText().toString());
        assertEquals(31, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.coverView)).getDrawable()).getBitmap().getWidth());
        // Resuming from 2000 ms for 1500 ms gives 3500 ms, shown as 00:03.
        play.performClick();
        idle(1500);
        assertEquals("00:03", time.getText().toString());

        // To the background and back: the surface goes and comes again; the video plays again.
        SurfaceHolder surface = ((SurfaceView) page.findViewById(R.id.surfaceView)).getHolder();
        ((SurfaceHolder.Callback) page.getTag()).surfaceDestroyed(surface);
        ((SurfaceHolder.Callback) page.getTag()).surfaceCreated(surface);
        // Both videos are plain MP4 again once the surface is back.
        assertArrayEquals(TestFiles.MP4_HEAD, TestFiles.head(files[1]));
        assertArrayEquals(TestFiles.MP4_HEAD, TestFiles.head(files[3]));
        play.performClick();
        idle(1500);
        // After 1500 ms of play the label reads 00:01, so playback started again from zero rather
        // than from 3500 ms.
        assertEquals("00:01", time.getText().toString());

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        for (File file : files) {
            assertArrayEquals(file.getName(), Constants.ENCRYPT_FILE_HEAD_PASSWORD, TestFiles.head(file));
        }
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due on the way.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Encrypted files, as the vault keeps them, in the type's default folder.
    private static File[] vault(Constants.FolderPageType type, String... names) throws Exception {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            // The folder path is the same on each pass; only the name changes.
            String folder = FolderInfo.getDefaultFolderPath(RuntimeEnvironment.getApplication(), type);
            // Each file's whole content is the encryption head, which is all the screens under
            // test read.
            files[i] = TestFiles.write(folder + names[i], Constants.ENCRYPT_FILE_HEAD_PASSWORD);
        }
        return files;
    }
}
