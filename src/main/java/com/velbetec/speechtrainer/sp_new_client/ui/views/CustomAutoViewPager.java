package com.velbetec.speechtrainer.sp_new_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager that turns to its next page every PAGE_MILLIS while it is shown, from the last back to
 * the first. A touch stops the turning until the pager is shown again.
 */
public class CustomAutoViewPager extends ViewPager {

    static final long PAGE_MILLIS = 4000;

    private boolean turning;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            if (turning) {
                postDelayed(this, PAGE_MILLIS);
            }
        }
    };

    public CustomAutoViewPager(Context context) {
        super(context);
    }

    public CustomAutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        turning = true;
        postDelayed(nextPage, PAGE_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTurning();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        stopTurning();
        return super.onInterceptTouchEvent(event);
    }

    private void stopTurning() {
        turning = false;
        removeCallbacks(nextPage);
    }
}
