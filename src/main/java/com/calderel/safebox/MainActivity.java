/*
 * Main screen of the app: it resolves the default photo and video folder paths, makes sure default
 * and recycle-bin folders exist, then asks for the camera permission, and only after the grant
 * does it wire the buttons and allow the rate prompt. Taps open the folder lists or settings, or
 * launch the camera with a new file in the default folder. onActivityResult then encrypts the
 * capture, moves it under a name with an encrypted postfix, removes it from the media database,
 * writes a thumbnail for videos and opens the display screen. The pending capture path lives in
 * one field between the tap and the result, and the application-wide mFinalCount is raised before
 * each capture and lowered when its result arrives.
 */
package com.calderel.safebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calderel.photovideoselector.ImagePicker;
import com.calderel.util.FileUtil;
import com.calderel.util.ImageUtil;
import com.calderel.util.MLog;
import com.calderel.util.SharedPreferenceUtil;

import java.io.File;
import java.util.Stack;

public class MainActivity extends Activity {

    /**
     * Request codes let onActivityResult tell a photo result from a video result, and let
     * onRequestPermissionsResult pick out the camera request.
     */
    private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2222;
    private final static int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 3333;
    private final static int PERMISSION_CAMERA_REQUEST_CODE = 2359;
    // activity context
    public Context mContext;
    /**
     * These views are found in onCreate, but their click listeners are attached only in initMe, so
     * taps do nothing until the camera permission is granted.
     */
    private RelativeLayout rlSettingIcon;
    private RelativeLayout rlPhotoIcon;
    private RelativeLayout rlVideoIcon;
    private ImageView mPhotoCameraBtn;
    private ImageView mVideoCameraBtn;
    /**
     * Absolute path of the file handed to the camera, written by the capture click handlers and
     * read in onActivityResult; photo and video share this one field, so only the latest capture
     * is tracked.
     */
    public String mNewCapture_PhotoVideoPath_ForCamera;
    /**
     * Both folder paths are used as prefixes by plain string concatenation with file names, with
     * no separator added in this class.
     */
    public String mPhotoDefaultFolderPath ;
    public String mVideoDefaultFolderPath ;
    /**
     * Held so a new rate dialog replaces an old one and so onDestroy can dismiss it.
     */
    private AlertDialog mRateDialog = null;
    /**
     * Set only in permissionGranted; while false, onResume skips the rate prompt.
     */
    private boolean mIsPermissionsGranted = false;
    private AlertDialog mPermissionDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mContext = this;
        mPhotoDefaultFolderPath = FolderInfo.getDefaultFolderPath(this, Constants.FolderPageType.PHOTO);
        mVideoDefaultFolderPath = FolderInfo.getDefaultFolderPath(mContext, Constants.FolderPageType.VIDEO);

        rlPhotoIcon = findViewById(R.id.photo_button);
        rlVideoIcon = findViewById(R.id.video_button);
        rlSettingIcon = findViewById(R.id.setting_button);
        mPhotoCameraBtn = findViewById(R.id.photo_camera_btn);
        mVideoCameraBtn = findViewById(R.id.video_camera_btn);
        // Runs on every create, before the permission request, so the folders exist whatever the
        // permission outcome.
        createDefaultAndRecycleFolder();
        checkAndRequestPermissions();
    }

    /**
     * Called from permissionGranted, each call attaching fresh listeners that replace the previous
     * ones.
     */
    private void initMe() {
        // Init Folders info
        PrivateFoldersDisplayActivity.initFoldersInfo(mContext.getApplicationContext(), Constants.FolderPageType.PHOTO);
        PrivateFoldersDisplayActivity.initFoldersInfo(mContext.getApplicationContext(), Constants.FolderPageType.VIDEO);
        PrivateFoldersDisplayActivity.initImagePicker();

        rlPhotoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivatePhotoFolderPage();
            }
        });

        rlVideoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivateVideoFolderPage();
            }
        });

        rlSettingIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivateSettingPage();
            }
        });

        // Set photo camera capture button
        mPhotoCameraBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker imagePicker = ImagePicker.getInstance();
                // The output file sits in the default photo folder; a null result returns before
                // mFinalCount is raised, so the increment and the decrement in onActivityResult
                // stay paired.
                File mediaFile = ImageUtil.getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, mPhotoDefaultFolderPath,
                        FolderInfo.getImageId(0));
                if (mediaFile == null) {
                    // Media storage directory doesn't exist
                    return;
                }
                // Raised before the camera starts. The matching decrement is at the top of the
                // photo branch in onActivityResult.
                MainApplication.getInstance().mFinalCount++;
                imagePicker.takePictureVideo(MainActivity.this, mediaFile, MediaStore.ACTION_IMAGE_CAPTURE, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                // Set right after launching the camera; the result is delivered to
                // onActivityResult only after this handler returns, so the path is in place when
                // it is read.
                mNewCapture_PhotoVideoPath_ForCamera = mediaFile.getAbsolutePath();
            }
        });

        // Set video camera capture button
        mVideoCameraBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker imagePicker = ImagePicker.getInstance();
                // Same steps as the photo button, but the file goes to the default video folder
                // and the video request code is used.
                File mediaFile = ImageUtil.getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, mVideoDefaultFolderPath,
                        FolderInfo.getImageId(0));
                if (mediaFile == null) {
                    // Media storage directory doesn't exist
                    return;
                }
                // Raised before the camera starts. The matching decrement is at the top of the
                // video branch in onActivityResult.
                MainApplication.getInstance().mFinalCount++;
                imagePicker.takePictureVideo(MainActivity.this, mediaFile, MediaStore.ACTION_VIDEO_CAPTURE, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                mNewCapture_PhotoVideoPath_ForCamera = mediaFile.getAbsolutePath();
            }
        });
    }

    /**
     * The default and recycle-bin folders are created for both the photo and video types.
     */
    private void createDefaultAndRecycleFolder() {
        new UserInfo(mContext);
        // create default folder
        FolderInfo.createDefaultFolder(this, Constants.FolderPageType.PHOTO);
        FolderInfo.createDefaultFolder(this, Constants.FolderPageType.VIDEO);
        // create recycle bin
        FolderInfo.createRecycleBinFolder(this, Constants.FolderPageType.PHOTO);
        FolderInfo.createRecycleBinFolder(this, Constants.FolderPageType.VIDEO);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the permission result may not have arrived yet, so the rate prompt
        // is skipped until the grant has been recorded.
        if (!mIsPermissionsGranted) {
            return;
        }
        // Show rate app dialog, if need
        showRateDialogIfNeed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog windows are not left attached to a destroyed activity.
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
        if (mRateDialog != null) {
            mRateDialog.dismiss();
            mRateDialog = null;
        }
    }

    private void openPrivatePhotoFolderPage() {
        // Start folders display activity
        Intent intent = new Intent(this, PrivateFoldersDisplayActivity.class);
        // The folder type travels as the enum's toString value under the "folder_type" extra.
        intent.putExtra("folder_type", Constants.FolderPageType.PHOTO.toString());
        startActivity(intent);
    }

    private void openPrivateVideoFolderPage() {
        // Start folders display activity
        Intent intent = new Intent(this, PrivateFoldersDisplayActivity.class);
        intent.putExtra("folder_type", Constants.FolderPageType.VIDEO.toString());
        startActivity(intent);
    }

    /**
     * Opens the settings screen with no extras.
     */
    private void openPrivateSettingPage(){
        // Start setting activity
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    // Back key finishes every activity on the stack
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The size is read once before popping, so a stack of 3 entries is popped exactly 3 times;
        // returning true consumes the key so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Stack<Activity> actStack = MainApplication.getInstance().mActivityStack;
            int count = actStack.size();
            for (int i = 0; i < count; i++) {
                Activity act = actStack.pop();
                if (act != null) {
                    act.finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示app评分的dialog，在8/12/20次出现
     */
    private boolean showRateDialogIfNeed() {
        // Each resume after the grant counts as one chance while the prompt stays enabled.
        boolean isShow = false;
        if (SharedPreferenceUtil.getPromptRate(mContext)) {
            // The stored count is read and then saved as count + 1, so the value tested is the one
            // from before this call: a stored 8 shows the dialog and saves 9.
            int nChanceCount = SharedPreferenceUtil.getPromptRateChanceCount(mContext);
            SharedPreferenceUtil.setPromptRateChanceCount(mContext, nChanceCount + 1);
            // Once the tested count passes 20 (a stored 21), the prompt is turned off and this
            // method shows nothing again.
            if (nChanceCount > 20) {
                SharedPreferenceUtil.setPromptRate(mContext, false);
            } else if (nChanceCount == 8 || nChanceCount == 12 || nChanceCount == 20) {
                isShow = true;
                showRateDialog();
            }
        }
        return isShow;
    }

    private void showRateDialog() {
        // Any dialog still open is dismissed first, so at most one rate dialog is referenced at a
        // time.
        if (mRateDialog != null) {
            mRateDialog.dismiss();
            mRateDialog = null;
        }
        mRateDialog = new AlertDialog.Builder(MainActivity.this).create();
        mRateDialog.setCanceledOnTouchOutside(true);
        // The custom layout is set on the window after show(), so it replaces the content the
        // dialog created when shown.
        mRateDialog.show();

        Window window = mRateDialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //Gravity specifies where to place the center of the window within its container
        wmlp.gravity = Gravity.CENTER;
        // Dims the screen behind the dialog to 45 percent.
        wmlp.dimAmount = 0.45f;

        //Sets the wmlp for the windows
        window.setAttributes(wmlp);
        window.setContentView(R.layout.common_rate_5star_dialog);
        // A transparent window background leaves only the layout's own shape visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView img5Star = window.findViewById(R.id.rate_5star_img);
        // The five-star image and the OK button do the same thing: open the store page, close the
        // dialog and turn the prompt off for good.
        img5Star.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from starting the store page, for example when nothing handles
                    // the market URI, is swallowed, so the dialog still closes and the prompt is
                    // still turned off.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception ignored) {
                }
                mRateDialog.dismiss();
                mRateDialog = null;
                SharedPreferenceUtil.setPromptRate(mContext, false);
            }
        });

        Button btnRateOk = window.findViewById(R.id.rate_5star_dialog_ok_sure);
        btnRateOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception ignored) {
                }
                mRateDialog.dismiss();
                mRateDialog = null;
                SharedPreferenceUtil.setPromptRate(mContext, false);
            }
        });

        Button btnNoTh = window.findViewById(R.id.rate_5star_dialog_no_thanks);
        // "No thanks" only closes the dialog and leaves the prompt enabled, so later counts of 12
        // or 20 can show it again.
        btnNoTh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRateDialog.dismiss();
                mRateDialog = null;
            }
        });
    }


    //删除对应的文件
    private void deleteMyFile(String path) {
        // Null or blank paths, and paths with no file behind them, are ignored; a failed delete is
        // only logged.
        if (path == null || "".equals(path.trim())) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            boolean res = file.delete();
            if (!res) {
                MLog.d("Delete new capture file error:" + path);
            }
        }
    }

    //this method will deal with new file from camera,include rename and encrypt....
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Lowered before the result code is checked, so every photo result, successful or not,
            // balances the increment made in the click handler.
            MainApplication.getInstance().mFinalCount--;
            if (RESULT_OK == resultCode) {
                //get image file info
                String oriImgLegalDecryptPostfix = ImageUtil.getFileLegalDecryptPostfix(mNewCapture_PhotoVideoPath_ForCamera);
                if(oriImgLegalDecryptPostfix==null || "".equals(oriImgLegalDecryptPostfix.trim())) {
                    oriImgLegalDecryptPostfix = Constants.UnknownCaptureImgPostFix;
                }

                //encrypt the image
                //原始图片都需要先加密，再根据拍摄图片的实际类型重命名
                boolean isEncryted = ImageUtil.encryptFile(mNewCapture_PhotoVideoPath_ForCamera);
                if (!isEncryted) {
                    MLog.d("Encrypt new capture image error:" + mNewCapture_PhotoVideoPath_ForCamera);
                }

                // The map turns the plain postfix into its encrypted postfix; with no entry the
                // capture is deleted and no display screen opens.
                String encryptPostfix = Constants.getEncryptFilePostFixMap().get(oriImgLegalDecryptPostfix);
                if (encryptPostfix == null || "".equals(encryptPostfix.trim())) {
                    MLog.d("Can't find capture image encrypt pic postfix, even unknow.");
                    deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
                    return;
                }
                //get file full name and move to the default folder
                String name = new File(mNewCapture_PhotoVideoPath_ForCamera).getName();
                // The destination keeps the captured file's name passed through getFileFullName
                // with the encrypted postfix, placed in the default photo folder.
                String oriFileFullName = FolderInfo.getFileFullName(name, encryptPostfix);
                String destName = mPhotoDefaultFolderPath + oriFileFullName;
                boolean isRenamed = FileUtil.moveFile(mNewCapture_PhotoVideoPath_ForCamera, destName);

                // On a failed move both the source and the destination are deleted, so neither a
                // leftover capture nor a partial copy stays behind.
                if (!isRenamed) {
                    MLog.d("Rename capture image file error,src:" + mNewCapture_PhotoVideoPath_ForCamera
                            + "dist:" + destName);
                    deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
                    deleteMyFile(destName);
                    return;
                } else {
                    //delete ori images from system content database
                    String delImgs[] = new String[1];
                    delImgs[0] = mNewCapture_PhotoVideoPath_ForCamera;
                    // The media-database entry is removed by the original capture path, once the
                    // move has succeeded.
                    FolderInfo.deleteImageContentResolver(mContext.getApplicationContext(), delImgs);
                }

                //prepare to encrypt
                isEncryted = ImageUtil.encryptFile(destName);
                if (!isEncryted) {
                    MLog.d("Encrypt new capture image error:" + destName);
                }

                // Start photos display activity
                Intent intent = new Intent(this, PrivatePhotosDisplayActivity.class);
                intent.putExtra("folder_name", mContext.getString(R.string.photo));
                intent.putExtra("folder_type", Constants.FolderPageType.PHOTO.toString());
                startActivity(intent);
            } else if (resultCode == RESULT_CANCELED) {
                MLog.d("Capture Photo RESULT_CANCELED");
                //Delete ori files
                deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
            } else {
                MLog.d("Capture Photo RESULT_FAILED");
                //Delete ori files
                deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
            }
        } else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            // As in the photo branch, the count is lowered before the result code is checked.
            MainApplication.getInstance().mFinalCount--;
            if (RESULT_OK == resultCode) {
                //获取视频文件信息，处理成合法后缀
                String oriVideoLegalDecryptPostfix = ImageUtil.getFileLegalDecryptPostfix(mNewCapture_PhotoVideoPath_ForCamera);
                if(oriVideoLegalDecryptPostfix==null || "".equals(oriVideoLegalDecryptPostfix.trim())) {
                    oriVideoLegalDecryptPostfix = Constants.UnknownCaptureVideoPostFix;
                }

                //Produce thumb bitmap first
                Bitmap sourceBitmap = null;
                try {
                    sourceBitmap = ImageUtil.getImageFromVideoFirstFrame(mNewCapture_PhotoVideoPath_ForCamera,
                            160, 260);
                } catch (Exception ex) {
                    //may be the file has error, then exception is created.
                    deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
                    return;
                }

                //move files and rename, if can't, then delete the camera capture media
                //encrypt the video and image
                boolean isEncryted = ImageUtil.encryptFile(mNewCapture_PhotoVideoPath_ForCamera);
                if (!isEncryted) {
                    MLog.d("Encrypt new capture video error:" + mNewCapture_PhotoVideoPath_ForCamera);
                }

                // Same postfix lookup as for photos, with the unknown-video postfix as the
                // fallback.
                String encryptPostfix = Constants.getEncryptFilePostFixMap().get(oriVideoLegalDecryptPostfix);
                if (encryptPostfix == null || "".equals(encryptPostfix.trim())) {
                    MLog.d("Can't find capture image encrypt video postfix, even unknow.");
                    deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
                    return;
                }

                //get file full name and move to the default folder
                String name = new File(mNewCapture_PhotoVideoPath_ForCamera).getName();
                String oriFileFullName = FolderInfo.getFileFullName(name, encryptPostfix);
                String destName = mVideoDefaultFolderPath + oriFileFullName;
                boolean isRenamed = FileUtil.moveFile(mNewCapture_PhotoVideoPath_ForCamera, destName);
                // A failed move deletes both paths and stops before the media-database entry is
                // removed.
                if (!isRenamed) {
                    MLog.d("Rename capture video file error,src:" + mNewCapture_PhotoVideoPath_ForCamera
                            + "dist:" + destName);
                    deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
                    deleteMyFile(destName);
                    return;
                }

                //prepare to encrypt
                isEncryted = ImageUtil.encryptFile(destName);
                if (!isEncryted) {
                    MLog.d("Encrypt new capture video error:" + destName);
                }
                //delete ori video files from system database
                String delVideos[] = new String[1];
                delVideos[0] = mNewCapture_PhotoVideoPath_ForCamera;
                FolderInfo.deleteVideoContentResolver(mContext.getApplicationContext(), delVideos);

                //create the video thumb
                String picFullName = FolderInfo.getFileFullName(name, Constants.getEncryptFilePostFixMap().get(Constants.BitMap2PicFormat));
                String thumbImg = mVideoDefaultFolderPath + picFullName;
                boolean ret = ImageUtil.bitmap2File(sourceBitmap, thumbImg);

                // If the thumbnail file can't be written, the moved video is deleted, so no video
                // is kept without its thumbnail.
                if (!ret) {
                    //failed to create bitmap file, then delete the video file
                    MLog.d("Bitmap to file failed.");
                    deleteMyFile(destName);
                    return;
                }

                //先转成位图文件，然后再加密
                isEncryted = ImageUtil.encryptFile(thumbImg);
                if (!isEncryted) {
                    MLog.d("Encrypt new capture video image error:" + thumbImg);
                }

                // Start photos display activity
                Intent intent = new Intent(this, PrivatePhotosDisplayActivity.class);
                intent.putExtra("folder_name", mContext.getString(R.string.video));
                intent.putExtra("folder_type", Constants.FolderPageType.VIDEO.toString());
                startActivity(intent);
            } else {
                //Delete ori files
                deleteMyFile(mNewCapture_PhotoVideoPath_ForCamera);
            }
        }
    }

    public void checkAndRequestPermissions() {
        // Only the camera permission is checked; when it is missing the request is sent and the
        // outcome arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    PERMISSION_CAMERA_REQUEST_CODE);
            return;
        }
        // When already granted, initMe runs synchronously within onCreate.
        permissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial and leads to the settings dialog.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted();
            } else {
                showPermissionSettingDialog();
            }
        }
    }

    /**
     * The flag is set before initMe so later resumes can show the rate prompt.
     */
    private void permissionGranted() {
        mIsPermissionsGranted = true;
        initMe();
    }

    private void showPermissionSettingDialog() {
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
        mPermissionDialog = new AlertDialog.Builder(this).create();
        // The dialog can't be dismissed by an outside touch; both buttons close it and finish this
        // activity.
        mPermissionDialog.setCanceledOnTouchOutside(false);
        mPermissionDialog.show();

        Window window = mPermissionDialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //Gravity specifies where to place the center of the window within its container
        wmlp.gravity = Gravity.CENTER;
        wmlp.dimAmount = 0.45f;
        //Sets the wmlp for the windows
        window.setAttributes(wmlp);
        window.setContentView(R.layout.common_permissions_dialog);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView textBody = window.findViewById(R.id.text_body);
        textBody.setText(R.string.common_permissions_go_setting);

        Button okSure = window.findViewById(R.id.btn_permission_ok);
        okSure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPermissionDialog.dismiss();
                mPermissionDialog = null;
                // Opens the system app-details settings page for this package, where the
                // permission can be granted by hand, then finishes this activity.
                Intent intent = new Intent(android.provider.Settings
                        .ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                finish();
            }
        });
        Button cancel = window.findViewById(R.id.btn_permission_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog and finishes the activity without opening settings.
                mPermissionDialog.dismiss();
                mPermissionDialog = null;
                finish();
            }
        });
    }
}
