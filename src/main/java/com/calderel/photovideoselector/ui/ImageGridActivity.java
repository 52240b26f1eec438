/*
 * Shows a grid of device images or videos and returns the ticked ones to the caller. onCreate
 * reads the video flag, sizes the tiles and loads every MediaStore row on the main thread, then
 * wires the back button, the confirm button and the grid. mSelectedImages is the state shared by
 * the click listener, the title and the adapter. Each tap changes that list first, then redraws
 * the title and the grid. Video tiles get their thumbnail lazily in getView, and it is cached on
 * disk by file name.
 */
package com.calderel.photovideoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderel.photovideoselector.ImagePicker;
import com.calderel.photovideoselector.R;
import com.calderel.photovideoselector.bean.ImageItem;
import com.calderel.photovideoselector.util.CommonUtil;
import com.calderel.photovideoselector.util.MMLog;
import com.calderel.photovideoselector.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Lists the device's images, or its videos when the "extra_pick_video" extra is true, from
 * MediaStore, and returns the ticked items (at most ImagePicker's select limit) under
 * "extra_result_items" with result code 1004. A video tile shows its first frame, written to
 * CommonUtil.VideoThumbFolderBasePath.
 */
public class ImageGridActivity extends Activity {

    public static final String TAG = "ImageGridActivity";

    /**
     * Must be set before loadImageItems, which chooses the video or image table from it.
     */
    private boolean mPickVideo;
    /**
     * Kept in cursor order, so a grid position is an index into this list.
     */
    private ArrayList<ImageItem> mImageItems = new ArrayList<>();
    /**
     * Holds the same objects as mImageItems. ImageItem does not override equals, so contains and
     * remove match by identity. The list keeps the order in which items were ticked.
     */
    private ArrayList<ImageItem> mSelectedImages = new ArrayList<>();
    private TextView mTitle;
    /**
     * Tile side in pixels, passed as both width and height to the loader.
     */
    private int mImageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);

        mPickVideo = getIntent().getBooleanExtra("extra_pick_video", false);
        mImageSize = Utils.getImageItemWidth(this);
        // Runs synchronously, so onCreate waits until every row has been read.
        loadImageItems();

        // Must be looked up before updateTitle, which writes into it.
        mTitle = findViewById(R.id.tv_grid_title);
        updateTitle();

        findViewById(R.id.tv_grid_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });

        findViewById(R.id.tv_grid_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The list is put as a Serializable extra. It is empty when nothing was ticked.
                intent.putExtra("extra_result_items", mSelectedImages);
                // The result code is 1004, not RESULT_OK, so the caller must test for 1004.
                setResult(1004, intent);
                finish();
            }
        });

        final GridView gridView = findViewById(R.id.gv_image_grid);
        final ImageGridAdapter adapter = new ImageGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem imageItem = mImageItems.get(position);
                // A tap toggles the item. For example, with a limit of 9 and 9 items ticked,
                // tapping a ticked tile removes it, while tapping an unticked tile shows the toast
                // and returns without a redraw.
                if (mSelectedImages.contains(imageItem)) {
                    mSelectedImages.remove(imageItem);
                } else if (mSelectedImages.size() >= ImagePicker.getInstance().getSelectLimit()) {
                    CommonUtil.showToast(ImageGridActivity.this, getString(R.string.select_limit_alert, ImagePicker.getInstance().getSelectLimit()));
                    return;
                } else {
                    mSelectedImages.add(imageItem);
                }
                // The title and grid are redrawn only after the selection has changed.
                updateTitle();
                adapter.notifyDataSetChanged();
            }
        });
    }

    // The newest first; only the file path is read.
    private void loadImageItems() {
        Uri uri = mPickVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the DATA column is requested, sorted by DATE_ADDED from the newest down.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor leaves the list, and so the grid, empty.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            ImageItem imageItem = new ImageItem();
            // Column 0 is DATA, the only column in the projection.
            imageItem.path = cursor.getString(0);
            imageItem.forVideo = mPickVideo;
            mImageItems.add(imageItem);
        }
        cursor.close();
        MMLog.d(TAG, "Found " + mImageItems.size() + " items in " + uri);
    }

    // Shows "selected/limit".
    private void updateTitle() {
        mTitle.setText(getString(R.string.preview_image_count, mSelectedImages.size(), ImagePicker.getInstance().getSelectLimit()));
    }

    /**
     * The video's first frame as a JPEG under VideoThumbFolderBasePath, written once; the video's
     * own path when no frame can be read.
     */
    private String getVideoThumbPath(String videoPath) {
        // The name is the video's file name plus "." plus the format. For example, clip.mp4 maps
        // to "clip.mp4." followed by BitMap2PicFormat inside VideoThumbFolderBasePath.
        File thumbFile = new File(CommonUtil.VideoThumbFolderBasePath + new File(videoPath).getName() + "." + CommonUtil.BitMap2PicFormat);
        // An existing file is reused, so each name is decoded only once.
        if (thumbFile.exists()) {
            return thumbFile.getAbsolutePath();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                // With no frame, the loader is given the video path itself.
                return videoPath;
            }
            // Creates the thumbnail folder on first use.
            thumbFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(thumbFile);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return thumbFile.getAbsolutePath();
        } catch (Exception e) {
            MMLog.d(TAG, "Video thumb error:" + videoPath + ":" + e.getMessage());
            return videoPath;
        } finally {
            // Release runs on every path, including the early returns. Its own failure is only
            // logged.
            try {
                retriever.release();
            } catch (Exception e) {
                MMLog.d(TAG, "Release retriever error:" + e.getMessage());
            }
        }
    }

    /**
     * Reads mImageItems and mSelectedImages from the activity directly, so a notifyDataSetChanged
     * picks up any change to them.
     */
    private class ImageGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImageItems.size();
        }

        @Override
        public ImageItem getItem(int position) {
            return mImageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is, so every bind below sets each part again.
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageGridActivity.this).inflate(R.layout.iterm_photo_view, parent, false);
            }
            ImageItem imageItem = getItem(position);
            ImageView photoView = convertView.findViewById(R.id.iv_photo);
            // On the first display a video's frame is extracted here, on the UI thread.
            String showPath = imageItem.forVideo ? getVideoThumbPath(imageItem.path) : imageItem.path;
            ImagePicker.getInstance().getImageLoader().displayImage(ImageGridActivity.this, showPath, photoView, mImageSize, mImageSize);

            convertView.findViewById(R.id.iv_video_flag).setVisibility(imageItem.forVideo ? View.VISIBLE : View.GONE);
            CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            // Set on each bind, because a recycled view carries the state it had before.
            checkBox.setVisibility(View.VISIBLE);
            // The tile takes the click, so the box only shows the state.
            checkBox.setClickable(false);
            // The checked state is recomputed from the selection on each bind.
            checkBox.setChecked(mSelectedImages.contains(imageItem));
            return convertView;
        }
    }
}
