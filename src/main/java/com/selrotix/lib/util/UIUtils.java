/*
 * Reads the default display's metrics once at construction and uses them for
 * orientation-independent screen sizes and for dp/pixel conversion; a static helper fetches the
 * display without an instance.
 */
package com.selrotix.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Utility class for various operation useful for UI implementation.
 * 
 */
public class UIUtils {

    private final Context mContext;
    private final Display display;
    private final DisplayMetrics dm;

    public UIUtils(final Context context) {
        mContext = context;
        display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        dm = new DisplayMetrics();
        // Metrics are captured only here, so later rotation or display changes are not reflected.
        display.getMetrics(dm);
    }

    public int getScreenWidth() {
        // The shorter side is reported as width whatever the rotation, e.g. 1920x1080 in either
        // orientation gives 1080.
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public int getScreenHeight() {
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    public float convertDpToPixel(final float dp) {
        // Scales by density relative to the 160 dpi baseline: at 480 dpi, 10 dp gives 10 * 3 = 30
        // px.
        final float px = dp * (dm.densityDpi / 160f);
        return px;
    }

    public float convertPixelsToDp(final float px) {
        // Inverse of the conversion above: at 480 dpi, 30 px gives 10 dp.
        final float dp = px / (dm.densityDpi / 160f);
        return dp;
    }
    
    public static Display getDisplay(final Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

}
