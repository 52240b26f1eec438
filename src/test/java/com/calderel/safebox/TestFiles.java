package com.calderel.safebox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Files the tests make: plain media files with their real two-byte headers. */
public class TestFiles {

    public static final byte[] JPG_HEAD = {(byte) 0xFF, (byte) 0xD8};
    public static final byte[] PNG_HEAD = {(byte) 0x89, (byte) 0x50};
    public static final byte[] MP4_HEAD = {0x00, 0x00};

    /** Writes head followed by a few bytes of body, creating the parent folders. */
    public static File write(String path, byte[] head) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
            out.write(new byte[]{1, 2, 3, 4, 5, 6});
        }
        return file;
    }

    /** The first two bytes of the file. */
    public static byte[] head(File file) throws IOException {
        byte[] head = new byte[2];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            in.read(head);
        }
        return head;
    }
}
