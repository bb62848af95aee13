/*
 * Shows binder files as list rows with a title, a readable size and a thumbnail, and can delete a
 * binder's file from disk. getView reuses or inflates the row layout, then fills it from the item
 * at that position through the three initialize helpers. Items start out busy, and
 * deleteBinderFromList leaves busy items alone. BinderArrayAdapterAsyncLoader adds each item and
 * clears its busy flag once the thumbnail is ready.
 */
package com.dalmenia.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalmenia.abv.R;
import com.dalmenia.abv.views.ThumbnailView;
import com.dalmenia.entry.BinderFileSystemProperties;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class BinderArrayAdapter extends ArrayAdapter<BinderFileSystemProperties>  {

	private static final String TAG = "BinderArrayAdapter";
	/**
	 * These three views are reassigned on every bind, so they only ever point at the views of the
	 * row bound last.
	 */
	private TextView m_titleView;
	private TextView m_sizeView;
	private ThumbnailView m_thumbnailImage;

	private List<BinderFileSystemProperties> m_binders;
	/**
	 * Layout resource inflated for each new row; getView hands it to inflate rather than using it
	 * as a text view id.
	 */
	private int m_id;
	
	public BinderArrayAdapter(Context context, int textViewResourceId, List<BinderFileSystemProperties> binderFSPropertyList) {
		super(context, textViewResourceId, binderFSPropertyList);
		m_id = textViewResourceId;
		m_binders = binderFSPropertyList;
	}
	
	@Override
	public BinderFileSystemProperties getItem(int position) {
		return m_binders.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled convertView is filled again as it is, and a new row is inflated only when
			// none is given.
			v = vi.inflate(m_id, null);
		}
		BinderFileSystemProperties binderFSProperty = m_binders.get(position);
		if (binderFSProperty != null) {
			initializeTitleView(binderFSProperty, v);
			initializeSizeView(binderFSProperty, v);
			initializeDocImage(binderFSProperty, v);
		}	
		
		return v;
	}

	private void initializeTitleView(BinderFileSystemProperties binderFSProperty,
			View v) {
		m_titleView = (TextView) v.findViewById(R.id.titleTextView);	
		if (m_titleView != null) {
			m_titleView.setText(binderFSProperty.getTitle());
		}
	}
	
	private void initializeSizeView(BinderFileSystemProperties binderFSProperty,
			View v) {
		m_sizeView = (TextView) v.findViewById(R.id.sizeTextView);	
		if (m_sizeView != null) {
			// Turns the byte count into a localized short string with a unit suffix.
			String size = Formatter.formatFileSize(getContext(), binderFSProperty.getSize());
			m_sizeView.setText(size);
		}
	}

	/**
	 * Method to display a 'doc' thumbnail image
	 * @param doc
	 * @param v
	 */
	private void initializeDocImage(BinderFileSystemProperties doc, View v) {
		m_thumbnailImage = (ThumbnailView) v.findViewById(R.id.thumbnailView);
		m_thumbnailImage.setThumbnailBitmap(doc.getThumbnail());
	}
	
	public boolean isBusy(int position) {
		BinderFileSystemProperties binder = m_binders.get(position);
		return binder.isBusy();
	}
	
	public void deleteBinderFromList(int position) {
		BinderFileSystemProperties binder = m_binders.get(position);
		// A busy item is still being loaded, so it is left in place and only a warning is logged.
		if (binder.isBusy()) {
			Log.w(TAG, "Attempted to delete a binder which is busy. Skipping operation.");
		} else {
			// deleteQuietly does not throw, so the entry is removed from the list even if the file
			// could not be deleted.
			FileUtils.deleteQuietly(new File(binder.getPath()));
			remove(binder);
		}
	}
}
