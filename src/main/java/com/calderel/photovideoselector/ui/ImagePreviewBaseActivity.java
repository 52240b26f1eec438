/*
 * A full-screen pager that previews the current folder's items; subclasses add their navigation
 * after calling super.onCreate. The item list is not passed in the intent: the caller must save it
 * in DataHolder before starting this screen. mCurrentPosition is shared with subclasses, and
 * updateTitle reads it. The adapter's destroy runs once the activity is destroyed.
 */
package com.calderel.photovideoselector.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calderel.photovideoselector.DataHolder;
import com.calderel.photovideoselector.R;
import com.calderel.photovideoselector.adapter.ImagePageAdapter;
import com.calderel.photovideoselector.bean.ImageItem;
import com.calderel.photovideoselector.util.MMLog;

import java.util.ArrayList;

/**
 * Full screen pager over the items saved under DataHolder's "dh_current_image_folder_items",
 * starting at the "selected_image_position" extra. The adapter decrypts each file for its page;
 * onDestroy has it encrypt them all again.
 */
public abstract class ImagePreviewBaseActivity extends Activity {

    public static final String TAG = "ImagePreviewActivity";

    protected ArrayList<ImageItem> mImageItems;
    /**
     * Zero-based; the title shows it plus one.
     */
    protected int mCurrentPosition;
    protected View mTopBar;
    protected TextView mTitleCount;
    protected ViewPager mViewPager;
    protected ImagePageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        mCurrentPosition = getIntent().getIntExtra("selected_image_position", 0);
        // The list must already be saved under this key. If it is not, retrieve returns null and
        // the size() call on the next line throws.
        mImageItems = (ArrayList<ImageItem>) DataHolder.getInstance().retrieve("dh_current_image_folder_items");
        MMLog.d(TAG, "Preview " + mImageItems.size() + " items from " + mCurrentPosition);

        mTopBar = findViewById(R.id.rl_preview_top_bar);
        // With "hide_top_bar" true, the title and back bar are hidden.
        if (getIntent().getBooleanExtra("hide_top_bar", false)) {
            mTopBar.setVisibility(View.GONE);
        }
        mTitleCount = findViewById(R.id.tv_preview_title);

        mViewPager = findViewById(R.id.vp_image_preview);
        mAdapter = new ImagePageAdapter(this, mImageItems);
        mViewPager.setAdapter(mAdapter);
        // No scroll animation. Subclass page listeners are added only after this runs, so this
        // jump does not fire onPageSelected, and the title is set directly below.
        mViewPager.setCurrentItem(mCurrentPosition, false);
        updateTitle();
    }

    // Shows "n/total" for the current page.
    protected void updateTitle() {
        // For example, position 0 of 5 items shows 1 and 5.
        mTitleCount.setText(getString(R.string.preview_image_count, mCurrentPosition + 1, mImageItems.size()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy.
        mAdapter.destroy();
    }
}
