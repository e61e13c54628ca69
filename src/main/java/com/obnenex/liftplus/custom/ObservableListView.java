/*
 * ListView that registers itself as its own scroll listener and turns raw scroll callbacks into up
 * or down events for one optional listener. Each onScroll compares the first visible position and
 * the top child's pixel offset with the values saved by the previous call. Moving to an earlier
 * first row counts as up, and a later one as down.
 */
package com.obnenex.liftplus.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ObservableListView extends ListView implements AbsListView.OnScrollListener {
    private final String TAG = "ObservableListView";

    public interface OnScrollDirectionListener {
        public void onScrollUp();

        public void onScrollDown();
    }

    private OnScrollDirectionListener mOnScrollDirectionListener;
    private int mOldTop;
    private int mOldFirstVisibleItem;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnScrollDirectionListener(OnScrollDirectionListener onScrollDirectionListener) {
        mOnScrollDirectionListener = onScrollDirectionListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollDirectionListener != null) {
            View topChild = absListView.getChildAt(0);
            int top = topChild == null ? 0 : topChild.getTop();

            // With the same first row, a larger top means the content moved down, so the user
            // scrolled up; for example, top going from -10 to -4 fires onScrollUp. Equal tops fire
            // nothing.
            if (firstVisibleItem == mOldFirstVisibleItem) {
                if (top > mOldTop) {
                    mOnScrollDirectionListener.onScrollUp();
                } else if (top < mOldTop) {
                    mOnScrollDirectionListener.onScrollDown();
                }
            } else if (firstVisibleItem < mOldFirstVisibleItem) {
                mOnScrollDirectionListener.onScrollUp();
            } else {
                mOnScrollDirectionListener.onScrollDown();
            }

            // These values are saved only while a listener is set, so the first comparison after
            // setting one uses zero or older values.
            mOldTop = top;
            mOldFirstVisibleItem = firstVisibleItem;
        }
    }
}
