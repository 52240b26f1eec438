/*
 * Deletes leftover temporary share files. startMyService sends a command code in an intent extra.
 * onStartCommand schedules the photo or video share folder for cleanup seven minutes later on a
 * handler, and deleteShareTempFile removes only files whose leading name timestamp is older than
 * that same delay. START_STICKY lets the system recreate the service, and a recreation with a null
 * intent schedules nothing.
 */
package com.calderel.safebox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.calderel.util.FileUtil;
import com.calderel.util.MLog;

import java.io.File;

public class MainService extends Service {
	
	private static final String TAG = "MainService";
	
	/**
	 * 7 × 60 × 1000 = 420000 ms. The same value is both the delay and the age limit, so a file
	 * named with a time before the command was sent is past the limit when the job runs.
	 */
	public final static long delayToDeleteMills = 7 * 60 * 1000;
	
	public final static int COMMAND_NONE = 0;
	public final static int COMMAND_DELETE_SHARE_TEMP_PHOTO_FILE = 1;
	/**
	 * Evaluates to 2; the photo command is 1.
	 */
	public final static int COMMAND_DELETE_SHARE_TEMP_VIDEO_FILE = COMMAND_DELETE_SHARE_TEMP_PHOTO_FILE + 1;
	
	/**
	 * Intent extra key; a missing extra reads as COMMAND_NONE, which schedules nothing.
	 */
	public static String FIELD_COMMAND = "command";
	
	/**
	 * Created with the service on the main thread, so the delayed deletions also run on the main
	 * thread.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_STICKY;
		}
		
		int command = intent.getIntExtra(FIELD_COMMAND, COMMAND_NONE);
		MLog.d("onStartCommand, command is " + command);
		if (command == COMMAND_DELETE_SHARE_TEMP_PHOTO_FILE) {
			// Each command posts its own runnable, so repeated commands give repeated runs; a
			// later run lists only the files still present.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					deleteShareTempFile(FolderInfo.getDataStorageDir(mContext) + FolderInfo.SharePhotoFolderBasePath);
				}
			}, delayToDeleteMills);
			
		} else if (command == COMMAND_DELETE_SHARE_TEMP_VIDEO_FILE) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					deleteShareTempFile(FolderInfo.getDataStorageDir(mContext) + FolderInfo.ShareVideoFolderBasePath);
				}
			}, delayToDeleteMills);
			
		}

		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		MLog.d("MainService onDestroy");
	}
	
	// 删除分享路径下的没有删除的文件
	private void deleteShareTempFile(String shareTmpFileDir) {
		MLog.d("deleteShareTempFile");
		if (shareTmpFileDir == null || "".equals(shareTmpFileDir.trim())) {
			return;
		}
		
		MLog.d("deleteShareTempFile:" + shareTmpFileDir);
		
		File rootFile = new File(shareTmpFileDir);
		
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// deleted.
		File[] tmpFiles = rootFile.listFiles();
		if (tmpFiles == null) {
			return;
		}
		
		for (File tmpFile : tmpFiles) {
			String fileName = tmpFile.getName();
			
			if (fileName == null || "".equals(fileName.trim())) {
				continue;
			}
			
			// 文件名以创建时间的毫秒数开头
			int idx = fileName.indexOf(".");
			// idx > 0 skips names that start with a dot. For "123456789.jpg", idx is 9 and the
			// prefix "123456789" is read as the creation time in milliseconds.
			if (idx > 0 && idx < fileName.length()) {
				try {
					
					// A prefix that is not a number throws NumberFormatException; the catch below
					// skips that file.
					long fileNameCreateTime = Long.valueOf(fileName.substring(0, idx));
					if ((System.currentTimeMillis() - fileNameCreateTime) > delayToDeleteMills) {
						if (!FileUtil.deleteFile(tmpFile)) {
							MLog.d(TAG, "Delete file error:" + tmpFile.getAbsolutePath() );
						}
						// Logged even when the delete above failed.
						MLog.d(TAG, "Delete file:" + tmpFile.getAbsolutePath() );
					} else {
						MLog.d(TAG, "File is new, will not delete:" + tmpFile.getAbsolutePath() );
					}
					
				} catch (Exception e) {
					
				}
			}
			
		}
	}
	
	/**
	 * Starts or re-delivers to the service with the given command code in the FIELD_COMMAND extra.
	 */
	public static void startMyService(Context context, int command) {
		Intent intent = new Intent(context, MainService.class);
		intent.putExtra(FIELD_COMMAND, command);
		context.startService(intent);
	}

}
