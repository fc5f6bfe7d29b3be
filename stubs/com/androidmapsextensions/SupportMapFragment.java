// Stand-in for the Android Maps Extensions layer (not available off-device): a fragment with an empty view that takes touches, as a map's does, and one in-memory map.
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public GoogleMap getExtendedMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view stands in for the library's drawn map, and only its laid-out size reaches
        // the in-memory map.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setClickable(true);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                map.setViewportSize(right - left, bottom - top);
            }
        });
        return view;
    }
}
