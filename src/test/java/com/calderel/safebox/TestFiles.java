/*
 * Helpers that write small test files with a chosen head and read a file's first two bytes back,
 * so tests can tell encrypted files from plain ones by their heads. Media is a content provider
 * whose rows list pairs a content uri with a file path: insert adds a row, query returns the paths
 * for a uri in one DATA column, and delete removes rows by uri and path.
 */
package com.calderel.safebox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Files the tests make (plain media files with their real two-byte headers) and the media store. */
public class TestFiles {

    public static final byte[] JPG_HEAD = {(byte) 0xFF, (byte) 0xD8};
    public static final byte[] PNG_HEAD = {(byte) 0x89, (byte) 0x50};
    public static final byte[] MP4_HEAD = {0x00, 0x00};

    /** Writes head followed by a few bytes of body, creating the parent folders. */
    public static File write(String path, byte[] head) throws IOException {
        File file = new File(path);
        // Creates any missing parent folders, so callers can write into a folder that is not there
        // yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
            // Six body bytes follow the head, so a file with a two-byte head is 8 bytes long.
            out.write(new byte[]{1, 2, 3, 4, 5, 6});
        }
        return file;
    }

    /** The first two bytes of the file. */
    public static byte[] head(File file) throws IOException {
        byte[] head = new byte[2];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // The single read's count is ignored, so a file shorter than two bytes leaves zeros in
            // the rest of the array.
            in.read(head);
        }
        return head;
    }

    /** The device's media store: one row (content uri, file path) per file. */
    public static class Media extends ContentProvider {
        /**
         * Each row is {uri string, path}. The list is shared by every call on this provider and is
         * not synchronized.
         */
        final List<String[]> rows = new ArrayList<>();

        List<String> paths(Uri uri) {
            List<String> paths = new ArrayList<>();
            // Uris match by exact string equality.
            for (String[] row : rows) if (row[0].equals(uri.toString())) paths.add(row[1]);
            return paths;
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection and sort are ignored: the cursor always has only the DATA
            // column, with rows in insertion order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (String path : paths(uri)) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Stores only the DATA value and returns the same uri it was given, not a per-row uri.
            rows.add(new String[]{uri.toString(), values.getAsString(MediaStore.MediaColumns.DATA)});
            return uri;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // args[0] must hold the path to remove, so a null or empty args array throws; the
            // return value is the number of rows removed, 0 when nothing matched.
            rows.removeIf(row -> row[0].equals(uri.toString()) && row[1].equals(args[0]));
            return before - rows.size();
        }

        /**
         * Updates change nothing and report 0 rows.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }
}
