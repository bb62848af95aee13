/*
 * Draws a seek bar over a row of equal-width colored bands, one per ProgressItem. Each band takes
 * its item's tab color when a tab is set, otherwise its document color. Items must be supplied
 * through setProgressItems before the first draw.
 */
package com.dalmenia.abv.views.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

public class BottomSeekBar extends SeekBar { 
	
	private ArrayList<ProgressItem> m_progressItems;
	
	private Paint progressPaint = new Paint();  
    private Rect progressRect = new Rect(); 
	
	public BottomSeekBar(Context context) {
		super(context);
	}
	public BottomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BottomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setProgressItems(ArrayList<ProgressItem> progressItems) {
		m_progressItems = progressItems;
	}

	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Get width and height the super class computed
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	protected void onDraw(Canvas canvas) {
		// An empty list draws nothing, not even the standard seek bar. A list that was never set
		// throws here.
		if(m_progressItems.size() == 0) {
			return;
		}
		
		double progressBarWidth = this.getWidth()-10.0;
		double progressBarHeight = this.getHeight();
		double thumboffset = this.getThumbOffset();
		// Width less 20 pixels is split evenly, e.g. width 220 with 4 items gives 50-pixel bands
		// starting at 0, 50, 100 and 150.
		double itemWidth = (progressBarWidth - 10) / m_progressItems.size();
		double startPosition = 0;
		
		for(int i=0; i<m_progressItems.size(); i++) {
			ProgressItem progressItem = m_progressItems.get(i);
			progressPaint.setColor(progressItem.getTab()!=null?progressItem.getTab().getColor():progressItem.getDocument().getColor()); 
			
			// Bands are inset by half the thumb offset at top and bottom.
			drawProgressBarColor(canvas, startPosition, thumboffset/2, startPosition+itemWidth, progressBarHeight-thumboffset/2);
			

			startPosition += itemWidth;
		}
		
		// Drawn last so the standard track and thumb sit on top of the bands.
		super.onDraw(canvas);
	}
	
	private void drawProgressBarColor(Canvas canvas, double left, double top, double right, double bottom) {
		progressRect.set((int)left, (int)top, (int)right, (int)bottom);      
        canvas.drawRect(progressRect, progressPaint);  
	}
	
}
