package com.obnenex.liftplus.util;

import android.view.View;
import android.widget.AbsListView;

/**
 * Shows and hides the expandable part of a list row, such as the sliders under a workout entry.
 */
public class ExpandableItemHelper {

    /**
     * Shows the view and, once the row has been laid out again, scrolls the list just far enough
     * for the expanded row to end inside it.
     *
     * @param view The part of the row to show
     * @param list The list holding the row
     */
    public static void expand(final View view, final AbsListView list) {
        view.setVisibility(View.VISIBLE);
        view.post(new Runnable() {
            @Override
            public void run() {
                View row = view;
                while (row.getParent() instanceof View && row.getParent() != list) {
                    row = (View) row.getParent();
                }
                int overflow = row.getBottom() - (list.getHeight() - list.getPaddingBottom());
                if (row.getParent() == list && overflow > 0) {
                    list.smoothScrollBy(overflow, list.getResources().getInteger(
                            android.R.integer.config_shortAnimTime));
                }
            }
        });
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }
}
