/*
 * Holds one bitmap and draws it stretched to fill the whole view, redrawing whenever a new bitmap
 * is set.
 */
package com.dalmenia.abv.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Draws a thumbnail bitmap scaled to the view size
 */
public class ThumbnailView extends View
{
	private static final String				TAG = "ThumbnailView";
	private Bitmap							m_thumbnail;
	
	public ThumbnailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setThumbnailBitmap(Bitmap bmp)
	{
		m_thumbnail = bmp;
		invalidate();
	}
	
	@Override 
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas)
	{
		Bitmap				skiaBitmapScaled;
		
		try
		{
			if (m_thumbnail != null)
			{
				// A filtered copy at the view's current size is made on every draw, ignoring the
				// bitmap's aspect ratio. Failures, such as a view of zero size, are logged instead
				// of thrown.
				skiaBitmapScaled = Bitmap.createScaledBitmap(m_thumbnail, getWidth(), getHeight(), true);
				canvas.drawBitmap(skiaBitmapScaled, 0, 0, null);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}
}
