/*
 * Plays a video whose file path and cover-image path arrive as intent extras, on a SurfaceView
 * with a play/pause button, time labels and a seek bar. onCreate runs decryptFile on both files,
 * shows the cover image and prepares one MediaPlayer synchronously. surfaceCreated attaches the
 * player's display and surfaceDestroyed calls encryptFile on the video, while onDestroy releases
 * the player and encrypts both files. play() toggles playback; while playing, a Handler posts
 * UPDATE_TIME every 500 ms to move the position label and seek bar, and HIDE_CONTROL after 2000 ms
 * hides the button. Releasing the seek bar shows the frame at that position in the cover view and
 * seeks the player there.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calderel.photovideoselector.ImagePicker;
import com.calderel.photovideoselector.util.CommonUtil;
import com.calderel.photovideoselector.util.MMLog;
import com.calderel.photovideoselector.util.Utils;
import com.calderel.util.ImageUtil;
import com.calderel.util.MLog;

import java.io.IOException;

public class VideoDisplayActivity extends Activity implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, View.OnClickListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "VideoDisplayActivity";
	private SurfaceView mVideoSuf;
	private MediaPlayer mPlayer;
	private ImageView mPlayOrPauseIv;
	private ImageView mCoverView;
	private String mVideoPath;
	private String mPhotoPath;
	/**
	 * Duration in milliseconds, read right after prepare; it stays 0 if setDataSource or prepare
	 * throws, which gives the seek bar a max of 0.
	 */
	private int mVideoLen;
	private RelativeLayout mRootViewRl;
	private LinearLayout mControll;
	/**
	 * True from showControl until HIDE_CONTROL fires; a tap on the root layout while it is true
	 * toggles playback instead of only showing the button.
	 */
	private boolean isShow = false;
	private TextView mStartTime;
	private TextView mEndTime;
	private SeekBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_display);
		mPlayOrPauseIv = findViewById(R.id.iv_display_playOrPause);
		mVideoSuf = findViewById(R.id.sf_display_surfaceView);
		mCoverView = findViewById(R.id.iv_display_coverView);
		mProgressBar = findViewById(R.id.pb_display_progress);
		mRootViewRl = findViewById(R.id.rl_display_rootRl);
		mControll = findViewById(R.id.ll_display_controll);
		mStartTime = findViewById(R.id.tv_display_start_time);
		mEndTime = findViewById(R.id.tv_display_end_time);

		mPhotoPath = getIntent().getStringExtra("video_first_pic_path");
		mVideoPath = getIntent().getStringExtra("video_path");

		// A failed decrypt is only logged, and loading goes on with the file as it is.
		if (!CommonUtil.decryptFile(mPhotoPath)) {
			MMLog.d(TAG, "SurfaceViewHolder decrypt image error:" + mPhotoPath);
		}
		DisplayMetrics dm = Utils.getScreenPix(this);
		// The cover is requested at full screen size in pixels.
		ImagePicker.getInstance().getImageLoader().displayImage(this,
				mPhotoPath, mCoverView, dm.widthPixels, dm.heightPixels);

		if (!CommonUtil.decryptFile(mVideoPath)) {
			MMLog.d(TAG, "Surface view decrypt video error:" + mVideoPath);
		}
		mVideoSuf.setZOrderOnTop(false);
		mVideoSuf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// surfaceCreated is delivered on the main thread after onCreate returns, so mPlayer is
		// already set when it runs.
		mVideoSuf.getHolder().addCallback(this);

		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		try {
			mPlayer.setDataSource(mVideoPath);
			mPlayer.prepare();
			mVideoLen = mPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPlayOrPauseIv.setOnClickListener(this);
		mRootViewRl.setOnClickListener(this);
		// The seek bar works in milliseconds, so its progress can be passed straight to seekTo.
		mProgressBar.setMax(mVideoLen);
		mProgressBar.setProgress(0);
		mProgressBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MMLog.d(TAG, "surfaceCreated ======");
		// The player has no video output until the surface exists. A surface that comes back finds
		// the video encrypted again by surfaceDestroyed, so it is decrypted while shown.
		if (!CommonUtil.decryptFile(mVideoPath)) {
			MMLog.d(TAG, "surfaceCreated decrypt video error:" + mVideoPath);
		}
		mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MMLog.d(TAG, "surfaceDestroyed ======");
		// The player is kept for a surface that comes back, and released in onDestroy.
		if (!CommonUtil.encryptFile(mVideoPath)) {
			MMLog.d(TAG, "surfaceDestroyed encrypt video error:" + mVideoPath);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		MMLog.d(TAG, "MediaPlayer onPrepared ======");
		// Both labels and the seek bar range are refreshed from the player, so they match the
		// prepared file even if mVideoLen was 0.
		mStartTime.setText(ImageUtil.formatTime(Long.valueOf(mp
				.getCurrentPosition())));
		mEndTime.setText(ImageUtil.formatTime(Long
				.valueOf(mp.getDuration())));
		mProgressBar.setMax(mp.getDuration());
		mProgressBar.setProgress(mp.getCurrentPosition());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		MMLog.d(TAG, "MediaPlayer onCompletion ======");
		mPlayOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
		mPlayOrPauseIv.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		MMLog.d(TAG, "MediaPlayer error ======");
		return false;
	}

	/**
	 * Toggles between pause and start; with no player it does nothing.
	 */
	private void play() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			// Removing both messages stops the 500 ms position loop and keeps the button from
			// being hidden while paused.
			mHandler.removeMessages(UPDATE_TIME);
			mHandler.removeMessages(HIDE_CONTROL);
			mPlayOrPauseIv.setVisibility(View.VISIBLE);
			mPlayOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
		} else {
			mPlayer.start();
			// The first tick comes 500 ms after start, and handleMessage reposts each following
			// one.
			mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 500);
			mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2000);
			mPlayOrPauseIv.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.iv_display_playOrPause) {
			// The first tap on the button swaps the still cover for the video surface before
			// playback toggles.
			mVideoSuf.setVisibility(View.VISIBLE);
			mCoverView.setVisibility(View.GONE);
			play();
		} else if (view.getId() == R.id.rl_display_rootRl) {
			showControl();
		}
	}

	/**
	 * Copies the player's current position, in milliseconds, to the start-time label and the seek
	 * bar.
	 */
	private void updateTime() {
		mStartTime.setText(ImageUtil.formatTime(Long.valueOf(mPlayer
				.getCurrentPosition())));
		int currentPosition = mPlayer.getCurrentPosition();
		mProgressBar.setProgress(currentPosition);
	}

	public static final int UPDATE_TIME = 1;
	public static final int HIDE_CONTROL = 2;
	/**
	 * Created during activity construction, so it runs its messages on the main thread where the
	 * views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TIME:
				updateTime();
				// The loop goes on until the message is removed in play or onDestroy.
				mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 500);
				break;
			case HIDE_CONTROL:
				hideControl();
				break;
			}
		}
	};

	private void hideControl() {
		isShow = false;
		mPlayOrPauseIv.setVisibility(View.INVISIBLE);
	}

	/**
	 * A first tap shows the button and schedules it to hide in 2000 ms; a second tap within that
	 * time sees isShow true and toggles playback as well.
	 */
	private void showControl() {
		if (isShow) {
			play();
		}
		isShow = true;
		mHandler.removeMessages(HIDE_CONTROL);
		mHandler.sendEmptyMessage(UPDATE_TIME);
		mHandler.sendEmptyMessageDelayed(HIDE_CONTROL, 2000);
		// Slides the control bar back to its laid-out position over 300 ms.
		mControll.animate().setDuration(300).translationY(0);
		mPlayOrPauseIv.setVisibility(View.VISIBLE);
	}

	/**
	 * Formats milliseconds as minutes and seconds padded to two digits: 125000 ms gives 125 s,
	 * then minute 2 and second 5, giving "02:05".
	 */
	private String formatLongToTimeStr(int millis) {
		String str = "";
		int totalSeconds = millis / 1000;
		int minute = totalSeconds / 60;
		int second = totalSeconds % 60;

		String strMinute;
		if (String.valueOf(minute).length() == 2) {
			strMinute = minute + ":";
		} else {
			strMinute = "0" + minute + ":";
		}
		str += strMinute;

		String strSecond;
		if (String.valueOf(second).length() == 2) {
			strSecond = second + "";
		} else {
			strSecond = "0" + second;
		}
		str += strSecond;
		return str;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			// Progress is a position in milliseconds, because the seek bar max is the duration.
			int progress = seekBar.getProgress();
			mStartTime.setText(ImageUtil.formatTime(Long
					.valueOf(progress)));
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(mVideoPath);
			// progress is in milliseconds, getFrameAtTime expects microseconds
			mCoverView.setImageBitmap(metaRetriever.getFrameAtTime(progress * 1000L));
			metaRetriever.release();
			// The player seeks only after the preview frame is set, so a retriever failure skips
			// the seek too.
			mPlayer.seekTo(progress);
		} catch (IOException | RuntimeException e) {
			// A file the retriever can't read (still encrypted, say) throws at setDataSource.
			e.printStackTrace();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending ticks are dropped before release so none reads the position of a released
		// player.
		mHandler.removeMessages(UPDATE_TIME);
		mHandler.removeMessages(HIDE_CONTROL);
		mPlayer.reset();
		mPlayer.release();
		// Both files are encrypted here; the video was also encrypted when its surface went away.
		if (!ImageUtil.encryptFile(mPhotoPath)) {
			MLog.d(TAG, "VideoDisplayActivity destroy, encrypt video first pic failed.");
		}
		if (!ImageUtil.encryptFile(mVideoPath)) {
			MLog.d(TAG, "VideoDisplayActivity destroy, encrypt video failed.");
		}
	}
}
