/*
 * Backs a ViewPager preview that shows each ImageItem either as a zoomable PhotoView or, when
 * forVideo is set, as an inflated video page driven by an inner SurfaceViewHolder. Photos flagged
 * viewFromByte, video covers and video files are decrypted in place through CommonUtil when their
 * page is built, and are encrypted again by surfaceDestroyed or destroy(). The holder map is the
 * shared state: it holds the video pages that own a live MediaPlayer, so surface callbacks use it
 * to pause other players and to tell whether a holder must rebuild its player. destroy()
 * re-encrypts flagged images and every video still in the map, then empties the map.
 */
package com.calderel.photovideoselector.adapter;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.calderel.photovideoselector.ImagePicker;
import com.calderel.photovideoselector.R;
import com.calderel.photovideoselector.bean.ImageItem;
import com.calderel.photovideoselector.ui.ImagePreviewBaseActivity;
import com.calderel.photovideoselector.util.CommonUtil;
import com.calderel.photovideoselector.util.MMLog;
import com.calderel.photovideoselector.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePageAdapter extends PagerAdapter {

    public static final String TAG = "ImagePageAdapter";

    /**
     * Holds the caller's list reference as given; setData and the constructor replace it without
     * copying.
     */
    private ArrayList<ImageItem> images = new ArrayList<>();

    private ImagePreviewBaseActivity mActivity;
    /**
     * Screen size read once at construction and passed to the image loader as the target size for
     * previews and video covers.
     */
    private int screenWidth;
    private int screenHeight;

    private ImagePicker imagePicker;
    public PhotoViewClickListener listener;

    /**
     * Keys are video holders, values their page positions. destroyItem leaves entries in place;
     * only surfaceDestroyed and destroy() remove them.
     */
    private Map<SurfaceViewHolder, Integer> mSurfaceViewHolderMap = new HashMap<>();

    /**
     * Does not call notifyDataSetChanged; the caller must, and getItemPosition then makes the
     * pager rebuild every page.
     */
    public void setData(ArrayList<ImageItem> data) {
        this.images = data;
    }

    public interface PhotoViewClickListener {
        void OnPhotoTapListener(View view, float x, float y);
    }

    public void setPhotoViewClickListener(ImagePageAdapter.PhotoViewClickListener listener) {
        this.listener = listener;
    }

    public ImagePageAdapter(ImagePreviewBaseActivity activity, ArrayList<ImageItem> images) {
        this.mActivity = activity;
        this.images = images;
        DisplayMetrics dm = Utils.getScreenPix(activity);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        imagePicker = ImagePicker.getInstance();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * For viewFromByte items the file is decrypted in place before loading. A failed decryption is
     * only logged and the load still runs, so both branches load the image the same way.
     */
    private Object instantiatePhotoItem(int position) {
        PhotoView photoView = new PhotoView(mActivity);
        ImageItem item = images.get(position);
        if (item.viewFromByte) {
            if (!CommonUtil.decryptFile(item.path)) {
                MMLog.d(TAG, "Image pager decrpyt error:" + item.path);
            }
            imagePicker.getImageLoader().displayImagePreview(mActivity, item.path, photoView, screenWidth, screenHeight);
        } else {
            imagePicker.getImageLoader().displayImagePreview(mActivity, item.path, photoView, screenWidth, screenHeight);
        }
        // The listener field is read at tap time, so a listener set after the page was built still
        // receives taps.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (listener != null) {
                    listener.OnPhotoTapListener(view, x, y);  //添加图片的监听事件
                }
            }
        });
        return photoView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj;
        // The returned view is both the page and its key object, which matches the identity check
        // in isViewFromObject.
        if (images.get(position).forVideo) {
            obj = instantiateVideoItem(position);
        } else {
            obj = instantiatePhotoItem(position);
        }
        container.addView((View) obj);
        return obj;
    }

    private Object instantiateVideoItem(int position) {
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.iterm_video_display_view, null);
        ImageItem item = images.get(position);
        // The video path is the item path cut at its last dot plus a fixed suffix, e.g.
        // "/sdcard/p/clip.jpg" becomes "/sdcard/p/clip" followed by the suffix. A path with no dot
        // gives -1 and substring throws.
        int dotIndex = new File(item.path).getAbsolutePath().lastIndexOf(".");
        String videoPath = item.path.substring(0, dotIndex) + ".bXA0";
        // Building the holder synchronously decrypts the cover and video, loads the cover and
        // prepares the player before the page is returned.
        SurfaceViewHolder holder = new SurfaceViewHolder(
                rootView.findViewById(R.id.playOrPause),
                rootView.findViewById(R.id.surfaceView),
                rootView.findViewById(R.id.coverView),
                rootView.findViewById(R.id.pb_progress),
                rootView.findViewById(R.id.root_rl),
                rootView.findViewById(R.id.control_ll),
                rootView.findViewById(R.id.tv_start_time),
                rootView.findViewById(R.id.tv_end_time),
                videoPath,
                item.path,
                position);
        // Registration lets destroy() encrypt this video and lets surface callbacks pause its
        // player.
        mSurfaceViewHolderMap.put(holder, position);
        // The tag lets code holding the page view reach its holder.
        rootView.setTag(holder);
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the player is released in surfaceDestroyed when the SurfaceView
        // loses its surface.
        container.removeView((View) object);
    }

    /**
     * Order matters: videos are encrypted from the map before it is cleared, otherwise
     * encryptAllVideos would find nothing.
     */
    public void destroy() {
        MMLog.d(TAG, "Image page adapter destroy===" + images.size());
        encryptAllImages();
        encryptAllVideos();
        mSurfaceViewHolderMap.clear();
    }

    /**
     * Only viewFromByte items are encrypted; a failure is logged and the loop continues with the
     * next item.
     */
    public void encryptAllImages() {
        if (images == null || images.size() == 0) {
            return;
        }
        for (ImageItem item : images) {
            if (item.viewFromByte) {
                if (!CommonUtil.encryptFile(item.path)) {
                    MMLog.d(TAG, "Image page adapter encrypt image error:" + item.path);
                }
            }
        }
    }

    public void encryptAllVideos() {
        if (mSurfaceViewHolderMap == null || mSurfaceViewHolderMap.size() == 0) {
            return;
        }
        Set<SurfaceViewHolder> keys = mSurfaceViewHolderMap.keySet();
        // Encrypts each registered holder's video file; holders already removed by
        // surfaceDestroyed were encrypted there.
        for (SurfaceViewHolder holder : keys) {
            if (!CommonUtil.encryptFile(holder.mVideoPath)) {
                MMLog.d(TAG, "Image page adapter encrypt video error:" + holder.mVideoPath);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so each video page
        // gets a new holder and player.
        return POSITION_NONE;
    }

    /**
     * One holder per video page owns a MediaPlayer and listens to the player, surface, buttons and
     * seek bar. Tapping play hides the cover and toggles playback; mHandler refreshes progress
     * every 500 ms and hides the play button 2 s after playback starts or the controls are shown.
     */
    public final class SurfaceViewHolder implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            View.OnClickListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, SeekBar.OnSeekBarChangeListener {
        private MediaPlayer mPlayer;
        private ImageView playOrPauseIv;
        private SurfaceView videoSuf;
        private RelativeLayout rootViewRl;
        private LinearLayout controlLl;
        private ImageView mCoverView;
        private TextView startTime;
        private TextView endTime;
        private SeekBar mProgressBar;
        /**
         * Duration in milliseconds from prepare; stays 0 if preparing fails, which gives the seek
         * bar a maximum of 0.
         */
        private int mVideoLen;
        /**
         * True while the controls count as shown; a second tap on the page while shown toggles
         * playback.
         */
        private boolean isShow = false;
        private String mVideoPath;
        private String mPhotoPath;
        private int mPosition;
        private byte[] mVideoDecodeKey;
        private byte[] mPhotoDecodeKey;

        SurfaceViewHolder(ImageView playOrPauseIv, SurfaceView videoSuf, ImageView coverView, SeekBar pbProgress,
                          RelativeLayout rootRl, LinearLayout controlLl, TextView startTime, TextView endTime,
                          String videoPath, String photoPath, int position) {
            this.playOrPauseIv = playOrPauseIv;
            this.videoSuf = videoSuf;
            this.mCoverView = coverView;
            this.mProgressBar = pbProgress;
            this.rootViewRl = rootRl;
            this.controlLl = controlLl;
            this.startTime = startTime;
            this.endTime = endTime;
            this.mVideoPath = videoPath;
            this.mPhotoPath = photoPath;
            this.mPosition = position;

            // The cover is decrypted before loading so the image loader reads the plain file.
            if (!CommonUtil.decryptFile(mPhotoPath)) {
                MMLog.d(TAG, "SurfaceViewHolder decrypt image error:" + mPhotoPath);
            }

            ImagePicker.getInstance().getImageLoader().displayImage(mActivity, mPhotoPath, mCoverView, screenWidth, screenHeight);

            // initData must run before initPlayer, which reads the decrypted video; the seek bar
            // is set up afterwards so mVideoLen is already known.
            initData();
            initSurfaceView();
            initPlayer(videoPath);
            initEvent();
            mProgressBar.setMax(mVideoLen);
            mProgressBar.setProgress(0);
            mProgressBar.setOnSeekBarChangeListener(this);
        }

        private void initData() {
            if (!CommonUtil.decryptFile(mVideoPath)) {
                MMLog.d(TAG, "Surface view decrypt video error:" + mVideoPath);
            }
        }

        private void initEvent() {
            playOrPauseIv.setOnClickListener(this);
            rootViewRl.setOnClickListener(this);
        }

        /**
         * The callback ties player setup and release to the surface lifecycle through
         * surfaceCreated and surfaceDestroyed.
         */
        private void initSurfaceView() {
            videoSuf.setZOrderOnTop(false);
            videoSuf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            videoSuf.getHolder().addCallback(this);
        }

        private void initPlayer(String path) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            // Any exception here is only printed; the player stays unprepared and mVideoLen keeps
            // its previous value.
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
                mVideoLen = mPlayer.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            MMLog.d(TAG, "surfaceCreated ======");
            // Back after surfaceDestroyed (e.g. from the background), which encrypted the video,
            // released the player and took this holder out of the map: undo all three.
            if (!mSurfaceViewHolderMap.containsKey(this)) {
                initData();
                initPlayer(mVideoPath);
                mSurfaceViewHolderMap.put(this, mPosition);
            }
            // Rendering is attached to the surface that has just been created.
            mPlayer.setDisplay(surfaceHolder);
            // Any playing player in the map, this one included, is paused and its icon switched to
            // play, so a page whose surface appears never plays alongside another.
            Set<SurfaceViewHolder> keys = mSurfaceViewHolderMap.keySet();
            for (SurfaceViewHolder holder : keys) {
                if (holder.mPlayer.isPlaying()) {
                    holder.playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
                    holder.mPlayer.pause();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // do nothing
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            MMLog.d(TAG, "surfaceDestroyed ======");
            // The video is encrypted here because its player is released below; removing the
            // holder from the map is what makes surfaceCreated rebuild it.
            if (!CommonUtil.encryptFile(mVideoPath)) {
                MMLog.d(TAG, "surfaceDestroyed encrypt video error:" + mVideoPath);
            }
            mSurfaceViewHolderMap.remove(this);
            Set<SurfaceViewHolder> keys = mSurfaceViewHolderMap.keySet();
            for (SurfaceViewHolder holder : keys) {
                if (holder.mPlayer.isPlaying()) {
                    holder.playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
                    holder.mPlayer.pause();
                }
            }
            // Pending updates are removed before release so the handler never queries a released
            // player. surfaceCreated recreates the player if the surface comes back.
            mHandler.removeMessages(UPDATE_TIME);
            mHandler.removeMessages(HIDE_CONTROL);
            mPlayer.reset();
            mPlayer.release();
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            MMLog.d(TAG, "MediaPlayer onPrepared ======");
            // Labels and seek bar are filled from the prepared player's position and duration,
            // both in milliseconds.
            startTime.setText(formatLongToTimeStr(mediaPlayer.getCurrentPosition()));
            endTime.setText(formatLongToTimeStr(mediaPlayer.getDuration()));
            mProgressBar.setMax(mediaPlayer.getDuration());
            mProgressBar.setProgress(mediaPlayer.getCurrentPosition());
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            MMLog.d(TAG, "MediaPlayer onCompletion ======");
            // The play button is shown again so the user can restart after the end.
            playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
            playOrPauseIv.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            MMLog.d(TAG, "MediaPlayer error ======");
            // Returning false reports the error as unhandled, so MediaPlayer then calls
            // onCompletion, which resets the play button.
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            // do nothing
            return false;
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            // do nothing
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            // do nothing
        }

        /**
         * Pausing removes both pending messages so progress stops and the button stays visible.
         * Starting schedules the first progress tick at 500 ms and hides the button after 2000 ms.
         */
        private void play() {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mHandler.removeMessages(UPDATE_TIME);
                mHandler.removeMessages(HIDE_CONTROL);
                playOrPauseIv.setVisibility(View.VISIBLE);
                playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
            } else {
                mPlayer.start();
                mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 500);
                mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2 * 1000);
                playOrPauseIv.setImageResource(android.R.drawable.ic_media_pause);
            }
        }

        @Override
        public void onClick(View view) {
            // The surface is revealed and the cover hidden before toggling so the video frames are
            // visible.
            if (view.getId() == R.id.playOrPause) {
                videoSuf.setVisibility(View.VISIBLE);
                mCoverView.setVisibility(View.GONE);
                play();
            } else if (view.getId() == R.id.root_rl) {
                showControl();
            }
        }

        public static final int UPDATE_TIME = 1;
        public static final int HIDE_CONTROL = 2;
        /**
         * Field initializers run before the constructor body, so mHandler exists when the
         * constructor runs. The no-argument Handler binds to the looper of the thread creating the
         * holder. UPDATE_TIME reschedules itself every 500 ms until removed; HIDE_CONTROL fires
         * once.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UPDATE_TIME) {
                    updateTime();
                    mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 500);
                } else if (msg.what == HIDE_CONTROL) {
                    hideControl();
                }
            }
        };

        /**
         * Progress is in milliseconds, matching the seek bar maximum taken from the duration.
         */
        private void updateTime() {
            startTime.setText(formatLongToTimeStr(mPlayer.getCurrentPosition()));
            int currentPosition = mPlayer.getCurrentPosition();
            mProgressBar.setProgress(currentPosition);
        }

        /**
         * Only the play button is hidden; the control bar is not moved.
         */
        private void hideControl() {
            isShow = false;
            playOrPauseIv.setVisibility(View.INVISIBLE);
        }

        private void showControl() {
            // A tap while the controls are shown toggles playback; the first tap only shows them.
            if (isShow) {
                play();
            }
            isShow = true;
            // The hide timer is restarted so the controls stay 2 s after the latest tap, and an
            // immediate UPDATE_TIME refreshes the time at once.
            mHandler.removeMessages(HIDE_CONTROL);
            mHandler.sendEmptyMessage(UPDATE_TIME);
            mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2 * 1000);
            // translationY(0) returns the control bar to its laid-out position over 300 ms.
            controlLl.animate().setDuration(300)
                    .translationY(0);
            playOrPauseIv.setVisibility(View.VISIBLE);
        }

        // Formats milliseconds as mm:ss
        private String formatLongToTimeStr(int millis) {
            // Example: 125000 ms gives 125 s, minute 2 padded to "02:", remainder 5 padded to
            // "05", result "02:05".
            int second = millis / 1000;
            int minute = second / 60;
            String minuteStr;
            if (String.valueOf(minute).length() == 2) {
                minuteStr = minute + ":";
            } else {
                minuteStr = "0" + minute + ":";
            }
            second = second % 60;
            String secondStr;
            if (String.valueOf(second).length() == 2) {
                secondStr = second + "";
            } else {
                secondStr = "0" + second;
            }
            return minuteStr + secondStr;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // do nothing
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek bar value is in milliseconds and getFrameAtTime takes microseconds, hence
            // the multiplication by 1000L, done as long to avoid int overflow.
            int value = seekBar.getProgress();
            startTime.setText(formatLongToTimeStr(value));
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // The retriever reads the decrypted video file; a failure is logged and the cover
                // image is left unchanged.
                mmr.setDataSource(mVideoPath);
                Bitmap tempBitmap = mmr.getFrameAtTime(value * 1000L);
                mCoverView.setImageBitmap(tempBitmap);
            } catch (RuntimeException e) {
                MMLog.d(TAG, "Seek frame error:" + mVideoPath + ":" + e.getMessage());
            }
            try {
                // Release is in its own try so it runs even after a failed frame grab; its
                // IOException is rethrown unchecked.
                mmr.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The player seeks only after the preview frame is set, to the same millisecond
            // position.
            mPlayer.seekTo(value);
        }
    }
}
