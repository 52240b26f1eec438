package com.calderel.commonlib.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.calderel.photovideoselector.util.ProviderUtil;

import java.io.File;

public class Utils {

    // A content:// URI for the file, served by the app's FileProvider.
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, ProviderUtil.getFileProviderName(context), file);
    }
}
