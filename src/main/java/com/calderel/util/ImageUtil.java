package com.calderel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.calderel.photovideoselector.bean.ImageItem;
import com.calderel.safebox.Constants;
import com.calderel.safebox.FolderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A vault file is named "<image id>.<encrypted postfix>" (see FolderInfo.getImageId), a camera
 * capture "<image id>.<postfix>.<encrypted postfix>", and a video sits beside its first-frame
 * picture under the same name before the last dot. The postfixes are those of the photo picker's
 * CommonUtil maps.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    public static boolean encryptFile(String path) {
        return com.calderel.photovideoselector.util.CommonUtil.encryptFile(path);
    }

    public static boolean decryptFile(String path) {
        return com.calderel.photovideoselector.util.CommonUtil.decryptFile(path);
    }

    /**
     * The encrypted pictures of the folder (video first-frame pictures included, the videos
     * themselves not), in listing order. A folder that can't be listed gives an empty list.
     */
    public static ArrayList<String> getLegalImages(String folderPath) {
        ArrayList<String> images = new ArrayList<String>();
        File[] files = new File(folderPath).listFiles();
        if (files == null) {
            return images;
        }
        HashMap<String, String> decryptPostFixMap = com.calderel.photovideoselector.util.CommonUtil.getDecryptFilePostFixMap();
        HashMap<String, String> decryptVideoPostFixMap = com.calderel.photovideoselector.util.CommonUtil.getDecryptVideoPostFixMap();
        for (File file : files) {
            String postFix = FolderInfo.getFilePostFix(file.getName());
            if (file.isFile() && decryptPostFixMap.containsKey(postFix) && !decryptVideoPostFixMap.containsKey(postFix)) {
                images.add(file.getAbsolutePath());
            }
        }
        return images;
    }

    // getLegalImages ordered by image id, the newest last.
    public static ArrayList<String> getEncryptedImages(String folderPath) {
        return orderByImageId(getLegalImages(folderPath));
    }

    /**
     * Ascending by the image id the file name starts with (the text before its first dot). A
     * name without one is ranked by its last modified time on the same scale (milliseconds * 10).
     */
    public static ArrayList<String> orderByImageId(List<String> paths) {
        ArrayList<String> ordered = new ArrayList<String>(paths);
        Collections.sort(ordered, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Long.compare(getImageIdOfPath(lhs), getImageIdOfPath(rhs));
            }
        });
        return ordered;
    }

    private static long getImageIdOfPath(String path) {
        File file = new File(path);
        String name = file.getName();
        int index = name.indexOf(Constants.FILE_POSTFIX_SEPARATOR);
        try {
            return Long.parseLong(index >= 0 ? name.substring(0, index) : name);
        } catch (NumberFormatException e) {
            return file.lastModified() * 10;
        }
    }

    // An item for a vault file: kept encrypted, and a video page when type is VIDEO.
    public static ImageItem getImageItem(String path, Constants.FolderPageType type) {
        ImageItem imageItem = new ImageItem();
        imageItem.path = path;
        imageItem.viewFromByte = true;
        imageItem.forVideo = (type == Constants.FolderPageType.VIDEO);
        return imageItem;
    }

    // "<imageId>.<postfix of srcFileName>", or "" when srcFileName has no postfix.
    public static String getImageNameOfThatFolder(long imageId, String srcFileName) {
        return FolderInfo.getFileFullName(String.valueOf(imageId), FolderInfo.getFilePostFix(srcFileName));
    }

    // "<imageId>.<encrypted postfix>" for a file to import, or "" when its postfix is not a known one.
    public static String getEncrpytedFileName(String originalPath, long imageId) {
        String encryptPostFix = com.calderel.photovideoselector.util.CommonUtil.getEncryptFilePostFixMap()
                .get(getFileLegalDecryptPostfix(originalPath));
        if (encryptPostFix == null) {
            return "";
        }
        return FolderInfo.getFileFullName(String.valueOf(imageId), encryptPostFix);
    }

    // The file's postfix in lower case when it has an encrypted postfix (e.g. "jpg"), else "".
    public static String getFileLegalDecryptPostfix(String path) {
        if (path == null) {
            return "";
        }
        String postFix = FolderInfo.getFilePostFix(new File(path).getName()).toLowerCase(Locale.US);
        if (com.calderel.photovideoselector.util.CommonUtil.getEncryptFilePostFixMap().containsKey(postFix)) {
            return postFix;
        }
        return "";
    }

    /**
     * The file for the camera to write: "<folderPath><imageId>.jpg" for MEDIA_TYPE_IMAGE or
     * ".mp4" for MEDIA_TYPE_VIDEO. The folder is created if missing; null if it can't be, or for
     * any other type.
     */
    public static File getOutputMediaFile(int type, String folderPath, long imageId) {
        File folder = new File(folderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            MLog.d(TAG, "Create media folder error:" + folderPath);
            return null;
        }
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            return new File(folder, FolderInfo.getFileFullName(String.valueOf(imageId), "jpg"));
        } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return new File(folder, FolderInfo.getFileFullName(String.valueOf(imageId), "mp4"));
        }
        return null;
    }

    // Decodes the picture subsampled to at most width x height; null if it can't be decoded.
    public static Bitmap getBitMap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > width || options.outHeight / inSampleSize > height) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The video's first frame, scaled down to fit width x height. A file that can't be read
     * throws; a video without a frame gives null.
     */
    public static Bitmap getImageFromVideoFirstFrame(String videoPath, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            if (scale >= 1) {
                return frame;
            }
            return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                MLog.d(TAG, "Release retriever error:" + e.getMessage());
            }
        }
    }

    // Writes the bitmap as a JPEG (Constants.BitMap2PicFormat); false if bitmap is null or writing fails.
    public static boolean bitmap2File(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            MLog.d(TAG, "Bitmap to file error:" + path + ":" + e.getMessage());
            return false;
        }
    }

    // Milliseconds as "mm:ss".
    public static String formatTime(long time) {
        long seconds = time / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
