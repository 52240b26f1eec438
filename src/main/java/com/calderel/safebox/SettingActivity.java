/*
 * Shows the settings screen with three actions: reset password, recycle bin and back. Reset
 * password opens a confirmation dialog, and confirming starts CalculatorActivity with a reset
 * flag. One dialog builder, created at the end of onCreate, is reused for every dialog; the click
 * listeners can only fire after onCreate returns, so the builder always exists by the time
 * openConfirmResetPasswordAlertDialog runs.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SettingActivity extends Activity {
    
    private ImageView mBackIcon                                   = null;
    private RelativeLayout mRlResetPassword                       = null;
    private RelativeLayout mRlRecycleBin                          = null;
    private AlertDialog mAlertDialog                              = null;
    private AlertDialog.Builder mAlertDialogBuilder               = null;
    private Context mContext                                      = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        // Kept for the dialog's button listener, where this would refer to the anonymous listener
        // instead of the activity.
        mContext = SettingActivity.this;
        
        mRlResetPassword        = findViewById(R.id.rl_reset_password);
        mRlRecycleBin           = findViewById(R.id.rl_recycle_bin);
        mBackIcon               = findViewById(R.id.iv_photos_back);
        
        //events for setting_activity
        mRlResetPassword.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                openConfirmResetPasswordAlertDialog();
            }
        });
        
        mRlRecycleBin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The recycle bin screen is opened on top of settings, so its back icon returns
                // here.
                Intent intent = new Intent(SettingActivity.this, RecycleBinActivity.class);
                startActivity(intent);
            }

        });
        
        mBackIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        
        

        // Create the builder
        mAlertDialogBuilder = new AlertDialog.Builder(this);
        // The builder starts out empty and cancelable; the title and buttons are filled in each
        // time a dialog is about to be shown.
        mAlertDialogBuilder.setTitle(null);  
        mAlertDialogBuilder.setMessage(null);  
        mAlertDialogBuilder.setView(null);  
        mAlertDialogBuilder.setCancelable(true);    
    }
    
    /**
     * Reconfigures the shared builder before each showing; calling setPositiveButton and
     * setNegativeButton again replaces the earlier handlers, so opening the dialog repeatedly does
     * not pile them up.
     */
    private void openConfirmResetPasswordAlertDialog() {
        
        // Set the dialog title, message and view
        mAlertDialogBuilder.setTitle(getString(R.string.sure_to_reset_password));  
        mAlertDialogBuilder.setMessage(null);  
        mAlertDialogBuilder.setView(null);  
    
        // Set the confirm button
        mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm),    
            
        new DialogInterface.OnClickListener() {   
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                // Open the calculator in reset password mode
                Intent intent = new Intent(mContext, 
                                CalculatorActivity.class);
                // Started through the activity context, so the settings screen stays on the back
                // stack below the calculator.
                intent.putExtra("reset_password", true);
                mContext.startActivity(intent);  
            }   
        });   
    
        // Set the cancel button
        mAlertDialogBuilder.setNegativeButton(getString(R.string.cancel),
    
        new DialogInterface.OnClickListener() {   
            // Empty on purpose: AlertDialog buttons close the dialog themselves, so cancelling
            // only dismisses it.
            @Override  
            public void onClick(DialogInterface dialog, int which) {
            }    
        });
        
        showAlertDialog();        
    }
    
    /**
     * Builds a new dialog on every call and replaces the earlier reference; a touch outside the
     * dialog cancels it.
     */
    private void showAlertDialog() {
        // Create the alert dialog using alert dialog builder
        mAlertDialog = mAlertDialogBuilder.create();
        // Set property
        mAlertDialog.setCanceledOnTouchOutside(true);
        // Finally, display the alert dialog
        mAlertDialog.show();
    }
}
