/*
 * Shared helpers and lookup tables for hiding media files in place. encryptFile overwrites a
 * file's first two bytes with a fixed marker. decryptFile writes back the format's original two
 * header bytes: it maps the file's encoded postfix to a plain postfix, then maps that to a header.
 * The static block fills the maps once, and the getters hand them out by reference. getFilePostFix
 * extracts extensions for both operations, and showToast shows a centered long toast.
 */
package com.calderel.photovideoselector.util;

import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class CommonUtil {
    @SuppressWarnings("unused")
    private static final String TAG = "CommonUtil";
    /**
     * Read once at class load; the hide folder and thumbnail folder below are plain concatenations
     * ending in "/", so callers append file names directly.
     */
    public static final String ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String PhotoHideBasePath = ExternalStoragePath + "/.zzGhvdG9oaWRlCg/";
    public static final String VideoThumbFolderBasePath = PhotoHideBasePath + "VideoThumb/";
    public static final String FILE_POSTFIX_SEPARATOR = ".";
    /**
     * Two-byte marker written at offset 0 by encryptFile; decryptFile only accepts header entries
     * of this same length, so exactly these bytes get replaced.
     */
    public static final byte[] ENCRYPT_FILE_HEAD_PASSWORD = new byte[]{
        (byte)Integer.parseInt("77", 16),
        (byte)Integer.parseInt("77", 16),
    };
    /**
     * Mutable statics, not final; the two unknown postfixes tag captures of unknown format, which
     * both encryptFile and decryptFile refuse.
     */
    public static String BitMap2PicFormat = "jpg";
    public static String UnknownCaptureImgPostFix = "unknownI";
    public static String UnknownCaptureVideoPostFix = "unknownV";

    /**
     * Plain postfix to encoded postfix; the decrypt map below is its exact inverse, pair for pair.
     */
    private static final HashMap<String, String> EncryptFilePostFixMap = new HashMap<String, String>();
    private static final HashMap<String, String> DecryptFilePostFixMap = new HashMap<String, String>();
    /**
     * Subset of the decrypt map holding only the two video entries.
     */
    private static final HashMap<String, String> DecryptVideoPostFixMap = new HashMap<String, String>();
    /**
     * Plain postfix to the two bytes decryptFile restores; the two unknown postfixes have no entry
     * here.
     */
    private static final HashMap<String, byte[]> DecryptFileHeaderMap = new HashMap<String, byte[]>(); 

    static {
        EncryptFilePostFixMap.put("png", "cG5n");
        EncryptFilePostFixMap.put("jpg", "anBn");
        EncryptFilePostFixMap.put("jpeg", "anBlZw");
        EncryptFilePostFixMap.put("bmp", "Ym1w");
        EncryptFilePostFixMap.put("mp4", "bXA0");
        EncryptFilePostFixMap.put("unknownV", "dW5");
        EncryptFilePostFixMap.put("unknownI", "rbm");

        DecryptFilePostFixMap.put("cG5n", "png");
        DecryptFilePostFixMap.put("anBn", "jpg");
        DecryptFilePostFixMap.put("anBlZw", "jpeg");
        DecryptFilePostFixMap.put("Ym1w", "bmp");
        DecryptFilePostFixMap.put("bXA0", "mp4");
        DecryptFilePostFixMap.put("dW5", "unknownV");
        DecryptFilePostFixMap.put("rbm", "unknownI");

        DecryptVideoPostFixMap.put("bXA0", "mp4");
        DecryptVideoPostFixMap.put("dW5", "unknownV");

        // jpg and jpeg share one header value, and mp4 restores two zero bytes.
        DecryptFileHeaderMap.put("png", new byte[]{
                (byte)Integer.parseInt("89", 16),
                (byte)Integer.parseInt("50", 16),
                });
        DecryptFileHeaderMap.put("jpg", new byte[]{
                (byte)Integer.parseInt("FF", 16),
                (byte)Integer.parseInt("D8", 16),
                });
        DecryptFileHeaderMap.put("jpeg", new byte[]{
                (byte)Integer.parseInt("FF", 16),
                (byte)Integer.parseInt("D8", 16),
                });
        DecryptFileHeaderMap.put("bmp", new byte[]{
                (byte)Integer.parseInt("42", 16),
                (byte)Integer.parseInt("4D", 16),
                });
        DecryptFileHeaderMap.put("mp4", new byte[]{
                (byte)Integer.parseInt("00", 16),
                (byte)Integer.parseInt("00", 16),
                });
    }

    /**
     * Returns the shared static map itself, so a caller's put or remove changes what every later
     * lookup sees.
     */
    public static HashMap<String, String> getEncryptFilePostFixMap() {
        return EncryptFilePostFixMap;
    }

    public static HashMap<String, String> getDecryptFilePostFixMap() {
        return DecryptFilePostFixMap;
    }

    public static HashMap<String, String> getDecryptVideoPostFixMap() {
        return DecryptVideoPostFixMap;
    }

    public static HashMap<String, byte[]> getDecryptFileHeaderMap() {
        return DecryptFileHeaderMap;
    }

    // Overwrites the first bytes of the file with ENCRYPT_FILE_HEAD_PASSWORD.
    public static boolean encryptFile(String path) {
        // Null, empty or blank paths are refused before any file is opened.
        if (path == null || "".equals(path.trim())) {
            MMLog.d("CommonUtil", "To encrpyt file path is empty");
            return false;
        } else {
            // The postfix comes from the name only, e.g. "/x/a.b.jpg" gives "jpg"; a name without
            // a dot gives "" and is refused.
            String filePostFix = CommonUtil.getFilePostFix(new File(path).getName());
            if (filePostFix == null || "".equals(filePostFix.trim())) {
                MMLog.d("CommonUtil", "To encrpyt file path postfix is empty");
                return false;
            } else if (UnknownCaptureImgPostFix.equals(filePostFix)
                    || UnknownCaptureVideoPostFix.equals(filePostFix)) {
                // Every other postfix, listed in the maps or not, goes on to be overwritten.
                MMLog.d("CommonUtil", "Unknow format file: " + filePostFix + ", will now encrypt.");
                return false;
            } else {
                // Mode "rw" creates a missing file, so a path to nothing still returns true,
                // leaving a two-byte file; try-with-resources closes the file on every return.
                try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
                    raf.seek(0);
                    // Only the first two bytes change; the length and the rest of the file stay as
                    // they were.
                    raf.write(ENCRYPT_FILE_HEAD_PASSWORD);
                    return true;
                } catch (Exception e) {
                    MMLog.d("CommonUtil", "Encrypt file error:" + path + ":" + e.getMessage());
                    return false;
                }
            }
        }
    }

    // Restores the original file header, chosen by the encrypted file postfix.
    public static boolean decryptFile(String path) {
        // Same guards as encryptFile, but here the postfix must be an encoded one, because it keys
        // the decrypt map.
        if (path == null || "".equals(path.trim())) {
            MMLog.d("CommonUtil", "To decrpyt file path is empty");
            return false;
        } else {
            String filePostFix = CommonUtil.getFilePostFix(new File(path).getName());
            if (filePostFix == null || "".equals(filePostFix.trim())) {
                MMLog.d("CommonUtil", "To decrpyt file path postfix is empty");
                return false;
            } else if (CommonUtil.getEncryptFilePostFixMap().get(CommonUtil.UnknownCaptureImgPostFix).equals(filePostFix)
                    || CommonUtil.getEncryptFilePostFixMap().get(CommonUtil.UnknownCaptureVideoPostFix).endsWith(filePostFix)) {
                // Encoded unknown postfixes stop here, before the header lookup, which has no
                // entry for them anyway.
                MMLog.d("CommonUtil", "Unknow format file: " + filePostFix + ", will now decrypt.");
                return false;
            } else {
                try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
                    raf.seek(0);
                    String encryptFilePostFix = CommonUtil.getFilePostFix(path);
                    if (encryptFilePostFix == null || "".equals(encryptFilePostFix.trim())) {
                        MMLog.d("CommonUtil", "Encrypt can't find encrypt file post fix");
                        return false;
                    } else {
                        // Lookup is exact and case-sensitive: e.g. "anBn" gives "jpg", which then
                        // selects that format's header bytes; a postfix missing from the map is
                        // refused before anything is written.
                        String decryptFilePostFix = CommonUtil.getDecryptFilePostFixMap().get(encryptFilePostFix);
                        if (decryptFilePostFix == null || "".equals(decryptFilePostFix.trim())) {
                            MMLog.d("CommonUtil", "Encrypt can't find decrypt file post fix");
                            return false;
                        } else {
                            byte[] buf = CommonUtil.getDecryptFileHeaderMap().get(decryptFilePostFix);
                            // Requiring the marker's length means the restored header covers
                            // exactly the marker bytes, never leaving part of it or overwriting
                            // extra data.
                            if (buf == null || buf.length != CommonUtil.ENCRYPT_FILE_HEAD_PASSWORD.length) {
                                MMLog.d("CommonUtil", "Encrypt can't find decrypt file header, will not decrypt.");
                                return false;
                            } else {
                                // raf is still at offset 0 from the earlier seek, so the header
                                // lands exactly where the marker was.
                                raf.write(buf);
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    MMLog.d("CommonUtil", "Decrypt file error:" + path + ":" + e.getMessage());
                    return false;
                }
            }
        }
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz". Null, empty or dotless input
     * gives "", and so does a trailing dot ("a." gives "").
     */
    public static String getFilePostFix(final String fileName) {
        if (fileName == null || "".equals(fileName)) {
            return "";
        }

        final int lastSeparatorIndex = fileName.lastIndexOf(CommonUtil.FILE_POSTFIX_SEPARATOR);
        
        // A non-negative index is always below the length, so only the -1 case reaches the else
        // branch.
        if ((lastSeparatorIndex >= 0) && (lastSeparatorIndex < fileName.length())) {
            return fileName.substring(lastSeparatorIndex + 1);
        } else {
            return "";
        }
    }

    /**
     * Does nothing when either argument is null; otherwise shows a long toast centered on screen.
     */
    public static void showToast(Context context, String text) {
        if (text == null || context == null) {
            return;
        }
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
