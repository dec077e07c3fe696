/*
 * Static helpers that read the display metrics and orientation from a Context's resources, for
 * sizing grids.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {
  private ScreenUtils() {
  }

  /**
   * The screen's width in its portrait orientation, in pixels: the shorter side.
   */
  public static int getScreenWidth(Context c) {
    DisplayMetrics metrics = c.getResources().getDisplayMetrics();
    // Taking the minimum gives the same result in either orientation: a 1080x1920 display gives
    // 1080 whether it is upright or turned.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * True in landscape, where a grid gets more columns than its default.
   */
  public static boolean shouldAdjustColumns(Context c) {
    return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }
}
