/*
 * Shows the contents of one private photo, video or recycle-bin folder in a grid and runs the file
 * operations on it: import from the gallery picker, camera capture, move, export, share, delete
 * and restore. onCreate resolves the folder from the intent's folder_name and folder_type extras,
 * builds its item lists and hands them to a PrivatePhotosAdapter, which also owns the selection
 * that every bulk action reads. Bulk actions go through FileWorkerTask, an AsyncTask that shows a
 * blocking progress dialog, dispatches on a FileAction name passed as its first argument, then
 * refreshes the count label and grid. Camera and move results come back through onActivityResult,
 * where captured files are encrypted, moved into the folder and recorded directly on the main
 * thread. A static instance stamp, set in onCreate and reset in onDestroy, lets tasks detect that
 * the activity they started from is gone.
 */
package com.calderel.safebox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.calderel.commonlib.utils.Utils;
import com.calderel.photovideoselector.ImagePicker;
import com.calderel.photovideoselector.bean.ImageItem;
import com.calderel.photovideoselector.ui.ImageGridActivity;
import com.calderel.photovideoselector.util.CommonUtil;
import com.calderel.safebox.Constants.FileAction;
import com.calderel.util.FileUtil;
import com.calderel.util.ImageUtil;
import com.calderel.util.MLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrivatePhotosDisplayActivity extends Activity {

    private static final String TAG="PhotosDisplayActivity";

    /**
     * Request codes keep the kinds of result apart in onActivityResult; the picker's result is
     * further gated on result code 1004.
     */
    private static final int IMAGE_PICKER_REQUEST_CODE = 100;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 300;
    private static final int MOVE_IMAGE_ACTIVITY_REQUEST_CODE = 400;

    private ImageView mIvBack;
    private ImageView mIvPrivatePhotosOperateCancel;
    private TextView mTvFolderName;
    private TextView mTvFolderSize;
    private ImageView mIvPrivatePhotosOperate;
    private ImageView mIvPrivatePhotosSelectAll;
    private GridView mGridView;
    private LinearLayout mLLBrowseBottom;
    private RelativeLayout mAddActions;
    private ImageView mFabTakePhotos;
    private ImageView mFabTakeVideos;
    private RelativeLayout mRlMovePhotos;
    private RelativeLayout mRlDeletePhotos;
    private RelativeLayout mRlRestorePhotos;

    private ImageView mIvPrivateFolderIcon;
    /**
     * Recycle-bin folder names for photos and videos, looked up once in onCreate and compared with
     * this folder's name to choose the icon and dialog titles.
     */
    String mRecycleBinPhotoFolderName;
    String mRecycleBinVideoFolderName;

    private Context mContext;

    private FolderInfo mPrivateFolderInfo;

    private AlertDialog.Builder mAlertDialogBuilder;
    private AlertDialog mAlertDialog;

    private ProgressDialog mProgressDialog;
    private PrivatePhotosAdapter mGridAdapter;

    /**
     * Tasks started from this instance. Each is added before it executes and removes itself in
     * onPostExecute, so a non-empty set in onDestroy means work is still running.
     */
    private Set<FileWorkerTask> mTaskCollection;

    /**
     * Picker result: replaced in onActivityResult, read by the import tasks on a worker thread and
     * cleared when an import finishes.
     */
    private List<ImageItem> mSelectedImageItems;
    /**
     * Paths of the decrypted temporary copies made by sharePictures; entries are only appended.
     */
    private List<String> mImagesShareList;

    /**
     * Absolute path of the file the camera writes to; set when a capture is launched and read when
     * its result arrives.
     */
    private String newCapturePicPath;

    /**
     * Set in onDestroy when tasks are still pending; a task that finishes its work while this is
     * true calls the adapter's encryptAllPhotos and resets it.
     */
    private boolean mShouldEncryptedAll = false;

    /**
     * Static, so shared by every instance and by tasks that outlive one: CURRENT holds the live
     * instance's stamp or -1 after onDestroy, START the stamp taken by the latest task's
     * onPreExecute. Their different starting values keep them from matching before any task has
     * run.
     */
    private static long CURRENT_ACTIVITY_INSTANCE_ID = -1;
    private static long START_TASK_ACTIVITY_INSTANCE_ID = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_photos_display);

        mContext = this;
        // Stamp this instance with its creation time; FileWorkerTask compares it with the stamp
        // recorded when it started.
        CURRENT_ACTIVITY_INSTANCE_ID = System.currentTimeMillis();

        // folder_type must be one of the FolderPageType names, since valueOf rejects a missing or
        // unknown one; an unknown folder yields null below.
        mPrivateFolderInfo = FolderInfo.getStaticFolderInfo(getIntent().getStringExtra("folder_name"), Constants.FolderPageType.valueOf(getIntent().getStringExtra("folder_type")));
        // Leaving here keeps the remaining fields null, which is why onDestroy checks them before
        // use.
        if(null==mPrivateFolderInfo){
            this.finish();
            return;
        }
        // Must run before updateGridView, which reads the lists this fills.
        mPrivateFolderInfo.buildAllImagePathAndItem();

        mTaskCollection = new HashSet<>();
        mSelectedImageItems = new ArrayList<>();
        mImagesShareList = new ArrayList<>();

        mShouldEncryptedAll = false;
        // Also clear the application-wide move flag, which an earlier instance's onDestroy may
        // have set.
        MainApplication.getInstance().mMoveTaskShouldEncryptAllPhotos = false;

        mIvBack = findViewById(R.id.iv_photos_back);
        mIvPrivateFolderIcon = findViewById(R.id.iv_folder_icon);
        mRecycleBinPhotoFolderName = FolderInfo.getRecycleBinFolderName(Constants.FolderPageType.PHOTO);
        mRecycleBinVideoFolderName = FolderInfo.getRecycleBinFolderName(Constants.FolderPageType.VIDEO);
        // The icon follows the folder type, or for recycle-bin folders the matching recycle-bin
        // name; any other folder keeps the layout's default icon.
        if(Constants.FolderPageType.PHOTO == mPrivateFolderInfo.getFolderType()
                || mPrivateFolderInfo.getName().equals(mRecycleBinPhotoFolderName)) {
            mIvPrivateFolderIcon.setImageResource(R.drawable.main_tab_photo);
        }else if(Constants.FolderPageType.VIDEO == mPrivateFolderInfo.getFolderType()
                || mPrivateFolderInfo.getName().equals(mRecycleBinVideoFolderName)){
            mIvPrivateFolderIcon.setImageResource(R.drawable.main_tab_video);
        }
        mIvPrivatePhotosOperateCancel = findViewById(R.id.iv_private_photos_operate_cancel);
        mTvFolderName = findViewById(R.id.tv_folder_name);
        mTvFolderName.setText(mPrivateFolderInfo.getName());
        mTvFolderSize = findViewById(R.id.tv_folder_size);
        setTvFolderSize(mPrivateFolderInfo.getPhotosNum());
        mIvPrivatePhotosOperate = findViewById(R.id.iv_private_photos_operate);
        mIvPrivatePhotosSelectAll = findViewById(R.id.iv_private_photos_select_all);
        mGridView = findViewById(R.id.gv_private_photos);
        mLLBrowseBottom = findViewById(R.id.browse_bottom_layout);

        mAddActions = findViewById(R.id.rl_add_actions);
        mFabTakePhotos = findViewById(R.id.fab_take_photos);
        mFabTakeVideos = findViewById(R.id.fab_take_videos);

        mRlMovePhotos = findViewById(R.id.rl_move_photos);
        mRlDeletePhotos = findViewById(R.id.rl_delete_photos);
        mRlRestorePhotos = findViewById(R.id.rl_restore_photos);

        // One builder is shared by the export, delete and restore dialogs, which each set title,
        // message and view before showing, so nothing carries over between them.
        mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setTitle(null);
        mAlertDialogBuilder.setMessage(null);
        mAlertDialogBuilder.setView(null);
        mAlertDialogBuilder.setCancelable(true);

        // Recycle-bin folders only offer restore and delete, so the add, move, export and share
        // actions are hidden and restore is shown.
        if(Constants.FolderPageType.SETTING == mPrivateFolderInfo.getFolderType()){
            //show restore at bottom
            mAddActions.setVisibility(View.GONE);
            mRlMovePhotos.setVisibility(View.GONE);
            findViewById(R.id.rl_export_photos).setVisibility(View.GONE);
            findViewById(R.id.rl_share_photos).setVisibility(View.GONE);
            mRlRestorePhotos.setVisibility(View.VISIBLE);

            // Replace the raw recycle-bin folder name in the header with a localized label,
            // matching the name without regard to case.
            if(mPrivateFolderInfo.getName().equalsIgnoreCase("FFRecycleBinPhoto")){
                String folderName = getString(R.string.recycle_bin) + " - " + getString(R.string.photo);
                mTvFolderName.setText(folderName);
            }else if(mPrivateFolderInfo.getName().equalsIgnoreCase("FFRecycleBinVideo")){
                String folderName = getString(R.string.recycle_bin) + " - " + getString(R.string.video);
                mTvFolderName.setText(folderName);
            }
        }
        // The camera button for the folder type is shown and the other hidden; SETTING folders
        // change neither here.
        if(Constants.FolderPageType.VIDEO == mPrivateFolderInfo.getFolderType()){
            //show take video action button
            mFabTakePhotos.setVisibility(View.GONE);
            mFabTakeVideos.setVisibility(View.VISIBLE);
        }else if(Constants.FolderPageType.PHOTO == mPrivateFolderInfo.getFolderType()){
            //show take photo action button
            mFabTakePhotos.setVisibility(View.VISIBLE);
            mFabTakeVideos.setVisibility(View.GONE);
        }

        // Listeners are wired before the adapter exists; they only read mGridAdapter when clicked.
        bottomButtonSetting();
        setBackClickAction();
        setPrivatePhotosOperateClickAction();
        setPrivatePhotosSelectAllClickAction();
        setPrivatePhotosOperateCancelClickAction();
        setMovePhotosClickAction();
        setDeletePhotosClickAction();

        // The adapter starts with empty lists and is filled by updateGridView right after.
        mGridAdapter = new PrivatePhotosAdapter(this, this, mPrivateFolderInfo.getName(), mPrivateFolderInfo.getFolderType(), mGridView, new ArrayList<String>(), new ArrayList<ImageItem>());
        mGridView.setAdapter(mGridAdapter);
        updateGridView();

        // Created last; FileWorkerTask.onPreExecute shows it and onPostExecute dismisses it.
        initProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1004 comes from the picker. PHOTO folders import the picked items as images
        // and VIDEO folders as videos, on the thread pool; other folder types ignore them.
        if (resultCode == 1004) {
            if (data != null && requestCode == IMAGE_PICKER_REQUEST_CODE) {
                // The picked list replaces the field, so the import task reads exactly these
                // items.
                mSelectedImageItems = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");

                if (mSelectedImageItems == null || mSelectedImageItems.size() == 0) {
                    return;
                }

                if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO){
                    FileWorkerTask task = new FileWorkerTask();
                    // Added before executing so onDestroy counts it as pending even before
                    // doInBackground starts.
                    mTaskCollection.add(task);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.FileAction.IMPORT_IMAGES.toString());
                }else if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO){
                    FileWorkerTask task = new FileWorkerTask();
                    mTaskCollection.add(task);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.FileAction.IMPORT_VIDEOS.toString());
                }
            }
        } else if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){
            // Balances the increment made when the capture was launched, whatever the result.
            MainApplication.getInstance().mFinalCount--;
            // Captured photo: fix its extension, encrypt it, move it into the folder under the
            // encrypted extension, drop its MediaStore row and record it. An encryption failure is
            // only logged and the flow goes on; a missing encrypted extension or a failed move
            // aborts and deletes the files involved.
            if (RESULT_OK == resultCode) {
                // An empty or unrecognized extension falls back to the unknown-capture one, so the
                // lookup below still has a key.
                String legalDecryptPostfix = ImageUtil.getFileLegalDecryptPostfix(newCapturePicPath);
                if(legalDecryptPostfix==null||"".equals(legalDecryptPostfix.trim())){
                    //not pic format
                    legalDecryptPostfix=Constants.UnknownCaptureImgPostFix;
                }

                if(!ImageUtil.encryptFile(newCapturePicPath)){
                    MLog.d(TAG, "Encrypt new capture image error:"+newCapturePicPath);
                }

                // Maps the plain extension to its encrypted counterpart; a null or blank entry
                // aborts and removes the capture.
                String encryptedPostfix = Constants.getEncryptFilePostFixMap().get(legalDecryptPostfix);
                if(encryptedPostfix==null||"".equals(encryptedPostfix.trim())){
                    MLog.d(TAG, "Can't find capture image encrypt pic postfix, even unknow.");

                    deleteNewCaptureFile(newCapturePicPath);
                    return;
                }

                // The target is the folder path joined with the capture's file name rebuilt by
                // getFileFullName around the encrypted extension.
                String distImagePath = mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(new File(newCapturePicPath).getName(), encryptedPostfix);

                if(!FileUtil.moveFile(newCapturePicPath, distImagePath)){
                    MLog.d(TAG, "Rename capture image file error,src:" + newCapturePicPath + "dist:" + distImagePath);

                    deleteNewCaptureFile(newCapturePicPath);
                    // On a failed move both the source and a possibly partial target are removed,
                    // so nothing half-imported stays behind.
                    deleteNewCaptureFile(distImagePath);

                    return;
                }else{
                    //delete original resource
                    FolderInfo.deleteImageContentResolver(mContext.getApplicationContext(), new String[]{newCapturePicPath});
                }

                if(!ImageUtil.encryptFile(distImagePath)){
                    MLog.d(TAG, "Encrypt new capture image error:"+distImagePath);
                }

                // The metadata names the photo as if it sat in the system camera folder: "IMG_",
                // an eight-digit date, an underscore and a six-digit time, with the plain
                // extension. No file is written at that path here.
                String timeStamp = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String systemCameraPath = FolderInfo.SystemCameraPath + FolderInfo.getFileFullName(timeStamp, legalDecryptPostfix);
                ImageMetaData metaData = new ImageMetaData(systemCameraPath);

                // Recorded as a PHOTO with the last flag true, while the bulk import passes false;
                // the stored count is updated before the label reads it.
                mPrivateFolderInfo.addOneLatestPhoto(distImagePath, metaData, Constants.FolderPageType.PHOTO, true);
                mPrivateFolderInfo.updatePhotoNumSP();

                updateGridView();
                setTvFolderSize(mPrivateFolderInfo.getPhotosNum());

                // Confirms to the user that the capture is now in the private folder.
                openTakePhotosFinishedDialog();
            } else if (RESULT_CANCELED == resultCode) {
                // A cancelled or failed capture may still leave a file at the capture path, which
                // is removed.
                MLog.d(TAG, "Capture Photo RESULT_CANCELED");

                deleteNewCaptureFile(newCapturePicPath);
            } else {
                MLog.d(TAG, "Capture Photo RESULT_FAILED");

                deleteNewCaptureFile(newCapturePicPath);
            }
        } else if(requestCode==CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE){
            MainApplication.getInstance().mFinalCount--;
            // Captured video: the same steps as a photo, plus a 160 by 260 first-frame thumbnail
            // written and encrypted next to the video, which is the path the grid lists.
            if (RESULT_OK == resultCode) {
                String legalDecryptPostfix = ImageUtil.getFileLegalDecryptPostfix(newCapturePicPath);
                if(legalDecryptPostfix==null||"".equals(legalDecryptPostfix.trim())){
                    //not video format
                    legalDecryptPostfix=Constants.UnknownCaptureVideoPostFix;
                }

                Bitmap firstFrameBitmap;
                try {
                    // The frame is read before encryptFile runs on this path, while the video is
                    // still in its captured form; a read failure deletes the capture and stops.
                    firstFrameBitmap = ImageUtil.getImageFromVideoFirstFrame(newCapturePicPath, 160, 260);
                }catch (Exception e){
                    //can't load video to get first frame, maybe damaged.
                    deleteNewCaptureFile(newCapturePicPath);
                    return;
                }

                if(!ImageUtil.encryptFile(newCapturePicPath)){
                    MLog.d(TAG, "Encrypt new capture video error:"+newCapturePicPath);
                }

                String encryptedPostfix = Constants.getEncryptFilePostFixMap().get(legalDecryptPostfix);
                if(encryptedPostfix==null||"".equals(encryptedPostfix.trim())){
                    MLog.d(TAG, "Can't find capture image encrypt video postfix, even unknow.");

                    deleteNewCaptureFile(newCapturePicPath);
                    return;
                }

                // The original name is reused for both the video and its thumbnail, which is how
                // sharePictures later finds the video from a thumbnail path.
                String videoOriginalName = new File(newCapturePicPath).getName();
                String distImagePath = mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(videoOriginalName, encryptedPostfix);

                if(!FileUtil.moveFile(newCapturePicPath, distImagePath)){
                    MLog.d(TAG, "Rename capture video file error,src:" + newCapturePicPath + "dist:" + distImagePath);

                    deleteNewCaptureFile(newCapturePicPath);
                    deleteNewCaptureFile(distImagePath);

                    return;
                }

                if(!ImageUtil.encryptFile(distImagePath)){
                    MLog.d(TAG, "Encrypt new capture video error:"+newCapturePicPath);
                }

                //delete original resource
                FolderInfo.deleteVideoContentResolver(mContext.getApplicationContext(), new String[]{newCapturePicPath});

                // Thumbnail path: the same base name with the extension mapped from
                // BitMap2PicFormat.
                String videoFirstBitmapPath = mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(videoOriginalName, Constants.getEncryptFilePostFixMap().get(Constants.BitMap2PicFormat));
                if(!ImageUtil.bitmap2File(firstFrameBitmap, videoFirstBitmapPath)){
                    MLog.d(TAG, "Bitmap to file failed.");

                    // If the thumbnail cannot be written, the moved video is deleted, so no video
                    // without a thumbnail stays in the folder.
                    deleteNewCaptureFile(distImagePath);
                    return;
                }

                if(!ImageUtil.encryptFile(videoFirstBitmapPath)){
                    MLog.d(TAG, "Encrypt new capture video image error:"+videoFirstBitmapPath);
                }

                String timeStamp = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // The metadata records a timestamp-named picture path in the camera folder and, as
                // its source, the original video name in that folder with the plain extension.
                String systemCapturePicPath = FolderInfo.SystemCameraPath + FolderInfo.getFileFullName(timeStamp, Constants.BitMap2PicFormat);
                String systemCaptureVideoPath = FolderInfo.SystemCameraPath + FolderInfo.getFileFullName(videoOriginalName, legalDecryptPostfix);
                ImageMetaData metaData = new ImageMetaData(systemCapturePicPath);
                metaData.setSrcVideoPath(systemCaptureVideoPath);

                // Recorded by its thumbnail path under type VIDEO.
                mPrivateFolderInfo.addOneLatestPhoto(videoFirstBitmapPath, metaData, Constants.FolderPageType.VIDEO, true);
                mPrivateFolderInfo.updatePhotoNumSP();

                updateGridView();
                setTvFolderSize(mPrivateFolderInfo.getPhotosNum());

                openTakePhotosFinishedDialog();
            } else {
                // Any non-OK result removes whatever the camera left at the capture path.
                deleteNewCaptureFile(newCapturePicPath);
            }
        } else if(MOVE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode){
            // The move screen returns the paths it moved; the grid is reloaded from folder info
            // and only those paths are deselected.
            if (RESULT_OK == resultCode) {
                // Relies on data and its extras being present on RESULT_OK.
                List<String> successMoveImages = data.getExtras().getStringArrayList("success_move_imgs_path");

                updateGridView();
                mGridAdapter.clearSelectedImages(successMoveImages);
                setTvFolderSize(mPrivateFolderInfo.getPhotosNum());
            } else {
                MLog.d(TAG, "Move Photo RESULT_FAILED");
            }
        }
    }

    /**
     * Best-effort removal: null, blank and missing paths are ignored and a failed delete is only
     * logged, so callers can pass paths that may never have been created.
     */
    private void deleteNewCaptureFile(String pictureFullPath){
        if(null == pictureFullPath || "".equals(pictureFullPath.trim())){
            return;
        }
        File file = new File(pictureFullPath);
        if(file.exists()){
            if(!file.delete()){
                MLog.d(TAG, "Delete new capture file error:"+pictureFullPath);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //keep the adapter alive while tasks are still running
        if( (null == this.mTaskCollection || this.mTaskCollection.size() == 0 )
                && (null == MainApplication.getInstance().mMoveTaskCollection || MainApplication.getInstance().mMoveTaskCollection.size() == 0)){
            if(null != mGridAdapter) {
                mGridAdapter.destroy();
            }
        }
        // Pending tasks are told to encrypt all photos once their work ends; doInBackground checks
        // this flag after its action.
        if(null != mTaskCollection && mTaskCollection.size() > 0){
            this.mShouldEncryptedAll = true;
        }else{
            this.mShouldEncryptedAll = false;
        }

        // The same decision for move tasks, kept on the application so it outlives this instance.
        if(null != MainApplication.getInstance().mMoveTaskCollection && MainApplication.getInstance().mMoveTaskCollection.size() > 0){
            MainApplication.getInstance().mMoveTaskShouldEncryptAllPhotos = true;
        }else{
            MainApplication.getInstance().mMoveTaskShouldEncryptAllPhotos = false;
        }

        // Dialogs are dismissed and dropped before the window goes away; a task finishing later
        // also skips them because of the stamp reset below.
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
            mAlertDialog=null;
        }

        // Runs even when onCreate left early.
        deleteVideoThumbTempFolder();

        // From here on, stamps recorded by running tasks no longer match, so their onPostExecute
        // skips all UI work.
        CURRENT_ACTIVITY_INSTANCE_ID = -1;

        MLog.d("PrivatePhotosDisplayActivity onDestroy()");
    }

    /**
     * Deletes the picker library's video thumbnail folder together with its files.
     */
    private void deleteVideoThumbTempFolder(){
        String srcPath = CommonUtil.VideoThumbFolderBasePath;
        com.calderel.util.CommonUtil.deleteDirWithFile(new File(srcPath));
    }

    /**
     * Hands the adapter the folder's current path and item lists; called after every change to
     * folder info.
     */
    private void updateGridView() {
        mGridAdapter.refreshData(mPrivateFolderInfo.getAllImagePathList(), mPrivateFolderInfo.getAllImageItemList());
    }

    /**
     * Wires the add, export, share and restore actions. Each bulk action first reads the adapter's
     * selection and shows a toast instead when it is null or empty.
     */
    private void bottomButtonSetting() {
        //add actions
        findViewById(R.id.fab_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrivatePhotosDisplayActivity.this, ImageGridActivity.class);
                // The picker is asked for videos only in VIDEO folders; its result returns under
                // IMAGE_PICKER_REQUEST_CODE.
                intent.putExtra("extra_pick_video", Constants.FolderPageType.VIDEO == mPrivateFolderInfo.getFolderType());
                startActivityForResult(intent, IMAGE_PICKER_REQUEST_CODE);
            }
        });
        mFabTakePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Constants.FolderPageType.PHOTO == mPrivateFolderInfo.getFolderType()){
                    //take new photo
                    ImagePicker imagePicker = ImagePicker.getInstance();

                    // The target file is created inside the private folder with image id 0; a null
                    // file launches no capture and leaves the counter unchanged.
                    File photoPictureFile = ImageUtil.getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, mPrivateFolderInfo.getFolderPath(), FolderInfo.getImageId(0));
                    if (photoPictureFile == null) {
                        return;
                    }

                    // Incremented just before launching; onActivityResult decrements it for this
                    // request code.
                    MainApplication.getInstance().mFinalCount++;
                    imagePicker.takePictureVideo(PrivatePhotosDisplayActivity.this, photoPictureFile, MediaStore.ACTION_IMAGE_CAPTURE, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    // Setting the path after the launch call still precedes the result, which is
                    // delivered later on this same main thread.
                    newCapturePicPath = photoPictureFile.getAbsolutePath();
                }
            }
        });
        mFabTakeVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Constants.FolderPageType.VIDEO == mPrivateFolderInfo.getFolderType()){
                    //take new video
                    ImagePicker imagePicker = ImagePicker.getInstance();

                    // Same as the photo button, with the video media type and the video request
                    // code.
                    File videoPictureFile = ImageUtil.getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, mPrivateFolderInfo.getFolderPath(), FolderInfo.getImageId(0));
                    if (videoPictureFile == null) {
                        return;
                    }

                    MainApplication.getInstance().mFinalCount++;
                    imagePicker.takePictureVideo(PrivatePhotosDisplayActivity.this, videoPictureFile, MediaStore.ACTION_VIDEO_CAPTURE, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                    newCapturePicPath = videoPictureFile.getAbsolutePath();
                }
            }
        });

        //export
        findViewById(R.id.rl_export_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> selectedImages = mGridAdapter.getSelectedImages();
                if (selectedImages == null || selectedImages.size()==0) {
                    com.calderel.util.CommonUtil.showToast(mContext, getString(R.string.no_selected_files));
                }else{
                    openExportImagesAlertDialog(selectedImages);
                }
            }
        });

        //share
        findViewById(R.id.rl_share_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> selectedImages = mGridAdapter.getSelectedImages();
                if (selectedImages == null || selectedImages.size()==0) {
                    com.calderel.util.CommonUtil.showToast(mContext, getString(R.string.no_selected_files));
                }else{
                    sharePictures(mContext, selectedImages);
                }
            }
        });

        //restore
        mRlRestorePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> selectedImages = mGridAdapter.getSelectedImages();
                if (selectedImages == null || selectedImages.size()==0) {
                    com.calderel.util.CommonUtil.showToast(mContext, getString(R.string.no_selected_files));
                }else{
                    openRestoreImagesAlertDialog();
                }
            }
        });
    }

    private void setBackClickAction() {
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
    }

    /**
     * Enters selection mode: hides the camera buttons, shows the bottom action bar and turns on
     * the adapter's checkboxes. Select-all appears only in SETTING folders.
     */
    private void setPrivatePhotosOperateClickAction() {
        mIvPrivatePhotosOperate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.SETTING){
                    mIvPrivatePhotosSelectAll.setVisibility(View.VISIBLE);
                }

                mIvPrivatePhotosOperate.setVisibility(View.GONE);
                mIvPrivatePhotosOperateCancel.setVisibility(View.VISIBLE);

                mFabTakePhotos.setVisibility(View.GONE);
                mFabTakeVideos.setVisibility(View.GONE);

                mLLBrowseBottom.setVisibility(View.VISIBLE);

                mGridAdapter.mShowCheckbox = true;
                mGridAdapter.mShowPhotoView = true;
                // refreshData with no arguments redraws the grid with the flags just set.
                mGridAdapter.refreshData();
            }
        });
    }

    /**
     * Sets the checkbox flags too, so select-all works from any state, then selects every item.
     */
    private void setPrivatePhotosSelectAllClickAction() {
        mIvPrivatePhotosSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //change status to show checkbox
                mGridAdapter.mShowCheckbox = true;
                mGridAdapter.mShowPhotoView = true;
                //select all
                mGridAdapter.selectAll();
                mGridAdapter.refreshData();
            }
        });
    }

    /**
     * Leaves selection mode, restoring the camera button for the folder type and clearing the
     * adapter's selection directly through mSelectedView.
     */
    private void setPrivatePhotosOperateCancelClickAction() {
        mIvPrivatePhotosOperateCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.SETTING){
                    mIvPrivatePhotosSelectAll.setVisibility(View.GONE);
                }

                mIvPrivatePhotosOperate.setVisibility(View.VISIBLE);
                mIvPrivatePhotosOperateCancel.setVisibility(View.GONE);

                if(Constants.FolderPageType.PHOTO == mPrivateFolderInfo.getFolderType()){
                    mFabTakePhotos.setVisibility(View.VISIBLE);
                }else if(Constants.FolderPageType.VIDEO == mPrivateFolderInfo.getFolderType()){
                    mFabTakeVideos.setVisibility(View.VISIBLE);
                }
                mLLBrowseBottom.setVisibility(View.GONE);
                //change status to hide checkbox
                mGridAdapter.mShowCheckbox = false;
                mGridAdapter.mShowPhotoView = true;
                //clear selected
                mGridAdapter.mSelectedView.clear();
                mGridAdapter.refreshData();
            }
        });
    }

    private void setMovePhotosClickAction() {
        mRlMovePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> selectedImages = mGridAdapter.getSelectedImages();
                if (selectedImages == null || selectedImages.size()==0) {
                    com.calderel.util.CommonUtil.showToast(mContext, getString(R.string.no_selected_files));
                }else{
                    // Moving needs another folder of the same type; the loop stops at the first
                    // folder that is not this one, and if none is found a toast is shown and the
                    // move screen is not opened.
                    List<FolderInfo> folders = MainApplication.getInstance().getFolderInfo(mPrivateFolderInfo.getFolderType());
                    boolean noOtherFolders = true;
                    for (FolderInfo folderInfo :
                            folders) {
                        if (folderInfo.getName() != mPrivateFolderInfo.getName()) {
                            noOtherFolders = false;
                            break;
                        }
                    }
                    if (noOtherFolders) {
                        com.calderel.util.CommonUtil.showToast(mContext, getString(R.string.no_other_folders));
                        return;
                    }

                    //goto move activity
                    Intent intent = new Intent(PrivatePhotosDisplayActivity.this, MoveToActivity.class);
                    // MoveToActivity receives the same folder_name and folder_type extras as this
                    // screen plus the selected paths; the cast requires getSelectedImages to
                    // return an ArrayList.
                    intent.putExtra("folder_name", mPrivateFolderInfo.getName());
                    intent.putExtra("folder_type", mPrivateFolderInfo.getFolderType().toString());
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("selected_imgs_path", (ArrayList<String>) mGridAdapter.getSelectedImages());
                    intent.putExtras(bundle);
                    // The result is handled under MOVE_IMAGE_ACTIVITY_REQUEST_CODE in
                    // onActivityResult.
                    PrivatePhotosDisplayActivity.this.startActivityForResult(intent, MOVE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Makes a decrypted copy of each selected item in a share folder under the app's data storage
     * directory and shares those copies through the system chooser. Selected paths are thumbnails;
     * in VIDEO folders the video with the same name is copied instead. An item whose copy throws
     * is skipped, while a failed decryption is only logged and the copy is still shared.
     */
    private void sharePictures(Context context, List<String> shareImgsPath){
        ArrayList<Uri> files = new ArrayList<Uri>();
        for(String shareImgPath : shareImgsPath){

            // Null or empty paths are skipped.
            if(null==shareImgPath||"".equals(shareImgPath)){
                continue;
            }
            if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO) {
                // Creates the photo share folder on first use; a failed mkdirs is only logged.
                if (!new File(FolderInfo.getDataStorageDir(context) + FolderInfo.SharePhotoFolderBasePath).exists()) {
                    if (!new File(FolderInfo.getDataStorageDir(context) + FolderInfo.SharePhotoFolderBasePath).mkdirs()) {
                        MLog.d(TAG, "Mkdir for share photo error:SharePhoto/");
                    }
                }

                File encryptedFile = new File(shareImgPath);
                // The copy is named after the current epoch milliseconds, a dot and the stored
                // name, so repeated shares of one item get distinct names, e.g. stored file
                // photo.x copied at time T becomes T.photo.x.
                String shareImagesPathDestPath = FolderInfo.getDataStorageDir(context) + FolderInfo.SharePhotoFolderBasePath + (new Date().getTime() + "." + encryptedFile.getName());
                try {
                    // Decryption works on the copy in place, so the stored file stays encrypted.
                    FileUtil.copyFileUsingFileChannels(encryptedFile, new File(shareImagesPathDestPath));
                    //decryptFile
                    if (!ImageUtil.decryptFile(shareImagesPathDestPath)) {
                        MLog.d(TAG, "Decrypt file to share error:" + shareImagesPathDestPath);
                    }

                    mImagesShareList.add(shareImagesPathDestPath);
                }catch(Exception e){
                    MLog.d(TAG, "Decode image to share error:"+shareImgPath);
                    continue;
                }
                files.add(Utils.getFileUri(context, new File(shareImagesPathDestPath)));
            }
            if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO){
                if (!new File(FolderInfo.getDataStorageDir(context) + FolderInfo.ShareVideoFolderBasePath).exists()) {
                    if (!new File(FolderInfo.getDataStorageDir(context) + FolderInfo.ShareVideoFolderBasePath).mkdirs()) {
                        MLog.d(TAG, "Mkdir for share video error:ShareVideo/");
                    }
                }

                // Maps the thumbnail path to the video's file name; an empty result skips the
                // item.
                String videoName = FolderInfo.getVideoNameFromFirstPicPath(new File(shareImgPath).getAbsolutePath());

                if(videoName == null || "".equals(videoName))
                {
                    continue;
                }
                // The video is looked up in the same private folder as its thumbnail.
                String videoPath=mPrivateFolderInfo.getFolderPath()+videoName;

                File encryptedFile = new File(videoPath);
                String shareImagesPathDestPath = FolderInfo.getDataStorageDir(context) + FolderInfo.ShareVideoFolderBasePath + (new Date().getTime() + "." + videoName);
                try {
                    FileUtil.copyFileUsingFileChannels(encryptedFile, new File(shareImagesPathDestPath));
                    //decryptFile
                    if (!ImageUtil.decryptFile(shareImagesPathDestPath)) {
                        MLog.d(TAG, "Decrypt file to share error:" + shareImagesPathDestPath);
                    }

                    mImagesShareList.add(shareImagesPathDestPath);
                }catch(Exception e){
                    MLog.d(TAG, "Decode video to share error:"+shareImagesPathDestPath);
                    continue;
                }
                files.add(Utils.getFileUri(context, new File(shareImagesPathDestPath)));
            }
        }

        // Nothing copied means no share intent.
        if(files.size()<=0){
            return;
        }

        // One copy is sent with ACTION_SEND and a single EXTRA_STREAM; two or more use
        // ACTION_SEND_MULTIPLE with the whole list, e.g. three selected photos give one intent
        // carrying three Uris.
        final boolean multiple = files.size() > 1;
        Intent intent = new Intent((multiple
                ? Intent.ACTION_SEND_MULTIPLE
                : Intent.ACTION_SEND));

        // The MIME type follows the folder type; any other type leaves it unset.
        if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO) {
            intent.setType("image/*");
        }else if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO){
            intent.setType("video/mp4");
        }
        if (multiple) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));

        // Asks MainService to delete this folder type's temporary share copies once the chooser
        // has been started.
        if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO) {
            MainService.startMyService(mContext, MainService.COMMAND_DELETE_SHARE_TEMP_PHOTO_FILE);
        }else if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO){
            MainService.startMyService(mContext, MainService.COMMAND_DELETE_SHARE_TEMP_VIDEO_FILE);
        }
    }

    private void setDeletePhotosClickAction() {
        mRlDeletePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> selectedImages = mGridAdapter.getSelectedImages();
                if (selectedImages == null || selectedImages.size()==0) {
                    com.calderel.util.CommonUtil.showToast(mContext, getString(R.string.no_selected_files));
                }else{
                    openDeleteImagesAlertDialog(selectedImages);
                }
            }
        });
    }

    /**
     * Configures the shared builder for export. On confirm, a task gets EXPORT_VIDEOS in VIDEO
     * folders and EXPORT_IMAGES otherwise, with "true" as the second argument; the task reads the
     * selection again itself rather than using this parameter.
     */
    private void openExportImagesAlertDialog(List<String> selectImagesPath) {
        mAlertDialogBuilder.setTitle(getString(R.string.export_photos));
        mAlertDialogBuilder.setMessage(getString(R.string.export_msg));
        mAlertDialogBuilder.setView(null);

        //set positive button
        mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String[] args = new String[2];
                args[0] = Constants.FileAction.EXPORT_IMAGES.toString();
                if (mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO) {
                    args[0] = Constants.FileAction.EXPORT_IMAGES.toString();
                } else if (mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO) {
                    args[0] = Constants.FileAction.EXPORT_VIDEOS.toString();
                }
                args[1] = "true";

                FileWorkerTask task = new FileWorkerTask();
                mTaskCollection.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }
        });
        //set neg button
        mAlertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        showAlertDialog();
    }

    /**
     * Recycle-bin folders (SETTING) get a permanent-delete title chosen by name, PHOTO and VIDEO
     * folders a plain delete title. Confirming queues DELETE_IMAGES with "false", meaning move to
     * the recycle bin, for PHOTO and VIDEO folders and "true", meaning delete permanently, for
     * every other type.
     */
    private void openDeleteImagesAlertDialog(List<String> selectImagesPath) {
        if(Constants.FolderPageType.SETTING == mPrivateFolderInfo.getFolderType()) {
            if (mRecycleBinPhotoFolderName .equals(mPrivateFolderInfo.getName())) {
                mAlertDialogBuilder.setTitle(getString(R.string.delete_photos_permanently));
            } else if (mRecycleBinVideoFolderName .equals(mPrivateFolderInfo.getName())) {
                mAlertDialogBuilder.setTitle(getString(R.string.delete_videos_permanently));
            } else {
                // A SETTING folder that is neither recycle bin shows no title.
                mAlertDialogBuilder.setTitle(null);
            }
        }else if(Constants.FolderPageType.PHOTO == mPrivateFolderInfo.getFolderType()){
            mAlertDialogBuilder.setTitle(getString(R.string.delete_photos));
        }else if(Constants.FolderPageType.VIDEO == mPrivateFolderInfo.getFolderType()){
            mAlertDialogBuilder.setTitle(getString(R.string.delete_videos));
        }else{
            mAlertDialogBuilder.setTitle(getString(R.string.delete_photos));
        }
        mAlertDialogBuilder.setMessage(null);
        mAlertDialogBuilder.setView(null);

        //set positive button
        mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String[] args = new String[2];
                args[0] = Constants.FileAction.DELETE_IMAGES.toString();
                if (Constants.FolderPageType.PHOTO == mPrivateFolderInfo.getFolderType()
                        || Constants.FolderPageType.VIDEO == mPrivateFolderInfo.getFolderType()) {
                    //move to recycle bin
                    args[1] = "false";
                } else {
                    //delete permanently from recycle bin
                    args[1] = "true";
                }

                FileWorkerTask task = new FileWorkerTask();
                mTaskCollection.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }
        });
        //set neg button
        mAlertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        showAlertDialog();
    }

    /**
     * Title chosen by recycle-bin name, with photos as the fallback. The restore task gets only
     * the action name and reads the selection itself.
     */
    private void openRestoreImagesAlertDialog(){
        if(mRecycleBinPhotoFolderName.equals(mPrivateFolderInfo.getName())){
            mAlertDialogBuilder.setTitle(getString(R.string.restore_photos));
        }else if(mRecycleBinVideoFolderName.equals(mPrivateFolderInfo.getName())){
            mAlertDialogBuilder.setTitle(getString(R.string.restore_videos));
        }else{
            mAlertDialogBuilder.setTitle(getString(R.string.restore_photos));
        }

        mAlertDialogBuilder.setMessage(null);
        mAlertDialogBuilder.setView(null);

        //set positive button
        mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FileWorkerTask task = new FileWorkerTask();
                mTaskCollection.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.FileAction.RESTORE_IMAGES.toString());
            }
        });
        //set neg button
        mAlertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        showAlertDialog();
    }

    /**
     * Creates a new builder, replacing the shared one; its only button is a negative confirm
     * button that just closes. Later export, delete and restore dialogs configure this new builder
     * and set both buttons again.
     */
    private void openTakePhotosFinishedDialog(){
        mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setTitle(getString(R.string.congratulations));
        if(mPrivateFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO){
            mAlertDialogBuilder.setMessage(getString(R.string.video_safe));
        }else{
            mAlertDialogBuilder.setMessage(getString(R.string.photo_safe));
        }
        mAlertDialogBuilder.setView(null);

        //set neg button
        mAlertDialogBuilder.setNegativeButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        showAlertDialog();
    }

    /**
     * True only when the permission is currently granted to this app.
     */
    private boolean checkPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Adds a MediaStore image row for the path: DATA is the path, TITLE the part after the last
     * slash (the whole string if there is none, since lastIndexOf gives -1 and the substring then
     * starts at 0), DATE_TAKEN the current time, and MIME type image/jpeg whatever the file's real
     * format.
     */
    private void insertPicInfoToSystemDB(String picPath) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.Images.Media.DATA, picPath);
        values.put(MediaStore.Images.Media.TITLE, picPath.substring(picPath.lastIndexOf("/") + 1));
        values.put(MediaStore.Images.Media.DATE_TAKEN,System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
    }
    /**
     * Repeats the video-capture steps of onActivityResult on newCapturePicPath. It differs in the
     * metadata, whose picture path lies in the private folder and which records no source video
     * path.
     */
    private void addNewCaptureVideo(){
        String legalDecryptPostfix = ImageUtil.getFileLegalDecryptPostfix(newCapturePicPath);
        if(legalDecryptPostfix==null||"".equals(legalDecryptPostfix.trim())){
            //not video format
            legalDecryptPostfix=Constants.UnknownCaptureVideoPostFix;
        }

        Bitmap firstFrameBitmap;
        try {
            firstFrameBitmap = ImageUtil.getImageFromVideoFirstFrame(newCapturePicPath, 160, 260);
        }catch (Exception e){
            //can't load video to get first frame, maybe damaged.
            deleteNewCaptureFile(newCapturePicPath);
            return;
        }

        if(!ImageUtil.encryptFile(newCapturePicPath)){
            MLog.d(TAG, "Encrypt new capture video error:"+newCapturePicPath);
        }

        String encryptedPostfix = Constants.getEncryptFilePostFixMap().get(legalDecryptPostfix);
        if(encryptedPostfix==null||"".equals(encryptedPostfix.trim())){
            MLog.d(TAG, "Can't find capture image encrypt video postfix, even unknow.");

            deleteNewCaptureFile(newCapturePicPath);
            return;
        }

        String videoOriginalName = new File(newCapturePicPath).getName();
        String distImagePath = mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(videoOriginalName, encryptedPostfix);

        if(!FileUtil.moveFile(newCapturePicPath, distImagePath)){
            MLog.d(TAG, "Rename capture video file error,src:" + newCapturePicPath + "dist:" + distImagePath);

            deleteNewCaptureFile(newCapturePicPath);
            deleteNewCaptureFile(distImagePath);

            return;
        }

        if(!ImageUtil.encryptFile(distImagePath)){
            MLog.d(TAG, "Encrypt new capture video error:"+newCapturePicPath);
        }

        //delete original resource
        FolderInfo.deleteVideoContentResolver(mContext.getApplicationContext(), new String[]{newCapturePicPath});

        String videoFirstBitmapPath = mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(videoOriginalName, Constants.getEncryptFilePostFixMap().get(Constants.BitMap2PicFormat));
        if(!ImageUtil.bitmap2File(firstFrameBitmap, videoFirstBitmapPath)){
            MLog.d(TAG, "Bitmap to file failed.");

            deleteNewCaptureFile(distImagePath);
            return;
        }

        if(!ImageUtil.encryptFile(videoFirstBitmapPath)){
            MLog.d(TAG, "Encrypt new capture video image error:"+videoFirstBitmapPath);
        }

        String timeStamp = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String firstPicPath = mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(timeStamp, Constants.BitMap2PicFormat);
        ImageMetaData metaData = new ImageMetaData(firstPicPath);

        mPrivateFolderInfo.addOneLatestPhoto(videoFirstBitmapPath, metaData, Constants.FolderPageType.VIDEO, true);
        mPrivateFolderInfo.updatePhotoNumSP();

        updateGridView();
        setTvFolderSize(mPrivateFolderInfo.getPhotosNum());
    }

    /**
     * Runs on a worker thread from FileWorkerTask. Each picked item gets an encrypted name, is
     * moved into the folder, encrypted and recorded; an item without a name or whose move fails is
     * skipped. Afterwards the MediaStore rows of the moved originals are removed and the stored
     * count and folder thumbnail are saved.
     */
    private void importImagesTask(String[] args){
        MLog.d(TAG, "Import start:" + Constants.getTime());

        // Sized for every pick, but only successful moves fill it from the front, so slots past
        // deleteCount stay null when items are skipped.
        String[] deleteArray = new String[mSelectedImageItems.size()];
        int fileNum=0;
        int deleteCount=0;
        for (ImageItem imageItem : mSelectedImageItems) {
            String original = imageItem.path;
            // fileNum gives each imported file its own id within this batch.
            String encryptedFileName = ImageUtil.getEncrpytedFileName(original, FolderInfo.getImageId(fileNum));

            if(null==encryptedFileName||"".equals(encryptedFileName)){
                MLog.d(TAG, "Did not find dist image name.");
                continue;
            }
            MLog.d(TAG, "Import dist image name:"+encryptedFileName);

            String encryptedFileFullPathName = this.mPrivateFolderInfo.getFolderPath() + encryptedFileName;

            if (!FileUtil.moveFile(original, encryptedFileFullPathName))
            {
                MLog.d(TAG, "Copy image to private folder failed, srcImage=" + original + " destImage=" + encryptedFileFullPathName);
                continue;
            }

            if(!ImageUtil.encryptFile(encryptedFileFullPathName)){
                MLog.d(TAG, "Encrypt import file error:"+encryptedFileFullPathName);
            }

            // The metadata keeps the original gallery path.
            ImageMetaData metaData = new ImageMetaData(original);

            mPrivateFolderInfo.addOneLatestPhoto(encryptedFileFullPathName, metaData, Constants.FolderPageType.PHOTO, false);

            // Advances only after a success and wraps to 0 after IMAGE_ID_SEQ_MOD items, e.g. with
            // a modulus of 3 the ids run 0, 1, 2, 0.
            fileNum = (fileNum+1)%Constants.IMAGE_ID_SEQ_MOD;

            deleteArray[deleteCount] = original;
            deleteCount++;
        }

        // One bulk MediaStore cleanup after the loop rather than one per file.
        FolderInfo.deleteImageContentResolver(mContext.getApplicationContext(), deleteArray);

        //update share files num
        mPrivateFolderInfo.updatePhotoNumSP();

        mPrivateFolderInfo.storeFolderThumPath();

        // Cleared so the next picker result starts from an empty list.
        mSelectedImageItems.clear();

        MLog.d(TAG, "Import end:" + Constants.getTime());
    }


    /**
     * A failure on an item skips it, as for images. The MediaStore cleanup, count update and
     * selection clear below still run.
     */
    private void importVideosTask(String[] args){
        MLog.d(TAG, "Import video start:" + Constants.getTime());

        String[] deleteArray = new String[mSelectedImageItems.size()];
        int fileNum=0;
        int deleteCount=0;
        for (ImageItem imageItem : mSelectedImageItems) {
            // Same extension fallback as a camera capture.
            String legalDecryptPostfix = ImageUtil.getFileLegalDecryptPostfix(imageItem.path);
            if(legalDecryptPostfix==null||"".equals(legalDecryptPostfix.trim())){
                legalDecryptPostfix=Constants.UnknownCaptureVideoPostFix;
            }

            String encryptedPostfix = Constants.getEncryptFilePostFixMap().get(legalDecryptPostfix);
            if(encryptedPostfix==null||"".equals(encryptedPostfix.trim())){
                MLog.d(TAG, "Can't find encrypt video postfix, even unknow.");
                continue;
            }

            String videoNameWithPostfix = new File(imageItem.path).getName();
            Bitmap firstFrameBitmap;
            try {
                // The frame is read from the untouched source; the thumbnail is written and
                // encrypted before the video is moved.
                firstFrameBitmap = ImageUtil.getImageFromVideoFirstFrame(imageItem.path, 160, 260);
            }catch (Exception e){
                //can't load video to get first frame, maybe damaged.
                continue;
            }
            String videoFirstBitmapPath = mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(videoNameWithPostfix, Constants.getEncryptFilePostFixMap().get(Constants.BitMap2PicFormat));
            if(!ImageUtil.bitmap2File(firstFrameBitmap, videoFirstBitmapPath)){
                MLog.d(TAG, "Bitmap to file failed.");
                continue;
            }

            if(!ImageUtil.encryptFile(videoFirstBitmapPath)){
                MLog.d(TAG, "Encrypt video first thumb error:"+videoFirstBitmapPath);
            }

            // The video keeps its file name with the encrypted extension, sharing its base name
            // with the thumbnail.
            String encryptedFileFullPathName = this.mPrivateFolderInfo.getFolderPath() + FolderInfo.getFileFullName(videoNameWithPostfix, encryptedPostfix);
            if (!FileUtil.moveFile(imageItem.path, encryptedFileFullPathName))
            {
                MLog.d(TAG, "Move video file error,src:" + imageItem.path + "dist:" + encryptedFileFullPathName);
                continue;
            }

            if(!ImageUtil.encryptFile(encryptedFileFullPathName)){
                MLog.d(TAG, "Encrypt video error:"+encryptedFileFullPathName);
            }
            String timeStamp = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The metadata records a timestamp-named picture path in the video's original
            // directory, with the original video path as its source.
            String systemCameraPath = new File (imageItem.path).getParent() + "/" + FolderInfo.getFileFullName(timeStamp, Constants.BitMap2PicFormat);
            ImageMetaData metaData = new ImageMetaData(systemCameraPath);
            metaData.setSrcVideoPath(imageItem.path);

            mPrivateFolderInfo.addOneLatestPhoto(videoFirstBitmapPath, metaData, Constants.FolderPageType.VIDEO, false);

            fileNum = (fileNum+1)%Constants.IMAGE_ID_SEQ_MOD;

            deleteArray[deleteCount] = imageItem.path;
            deleteCount++;
        }

        FolderInfo.deleteVideoContentResolver(mContext.getApplicationContext(), deleteArray);

        //update share files num
        mPrivateFolderInfo.updatePhotoNumSP();

        mPrivateFolderInfo.storeFolderThumPath();

        mSelectedImageItems.clear();

        MLog.d(TAG, "Import video end:" + Constants.getTime());
    }

    /**
     * Exports the adapter's current selection through folder info, then removes from this folder
     * and from the selection only the items that exported.
     */
    private void exportImagesTask(String[] args){
        MLog.d(TAG, "Export start:" + Constants.getTime());

        boolean isDelete = Boolean.parseBoolean(args[1]);

        List<String> successImages = mPrivateFolderInfo.exportImages(this.mGridAdapter.getSelectedImages());
        mPrivateFolderInfo.deleteImageVideos(successImages, mPrivateFolderInfo.getFolderType(), false);
        mGridAdapter.clearSelectedImages(successImages);

        MLog.d(TAG, "Export end:" + Constants.getTime());
    }

    /**
     * Same as the image export, except that removing the exported items passes PHOTO as the type
     * and true as the flag.
     */
    private void exportVideosTask(String[] args){
        MLog.d(TAG, "Export videos start:" + Constants.getTime());

        boolean isDelete = Boolean.parseBoolean(args[1]);

        List<String> successImages = mPrivateFolderInfo.exportVideos(this.mGridAdapter.getSelectedImages());
        mPrivateFolderInfo.deleteImageVideos(successImages, Constants.FolderPageType.PHOTO , true);
        mGridAdapter.clearSelectedImages(successImages);

        MLog.d(TAG, "Export videos end:" + Constants.getTime());
    }

    /**
     * args[1] "false" copies the selection to the recycle bin and then removes the copied items
     * here; "true" deletes the selection for good; any other value does nothing. Either way only
     * items that succeeded leave the selection.
     */
    private void deleteImagesTask(String[] args){
        MLog.d(TAG, "Delete start:" + Constants.getTime());
        String deletePermanently = args[1];
        if("false".equals(deletePermanently)){
            //move to recycle bin
            List<String> successImages = mPrivateFolderInfo.copyToRecycle(this.mGridAdapter.getSelectedImages(), mPrivateFolderInfo.getFolderType());
            mPrivateFolderInfo.deleteImageVideos(successImages, Constants.FolderPageType.PHOTO, false);
            mGridAdapter.clearSelectedImages(successImages);
        }else if("true".equals(deletePermanently)){
            //recycle folder delete
            List<String> successImages = mPrivateFolderInfo.deleteImageVideos(this.mGridAdapter.getSelectedImages(), mPrivateFolderInfo.getFolderType(), true);
            mGridAdapter.clearSelectedImages(successImages);
        }

        MLog.d(TAG, "Delete end:" + Constants.getTime());
    }
    /**
     * Restores the selection out of the recycle bin, then removes the restored items from this
     * folder and from the selection.
     */
    private void restoreImagesTask(String[] args){
        MLog.d(TAG, "Restore start:" + Constants.getTime());

        List<String> successImages = mPrivateFolderInfo.restoreFromRecycle(this.mGridAdapter.getSelectedImages(), mPrivateFolderInfo.getFolderType());
        mPrivateFolderInfo.deleteImageVideos(successImages, mPrivateFolderInfo.getFolderType(), false);
        mGridAdapter.clearSelectedImages(successImages);

        MLog.d(TAG, "Restore end:" + Constants.getTime());
    }

    /**
     * Pops a view in from nothing: cancels any running animation, sets scale and alpha to 0, then
     * animates them to 1 on a decelerating curve, making the view visible as the animation starts.
     */
    private void scaleAnimationShow(final View view, Long duration) {
        view.animate().cancel();

        view.setAlpha(0);
        view.setScaleY(0);
        view.setScaleX(0);

        view.animate()
                .scaleX(1).scaleY(1).alpha(1)
                .setDuration(duration)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    /**
     * Shrinks and fades a view out; it turns INVISIBLE at the end only when not cancelled, so a
     * show started meanwhile, which cancels this animation, is not hidden again.
     */
    private void scaleAnimationHide(final View view, Long duration) {
        view.animate().cancel();

        view.animate()
                .scaleX(0).scaleY(0).alpha(0)
                .setDuration(duration)
                .setInterpolator(new FastOutLinearInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    // Reset on each start; a cancel sets it before onAnimationEnd, which the
                    // animator still calls after a cancel.
                    private boolean mCancelled;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        mCancelled = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mCancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!mCancelled) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    /**
     * A non-cancelable spinner, so it cannot be dismissed while a task runs; onPreExecute replaces
     * the placeholder message with the localized one.
     */
    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("loading...");
        //not cancelable
        mProgressDialog.setCancelable(false);
    }

    /**
     * Shows the folder's current count in parentheses, e.g. 12 items give "(12)"; the count is
     * read from folder info at call time.
     */
    private void setTvFolderSize(int photosNum){
        mTvFolderSize.setText("(" + String.valueOf(mPrivateFolderInfo.getPhotosNum()) + ")");
    }

    /**
     * Creates a fresh dialog from the shared builder each time and keeps the latest in
     * mAlertDialog so onDestroy can dismiss it.
     */
    private void showAlertDialog(){
        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(true);
        mAlertDialog.show();
    }

    /**
     * Runs one FileAction, named by its first argument, off the main thread while the progress
     * dialog blocks the screen; any further arguments pass through to the matching task method.
     * The stamp check at both ends keeps a task from working for or updating a destroyed activity.
     */
    public class FileWorkerTask extends AsyncTask<String, Void, Void> {
        /**
         * Null until doInBackground parses the action.
         */
        private FileAction mFileAction;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Records the live instance's stamp; because the field is static, the latest task to
            // start sets it.
            START_TASK_ACTIVITY_INSTANCE_ID = CURRENT_ACTIVITY_INSTANCE_ID;

            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(String... fileActions) {
            // Skips all work when the stamps no longer match, e.g. after onDestroy reset CURRENT
            // to -1.
            if(CURRENT_ACTIVITY_INSTANCE_ID != START_TASK_ACTIVITY_INSTANCE_ID){
                //if activity has been changed, stop excute this task
                return null;
            }

            // A null or empty action means nothing to do.
            String action = fileActions[0];
            if (null==action||"".equals(action)) {
                return null;
            }

            // valueOf throws for a name that is not a FileAction constant.
            mFileAction = FileAction.valueOf(fileActions[0]);

            // Each action value matches exactly one branch across the two if chains.
            if (FileAction.IMPORT_IMAGES == mFileAction) {
                importImagesTask(fileActions);
            } else if (FileAction.EXPORT_IMAGES == mFileAction) {
                exportImagesTask(fileActions);
            }else if (FileAction.EXPORT_VIDEOS == mFileAction) {
                exportVideosTask(fileActions);
            }if (FileAction.DELETE_IMAGES == mFileAction) {
                deleteImagesTask(fileActions);
            } else if (FileAction.RESTORE_IMAGES == mFileAction) {
                restoreImagesTask(fileActions);
            } else if (FileAction.IMPORT_VIDEOS == mFileAction) {
                importVideosTask(fileActions);
            }

            MLog.d(TAG, "FileWorkerTask finished======");

            // mShouldEncryptedAll is true only when onDestroy ran while tasks were pending; the
            // adapter then encrypts all photos here and the flag is cleared.
            if(null!=mGridAdapter){
                if(mShouldEncryptedAll) {
                    MLog.d(TAG, "FileWorkerTask encrypt all images.");
                    mGridAdapter.encryptAllPhotos();
                    mShouldEncryptedAll = false;
                }else{
                    MLog.d(TAG, "FileWorkerTask encrypt all images, but mShouldEncryptedAll is false");
                }
            }else{
                MLog.d(TAG, "FileWorkerTask encrypt all images, but mGridAdapter is null.");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // mFileAction is still null when doInBackground returned before reading it.
            MLog.d(TAG, mFileAction + " post execute");
            // Removed first, even when the activity is gone, so the pending-task set stays
            // accurate for onDestroy.
            if(mTaskCollection != null){
                mTaskCollection.remove(this);
                MLog.d(TAG, mFileAction + " task remove");
            }

            // Stale task: no dialog or view updates.
            if(CURRENT_ACTIVITY_INSTANCE_ID != START_TASK_ACTIVITY_INSTANCE_ID){
                //if activity has been changed, stop excute this task
                MLog.d(TAG, "task and activity not match");
                return;
            }
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
            }
            //update view
            setTvFolderSize(mPrivateFolderInfo.getPhotosNum());

            updateGridView();
            // Imports end with the same confirmation dialog as a camera capture.
            if (FileAction.IMPORT_IMAGES == mFileAction || FileAction.IMPORT_VIDEOS == mFileAction) {
                openTakePhotosFinishedDialog();
            }
        }
    }

}
