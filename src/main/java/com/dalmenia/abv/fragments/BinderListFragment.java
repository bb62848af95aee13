/*
 * Lists the binder files in the app's binder directory and lets the user open or swipe-delete
 * them. Building the view starts one background loader per valid binder file, each filling the
 * shared BinderArrayAdapter, and keeps the loaders so they can be cancelled on detach or before a
 * binder is opened. Opening goes through the hosting activity as an OnOpenWindowInterface, and
 * this activity is then finished.
 */
package com.dalmenia.abv.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.R;
import com.dalmenia.abv.interfaces.OnOpenWindowInterface;
import com.dalmenia.abv.listeners.ListViewSwipeGesture;
import com.dalmenia.abv.models.AppState;
import com.dalmenia.abv.models.Binder;
import com.dalmenia.adapters.BinderArrayAdapter;
import com.dalmenia.adapters.BinderArrayAdapterAsyncLoader;
import com.dalmenia.entry.BinderFileSystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class BinderListFragment extends ListFragment 
{
	private static final String TAG = "BinderListFragment";

	private File m_currentDir;	
	/**
	 * Null until onAttach, and stays null if the activity does not implement
	 * OnOpenWindowInterface.
	 */
	private OnOpenWindowInterface m_opener;
	private BinderArrayAdapter m_adapter;
	/**
	 * Every loader started by fillAsync; cleanUpTasks cancels and empties it.
	 */
	private ArrayList<BinderArrayAdapterAsyncLoader> m_taskList = new ArrayList<BinderArrayAdapterAsyncLoader>();
	
	public static BinderListFragment newInstance()
	{
		return new BinderListFragment();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try 
		{
			// The cast failing is only logged, so a host that does not implement the interface
			// causes an exception later when a binder is opened.
			m_opener = (OnOpenWindowInterface)activity;
		}
		catch (ClassCastException e) 
		{
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		m_opener = null;
		// Loaders are cancelled here so they stop feeding an adapter whose fragment has gone.
		cleanUpTasks();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The instance, with m_taskList, survives configuration changes, while onCreateView still
		// builds a new adapter and starts new loaders each time.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
	{
		// update data based on sdcard and current directory
		m_currentDir = new File(AppUtil.BinderDirectoryPath);	
		
		// get a list of binders for the current directory	
		View view = inflater.inflate(R.layout.binder_list, container, false);
		ListView listView = (ListView)view.findViewById(android.R.id.list);
		// The swipe gesture reports back through swipeListener, which decides whether a row may be
		// removed.
		ListViewSwipeGesture touchListener = new ListViewSwipeGesture(listView, swipeListener, getActivity());
		listView.setOnTouchListener(touchListener);
		m_adapter = new BinderArrayAdapter(getActivity(), R.layout.binder_list_parent_item, new ArrayList<BinderFileSystemProperties>());
		// With notify-on-change set, each item the loaders add updates the list at once.
		m_adapter.setNotifyOnChange(true);
		setListAdapter(m_adapter);
		fillAsync(m_currentDir);
		// The sort runs straight after the loaders are started, so it only orders the items
		// already in the adapter by then.
		m_adapter.sort(new Comparator<BinderFileSystemProperties>() {

			@Override
			public int compare(BinderFileSystemProperties lhs, BinderFileSystemProperties rhs) 
			{
				return lhs.compareTo(rhs);
			}
		});
		
		return view;
	}
	
	/**
	 * Swipe callbacks: onPreviewDismiss can veto a removal and onDismiss carries it out.
	 */
	ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() 
	{
		@Override
		public void onDismiss(ListView listView, int position)
		{
			m_adapter.deleteBinderFromList(position);				
		}

		@Override
		public boolean onPreviewDismiss(ListView listView, int position)	
		{	
			boolean okToDelete = true;
			// A row whose binder is still being loaded cannot be deleted; the user is told
			// thumbnails are updating and the swipe is refused.
			if (m_adapter.isBusy(position))
			{
				Toast.makeText(listView.getContext().getApplicationContext(), R.string.updating_thumbnails, Toast.LENGTH_LONG).show();
				okToDelete = false;
			}				
			return okToDelete; 
		}
	};
	
	private void fillAsync(File dir)
	{		
		// listFiles gives null if the path is not a readable directory; the loop then throws, and
		// the catch below only logs it, leaving the list empty.
		File[] dirs = dir.listFiles();
	    try 
	    {
			for (File file : dirs)
			{
				// Subdirectories and files that AppState does not accept as binders are skipped,
				// so each loader handles exactly one binder file.
				if (!file.isDirectory() && AppState.isValidBinder(file))
				{
					final BinderArrayAdapterAsyncLoader task = new BinderArrayAdapterAsyncLoader(m_adapter, file);
				    // Loaders run on the shared thread pool executor so several binders load in
				    // parallel rather than one after another.
				    task.executeOnExecutor(BinderArrayAdapterAsyncLoader.THREAD_POOL_EXECUTOR);

				    // keep task so it can be cancelled later
					m_taskList.add(task);
				}			
			}
	    }
	    catch(Exception e)
	    {
	    	Log.e(TAG, e.toString());
	    }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Clicks are ignored while the swipe gesture is showing its options, so a swipe is not
		// taken as a tap.
		if (!ListViewSwipeGesture.OptionsDisplay)
		{
			super.onListItemClick(l, v, position, id);
			
			File file = new File(m_adapter.getItem(position).getPath());		
			// Encrypted binders cannot be opened from here; the user only gets a message.
			if (Binder.isEncrypted(file))
			{
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.binder_open_encrypted), Toast.LENGTH_LONG).show();
			}
			else
			{
				// Loaders are stopped before leaving, as this activity is finished right after the
				// binder is opened.
				cleanUpTasks();
				// open selected file in new view
				m_opener.openBinder(file.getAbsolutePath());
				
				// close this window
				getActivity().finish();
			}
		}
	}
	
	/**
	 * Cancels each loader without interrupting its thread and then clears the list, so a later
	 * call has nothing left to cancel.
	 */
	private void cleanUpTasks()
	{
		Log.d(TAG, "Stopping library tasks.");
    	for (BinderArrayAdapterAsyncLoader task : m_taskList)
    	{
    		// cancel task without interrupting it
    		task.cancel(false);
    	}
    	m_taskList.clear();
	}
}
