/*
 * Base list adapter that recycles row views through a holder object. getView inflates a layout
 * only when no recycled view is passed in. It then asks the subclass for a fresh ViewHolder, lets
 * the holder find its child views once, and stores the holder as the row's tag. Later calls reuse
 * that tag and only call populateViews with the item at the position. Subclasses supply
 * getViewHolder and may override inflateView to pick a layout for each position.
 */
package com.obnenex.liftplus.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * An adapter that works similar to {@link ArrayAdapter} but offers more customization options.
 */
public abstract class CustomArrayAdapter<T> extends ArrayAdapter<T> {
    private final Context mContext;
    private final int mResourceId;
    private final LayoutInflater mInflater;

    public CustomArrayAdapter(Context context, int resourceId, T[] objects) {
        this(context, resourceId, Arrays.asList(objects));
    }

    public CustomArrayAdapter(Context context, int resourceId, List<T> objects) {
        super(context, resourceId, objects);

        mContext = context;
        mResourceId = resourceId;
        mInflater = LayoutInflater.from(context);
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
            // This cast holds only while every recycled view comes from this adapter's getView,
            // which is where the tag is set.
            viewHolder = (ViewHolder<T>) convertView.getTag();
        }

        viewHolder.populateViews(position, getItem(position), convertView);

        return convertView;
    }

    protected View inflateView(int position, ViewGroup parent) {
        return mInflater.inflate(mResourceId, parent, false);
    }

    public interface ViewHolder<T> {
        public void initViews(View view);

        public void populateViews(int position, T item, View convertView);
    }

    public abstract ViewHolder<T> getViewHolder();
}
