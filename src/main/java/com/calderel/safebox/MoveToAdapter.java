/*
 * Backs a list of destination folders, where each row shows a folder icon and the folder's name.
 * Rows come straight from the list given to the constructor, and getView reuses inflated rows
 * through a holder stored in each view's tag. destroy sets every field to null, so it has to be
 * the last call made on the adapter.
 */
package com.calderel.safebox;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MoveToAdapter extends BaseAdapter {

    private Context                         mContext                    = null;
    private IMoveToAdapterCallback          mCallback                   = null;
    private LayoutInflater                  mLayoutInflater             = null;
    private List<FolderInfo>                mMoveToFolderList           = null;

    public MoveToAdapter(Context ctx, List<FolderInfo> list){
        this.mContext                   = ctx;
        mLayoutInflater                 = LayoutInflater.from(ctx);
        mMoveToFolderList               = list;
    }
    
    public void destroy(){
        mMoveToFolderList               = null;
        mLayoutInflater                 = null;
        mContext                        = null;
        mCallback                       = null;
    }
    
    @Override
    public int getCount() {
        // The count is the size of the list passed in, so that list must not be null while the
        // adapter is attached to a view.
        return mMoveToFolderList.size();
    }

    @Override
    public Object getItem(int position) {
        // Get folderInfo for moveTo
        return mMoveToFolderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        MoveToItemViewHolder viewHolder = null;         
        // A new row is inflated only when no recycled view is offered; the holder saved in the tag
        // means later binds skip findViewById.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.move_to_item, null);
            viewHolder = new  MoveToItemViewHolder();  
            viewHolder.mFolderImage      = convertView.findViewById(R.id.move_to_folder_image);
            viewHolder.mFolderName       = convertView.findViewById(R.id.move_to_folder_name);            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MoveToItemViewHolder) convertView.getTag();
        }
        FolderInfo folderInfo           = mMoveToFolderList.get(position);
        // Only the VIDEO type gets the video icon, and every other type falls back to the photo
        // icon, including a null type, because == on a null type is simply false.
        if(Constants.FolderPageType.VIDEO == folderInfo.getFolderType()){
            viewHolder.mFolderImage.setImageResource(R.drawable.video_folder_default);
        } else {
            viewHolder.mFolderImage.setImageResource(R.drawable.photo_folder_default);
        }
        
        String folderName = folderInfo.getName();
        // A null or empty name is shown as two spaces instead of leaving the previous row's text
        // in a recycled view.
        if (folderName != null && !TextUtils.isEmpty(folderName)){
            viewHolder.mFolderName.setText(folderName);
        } else {
            viewHolder.mFolderName.setText("  ");
        }
        return convertView;
    }
    
    /**
     * Caches a row's two child views so rebinding only sets the image and the text.
     */
    private class MoveToItemViewHolder {     
        public ImageView       mFolderImage;   //Folder default image 
        public TextView        mFolderName;    //Folder name
    }
    
    /**
     * MoveTo callback
     * 
     */
    public interface IMoveToAdapterCallback {
        /**
         * When checkbox checked status changed.
         */
        void onItemCheckStateChanged();
    }
}
