// Stand-in for the Google Maps v2 renderer (not available off-device): an empty FrameLayout that takes touches, as a map's view does, owning an in-memory map.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public GoogleMap getMap() {
        // The map is never null here, unlike the library's getMap, which gives null until the map
        // is ready.
        return map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.setViewportSize(w, h);
    }
}
