package com.obnenex.liftplus.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An adapter that works similar to {@link ArrayAdapter} but shows a section separator on cells
 * that start a new section.
 */
public abstract class SectionedArrayAdapter<T> extends ArrayAdapter<T> {
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;

    private final Context mContext;
    private final int mResourceId;
    private final LayoutInflater mInflater;

    /**
     * One entry per position. 0 means not yet evaluated; otherwise it holds STATE_SECTIONED_CELL
     * or STATE_REGULAR_CELL. Its length must match getCount().
     */
    private int[] mCellStates;

    public SectionedArrayAdapter(Context context, int resourceId, List<T> objects) {
        super(context, resourceId, objects);

        mContext = context;
        mResourceId = resourceId;
        mInflater = LayoutInflater.from(context);

        // Initialize cell state array.
        mCellStates = new int[getCount()];
    }

    @Override
    public void notifyDataSetChanged() {
        // Runs after super so getCount() already reflects the new data. Separators depend on the
        // item above, so no old state can be reused.
        super.notifyDataSetChanged();

        // Reset states when data set changes.
        mCellStates = new int[getCount()];
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder<T> viewHolder;
        if (convertView == null) {
            convertView = inflateView(position, parent);
            viewHolder = getViewHolder();
            viewHolder.initViews(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder<T>) convertView.getTag();
        }

        boolean needsSeparator = false;
        switch (mCellStates[position]) {
            case STATE_SECTIONED_CELL:
                // Position has already been evaluated and needs separator.
                needsSeparator = true;
                break;
            case STATE_REGULAR_CELL:
                // Position has already been evaluated and does not need separator.
                break;
            // For example, if needsSeparator compares first letters, the names Arm, Ab, Bench give
            // the states SECTIONED, REGULAR, SECTIONED.
            default:
                // Position needs to be evaluated. First position needs separator.
                needsSeparator = (position == 0) ? true : needsSeparator(getItem(position),
                        getItem(position - 1));

                // Cache state for this position based on needsSeparator.
                mCellStates[position] = (needsSeparator ? STATE_SECTIONED_CELL :
                        STATE_REGULAR_CELL);
                break;
        }

        // Bind object data to ViewHolder.
        viewHolder.populateViews(position, getItem(position), convertView, parent, needsSeparator);

        return convertView;
    }

    protected View inflateView(int position, ViewGroup parent) {
        return mInflater.inflate(mResourceId, parent, false);
    }

    /**
     * populateViews receives the flag on every bind. It must show or hide the separator either
     * way, since views are recycled across sections.
     */
    public interface ViewHolder<T> {
        public void initViews(View convertView);

        public void populateViews(int position, T item, View convertView, ViewGroup parent,
                                  boolean needsSeparator);
    }

    public abstract ViewHolder<T> getViewHolder();

    /**
     * Gets the item at a position and the one just above it. It is never called for position 0.
     */
    public abstract boolean needsSeparator(T object, T previousObject);
}
