/*
 * Holds what the library list shows for one binder file: its name as the title, a thumbnail, its
 * length in bytes, its absolute path and a busy flag. Items sort by title. A parcel carries only
 * the title, size and path, so the thumbnail is lost and an item rebuilt from a parcel starts busy
 * again.
 */
package com.dalmenia.entry;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;

public class BinderFileSystemProperties implements Comparable<BinderFileSystemProperties>, Parcelable {
	
	private static final String TAG = "BinderFileSystemProperties";

	private String m_title;
	private Bitmap m_thumbnail;
	private Long m_size;
	private String m_path;
	/**
	 * Every new item starts busy, including one built from a parcel or with the empty constructor,
	 * until setIsBusy(false) is called.
	 */
	private boolean m_isBusy = true;
	
	public BinderFileSystemProperties() {
		
	}
	
	private BinderFileSystemProperties(Parcel in) {
		m_title = in.readString();
		// Fields must be read in the order writeToParcel writes them: title, then size, then path.
		m_size = in.readLong();
		m_path = in.readString();
	}
	
	public BinderFileSystemProperties(File binder, Bitmap thumbnail) {		
		m_title = binder.getName();
		m_thumbnail = thumbnail;
		// File.length returns 0 for a file that does not exist.
		m_size = binder.length();
		m_path = binder.getAbsolutePath();
	}
	
	public String getTitle() {
		return m_title;
	}
	public void setTitle(String title) {
		this.m_title = title;
	}
	public Bitmap getThumbnail() {
		return m_thumbnail;
	}
	public void setThumbnail(Bitmap thumbnail) {
		this.m_thumbnail = thumbnail;
	}
	public Long getSize() {
		return m_size;
	}
	public void setSize(Long size) {
		this.m_size = size;
	}
	public String getPath() {
		return m_path;
	}
	public void setPath(String path) {
		this.m_path = path;
	}

	public boolean isBusy() {
		return m_isBusy;
	}

	public void setIsBusy(boolean isBusy) {
		this.m_isBusy = isBusy;
	}
	
	@Override
	public int compareTo(BinderFileSystemProperties docData) {
		// Comparison is a case-sensitive String comparison, so "Zeta" sorts before "alpha". If
		// this item's title is null, the exception is logged and then thrown.
		if (m_title == null) {
			IllegalArgumentException e = new IllegalArgumentException();
			Log.e(TAG, e.toString());
			throw e;
		}
		return m_title.compareTo(docData.getTitle());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(m_title);			// the thumbnail is not written to the parcel
		out.writeLong(m_size);
		out.writeString(m_path);
	}
	
	public static final Parcelable.Creator<BinderFileSystemProperties> CREATOR
	= new Parcelable.Creator<BinderFileSystemProperties>() {
		public BinderFileSystemProperties createFromParcel(Parcel in) {
			return new BinderFileSystemProperties(in);
		}

		public BinderFileSystemProperties[] newArray(int size) {
			return new BinderFileSystemProperties[size];
		}
	};
}
