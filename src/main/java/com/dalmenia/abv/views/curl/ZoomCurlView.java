/*
 * Extends the page-curl view with a zoom flag and double-tap reporting. When zoomed, onTouchEvent
 * returns false without handling the event. Otherwise, single-pointer events feed both a
 * GestureDetector and the curl view, while multi-pointer events reach the curl view only as a
 * cancel. Double taps are passed to the EventHandler from setEventHandler, with screen
 * coordinates.
 */
package com.dalmenia.abv.views.curl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ZoomCurlView extends CurlView {

	private EventHandler m_handler;
	private GestureDetector m_gestureDetector;
	private boolean m_zoomed = false;
	
	public ZoomCurlView(Context context) {
		super(context);
		
		m_gestureDetector = new GestureDetector(this.getContext(), new ViewGestureListener());
	}
	
	public ZoomCurlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
		
		m_gestureDetector = new GestureDetector(this.getContext(), new ViewGestureListener());
    }
	
	public ZoomCurlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		m_gestureDetector = new GestureDetector(this.getContext(), new ViewGestureListener());
	}

	public void setEventHandler(EventHandler h){
        m_handler = h;
    }
	
	public void setZoomed(boolean zoomed) {
		m_zoomed = zoomed;
	}

	public boolean onTouchEvent(MotionEvent me) {
		boolean r = true;
		// Returning false while zoomed tells the framework the event was not consumed, so the rest
		// of that gesture is not delivered here.
		if(m_zoomed) {
			r = false;
		} else if(me.getPointerCount() > 1) {
			//disable scrolling when having more that one pointer:
			//pass a cancel event on to the underlying view
			me.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(me);
		} else {
			// The return value of performClick is ignored here.
			this.performClick();
			
			m_gestureDetector.onTouchEvent(me);
			super.onTouchEvent(me);
		}
		
		return r;
	}

	/**
	 * The click is always dispatched to the superclass, but the result reports false while zoomed.
	 */
	public boolean performClick() {
		super.performClick();
		
		return !m_zoomed;
	}

	private final class ViewGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			int[] loc = new int[2];
			ZoomCurlView.this.getLocationOnScreen(loc);
			Log.d("ZoomCurlView", "onDoubleTap(): X=" + e.getX() + "; Y=" + e.getY() );
			Log.d("ZoomCurlView", "onDoubleTap(): (abs) X=" + (e.getX() + loc[0]) + "; Y=" + (e.getY() + loc[1]) );
			
			// m_handler must be set before the first double tap, or this call throws a
			// NullPointerException. Coordinates are view-relative plus the view's screen origin,
			// e.g. x 40 in a view at screen x 100 gives 140.
			m_handler.onDoubleTap(e, (e.getX() + loc[0]), (e.getY() + loc[1]));
			
			return true;
		}
	}
	
	public interface EventHandler {
        public void onDoubleTap(MotionEvent e, float x, float y);
    }
}
