/*
 * Builds the cover page of the open binder, taken from the global app state, as a rounded-corner
 * bitmap sized from the width and height passed in the fragment arguments. In landscape the cover
 * fills the right half and the left half is a plain colour block, like an open book; in portrait
 * it fills the whole width. A swipe to the left on the cover makes the table of contents the
 * active position in the shared position master, which leaves the page change to whatever observes
 * that master.
 */
package com.dalmenia.abv.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.activities.BinderViewerActivity;
import com.dalmenia.abv.models.IBinder;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.IPositionMaster;

public class BinderCoverFragment extends Fragment
{
	private static final String TAG = "BinderCoverFragment";
	
	/**
	 * Holds the rounded bitmap shown behind the right side so it can be recycled when the view is
	 * built again.
	 */
	private Bitmap m_background;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
    	// A new view gets a new bitmap, so the previous one is released first to limit bitmap
    	// memory.
    	if (m_background != null)
    	{
    		Log.d(TAG, "onCreateView backgroung recycle");
    		m_background.recycle();
    		m_background = null;
    	}
    	
    	// Both sizes must be in the arguments; a missing key gives 0, and Bitmap.createBitmap
    	// throws on a zero size, which the catch below only logs.
    	final int widthView =  getArguments().getInt(BinderViewerActivity.WIDTHVIEW);
    	final int heightView =  getArguments().getInt(BinderViewerActivity.HEIGHTVIEW);
    	
        View view = inflater.inflate(R.layout.binder_cover, container, false);
        try 
	    {
	    	if (view == null) 
	    	{
	    		Log.e(TAG, "BVFragment:ERROR openBinderPage: coverView == null");
	    		view = null;
	    	}   
	    	else
	    	{
		    	// position view
		    	View right = view.findViewById(R.id.rightSide);
		    	Bitmap bitmap;
		    	// Example: widthView 1200 and heightView 800 in landscape give a 600 x 800 cover,
		    	// with the 600-wide left block beside it.
		    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		    	{
		    		bitmap = Bitmap.createBitmap(widthView / 2, heightView, Bitmap.Config.ARGB_8888);
		    		
		    		View left = view.findViewById(R.id.leftSide);
		    		// in landscape, we put a blank on the left side of the book
		    		left.getLayoutParams().height = heightView;
		    		left.getLayoutParams().width = widthView / 2;
		    		ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.actionBarAndFooter));
		    		left.setBackground(cd);
		    	}
		    	else
		    	{
		    		bitmap = Bitmap.createBitmap(widthView, heightView, Bitmap.Config.ARGB_8888);
		    	}
		    	final IBinder binder = GlobalApp.getInstance().getAppState().getBinder();
		    	final IPositionMaster positionMaster = GlobalApp.getInstance().getAppState().getPositionMaster();
		    	// The cover is found by its guid, so the binder's cover document must have a
		    	// matching position in the position master.
		    	final IPosition coverPosition = positionMaster.getPositionFromGuid(binder.getCover().getGuid());
		    	binder.drawIntoBitmap(coverPosition, bitmap);
		    	m_background = getRoundedCornerBitmap(bitmap);
		    	// The rounded copy, not the raw render, is kept and shown, so only m_background
		    	// needs recycling later.
		    	right.setBackground(new BitmapDrawable(getResources(), m_background));

		    	// handle open TOC to be super user friendly
		    	view.setOnTouchListener(new View.OnTouchListener() 
		    	{
		    		// Horizontal coordinate of the last ACTION_DOWN, compared against on ACTION_UP
		    		// to spot a leftward swipe.
		    		private float x;
		    		
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{					
						switch (event.getAction()) 
						{
						case MotionEvent.ACTION_DOWN: 
							x = event.getX();
							break;
						case MotionEvent.ACTION_UP:
							// Any release left of the press point counts, with no minimum
							// distance; a tap with no movement does nothing.
							if (event.getX() < x )
							{
								IPosition tocStart = positionMaster.getPositionFromGuid(binder.getTOC().getGuid());
								positionMaster.setActivePosition(tocStart);
								// performClick keeps accessibility services informed that the
								// touch acted as a click.
								v.performClick();
							}				
							break;
						default:break;
						}
						// Every event is consumed so the ACTION_UP always arrives at this
						// listener.
						return true;
					}
				});
	    	}
	    }
	    catch (Exception e) 
	    {
			// Any failure while building the cover is only logged; the inflated view is still
			// returned, possibly without its background or swipe handling.
			Log.e(TAG, e.toString());
	    }
        return view;
    }
    
    /**
     * Returns a new bitmap of the same size with transparent corners of 15 pixel radius; the input
     * bitmap is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap (Bitmap bitmap) 
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 15;

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so pixels outside the rounded rectangle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // With SRC_IN the source bitmap is kept only where the rounded rectangle has already
        // painted, so its colour 0xff424242 acts purely as a mask and never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
