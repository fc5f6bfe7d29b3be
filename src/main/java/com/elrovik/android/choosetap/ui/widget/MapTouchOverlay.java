/*
 * FrameLayout that shows every touch event dispatched to it, and so to its children, to an
 * optional listener before normal dispatch. The listener only observes: the result always comes
 * from FrameLayout, so it cannot consume or block an event.
 */
package com.elrovik.android.choosetap.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapTouchOverlay extends FrameLayout{
	 public MapTouchOverlay(Context context) {
		    super(context);
		  }

	  public MapTouchOverlay(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

 
	  public MapTouchOverlay(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }
 
	public interface OnMapTouchListener{
			public void onMapTouch(MotionEvent ev);
		}
 
	private OnMapTouchListener _listener=null;

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (_listener != null) {
				_listener.onMapTouch(ev);
			}
	  		return super.dispatchTouchEvent(ev);
	 }

	public void setOnMapTouchListener(OnMapTouchListener listener){
			_listener = listener;
		}
	}
