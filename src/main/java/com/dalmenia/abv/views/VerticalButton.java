/*
 * Draws a single-line button label turned a quarter turn, reading upward when left is true and
 * downward otherwise. Measurement swaps width and height so the layout reserves room for the
 * rotated text. onDraw reuses the base text layout under a rotated canvas. Text color and alpha
 * are kept in fields and applied to the paint only while drawing.
 */
package com.dalmenia.abv.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

/**
 * Button with its text drawn rotated by 90 degrees
 */
public class VerticalButton extends Button implements Cloneable
{
	private static final String				TAG = "VerticalButton";
	
	private String							m_text = "";
	private boolean							m_left = false;
	private int								m_textColor = Color.WHITE;
	private int								m_alpha = 255;
	private Rect							m_textBounds = new Rect();
	
	public VerticalButton(Context context, String text, boolean left)
	{
		super(context);
		
		m_text = text;
		m_left = left;
		setGravity(Gravity.NO_GRAVITY);
		setPadding(3, getPaddingTop(), 0, 0);
		
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		setText(text);
		setEllipsize(TextUtils.TruncateAt.END);
		setSingleLine();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        // Measuring with the specs swapped and then swapping the result makes the width of the
        // horizontal text become this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override 
	protected void onDraw(Canvas canvas)
	{
    	float		measuredTextWidth;
    	float		y;
    	float		x;
    	boolean		initialPaddingIsNotRequired;
    	
		if (getLayout() != null)
		{
			TextPaint textPaint = getPaint();

			textPaint.setColor(m_textColor);
			textPaint.setAlpha(m_alpha);
			textPaint.drawableState = getDrawableState();
	
			canvas.save();
	
			textPaint.getTextBounds(m_text, 0, m_text.length(), m_textBounds);
			y = (getHeight() - m_textBounds.width()) / 2;
			x = (getWidth() - m_textBounds.height()) / 2;
			measuredTextWidth = m_textBounds.width();
			
			// When the text is at least as long as the view is tall, it cannot be centered. It
			// then starts at the edge, and the left compound padding is added instead.
			initialPaddingIsNotRequired = measuredTextWidth < getHeight();
			
			y = initialPaddingIsNotRequired ? y : 0;
			
			if (m_left) 
			{
				canvas.translate(-x, getHeight() - y);
				canvas.rotate(-90);
			} 
			else 
			{
				canvas.translate(getWidth() + x, y);
				canvas.rotate(90);
			}
	
			canvas.translate(initialPaddingIsNotRequired ? 0 : getCompoundPaddingLeft(), getExtendedPaddingTop());
			getLayout().draw(canvas);
			canvas.restore();
		}
	}
    
	@Override 
	public VerticalButton clone()
	{
		VerticalButton	btn = null;
		
		try
		{
			// Makes a shallow copy; null is returned if cloning fails.
			btn = (VerticalButton) super.clone();
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
		
		return btn;
	}
    
	@Override 
    public void setTextColor(int color)
    {
    	m_textColor = color;
    }

	@Override 
    public void setAlpha(float alpha)
    {
    	// The float is truncated and used as a 0–255 paint alpha in onDraw; the view's own alpha
    	// property is left unchanged.
    	m_alpha = (int) alpha;
    }
}
