/*
 * Builds a two-column grid of private photo, video or settings folders and handles opening,
 * creating, renaming and deleting them. Folder lists come from MainApplication, are loaded once
 * per type by initFoldersInfo, and showFolders rebuilds the grid from them whenever the tab or the
 * folder set changes. Click handlers and task callbacks find each cell's views later by child
 * position and by view ids derived from the cell's display index, so the nesting built here and
 * the code that walks it must change together. Folder work runs in FolderWorkerTask on the thread
 * pool behind one shared progress dialog. A static instance id, stamped in onCreate and cleared in
 * onDestroy, lets tasks drop their results when the activity that started them is gone.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calderel.photovideoselector.ImagePicker;
import com.calderel.photovideoselector.view.CropImageView;
import com.calderel.safebox.imageloader.GlideImageLoader;
import com.calderel.util.CommonUtil;
import com.calderel.util.MLog;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrivateFoldersDisplayActivity extends Activity implements View.OnClickListener {

    /**
     * onActivityResult rebuilds the grid whenever a result arrives for this request code, whatever
     * the result code is.
     */
    public static final int REQUEST_PHOTOS_DISPLAY_ACTIVITY_CODE = 100;//跳转到照片展示页面的请求码
    public static final int RESPONSE_PHOTOS_DISPLAY_ACTIVITY_CODE = 200;//从照片展示页面返回到主页的请求码

    private static final String TAG = "FoldersDisplayActivity";

    private static final int RL_WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;
    private static final int RL_MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT;
    private static final int LL_WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int LL_MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;

    //Current Activity instance id,every time onCreate the Activity ,this CURRENT_ACTIVITY_INSTANCE_ID will change.
    private static long CURRENT_ACTIVITY_INSTANCE_ID = -1;
    //Start Task Activity instance id,it's the same as CURRENT_ACTIVITY_INSTANCE_ID when new Task created,it indicate the current task's start Activity
    private static long START_TASK_ACTIVITY_INSTANCE_ID = -2;

    //对话框相关
    private AlertDialog mAlertDialog;
    /**
     * One builder is shared by the create, rename and delete dialogs, so each opener must reset
     * the title, message, view and buttons it relies on.
     */
    private AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Shared by every FolderWorkerTask: each task shows it when it starts and each task dismisses
     * it when it finishes.
     */
    private ProgressDialog mProgressDialog;

    //当前页面类型,若为照片页面则是照片相关不同版块信息，若是视频页面则是视频相关不同版块信息
    private Constants.FolderPageType mPageType;
    //该页面是否仅仅是回收站，不需要复原的回收站跟目录
    private boolean mSettingPageIsRecycelBin;

    /**
     * The list MainApplication returns for mPageType; showFolders sorts it in place, and the
     * thumbnail click handler indexes into it by view id.
     */
    private List<FolderInfo> mAllFoldersInfoList;

    /**
     * Looked up in initMe but not otherwise used in this class.
     */
    private LinearLayout mLlMainTopBar;//顶部菜单栏布局
    /**
     * Holds one horizontal LinearLayout per row of two folder cells; every lookup by row index
     * goes through its children.
     */
    private LinearLayout mLLFolders;//文件夹布局

    //顶部栏控件
    private RelativeLayout mRlTabPhoto;
    private RelativeLayout mRlTabVideo;
    private ImageView mIvAddFolder;//添加文件夹按钮

    //当前点击文件夹的缩略图路径
    private String mActivieFolderThumPath;

    //线程管理对象
    private Set<FolderWorkerTask> mTaskCollection;

    private RelativeLayout mRlResetPassword;
    private RelativeLayout mRlRecycleBin;


    /**
     * The activity itself, used for resources, toasts and folder paths.
     */
    private Context mContext;

    //屏幕宽度
    private int mScreenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_folders_display);

        // The creation time gives each instance a distinct id. FolderWorkerTask copies it when it
        // starts and compares it later, and onDestroy resets it to -1, so tasks started by a
        // destroyed instance see a mismatch.
        CURRENT_ACTIVITY_INSTANCE_ID = System.currentTimeMillis();

        initMe();

        MainApplication.getInstance().showPageAd(this);
    }

    /**
     * 初始化布局和一些全局变量
     */
    private void initMe() {
        mContext = PrivateFoldersDisplayActivity.this;
        // Pixel width of the screen, used to cap how wide a folder name may be drawn.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

        //根据传入的Intent确定页面类型
        if (getIntent() == null) {
            // Without an intent the page falls back to photo folders and is not treated as the
            // recycle-bin settings view.
            mPageType = Constants.FolderPageType.PHOTO;
            mSettingPageIsRecycelBin = false;
        } else {
            String folderType = getIntent().getStringExtra("folder_type");
            // A missing or empty folder_type extra means photo. Any other value must be the exact
            // name of a FolderPageType constant, because Enum.valueOf throws
            // IllegalArgumentException for anything else.
            if (folderType == null || "".equals(folderType)) {
                mPageType = Constants.FolderPageType.PHOTO;
            } else {
                mPageType = Constants.FolderPageType.valueOf(getIntent().getStringExtra
                        ("folder_type"));
            }
            // Defaults to false when the extra is absent.
            mSettingPageIsRecycelBin = getIntent().getBooleanExtra("setting_page_is_recycle_bin",
                    false);
        }

        //对于不同的页面，获取相对应的List<FolderInfo>对象
        mAllFoldersInfoList = MainApplication.getInstance().getFolderInfo(mPageType);
        //获线程管理对象
        mTaskCollection = new HashSet<>();

        // These lookups depend on setContentView having run first in onCreate.
        mLlMainTopBar = findViewById(R.id.main_top_bar);
        mLLFolders = findViewById(R.id.ll_folders);
        mIvAddFolder = findViewById(R.id.iv_folder_add);
        mIvAddFolder.setOnClickListener(this);
        mRlTabPhoto = findViewById(R.id.tab_photo);
        mRlTabVideo = findViewById(R.id.tab_video);
        mRlTabPhoto.setOnClickListener(this);
        mRlTabVideo.setOnClickListener(this);

        //设置界面部分按钮
        mRlResetPassword = findViewById(R.id.rl_reset_password);
        mRlRecycleBin = findViewById(R.id.rl_recycle_bin);

        // Blank starting state; setCancelable(true) stays in force for every dialog later built
        // from this builder.
        mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setTitle(null);
        mAlertDialogBuilder.setMessage(null);
        mAlertDialogBuilder.setView(null);
        mAlertDialogBuilder.setCancelable(true);

        // The progress dialog must exist before showFolders runs, because showFolders starts
        // FolderWorkerTasks whose onPreExecute shows it on the main thread straight away.
        initProgressDialog();

        /**
         * 选择框类配置,每次都需要，因而添加在初始化函数中
         */
        initImagePicker();

        //显示文件夹
        showFolders();

        // Only photo and video have a tab; a SETTING page leaves both tabs in their layout-defined
        // look.
        if (mPageType == Constants.FolderPageType.PHOTO) {
            switchTab(R.id.tab_photo);
        } else if (mPageType == Constants.FolderPageType.VIDEO) {
            switchTab(R.id.tab_video);
        } else if (mPageType == Constants.FolderPageType.SETTING) {
        } else {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Folder contents may have changed on the photos page, so counts and thumbnails are
        // rebuilt on return.
        if (requestCode == REQUEST_PHOTOS_DISPLAY_ACTIVITY_CODE) {
            //从照片展示页面返回后刷新文件夹显示
            showFolders();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both branches hand the key to the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_folder_add:
                openCreateFolderDialog();
                break;
            case R.id.tab_video:
                switchTab(R.id.tab_video);
                mIvAddFolder.setVisibility(View.VISIBLE);
                mLLFolders.setVisibility(View.VISIBLE);
                // mPageType is updated before the list is fetched and the grid rebuilt, because
                // getFolderInfo and showFolders both read it, and later dialogs and tasks use it
                // too.
                mPageType = Constants.FolderPageType.VIDEO;
                mAllFoldersInfoList = MainApplication.getInstance().getFolderInfo(mPageType);
                showFolders();
                break;
            case R.id.tab_photo:
                switchTab(R.id.tab_photo);
                mIvAddFolder.setVisibility(View.VISIBLE);
                mLLFolders.setVisibility(View.VISIBLE);
                mPageType = Constants.FolderPageType.PHOTO;
                mAllFoldersInfoList = MainApplication.getInstance().getFolderInfo(mPageType);
                showFolders();
                break;
        }
    }

    /**
     * 对照片和视频标签进行切换
     *
     * @param currentId 当前按下的按钮
     */
    private void switchTab(int currentId) {
        // The tab icons are looked up on every call instead of being kept in fields.
        ImageView ivImageIcon = findViewById(R.id.iv_image_icon);
        ImageView ivVideoIcon = findViewById(R.id.iv_video_icon);

        // The unselected tab gets the plain base colour and the selected tab gets the
        // tab_select_bg drawable; the icons are swapped to match.
        int color_base = mContext.getResources().getColor
                (R.color.app_color_base);
        switch (currentId) {
            case R.id.tab_photo:
                mRlTabPhoto.setBackgroundResource(R.drawable.tab_select_bg);
                mRlTabVideo.setBackgroundColor(color_base);

                ivImageIcon.setImageResource(R.drawable.main_tab_photo_select);
                ivVideoIcon.setImageResource(R.drawable.main_tab_video);
                break;
            case R.id.tab_video:
                mRlTabVideo.setBackgroundResource(R.drawable.tab_select_bg);
                mRlTabPhoto.setBackgroundColor(color_base);

                ivImageIcon.setImageResource(R.drawable.main_tab_photo);
                ivVideoIcon.setImageResource(R.drawable.main_tab_video_select);
                break;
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
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs still showing when the activity goes away are dismissed here, so their windows
        // are not left attached to a destroyed activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        // Any task still running now sees a mismatch between this -1 and the id it recorded, and
        // it discards its result.
        CURRENT_ACTIVITY_INSTANCE_ID = -1;
    }

    /**
     * 加载所有的文件夹信息到内存资源
     */
    public static void initFoldersInfo(Context context, Constants.FolderPageType pageType) {
        //只有在pageType对应的FoldersInfoInited为false时才初始化
        if (pageType == Constants.FolderPageType.PHOTO) {
            // Each media type is populated at most once, guarded by its flag on MainApplication.
            // When the flag is already set the method returns here, which also skips the
            // recycle-bin step below. A SETTING type matches neither branch and goes straight to
            // that step.
            if (MainApplication.getInstance().mPhotoFoldersInfoInited) {
                //photo相关文件夹信息已经初始化
                return;
            }
            // The flag is set only after population returns, so a call that throws leaves the type
            // to be loaded again next time.
            FolderInfo.populateFoldersInfo(context, pageType);
            MainApplication.getInstance().mPhotoFoldersInfoInited = true;
        } else if (pageType == Constants.FolderPageType.VIDEO) {
            if (MainApplication.getInstance().mVideoFoldersInfoInited) {
                return;
            }
            FolderInfo.populateFoldersInfo(context, pageType);
            MainApplication.getInstance().mVideoFoldersInfoInited = true;
        }

        //回收站相关信息加入设置界面的文件夹列表
        if (!MainApplication.getInstance().mRecyclePhotoFoldersInfoInited) {
            // The photo recycle bin is read from shared preferences under the name
            // getRecycleBinFolderName gives, retyped as SETTING, and appended to the SETTING list;
            // its flag keeps later calls from appending it a second time.
            List<FolderInfo> settingInfo = MainApplication.getInstance().getFolderInfo
                    (Constants.FolderPageType.SETTING);
            FolderInfo rycPhotoInfo = FolderInfo.getFromSharedPreference(FolderInfo
                            .getRecycleBinFolderName(Constants.FolderPageType
                            .PHOTO), Constants.FolderPageType.PHOTO,
                    context);
            rycPhotoInfo.setFolderType(Constants.FolderPageType.SETTING);
            settingInfo.add(rycPhotoInfo);
            MainApplication.getInstance().mRecyclePhotoFoldersInfoInited = true;
        }
        // Same one-time step for the video recycle bin, added to the same SETTING list after the
        // photo one.
        if (!MainApplication.getInstance().mRecycleVideoFoldersInfoInited) {
            List<FolderInfo> settingInfo = MainApplication.getInstance().getFolderInfo
                    (Constants.FolderPageType.SETTING);
            FolderInfo rycVideoInfo = FolderInfo.getFromSharedPreference(FolderInfo
                            .getRecycleBinFolderName(Constants.FolderPageType
                                            .VIDEO),
                    Constants.FolderPageType.VIDEO, context);
            rycVideoInfo.setFolderType(Constants.FolderPageType.SETTING);
            settingInfo.add(rycVideoInfo);
            MainApplication.getInstance().mRecycleVideoFoldersInfoInited = true;
        }
    }

    /**
     * 创建默认文件夹和回收站文件夹
     */
    private void createDefaultAndRecycleFolder() {
        UserInfo userInfo = new UserInfo(mContext);

        //创建默认photo文件夹
        FolderInfo.createDefaultFolder(this, Constants.FolderPageType.PHOTO);
        //创建默认video文件夹
        FolderInfo.createDefaultFolder(this, Constants.FolderPageType.VIDEO);

        //创建回收站-照片
        FolderInfo.createRecycleBinFolder(this, Constants.FolderPageType.PHOTO);
        //创建回收站-视频
        FolderInfo.createRecycleBinFolder(this, Constants.FolderPageType.VIDEO);
    }

    /**
     * 为当前页面类型的所有文件夹启动加载文件夹信息的任务
     */
    private void decodeFolderThumbBitmap(Constants.FolderPageType pageType) {
        // Starts one INIT_FOLDER_INFO task for each folder of the given type. When a task finishes
        // it refreshes only the grid cell whose thumbnail tag matches its folder.
        List<FolderInfo> allFoldersInfoList = MainApplication.getInstance().getFolderInfo
                (pageType);
        // A null or empty list starts no task, so the progress dialog is not shown.
        if (allFoldersInfoList != null && allFoldersInfoList.size() != 0)
            // 从后向前倒序加载
            for (int i = allFoldersInfoList.size() - 1; i >= 0; i--) {
                FolderInfo fi = allFoldersInfoList.get(i);
                // Tasks run on AsyncTask.THREAD_POOL_EXECUTOR, so the lookups can run in parallel
                // and finish in any order. The three strings are the action name, the folder name
                // and the folder type name, which doInBackground reads by position.
                FolderWorkerTask task = new FolderWorkerTask();
                mTaskCollection.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.FileAction
                        .INIT_FOLDER_INFO.toString(), fi.getName(), fi.getFolderType().toString());
            }
    }


    /**
     * 为指定文件夹启动加载文件夹信息的任务
     */
    private void decodeFolderThumbBitmap(FolderInfo fi) {
        // A null folder starts nothing.
        if (fi == null) {
            return;
        }
        FolderWorkerTask task = new FolderWorkerTask();
        mTaskCollection.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.FileAction
                .INIT_FOLDER_INFO.toString(), fi.getName(), fi.getFolderType().toString());
    }

    /**
     * 选择框类配置
     */
    public static void initImagePicker() {
        //获取单例
        ImagePicker imagePicker = ImagePicker.getInstance();
        // ImagePicker is a process-wide singleton, so these settings apply to every later pick
        // until something changes them; initMe reapplies them each time the activity is created.
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(false);                      //显示拍照按钮
        imagePicker.setCrop(false);                           //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
        imagePicker.setSelectLimit(Constants.MAX_SELECT_NUM); //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);                         //保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);                         //保存文件的高度。单位像素
        // Lets several items be picked at once, up to the select limit set above.
        imagePicker.setMultiMode(true);
    }


    /**
     * 动态显示文件夹名称和对应的缩略图，每行两个文件夹
     */
    private void showFolders() {
        //初始化文件夹信息和回收站相关信息
        initFoldersInfo(mContext.getApplicationContext(), mPageType);

        // The grid is cleared first so that repeated calls (tab switch, create, task completion,
        // return from the photos page) do not stack rows.
        mLLFolders.removeAllViews();
        LinearLayout ll = newLinearLayout(LinearLayout.HORIZONTAL, LL_MATCH_PARENT,
                LL_WRAP_CONTENT);
        // With no folders the grid stays empty and no thumbnail tasks are started.
        if (mAllFoldersInfoList == null || mAllFoldersInfoList.size() == 0) {
            return;
        }
        // The list is sorted in place, then cells are taken from its end backwards, so display
        // index i shows element size - i - 1. The thumbnail click handler undoes exactly this
        // mapping.
        Collections.sort(mAllFoldersInfoList, new FolderInfo.SortByCreationTime());
        // Declared outside the loop because its final value, the folder count, decides whether the
        // last row needs padding.
        int i = 0;
        for (i = 0; i < mAllFoldersInfoList.size(); i++) {
            //从高到底显示
            FolderInfo fi = mAllFoldersInfoList.get(mAllFoldersInfoList.size() - i - 1);

            // Each cell is a RelativeLayout whose child 0 is the thumbnail and child 1 the bottom
            // bar; the bar's child 0 is the name/count block. Click handlers and onPostExecute
            // walk this nesting by index.
            RelativeLayout rl = newRelativeLayout();
            rl.setBackgroundColor(getResources().getColor(R.color.main_bg_grey));
            rl.setPadding(20, 20, 20, 20);
            // Width 0 with weight 1 makes the two cells in a row split its width equally.
            LinearLayout.LayoutParams rlLP = new LinearLayout.LayoutParams(0, LL_WRAP_CONTENT, 1);
            rl.setLayoutParams(rlLP);

            //取缩略图保存到ImageView
            ImageView iv = newFolderThumbIV(fi.getThumBit(), fi.getDefaultThumbRes());
            iv.setTag(getFolderThumbTag(fi));
            // Id i + 1 is never 0 and encodes the display index. The thumbnail handler recovers
            // row (id - 1) / 2 and column (id - 1) % 2, and the bottom bar uses this id as its
            // BELOW anchor and as the base for its icon ids.
            iv.setId(i + 1);

            RelativeLayout rl2 = newFolderBottom(fi.getName(), fi.getPhotosNum(),
                    iv.getId(), iv.getId());

            rl.addView(iv);
            rl.addView(rl2);

            ll.addView(rl);

            // After each odd index the row holds two cells, so it is attached and a new row is
            // started. With 3 folders the row closes after i = 1, and the third cell waits in the
            // open row.
            if (i % 2 == 1) {
                mLLFolders.addView(ll);
                ll = newLinearLayout(LinearLayout.HORIZONTAL, LL_MATCH_PARENT, LL_WRAP_CONTENT);
            }
        }

        // 当前不是一行两个，则新建一个空布局完成最后一行补位
        if ((i - 1) % 2 == 0) {
            // Here i equals the folder count. For 3 folders, (3 - 1) % 2 == 0, so a transparent
            // filler cell completes the open row and the row is attached. For 2 folders, (2 - 1) %
            // 2 == 1 and nothing is added, since the loop already attached the row.
            RelativeLayout rl = newRelativeLayout();
            rl.setBackgroundColor(Color.TRANSPARENT);
            rl.setPadding(20, 20, 20, 20);
            LinearLayout.LayoutParams rlLP = new LinearLayout.LayoutParams(0, LL_WRAP_CONTENT, 1);
            rl.setLayoutParams(rlLP);
            ll.addView(rl);
            mLLFolders.addView(ll);
        }

        // Thumbnail tasks start only after every cell exists, because each task finds its cell by
        // tag when it completes.
        decodeFolderThumbBitmap(mPageType);
    }

    /**
     * 新建ImageView
     * <p/>
     * 添加点击事件，跳转到照片展示Activity
     */
    private ImageView newFolderThumbIV(Bitmap bit, int defaultThumbRes) {
        ImageView iv = new ImageView(this);

        // Full cell width and a fixed height of 290 pixels; the folder's default resource is shown
        // until a task refreshes the cell.
        RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(RL_MATCH_PARENT, 290);
        iv.setLayoutParams(rlP);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 设置默认缩略图
        iv.setImageResource(defaultThumbRes);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 根据控件id找到对应的文件夹名称
                int i = (v.getId() - 1) / 2;
                // For example, the fourth cell has id 4, which gives row (4 - 1) / 2 = 1 and
                // column (4 - 1) % 2 = 1, the right cell of the second row. The name is then read
                // from that cell's bottom bar.
                LinearLayout fll = (LinearLayout) mLLFolders.getChildAt(i);
                RelativeLayout frl = (RelativeLayout) fll.getChildAt((v.getId() - 1) % 2);
                RelativeLayout nestedFrl = (RelativeLayout) frl.getChildAt(1);
                LinearLayout nestedLL = (LinearLayout) nestedFrl.getChildAt(0);

                TextView name = (TextView) nestedLL.getChildAt(0);
                String nameStr = (String) name.getText();

                // With 5 folders and id 4 the index is 5 - 4 = 1, the element shown at display
                // index 3. This holds only while the list keeps the size and order it had when the
                // grid was built.
                int index = mAllFoldersInfoList.size() - v.getId();
                FolderInfo fi = mAllFoldersInfoList.get(index);
                // Remembers the thumbnail path of the folder being opened.
                mActivieFolderThumPath = fi.getThumbPicPath();

                // Opens the photos page for the folder with its name and the current page type;
                // the result brings control back to onActivityResult.
                Intent intent = new Intent(PrivateFoldersDisplayActivity.this,
                        PrivatePhotosDisplayActivity.class);
                intent.putExtra("folder_name", nameStr);
                intent.putExtra("folder_type", mPageType.toString());
                startActivityForResult(intent, REQUEST_PHOTOS_DISPLAY_ACTIVITY_CODE);
            }
        });
        return iv;
    }

    /**
     * 文件夹底部栏：文件夹名称和重命名、删除按钮
     */
    private RelativeLayout newFolderBottom(String name, int photosNum, int
            relativeIVId, int folderInfoIndex) {
        RelativeLayout rl = newRelativeLayout();

        RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(RL_MATCH_PARENT,
                RL_WRAP_CONTENT);
        // The bar sits below the thumbnail, using its id as the anchor, so that id must already be
        // set when this is called.
        rlP.addRule(RelativeLayout.BELOW, relativeIVId);
        rl.setLayoutParams(rlP);
        rl.setPadding(30, 0, -30, 0);

        rl.setBackgroundColor(getResources().getColor(R.color.main_bg_grey));

        //新建文件夹名称
        LinearLayout ll = newFolderBottomLeft(name, photosNum);
        rl.addView(ll);

        //设置界面和系统文件夹不显示更改名称和删除选项
        boolean isSystemFolder = (name.equalsIgnoreCase(mContext.getString(R.string.photo)) ||
                name.equalsIgnoreCase(mContext.getString(R.string.video)));

        // Every folder on the SETTING page, and any folder whose name matches the photo or video
        // string resource (ignoring case), gets no rename or delete icon; its bar holds only the
        // name block.
        if (mPageType == Constants.FolderPageType.SETTING || isSystemFolder) {
            return rl;
        }

        //新建删除图标
        ImageView iv = newFolderDeleteIV(folderInfoIndex);
        rl.addView(iv);

        //新建重命名图标
        ImageView ivReName = newFolderRenameIV(folderInfoIndex, iv.getId());
        // The rename icon is anchored LEFT_OF the delete icon's id, which is why the delete icon
        // is built first. Given thumbnail id t, the delete icon gets t + 2 and the rename icon t +
        // 1.
        rl.addView(ivReName);

        return rl;
    }

    /**
     * 新建一个线性垂直布局,居左边，内含文件夹名称
     */
    private LinearLayout newFolderBottomLeft(String name, int photosNum) {
        LinearLayout ll = newLinearLayout(LinearLayout.VERTICAL, LL_MATCH_PARENT,
                LL_MATCH_PARENT);

        RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(RL_WRAP_CONTENT,
                RL_WRAP_CONTENT);
        rlP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ll.setLayoutParams(rlP);

        TextView tvName = new TextView(this);
        LinearLayout.LayoutParams llPName = new LinearLayout.LayoutParams(LL_WRAP_CONTENT,
                LL_WRAP_CONTENT, 2);
        tvName.setLayoutParams(llPName);
        tvName.setGravity(Gravity.CENTER);
        tvName.setText(name);
        tvName.setTextColor(getResources().getColor(R.color.text_grey));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvName.setMaxLines(1);
        // Name width is capped at 27% of the screen, computed in integer arithmetic: 1080 px gives
        // 1080 * 27 / 100 = 291 px, shown on one line.
        tvName.setMaxWidth(mScreenWidth * 27 / 100);
        // The name must stay child 0 and the count child 1; click handlers read the name, and
        // onPostExecute rewrites the count, by those positions.
        ll.addView(tvName);

        TextView tvNum = new TextView(this);
        tvNum.setText(String.valueOf(photosNum));
        ll.addView(tvNum);

        return ll;
    }


    /**
     * 新建重命名图标
     */
    private ImageView newFolderRenameIV(int index, int relativeIVId) {
        ImageView iv = new ImageView(this);
        // Thumbnail id + 1, which is display index + 2.
        iv.setId(index + 1);

        RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(89, 70);
        rlP.addRule(RelativeLayout.LEFT_OF, relativeIVId);
        rlP.addRule(RelativeLayout.CENTER_VERTICAL);
        iv.setLayoutParams(rlP);

        iv.setImageResource(R.drawable.icon_rename);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = (v.getId() - 2) / 2;
                // Subtracting 2 recovers the display index: the rename icon for display index 3
                // has id 5, which gives row (5 - 2) / 2 = 1 and column (5 - 2) % 2 = 1.
                LinearLayout fll = (LinearLayout) mLLFolders.getChildAt(i);
                RelativeLayout frl = (RelativeLayout) fll.getChildAt((v.getId() - 2) % 2);
                RelativeLayout nestedFrl = (RelativeLayout) frl.getChildAt(1);
                LinearLayout nestedLL = (LinearLayout) nestedFrl.getChildAt(0);

                TextView name = (TextView) nestedLL.getChildAt(0);
                String nameStr = (String) name.getText();

                // The shown name is passed both as the folder to rename and as the dialog's
                // starting text.
                openRenameFolderAlertDialog(nameStr, nameStr, mPageType);
            }
        });

        return iv;
    }


    /**
     * 新建删除图标
     */
    private ImageView newFolderDeleteIV(int index) {
        ImageView iv = new ImageView(this);
        // Thumbnail id + 2, which is display index + 3.
        iv.setId(index + 2);

        RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(118, 70);
        rlP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlP.addRule(RelativeLayout.CENTER_VERTICAL);
        iv.setLayoutParams(rlP);

        iv.setImageResource(R.drawable.delete_folder);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = (v.getId() - 3) / 2;
                // For example, display index 2 has delete id 5, which gives row (5 - 3) / 2 = 1
                // and column (5 - 3) % 2 = 0, the left cell of the second row.
                LinearLayout fll = (LinearLayout) mLLFolders.getChildAt(i);
                RelativeLayout frl = (RelativeLayout) fll.getChildAt((v.getId() - 3) % 2);
                RelativeLayout nestedFrl = (RelativeLayout) frl.getChildAt(1);
                LinearLayout nestedLL = (LinearLayout) nestedFrl.getChildAt(0);

                TextView name = (TextView) nestedLL.getChildAt(0);
                String nameStr = (String) name.getText();

                //显示删除确认对话框
                openDeleteFolderAlertDialog(nameStr, nameStr, mPageType);
            }
        });

        return iv;
    }

    /**
     * 新建线性布局
     */
    private LinearLayout newLinearLayout(int orientation, int layoutWidth, int layoutHeight) {
        LinearLayout ll = new LinearLayout(this);

        LinearLayout.LayoutParams llP;
        // Params are attached only when both sizes are negative, as with MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2). Other sizes leave the layout without params, so its parent supplies
        // defaults when it is added.
        if (layoutWidth < 0 && layoutHeight < 0) {
            llP = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
            ll.setLayoutParams(llP);
        }

        ll.setOrientation(orientation);
        return ll;
    }

    /**
     * 新建相对布局
     */
    private RelativeLayout newRelativeLayout() {
        RelativeLayout rl = new RelativeLayout(this);
        return rl;
    }


    /**
     * 弹出创建文件夹对话框
     */
    private void openCreateFolderDialog() {

        mAlertDialogBuilder.setTitle(getString(R.string.create_folder));

        // A new EditText is inflated for each dialog because a view can have only one parent.
        final EditText editText = (EditText) LayoutInflater.from(this).inflate(
                R.layout.iterm_edit, null);

        // The message is cleared because the shared builder may still hold a delete confirmation.
        mAlertDialogBuilder.setMessage(null);

        mAlertDialogBuilder.setView(editText);

        mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //获取输入框中的文本
                        String inputString = editText.getText().toString();
                        //文件夹名称不能为空
                        if (inputString == null || "".equals(inputString.trim())) {
                            // Input that is empty after trimming is rejected with a toast, and the
                            // listener returns without creating anything.
                            CommonUtil.showToast(mContext,
                                    getString(R.string.folder_name_alert_empty));
                            return;
                        }
                        // Slashes are removed before trimming, so " a/b " becomes "ab". The toasts
                        // below show the input after slash removal but before trimming.
                        if (inputString.contains("/")) {
                            inputString = inputString.replace("/", "");
                        }
                        String folderName = inputString.trim();
                        //不能存在于保存的FolderInfo对象中，也不能存在于文件系统之中
                        if (FolderInfo.getStaticFolderInfo(folderName, mPageType) != null) {
                            // A name is refused when FolderInfo already knows it for this page
                            // type, or when a file or directory already exists at the path it
                            // would get.
                            CommonUtil.showToast(mContext,
                                    inputString + " " + getString(R.string.folder_name_alert_exist));
                            return;
                        }
                        if (new File(FolderInfo.getFolderPath(mContext, folderName, mPageType))
                                .exists()) {
                            CommonUtil.showToast(mContext,
                                    inputString + " " + getString(R.string.folder_name_alert_exist));
                            return;
                        }

                        // Creation runs on the main thread without a task, and the grid is rebuilt
                        // straight after so the new folder appears.
                        FolderInfo.createFolder(folderName
                                , mPageType, mContext);
                        showFolders();
                    }
                });

        // The cancel button only closes the dialog.
        mAlertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        showAlertDialog();
    }

    /**
     * 弹出重命名文件夹对话框
     */
    private void openRenameFolderAlertDialog(final String oldName, final String initialText, final Constants.FolderPageType pageType) {

        mAlertDialogBuilder.setTitle(getString(R.string.rename_folder));
        // The message is cleared for the same reason as in the create dialog.
        mAlertDialogBuilder.setMessage(null);

        final EditText editText = (EditText) LayoutInflater.from(this).inflate(
                R.layout.iterm_edit, null);
        // Prefilled with the current name so the user edits it instead of retyping.
        editText.setText(initialText);

        mAlertDialogBuilder.setView(editText);

        mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //获取输入框中的文本
                        String inputString = editText.getText().toString();
                        //文件夹名称不能为空
                        if (inputString == null || "".equals(inputString.trim())) {
                            CommonUtil.showToast(mContext,
                                    getString(R.string.folder_name_alert_empty));
                            return;
                        }
                        if (inputString.contains("/")) {
                            inputString = inputString.replace("/", "");
                        }
                        String newName = inputString.trim();
                        //不能存在于保存的FolderInfo对象中，也不能存在于文件系统之中
                        if (FolderInfo.getStaticFolderInfo(newName, mPageType) != null) {
                            CommonUtil.showToast(mContext,
                                    inputString + " " + getString(R.string.folder_name_alert_exist));
                            return;
                        }
                        if (new File(FolderInfo.getFolderPath(mContext, newName, mPageType))
                                .exists()) {
                            CommonUtil.showToast(mContext,
                                    inputString + " " + getString(R.string.folder_name_alert_exist));
                            return;
                        }

                        //文件名可用,重命名
                        FolderWorkerTask task = new FolderWorkerTask();
                        // The rename runs off the main thread as RENAME_FOLDER with the old and
                        // new names; when the task finishes it rebuilds the grid.
                        mTaskCollection.add(task);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants
                                .FileAction.RENAME_FOLDER.toString(), oldName, newName);
                    }
                });
        mAlertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        showAlertDialog();
    }

    /**
     * 弹出删除文件夹对话框
     */
    private void openDeleteFolderAlertDialog(final String folderName, String message, final
    Constants.FolderPageType pageType) {
        mAlertDialogBuilder.setTitle(getString(R.string.delete_folder));
        // The confirmation text is the folder name itself. setView(null) drops any EditText left
        // on the shared builder by a previous create or rename dialog.
        mAlertDialogBuilder.setMessage(message);
        mAlertDialogBuilder.setView(null);
        mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs as a DELETE_FOLDER task, which takes the page type from
                        // mPageType when it runs.
                        FolderWorkerTask task = new FolderWorkerTask();
                        mTaskCollection.add(task);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants
                                .FileAction.DELETE_FOLDER.toString(), folderName);
                    }
                });

        mAlertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        showAlertDialog();
    }


    /**
     * 获取文件夹缩略图控件的tag
     */
    private String getFolderThumbTag(FolderInfo fi) {
        // The tag is the folder type's string form, an underscore and the name. onPostExecute
        // rebuilds this string from the FolderInfo it loaded to find the matching thumbnail, so
        // both sides must build it through this method.
        StringBuilder sb = new StringBuilder();
        //将类型与名称连接起来作为TAG
        sb.append(fi.getFolderType()).append("_").append(fi.getName());

        return sb.toString();
    }

    /**
     * 后台执行文件夹操作,主线程中实现UI更新
     */
    public class FolderWorkerTask extends AsyncTask<String, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes values written in the
         * background visible to the main-thread callback.
         */
        private String mFolderName;
        private Constants.FileAction mFileAction;
        private FolderInfo mFolderInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // START is one static shared by all tasks, so each task restamps it with the current
            // instance id; doInBackground and onPostExecute compare CURRENT against this shared
            // value.
            START_TASK_ACTIVITY_INSTANCE_ID = CURRENT_ACTIVITY_INSTANCE_ID;
            // Every task shows the same dialog, and each task dismisses it when it finishes, so it
            // hides as soon as any one task completes.
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
        }

        /**
         * 该任务只有在启动它的Activity仍在运行时才有效
         */
        @Override
        protected Void doInBackground(String... params) {
            // No work is done once the starting activity has been destroyed (CURRENT is -1) or
            // replaced by a new instance (CURRENT is a newer timestamp).
            if (CURRENT_ACTIVITY_INSTANCE_ID != START_TASK_ACTIVITY_INSTANCE_ID) {
                return null;
            }
            // A null or empty action does nothing. Otherwise params[0] must name a FileAction
            // constant, or valueOf throws.
            if (params[0] == null || "".equals(params[0])) {
                return null;//动作为空时不处理
            }

            //params[0] fileAction
            mFileAction = Constants.FileAction.valueOf(params[0]);

            // INIT_FOLDER_INFO only looks the folder up by name (params[1]) and type name
            // (params[2]); the UI update happens in onPostExecute.
            if (Constants.FileAction.INIT_FOLDER_INFO == mFileAction) {
                //params[1] 文件夹名称
                mFolderName = params[1];
                //params[2] 文件夹类型
                Constants.FolderPageType folderType = Constants.FolderPageType.valueOf(params[2]);

                // May be null, and then onPostExecute leaves the cell untouched.
                mFolderInfo = FolderInfo.getStaticFolderInfo(mFolderName, folderType);

                return null;
            }

            // Deletion uses the activity's current mPageType, read on the worker thread.
            if (Constants.FileAction.DELETE_FOLDER == mFileAction) {
                MLog.d(TAG, "Delete folder start:" + Constants.getTime());
                mFolderName = params[1];
                FolderInfo.deleteFolder(mContext, mFolderName, mPageType);
                MLog.d(TAG, "Delete folder end:" + Constants.getTime());

            } else if (Constants.FileAction.RENAME_FOLDER == mFileAction) {
                //文件夹重命名
                Log.d(TAG, "Rename folder start:" + Constants.getTime());
                mFolderName = params[1];
                String newFolderName = params[2];

                FolderInfo.renameFolder(mFolderName, newFolderName, mPageType, mContext);

                // Clearing the flag makes the next initFoldersInfo call, from showFolders in
                // onPostExecute, repopulate this type so the new name appears. A SETTING page type
                // clears neither flag.
                if (mPageType == Constants.FolderPageType.PHOTO) {
                    MainApplication.getInstance().mPhotoFoldersInfoInited = false;
                } else if (mPageType == Constants.FolderPageType.VIDEO) {
                    MainApplication.getInstance().mVideoFoldersInfoInited = false;
                }

                MLog.d(TAG, "Rename folder end:" + Constants.getTime());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task leaves mTaskCollection even when its result is about to be discarded.
            if (mTaskCollection != null)
                mTaskCollection.remove(this);

            // Results for a destroyed or replaced activity are ignored before any view or dialog
            // is touched; onDestroy has already dismissed the dialogs.
            if (CURRENT_ACTIVITY_INSTANCE_ID != START_TASK_ACTIVITY_INSTANCE_ID) {
                MLog.d(TAG, "task and activity not match");
                return;
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            if (mFileAction == Constants.FileAction.INIT_FOLDER_INFO) {
                if (mFolderInfo == null) {
                    return;
                }

                // An empty grid, such as one just cleared, has no cell to update.
                if (mLLFolders == null || mLLFolders.getChildCount() <= 0) {
                    return;
                }
                // Scans every row and cell for the thumbnail whose tag matches this folder,
                // skipping null children. The casts assume the structure showFolders builds:
                // LinearLayout rows holding RelativeLayout cells with an ImageView first.
                for (int i = 0; i < mLLFolders.getChildCount(); i++) {
                    LinearLayout ll = (LinearLayout) mLLFolders.getChildAt(i);
                    if (ll == null) {
                        continue;
                    }
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        RelativeLayout rl = (RelativeLayout) ll.getChildAt(j);
                        if (rl == null) {
                            continue;
                        }
                        ImageView iv = (ImageView) rl.getChildAt(0);
                        if (iv == null) {
                            continue;
                        }

                        String tag = (String) iv.getTag();
                        if (tag == null || !tag.equals(getFolderThumbTag(mFolderInfo))) {
                            continue;
                        }

                        // The matched thumbnail is set to the folder's default resource.
                        iv.setImageResource(mFolderInfo.getDefaultThumbRes());

                        //刷新文件夹名称后照片数量
                        RelativeLayout rlNested = (RelativeLayout) rl.getChildAt(1);
                        if (rlNested == null) {
                            continue;
                        }

                        LinearLayout nestedLL = (LinearLayout) rlNested.getChildAt(0);
                        if (nestedLL == null) {
                            continue;
                        }

                        // Child 1 of the name block is the count TextView added by
                        // newFolderBottomLeft.
                        TextView tvNum = (TextView) nestedLL.getChildAt(1);
                        if (tvNum == null) {
                            continue;
                        }
                        tvNum.setText(String.valueOf(mFolderInfo.getPhotosNum()));
                    }
                }
            } else {
                // Delete and rename rebuild the whole grid, and so does a task whose action was
                // empty, since mFileAction then stays null. The rebuild starts new
                // INIT_FOLDER_INFO tasks.
                showFolders();
            }
        }
    }

    /**
     * 初始化对话框
     */
    private void initProgressDialog() {
        // Not cancelable, so the user cannot close it while tasks run; onPreExecute replaces this
        // placeholder message with the loading string.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("loading...");
        mProgressDialog.setCancelable(false);
    }

    /**
     * 展示自定义对话框
     */
    private void showAlertDialog() {
        // A new dialog is built from the shared builder on each call and replaces the stored
        // reference, so onDestroy dismisses only the most recently shown dialog.
        mAlertDialog = mAlertDialogBuilder.create();
        // Touching outside the dialog cancels it without running either button's listener.
        mAlertDialog.setCanceledOnTouchOutside(true);
        mAlertDialog.show();
    }
}
