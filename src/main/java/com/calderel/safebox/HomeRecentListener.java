/*
 * Reports home, recent-apps and long-home presses by listening for the system's
 * close-system-dialogs broadcast and passing its reason extra to a KeyFun callback. Callers
 * register with startListen and must call stopListen on the same Context before it is destroyed;
 * calling stopListen without a prior startListen makes unregisterReceiver throw
 * IllegalArgumentException. The callback can be set or replaced at any time, because the receiver
 * reads it on each broadcast.
 */
package com.calderel.safebox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calderel.util.MLog;

public class HomeRecentListener {

    public Context mContext;
    public IntentFilter mHomeRecentBtnIntentFilter = null;
    public HomeRecentBtnReceiver mHomeRecentBtnReceiver = null;
    public KeyFun mKeyFun;

    public HomeRecentListener(Context context){
        this.mContext = context;
        // Filter and receiver are built once here, so stopListen unregisters the same receiver
        // instance that startListen registered.
        mHomeRecentBtnIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mHomeRecentBtnReceiver = new HomeRecentBtnReceiver();
    }

    public void startListen(){
        if(mContext != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the flag form of registerReceiver is used, marking the receiver
                // exported so broadcasts from outside the app can reach it.
                mContext.registerReceiver(mHomeRecentBtnReceiver, mHomeRecentBtnIntentFilter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mHomeRecentBtnReceiver, mHomeRecentBtnIntentFilter);
            }
        }else{
            MLog.d("mContext is null and startListen fail");
        }
    }

    public void stopListen(){
        if(mContext != null){
            mContext.unregisterReceiver(mHomeRecentBtnReceiver);
        }else{
            MLog.d("mContext is null and stopListen fail");
        }
    }

    public void setInterface(KeyFun fun) {
        mKeyFun = fun;
    }

    /**
     * An inner (non-static) class, so onReceive reads the outer mKeyFun at delivery time and a
     * callback set after startListen takes effect.
     */
    class HomeRecentBtnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // recent home key:homekey , recentapps , long home:assist
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                // A missing reason extra, or any reason other than the three handled, is ignored.
                String reason = intent.getStringExtra("reason");
                if(reason != null){
                    // With no callback set, presses are silently dropped.
                    if(mKeyFun != null){
                        if (reason.equals("homekey")){
                            mKeyFun.home();
                        }else if (reason.equals("recentapps")) {
                            mKeyFun.recent();
                        }else if (reason.equals("assist")){
                            mKeyFun.longHome();
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks are called from onReceive, which runs on the main thread for a receiver registered
     * this way, so implementations should return quickly.
     */
    public interface KeyFun{
        void home();
        void recent();
        void longHome();
    }
}
