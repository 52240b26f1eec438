/*
 * Lets the user pick a target folder and moves the selected photo or video items there from the
 * active folder. onCreate reads the active folder name, page type and selected paths from the
 * intent and lists every cached folder of that type except the active one. A tap calls movePhotos,
 * which checks its inputs and runs a MoveFileWorkerTask on the thread pool. The task moves,
 * encrypts and registers each item in the target, removes the moved ones from the source and
 * returns the moved source paths as the activity result. Two static ids let the task tell whether
 * the activity that started it is still the current instance.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calderel.util.CommonUtil;
import com.calderel.util.FileUtil;
import com.calderel.util.ImageUtil;
import com.calderel.util.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoveToActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "PhotosMoveActivity";

    private ListView mListView;
    private MoveToAdapter mAdapter;
    private ImageView mIvMoveBack;

    /**
     * Source paths of the items to move, taken from the "selected_imgs_path" extra; null when that
     * extra is absent.
     */
    private ArrayList<String> mSeletedMoveImages;

    /**
     * Static, so it is shared by all instances; each onCreate replaces it with a new list.
     */
    private static List<FolderInfo> mAllFoldersInfoList; //除当前文件夹外的所有文件夹信息
    private ProgressDialog mProgressDialog;
    private FolderInfo mSrcFolderInfo;
    private FolderInfo mDistFolderInfo;
    private String mActiveFolderName;

    /**
     * Source paths (not target paths) of the items moved, returned under "success_move_imgs_path".
     */
    private ArrayList<String> mSuccessMoveImages = new ArrayList<String>();

    private Constants.FolderPageType mFolderPageType;

    // 标识MoveTo Activity实例
    private static long CURRENT_ACTIVITY_INSTANCE_ID = -1;
    // 标识运行FileWorkerTask的Activity实例id
    private static long START_TASK_ACTIVITY_INSTANCE_ID = -2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_to_activity);

        // The creation time in milliseconds serves as this instance's id; onPreExecute copies it
        // into START_TASK_ACTIVITY_INSTANCE_ID.
        CURRENT_ACTIVITY_INSTANCE_ID = System.currentTimeMillis();

        mActiveFolderName = getIntent().getStringExtra("folder_name");
        // Enum.valueOf throws if the "folder_type" extra is missing or is not a FolderPageType
        // constant name.
        mFolderPageType = Constants.FolderPageType
                .valueOf(getIntent().getStringExtra("folder_type"));

        mSeletedMoveImages = getIntent().getExtras()
                .getStringArrayList("selected_imgs_path");

        mAllFoldersInfoList = new ArrayList<FolderInfo>();// 真正用来展现的list
        // Folders with a null name are skipped, and the folder whose name equals the active one is
        // left out, since an item cannot move into its own folder.
        if (MainApplication.getInstance().getFolderInfo(mFolderPageType) != null
                && MainApplication.getInstance().getFolderInfo(mFolderPageType).size() > 0) {
            for (FolderInfo folderinfo : MainApplication.getInstance().getFolderInfo(mFolderPageType)) {
                if (folderinfo.getName() != null) {
                    if ((!folderinfo.getName().equals(mActiveFolderName))) {
                        mAllFoldersInfoList.add(folderinfo);
                    }
                }
            }
        }

        mSuccessMoveImages = new ArrayList<String>();

        // 初始化ListView
        mListView = findViewById(R.id.move_to_list_view);
        mListView.setOnItemClickListener(this);
        mAdapter = new MoveToAdapter(this, mAllFoldersInfoList);
        mListView.setAdapter(mAdapter);

        mIvMoveBack = findViewById(R.id.iv_move_back);
        mIvMoveBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initProgressDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The position indexes mAllFoldersInfoList, the same list the adapter shows in the same
        // order.
        movePhotos(mActiveFolderName, mAllFoldersInfoList.get(position).getName());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mListView = null;
        if (mAdapter != null) {
            mAdapter.destroy();//确保适配器中的数据链尽快被回收
            mAdapter = null;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();//不要保留无效的弹窗
            mProgressDialog = null;
        }

        // Reset so that a task still running from this instance sees a mismatch and does not touch
        // this finished activity.
        CURRENT_ACTIVITY_INSTANCE_ID = -1;
    }
    
    
    /**
     * There are three early exits, each returning an empty list: no selection (toast,
     * RESULT_CANCELED), unknown source folder (RESULT_CANCELED) and unknown target folder
     * (RESULT_OK). Otherwise the target's paths and items are built before the task starts. The
     * task is added to the application's set, and it is run only for PHOTO or VIDEO.
     */
    private void movePhotos(final String activeFolderName, final String moveToFolderName) {

        ArrayList<String> successMoveImgsPath = new ArrayList<String>();
        if (mSeletedMoveImages == null || mSeletedMoveImages.size() == 0) {
            CommonUtil.showToast(MoveToActivity.this, getString(R.string.no_selected_files));
            
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("success_move_imgs_path", successMoveImgsPath);

            intent.putExtras(bundle);
            setResult(RESULT_CANCELED, intent);
            finish();
            
            return;
        }

        mSrcFolderInfo = FolderInfo.getStaticFolderInfo(activeFolderName, mFolderPageType);
        mDistFolderInfo = FolderInfo.getStaticFolderInfo(moveToFolderName, mFolderPageType);
        if (mSrcFolderInfo == null) {
            MLog.d(TAG, "Can't find src folderInfo: " + activeFolderName);
            
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("success_move_imgs_path", successMoveImgsPath);

            intent.putExtras(bundle);
            setResult(RESULT_CANCELED, intent);
            finish();
            
            return;
        }

        if (mDistFolderInfo == null) {
            MLog.d(TAG, "Can't find dist folderInfo: " + moveToFolderName);
            
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("success_move_imgs_path", successMoveImgsPath);

            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
            
            return;
        }

        mDistFolderInfo.buildAllImagePathAndItem();
        MoveFileWorkerTask task = new MoveFileWorkerTask();
        MainApplication.getInstance().mMoveTaskCollection.add(task);

        if (mFolderPageType == Constants.FolderPageType.PHOTO) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    Constants.FileAction.MOVE_IMAGES.toString());
        } else if (mFolderPageType == Constants.FolderPageType.VIDEO) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    Constants.FileAction.MOVE_VIDEOS.toString());
        }
    }
    
    /**
     * Inner class that reads and writes the enclosing activity's fields (selection, folders,
     * result list, dialog) from its background thread.
     */
    public class MoveFileWorkerTask extends AsyncTask<String, Void, Void> {

        private Constants.FileAction mFileAction;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Runs on the main thread before doInBackground and records which instance owns this
            // task.
            START_TASK_ACTIVITY_INSTANCE_ID = CURRENT_ACTIVITY_INSTANCE_ID;
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
        }

        protected Void doInBackground(String... params) {
            
            // If the activity was destroyed or replaced after onPreExecute, no file is touched.
            if (CURRENT_ACTIVITY_INSTANCE_ID != START_TASK_ACTIVITY_INSTANCE_ID) {
                return null;
            }
            
            String fileActionStr = params[0];
            if (fileActionStr == null || "".equals(fileActionStr)) {
                return null;
            }
            
            mFileAction = Constants.FileAction.valueOf(params[0]);

            if (Constants.FileAction.MOVE_IMAGES == mFileAction) {
                int index = 0;

                // Per item: move, encrypt, then register in the target. A failed move leaves the
                // item in the source and out of the result list. A failed encryption is only
                // logged, and the item still counts as moved.
                for (String imgPath : mSeletedMoveImages) {

                    // index numbers the new names starting at 0 for each task; it advances only
                    // after a successful move, so failures use no id.
                    String imgName = ImageUtil.getImageNameOfThatFolder(
                            FolderInfo.getImageId(index), new File(imgPath).getName());
                    String distPath = mDistFolderInfo.getFolderPath() + imgName;
                    if (!FileUtil.moveFile(imgPath, distPath)) {
                        MLog.d(TAG, "Copy file error failed, src:" + imgPath + " dist:" + distPath);
                        continue;
                    }

                    if (!ImageUtil.encryptFile(distPath)) {
                        MLog.d(TAG, "Encrypt file error:" + distPath);
                    }

                    //re new ImageMetaData
                    ImageMetaData imgData = mSrcFolderInfo.getImageMetaData(imgPath);
                    ImageMetaData newData = new ImageMetaData(imgData.srcPath);
                    mDistFolderInfo.addOneLatestPhoto(distPath, newData, Constants.FolderPageType.PHOTO, false);


                    // Wraps to 0 after Constants.IMAGE_ID_SEQ_MOD successful items.
                    index = (++index) % Constants.IMAGE_ID_SEQ_MOD;

                    mSuccessMoveImages.add(imgPath);

                }

                // Thumbnail path and item count are stored once after the loop, then only the
                // moved paths are removed from the source.
                mDistFolderInfo.storeFolderThumPath();
                mDistFolderInfo.updatePhotoNumSP();

                mSrcFolderInfo.deleteImageVideos(mSuccessMoveImages, Constants.FolderPageType.PHOTO, false);
                
                //需要时加密源文件夹中剩余的所有图片
                if (MainApplication.getInstance().mMoveTaskShouldEncryptAllPhotos && mSrcFolderInfo.getAllImagePathList() != null && mSrcFolderInfo.getAllImagePathList().size() > 0) {
                    MLog.d(TAG, "Move Activity FileWorkerTask encrypt all images.");
                    
                    for (String imagePath : mSrcFolderInfo.getAllImagePathList()) {
                        if (!ImageUtil.encryptFile(imagePath)) {
                            MLog.d(TAG, "Encrypt file error:" + imagePath);
                        }
                    }
                    
                    MainApplication.getInstance().mMoveTaskShouldEncryptAllPhotos = false;
                }

            } else if (Constants.FileAction.MOVE_VIDEOS == mFileAction) {
                int index = 0;
                for (String imgPath : mSeletedMoveImages) {
                    // The video file is found from its thumbnail path in the source folder.
                    String srcVideoName = FolderInfo.getVideoNameFromFirstPicPath(imgPath);
                    String srcVideoPath = mSrcFolderInfo.getFolderPath() + srcVideoName;

                    String imgName = ImageUtil.getImageNameOfThatFolder(
                            FolderInfo.getImageId(index), new File(imgPath).getName());
                    String imgDestPath = mDistFolderInfo.getFolderPath() + imgName;
                    if (!FileUtil.moveFile(imgPath, imgDestPath)) {
                        MLog.d(TAG, "Copy file error failed, src:" + imgPath + " dist:" + imgDestPath);
                        continue;
                    }

                    if (!ImageUtil.encryptFile(imgDestPath)) {
                        MLog.d(TAG, "Encrypt file error:" + imgDestPath);
                    }

                    // The new video name takes the thumbnail's target name up to its first dot
                    // plus the last extension of the source video. Example: thumbnail "a.jpg" and
                    // video "b.mp4" give "a.mp4".
                    String videoDestName = imgName.split("\\.")[0];
                    String[] tempName = srcVideoName.split("\\.");
                    String realVideoSuffix = tempName[tempName.length - 1];// 先获取真实后缀名

                    videoDestName = videoDestName + "." + realVideoSuffix;
                    String videoDestPath = mDistFolderInfo.getFolderPath() + videoDestName;

                    // With no video beside the thumbnail the name is "", and the path is the folder.
                    if ("".equals(srcVideoName) || !FileUtil.moveFile(srcVideoPath, videoDestPath)) {
                        MLog.d(TAG, "Copy file error failed, src:" + srcVideoPath + " dist:" + videoDestPath);
                        // The thumbnail goes back, so the item stays whole in the source folder.
                        FileUtil.moveFile(imgDestPath, imgPath);
                        continue;
                    }

                    if (!ImageUtil.encryptFile(videoDestPath)) {
                        MLog.d(TAG, "Encrypt file error:" + videoDestPath);
                    }

                    //re new ImageMetaData
                    ImageMetaData imgData = mSrcFolderInfo.getImageMetaData(imgPath);
                    ImageMetaData newData = new ImageMetaData(imgData.srcPath);
                    // Unlike the photo branch, the source video path is carried over as well.
                    newData.setSrcVideoPath(imgData.srcVideoPath);
                    mDistFolderInfo.addOneLatestPhoto(imgDestPath, newData, Constants.FolderPageType.VIDEO, false);


                    // As with photos, the index advances only after both thumbnail and video have
                    // moved.
                    index = (++index) % Constants.IMAGE_ID_SEQ_MOD;

                    mSuccessMoveImages.add(imgPath);

                }

                mDistFolderInfo.storeFolderThumPath();
                mDistFolderInfo.updatePhotoNumSP();

                mSrcFolderInfo.deleteImageVideos(mSuccessMoveImages, Constants.FolderPageType.VIDEO, false);
                
                //需要时加密源文件夹中剩余的所有图片
                if (MainApplication.getInstance().mMoveTaskShouldEncryptAllPhotos && mSrcFolderInfo.getAllImagePathList() != null && mSrcFolderInfo.getAllImagePathList().size() > 0) {
                    MLog.d(TAG, "Move Activity FileWorkerTask encrypt all images.");
                    
                    for (String imagePath : mSrcFolderInfo.getAllImagePathList()) {
                        if (!ImageUtil.encryptFile(imagePath)) {
                            MLog.d(TAG, "Encrypt file error:" + imagePath);
                        }
                    }
                    
                    MainApplication.getInstance().mMoveTaskShouldEncryptAllPhotos = false;
                }
                
            }
            
            return null;
        }

        /**
         * Runs on the main thread. The task drops itself from the application's set before the
         * instance check, so a mismatched task is removed as well. Only a matching instance
         * dismisses the dialog, returns RESULT_OK with the moved paths and finishes.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            if (MainApplication.getInstance().mMoveTaskCollection != null) {
                //不要保留和这个Activity实例相关的所有Task对象
                MainApplication.getInstance().mMoveTaskCollection.remove(this);
            }
            
            if (CURRENT_ACTIVITY_INSTANCE_ID != START_TASK_ACTIVITY_INSTANCE_ID) {
                MLog.d(TAG, "task and activity not match");
                return;
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();//不要保留无效的弹窗
            }
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("success_move_imgs_path", mSuccessMoveImages);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    /**
     * The dialog cannot be cancelled, so the user cannot dismiss it while the task runs;
     * onPreExecute replaces this message before showing it.
     */
    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(MoveToActivity.this);
        // Set progress style
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("loading...");
        mProgressDialog.setCancelable(false);
    }
}
