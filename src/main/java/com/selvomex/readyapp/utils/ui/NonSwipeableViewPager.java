/*
 * A ViewPager whose swipe paging stays off until setPagingEnabled(true) is called; while it is
 * off, both touch hooks return false without passing the event to ViewPager.
 */
package com.selvomex.readyapp.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {
    /**
     * Starts false, so a new pager ignores swipes until paging is enabled; setCurrentItem is not
     * overridden, so page changes from code still work.
     */
    private boolean pagingEnabled = false;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because of the short-circuit, the super call is skipped when paging is disabled, so
        // ViewPager never sees the drag.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

}
