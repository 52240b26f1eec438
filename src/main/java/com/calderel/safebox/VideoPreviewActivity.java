/*
 * Shows a video's cover image and, on a tap on the play icon, opens VideoDisplayActivity for the
 * video stored beside it. onCreate decrypts the cover file named in the intent and displays it,
 * and onDestroy encrypts it again. The video path is built from the cover's folder plus the name
 * FolderInfo derives from the cover path.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calderel.photovideoselector.ImagePicker;
import com.calderel.util.ImageUtil;
import com.calderel.util.MLog;

import java.io.File;

public class VideoPreviewActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "VideoPreviewActivity";

	private String mVideoFirstPicPath;
	private String mVideoPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_preview);
		ImageView videoCoverImg = findViewById(R.id.iv_preview_video_cover);
		ImageView videoPlayImg = findViewById(R.id.iv_preview_video_play);
		videoPlayImg.setOnClickListener(this);

		mVideoFirstPicPath = getIntent().getStringExtra("video_first_pic_path");
		// A failed decrypt is only logged; the image load is still tried.
		if (!ImageUtil.decryptFile(mVideoFirstPicPath)) {
			MLog.d(TAG, "Decrypt video first pic path failed.");
		}
		ImagePicker.getInstance().getImageLoader()
				.displayImage(this, mVideoFirstPicPath, videoCoverImg, 0, 0);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.iv_preview_video_play) {
			String videoName = FolderInfo.getVideoNameFromFirstPicPath(mVideoFirstPicPath);
			// A null or blank name stops here, so no display screen is opened.
			if (videoName == null || "".equals(videoName.trim())) {
				MLog.d(TAG, "videoName path is empty.");
				return;
			}
			File file = new File(mVideoFirstPicPath);
			String parentPath = file.getParent();
			// The video sits in the cover's folder: with parent "/x/y" and name "v" the path is
			// "/x/y/v".
			mVideoPath = parentPath + "/" + videoName;
			Intent intentDisplay = new Intent(this, VideoDisplayActivity.class);
			intentDisplay.putExtra("video_path",
					mVideoPath);
			intentDisplay.putExtra("video_first_pic_path",
					mVideoFirstPicPath);
			startActivity(intentDisplay);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!ImageUtil.encryptFile(mVideoFirstPicPath)) {
			MLog.d(TAG, "VideoPreviewActivity destroy, encrypt video first " +
					"pic path failed.");
		}
	}
}
