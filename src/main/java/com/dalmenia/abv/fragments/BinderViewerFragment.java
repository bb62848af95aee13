package com.dalmenia.abv.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.activities.BinderViewerActivity;
import com.dalmenia.abv.models.IBinder;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.IPositionMaster;
import com.dalmenia.abv.models.IPropertyChangedObserver;
import com.dalmenia.abv.models.ITab;
import com.dalmenia.abv.models.PositionMaster;
import com.dalmenia.abv.models.PositionType;
import com.dalmenia.abv.views.curl.PageProvider;
import com.dalmenia.abv.views.curl.ZoomCurlView;
import com.dalmenia.views.ZoomTileView;

@SuppressLint("RtlHardcoded")
/**
 * This class aims to display viewing of Binder pages.
 * <p>Two layers/views are used:
 * <ol>
 * <li>{@link ZoomCurlView} - this represents page fall down in a real book.</li>
 * <li>{@link ZoomTileView} - this provides zooming/scrolling rendering for the pages.</li>
 * </ol>
 * </p>
 */
public class BinderViewerFragment extends Fragment implements IPropertyChangedObserver {

	/** The Constant TAG. */
	protected static final String TAG = "BinderViewerFragment";

	/** The m_activity. */
	private Activity m_activity;

	/** The m_curl view. */
	private ZoomCurlView m_curlView;

	/** The tile views rendering the left and right pages. */
	private ZoomTileView m_leftTileView = null;
	private ZoomTileView m_rightTileView = null;

	private View m_fragmentView;

	/** The m_is zoomed. */
	private boolean m_isZoomed = false;

	/** The m_is closed. */
	private boolean m_isClosed = false;

	/** The m_width view. */
	private int m_viewWidth;

	/** The m_height view. */
	private int m_viewHeight;

	/** The binder whose pages are displayed. */
	private IBinder m_binder;

	/** PositionMaster to access the active position. */
	private IPositionMaster m_positionMaster;

	/** The m_view mode, that determines one or two pages (portrait/landscape). */
	private int m_viewMode;

	/** The m_background color when no tab color is used. */
	private int m_backgroundColor = Color.WHITE;

	/** The m_event handler to an upper action. */
	private EventHandler m_eventHandler;

	private LinearLayout m_leftLayout;
	private LinearLayout m_rightLayout;
	private FrameLayout m_backLayout;
	
	/**
	 * A callback for double tap events on the content view.
	 */
	public interface EventHandler {

		/**
		 * Called when a double tap event is detected and broadcasted.
		 *
		 * @param event the event
		 * @param x the x screen coordinate
		 * @param y the y screen coordinate
		 */
		void onDoubleTap(MotionEvent event, float x, float y);
	};

	/**
	 * Sets the event handler for double tap events in the content.
	 *
	 * @param eventHandler the new event handler
	 */
	public void setEventHandler(EventHandler eventHandler) {
		m_eventHandler = eventHandler;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = getActivity();
		m_binder = GlobalApp.getInstance().getAppState().getBinder();
		m_positionMaster = GlobalApp.getInstance().getAppState().getPositionMaster();
		// Paired with removeObserver in onDestroy, so the master stops notifying this fragment
		// once it is destroyed.
		m_positionMaster.addObserver(this);
	}
	
    /* (non-Javadoc)
     * @see android.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /* (non-Javadoc)
     * @see android.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }
    
    /* (non-Javadoc)
     * @see android.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
    	m_positionMaster.removeObserver(this);
    	super.onDestroy();
    }

    @Override
	public void OnPropertyChanged(String propertyName, Object arg) {
    	if (PositionMaster.ActivePosition.equals(propertyName)) {
    		// Relies on onCreateView having created m_curlView. Only active-position changes are
    		// handled.
    		m_curlView.updateCurrentPosition();
    	}
	}


	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Reset to false in onCreateView when the view is rebuilt.
		m_isClosed = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * checks if the fragment is closed.
	 *
	 * @return true, if is closed
	 */
	public boolean isClosed() {
		return m_isClosed;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Initialization
		m_isClosed = false;
		// Bundle.getInt returns 0 when a key is absent.
		int widthView =  getArguments().getInt(BinderViewerActivity.WIDTHVIEW);
		int heightView =  getArguments().getInt(BinderViewerActivity.HEIGHTVIEW);
		View view = inflater.inflate(R.layout.binder_viewer_fragment, container, false);

		m_leftLayout = (LinearLayout) view.findViewById(R.id.leftBack);
		m_rightLayout = (LinearLayout) view.findViewById(R.id.rightBack);
		m_backLayout = (FrameLayout) view.findViewById(R.id.back);

		// Tile views need the laid out size of the curl view, so create them after layout
		view.postDelayed(new Runnable() {		
			public void run() {
				// Order matters. The views are created, their scale is synced with the curl view,
				// and then the curl view is raised so it covers them until zoom mode is entered.
				createTileViews();
				tileViewScaleChanged();
				m_curlView.bringToFront();
			}
		}, 1);
		
		m_isZoomed = false;

		// Use a custom BitmapProvider
		m_curlView = new ZoomCurlView(m_activity);
		
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		        );
        
		((FrameLayout) view).addView(m_curlView, lp1);

		// This is how you indicate the size if the View
		m_viewMode = getResources().getConfiguration().orientation;
		// The orientation fixes the mode for this view: landscape shows two pages, portrait shows
		// one.
		m_curlView.setViewMode(m_viewMode);
		if (m_viewMode == Configuration.ORIENTATION_LANDSCAPE) {
			m_curlView.set2PagesLandscape(true);
		}
		
		m_curlView.setBitmapProvider(new PageProvider());
		m_curlView.onPageSizeChanged(widthView,	heightView);
		m_curlView.updateCurrentPosition();
		
		// false because the tile views do not exist yet; only the layout backgrounds are set here.
		updateTileViewPage(false);

		m_curlView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				// Need to change the OnTouchEvent
				boolean curlViewReturn = v.onTouchEvent(event);
				// Reports a click for accessibility; the result of the curl view's own touch
				// handling is what gets returned.
				v.performClick();
				return curlViewReturn;
			}
			
		});

		// Forward double tap events to switch zooming
		m_curlView.setEventHandler(new ZoomCurlView.EventHandler() {
			public void onDoubleTap(MotionEvent e, float x, float y) {
				Log.d("BVFragment", "onDoubleTap(): X=" + x + "; Y=" + y);
				// setEventHandler must have been called before a double tap arrives.
				m_eventHandler.onDoubleTap(e,x,y);
			}
		});

		m_fragmentView = view;
		return view;
	}
	
	/**
	 * Set current BinderViewerFragment height according to oritentation changes.
	 *
	 * @param height the new height
	 */
	public void setHeight(int height) {
		m_viewHeight = height;
	}

	/**
	 * Creates all the dependant view according to parent view.
	 */
	private void createTileViews()
	{
		FrameLayout.LayoutParams lp;

		m_curlView.invalidate();
		m_viewWidth = m_curlView.getWidth();
		// The left view stays null in portrait, and callers check for that.
		m_leftTileView = null;
		m_rightTileView = null;
		

		int tileViewWidth = m_viewWidth;
		if (m_viewMode == Configuration.ORIENTATION_LANDSCAPE) {
			// Each half gets one extra pixel so that integer division leaves no gap between the
			// two pages. For a width of 1281, each view is 640 + 1 = 641 wide, and 641 + 641 =
			// 1282 covers the full width.
			tileViewWidth = (m_viewWidth / 2) + 1;
		}

		double pageWidth = m_binder.getPageWidth();
		double pageHeight = m_binder.getPageHeight();
		m_rightTileView = new ZoomTileView(m_activity);
		 // The height comes from setHeight; it is 0 until that has been called.
		 lp = new FrameLayout.LayoutParams(
				tileViewWidth,
				m_viewHeight,
		        Gravity.RIGHT
		        );
		((FrameLayout) m_fragmentView).addView(m_rightTileView, lp);


		m_rightTileView.setParams(
				new ZoomTileView.BitmapProvider() {

					public void drawIntoBitmap(Bitmap bitmap, RectF area, double scale) {
						// The page colour is painted first, so areas the binder does not draw keep
						// the tab or background colour.
						bitmap.eraseColor(getRightColor());
						IPosition rightPosition = m_positionMaster.getActivePosition();
						// In landscape the active position may be the left page; the right tile
						// view then renders the position after it.
						if (m_viewMode == Configuration.ORIENTATION_LANDSCAPE && rightPosition.isLeftSide()) {
							rightPosition = m_positionMaster.getNextPositionFrom(rightPosition);
						}
						// The position can be null past either end of the binder. Renderable
						// positions that are not documents are only logged.
						if ((rightPosition!=null) && rightPosition.isRenderablePage()) {
							if (rightPosition.getPositionType() != PositionType.Document) {
								Log.w(TAG, "Right position doesn't contain a renderable document.");
							} else {
								m_binder.drawIntoBitmap(rightPosition, bitmap, area.left, area.top, area.width(), area.height(), scale);	
							}
						}
					}
				},
				pageWidth, pageHeight
		);

		if (m_viewMode == Configuration.ORIENTATION_LANDSCAPE) {
			m_leftTileView = new ZoomTileView(m_activity);
			lp = new FrameLayout.LayoutParams(
					tileViewWidth,
					m_viewHeight,
			        Gravity.LEFT
			        );
			((FrameLayout) m_fragmentView).addView(m_leftTileView, lp);

			m_leftTileView.setParams(
					new ZoomTileView.BitmapProvider() {
						public void drawIntoBitmap(Bitmap bitmap, RectF area, double scale) {
							bitmap.eraseColor(getLeftColor());
							IPosition leftPosition = m_positionMaster.getActivePosition();
							// In landscape the active position may be the right page; the left
							// tile view then renders the position before it.
							if (m_viewMode == Configuration.ORIENTATION_LANDSCAPE && leftPosition.isRightSide()) {
								leftPosition = m_positionMaster.getPreviousPositionFrom(leftPosition);
							}
							if ((leftPosition!=null) && leftPosition.isRenderablePage()) {
								if (leftPosition.getPositionType() != PositionType.Document) {
									Log.w(TAG, "Right position doesn't contain a renderable document.");
								} else {
									m_binder.drawIntoBitmap(leftPosition, bitmap, area.left, area.top, area.width(), area.height(), scale);	
								}
							}
						}
					},
					pageWidth, pageHeight
			);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// m_curlView is null until onCreateView has run.
		if (m_curlView != null) {
			m_curlView.onPause();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (m_curlView != null) {
			m_curlView.onResume();
		}
	}

	public void updateTileViewPage(boolean refreshTileView) {
		int leftTileViewColor = getLeftColor();
		int rightTileViewColor = getRightColor();
		
		if (m_viewMode == Configuration.ORIENTATION_LANDSCAPE) {
			m_leftLayout.setBackgroundColor(leftTileViewColor);
			m_rightLayout.setBackgroundColor(m_backgroundColor);
		}
		else {
			m_rightLayout.setBackgroundColor(rightTileViewColor);
		}

		if (refreshTileView)
		{
			// Either tile view may still be null before the delayed creation, and the left one
			// always is in portrait.
			if (m_rightTileView != null) {
				m_rightTileView.refresh();
			}
			if (m_leftTileView != null) {
				m_leftTileView.refresh();
			}
		}

		Log.d("BVFragment", "updateTileViewPage(): refresh="+refreshTileView);
		
		if (m_rightTileView != null) {
			m_rightTileView.setBackgroundColor(rightTileViewColor);
			m_rightTileView.invalidate();
		}
		if (m_leftTileView != null) {
			m_leftTileView.setBackgroundColor(leftTileViewColor);
			m_leftTileView.invalidate();
		}
	}

	private int getRightColor() {
		int rightTileViewColor;
		IPosition rightPosition = m_positionMaster.getActivePosition();
		// In landscape the right page is the active position only when it is a right side;
		// otherwise it is the next position. In portrait the active position is used as it is.
		if (m_viewMode == Configuration.ORIENTATION_LANDSCAPE && !rightPosition.isRightSide()) {
			rightPosition = m_positionMaster.getNextPositionFrom(rightPosition);
		}
		
		// Only TabEnd, BinderTocEnd and TabStart positions take a tab colour. Any other type, or a
		// null position at the end of the binder, falls back to m_backgroundColor.
		if ((rightPosition==null) ||
			(rightPosition.getPositionType() != PositionType.TabEnd &&
			rightPosition.getPositionType() != PositionType.BinderTocEnd &&
			rightPosition.getPositionType() != PositionType.TabStart)
			) {
			rightTileViewColor = m_backgroundColor;
		}
		else if (rightPosition.getPositionType() == PositionType.BinderTocEnd) {
			// BinderTocEnd uses the colour of the first tab, so getTabs() must not be empty here.
			rightTileViewColor =  m_binder.getTabs().get(0).getColor();
		}
		else {
			ITab currentTab = m_binder.getTabFromGuid(rightPosition.getGuid());
			if (currentTab != null)
				rightTileViewColor = currentTab.getColor();
			else {
				rightTileViewColor = m_backgroundColor;
			}
		}
		return rightTileViewColor;
	}

	
	private int getLeftColor() {
		int leftTileViewColor;
		IPosition leftPosition = m_positionMaster.getActivePosition();
		
		// Steps back whenever the active position is not a left side, in either orientation.
		if (!leftPosition.isLeftSide()) {
			leftPosition = m_positionMaster.getPreviousPositionFrom(leftPosition);
		}
		
		// Only TabStart and BinderCoverEnd positions are coloured on the left. A null position, as
		// at the start of the binder, gets m_backgroundColor.
		if ((leftPosition==null) ||(
				leftPosition.getPositionType() != PositionType.TabStart &&
				leftPosition.getPositionType() != PositionType.BinderCoverEnd
				)) {
			leftTileViewColor = m_backgroundColor;
		}
		else if (leftPosition.getPositionType() == PositionType.BinderCoverEnd) {
			leftTileViewColor = m_binder.getCover().getColor();
		}
		else {
			ITab currentTab = m_binder.getTabFromGuid(leftPosition.getGuid());
		if (currentTab != null)
			leftTileViewColor = currentTab.getColor();
		else {
			leftTileViewColor = m_backgroundColor;
		}
		}
		return leftTileViewColor;
	}

	/**
	 * Helps to drag SurfaceView with its zooming, synchronizing with the CurlView.
	 */
	public void tileViewScaleChanged() {
		if (m_rightTileView != null) {
			m_rightTileView.scaleChanged();
		}
		if (m_leftTileView != null) {
			m_leftTileView.scaleChanged();
		}
	}
	
	/**
	 * Helps to drag SurfaceView with its zooming, synchronizing with the CurlView.
	 */
	public void tileViewPositionChanged() {
		if (m_rightTileView != null) {
			m_rightTileView.positionChanged();
		}
		if (m_leftTileView != null) {
			m_leftTileView.positionChanged();
		}
	}

	/**
	 * Sets the zoom mode.
	 *
	 * @param zoomMode true, if in zoom mode
	 */
	public void setZoomMode (boolean zoomMode) {
		if (zoomMode == true) {
			m_isZoomed = true;
			m_curlView.setVisibility(View.INVISIBLE);
			// The back layout is raised first so that the tile views, raised after it, end up on
			// top.
			m_backLayout.bringToFront();
			m_fragmentView.requestLayout();
			m_fragmentView.invalidate();
			updateTileViewPage(true);
			tileViewScaleChanged();
			// Zoom mode assumes createTileViews has already run. The left view exists only in
			// landscape.
			m_rightTileView.bringToFront();
			if (m_leftTileView != null ) {
				m_leftTileView.bringToFront();
			}
			Log.d("BVFragment", "setZoomMode TILE_VIEW);");
		}
		else {
			m_isZoomed = false;
			// Leaving zoom shows the curl view again above the tile views, which remain
			// underneath.
			m_curlView.setVisibility(View.VISIBLE);
			m_curlView.bringToFront();
			Log.d("BVFragment", "setZoomMode CURL_VIEW);");
		}
		m_fragmentView.requestLayout();
		m_fragmentView.invalidate();
		// The curl view is told the final zoom state after visibility and stacking are settled.
		m_curlView.setZoomed(m_isZoomed);
	}	
}
