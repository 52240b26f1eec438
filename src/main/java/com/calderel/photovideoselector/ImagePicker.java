/*
 * A process-wide singleton that holds the photo picker's settings and launches a capture app.
 * Setup code writes the settings through the setters, and the picker screens read them back later
 * through getInstance, so the values must be set before those screens open. The fields are plain
 * values with no defaults, so an unset limit is 0 and an unset loader is null. takePictureVideo
 * only starts the capture app; the caller handles the result.
 */
package com.calderel.photovideoselector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.calderel.photovideoselector.loader.ImageLoader;
import com.calderel.photovideoselector.util.MMLog;
import com.calderel.photovideoselector.util.ProviderUtil;
import com.calderel.photovideoselector.view.CropImageView;

import java.io.File;

/**
 * The shared picker settings and the camera launch.
 */
public class ImagePicker {

    public static final String TAG = "ImagePicker";

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final ImagePicker mInstance = new ImagePicker();

    /**
     * Null until setImageLoader runs. ImageGridActivity calls getImageLoader().displayImage for
     * each tile without a null check, so a loader must be set before the grid is shown.
     */
    private ImageLoader imageLoader;
    private boolean showCamera;
    private boolean crop;
    private boolean saveRectangle;
    /**
     * Defaults to 0. With 0, the grid's check "selected >= limit" blocks every tick.
     */
    private int selectLimit;
    private CropImageView.Style style;
    private int focusWidth;
    private int focusHeight;
    private int outPutX;
    private int outPutY;
    private boolean multiMode;

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setSaveRectangle(boolean saveRectangle) {
        this.saveRectangle = saveRectangle;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setStyle(CropImageView.Style style) {
        this.style = style;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public void setOutPutX(int outPutX) {
        this.outPutX = outPutX;
    }

    public void setOutPutY(int outPutY) {
        this.outPutY = outPutY;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    /**
     * Starts the camera action (MediaStore.ACTION_IMAGE_CAPTURE or ACTION_VIDEO_CAPTURE) for result,
     * writing into file through the FileProvider. The caller keeps the file's path to handle the result.
     */
    public void takePictureVideo(Activity activity, File file, String action, int requestCode) {
        Intent intent = new Intent(action);
        // The authority comes from ProviderUtil. FileProvider.getUriForFile throws
        // IllegalArgumentException for a file outside the paths configured for that provider.
        Uri uri = FileProvider.getUriForFile(activity, ProviderUtil.getFileProviderName(activity), file);
        MMLog.d(TAG, "takePictureVideo " + action + " to " + uri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Without this grant the capture app cannot open the content URI for writing.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The outcome comes back to the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
