// Stand-in for the SwipeMenuListView library (not served): one button of a swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;

public class SwipeMenuItem {
    int titleRes;
    int titleColor;
    int titleSize;
    int width;

    /**
     * The context is ignored in this stub; the library's item keeps it to resolve resources such
     * as the title.
     */
    public SwipeMenuItem(Context context) {
    }

    public void setTitle(int resId) {
        titleRes = resId;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setTitleSize(int size) {
        titleSize = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
