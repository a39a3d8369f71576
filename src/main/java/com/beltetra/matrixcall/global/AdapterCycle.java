/*
 * Shows a given list of views as ViewPager pages and listens to its own pager so that the pages
 * loop. Each view is added to the container when the pager asks for its position and removed when
 * the page is dropped, so a view instance can stand on only one page. The constructor removes
 * every other page-change listener from the pager before registering itself. It must therefore be
 * created before any listener that is meant to stay is added.
 */
package com.beltetra.matrixcall.global;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Pages over the given views. With more than one page the pager cycles: the pages are laid out as
 * [last, first, ..., last, first], so landing on page 0 jumps to page size-2 and landing on the
 * last page jumps to page 1.
 */
public class AdapterCycle extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private final ViewPager pager;
    private final List<View> views;

    public AdapterCycle(Context context, ViewPager pager, List<View> views) {
        this.pager = pager;
        this.views = views;
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(this);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onPageSelected(int position) {
        // With zero or one page there is nothing to wrap around to.
        if (views.size() <= 1) return;
        if (position == 0) {
            // With 5 views laid out as [copy of C, A, B, C, copy of A], landing on 0 jumps to 3
            // (size-2), the real C, and landing on 4 jumps to 1, the real A. Passing false makes
            // the jump instant, with no scroll animation.
            pager.setCurrentItem(views.size() - 2, false);
        } else if (position == views.size() - 1) {
            pager.setCurrentItem(1, false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
