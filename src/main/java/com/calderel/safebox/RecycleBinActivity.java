/*
 * Shows two entries that open the private display screen for the photo recycle bin or the video
 * recycle bin, and a back icon that closes the screen. Both entries send the recycle bin's folder
 * name together with the SETTING folder type and a flag that marks the page as a recycle bin.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class RecycleBinActivity extends Activity {

    private ImageView mBackIcon                                   = null;
    private RelativeLayout mPhotoRecycleBin                       = null;
    private RelativeLayout mVideoRecycleBin                       = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycle_bin_activity);
        
        
        // These views come from recycle_bin_activity, so setContentView has to run before these
        // lookups.
        mPhotoRecycleBin        = findViewById(R.id.photo_recycle_bin);
        mVideoRecycleBin        = findViewById(R.id.video_recycle_bin);
        mBackIcon               = findViewById(R.id.recycle_bin_back_icon);
        
        //events for recycle_bin_activity
        mPhotoRecycleBin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent   = new Intent(RecycleBinActivity.this,    
                        PrivatePhotosDisplayActivity.class);
                // The folder name comes from FolderInfo for the PHOTO type, while the type sent is
                // SETTING instead of PHOTO, and the extra boolean marks the page as a recycle bin.
                intent.putExtra("folder_name", 
                				FolderInfo.getRecycleBinFolderName(Constants.FolderPageType.PHOTO));
                intent.putExtra("folder_type", Constants.FolderPageType.SETTING.toString());
                intent.putExtra("setting_page_is_recycle_bin", true);
                startActivity(intent);
            }

        });
        
        mVideoRecycleBin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent   = new Intent(RecycleBinActivity.this,    
                        PrivatePhotosDisplayActivity.class);
                // Same as the photo entry, but the name comes from the VIDEO recycle bin folder.
                intent.putExtra("folder_name", 
                				FolderInfo.getRecycleBinFolderName(Constants.FolderPageType.VIDEO));
                intent.putExtra("folder_type", Constants.FolderPageType.SETTING.toString());
                intent.putExtra("setting_page_is_recycle_bin", true);
                startActivity(intent);
            }

        });
        
        mBackIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Closing this activity returns to whichever screen opened it.
                finish();
            }

        });
        
        
    }
}
