/*
 * Thin wrappers over android.util.Log at verbose, debug, info, warn and error levels. Every method
 * that takes a tag swaps a null or empty tag for the shared TAG. The one-argument d always logs
 * under TAG.
 */
package com.calderel.photovideoselector.util;

import android.text.TextUtils;
import android.util.Log;

public final class MMLog {

    public static final String TAG = "MyPhotoHideImagePicker";
    public static final boolean DEBUG_MARK = true;

    public static void v(String tag, String msg) {
        // TextUtils.isEmpty treats null and "" alike, so either falls back to TAG.
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }
        Log.i(tag, msg);
    }


    public static void w(String tag, String msg) {
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }
        Log.e(tag, msg);
    }
}
