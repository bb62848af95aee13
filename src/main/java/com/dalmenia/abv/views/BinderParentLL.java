/*
 * Zooms and pans the child with id binderCover by setting its scale and translation from pinch,
 * double-tap and drag gestures. Touch events feed two gesture detectors through onTouchEvent, and
 * the fragment forwards double taps in screen coordinates. Every gesture path shares m_scale,
 * m_zoomed, the scroll offsets and the pivot. Each change of zoom mode is reported to the fragment
 * and to the EventHandler. setFragment, setEventHandler and a layout pass that finds binderCover
 * must all come before a gesture changes the zoom.
 */
package com.dalmenia.abv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalmenia.abv.R;
import com.dalmenia.abv.fragments.BinderViewerFragment;

public class BinderParentLL extends LinearLayout
{
	private EventHandler					m_handler;
	private BinderViewerFragment			m_fragment;

	/**
	 * A scale of up to 1.01 counts as unzoomed.
	 */
	private double							ZOOM_OUT_SWITCH_THRESHOLD = 0.01;
	private double							ZOOM_IN_MAX_SCALE = 100.0;

	private double							m_scale = 1.0;
	private ViewGroup						m_binderCover;
	private float							m_pivotX;
	private float							m_pivotY;
	/**
	 * Half sizes of the cover, unscaled and at the current scale; their difference is how far the
	 * cover may be translated each way.
	 */
	int										m_w05;
	int										m_h05;
	int										m_w05s;
	int										m_h05s;
	private int								m_scrollX = 0;
	private int								m_scrollY = 0;
	private boolean							m_zoomed = false;
	private boolean							m_scaling = false;
	private ScaleGestureDetector			m_scaleGestureDetector;
	private GestureDetector					m_gestureDetector;

	public BinderParentLL(Context context)
	{
		super(context);
		
		m_scaleGestureDetector = new ScaleGestureDetector(getContext(), new BinderParentViewScaleGestureListener());
		m_gestureDetector = new GestureDetector(getContext(), new BinderParentViewGestureListener());
	}

	public BinderParentLL(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_scaleGestureDetector = new ScaleGestureDetector(getContext(), new BinderParentViewScaleGestureListener());
		m_gestureDetector = new GestureDetector(getContext(), new BinderParentViewGestureListener());
	}

	public BinderParentLL(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		m_scaleGestureDetector = new ScaleGestureDetector(getContext(), new BinderParentViewScaleGestureListener());
		m_gestureDetector = new GestureDetector(getContext(), new BinderParentViewGestureListener());
	}
	
	public void setEventHandler(EventHandler handler)
	{
		m_handler = handler;
	}
	
	public void setFragment(BinderViewerFragment fragment)
	{
		m_fragment = fragment;
		// Subtracting this layout's position on screen turns the fragment's screen coordinates
		// into local ones.
		m_fragment.setEventHandler(new BinderViewerFragment.EventHandler()
		{
			@Override
			public void onDoubleTap(MotionEvent e, float absX, float absY)
			{
				int[]			location;
				
				location = new int[2];
				BinderParentLL.this.getLocationOnScreen(location);
				
				Log.d("BinderParentLL", "onDoubleTap(): X=" + absX + "; Y=" + absY);
				Log.d("BinderParentLL", "onDoubleTap(): (-abs) X=" + (absX - location[0]) + "; Y=" + (absY - location[1]));
				BinderParentLL.this.processDoubleTap(e, absX - location[0], absY - location[1]);
			}
		});
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        m_binderCover = (ViewGroup) findViewById(R.id.binderCover);
		m_w05 = m_binderCover.getWidth() / 2;
		m_h05 = m_binderCover.getHeight() / 2;
		m_w05s = (int) (m_binderCover.getWidth() * .5 * m_scale);
		m_h05s = (int) (m_binderCover.getHeight() * .5 * m_scale);

        super.onLayout(changed, l, t, r, b);
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		m_scaleGestureDetector.onTouchEvent(ev);
		m_gestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
	    // With two or more pointers the children still get the event. The action is then restored
	    // and the event goes to this view's own detectors, so a pinch is seen here even if a child
	    // consumes it.
	    if (ev.getPointerCount() == 1)
		 return super.dispatchTouchEvent(ev);
	    else 
	    {
			int backup = ev.getAction();
			super.dispatchTouchEvent(ev);
			ev.setAction(backup);
			return onTouchEvent(ev);
	    }
	}
	
	public void processOnScale(ScaleGestureDetector detector)
	{
		float		scaleFactor = detector.getScaleFactor();

		// Example: at 1.0 and unzoomed, a factor of 1.5 gives 1.5, which is past 1.01. Zoom mode
		// starts and the cover is scaled in a posted runnable, with no translation shift. A factor
		// of 1.005 instead snaps back to 1.0.
		if (scaleFactor != 1)
		{
			m_scale *= scaleFactor;
			// When the scale is clamped, the cover keeps the scale it had from the previous step.
			if (m_scale > ZOOM_IN_MAX_SCALE)
			{
				m_scale = ZOOM_IN_MAX_SCALE;
				Log.d("BinderParent", "processOnScale: MAX Zoom scale=" + m_scale);
			}
			else
			{
				if (m_zoomed)
				{
					if (m_scale <= 1.0 + ZOOM_OUT_SWITCH_THRESHOLD)
						cancelZoom();
					else
					{
						adjustZoomScaleChange(scaleFactor);
						m_binderCover.setScaleX((float) m_scale);
						m_binderCover.setScaleY((float) m_scale);
					}
				}
				else
					if (m_scale <= 1.0 + ZOOM_OUT_SWITCH_THRESHOLD)
						m_scale = 1.0;
					else
					{
						m_zoomed = true;
						m_fragment.setZoomMode(m_zoomed);
						postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								m_handler.onZoom(m_zoomed);
								m_binderCover.setScaleX((float) m_scale);
								m_binderCover.setScaleY((float) m_scale);
							}
						}, 1);
						Log.d("BinderParent", "processOnScale: START Zooming scale=" + m_scale);
					}
			}
		}
	}

	/**
	 * A double tap toggles the zoom. When zoomed, it resets to 1.0. Otherwise the tap becomes the
	 * pivot and a posted runnable jumps to scale 2.0, passing a factor of 2.0 / 1.0 = 2, since the
	 * unzoomed scale is always 1.0.
	 */
	private void processDoubleTap(MotionEvent e, float absX, float absY)
	{
		if (m_zoomed)
		{
			cancelZoom();
			Log.d("BinderParentLL", "onDoubleTap(): START Zooming scale=" + m_scale);
		}
		else 
		{
			m_zoomed = true;
			m_fragment.setZoomMode(m_zoomed);
			Log.d("BinderParentLL", "onDoubleTap(): START Zooming scale=" + m_scale);
			
			// Set pivot (focal point) for future zoom adjustments (like panning)
			//
			m_pivotX = absX;
			m_pivotY = absY;
			
			// New Scale
			//
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					double		scaleFactor;
					
					m_handler.onZoom(m_zoomed);
					scaleFactor = 2.0 / m_scale;
					m_scale = 2.0;
					adjustZoomScaleChange(scaleFactor);
					m_binderCover.setScaleX((float) m_scale);
					m_binderCover.setScaleY((float) m_scale);
				}
			}, 1);
		}
	}
	
	/**
	 * Keeps the pivot roughly in place as the scale changes; m_scale must already hold the new
	 * scale. Example: layout width 1000, pivot 700, scroll 0 and factor 2 give dx = (700 - 500 -
	 * 0) * 1 = 200, so scrollX goes to -200 before clamping.
	 */
	private void adjustZoomScaleChange(double scaleFactor)
	{
		double		dx;
		double		dy;

		// Position adjustments are calculated independently for each axis
		//
		dx = (m_pivotX - getWidth() / 2.0 - m_scrollX) * (scaleFactor - 1);
		dy = (m_pivotY - getHeight() / 2.0 - m_scrollY) * (scaleFactor - 1);

		// New scaled half sizes
		//
		m_w05s = (int) (0.5 * m_binderCover.getWidth() * m_scale);
		m_h05s = (int) (0.5 * m_binderCover.getHeight() * m_scale);
	
		// Keep the scrolled cover within its scaled bounds
		//
		dx = correctDx(dx);
		dy = correctDy(dy);
		
		// The compound assignment casts back to int, dropping fractional pixels.
		m_scrollX -= dx;
		m_scrollY -= dy;
		m_binderCover.setTranslationX(m_scrollX);
		m_binderCover.setTranslationY(m_scrollY);
	}
	
	/**
	 * Unlike starting a zoom, this notifies the handler directly rather than in a posted runnable.
	 */
	private void cancelZoom()
	{
		m_scale = 1.0;
		m_zoomed = false;
		m_binderCover.setScaleX((float) m_scale);
		m_binderCover.setScaleY((float) m_scale);
		m_fragment.setZoomMode(m_zoomed);
		m_handler.onZoom(m_zoomed);

		// Reset scroll
		//
		m_scrollX = 0;
		m_scrollY = 0;
		m_binderCover.setTranslationX(m_scrollX);
		m_binderCover.setTranslationY(m_scrollY);
	}
	
	/**
	 * Clamps dx so that m_scrollX - dx lies in [-slack, slack], where slack = m_w05s - m_w05.
	 * Example: a cover width of 800 at scale 2 gives a slack of 400. With scrollX 0 and dx 500 the
	 * scroll would be -500, so dx becomes 400 and the scroll ends at -400. At scale 1 the scroll
	 * is pinned to 0.
	 */
	private double correctDx(double dx)
	{
		if (m_w05s - m_w05 <= -(m_scrollX - dx))
			dx = m_scrollX + (m_w05s - m_w05);
		else
			if (m_w05s - m_w05 <= m_scrollX - dx)
				dx = m_scrollX - (m_w05s - m_w05);
		
		return dx;
	}

	private double correctDy(double dy)
	{
		if (m_h05s - m_h05 <= -(m_scrollY - dy))
			dy = m_scrollY + (m_h05s - m_h05);
		else
			if (m_h05s - m_h05 <= m_scrollY - dy)
				dy = m_scrollY - (m_h05s - m_h05);

		return dy;
	}
	
	private class BinderParentViewScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			boolean		res;

			// Returning false tells the detector that the event was not handled.
			if (m_fragment != null && !m_fragment.isClosed())
			{
				processOnScale(detector);
				res = true;
			}
			else
				res = false;
				
			return res;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			Log.d("BinderParent", "onScaleBegin (ACTIVITY)");
			BinderParentLL.this.m_scaling = true;

			// Set new focal point for scaling
			//
			m_pivotX = detector.getFocusX();
			m_pivotY = detector.getFocusY();
			Log.d("BinderParent", "FOCUS: _pivotX=" + m_pivotX + "; _pivotY=" + m_pivotY);
			
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			if (m_zoomed)
				m_fragment.tileViewScaleChanged();
			m_scaling = false;
		}
	}
	
	private final class BinderParentViewGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// The detector's distances are the previous position minus the current one, so
			// subtracting them moves the cover with the finger. Panning is skipped during a pinch.
			if (m_zoomed && !m_scaling)
			{
				distanceX = (float) correctDx(distanceX);
				distanceY = (float) correctDy(distanceY);
				
				m_scrollX -= distanceX;
				m_scrollY -= distanceY;
				m_binderCover.setTranslationX(m_scrollX);
				m_binderCover.setTranslationY(m_scrollY);

				m_fragment.tileViewPositionChanged();
			}
			
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			processDoubleTap(e, e.getX(), e.getY());
			return true;
		}
	}
	
	public interface EventHandler
	{	
		void onZoom(boolean zoomed);
	}
}
