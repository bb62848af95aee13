package com.dalmenia.abv.listeners;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Touch listener of a list that lets a horizontal swipe move a row aside with the finger. Released
 * past a third of the row's width, the row is dismissed when onPreviewDismiss allows it; otherwise
 * it slides back.
 */
public class ListViewSwipeGesture implements View.OnTouchListener
{
	/** True while a row stands aside, so that a tap then opens nothing. */
	public static boolean OptionsDisplay = false;

	private static final long SlideBackDuration = 200;

	private ListView m_listView;
	private TouchCallbacks m_callbacks;
	private int m_touchSlop;
	private float m_downX;
	private float m_downY;
	private int m_position = ListView.INVALID_POSITION;
	private View m_row;
	private boolean m_swiping = false;

	public interface TouchCallbacks
	{
		void onDismiss(ListView listView, int position);

		boolean onPreviewDismiss(ListView listView, int position);
	}

	public ListViewSwipeGesture(ListView listView, TouchCallbacks callbacks, Activity activity)
	{
		m_listView = listView;
		m_callbacks = callbacks;
		m_touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			m_downX = event.getX();
			m_downY = event.getY();
			m_position = m_listView.pointToPosition((int) m_downX, (int) m_downY);
			m_row = (m_position == ListView.INVALID_POSITION) ? null
					: m_listView.getChildAt(m_position - m_listView.getFirstVisiblePosition());
			m_swiping = false;
			// The list sees the down too, so that a tap still clicks.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (m_row == null)
			{
				return false;
			}
			float deltaX = event.getX() - m_downX;
			if (!m_swiping && Math.abs(deltaX) > m_touchSlop && Math.abs(deltaX) > Math.abs(event.getY() - m_downY))
			{
				m_swiping = true;
				OptionsDisplay = true;
				// The list stops tracking the gesture, so it neither scrolls nor clicks.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				m_listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (m_swiping)
			{
				m_row.setTranslationX(deltaX);
			}
			return m_swiping;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!m_swiping)
			{
				m_row = null;
				return false;
			}
			View row = m_row;
			m_row = null;
			m_swiping = false;
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(row.getTranslationX()) > row.getWidth() / 3
					&& m_callbacks.onPreviewDismiss(m_listView, m_position))
			{
				// The row view is recycled for another entry, so it is put back in place first.
				row.setTranslationX(0);
				OptionsDisplay = false;
				m_callbacks.onDismiss(m_listView, m_position);
			}
			else
			{
				row.animate().translationX(0).setDuration(SlideBackDuration).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						OptionsDisplay = false;
					}
				});
			}
			return true;

		default:
			return false;
		}
	}
}
