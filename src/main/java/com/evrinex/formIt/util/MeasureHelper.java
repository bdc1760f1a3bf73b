/*
 * Converts between dp and pixels using the system display density.
 */
package com.evrinex.formIt.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class MeasureHelper
{
    public static float dpToPixel( float dp ) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so at 480 dpi the factor is 3 and 10 dp gives 30 px; pixelToDp
        // divides by the same factor.
        return dp * ( metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT );
    }

    public static float pixelToDp( float px ) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return px / ( metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT );
    }
}
