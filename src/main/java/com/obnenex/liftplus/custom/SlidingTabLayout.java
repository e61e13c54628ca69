/*
 * setViewPager builds one tab view per adapter page inside a TabStrip and installs an
 * InternalViewPagerListener on the pager. That listener moves the strip's selection and scroll
 * position, then forwards every event to the outside listener. TabStrip keeps the selected
 * position and offset and draws the indicator between the selected tab and the next one. Because
 * setViewPager sets the pager's single page change listener, outside code must register through
 * setOnPageChangeListener, not on the pager itself.
 */
package com.obnenex.liftplus.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs for a {@link ViewPager}, one tab per page title. Tapping a tab selects its page,
 * and an indicator in the given colours follows the pager under the selected tab. Page changes are
 * passed on to the listener set with {@link #setOnPageChangeListener}.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width when the tabs are narrower, so the
        // weighted tabs share that space.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The indicator takes the colours in turn, one for each tab.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // Needs at least one colour, since onDraw picks the colour by the selected position modulo
        // the array's length.
        mTabStrip.mColors = colors;
        mTabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs anew from the pager's adapter, so calling it again after the pages changed
     * brings the tabs up to date.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first so repeated calls don't add duplicates; a null pager leaves
        // the strip empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.setOnPageChangeListener(new InternalViewPagerListener());

        PagerAdapter adapter = viewPager.getAdapter();
        // 16dp in pixels, for example 32 at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new CustomTypefaceTextView(getContext(), null);
            tab.setText(adapter.getPageTitle(i));
            tab.setAllCaps(true);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            // A final copy, so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Weight 1 splits any spare width equally among the tabs when fillViewport stretches
            // the strip.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Marks the pager's current page and places the indicator there without waiting for a
        // scroll event.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips the strip when the pager reports a page past the built tabs, until
            // setViewPager runs again.
            if (position < mTabStrip.getChildCount()) {
                mTabStrip.onPageScrolled(position, positionOffset);
                View tab = mTabStrip.getChildAt(position);
                // Scrolls so the strip follows the drag in proportion: offset 0.5 on a 200px tab
                // whose left edge is at 400 scrolls to 500.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so that onPageSelected can tell a drag from a jump.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tap or a call moves the pager without a drag, so the indicator jumps here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0f);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private int[] mColors = {Color.WHITE};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // 3dp in pixels.
            mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                // Unselected tabs are dimmed to 70% alpha.
                getChildAt(i).setSelected(i == position);
                getChildAt(i).setAlpha(i == position ? 1f : 0.7f);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn before tabs exist or while the position is past the last tab.
            if (getChildCount() == 0 || mSelectedPosition >= getChildCount()) {
                return;
            }
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Moves both edges toward the next tab by the offset; the last tab has no next, so the
            // bar stays on it. Example: left 0, next left 200 and offset 0.25 give left 50.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            // Colours cycle by tab position: with two colours, tab 3 uses the second.
            mPaint.setColor(mColors[mSelectedPosition % mColors.length]);
            // A bar along the strip's bottom edge, mIndicatorHeight tall.
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mPaint);
        }
    }
}
