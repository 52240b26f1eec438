package com.calderel.safebox.imageloader;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calderel.photovideoselector.loader.ImageLoader;

import java.io.File;

/**
 * Loads with Glide at the size asked for (the view's size for 0 x 0). Vault files are plain only
 * while shown, so nothing is written to Glide's disk cache.
 */
public class GlideImageLoader implements ImageLoader {

    // The application context of the last load, for clearMemoryCache.
    private transient Context mContext;

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        mContext = activity.getApplicationContext();
        show(Glide.with(activity).load(new File(path)), imageView, width, height);
    }

    @Override
    public void displayImage(Activity activity, byte[] bytes, ImageView imageView, int width, int height) {
        mContext = activity.getApplicationContext();
        show(Glide.with(activity).load(bytes), imageView, width, height);
    }

    // 0 x 0 asks for no size: Glide then fits the view.
    private <T> void show(DrawableRequestBuilder<T> request, ImageView imageView, int width, int height) {
        request = request.diskCacheStrategy(DiskCacheStrategy.NONE);
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        request.into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        displayImage(activity, path, imageView, width, height);
    }

    @Override
    public void displayImagePreview(Activity activity, byte[] bytes, ImageView imageView, int width, int height) {
        displayImage(activity, bytes, imageView, width, height);
    }

    // Must run on the main thread. Does nothing before the first load.
    @Override
    public void clearMemoryCache() {
        if (mContext != null) {
            Glide.get(mContext).clearMemory();
        }
    }
}
