/*
 * Keeps a bottom seek bar in step with the shared position master: each step of the bar is one
 * ProgressItem built from the binder's tab start, document, page filler and tab end positions, in
 * the order the master returns them. The constructor reads the binder and position master from the
 * global app state and subscribes to both; OnPropertyChanged moves the thumb when the active
 * position changes and rebuilds the items when documents are added or removed. Dragging shows a
 * popup describing the item under the thumb, and releasing makes that item's position active. The
 * seek bar only exists after onCreateView, so thumb updates wait for m_initialized.
 */
package com.dalmenia.abv.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.models.Binder;
import com.dalmenia.abv.models.IDocument;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.IPositionMaster;
import com.dalmenia.abv.models.IPropertyChangedObserver;
import com.dalmenia.abv.models.ITab;
import com.dalmenia.abv.models.PositionMaster;
import com.dalmenia.abv.models.PositionSelector;
import com.dalmenia.abv.models.PositionType;
import com.dalmenia.abv.views.seekbar.BottomSeekBar;
import com.dalmenia.abv.views.seekbar.ProgressItem;

import java.util.ArrayList;

public class BinderSeekBarFragment extends Fragment implements IPropertyChangedObserver
{
	private BottomSeekBar m_seekBar;
	private View m_currentView;
	/**
	 * Indexed directly by seek bar progress: step i of the bar shows item i.
	 */
	private ArrayList<ProgressItem> m_progressItems;
	private IPositionMaster m_positionMaster;
	private PopupWindow m_popupWindow;
	/**
	 * False until onCreateView has set up the seek bar; OnPropertyChanged checks it before
	 * touching the bar.
	 */
	private boolean m_initialized;
	private Binder m_binder;
	
	public BinderSeekBarFragment()
	{
		// Created with a 1 x 1 size; onCreateView later gives it content and wrap-content layout,
		// so it must run before the popup is shown.
		m_popupWindow = new PopupWindow(1, 1);
		m_progressItems = new ArrayList<ProgressItem>();
		m_initialized = false;
				
		m_positionMaster = GlobalApp.getInstance().getAppState().getPositionMaster();
		// The cast requires the app state's binder to be a Binder, as its observer and guid
		// lookups are used here.
		m_binder = (Binder)GlobalApp.getInstance().getAppState().getBinder();
		
		createProgressItems();
		
		// Subscribing in the constructor means changes are received even before a view exists;
		// onDestroy removes both subscriptions.
		m_positionMaster.addObserver(this);
		m_binder.addObserver(this);
	}
	
	private void createProgressItems()
	{
		m_progressItems.clear();
		
		// Only these four position types become steps; cover, table of contents and other types
		// have no step, which updatePosition allows for.
		ArrayList<IPosition> positions = m_positionMaster.getPositions(new PositionSelector() 
		{
			@Override
			public boolean willSelect(IPosition position)
			{
				return position.getPositionType() == PositionType.TabStart ||
					   position.getPositionType() == PositionType.Document ||
					   position.getPositionType() == PositionType.PageFiller ||
					   position.getPositionType() == PositionType.TabEnd;
			}
		});
		
		for (IPosition position : positions)
		{
			if (position.getPositionType() == PositionType.Document || 
				position.getPositionType() == PositionType.PageFiller)
			{
				IDocument document = m_binder.getDocumentFromGuid(position.getGuid());
				// A document's tab is looked up by the document's guid; a null result gives an
				// item with no tab, which the popup shows as either the table of contents or an
				// empty tab line.
				ITab tab = m_binder.getTabFromGuid(document.getGuid());
				if (tab != null)
				{
					m_progressItems.add(new ProgressItem(position, tab, document));					
				}
				else
				{
					m_progressItems.add(new ProgressItem(position, document));										
				}
			}
			if (position.getPositionType() == PositionType.TabStart || 
				position.getPositionType() == PositionType.TabEnd)
			{
				// Tab start and tab end steps carry only the tab, so the popup shows no document,
				// date or page lines for them.
				ITab tab = m_binder.getTabFromGuid(position.getGuid());
				m_progressItems.add(new ProgressItem(position, tab));									
			}
		}
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		m_positionMaster.removeObserver(this);
		m_binder.removeObserver(this);
		
		super.onDestroy();
	}
	
	@Override
	public void OnPropertyChanged(String propertyName, Object arg) 
	{
		// The active position is read up front because both branches below need it to place the
		// thumb.
		IPosition newPosition = m_positionMaster.getActivePosition();
		if (propertyName == PositionMaster.ActivePosition)
		{
			// Before onCreateView there is no seek bar yet, so the move is skipped; onCreateView
			// places the thumb itself.
			if (m_initialized == false)
			{
				return;
			}
			updatePosition(newPosition);
		}
		
    	if (propertyName == Binder.BinderDocumentAdded ||
    		propertyName == Binder.BinderDocumentRemoved)
    	{
    		// Document changes alter the number of steps, so items, max and labels are rebuilt
    		// before the thumb is placed again. Before onCreateView only the items are, as the
    		// seek bar is set up there.
    		createProgressItems();
    		if (m_initialized == false)
    		{
    			return;
    		}
    		initializeSeekbar();
    		updatePosition(newPosition);
    	}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		m_currentView = inflater.inflate(R.layout.seekbar, container, false);
		
		// The popup layout is inflated with the activity's seekBarToast view as parent, so that
		// view must exist in the activity's layout.
		View popupView = inflater.inflate(R.layout.seekbar_full_toast, (ViewGroup)getActivity().findViewById(R.id.seekBarToast));
		m_popupWindow.setContentView(popupView);
		m_popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		m_popupWindow.setAnimationStyle(R.style.Animation);
		
		// Items were built in the constructor, so the bar can take its steps and the active
		// position's thumb place at once; only then is m_initialized set.
		initializeSeekbar();
		updatePosition(m_positionMaster.getActivePosition());
		m_initialized = true;
		return m_currentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);  
	}
	
	/**
	 * Centres the popup horizontally under the thumb. Example: thumb bounds left 100 and right
	 * 140, popup 120 wide: 100 + 40/2 - 120/2 = 60; the vertical offset is the seek bar's height.
	 */
	private Point getThumbOffset(final SeekBar seekBar)
	{
		View popupView = m_popupWindow.getContentView();
		// Measuring with unspecified specs gives the popup's natural width, since it may not have
		// been laid out yet.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);  
		final int popupContentWidth = popupView.getMeasuredWidth(); 
		
		final int thumbOffset = seekBar.getThumb().getBounds().left;  
		final int thumbWidth = seekBar.getThumb().getBounds().right - seekBar.getThumb().getBounds().left;
		
	    final int offsetX = thumbOffset + thumbWidth / 2 - popupContentWidth / 2;
		final int offsetY = seekBar.getHeight();
		
		return new Point(offsetX, offsetY);
	}
	
	private void updatePopupPosition()
	{	
		Point offset = getThumbOffset(m_seekBar);
		m_popupWindow.update(m_seekBar, offset.x, offset.y, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
		
	/**
	 * Can run more than once after documents change; each run rereads the labels and steps and
	 * sets the listeners again.
	 */
	private void initializeSeekbar()
	{		
		TextView startSeekbarText = (TextView)m_currentView.findViewById(R.id.startSeekBarNumber);
		startSeekbarText.setText("0");
		
		final TextView finishSeekBarText = (TextView)m_currentView.findViewById(R.id.finishSeekBarNumber);
		final boolean isLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The end label shows the binder's page count for the current orientation, while the bar's
		// steps count progress items, so the two need not match.
		final int totalPages = m_binder.getTotalPages(isLandScape);
		finishSeekBarText.setText(String.valueOf(totalPages));
		
		m_seekBar = (BottomSeekBar)m_currentView.findViewById(R.id.bottomSeekBar);	
		m_seekBar.setProgressItems(m_progressItems);
		m_seekBar.invalidate();
		// Progress runs from 0 to size - 1 so it indexes m_progressItems directly; for example 8
		// items give progress 0 to 7.
		m_seekBar.setMax(m_progressItems.size() - 1);
		m_seekBar.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				updatePopupPosition();
				// Returning false lets the seek bar handle the touch as usual; the listener only
				// moves the popup first.
				return false;
			}
		});
	    m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	    {		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_popupWindow.dismiss();				
					}
				});
				
				final int progress = m_seekBar.getProgress();
				final ProgressItem progressItem = getProgressItem(progress);
				
				// The thumb's item becomes the active position; if the position master reports
				// this as an ActivePosition change, OnPropertyChanged then places the thumb on
				// that same item.
				m_positionMaster.setActivePosition(progressItem.getPosition());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
				final int progress = m_seekBar.getProgress();
				final ProgressItem progressItem = getProgressItem(progress);
				
				updateSeekBarToastView(m_popupWindow.getContentView(), progressItem);
				
				Point offset = getThumbOffset(seekBar);
				// The popup is filled for the starting item before it is shown, so it never
				// appears with stale text.
				m_popupWindow.showAsDropDown(seekBar, offset.x, offset.y, Gravity.BOTTOM);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				final int currentProgress = m_seekBar.getProgress();
				final ProgressItem progressItem = getProgressItem(currentProgress);
				
				// The text and placement are refreshed on every change, including changes made by
				// updatePosition, not only by the user.
				updateSeekBarToastView(m_popupWindow.getContentView(), progressItem);
				updatePopupPosition();
			}
		});	    	    
	}
	
	private ProgressItem getProgressItem(int progress)
	{
		return m_progressItems.get(progress);
	}
	
	private void updatePosition(IPosition newPosition)
	{
		// fully supported case is where we have tabstart,doc1,filler1, tabend, tabstart,doc2, filler2, tabend etc etc
		// So move binder cover end and toc end positions onto a neighbouring position
		if (newPosition.getPositionType() == PositionType.BinderCoverEnd)
		{
			// A cover end has no step, so the next position is used, which in the supported layout
			// is the first tab start.
			newPosition = m_positionMaster.getNextPositionFrom(newPosition);
		}
		if (newPosition.getPositionType() == PositionType.BinderTocEnd)
		{
			// A table of contents end has no step, so the previous position is used.
			newPosition = m_positionMaster.getPreviousPositionFrom(newPosition);
		}
		// The first item whose position equals the target wins; if none matches, the thumb stays
		// where it was.
		for ( int i = 0; i < m_progressItems.size(); ++i )
		{
			if (m_progressItems.get(i).getPosition().equals(newPosition))
			{
				m_seekBar.setProgress(i);
				break;
			}
		}
	}
	
	/**
	 * Fills the popup from the item: the tab line names the tab, or the table of contents for a
	 * tabless document, and the document, date and page lines are hidden when there is no document
	 * or value.
	 */
	private void updateSeekBarToastView(View toastView, ProgressItem progressItem)
	{
		ITab tab = progressItem.getTab();
		IDocument doc = progressItem.getDocument();
		
    	String tabLine = "";
    	if (tab != null)
    	{
    		tabLine = String.format("%s %s", getResources().getString(R.string.tabName), tab.getTitle());    		
    	}
    	else
    	{
			// A tabless document is labelled as the table of contents only if the binder says its
			// guid is the TOC; otherwise the tab line stays empty.
			if (doc != null && m_binder.isToc(doc.getGuid()))
			{
				tabLine = this.getResources().getString(R.string.tableOfContents);					
			}
    	}

    	TextView tabNameTextView = (TextView)toastView.findViewById(R.id.tabName);
    	tabNameTextView.setText(tabLine);
    	
	    TextView docNameTextView = (TextView)toastView.findViewById(R.id.docName);
    	String docLine = "";
	    if (doc != null && doc.getTitle() != null)
    	{
			docLine = String.format("%s %s", getResources().getString(R.string.docName),doc.getTitle());
    		docNameTextView.setText(docLine);
    		docNameTextView.setVisibility(View.VISIBLE);
    	}
	    else
	    {
	    	docNameTextView.setVisibility(View.GONE);
	    }
		
	    TextView dateTextView = (TextView)toastView.findViewById(R.id.date);
    	String dateLine = "";
	    // getDateAdded is called twice, once to test for null and once for the text, so both calls
	    // must give the same value.
	    if (doc != null && doc.getDateAdded(getActivity()) != null)
    	{
			dateLine = String.format("%s %s", getResources().getString(R.string.date), doc.getDateAdded(getActivity()));
    		dateTextView.setText(dateLine);
    		dateTextView.setVisibility(View.VISIBLE);
    	}
	    else
	    {
	    	dateTextView.setVisibility(View.GONE);
	    }
        
	   
	    TextView pageTextView = (TextView)toastView.findViewById(R.id.docPage);
    	String pageLine = "";
    	if (doc != null)
    	{    	    	
			// The page shown is the position's page number, not the bar's step index.
			pageLine = String.format("%s %s", getResources().getString(R.string.docPage), String.valueOf(progressItem.getPosition().getPageNumber()));		    
    		pageTextView.setText(pageLine);
    		pageTextView.setVisibility(View.VISIBLE);
    	}
	    else
	    {
	    	pageTextView.setVisibility(View.GONE);
	    }
	}
}
