/*
 * Holds app-wide constants and lookup tables: action and page enums, selection limits, intent
 * extra keys, and static maps that pair a plain file extension with a stored postfix and with the
 * two bytes expected at the start of a decoded file. All maps are filled in static blocks when the
 * class first loads and are handed out as the live objects, so a change made by one caller is seen
 * by every other caller. A few helpers check a password against the built-in default list, format
 * the current time and log randomly generated digit strings.
 */
package com.calderel.safebox;

import android.util.Base64;

import com.calderel.util.MLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class Constants {

    private static final String TAG = "Constants";

    public enum FileAction{
        IMPORT_IMAGES, EXPORT_IMAGES, DELETE_IMAGES, INIT_FOLDER_INFO,

        //folder action
        DELETE_FOLDER, RENAME_FOLDER,

        RESTORE_IMAGES, MOVE_IMAGES,

        MOVE_VIDEOS, IMPORT_VIDEOS, EXPORT_VIDEOS
    }

    public enum FolderPageType{
        PHOTO, VIDEO, SETTING
    }

    private static final String DEFAULT_PWD_KEY = "101";

    /**
     * Holds one entry, under DEFAULT_PWD_KEY, whose value is an array of ten four-digit strings;
     * isDefaultPassword reads only that key.
     */
    private static HashMap<String, String[]> DEFAULT_PASSWORD_MAP = new HashMap<String, String[]>();
    static{
        String[] PWD101 = {"2358", "1321", "3455", "8914", "3139",
                           "9182", "8374", "7561", "1702", "3985"};
        DEFAULT_PASSWORD_MAP.put(DEFAULT_PWD_KEY, PWD101);
    }

    public static final boolean ENABLE_SELECT_ALL = true;

    // select number limits
    public static final int MAX_SELECT_NUM = 10;
    public static final int MAX_SELECT_NUM_UNLIMITE = 65535;
    public static final int MAX_SHARE_VIDEO_NUM = 1;

    // file post fix separator
    public static final String FILE_POSTFIX_SEPARATOR = ".";
    public static final String UNDER_LINE_SEPARATOR = "_";
    public static final String FILE_SEPARATOR = "/";

    // intent extra keys
    public static final String SUCCESS_MOVE_IMGs_PATH = "success_move_imgs_path";
    public static final String FOLDER_NAME = "folder_name";
    public static final String FOLDER_THUMB_PIC_PATH = "folder_thumb_pic_path";
    public static final String FOLDER_PHOTOS_NUM = "folder_photos_num";
    public static final String FOLDER_TYPE = "folder_type";
    public static final String FOLDER_CREATION_TIME = "folder_creation_time";
    public static final String SELECTED_IMGs_PATH = "selected_imgs_path";
    public static final String VIDEO_PATH = "video_path";
    public static final String VIDEO_FIRST_PIC_PATH = "video_first_pic_path";
    public static final String SETTING_PAGE_IS_RECYCLE_BIN = "setting_page_is_recycle_bin";
    public static final String RESET_PASSWORD = "reset_password";

    // base64_encode flags
    public static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    // image id sequence number modify num
    public static final int IMAGE_ID_SEQ_MOD = 10;

    // encrypt file header password bytes
    public static final byte ENCRYPT_FILE_HEAD_PASSWORD[] = {(byte) Integer.parseInt("77", 16),
                                                             (byte) Integer.parseInt("77", 16) };

    /**
     * These three are not final, so any code can reassign them at runtime.
     */
    public static String BitMap2PicFormat = "jpg";
    /**
     * The two unknown postfix values match the unknownI and unknownV keys in the postfix maps
     * below, so a capture with no known extension still gets a mapping.
     */
    public static String UnknownCaptureImgPostFix = "unknownI";
    public static String UnknownCaptureVideoPostFix = "unknownV";

    /**
     * Returns the map itself, not a copy, so a caller that adds or removes entries changes what
     * isDefaultPassword sees.
     */
    public static HashMap<String, String[]> getDefaultPasswordMap(){
        return DEFAULT_PASSWORD_MAP;
    }

    public static String getTime() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
        // uses the default locale and time zone and gives millisecond precision.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * Each of its seven entries has the exact reverse in DecryptFilePostFixMap, so mapping an
     * extension there and back returns it unchanged; a new file type needs an entry in both maps.
     */
    private static final HashMap<String, String> EncryptFilePostFixMap = new HashMap<String, String>();
    private static final HashMap<String, String> DecryptFilePostFixMap = new HashMap<String, String>();
    /**
     * Holds only the mp4 and unknownV postfixes, so a lookup with an image postfix returns null,
     * which lets callers tell video files from images.
     */
    private static final HashMap<String, String> DecryptVideoPostFixMap = new HashMap<String, String>();
    /**
     * Has keys for five extensions and none for unknownI or unknownV, so get returns null for
     * those two.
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
    }

    static {
        DecryptFilePostFixMap.put("cG5n", "png");
        DecryptFilePostFixMap.put("anBn", "jpg");
        DecryptFilePostFixMap.put("anBlZw", "jpeg");
        DecryptFilePostFixMap.put("Ym1w", "bmp");
        DecryptFilePostFixMap.put("bXA0", "mp4");
        DecryptFilePostFixMap.put("dW5", "unknownV");
        DecryptFilePostFixMap.put("rbm", "unknownI");
    }

    static {
        DecryptVideoPostFixMap.put("bXA0", "mp4");
        DecryptVideoPostFixMap.put("dW5", "unknownV");
    }

    static {
        // Integer.parseInt with radix 16 then a cast to byte keeps the low 8 bits: "FF" is 255 and
        // becomes -1, "D8" is 216 and becomes -40, so the values match signed bytes read from a
        // file.
        DecryptFileHeaderMap.put("png", new byte[]{(byte) Integer.parseInt("89", 16), (byte) Integer.parseInt("50", 16)});
        DecryptFileHeaderMap.put("jpg", new byte[]{(byte) Integer.parseInt("FF", 16), (byte) Integer.parseInt("D8", 16)});
        DecryptFileHeaderMap.put("jpeg", new byte[]{(byte) Integer.parseInt("FF", 16), (byte) Integer.parseInt("D8", 16)});
        DecryptFileHeaderMap.put("bmp", new byte[]{(byte) Integer.parseInt("42", 16), (byte) Integer.parseInt("4D", 16)});
        // only the first two mp4 header bytes (00 00) are checked
        DecryptFileHeaderMap.put("mp4", new byte[]{(byte) Integer.parseInt("00", 16), (byte) Integer.parseInt("00", 16)});
    }

    public static HashMap<String, String> getEncryptFilePostFixMap(){
        return EncryptFilePostFixMap;
    }

    public static HashMap<String, String> getDecryptFilePostFixMap(){
        return DecryptFilePostFixMap;
    }

    public static HashMap<String, String> getDecryptVideoPostFixMap(){
        return DecryptVideoPostFixMap;
    }

    public static HashMap<String, byte[]> getDecryptFileHeaderMap(){
        return DecryptFileHeaderMap;
    }

    public static boolean isDefaultPassword(String pwd){
        boolean exist = false;
        // Null, empty or all-whitespace input returns false without touching the map.
        if(pwd != null && !("".equals(pwd.trim()))){
            String[] passwd = DEFAULT_PASSWORD_MAP.get(DEFAULT_PWD_KEY);
            for(int i=0;i<passwd.length;i++){
                // The comparison uses the untrimmed input, so a listed password with spaces around
                // it passes the blank check but matches nothing.
                if(passwd[i].equals(pwd)){
                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    // generate random password
    public static void randomPassword(){
        final String sourceStr = "0123456789";
        // Builds ten strings of ten digits each and only logs them through MLog.d; nothing is
        // stored or returned.
        for (int j=0;j<10;j++){
            Random random = new Random();
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<10; i++){
                // nextInt(10) yields 0 to 9, which indexes one digit character of sourceStr.
                sb.append(sourceStr.charAt(random.nextInt(sourceStr.length())));
            }
            MLog.d(TAG, j+" random password:"+sb.toString());
        }
    }
}
