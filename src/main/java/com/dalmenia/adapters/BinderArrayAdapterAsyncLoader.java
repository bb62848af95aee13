package com.dalmenia.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.models.Binder;
import com.dalmenia.abv.models.IBinderPackage;
import com.dalmenia.entry.BinderFileSystemProperties;

import java.io.File;

/**
 * Adds a placeholder entry for one binder at once, then reads its thumbnail off the UI thread and
 * swaps it in.
 */
public class BinderArrayAdapterAsyncLoader extends AsyncTask<Void, Void, Bitmap> {
	
	private static final String TAG = "BinderArrayAdapterAsyncLoader";
	
	private BinderFileSystemProperties m_templateFileSystemProperties;
	
	private BinderArrayAdapter m_adapter = null;
	private File m_binder = null;
	/**
	 * Decoded once from application resources and shared by all loaders.
	 */
	private static Bitmap m_blankBinderIcon = null;
	private static Bitmap m_secureBinderIcon = null;
	
	/**
	 * Constructor for initializing the adapter and the binder to load.
	 * In order to guarantee proper ordering of binders added to the library, we will add an
	 * entry with the blank binder icon while we are constructing the binders thumbnail image. Once the
	 * thumbnail is generated, we will update this item.
	 * 
	 * @param adapter - the main library adapter
	 * @param binder - the current binder on the FileSystem
	 */
	public BinderArrayAdapterAsyncLoader(BinderArrayAdapter adapter, File binder) {
		m_binder = binder;
		m_adapter = adapter;
		
		// Must run where the adapter may be changed, since add updates the list. The placeholder
		// starts busy.
		m_templateFileSystemProperties = new BinderFileSystemProperties(binder, getBlankBinderIcon());
		m_adapter.add(m_templateFileSystemProperties);
	}

	/**
	 * Performs the thumbnail read off the file system. 
	 */
	@Override
	protected Bitmap doInBackground(Void... params) {
		if (isCancelled()) {
			Log.d(TAG, "Library item task has been cancelled, not starting.");
			return null;
		}
		Log.d(TAG, "Adding binder to library: " + m_binder.getAbsolutePath());
		Bitmap newThumbnail = null;
		// Encrypted binders are not opened; they get the secure icon.
		if (Binder.isEncrypted(m_binder)) {
			newThumbnail = getSecureBinderIcon();
		}
		else {
			IBinderPackage binderPackage = GlobalApp.getInstance().openBinderPackage(m_binder.getAbsolutePath());
			if (binderPackage == null) {
				return null;
			}
			
			try {			
				// Checked again after the open, which may be slow, so that a cancel arriving during
				// it skips the read.
				if (isCancelled()) {
					return null;
				}
					newThumbnail = binderPackage.getThumbnail();			
				// A binder without its own thumbnail keeps its entry with the blank icon. Only a
				// failed open or a cancel returns null.
				if (newThumbnail == null) {
					newThumbnail = getBlankBinderIcon();
				}
			} finally {
				// Releases the package after a cancel too, and even if reading the thumbnail throws.
				binderPackage.dispose();
			}
		}
		return newThumbnail;
	}

	/**
	 * On the callback of this item, once the thumbnail has been generated, replace the generic
	 * item with the new thumbnail. Update the adapter with the new content. 
	 * If no thumbnail could be read, the generic item is removed.
	 * 
	 * @param newThumbnail - the new thumbnail bitmap.
	 */
	@Override
	protected void onPostExecute(Bitmap newThumbnail) {
		// Null means the binder could not be opened, so its placeholder leaves the list.
		if (newThumbnail == null) {
			m_adapter.remove(m_templateFileSystemProperties);
		} else {
			m_templateFileSystemProperties.setThumbnail(newThumbnail);
			m_adapter.notifyDataSetChanged();
			// Cleared only after the real thumbnail is in place, which allows the entry to be
			// deleted from then on.
			m_templateFileSystemProperties.setIsBusy(false);
		}
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "Library item task has been cancelled, not adding.");
	}
	
	/**
	 * Get the default binder icon bitmap from the resource file.
	 * 
	 * @return the blank binder icon
	 */	
	private synchronized Bitmap getBlankBinderIcon() {
		if (m_blankBinderIcon == null) {
			m_blankBinderIcon = 
				BitmapFactory.decodeResource( m_adapter.getContext().getApplicationContext().getResources(), 
						R.drawable.blank_binder_icon);
		}
		return m_blankBinderIcon;
	}

	private synchronized Bitmap getSecureBinderIcon() {
		if (m_secureBinderIcon == null) {
			m_secureBinderIcon = 
				BitmapFactory.decodeResource( m_adapter.getContext().getApplicationContext().getResources(), 
						R.drawable.secure_binder_icon);
		}
		return m_secureBinderIcon;
	}
}
