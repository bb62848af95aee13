/*
 * Hosts the binder cover screen: a content area holding a BinderViewerFragment, with a column of
 * vertical tab buttons on the right and, in landscape only, a second column on the left. On view
 * creation it takes the binder and position master from the global app state and registers as a
 * position observer. It then sizes the columns by orientation, adds the viewer fragment, builds
 * one button per tab and passes zoom events from the parent layout to the activity's listener.
 * Each change of the active position reaches updateTabs through the observer, and tab clicks set
 * new active positions, which loop back through that observer. The observer is removed in
 * onDestroy.
 */
package com.dalmenia.abv.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.ColorDrawable;
import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.activities.BinderViewerActivity;
import com.dalmenia.abv.interfaces.CurrentChangesListener;
import com.dalmenia.abv.models.IBinder;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.IPositionMaster;
import com.dalmenia.abv.models.IPropertyChangedObserver;
import com.dalmenia.abv.models.ITab;
import com.dalmenia.abv.models.PositionMaster;
import com.dalmenia.abv.models.PositionType;
import com.dalmenia.abv.views.BinderParentLL;
import com.dalmenia.abv.views.VerticalButton;

import java.util.ArrayList;
import java.util.List;

public class BinderStaticCoverFragment extends Fragment implements IPropertyChangedObserver {

	private final static String TAG = "BinderStaticCoverFragment";

	/**
	 * Root view inflated in onCreateView; all later lookups of the cover, content and button
	 * frames go through it.
	 */
	private View m_currentView;

	private IBinder m_binder;
	private IPositionMaster m_positionMaster;

	/**
	 * Right-hand column, one button per tab, in tab order, so list index equals tab index.
	 */
	private List<VerticalButton> m_tabButtons = new ArrayList<VerticalButton>();
	/**
	 * Left-hand column, filled only in landscape; in portrait it stays empty.
	 */
	private List<VerticalButton> m_leftTabButtons = new ArrayList<VerticalButton>();

	/**
	 * The three height fields round-trip through the listener's onZoom and notZoom, which receive
	 * the current values and return replacements. m_pageHeightZoom starts at the display height;
	 * the other two start at 0 until a zoom call returns values.
	 */
	private int m_pageHeightNoZoom;
	private int m_pageHeightZoom;
	
	
	private  int m_footerHeightNoZoom;
	
	
	private BinderViewerFragment m_binderViewerFragment = null;
	private CurrentChangesListener m_changeListener;

	private BinderParentLL m_binderParentLL;

	/**
	 * The viewer fragment is supplied by the caller and later added as a child into the tabContent
	 * frame.
	 */
	public BinderStaticCoverFragment(BinderViewerFragment binderViewerFragment) {
		m_binderViewerFragment = binderViewerFragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		
		// inflate layout for this fragment
		m_currentView = inflater.inflate(R.layout.binder_static_cover, container, false);

		// The binder and position master must already be set in the app state, because every
		// method below reads them.
		m_binder = GlobalApp.getInstance().getAppState().getBinder();
		m_positionMaster = GlobalApp.getInstance().getAppState()
				.getPositionMaster();
		m_positionMaster.addObserver(this);
		
		// Runs before the content fragment is added, so the frame weights and margins are set
		// before anything is placed in them.
		changeMainViewLayout();

	
		int widthView = getArguments().getInt(BinderViewerActivity.WIDTHVIEW);
		int heightView = getArguments().getInt(BinderViewerActivity.HEIGHTVIEW);
		
		
		initializeContentFragment(
				widthView,
				heightView);

		setBinderCoverBackgroundShape();
		
		initializeFragmentTabHost();
		
		m_binderParentLL = (BinderParentLL)getActivity().findViewById(R.id.binderParent);
		m_binderParentLL.setFragment(m_binderViewerFragment);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);

		
		int margin_10dp =  (int) AppUtil.pxFromDp(getActivity().getApplicationContext(), 10);
		
		int margin_15dp =  (int) AppUtil.pxFromDp(getActivity().getApplicationContext(), 15);
		
		// Sums the vertical space taken by the frames around the content: twice the 10dp and 15dp
		// values plus twice the rounded 2dp value. For example, if these come out as 20, 30 and 4
		// px, the total is (20+30)*2 + 4*2 = 108, and a 1200 px display leaves 1092 px for the
		// viewer.
		int borderBinderTotal = ((margin_10dp+margin_15dp))*2 + (Math.round(AppUtil.pxFromDp(getActivity().getApplicationContext(), 2))) * 2;
		
		m_pageHeightZoom = point.y;

		m_binderViewerFragment.setHeight(point.y-borderBinderTotal);
		
	
		m_binderParentLL.setEventHandler(new BinderParentLL.EventHandler() {
			@Override
			public void onZoom(boolean isZoom) {

				Log.d("BVActivity", "BinderParent.onZoom() isZooming="	+ isZoom);
				
				
				if(isZoom)
				{
					// Zoom-in is posted with a 1 ms delay, so the listener runs on a later pass of
					// the message loop rather than inside the event; zoom-out is handled at once.
					m_binderParentLL.postDelayed(new Runnable() {
						public void run() {
							
							int[] heights  = m_changeListener.onZoom(m_pageHeightNoZoom,m_pageHeightZoom,m_footerHeightNoZoom);
							
							// The returned array is read by position: page height without zoom,
							// page height with zoom, footer height without zoom.
							m_pageHeightNoZoom  = heights[0];
							m_pageHeightZoom  = heights[1];						
							m_footerHeightNoZoom  = heights[2];
								
						}
					}, 1);
					
				}
				else
				{
					
					
					
					int[] heights  = m_changeListener.notZoom(m_pageHeightNoZoom,m_pageHeightZoom,m_footerHeightNoZoom);
					
					{
						m_pageHeightNoZoom  = heights[0];
						m_pageHeightZoom  = heights[1];						
						m_footerHeightNoZoom  = heights[2];
					}
				}
				
			}
		});
		

		return m_currentView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		// Pairs with the addObserver call in onCreateView, so the position master stops calling
		// into this fragment once it is destroyed.
		m_positionMaster.removeObserver(this);
		super.onDestroy();
	}

	// implementation IPropertyChangedObserver
	@Override
	public void OnPropertyChanged(String property, Object value) {

		// 1. если изменились текущая позиция
		if (property.contentEquals(PositionMaster.ActivePosition)) {
			// Only a change of the active position is handled; other properties are ignored.
			updateTabs();
			
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement CurrentChangesListener, the cast fails, the error
			// is logged and m_changeListener keeps its previous value.
			m_changeListener = (CurrentChangesListener) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, so the zoom handler cannot reach an activity that has gone.
		m_changeListener = null;
	}

	/***
	 * Установка фона обложки
	 */
	@SuppressWarnings("deprecation")
	private void setBinderCoverBackgroundShape() {

		int coverColor = m_binder.getCover().getColor();

		FrameLayout fTabCover = (FrameLayout) m_currentView.findViewById(R.id.tabCover);

		int[] colors;
		// A second colour is used only in landscape at the BinderStart position. In every other
		// case the cover frame gets the cover colour alone.
		if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				&&(m_positionMaster.getActivePosition().getPositionType()== PositionType.BinderStart)){
			colors = new int[] { getResources().getColor(R.color.actionBarAndFooter),
					coverColor };	
		} else {
			colors = new int[] { coverColor };
		}
		fTabCover.setBackground(new ColorDrawable(colors));
		
	}

	@SuppressWarnings("deprecation")
	private void setBinderCoverColors(int[] colors) {

		ColorDrawable gradient = new ColorDrawable(
				colors);
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setCornerRadius(15);
		gradient.setOrientation(getResources().getConfiguration().orientation);

		// Looked up in the activity, not in this fragment's view, so binderCover must be part of
		// the activity layout.
		LinearLayout mainlayout = (LinearLayout) getActivity().findViewById(R.id.binderCover);

		mainlayout.setBackground(gradient);

	}

	private void changeMainViewLayout() {
		
		
		int margin_10dp =  (int) AppUtil.pxFromDp(getActivity().getApplicationContext(), 10);
		
		int margin_15dp =  (int) AppUtil.pxFromDp(getActivity().getApplicationContext(), 15);
		
		LinearLayout.LayoutParams p_border;
		LinearLayout.LayoutParams p_btn_right;
		LinearLayout.LayoutParams p_btn_left;
		
		FrameLayout fTabCover =	(FrameLayout) m_currentView.findViewById(R.id.tabCover);
		FrameLayout fRightButtons = (FrameLayout) m_currentView.findViewById(R.id.frameTabButtons);
		FrameLayout fLeftButtons = (FrameLayout) m_currentView.findViewById(R.id.frameLeftTabButtons);
		FrameLayout fContent =(FrameLayout) m_currentView.findViewById(R.id.tabContent);
		
		
		
		// With width 0, each frame's width comes only from its weight. Both sets add up to 1.0:
		// portrait gives 95% to the cover and 5% to the right buttons, with the left column at
		// weight 0; landscape gives 94% to the cover and 3% to each button column.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			p_border = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.95f);
			p_btn_left = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
			p_btn_right = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.05f);
		}
		else
		{

			p_border = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.94f);
			p_btn_left = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.03f);
			p_btn_right = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.03f);
			
		}
		
		
		fTabCover.setLayoutParams(p_border);
		fLeftButtons .setLayoutParams(p_btn_left);
		fRightButtons.setLayoutParams(p_btn_right);

		// These casts work because LinearLayout.LayoutParams extends MarginLayoutParams. The
		// params were just set, so changing their fields here changes the frames' layout; the
		// content frame keeps the params from the layout file.
		MarginLayoutParams contentMargins = (MarginLayoutParams) fContent.getLayoutParams();
		MarginLayoutParams tabCoverMargins = (MarginLayoutParams) fTabCover.getLayoutParams();
		MarginLayoutParams leftButtonsMargins = (MarginLayoutParams) fLeftButtons.getLayoutParams();
		MarginLayoutParams rightButtonsMargins = (MarginLayoutParams) fRightButtons.getLayoutParams();
		

		
		contentMargins.bottomMargin = margin_15dp;
		contentMargins.topMargin = margin_15dp;
		contentMargins.rightMargin = margin_15dp;
		
		rightButtonsMargins.topMargin = margin_10dp;
		tabCoverMargins.topMargin = margin_10dp;
		
			
		rightButtonsMargins.bottomMargin = margin_10dp;
		tabCoverMargins.bottomMargin = margin_10dp;
		

		rightButtonsMargins.rightMargin = margin_10dp;
		
		
		// Left-side margins are only set in landscape, where the left column has a non-zero
		// weight.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			contentMargins.leftMargin = margin_15dp;
			
			
			leftButtonsMargins.leftMargin = margin_10dp;
			leftButtonsMargins.bottomMargin = margin_10dp;
			leftButtonsMargins.topMargin = margin_10dp;
			
		}

	
	}

	private void initializeContentFragment(int w,int h) {

		Bundle bundle = new Bundle();
		bundle.putInt(BinderViewerActivity.WIDTHVIEW, w);
		bundle.putInt(BinderViewerActivity.HEIGHTVIEW, h);

		// Arguments must be set before the fragment is added. The commit is not run at once; it is
		// queued on the fragment manager.
		m_binderViewerFragment.setArguments(bundle);
		getFragmentManager().beginTransaction()
				.add(R.id.tabContent, m_binderViewerFragment).commit();
	}

	private void initializeFragmentTabHost() {
		

		LinearLayout tabsll = (LinearLayout) m_currentView.findViewById(R.id.layoutTabButtons);
		LinearLayout leftTabsll = (LinearLayout) m_currentView.findViewById(R.id.layoutLeftTabButtons);


		// The index i is shared by the tab list, both button lists and the view id.
		// m_leftTabButtons is filled only in landscape, so it may be indexed only under the same
		// orientation check.
		for (int i = 0; i < m_binder.getTabs().size(); i++) {

			ITab tab = m_binder.getTabs().get(i);

			// Corner radii come in pairs for top-left, top-right, bottom-right and bottom-left.
			// The right buttons round only their right corners, and the left buttons below round
			// only their left corners.
			m_tabButtons.add(new VerticalButton(m_currentView.getContext(), tab.getTitle(),
					false));
			configureTabButton(m_tabButtons.get(i), i, tab.getColor(),
					new float[] { 0, 0, 15, 15, 15, 15, 0, 0 }, false);
				
			tabsll.addView(m_tabButtons.get(i));

			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				
				
				m_leftTabButtons.add(new VerticalButton(m_currentView.getContext(), tab.getTitle(),
						true));
				
				configureTabButton(m_leftTabButtons.get(i), i, tab.getColor(),
						new float[] {15,15,0,0,0,0,15,15}, true);
				
				
				leftTabsll.addView(m_leftTabButtons.get(i));
				
			}
			

		}

		

		// The starting state depends on the active position: the table of contents opens the
		// content look, BinderStart hides both button columns, and any other position is styled by
		// updateTabs.
		if(m_positionMaster.getActivePosition().getGuid().contentEquals(m_binder.getTOC().getGuid())){
			openContentTab(m_currentView);
		} else if (m_positionMaster.getActivePosition().getPositionType() == PositionType.BinderStart) {
			m_currentView.findViewById(R.id.layoutTabButtons).setVisibility(View.INVISIBLE);
			m_currentView.findViewById(R.id.layoutLeftTabButtons).setVisibility(View.INVISIBLE);
		} else {
			updateTabs();
		}

	}

	@SuppressWarnings("deprecation")
	private void openContentTab(View view) {
		

		view.findViewById(R.id.layoutTabButtons).setVisibility(View.VISIBLE);
		view.findViewById(R.id.layoutLeftTabButtons).setVisibility(View.VISIBLE);


		// Assumes the binder has at least one tab, since the first tab's colour is read without a
		// check.
		int colorTab = m_binder.getTabs().get(0).getColor();
		int coverColor = m_binder.getCover().getColor();


		setBinderCoverColors(new int[] { coverColor });

		FrameLayout coverll = (FrameLayout) view.findViewById(R.id.tabCover);
		
		ColorDrawable drawable;
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			drawable = new ColorDrawable(new int[] { coverColor,
					colorTab });
		} else {
			drawable = new ColorDrawable(new int[] { colorTab });
		}
		coverll.setBackground(drawable);

		

		
		// Every right button gets a fully opaque background. In landscape the whole left column is
		// hidden and the whole right column is shown, so all tabs appear ahead of the reader.
		for (int i = 0; i < m_tabButtons.size(); i++) {
			m_tabButtons.get(i).getBackground().setAlpha(255);



			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{	

				m_leftTabButtons.get(i).setVisibility(View.INVISIBLE);
				m_tabButtons.get(i).setVisibility(View.VISIBLE);


			}	
		}

	}

	private void configureTabButton(final VerticalButton tabButton, final int i, int tabColor,
			float[] borderRadius, final boolean leftTab) 
	{
		
		int margin_2dp =  (int) AppUtil.pxFromDp(getActivity().getApplicationContext(), 2);
		
		// TableLayout.LayoutParams extends LinearLayout.LayoutParams. A zero size with weight 1.0
		// shares the column's height equally between the buttons.
		LinearLayout.LayoutParams paramsTabButtons = new TableLayout.LayoutParams(0,
				0, 1.0f);

		tabButton.setLayoutParams(paramsTabButtons);

		// The view id is set to the tab index, and the click handler uses this id to find its tab,
		// so ids and tab order must stay aligned.
		tabButton.setId(i);
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);// создаем прмоугольник

		gd.setCornerRadii(borderRadius);// закругление по краям

		gd.setColor(tabColor);
		tabButton.setBackground(gd);

		// Dark tab colours get white text and light ones black, split at the activity's brightness
		// threshold.
		if (AppUtil.brightness(tabColor) < BinderViewerActivity.TEXTCOLORTHRESHOLD) { // вычисляем средний
													// уровень
			// яркости цвета
			tabButton.setTextColor(Color.WHITE);
		} else {
			tabButton.setTextColor(Color.BLACK);
		}
		
		ViewGroup.MarginLayoutParams tabButtonMargins = (ViewGroup.MarginLayoutParams) tabButton.getLayoutParams();
		
		tabButtonMargins.bottomMargin = margin_2dp;
		tabButtonMargins.topMargin = margin_2dp;

		tabButton.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			public void onClick(View v) 
			{


				if (tabButton.getId() == v.getId()) 
				{
					
					
					ITab targetTab = m_binder.getTabs().get(tabButton.getId());
					ITab currentTab = m_binder.getTabFromGuid(m_positionMaster.getActivePosition().getGuid());
					
					// Clicking the tab that is already current jumps within it: a left-column
					// button goes to the tab's start and a right-column button to its end.
					if (currentTab != null && currentTab.equals(targetTab)) {
						
						if(leftTab){
							IPosition target = m_positionMaster.getTabStart(targetTab.getGuid());
							m_positionMaster.setActivePosition(target);
						}	
						else 
						{
							IPosition target = m_positionMaster.getTabEnd(targetTab.getGuid());
							m_positionMaster.setActivePosition(target);
						}
					} else {
						// Switching to another tab moves past a TabStart position to the one after
						// it. No move is made if there is no next position.
						IPosition target = m_positionMaster.getTabStart(targetTab.getGuid());
						if (target.getPositionType()== PositionType.TabStart)
							target = m_positionMaster.getNextPositionFrom(target);
						if(target != null){
							m_positionMaster.setActivePosition(target);
						}
					}

				}

			}
		});
		

		
	}

	@SuppressWarnings("deprecation")
	private void updateTabs() {

		IPosition currentPosition = m_positionMaster.getActivePosition();


		// The table of contents and BinderCoverEnd are shown in the content look; every other
		// position gets the tab-by-tab styling below.
		if (!m_binder.isToc(currentPosition.getGuid())
				&& currentPosition.getPositionType() != PositionType.BinderCoverEnd) {
			


			m_currentView.findViewById(R.id.layoutTabButtons).setVisibility(View.VISIBLE);
			m_currentView.findViewById(R.id.layoutLeftTabButtons).setVisibility(View.VISIBLE);

			int coverColor = m_binder.getCover().getColor();

			setBinderCoverColors(new int[] { coverColor });
			
			// Defaults to the first tab's colour when the active position belongs to no tab.
			int colorTab = m_binder.getTabs().get(0).getColor();

			ITab tab = m_binder.getTabFromGuid(m_positionMaster
					.getActivePosition().getGuid());
			
			if (tab != null) {
				colorTab = tab.getColor();
			}


			FrameLayout coverll = (FrameLayout) m_currentView.findViewById(R.id.tabCover);

			ColorDrawable drawable = new ColorDrawable(new int[] { colorTab });
					
			coverll.setBackground(drawable);

			// Gives -1 when tab is null, which makes every button fully opaque and, in landscape,
			// shows the right column and hides the left one.
			int tabIndex = m_binder.getTabs().indexOf(tab);

		
			for (int i = 0; i < m_tabButtons.size(); i++) {

				int alphaTabButtonVisible;
				// Tabs before the current one get a background alpha of 100 out of 255; the
				// current tab and those after it stay opaque.
				if (i < tabIndex) {
					alphaTabButtonVisible = 100;
				} else {
					alphaTabButtonVisible = 255;
				}
				

				m_tabButtons.get(i).getBackground()
						.setAlpha(alphaTabButtonVisible);
				m_tabButtons.get(i).setAlpha(alphaTabButtonVisible);

			
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
				{	

					
					int visibilityTabButton;
					
					if (i < tabIndex) {
						visibilityTabButton = View.INVISIBLE;
					} else {
						visibilityTabButton = View.VISIBLE;
					}

					int visibilityLeftTabButton;
					
					// The current tab is shown in both columns. For example, with four tabs and
					// tabIndex 2, left buttons 0 to 2 are visible, and right buttons 2 and 3 are
					// visible while 0 and 1 are hidden.
					if (i <= tabIndex) {
						visibilityLeftTabButton = View.VISIBLE;
					} else {
						visibilityLeftTabButton = View.INVISIBLE;
					}


					m_leftTabButtons.get(i).setVisibility(
							visibilityLeftTabButton);
					m_tabButtons.get(i).setVisibility(visibilityTabButton);


				}

			}

		} else {
			openContentTab(m_currentView);
		}

	}

}
