/*
 * Manages the encrypted media folders of a private vault kept under the app's external files
 * directory. Each instance stands for one photo or video folder and holds its disk path, its
 * encrypted file paths with the newest last, a matching item list with the newest first, a
 * thumbnail bitmap and a SharedPreferences file named from the type and the folder name. Static
 * helpers build paths, create, list, rename and delete folders, and keep the per-type lists held
 * by MainApplication in step with the disk. Instance methods move files between a folder and its
 * recycle bin, export them decrypted to public storage and register them with MediaStore, or
 * delete them. The recycle and restore paths rebuild the target folder's lists from disk before
 * appending, since counts and thumbnail paths come from the in-memory path list.
 */
package com.calderel.safebox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calderel.photovideoselector.bean.ImageItem;
import com.calderel.util.FileUtil;
import com.calderel.util.ImageUtil;
import com.calderel.util.MLog;
import com.calderel.util.SharedPreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderInfo {
	private static final String TAG = "FoldersInfo";

	/**
	 * Dot-prefixed directory under the app's external files directory; every vault path built in
	 * this class hangs off it.
	 */
	public static final String SafeBox_BaseDirName = ".zzGhvdG9oaWRlCg/";
	public static final String RecycleBinPhotoFolderName = "FFRecycleBinPhoto";
	public static final String RecycleBinVideoFolderName = "FFRecycleBinVideo";
	public static final String SharePhotoFolderBasePath = "SharePhoto/";
	public static final String ShareVideoFolderBasePath = "ShareVideo/";
	public static final String SharePhotoFolderName = "SharePhoto";
	public static final String ShareVideoFolderName = "ShareVideo";
	/**
	 * Public DCIM camera directory, where exports that have no recorded original path are written.
	 */
	public static final String SystemCameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/";

	/**
	 * Drawable shown for a folder with no decodable thumbnail; getDefaultThumbRes picks the video
	 * one for VIDEO folders.
	 */
	public static int DefaultPhotoFolderThum = R.drawable.photo_folder_default;
	public static int DefaultVideoFolderThum = R.drawable.video_folder_default;

	private String mName;
	private String mFolderPath;
	/**
	 * Encrypted file paths in the folder. The last entry is taken as the thumbnail, and
	 * addOneLatestPhoto appends to the end.
	 */
	private ArrayList<String> mAllImagePathList;
	/**
	 * Display items in the reverse order of mAllImagePathList, so the newest entry sits at index
	 * 0.
	 */
	private ArrayList<ImageItem> mAllImageItemList;
	/**
	 * Decoded thumbnail owned by this instance; decodeFolderThumb recycles the previous one before
	 * replacing it.
	 */
	private Bitmap mThumBit;
	private long mCreationTime;

	/**
	 * Preferences file name, fixed at construction from the name and type, so a later
	 * setFolderType does not move the stored data to another file.
	 */
	private String mSPFileName;
	private SharedPreferenceUtil mSPUtil;
	private int mDefaultThumbRes;
	private Context cxt;
	/**
	 * Recycle bin folders are relabelled SETTING after creation, so their real media type has to
	 * be recovered from the folder name.
	 */
	private Constants.FolderPageType mFolderType;

	/**
	 * The creation time defaults to now; getFromSharedPreference overwrites it with the stored
	 * value so that sorting stays the same across launches.
	 */
	public FolderInfo(Constants.FolderPageType folderType, String name, Context context) {
		cxt = context;
		mFolderType = folderType;
		mName = name;
		mFolderPath = getFolderPath(cxt, name, folderType);
		mAllImagePathList = new ArrayList<String>();
		mAllImageItemList = new ArrayList<ImageItem>();
		mSPFileName = getSPFileName(mName, mFolderType);
		mSPUtil = new SharedPreferenceUtil(context, mSPFileName);
		mDefaultThumbRes = getDefaultThumbRes(folderType);
		mCreationTime = System.currentTimeMillis();
	}

	/**
	 * Uses the cached thumbnail path. When none is stored, it takes the last of the folder's legal
	 * images after ordering them by id and caches that choice. The file is decrypted in place,
	 * decoded to fit 370 by 370, then encrypted again. A failure in either crypto step is only
	 * logged. With no images, the bitmap is cleared.
	 */
	public void decodeFolderThumb() {
		String thumbPicPath = mSPUtil.getData("folder_thumb_pic_path", "");
		if (thumbPicPath == null || "".equals(thumbPicPath.trim())) {
			ArrayList<String> filterePics = ImageUtil.orderByImageId(ImageUtil.getLegalImages(mFolderPath));
			if (filterePics == null || filterePics.size() == 0) {
				mThumBit = null;
				return;
			}

			thumbPicPath = filterePics.get(filterePics.size() - 1);
			mSPUtil.putData("folder_thumb_pic_path", thumbPicPath);
		}

		if (!ImageUtil.decryptFile(thumbPicPath)) {
			MLog.d(TAG, "Decrypt folder thumb file error:" + thumbPicPath);
		}

		// Frees the old bitmap's pixels before its reference is replaced.
		if (mThumBit != null && !mThumBit.isRecycled()) {
			mThumBit.recycle();
			mThumBit = null;
		}

		mThumBit = ImageUtil.getBitMap(thumbPicPath, 370, 370);

		if (!ImageUtil.encryptFile(thumbPicPath)) {
			MLog.d(TAG, "Encrypt folder thumb file error:" + thumbPicPath);
		}
	}

	/**
	 * Rereads the folder from disk, then writes the count and the last-path thumbnail to
	 * preferences before building the items.
	 */
	public void buildAllImagePathAndItem() {
		mAllImagePathList = ImageUtil.getEncryptedImages(mFolderPath);

		if (mAllImageItemList == null) mAllImageItemList = new ArrayList<ImageItem>();

		updatePhotoNumSP();
		updateFolderThumbPicSP();

		File folder = new File(mFolderPath);
		String recyclePhotoFolderName = getRecycleBinFolderName(Constants.FolderPageType.PHOTO);
		String recycleVideoFolderName = getRecycleBinFolderName(Constants.FolderPageType.VIDEO);

		// Recycle bin folders carry the SETTING type, so the item type is chosen from the bin's
		// name rather than from mFolderType.
		if (folder.getName().equals(recyclePhotoFolderName)) {
			mAllImageItemList = getEncryptedImageItemList(mAllImagePathList,
					Constants.FolderPageType.PHOTO);
		} else if (folder.getName().equals(recycleVideoFolderName)) {
			mAllImageItemList = getEncryptedImageItemList(mAllImagePathList,
					Constants.FolderPageType.VIDEO);
		} else {
			mAllImageItemList = getEncryptedImageItemList(mAllImagePathList, mFolderType);
		}
	}

	/**
	 * Creates the default folder, named with the localized photo or video string, together with
	 * its preference record, unless the folder already exists on disk.
	 */
	public static void createDefaultFolder(Context cxt, Constants.FolderPageType type) {
		String sharedFolderPath = "";
		if (type == Constants.FolderPageType.PHOTO) {
			sharedFolderPath = PhotoFolderBasePath(cxt) + cxt.getString(R.string.photo) + "/";
		} else if (type == Constants.FolderPageType.VIDEO) {
			sharedFolderPath = VideoFolderBasePath(cxt) + cxt.getString(R.string.video) + "/";
		}

		if (new File(sharedFolderPath).exists()) return;

		File defaultPhotoFolder = new File(getDefaultFolderPath(cxt, type));
		if (!defaultPhotoFolder.exists()) {
			if (defaultPhotoFolder.mkdirs()) {
				FolderInfo folder = new FolderInfo(type, defaultPhotoFolder.getName(), cxt);
				FolderInfo.putNewFolderInfo2SharedPreference(folder);
			} else {
				MLog.d(TAG, "Create default folders error.");
			}
		}
	}

	/**
	 * Creates a recycle bin directory only when it is missing. Its preferences are written under
	 * the PHOTO or VIDEO type passed in, because the file name is fixed in the constructor. Only
	 * after that is the instance relabelled SETTING and added to the SETTING list, where
	 * copyToRecycle looks it up. The application's matching initialised flag is set only when the
	 * directory is newly made.
	 */
	public static void createRecycleBinFolder(Context cxt, Constants.FolderPageType type) {
		ArrayList<FolderInfo> foldersInfoList = MainApplication.getInstance().getFolderInfo(
				Constants.FolderPageType.SETTING);

		String folderPath = getRecycleBinFolderPath(cxt, type);
		File recycleBinFolder = new File(folderPath);
		if (!recycleBinFolder.exists()) {
			if (recycleBinFolder.mkdirs()) {
				FolderInfo folder = new FolderInfo(type, recycleBinFolder.getName(), cxt);
				FolderInfo.putNewFolderInfo2SharedPreference(folder);
				folder.setFolderType(Constants.FolderPageType.SETTING);
				foldersInfoList.add(folder);
				if (type == Constants.FolderPageType.PHOTO) {
					MainApplication.getInstance().mRecyclePhotoFoldersInfoInited = true;
				} else if (type == Constants.FolderPageType.VIDEO) {
					MainApplication.getInstance().mRecycleVideoFoldersInfoInited = true;
				}
			} else {
				MLog.d(TAG, "Create recycleBinFolder folders error.");
			}
		}
	}

	/**
	 * Rebuilds the application's PHOTO or VIDEO list from the subdirectories of the base path; any
	 * other type returns at once. If the listing returns null, the existing list is left
	 * untouched, because clearing happens only after that check.
	 */
	public static void populateFoldersInfo(Context cxt, Constants.FolderPageType type) {
		String path;
		if (type == Constants.FolderPageType.PHOTO) {
			path = PhotoFolderBasePath(cxt);
		} else if (type == Constants.FolderPageType.VIDEO) {
			path = VideoFolderBasePath(cxt);
		} else {
			return;
		}

		File folderFile = new File(path);
		File[] foldersList = folderFile.listFiles();
		if (foldersList == null) return;

		ArrayList<FolderInfo> foldersInfoList = MainApplication.getInstance().getFolderInfo(type);
		foldersInfoList.clear();

		String recyclePhotoFolderName = getRecycleBinFolderName(Constants.FolderPageType.PHOTO);
		String recycleVideoFolderName = getRecycleBinFolderName(Constants.FolderPageType.VIDEO);
		for (int i = 0; i < foldersList.length; i++) {
			File file = foldersList[i];
			// the folder used for recycle bin is hidden and should not be put in list
			if (file.isDirectory() && !file.getName().equals(recyclePhotoFolderName)
					&& !file.getName().equals(recycleVideoFolderName))
				foldersInfoList.add(getFromSharedPreference(file.getName(), type, cxt));
		}

		// Newest creation time first, per SortByCreationTime.
		Collections.sort(foldersInfoList, new SortByCreationTime());
	}

	/**
	 * A stored time of 0 or less means no record, so the current time is stamped and persisted,
	 * and later calls return that same time.
	 */
	public static FolderInfo getFromSharedPreference(String folderName, Constants.FolderPageType type, Context cxt) {
		SharedPreferenceUtil spUtil = new SharedPreferenceUtil(cxt, getSPFileName(folderName, type));
		long creationTime = spUtil.getData("folder_creation_time", 0L);
		if (creationTime <= 0) {
			creationTime = System.currentTimeMillis();
			spUtil.putData("folder_creation_time", creationTime);
		}

		FolderInfo folderInfo = new FolderInfo(type, folderName, cxt);
		folderInfo.setCreationTime(creationTime);
		return folderInfo;
	}

	/**
	 * Joins the type's string form and the folder name with an underscore, so equal names under
	 * different types use separate preference files.
	 */
	public static String getSPFileName(String folderName, Constants.FolderPageType type) {
		return type + "_" + folderName;
	}

	/**
	 * For a freshly created folder the path list is empty, so only the name and creation time are
	 * written. The thumbnail, taken as the last path, and the count are added only when paths
	 * exist.
	 */
	public static void putNewFolderInfo2SharedPreference(FolderInfo folderInfo) {
		folderInfo.mSPUtil.putData("folder_name", folderInfo.mName);
		folderInfo.mSPUtil.putData("folder_creation_time", folderInfo.mCreationTime);

		if (folderInfo.getAllImagePathList() != null && folderInfo.getAllImagePathList().size() != 0) {
			int size = folderInfo.getAllImagePathList().size();
			folderInfo.mSPUtil.putData("folder_thumb_pic_path", folderInfo
					.getAllImagePathList().get(size - 1));

			folderInfo.mSPUtil.putData("folder_photos_num", folderInfo
					.getAllImagePathList().size());
		}
	}

	/**
	 * Also stores each metadata entry under its own key, which elsewhere in this class is the
	 * encrypted file path.
	 */
	public static void putNewFolderInfo2SharedPreference(FolderInfo folderInfo,
			HashMap<String, ImageMetaData> imageMetaData) {
		FolderInfo.putNewFolderInfo2SharedPreference(folderInfo);
		if (imageMetaData == null) return;

		for (String key : imageMetaData.keySet()) {
			folderInfo.mSPUtil.putData(key, imageMetaData.get(key));
		}
	}

	/**
	 * Does nothing if the directory already exists. The new instance is appended, unsorted, to the
	 * application's list for the type.
	 */
	public static void createFolder(String name, Constants.FolderPageType type, Context cxt) {
		File folder = new File(getFolderPath(cxt, name, type));
		if (!folder.exists()) {
			if (folder.mkdirs()) {
				FolderInfo folderInfo = new FolderInfo(type, folder.getName(), cxt);
				ArrayList<FolderInfo> foldersInfoList = MainApplication.getInstance().getFolderInfo(
						type);
				foldersInfoList.add(folderInfo);
				FolderInfo.putNewFolderInfo2SharedPreference(folderInfo);
			} else {
				MLog.d(TAG, "Create photo folders error for " + name);
				return;
			}
		}
	}

	/**
	 * Removes the folder from the in-memory list first, then moves its encrypted files to the
	 * recycle bin. The directory and its preferences are deleted only when every file was moved,
	 * and File.delete fails on a non-empty directory. Otherwise the moved files are dropped from
	 * the instance's lists and preferences with isEncrypt false, which deletes nothing on disk.
	 */
	public static void deleteFolder(Context cxt, String name, Constants.FolderPageType type) {
		if (name == null || "".equals(name)) return;

		File folder = new File(getFolderPath(cxt, name, type));
		if (!folder.exists()) {
			MLog.d(TAG, "Photo folders not exist for " + name);
			return;
		} else if (!folder.isDirectory()) {
			MLog.d(TAG, "Not a folder:" + name);
			return;
		} else {
			// delete from foldersInfoList
			FolderInfo deleteFolderInfo = getStaticFolderInfo(name, type);
			// An unknown folder stops here, before any file is moved.
			if (deleteFolderInfo == null) return;
			ArrayList<FolderInfo> foldersInfoList = MainApplication.getInstance().getFolderInfo(type);
			if (!foldersInfoList.remove(deleteFolderInfo)) {
				MLog.d(TAG, "Delete from foldersInfoList error for " + name);
			}

			// move the files to the recycle bin and delete the folder from disk
			List<String> srcFiles = ImageUtil.getEncryptedImages(getFolderPath(cxt, name, type));
			List<String> deletedFiles = deleteFolderInfo.copyToRecycle(srcFiles, type);
			if (deletedFiles.size() == srcFiles.size()) {
				if (!folder.delete()) {
					MLog.d(TAG, "Delete folder error for " + name);
					return;
				} else if (!deleteFolderInfo.mSPUtil.deleteSharedPreference()) {
					MLog.d(TAG, "Delete from sharedpreference error for " + name);
				}
			} else {
				deleteFolderInfo.deleteImageVideos(deletedFiles, type, false);
			}

		}
	}

	/**
	 * Renames only the directory. The in-memory list entry and the preferences file keyed by the
	 * old name stay as they are, and the rename result is only logged.
	 */
	public static void renameFolder(String oldName, String newName, Constants.FolderPageType type, Context cxt) {
		if (oldName == null || "".equals(oldName)) return;

		File folder = new File(getFolderPath(cxt, oldName, type));
		if (!folder.exists()) {
			MLog.d(TAG, "Photo folders not exist for " + oldName);
			return;
		} else if (!folder.isDirectory()) {
			MLog.d(TAG, "Not a folder:" + oldName);
			return;
		} else {
			String newPath = getFolderPath(cxt, newName, type);
			MLog.d(TAG, "rename folder:" + newPath + "--status:" + folder.renameTo(new File(newPath)));
		}
	}

	/**
	 * Linear search by name in the application's list for the type. It returns the stored instance
	 * itself, so callers can compare results by identity.
	 */
	public static FolderInfo getStaticFolderInfo(String folderName,
			Constants.FolderPageType type) {
		ArrayList<FolderInfo> foldersInfoList = MainApplication.getInstance().getFolderInfo(type);
		if (foldersInfoList == null || foldersInfoList.size() == 0) return null;

		FolderInfo folderInfo;
		for (int i = 0; i < foldersInfoList.size(); i++) {
			folderInfo = foldersInfoList.get(i);
			if (folderInfo.getName() != null && folderInfo.getName().equals(folderName))
				return folderInfo;
		}
		MLog.d(TAG, "Cann't find folder info from folderInfoList for folder: " + folderName);
		return null;
	}

	public static String PasswordParentDirectory(Context cxt) {
		return getDataStorageDir(cxt) + SafeBox_BaseDirName + "mYwq7R/";
	}

	public static String PhotoFolderBasePath(Context cxt) {
		return getDataStorageDir(cxt) + SafeBox_BaseDirName + "cGhvdG8K/";
	}

	public static String VideoFolderBasePath(Context cxt) {
		return getDataStorageDir(cxt) + SafeBox_BaseDirName + "dmlkZW8K/";
	}

	/**
	 * App-specific external files directory with a trailing slash; every vault path starts here.
	 */
	public static String getDataStorageDir(Context cxt) {
		return cxt.getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	public static String getDefaultFolderPath(Context cxt, Constants.FolderPageType type) {
		if (type == Constants.FolderPageType.PHOTO) {
			return PhotoFolderBasePath(cxt) + cxt.getString(R.string.photo) + "/";
		} else if (type == Constants.FolderPageType.VIDEO) {
			return VideoFolderBasePath(cxt) + cxt.getString(R.string.video) + "/";
		} else {
			return "";
		}
	}

	public static String getRecycleBinFolderPath(Context cxt, Constants.FolderPageType type) {
		if (type == Constants.FolderPageType.PHOTO) {
			return PhotoFolderBasePath(cxt) + RecycleBinPhotoFolderName + "/";
		} else if (type == Constants.FolderPageType.VIDEO) {
			return VideoFolderBasePath(cxt) + RecycleBinVideoFolderName + "/";
		} else {
			return "";
		}
	}

	/**
	 * Resolves to the same path as getDefaultFolderPath; restoreFromRecycle sends items with no
	 * recorded origin here.
	 */
	public static String getRecoveredFolderPath(Context cxt, Constants.FolderPageType type) {
		if (type == Constants.FolderPageType.PHOTO) {
			return PhotoFolderBasePath(cxt) + cxt.getString(R.string.photo) + "/" ;
		} else if (type == Constants.FolderPageType.VIDEO) {
			return VideoFolderBasePath(cxt) + cxt.getString(R.string.video) + "/";
		} else {
			return "";
		}
	}

	public static String getRecycleBinFolderName(Constants.FolderPageType type) {
		if (type == Constants.FolderPageType.PHOTO) {
			return RecycleBinPhotoFolderName;
		} else if (type == Constants.FolderPageType.VIDEO) {
			return RecycleBinVideoFolderName;
		} else {
			return "";
		}
	}

	/**
	 * Example: the name Trips under PHOTO gives the photo base path plus Trips/. Types other than
	 * PHOTO and VIDEO give an empty string.
	 */
	public static String getFolderPath(Context cxt, String name, Constants.FolderPageType type) {
		if (type == Constants.FolderPageType.PHOTO) {
			return PhotoFolderBasePath(cxt) + name + "/";
		} else if (type == Constants.FolderPageType.VIDEO) {
			return VideoFolderBasePath(cxt) + name + "/";
		} else {
			return "";
		}
	}

	/**
	 * Finds the encrypted video stored beside a preview image. The preview's base name is joined
	 * with each known video extension, and the first such file that exists in the same directory
	 * is returned. HashMap key order is unspecified, so if several files match, which one comes
	 * back is not fixed. Returns an empty string when nothing matches.
	 */
	public static String getVideoNameFromFirstPicPath(String videoPreviewPicPath) {
		if (videoPreviewPicPath == null || "".equals(videoPreviewPicPath)) return "";

		String fileFullName = new File(videoPreviewPicPath).getName();
		String fileName = FolderInfo.getFileName(fileFullName);
		if (fileName == null || "".equals(fileName)) return "";

		File previewPicFile = new File(videoPreviewPicPath);
		String parent = previewPicFile.getParent() + "/";
		HashMap<String, String> postFixMap = Constants.getDecryptVideoPostFixMap();
		for (String postFix : postFixMap.keySet()) {
			String videoFullName = FolderInfo.getFileFullName(fileName, postFix);
			String videoFilePath = parent + videoFullName;
			File videoFile = new File(videoFilePath);
			if (videoFile.exists()) {
				return videoFullName;
			}
		}

		return "";
	}

	/**
	 * Returns the name of the directory that directly holds the file. Example: in /a/b/c.jpg the
	 * last slash is at 4, giving the folder path /a/b, whose last slash is at 2, so characters 3
	 * to 4 yield b. Paths with fewer than two slashes give an empty string.
	 */
	public static String getFolderNameFromSubFilePath(String filePath) {
		if (filePath == null || "".equals(filePath)) return "";

		String folderPath = "";
		int lastSlashIndex = filePath.lastIndexOf("/");
		if (lastSlashIndex >= 0 && lastSlashIndex < filePath.length()) {
			folderPath = filePath.substring(0, lastSlashIndex);
		} else {
			return "";
		}

		int folderNameIndex = folderPath.lastIndexOf("/");

		if (folderNameIndex >= 0 && folderNameIndex < folderPath.length()) {
			return filePath.substring(folderNameIndex + 1, lastSlashIndex);
		} else {
			return "";
		}
	}

	/**
	 * Stores the in-memory count, so the path list must be current when this is called.
	 */
	public void updatePhotoNumSP() {
		mSPUtil.putData("folder_photos_num", mAllImagePathList.size());
	}

	/**
	 * Writes whatever getThumbPicPath returns, including an empty string for an empty folder.
	 */
	public void updateFolderThumbPicSP() {
		String picPath = getThumbPicPath();
		mSPUtil.putData("folder_thumb_pic_path", picPath);
	}

	public void storeFolderThumPath() {
		updateFolderThumbPicSP();
	}

	/**
	 * Appends the path at the end, so it becomes the thumbnail candidate, and puts its item at the
	 * front of the item list to keep the newest-first order. Passing storeThumbNow as false lets
	 * batch callers write the thumbnail once after their loop. The stored count is not updated
	 * here.
	 */
	public void addOneLatestPhoto(String imagePath, ImageMetaData imageMetaData, Constants.FolderPageType type, boolean storeThumbNow) {
		mAllImagePathList.add(imagePath);

		ImageItem imageItem = ImageUtil.getImageItem(imagePath, type);

		// A new list is built instead of inserting into the old one, so a caller still holding the
		// old list keeps its previous contents.
		ArrayList<ImageItem> origImageItemList = mAllImageItemList;
		mAllImageItemList = new ArrayList<ImageItem>();
		mAllImageItemList.add(imageItem);
		mAllImageItemList.addAll(origImageItemList);

		storeImageMetaData(imagePath, imageMetaData);

		if (storeThumbNow) storeFolderThumPath();
	}

	/**
	 * Metadata is keyed by the encrypted file path in this folder's preferences.
	 */
	public void storeImageMetaData(String imagePath, ImageMetaData imageMetaData) {
		if (imagePath == null || "".equals(imagePath)) return;
		mSPUtil.putData(imagePath, imageMetaData);
	}

	/**
	 * Moves decrypted files out of the vault to their recorded original location. When no location
	 * is recorded, it uses the camera directory with the stored base name and the extension mapped
	 * from the encrypted one. Each file is decrypted in place before the move, and any failure
	 * skips that file. Returns the vault paths moved out and registers the new locations with
	 * MediaStore in a single bulk insert.
	 */
	public List<String> exportImages(List<String> imagesPath) {
		List<String> deletedFiles = new ArrayList<String>();
		List<String> newFiles = new ArrayList<String>();
		File folder = new File(mFolderPath);
		if (!folder.exists()) {
			MLog.d(TAG, "Photo folders not exist for " + mName);
			return deletedFiles;
		} else if (!folder.isDirectory()) {
			MLog.d(TAG, "Not a folder:" + mName);
			return deletedFiles;
		}

		for (String path : imagesPath) {
			ImageMetaData imageMetaData = getImageMetaData(path);
			String srcFilePath = imageMetaData.srcPath;
			if (imageMetaData == null
					|| srcFilePath == null
					|| "".equals(srcFilePath.trim())) {
				String name = getFileName(new File(path).getName());
				String encryptPostFix = getFilePostFix(new File(path).getName());
				if (encryptPostFix == null || "".equals(encryptPostFix.trim())) {
					MLog.d(TAG, "Can't find encrypt postfix, export to: " + srcFilePath);
					continue;
				} else if (name == null
						|| "".equals(name.trim())) {
					MLog.d(TAG, "Can't find src name, export to: "
							+ srcFilePath);
					continue;
				} else {
					// Example: an encrypted extension that maps to jpg turns base name N into
					// SystemCameraPath plus N.jpg.
					String decryptPostFix = Constants.getDecryptFilePostFixMap()
							.get(encryptPostFix);
					if (decryptPostFix == null || "".equals(decryptPostFix)) {
						MLog.d(TAG, "Can't find decrypt postfix, export to: "
								+ srcFilePath);
						continue;
					} else {
						srcFilePath = SystemCameraPath + getFileFullName(name, decryptPostFix);
					}
				}
			}
			String srcParentPath = new File(srcFilePath).getParent();
			if (srcParentPath == null || "".equals(srcParentPath.trim())) {
				MLog.d(TAG, "Export src parent is null.");
				continue;
			} else if (!new File(srcParentPath).exists()) {
				new File(srcParentPath).mkdirs();
			}

			if (!ImageUtil.decryptFile(path)) {
				MLog.d(TAG, "Export decrypt file error:" + path);
				continue;
			}

			if (!FileUtil.moveFile(path, srcFilePath)) {
				MLog.d(TAG, "Export move image error:" + srcFilePath);
				continue;
			} else {
				deletedFiles.add(path);
				newFiles.add(srcFilePath);
			}
		}
		insertPicInfoToSystemDB(newFiles);
		return deletedFiles;
	}

	/**
	 * Export for video folders. Each input is a preview image path, and the video itself is the
	 * file found beside it by getVideoNameFromFirstPicPath. The destination is the recorded
	 * original video path, or a camera-directory name built from the preview's base name. Only the
	 * video is decrypted and moved, and the returned list holds the preview paths.
	 */
	public List<String> exportVideos(List<String> previewImagesPath) {
		List<String> deletedFiles = new ArrayList<String>();
		List<String> newFiles = new ArrayList<String>();
		File folder = new File(mFolderPath);
		if (!folder.exists()) {
			MLog.d(TAG, "Video folders not exist for " + mName);
			return deletedFiles;
		} else if (!folder.isDirectory()) {
			MLog.d(TAG, "Not a folder:" + mName);
			return deletedFiles;
		}

		for (String path : previewImagesPath) {
			ImageMetaData imageMetaData = getImageMetaData(path);
			String srcFilePath = imageMetaData.srcVideoPath;

			if (imageMetaData == null
					|| srcFilePath == null
					|| "".equals(srcFilePath.trim())) {
				String name = getFileName(new File(path).getName());
				String encryptPostFix = getFilePostFix(new File(path).getName());
				if (encryptPostFix == null || "".equals(encryptPostFix.trim())) {
					MLog.d(TAG, "Can't find encrypt postfix, export to: " + srcFilePath);
					continue;
				} else if (name == null
						|| "".equals(name.trim())) {
					MLog.d(TAG, "Can't find src name, export to: "
							+ srcFilePath);
					continue;
				} else {
					String decryptPostFix = Constants.getDecryptFilePostFixMap()
							.get(encryptPostFix);
					if (decryptPostFix == null || "".equals(decryptPostFix)) {
						MLog.d(TAG, "Can't find decrypt postfix, export to: "
								+ srcFilePath);
						continue;
					} else {
						// The fallback extension depends on how the stored video's name ends: one
						// suffix gives unknownV, and every other case gives mp4.
						String fileName = FolderInfo.getVideoNameFromFirstPicPath(path);
						if (fileName.endsWith("bXA0")) {
							srcFilePath = SystemCameraPath + getFileFullName(name, "mp4");
						} else if(fileName.endsWith("dW5")) {
							srcFilePath = SystemCameraPath + getFileFullName(name, "unknownV");
						} else {
							srcFilePath = SystemCameraPath + getFileFullName(name, "mp4");
						}
					}
				}
			}
			String srcParentPath = new File(srcFilePath).getParent();
			if (srcParentPath == null || "".equals(srcParentPath.trim())) {
				MLog.d(TAG, "Export src parent is null.");
				continue;
			} else if (!new File(srcParentPath).exists()) {
				new File(srcParentPath).mkdirs();
			}

			// Resolves the encrypted video file that sits beside the preview.
			String videoPreviewPicPath = new File(path).getParent() + "/"
					+ FolderInfo.getVideoNameFromFirstPicPath(path);
			if (!ImageUtil.decryptFile(videoPreviewPicPath)) {
				MLog.d(TAG, "Export decrypt video file error:" + path);
				continue;
			}

			if (!FileUtil.moveFile(videoPreviewPicPath, srcFilePath)) {
				MLog.d(TAG, "Export move video error:" + srcFilePath);
				// The video stays in the vault, so it is encrypted again.
				ImageUtil.encryptFile(videoPreviewPicPath);
				continue;
			} else {
				deletedFiles.add(path);
				newFiles.add(srcFilePath);
			}
		}
		insertVideoInfoToSystemDB(newFiles);
		return deletedFiles;
	}

	/**
	 * One bulk insert for all exported images. Every row is typed image/jpeg, with the current
	 * time as the date taken and the file name after the last slash as the title.
	 */
	private void insertPicInfoToSystemDB(List<String> srcFiles) {
		if (srcFiles == null || srcFiles.size() == 0) return;
		ContentValues[] values = new ContentValues[srcFiles.size()];
		int i = 0;
		ContentResolver cr = cxt.getContentResolver();
		for(String src : srcFiles) {
			ContentValues value = new ContentValues();
			value.put(MediaStore.Images.Media.DATA, src);
			value.put(MediaStore.Images.Media.TITLE, src.substring(src.lastIndexOf("/") + 1));
			value.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			value.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values[i++] = value;
		}
		cr.bulkInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Video counterpart of the image insert: every row is typed video/mp4, whatever the file's
	 * extension.
	 */
	private void insertVideoInfoToSystemDB(List<String> srcFiles) {
		if (srcFiles == null || srcFiles.size() == 0) return;
		ContentValues[] values = new ContentValues[srcFiles.size()];
		int i = 0;
		ContentResolver cr = cxt.getContentResolver();
		for (String src : srcFiles) {
			ContentValues value = new ContentValues();
			value.put(MediaStore.Video.VideoColumns.DATA, src);
			value.put(MediaStore.Video.Media.TITLE, src.substring(src.lastIndexOf("/") + 1));
			value.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
			value.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			values[i++] = value;
		}
		cr.bulkInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Single-row variant of the image insert, with the same column values.
	 */
	private void insertPicInfoToSystemDB(String srcPath) {
		ContentValues values = new ContentValues();
		ContentResolver cr = cxt.getContentResolver();
		values.put(MediaStore.Images.Media.DATA, srcPath);
		values.put(MediaStore.Images.Media.TITLE,
				srcPath.substring(srcPath.lastIndexOf("/") + 1));
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Moves files from this folder into the recycle bin found in the SETTING list. Each file is
	 * renamed with a time-based id, encrypted there, and has its origin recorded in the bin's
	 * preferences. The bin's lists are rebuilt from disk first, so the appended entries follow
	 * what is really there. Returns the source paths that were fully moved. This folder's own path
	 * list is not changed, so the count written at the end is the size of that unchanged list.
	 */
	public List<String> copyToRecycle(List<String> imagePaths, Constants.FolderPageType type) {
		List<String> deletedFiles = new ArrayList<String>();
		if (imagePaths == null || imagePaths.size() == 0) return deletedFiles;

		FolderInfo recycleFolderInfo = getStaticFolderInfo(getRecycleBinFolderName(type),
				Constants.FolderPageType.SETTING);
		if (recycleFolderInfo == null) return deletedFiles;

		recycleFolderInfo.buildAllImagePathAndItem();

		int count = 0;
		for (String srcPath : imagePaths) {
			// Example: at time t ms with count 1 the id is t*10+1, so two files moved in the same
			// millisecond still get different ids.
			String uniqueImageName = ImageUtil.getImageNameOfThatFolder(getImageId(count),
					new File(srcPath).getName());
			if (uniqueImageName == null || "".equals(uniqueImageName)) continue;

			String distPath = recycleFolderInfo.getFolderPath() + uniqueImageName;
			if (!FileUtil.moveFile(srcPath, distPath)) {
				MLog.d(TAG, "Copy file error failed, src:" + srcPath + " dist:" + distPath);
				continue;
			} else {
				MLog.d(TAG, "Rename image, src:" + srcPath + " dist:" + distPath);
			}

			// An encryption failure is only logged; the file still counts as moved.
			if (!ImageUtil.encryptFile(distPath)) {
				MLog.d(TAG, "Copy to recycle encrypt file error:" + distPath);
			}

			MLog.d(TAG, "Encrypt image:" + distPath);

			// Metadata is read from this folder's preferences, and its source folder path is set
			// to the file's original path before it is stored in the bin.
			ImageMetaData metaData = getImageMetaData(srcPath);
			metaData.setSrcFolderPath(srcPath);
			recycleFolderInfo.addOneLatestPhoto(distPath, metaData, type, false);

			// the id suffix cycles through 0..9
			count = (count + 1) % Constants.IMAGE_ID_SEQ_MOD;

			// For videos, the encrypted video beside the preview moves as well. It is renamed to
			// the preview's new base name plus its own extension, so getVideoNameFromFirstPicPath
			// can pair the two in the bin. If the video cannot be moved, the source path is left
			// out of the result.
			if (Constants.FolderPageType.VIDEO == type) {
				String videoFileName = FolderInfo.getVideoNameFromFirstPicPath(srcPath);
				if (videoFileName == null || "".equals(videoFileName.trim())) continue;

				String videoSrcPath = mFolderPath + videoFileName;
				String encryptFileName = new File(distPath).getName();
				String name = getFileName(encryptFileName);
				String postFix = getFilePostFix(new File(videoSrcPath).getName());
				if (name == null || "".equals(name)
						|| postFix == null || "".equals(postFix)) {
					continue;
				}

				String videoName = getFileFullName(name, postFix);
				String videoInRecyclePath = recycleFolderInfo.getFolderPath() + videoName;

				if (!FileUtil.moveFile(videoSrcPath, videoInRecyclePath)) {
					MLog.d(TAG, "Copy video file error failed, src:" + videoSrcPath + " dist:"
							+ videoInRecyclePath);
					continue;
				} else {
					MLog.d(TAG, "Copy video file src:" + videoSrcPath + " dist:"
							+ videoInRecyclePath);
				}
			}
			deletedFiles.add(srcPath);
		}
		// The bin's thumbnail and count are written once after the batch, because
		// addOneLatestPhoto was called with storeThumbNow false.
		recycleFolderInfo.storeFolderThumPath();
		recycleFolderInfo.updatePhotoNumSP();

		updatePhotoNumSP();
		return deletedFiles;
	}

	/**
	 * Moves files from a recycle bin back into the folders recorded in their metadata. The target
	 * type comes from this folder's name when it is a bin, and from deleteType otherwise. A file
	 * with no recorded source goes to the default folder. Each target folder is created if its
	 * directory is missing and rebuilt from disk before its first file arrives. Each then has its
	 * thumbnail and count written after the loop.
	 */
	public List<String> restoreFromRecycle(List<String> imagePaths,
			Constants.FolderPageType deleteType) {
		String recyclePhotoFolderName = getRecycleBinFolderName(Constants.FolderPageType.PHOTO);
		String recycleVideoFolderName = getRecycleBinFolderName(Constants.FolderPageType.VIDEO);
		Constants.FolderPageType realType = Constants.FolderPageType.PHOTO;
		if (recyclePhotoFolderName.equals(mName)) {
			realType = Constants.FolderPageType.PHOTO;
		} else if (recycleVideoFolderName.equals(mName)) {
			realType = Constants.FolderPageType.VIDEO;
		} else {
			realType = deleteType;
		}

		List<String> deletedFiles = new ArrayList<String>();
		if (imagePaths == null || imagePaths.size() == 0) return deletedFiles;

		// Tracks the folders already rebuilt. FolderInfo does not override equals, so membership
		// is by identity, which works because getStaticFolderInfo returns the stored instances.
		Set<FolderInfo> affectedFolderInfoSet = new HashSet<FolderInfo>();
		int count = 0;
		for (String srcPath : imagePaths) {
			ImageMetaData imageMetaData = getImageMetaData(srcPath);
			if (imageMetaData == null
					|| imageMetaData.inSrcFolderPath == null
					|| "".equals(imageMetaData.inSrcFolderPath.trim())) {
				MLog.d(TAG, "Can't find image in src folder path for:" + srcPath);
				imageMetaData.inSrcFolderPath = FolderInfo
						.getRecoveredFolderPath(cxt, realType)
						+ (new File(srcPath).getName());
			}

			String restoreFolderName = getFolderNameFromSubFilePath(imageMetaData.inSrcFolderPath);
			if (restoreFolderName == null || "".equals(restoreFolderName)) continue;

			File parentFolder = new File(new File(imageMetaData.inSrcFolderPath).getParent());
			if (!parentFolder.exists()) {
				// createFolder also adds the new folder to the application's list, so the lookup
				// below can find it.
				FolderInfo.createFolder(restoreFolderName, realType, cxt);
			}

			FolderInfo restoreFolderInfo = FolderInfo.getStaticFolderInfo(restoreFolderName,
					realType);
			if (restoreFolderInfo == null) continue;

			if (!affectedFolderInfoSet.contains(restoreFolderInfo)) {
				restoreFolderInfo.buildAllImagePathAndItem();
			}

			String uniqueImageName = ImageUtil.getImageNameOfThatFolder(getImageId(count),
					new File(imageMetaData.inSrcFolderPath).getName());

			String distPath = restoreFolderInfo.getFolderPath() + uniqueImageName;
			if (!FileUtil.moveFile(srcPath, distPath)) {
				MLog.d(TAG, "Copy file error failed, src:" + srcPath + " dist:" + distPath);
				continue;
			}

			if (!ImageUtil.encryptFile(distPath)) {
				MLog.d(TAG, "Restore encrypt error:" + distPath);
			}

			// The fresh metadata keeps the original export paths but clears the source folder
			// path, since the file is no longer in the bin.
			ImageMetaData newImageMetaData = new ImageMetaData(imageMetaData.srcPath);
			newImageMetaData.setSrcFolderPath("");
			newImageMetaData.setSrcVideoPath(imageMetaData.srcVideoPath);
			restoreFolderInfo.addOneLatestPhoto(distPath, newImageMetaData, realType, false);

			// the id suffix cycles through 0..9
			count = (count + 1) % Constants.IMAGE_ID_SEQ_MOD;

			affectedFolderInfoSet.add(restoreFolderInfo);
			// Only the video bin keeps video files beside its previews. A failed video move here
			// is logged, but the preview is still reported as restored.
			if (recycleVideoFolderName.equals(mName)) {
				String videoFileName = FolderInfo.getVideoNameFromFirstPicPath(srcPath);
				if (videoFileName == null || "".equals(videoFileName.trim())) continue;

				String videoSrcPath = mFolderPath + videoFileName;
				String encryptFileName = new File(distPath).getName();
				String name = getFileName(encryptFileName);
				String postFix = getFilePostFix(new File(videoSrcPath).getName());
				if (name == null || "".equals(name)
						|| postFix == null || "".equals(postFix)) {
					continue;
				}

				String videoName = getFileFullName(name, postFix);
				String videoHidePath = restoreFolderInfo.getFolderPath() + videoName;
				if (!FileUtil.moveFile(videoSrcPath, videoHidePath)) {
					MLog.d(TAG, "Copy file error failed, src:" + videoSrcPath + " dist:"
							+ videoHidePath);
				}
			}
			deletedFiles.add(srcPath);
		}
		for (FolderInfo folderInfo : affectedFolderInfoSet) {
			folderInfo.storeFolderThumPath();
			folderInfo.updatePhotoNumSP();
		}
		return deletedFiles;
	}

	/**
	 * Removes the given paths from this folder's lists and preferences. With isEncrypt true the
	 * files are deleted first, and a failed delete leaves that path untouched. With isEncrypt
	 * false nothing is deleted on disk, which deleteFolder relies on for files already moved to
	 * the bin. Returns the paths handled.
	 */
	public List<String> deleteImageVideos(List<String> imagePaths,
			Constants.FolderPageType deleteType, boolean isEncrypt) {
		ArrayList<String> deletedFiles = new ArrayList<String>();
		if (imagePaths == null || imagePaths.size() == 0) return deletedFiles;

		File folder = new File(mFolderPath);
		if (!folder.exists()) {
			MLog.d(TAG, "Photo folders not exist for " + mName);
			return deletedFiles;
		} else if (!folder.isDirectory()) {
			MLog.d(TAG, "Not a folder:" + mName);
			return deletedFiles;
		}

		String origThumbPicPath = getThumbPicPath();
		for (String path : imagePaths) {
			if (isEncrypt && !new File(path).delete()) {
				MLog.d(TAG, "Delete file error:" + path + " in folder " + mName);
				continue;
			}

			mAllImagePathList.remove(path);
			deleteImageItem(path);
			deleteImageSourcePath(path);

			// Paired video files are also removed for anything in the video recycle bin, whatever
			// deleteType says.
			boolean deleteVideoInRecycleBin = getRecycleBinFolderPath(cxt, Constants.FolderPageType.VIDEO).equals(mFolderPath);
			if ((Constants.FolderPageType.VIDEO == deleteType || deleteVideoInRecycleBin)
					&& isEncrypt) {
				String videoPath = mFolderPath + FolderInfo.getVideoNameFromFirstPicPath(path);
				// Without a video beside the preview the name is "", and the path is the folder.
				if (!videoPath.equals(mFolderPath) && !new File(videoPath).delete()) {
					MLog.d(TAG, "Delete the video file error:" + videoPath);
				}
			}
			deletedFiles.add(path);
		}

		updatePhotoNumSP();
		// Example: with paths a, b, c, removing c changes the thumbnail to b, which is then
		// rewritten; removing a leaves c, so no write happens.
		String thumbPath = getThumbPicPath();
		if (!thumbPath.equals(origThumbPicPath)) {
			storeFolderThumPath();
		}
		return deletedFiles;
	}

	/**
	 * Only the first item with a matching path is removed.
	 */
	public void deleteImageItem(String path) {
		if (path == null || "".equals(path)) return;

		ImageItem deletedItem = null;
		for (ImageItem item : mAllImageItemList) {
			if (item.path != null && item.path.equals(path)) {
				deletedItem = item;
				break;
			}
		}

		if (deletedItem != null) mAllImageItemList.remove(deletedItem);
	}

	/**
	 * Drops the path's metadata entry; a failure is only logged.
	 */
	public void deleteImageSourcePath(String path) {
		if (path != null && !"".equals(path)) {
			if (!mSPUtil.removeData(path)) {
				MLog.d(TAG, "Delete images src path from SP failed for:" + path + " of folder:" + mName);
			}
		}
	}

	/**
	 * Removes the MediaStore image rows whose data path equals the argument and returns the number
	 * of rows removed.
	 */
	public int deleteImage(String path) {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = cxt.getContentResolver();
		return cr.delete(uri, MediaStore.Images.Media.DATA + "=?",
				new String[] { String.valueOf(path) });
	}

	/**
	 * Null or empty entries are skipped, and each remaining path is a separate delete on the image
	 * table.
	 */
	public static void deleteImageContentResolver(Context context, String[] paths) {
		if (paths == null || paths.length == 0) return;

		ContentResolver cr = context.getContentResolver();
		for (String path : paths) {
			if (path == null || "".equals(path)) continue;
			cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + "=?", new String[] { path });
		}
	}

	/**
	 * Same as the image variant, but against the video table.
	 */
	public static void deleteVideoContentResolver(Context context, String[] paths) {
		if (paths == null || paths.length == 0) return;
		ContentResolver cr = context.getContentResolver();
		for (String path : paths) {
			if (path == null || "".equals(path)) continue;
			cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
					new String[] { path });
		}
	}

	public String getName() {
		return mName;
	}

	private void setName(String name) {
		mName = name;
	}

	/**
	 * Example: the name clip with the postfix mp4 gives clip.mp4; a null or empty part gives an
	 * empty string.
	 */
	public static String getFileFullName(String name, String postFix) {
		if (name == null || "".equals(name) || postFix == null || "".equals(postFix)) return "";

		return name + "." + postFix;
	}

	/**
	 * Splits at the last dot: photo.v1.jpg gives photo.v1, and a name without a dot gives an empty
	 * string.
	 */
	public static String getFileName(String fullName) {
		if (fullName == null || "".equals(fullName)) return "";

		int index = fullName.lastIndexOf(".");
		if (index >= 0 && index < fullName.length()) {
			return fullName.substring(0, index);
		} else {
			return "";
		}
	}

	/**
	 * Returns the text after the last dot: photo.v1.jpg gives jpg, while a name without a dot, or
	 * ending in a dot, gives an empty string.
	 */
	public static String getFilePostFix(String fullName) {
		if (fullName == null || "".equals(fullName)) return "";

		int index = fullName.lastIndexOf(".");
		if (index >= 0 && index < fullName.length()) {
			return fullName.substring(index + 1);
		} else {
			return "";
		}
	}

	public Constants.FolderPageType getFolderType() {
		return mFolderType;
	}

	public void setFolderType(Constants.FolderPageType type) {
		mFolderType = type;
	}

	/**
	 * Returns the last entry in path order, which is the most recently appended file.
	 */
	public String getThumbPicPath() {
		if (mAllImagePathList == null || mAllImagePathList.size() == 0) {
			return "";
		}
		int size = mAllImagePathList.size();

		return mAllImagePathList.get(size - 1);
	}

	/**
	 * A stored count above zero is trusted. A stored 0, or the -1 default, triggers a rescan of
	 * the legal images, and the result is cached. Example: an empty folder stores 0, so every call
	 * rescans it.
	 */
	public int getPhotosNum() {
		int cachedNum = mSPUtil.getData("folder_photos_num", -1);
		if (cachedNum > 0) return cachedNum;

		if (mFolderPath == null || "".equals(mFolderPath.trim())) return 0;

		if (!new File(mFolderPath).exists()) return 0;

		ArrayList<String> photos = ImageUtil.getLegalImages(mFolderPath);
		if (photos == null) return 0;
		int size = photos.size();
		mSPUtil.putData("folder_photos_num", size);
		return size;
	}

	/**
	 * Example: at 1,700 ms with count 3 the id is 17,003; multiplying by ten leaves the last
	 * decimal digit for count.
	 */
	public static long getImageId(int count) {
		return System.currentTimeMillis() * 10 + count;
	}

	public Bitmap getThumBit() {
		return mThumBit;
	}

	public int getDefaultThumbRes() {
		return mDefaultThumbRes;
	}

	/**
	 * Types other than PHOTO and VIDEO fall back to the photo drawable.
	 */
	public int getDefaultThumbRes(Constants.FolderPageType type) {
		if (type == Constants.FolderPageType.PHOTO) {
			return DefaultPhotoFolderThum;
		} else if (type == Constants.FolderPageType.VIDEO) {
			return DefaultVideoFolderThum;
		} else {
			return DefaultPhotoFolderThum;
		}
	}

	public long getCreationTime() {
		return mCreationTime;
	}

	public void setCreationTime(long creationTime) {
		mCreationTime = creationTime;
	}

	public String getFolderPath() {
		return mFolderPath;
	}

	public ArrayList<String> getAllImagePathList() {
		return mAllImagePathList;
	}

	public ArrayList<ImageItem> getAllImageItemList() {
		return mAllImageItemList;
	}

	/**
	 * Passes a new ImageMetaData with an empty source as the default for paths that have no stored
	 * metadata.
	 */
	public ImageMetaData getImageMetaData(String path) {
		return mSPUtil.getData(path, new ImageMetaData(""));
	}

	/**
	 * Walks the paths from last to first, so the newest file comes first, and skips paths that are
	 * not regular files. Each item is flagged viewFromByte.
	 */
	public ArrayList<ImageItem> getEncryptedImageItemList(ArrayList<String> paths, Constants.FolderPageType type) {
		ArrayList<ImageItem> tmp = new ArrayList<ImageItem>();
		if (paths != null && paths.size() > 0) {
			for (int i = paths.size() - 1; i >= 0; i--) {
				File f = new File(paths.get(i));
				if (f.isFile()) {
					ImageItem imageItem = ImageUtil.getImageItem(f.getAbsolutePath(), type);
					imageItem.viewFromByte = true;
					tmp.add(imageItem);
				}
			}
		}
		return tmp;
	}

	/**
	 * Orders folders by creation time, newest first, because rhs is compared against lhs.
	 */
	public static class SortByCreationTime implements Comparator<FolderInfo> {
		@Override
		public int compare(FolderInfo lhs, FolderInfo rhs) {
			return Long.compare(rhs.getCreationTime(), lhs.getCreationTime());
		}
	}

}
