package com.calderel.photovideoselector.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Utils {

    // The photo grid (gv_private_photos) has 3 columns, 2dp apart.
    private static final int GRID_COLUMNS = 3;
    private static final int GRID_SPACING_DP = 2;

    public static DisplayMetrics getScreenPix(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(activity.getResources().getDisplayMetrics());
        return dm;
    }

    // The width of one grid tile: the screen width less the spacing, shared by GRID_COLUMNS tiles.
    public static int getImageItemWidth(Activity activity) {
        DisplayMetrics dm = getScreenPix(activity);
        int spacing = (int) (GRID_SPACING_DP * dm.density);
        return (dm.widthPixels - spacing * (GRID_COLUMNS - 1)) / GRID_COLUMNS;
    }
}
