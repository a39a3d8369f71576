/*
 * Converts dp to pixels using the screen density, rounding to the nearest pixel by adding 0.5
 * before truncation, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
 */
package com.beltetra.matrixcall.global;

import android.content.Context;

public class DisplayUtil {
    public static int dip2px(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
