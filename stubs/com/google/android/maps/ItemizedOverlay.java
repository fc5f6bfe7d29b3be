// Stand-in for Google Maps v1 (not available off-device): a list of items from createItem; taps are played with tapItem.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final List<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    /** Nothing is drawn, so the default marker is not kept. */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /** Sets the bounds so the drawable's bottom centre is at (0,0). */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    protected boolean onTap(int index) {
        return false;
    }

    /** Plays a tap on item index, as the map would on a touch. */
    public boolean tapItem(int index) {
        // Google Maps' ItemizedOverlay has no such method.
        return onTap(index);
    }
}
