/*
 * Drives a grid of files from a private folder, showing the backing list in reverse order so that
 * the last path in the list appears first. Each cell's file is decrypted before its thumbnail is
 * loaded, and encryptAllPhotos, which destroy calls, encrypts every path again when the folder is
 * left. Selection is a map keyed by path that both click listeners share, and it is capped by a
 * per-folder limit. A cell's position is written into its child views' ids during binding, and the
 * listeners read it back through getItem. In checkbox mode a tap toggles selection; otherwise it
 * opens either the image preview or the video player.
 */
package com.calderel.safebox;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calderel.photovideoselector.DataHolder;
import com.calderel.photovideoselector.ImagePicker;
import com.calderel.photovideoselector.bean.ImageItem;
import com.calderel.photovideoselector.loader.ImageLoader;
import com.calderel.photovideoselector.ui.ImagePreviewActivity;
import com.calderel.photovideoselector.util.Utils;
import com.calderel.util.CommonUtil;
import com.calderel.util.ImageUtil;
import com.calderel.util.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivatePhotosAdapter extends BaseAdapter  implements AbsListView.OnScrollListener{

    /**
     * Log tag for MLog output.
     */
    private static final String                 TAG                            = "PrivatePhotosAdapter";
    private Context                             mContext                       = null;
    private PrivatePhotosDisplayActivity        mActivity                      = null;
    private GridView                            mGridView                      = null;  
    private List<String>                        mAllImages                     = null;
    private List<ImageItem>                     mImageItemList                 = null;
    private FolderInfo                          mFolderInfo                    = null;
    private LayoutInflater                      mInflater                      = null;  
    /**
     * Thumbnail edge in pixels, used for both the width and the height of each loaded image.
     */
    private int                                 mImageSize                     = 0;  
    private String                              mFolderName                    = null;
    /**
     * Holds a path only while that path is selected, always with the value true, so its size is
     * the current selection count checked against the limit.
     */
    public HashMap<String, Boolean>             mSelectedView                  = null;
    /**
     * When true, checkboxes are shown and a tap on the photo toggles selection instead of opening
     * it.
     */
    public boolean                              mShowCheckbox                  = false;
    /**
     * When false, getView skips decryption and image loading; refreshData with lists sets it back
     * to true.
     */
    public boolean                              mShowPhotoView                 = true;
    /**
     * The recycle bin folder names let those folders get the same photo or video handling as typed
     * folders.
     */
    private String                              mRecycleBinPhotoFolderName     = null;
    private String                              mRecycleBinVideoFolderName     = null;
    
    public PrivatePhotosAdapter ( Context context, PrivatePhotosDisplayActivity 
                                  activity, String folderName, Constants.FolderPageType folderType, 
                                  GridView gridView, List<String> allImages, List<ImageItem> imageItemList ) {  
        this.mContext                               = context;  
        this.mActivity                              = activity;
        this.mGridView                              = gridView;  
        this.mFolderName                            = folderName;   
        this.mFolderInfo                            = FolderInfo.getStaticFolderInfo(folderName, folderType);
        this.mAllImages                             = allImages; 
        this.mImageItemList                         = imageItemList; 
        // init  
        this.mImageSize                             = Utils.getImageItemWidth(mActivity);
        this.mInflater                              = LayoutInflater.from(context);  
        this.mSelectedView                          = new HashMap< String, Boolean >();
        this.mShowCheckbox                          = false;
        this.mShowPhotoView                         = true;
        mRecycleBinPhotoFolderName                  = FolderInfo.getRecycleBinFolderName(Constants.FolderPageType.PHOTO);
        mRecycleBinVideoFolderName                  = FolderInfo.getRecycleBinFolderName(Constants.FolderPageType.VIDEO);
        // The adapter registers itself as the grid's scroll listener, although both scroll
        // callbacks are empty.
        this.mGridView.setOnScrollListener( this );
    } 
    
    /**
     * The new list is stored by reference and the selection map is left as it is, so paths missing
     * from the new list can stay selected.
     */
    public void setData( List<String> newAllImages ) {  
        this.mAllImages                             = newAllImages;
        notifyDataSetChanged();
    } 
    
    @Override
    public int getCount() {  
        return mAllImages.size();  
    }  
  
    @Override
    public String getItem( int position ) {
        // Maps a display position onto the reversed list: with 5 paths, position 0 reads index 4
        // and position 4 reads index 0.
        int reversePosition                         = mAllImages.size()-position-1;
        return mAllImages.get(reversePosition);  
    }  
  
    @Override
    public long getItemId(int position) {  
        return position;  
    }  
    
    /**
     * HashMap keys have no defined order, so the selected paths are copied out and sorted with
     * ImageUtil.orderByImageId before they are returned.
     */
    public List<String> getSelectedImages(){
        List<String> selectedImages = new ArrayList<String>();
        selectedImages.addAll(mSelectedView.keySet());
        return ImageUtil.orderByImageId(selectedImages);
    }
    
    public void clearSelectedImages( List<String> selectedImages ){
        // Does nothing for null or empty input; it only edits the map, so checkboxes that are
        // already drawn keep their state until the next bind.
        if(selectedImages == null || selectedImages.size() == 0 || mSelectedView == null){
            return;
        }
        for (String image : selectedImages) {
            mSelectedView.remove(image);
        }
    }
    
    @Override  
    public View getView( final int position, View convertView, ViewGroup parent ) {  
        ViewHolder viewHolder;  
        if ( convertView == null ) {  
            convertView                  = mInflater.inflate( R.layout.iterm_photo_view, null );   

            viewHolder                   = new ViewHolder(
                                               convertView.findViewById( R.id.iv_photo ),  
                                               convertView.findViewById( R.id.checkBox ),
                                               convertView.findViewById( R.id.iv_video_flag ), 
                                               convertView.findViewById( R.id.rotate_progress_small),
                                               convertView.findViewById( R.id.tv_video_duration)
                                                 );  
            convertView.setTag( viewHolder );  
        } else {  
            viewHolder                   = (ViewHolder) convertView.getTag();  
        }  
        // The path for this cell comes from the reversed mapping in getItem.
        String imagePath                 = getItem(position);
        if(mShowCheckbox){
            viewHolder.mCheckBox.setVisibility(View.VISIBLE);      
            // A path that is not in the map reads as null and counts as unchecked; the state is
            // set on every bind because a recycled cell keeps its last checked value.
            if(mSelectedView.get(imagePath) != null && mSelectedView.get(imagePath) == true ){
                viewHolder.mCheckBox.setChecked(true);
            } else {
                viewHolder.mCheckBox.setChecked(false);
            }
        } else {
            viewHolder.mCheckBox.setVisibility(View.GONE);  
        }
        // The position is stored as the id of these views so that the listeners built once in
        // ViewHolder can find the current item at click time.
        viewHolder.mCheckBox.setId(position);
        viewHolder.mProgressBar.setId(position);
        viewHolder.mIVPhotoView.setId(position);
        
        if(mShowPhotoView){
            // A failed decryption is only logged, and loading is still attempted on the same path.
            if(!ImageUtil.decryptFile(imagePath)){
                MLog.d(TAG, "Decrypt folder to show error:"+imagePath);
            }
            //Load the images set to image view
            ImageLoader imageLoader      = ImagePicker.getInstance().getImageLoader(); 
            // Requests a square image of mImageSize on each side for the cell.
            imageLoader.displayImage(mActivity, imagePath, viewHolder.mIVPhotoView, mImageSize, mImageSize);
            
            // The video badge and duration are shown for VIDEO folders and for the video recycle
            // bin, which is matched by name.
            if(Constants.FolderPageType.VIDEO == mFolderInfo.getFolderType()
            || mRecycleBinVideoFolderName.equals(mFolderInfo.getName()) ){
                viewHolder.mVideoDuration.setVisibility(View.VISIBLE);  
                viewHolder.mVideoFlag.setVisibility(View.VISIBLE);
                
                mFolderInfo.getFolderPath();
                FolderInfo.getVideoNameFromFirstPicPath(imagePath);
                viewHolder.mVideoDuration.setText(" ");
            } 
        }
        convertView.setTag( viewHolder );  
        return convertView;  
    }  
    
    /**
     * Refresh photo data 
     */
    public void refreshData(){
        notifyDataSetChanged();
    }
    
    /**
     * Select all photos under the folder 
     */
    public void selectAll(){
        // Marks every path without checking the selection limit, and it does not redraw, so
        // callers need refreshData before the checkboxes show the change.
        mSelectedView.clear();
        for(String item : mAllImages){
            mSelectedView.put(item, true);
        }
    }
    
    /**
     * Refresh photo data after put photo to private box
     */
    public void refreshData(ArrayList<String> allImages, ArrayList<ImageItem> imageItemList){
        // Null or empty input becomes a new empty list, which keeps getCount, selectAll and
        // destroy away from null lists.
        if(allImages != null && allImages.size() != 0){
            mAllImages = allImages;
        } else {
            mAllImages = new ArrayList<String>();
        }
        if(imageItemList != null && imageItemList.size() != 0){
            mImageItemList = imageItemList;
        } else {
            mImageItemList = new ArrayList<ImageItem>();
        }
        mShowPhotoView = true;
        notifyDataSetChanged();
    }
    
    /**
     * Encrypt all photos while exit the folder.
     */
    public void encryptAllPhotos(){
        // Nothing to do when the list is null or empty; for each path a failed encryption is
        // logged and the loop moves on to the next one.
        if(mAllImages == null || mAllImages.size() == 0){
            return;
        }
        for (String imagePath : mAllImages) {
            if(!ImageUtil.encryptFile(imagePath)){
                MLog.d(TAG, "encryptAllPhotos Encrypt file error:"+imagePath);
            }
        }
    }
    
    /**
     * Encryption runs before the lists are cleared, because clearing first would leave nothing to
     * encrypt; the lists are cleared in place, so the caller's lists that were passed in are
     * emptied as well.
     */
    public void destroy(){
        //Encrypte all photos while quit the folder. 
        encryptAllPhotos();
        mSelectedView.clear();
        mAllImages.clear();
        mImageItemList.clear();
    }
    
    /**
     * Holds one cell's views and attaches its two click listeners once per inflated cell; because
     * the listeners read the position from the view id at click time, they stay correct when the
     * cell is recycled.
     */
    public final class ViewHolder {  
        public ImageView    mIVPhotoView;  
        public CheckBox     mCheckBox; 
        public ImageView    mVideoFlag;
        public ProgressBar  mProgressBar;
        public TextView     mVideoDuration;
       
        ViewHolder(  ImageView ivPhotoView, CheckBox checkBox, ImageView videoFlag,
                     ProgressBar progressBar, TextView videoDuration) {  
            this.mIVPhotoView                   = ivPhotoView;  
            this.mCheckBox                      = checkBox;     
            this.mVideoFlag                     = videoFlag;
            this.mProgressBar                   = progressBar;
            this.mVideoDuration                 = videoDuration;
            // By the time onClick runs, isChecked already reports the new state, so a true value
            // means the user is trying to add this item.
            this.mCheckBox.setOnClickListener(new View.OnClickListener() {  
                @Override
                public void onClick( View v ) {  
                    final int position = v.getId();  
                    if(((CheckBox)v).isChecked()) {  
                        // SETTING folders use MAX_SELECT_NUM_UNLIMITE, and all other folders use
                        // MAX_SELECT_NUM.
                        int maxSelect = Constants.MAX_SELECT_NUM;
                        if(mFolderInfo.getFolderType() == Constants.FolderPageType.SETTING){
                            maxSelect = Constants.MAX_SELECT_NUM_UNLIMITE;
                        }
                        // At the limit, a photo or video folder (including the matching recycle
                        // bin) shows a toast and unchecks the box again; a folder that matches
                        // neither type nor name falls through and is still added.
                        if(mSelectedView.size() >= maxSelect){  
                            if(mFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO
                            || mRecycleBinPhotoFolderName.equals(mFolderName)){
                                CommonUtil.showToast(mContext,  mActivity.getString(R.string.select_photo_max_alert));  
                                mCheckBox.setChecked( false );
                                return;  
                            } else if(mFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO
                                  || mRecycleBinVideoFolderName.equals(mFolderName)){
                                CommonUtil.showToast(mContext,  mActivity.getString(R.string.select_video_max_alert));  
                                mCheckBox.setChecked( false );
                                return; 
                            }
                        }
                        mSelectedView.put(getItem(position), true);  
                    } else { 
                        // Unchecking removes the path, so the map only ever holds selected paths.
                        mSelectedView.remove(getItem(position)); 
                    }  
                }  
            } );  
            
            this.mIVPhotoView.setOnClickListener(new View.OnClickListener() {  

                @Override
                public void onClick(View view) {  
                    
                    // In checkbox mode this mirrors the checkbox listener: tapping a checked cell
                    // deselects it, and tapping an unchecked cell selects it, subject to the same
                    // limit and toasts.
                    if(mShowCheckbox){
                        final int position = view.getId();
                        if(mCheckBox.isChecked()){
                            mCheckBox.setChecked(false);
                            mSelectedView.remove(getItem(position));
                        } else {
                            int maxSelect = Constants.MAX_SELECT_NUM;
                            if(mFolderInfo.getFolderType() == Constants.FolderPageType.SETTING){
                                maxSelect = Constants.MAX_SELECT_NUM_UNLIMITE;
                            }
                            if(mSelectedView.size() >= maxSelect){  
                                if(mFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO
                                || mRecycleBinPhotoFolderName.equals(mFolderName)){
                                    CommonUtil.showToast(mContext,  mActivity.getString(R.string.select_photo_max_alert));  
                                    mCheckBox.setChecked( false );
                                    return;  
                                } else if(mFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO
                                    || mRecycleBinVideoFolderName.equals(mFolderName)){
                                    CommonUtil.showToast(mContext,  mActivity.getString(R.string.select_video_max_alert));  
                                    mCheckBox.setChecked( false );
                                    return; 
                                }
                            }
                            mCheckBox.setChecked(true); 
                            mSelectedView.put(getItem(position), true);  
                        }
                    } else {
                        // Photo folders and the photo recycle bin open the preview at the tapped
                        // display position, and the full item list is handed over through
                        // DataHolder instead of being put in the intent.
                        if( mFolderInfo.getFolderType() == Constants.FolderPageType.PHOTO ||
                            "FFRecycleBinPhoto".equals
                                                       (mFolderInfo.getName()) ){
                            //Start the images display activity
                        	Intent intent               = new Intent(mContext, ImagePreviewActivity.class);  
            				intent.putExtra("selected_image_position", view.getId()); 
            				DataHolder.getInstance().save("dh_current_image_folder_items", mImageItemList);
    			            intent.putExtra("isOrigin", false);  
    			            intent.putExtra("extra_from_items", false); 
                            intent.putExtra("extra_from_items", false);  
                            intent.putExtra("hide_top_bar", true);
                            intent.putExtra("hide_bottom_bar", true);
            				// Started for a result with request code 1003, so the result arrives
            				// in the display activity.
            				mActivity.startActivityForResult(intent, 1003);  

                        } else if( mFolderInfo.getFolderType() == Constants.FolderPageType.VIDEO ||
                            "FFRecycleBinVideo".equals
                                                        (mFolderInfo.getName()) ){
                            // This applies the same reverse mapping as getItem to find the first
                            // picture that stands for the video.
                            int position                            = view.getId();
                            int reversePosition                     = mAllImages.size() - position -1; 
                            String firstPicPath                     =  mAllImages.get(reversePosition);                           
                            String videoName                        =  FolderInfo.getVideoNameFromFirstPicPath
                                                                                     (firstPicPath);
                            // A missing or blank video name means there is nothing to play, so the
                            // tap only logs a message.
                            if(videoName == null || "".equals(videoName.trim())){                           
                                MLog.d(TAG, "videoName path is empty.");
                                return;
                            }
                            
                            // The video is looked for in the same directory as its first picture:
                            // a picture at /a/b/x and a video name v give /a/b/v.
                            File cryptoFile                         =  new File(firstPicPath);
                            String videoPath                        =  cryptoFile.getParent() + 
                                                                                    "/" + videoName;
                            //Start VideoDisplayActivity
                            Intent intent                           = new Intent
                                             ( mActivity,   VideoDisplayActivity.class);       
                            intent.putExtra("folder_name",                        mFolderInfo.getName());                                        
                            // The folder type is sent as the enum's toString text.
                            intent.putExtra("folder_type",                        mFolderInfo.getFolderType().toString());
                            intent.putExtra("video_first_pic_path",               firstPicPath);
                            intent.putExtra("video_path",                         videoPath);
                            mActivity.startActivity(intent);                                             
                        }
                    }
                }
            });  
        }  
    }  
    
    /**
     * Empty; the adapter does nothing when the scroll state changes.
     */
    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState ) {  
    }    
          
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,  
                         int visibleItemCount, int totalItemCount) {
    } 
}
