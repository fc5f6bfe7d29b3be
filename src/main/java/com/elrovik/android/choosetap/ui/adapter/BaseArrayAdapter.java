package com.elrovik.android.choosetap.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

/**
 * Adapter that inflates one item layout for every row; subclasses use mLayout and mLayoutInflater
 * in getView.
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * current context
     */
    protected final Context mContext;

    /**
     * cell layout
     */
    protected final int mLayout;

    /**
     * layout inflater
     */
    protected final LayoutInflater mLayoutInflater;

    /**
     * initializes this instance
     *
     * @param context application's context
     * @param layout  item layout
     */
    public BaseArrayAdapter(Context context, int layout) {
        super(context, layout);
        mContext = context;
        mLayout = layout;
        mLayoutInflater = LayoutInflater.from(mContext);

    }

    /**
     * Only one layout is inflated, so any recycled row fits any position.
     */
    @Override
    public int getViewTypeCount() {
        // Since we are only inflating one layout types, we have count = 1
        return 1;
    }


}
