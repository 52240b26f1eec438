/*
 * Keeps the app password in a SharedPreferences file named UserInfo through SharedPreferenceUtil,
 * and stores the last value read or written in mPassword.
 */
package com.calderel.safebox;

import android.content.Context;

import com.calderel.util.SharedPreferenceUtil;

public class UserInfo {
    
    public static final String USER_IS_FIRST_INSTALL              = "isFirstInstall";
    public static final String USER_PASSWORD                      = "password";
    
    public String mPassword                                       = null;
    public Boolean mIsFirstInstall                                = null;
    
    private String mSPFileName                                    = null;
    private SharedPreferenceUtil mSPUtil                          = null;
    private Context mContext                                      = null;
    
    public UserInfo(Context context){
        mContext        = context;
        mSPFileName     = "UserInfo";
        mSPUtil         = new SharedPreferenceUtil(mContext, mSPFileName);
    }
    
    /**
     * Updates the cached field and writes the value under USER_PASSWORD exactly as it is given.
     */
    public void putPassword(String password){
        mPassword = password;
        mSPUtil.putData(USER_PASSWORD, password);
    }
    
    public String getPassword(){
        // Reads the stored value again on every call, returning the empty string when no password
        // has been saved, and refreshes the cached field with it.
        mPassword = mSPUtil.getData(USER_PASSWORD, "");
        return mPassword;
    }
}
