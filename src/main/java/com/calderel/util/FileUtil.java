/*
 * File helpers. moveFile tries a rename first and falls back to copying through channels, then
 * deletes the source.
 */
package com.calderel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtil {
    private static final String TAG = "FileUtil";

    // Renames src to dist; where a rename is not possible (another volume) it copies, then deletes src.
    public static boolean moveFile(String srcPath, String distPath) {
        File src = new File(srcPath);
        File dist = new File(distPath);
        // renameTo returns false, for example across volumes, and the code then copies instead.
        if (src.renameTo(dist)) {
            return true;
        }
        try {
            copyFileUsingFileChannels(src, dist);
        } catch (IOException e) {
            MLog.d(TAG, "Move file error, src:" + srcPath + " dist:" + distPath + ":" + e.getMessage());
            return false;
        }
        // After a good copy this still returns false if the source cannot be deleted; the copy is
        // kept.
        return src.delete();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        // Try-with-resources closes both channels, and with them their streams, even when the
        // transfer throws.
        try (FileChannel inputChannel = new FileInputStream(source).getChannel();
             FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
    }
}
