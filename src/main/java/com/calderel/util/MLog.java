/*
 * Forwards debug logging to the photo picker's MMLog, with or without a tag.
 */
package com.calderel.util;

import com.calderel.photovideoselector.util.MMLog;

public final class MLog {

    public static void d(String msg) {
        MMLog.d(msg);
    }

    public static void d(String tag, String msg) {
        MMLog.d(tag, msg);
    }
}
