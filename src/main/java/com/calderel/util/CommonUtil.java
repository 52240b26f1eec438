/*
 * Forwards toasts to the photo picker's CommonUtil, and deletes a folder tree by recursion.
 */
package com.calderel.util;

import android.content.Context;

import java.io.File;

public class CommonUtil {

    public static void showToast(Context context, String text) {
        com.calderel.photovideoselector.util.CommonUtil.showToast(context, text);
    }

    // Deletes the folder and everything in it.
    public static void deleteDirWithFile(File dir) {
        // Null or missing input returns quietly.
        if (dir == null || !dir.exists()) {
            return;
        }
        // For a plain file listFiles returns null, so the recursion stops and the file is deleted
        // below.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirWithFile(file);
            }
        }
        // A failure is only logged. A parent whose child was not removed is still non-empty, so
        // its own delete then fails too.
        if (!dir.delete()) {
            MLog.d("CommonUtil", "Delete file error:" + dir.getAbsolutePath());
        }
    }
}
