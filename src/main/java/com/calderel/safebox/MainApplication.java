/*
 * Holds the app-wide state: cached folder lists per page type, load flags, the set of running move
 * tasks and a stack of started activities. onCreate stores the singleton and hooks a
 * HomeRecentListener whose home and recent callbacks close every tracked activity. It also
 * registers lifecycle callbacks that count started activities and push each start onto the stack.
 * When that count drops to zero outside a configuration change, the stack is emptied and each
 * activity finished. One interstitial ad is loaded on request, kept in a field, shown on demand
 * and reloaded after each dismissal.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.calderel.util.MLog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class MainApplication extends Application {

	private static final String TAG = "MainApplication";
	
	/**
	 * getFolderInfo hands these lists out by reference, so a caller that changes the returned list
	 * changes this shared cache.
	 */
	public ArrayList<FolderInfo> mPhotoFoldersInfo = new ArrayList<FolderInfo>();
	public ArrayList<FolderInfo> mVideoFoldersInfo = new ArrayList<FolderInfo>();
	
	public ArrayList<FolderInfo> mRecycleFoldersInfo = new ArrayList<FolderInfo>();
	
	public boolean mPhotoFoldersInfoInited = false;
	public boolean mVideoFoldersInfoInited = false;
	
	public boolean mRecyclePhotoFoldersInfoInited = false;
	public boolean mRecycleVideoFoldersInfoInited = false;
	
	//每个进入该Activity的移动Task都加入进来，在处理数据时使用
	public Set<MoveToActivity.MoveFileWorkerTask> mMoveTaskCollection = new HashSet<MoveToActivity.MoveFileWorkerTask>();
	
	/**
	 * Read by MoveFileWorkerTask after a move: when true, the task encrypts every image left in
	 * the source folder and then resets it to false, so one move uses it up.
	 */
	public boolean mMoveTaskShouldEncryptAllPhotos = false;
	
	/**
	 * Set in onCreate; getInstance returns null before the application object has been created.
	 */
	private static MainApplication mApp;
	
	public static MainApplication getInstance() {
		return mApp;
	}
	
	/**
	 * Started activities, pushed in onActivityStarted, popped by finishAllActivity and removed in
	 * onActivityDestroyed.
	 */
	public Stack<Activity> mActivityStack = new Stack<Activity>();
			
    private HomeRecentListener mHomeRecentListener = null;

    /**
     * Number of activities currently started. Example: A starts (1), B opens on top (2), A stops
     * (1), then Home stops B (0), which triggers finishAllActivity.
     */
    public int mFinalCount;
    
	@Override
	public void onCreate() {
		super.onCreate();
		MultiDex.install(this);
		
		mApp = this;
		
		// Built on the application context, so the listener is not tied to the lifetime of any one
		// activity.
		mHomeRecentListener = new HomeRecentListener(getApplicationContext());

        mHomeRecentListener.setInterface(new HomeRecentListener.KeyFun() {
            @Override
            public void home() {
                MLog.d("HOME pressed");
                
                finishAllActivity();
            }

            @Override
            public void recent() {
                MLog.d("Recent pressed");
                
                finishAllActivity();
            }

            @Override
            public void longHome() {
            }
        });

        // Started after setInterface, so the first key event already has a callback to reach.
        mHomeRecentListener.startListen();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			
			@Override
			public void onActivityStopped(Activity activity) {
		        MLog.d("MainApplication activity stopped ====");
		        
		        // 判断当前 Application 是不是在前台
		        mFinalCount--;
		        // With no activity left started, the app has gone to the background, so every
		        // tracked activity is closed. An activity stopped only to be recreated for a
		        // configuration change (a rotation) starts again at once, so it doesn't count.
		        if (mFinalCount == 0 && !activity.isChangingConfigurations()) {
		        	finishAllActivity();
		        }
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		        MLog.d("MainApplication activity save instance state ====");
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
		        MLog.d("MainApplication activity resumed ====");
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
		        MLog.d("MainApplication activity paused ====");
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
		        MLog.d("MainApplication activity destroyed ====");
		        // removeAll with a singleton drops every copy of the activity, which matters
		        // because a restarted activity is pushed again; remove(Object) would take only the
		        // first.
		        mActivityStack.removeAll(Collections.singleton(activity));
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		        MLog.d("MainApplication activity created ====");
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
		        MLog.d("MainApplication activity started ====");
				
                mFinalCount++;
                
                // Activities are pushed on every start and removed by finishAllActivity or when
                // destroyed. An activity started twice is therefore on the stack twice.
                mActivityStack.push(activity);
			}
		});
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * SETTING maps to the recycle list; any other type gets a fresh empty list, never null, but
	 * nothing added to it is kept.
	 */
	public ArrayList<FolderInfo> getFolderInfo(Constants.FolderPageType folderPageType) {
		if (Constants.FolderPageType.PHOTO == folderPageType) {
    		return mPhotoFoldersInfo;
    	} else if (Constants.FolderPageType.VIDEO == folderPageType) {
    		return mVideoFoldersInfo;
    	} else if (Constants.FolderPageType.SETTING == folderPageType) {
    		return mRecycleFoldersInfo;
    	} else {
            return new ArrayList<FolderInfo>();
    	}
    }

    /**
     * Returns {@code true} if {@code this} is on the foreground.
     *
     * @return {@code true} if {@code this} is on the foreground.
     */
    public boolean isAppOnForeground() {
        // Looks for a running process whose name equals the package name with
        // IMPORTANCE_FOREGROUND; a null process list counts as background.
        ActivityManager activityManager =
                (ActivityManager) getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance
                    == ActivityManager.RunningAppProcessInfo
                    .IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The size is read once and exactly that many entries are popped, so the stack ends empty. The
     * later onActivityDestroyed calls then find nothing left to remove.
     */
    private void finishAllActivity() {
		if (mActivityStack != null) {
			int size = mActivityStack.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					Activity activity = mActivityStack.pop();
					if (activity != null) {
						activity.finish();
					}
				}
			}
		}

    }
    
    /**
     * Only one ad is held at a time; null means none is ready, and showPageAd then does nothing.
     */
    private InterstitialAd mInterstitialAd = null;
    public void requestAdmobPageAd() {
        MLog.d("requestAdmobPageAd");
        try {
            // Loading is asynchronous and the result arrives in the callback. A failed load clears
            // the field. Any exception thrown while starting the load is dropped and leaves the
            // field as it was.
            InterstitialAd.load(
                    this,
                    "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            // The content callback is attached as soon as the ad arrives, so it is
                            // in place before any showPageAd call.
                            onInterstitialAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            mInterstitialAd = null;
                        }
                    });
        } catch (Exception e) {

        }
    }

    private void onInterstitialAdLoaded() {
        if (mInterstitialAd == null) {
            return;
        }
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                mInterstitialAd = null;

                // Loading the next ad here keeps one ready for the next showPageAd. A failure to
                // show, below, clears the field but starts no new load.
                requestAdmobPageAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                mInterstitialAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    /**
     * After show the field keeps the ad until the dismissal or show-failure callback clears it.
     */
    public void showPageAd(Activity activity) {
        if (mInterstitialAd != null) {
            MLog.d("showPageAd");
            mInterstitialAd.show(activity);
        }
    }
	
}
