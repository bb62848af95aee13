package com.dalmenia.abv.models;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This is the Model entity class for the binder. It reads the structure of the binder and
 * provides the necessary data to other classes interested in the binder's data.
 */
public class Binder extends Observable implements IBinder {
	public static final String BinderDocumentAdded = "Binder.DocumentUpdated";
	public static final String BinderDocumentRemoved = "Binder.DocumentRemoved";
	public static final int MinimumDocumentCount = 3;
	
	private String m_pageWidth;
	private String m_pageHeight;
	
	// Internal binder structure.
	private IDocument m_toc;
	private IDocument m_cover;
	private ArrayList<ITab> m_tabs = new ArrayList<ITab>();
	private boolean m_binderChanged = false;
	
	// Binder package instance.
	private IBinderPackage m_binderPackage;
	
	//<editor-fold desc="Binder encrypted header data">
	/** Binder tag each encrypted binder starts with. */
	private static final long SecureTag = 603994808666792960L;

	/** Length of the SecureTag tag of the encrypted binder. */
	private static final int SecureTagLength = 8;
	//</editor-fold>
	
	private static final String TAG = "BinderModel";
	/** Log base name for this module. */
	private static final String LogName = "BinderModel";

	/**
	 * Constructs a new Model.Binder instance.
	 * 
	 * @param binderPackage The binder package for which to construct the instance.
	 */
	public Binder(IBinderPackage binderPackage) {
		m_binderPackage = binderPackage;
		this.initFromPackage();
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#changed()
	 */
	public boolean changed() {
		return m_binderChanged;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#save()
	 */
	public boolean save() {
		boolean result = false;
		if (m_binderPackage.save()) {
			initFromPackage();
			m_binderChanged = false;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Initializes the internal binder structure from the binder package.
	 * 
	 * @throws IllegalStateException The binder doesn't contain minimum number of
	 * required documents (3).
	 */
	private void initFromPackage() {
		int documentCount = m_binderPackage.getNumberOfDocuments();
		// The cover (0) and TOC (1) are read without further checks, so fewer than three documents
		// is rejected up front.
		if (documentCount < MinimumDocumentCount) {
			throw new IllegalStateException("Binder does not contain the minimum number of documents (Expected " + MinimumDocumentCount + ", but found " + documentCount + ")");
		}
		
		// Called again after save, insert and delete; without clearing, every reload would append
		// the tabs a second time.
		m_tabs.clear();

		// First document is always the cover document.
		m_cover = getDocument(m_binderPackage, 0);
		
		// The target page size is read from the cover's metadata and kept as text. getPageWidth
		// and getPageHeight parse it on every call, so a non-numeric value makes them throw.
		IMetadata metadata = new Metadata(m_binderPackage.getMetadata(0));
        m_pageWidth = metadata.getString(Metadata.KEY_TARGET_PAGE_WIDTH);
        m_pageHeight = metadata.getString(Metadata.KEY_TARGET_PAGE_HEIGHT);
        
        // Second document is always the TOC document.
        m_toc = getDocument(m_binderPackage, 1);
        
        // All other tabs and their documents.
		ITab tab = null;
		// Every entry, cover and TOC included, is scanned in package order. A fixed document joins
		// the most recent container before it, and unknown object types are skipped without a
		// warning.
		for (int i = 0; i < documentCount; ++i) {
			String metadataString = m_binderPackage.getMetadata(i);
			IMetadata data = new Metadata(metadataString);
			String objectType = data.getString(Metadata.KEY_OBJECT_TYPE);
			if (objectType == null) {
				Logger.getLogger(LogName).warning("Couldn't get object type from document.");
				continue;
			}
			if (objectType.equals(Metadata.VALUE_OBJECT_TYPE_CONTAINER) || objectType.equals(Metadata.VALUE_OBJECT_TYPE_CONTAINER_UNFILED)) {
				tab = new Tab(data);
				m_tabs.add(tab);
			} else if (objectType.equals(Metadata.VALUE_OBJECT_TYPE_FIXED_DOCUMENT)) {
				if (tab == null) {
					Logger.getLogger(LogName).warning("Document found before the first tab. Ignoring.");
					continue;
				}
				IDocument document = getDocument(m_binderPackage, i);
				tab.addDocument(document);
			}
		}
		
		// Dumps the binder structure to the log.
		this.printDebug();
	}
	
	/**
	 * Prints certain internal structure of the Binder using Android Log.
	 */
	private void printDebug() {
		Log.d(TAG, "*****************************************************");
		Log.d(TAG, "Binder structure");
		Log.d(TAG, "*****************************************************");
		Log.d(TAG, "");
		
		Log.d(TAG, String.format("Binder: %s", m_cover.getGuid()));
		for (int j = 0; j < m_toc.getPageCount(); ++j) {
			// The TOC guid is logged once per TOC page, together with the page index.
			Log.d(TAG, String.format("\tTOC (%d): %s", j, m_toc.getGuid()));
		}
		
		for (ITab tab : m_tabs) {
			Log.d(TAG, String.format("Tab: %s", tab.getGuid()));
			for (IDocument doc : tab.getDocuments()) {
				for (int p = 0; p < doc.getPageCount(); ++p) {
					Log.d(TAG, String.format("\tDocument (%d): %s", p, doc.getGuid()));
				}
			}
		}
		
		Log.d(TAG, "");
		Log.d(TAG, "*****************************************************");
		Log.d(TAG, "Binder structure finished");
		Log.d(TAG, "*****************************************************");
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getTabs()
	 */
	public ArrayList<ITab> getTabs() {
		return m_tabs;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getCover()
	 */
	public IDocument getCover() {
		return m_cover;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getTOC()
	 */
	public IDocument getTOC() {
		return m_toc;
	}
	
	/**
	 * Converts the binder package data to a Model.Document object at the given position.
	 * 
	 * @param binderPackage The binder package.
	 * @param position The position of the document.
	 * @return The document object.
	 */
	private IDocument getDocument(IBinderPackage binderPackage, int position) {
		String metadataString = binderPackage.getMetadata(position);
		IMetadata data = new Metadata(metadataString);
		int pageCount = binderPackage.getPageCount(position);
		return new Document(data, pageCount);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getStartPageCount(com.dalmenia.abv.models.IDocument)
	 */
	public int getStartPageCount(IDocument doc) {
		// Start pages are 1-based and count only tab documents, not the cover, TOC or tab entries.
		// Example: documents of 3 and 5 pages put the third document at page 9. An unknown
		// document gets total pages + 1.
		int result = 1;
		
		for (ITab tab : m_tabs) {
			for (IDocument document : tab.getDocuments()) {
				if (document.equals(doc)) {
					return result;
				}
				result += document.getPageCount();
			}
		}
		
		Logger.getLogger(LogName).warning("Document not found in list.");		
		return result;
	}
	
	
	/**
	 * Checks if the given file is an encrypted binder file.
	 * 
	 * @param binderFile The binder file to check.
	 * @return True if the binder is encrypted, false otherwise.
	 */
	public static boolean isEncrypted(File binderFile) {
		boolean encrypted = false;
		if (binderFile == null) {
			throw new IllegalArgumentException();
		}
		
		// Files shorter than the tag are reported as not encrypted without opening them; a read
		// error is logged and also yields false.
		if (binderFile.length() >= SecureTagLength) {
			try(FileInputStream fileStream = new FileInputStream(binderFile.getAbsolutePath())) {
				ByteBuffer buffer = ByteBuffer.allocate(SecureTagLength);
				fileStream.read(buffer.array());
				// The byte order only has to be set before getLong; read() fills the backing array
				// directly.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				long tag = buffer.getLong();
				encrypted = (tag == Binder.SecureTag);
			} catch (IOException e) {
				Log.e(Binder.TAG, "Failed to read binder header: " + e.toString());
			}
		}
		
		return encrypted;
	}
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getTotalPages(boolean)
	 */
	public int getTotalPages(boolean includeFillerPage) {
		int result = 0;
		for (ITab tab : m_tabs) {
			for (IDocument document : tab.getDocuments()) {
				result += document.getPageCount();
				// A document with a filler counts one extra page only when includeFillerPage is
				// true.
				if (includeFillerPage) {
					if (document.hasFiller()) {
						++result;
					}
				}
			}
		}
		return result;
	}	

	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getDocumentFromGuid(java.lang.String)
	 */
	public IDocument getDocumentFromGuid(String guid) {
		// Only the TOC and tab documents are searched; a tab's own guid is not matched here.
		if (m_toc.getGuid().contentEquals(guid)) {
			return m_toc;
		}
		
		for (ITab tab : m_tabs) {
			for (IDocument document : tab.getDocuments()) {
				if (document.getGuid().contentEquals(guid)) {
					return document;
				}
			}
		}
		
		Log.w(Binder.TAG, String.format("Document for guid %s could not be found.", guid));
		return null;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getTabFromGuid(java.lang.String)
	 */
	public ITab getTabFromGuid(String guid) {
		// The TOC belongs to no tab. A tab guid returns that tab, and a document guid returns the
		// tab holding it.
		if (m_toc.getGuid().contentEquals(guid)) {
			return null;
		}
		for (ITab tab : m_tabs) {
			if (tab.getGuid().contentEquals(guid)) {
				return tab;
			}
			for (IDocument document : tab.getDocuments()) {
				if (document.getGuid().contentEquals(guid)) {
					return tab;
				}
			}
		}
		Log.w(Binder.TAG, String.format("Document for guid %s could not be found.", guid));
		return null;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getPageWidth()
	 */
	public double getPageWidth() {
		return Double.parseDouble(m_pageWidth);
	}
	
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#getPageHeight()
	 */
	public double getPageHeight() {
		return Double.parseDouble(m_pageHeight);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#drawIntoBitmap(com.dalmenia.abv.models.IPosition, android.graphics.Bitmap)
	 */
	public void drawIntoBitmap(IPosition position, Bitmap bitmap) {
		// Unlike the zoomed overload below, this one also accepts a BinderStart position.
		if (position.getPositionType() != PositionType.Document &&
			position.getPositionType() != PositionType.BinderStart) { 
			throw new IllegalStateException("Position must be a type of Document.");
		}
		
		int pageIndex = this.getPackagePageIndex(position.getGuid(), position.getPageNumber());
		m_binderPackage.drawIntoBitmap(bitmap, pageIndex);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#drawIntoBitmap(com.dalmenia.abv.models.IPosition, android.graphics.Bitmap, float, float, float, float, double)
	 */
	@Override
	public void drawIntoBitmap(IPosition position, Bitmap bitmap, float documentLeft,
							   float documentTop, float documentWidth, float documentHeight,
			                   double zoomLevel) {
		if (position.getPositionType() != PositionType.Document) { 
			throw new IllegalStateException("Position must be a type of Document.");
		}

		int pageIndex = this.getPackagePageIndex(position.getGuid(), position.getPageNumber());
		m_binderPackage.drawIntoBitmap(pageIndex, bitmap, documentLeft, documentTop, 
				                       documentWidth, documentHeight, zoomLevel);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#appendImagesToCurrentTab(java.lang.String, java.util.List, java.lang.String)
	 */
	public boolean appendImagesToCurrentTab(String currentPageGuid, List<String> imagePaths, String title) {
		ITab tab = this.getTabFromGuid(currentPageGuid);
		if (tab != null) {
			// Two documents for the Cover and Table of Contents pages.
			int toInsert = 2;
			for (ITab t : m_tabs) {
				toInsert += t.getDocuments().size();
				toInsert += 1;
				if (tab == t) {
					break;
				}
			}			
			// The page size is truncated to whole units for the new pages.
			String docGuid = m_binderPackage.insertImagesAsDocument(imagePaths, toInsert, (int)this.getPageWidth(), (int)this.getPageHeight(), title);
			if (docGuid == null) {
				return false;
			}
			
			// The structure is rebuilt before observers are notified, so listeners already see the
			// new document.
			this.initFromPackage();
			m_binderChanged = true;
			OnBinderDocumentAdded(docGuid);
			return true;
		}
		
		return false;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#deleteDocument(com.dalmenia.abv.models.IDocument)
	 */
	public void deleteDocument(IDocument document) {
		int idx = this.getPackageDocumentIndexFromGuid(document.getGuid());
		m_binderPackage.deleteDocument(idx);
		
		// Rebuilt before notifying, for the same reason as after an insert.
		this.initFromPackage();
		m_binderChanged = true;
		OnBinderDocumentRemoved(document.getGuid());
	}
		
	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#shareAsPDF(com.dalmenia.abv.models.IPosition, int)
	 */
	@Override
	public String shareAsPDF(IPosition position, int shareType) {
		int index = -1;
		int startDocIndex = -1;
		int endDocIndex = -1;
		int pageIndex = -1;
		int pagePosition = -1;
		String title = null;
		
		switch (shareType) {
			case 0:
				// Type 0 passes every index as -1 and no title to the package.
				break;
				
			case 1:
				ITab tab = this.getTabFromGuid(position.getGuid());
				if (tab == null) {
					return null;
				}
				
				index = this.getTabIndex(tab);
				if (index == -1) {
					Logger.getLogger(LogName).warning("Invalid tab for sharing.");
					return null;
				}
				// The range runs from the tab's own package entry to its last document: start +
				// document count.
				startDocIndex = this.getPackageDocumentIndexFromGuid(tab.getGuid());
				endDocIndex = startDocIndex + tab.getDocuments().size();
				break;
				
			case 2:
				startDocIndex = this.getPackageDocumentIndexFromGuid(position.getGuid());
				endDocIndex = startDocIndex;
				
				// Always use Title for documents.
				title = this.getDocumentTitleFromGuid(position.getGuid());
				break;
				
			case 3:
				// Fall-through.
			case 4:
				startDocIndex = this.getPackageDocumentIndexFromGuid(position.getGuid());
				// pageIndex is 0-based within the document, while pagePosition is the absolute
				// page in the package.
				pageIndex = position.getPageNumber() - 1;
				pagePosition = this.getPackagePageIndex(position.getGuid(), position.getPageNumber());
				break;
				
			default:
				Logger.getLogger(LogName).warning("Unsupported type for sharing.");
				return null;
		}
		
		// Get the file name to use for sharing.
		String fileName = m_binderPackage.getShareAsPath(shareType, index, title, pagePosition);
		if (fileName != null) {
			File shareFile = new File(fileName);
			// An existing file with the share name is removed first; if that fails, nothing is
			// shared.
			if (shareFile.exists()) {
				if (!shareFile.delete()) {
					Log.e(TAG, "Failed to delete the existing file: " + fileName);
					return null;
				}
			}
		} else {
			// No share name available.
			return null;
		}
		
		return m_binderPackage.shareAsPDF(fileName, startDocIndex, endDocIndex, pageIndex);
	}
	/**
	 * Given the document guid and a viewer page index it gets the page position
	 * in the binder package.
	 * 
	 * @param documentGuid The guid of the document.
	 * @param viewerPage The (viewer document) page to get the position for.
	 * @return The position in the binder package.
	 */
	private int getPackagePageIndex(String documentGuid, int viewerPage) {
		// Result is a 0-based absolute page: viewer page - 1, plus cover pages, TOC pages, one
		// page per tab entry passed and the pages of earlier documents. Example: cover 1, TOC 2,
		// first tab's first document 4 pages, its second document page 2: 1+1+2+1+4 = 9. A tab
		// guid gives the tab's own page.
		int position = viewerPage - 1;
		if (!m_cover.getGuid().contentEquals(documentGuid)) {
			position += m_cover.getPageCount();
			if (!m_toc.getGuid().contentEquals(documentGuid)) {
				position += m_toc.getPageCount();
				for (ITab tab : m_tabs) {
					if (tab.getGuid().contentEquals(documentGuid)) {
						return position;
					}
					// Add one for the tab.
					++position;
					for (IDocument doc : tab.getDocuments()) {
						if (doc.getGuid().contentEquals(documentGuid)) {
							return position;
						}
						position += doc.getPageCount();
					}
				}
				throw new IllegalStateException("Document guid is not present in the binder.");
			}			
		} 
		return position;
	}
	
	/**
	 * Gets the index of the tab in the tabs list.
	 * 
	 * @param tab The tab to check.
	 * @return The index of the tab in the tabs list.
	 */
	private int getTabIndex(ITab tab) {
		for (int i = 0; i < m_tabs.size(); ++i) {
			// Matched by identity, so only tab objects taken from m_tabs are found.
			if (m_tabs.get(i) == tab) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets the package position for the specified document.
	 * 
	 * @param documentGuid The guid of the document.
	 * @return The document position in the package.
	 */
	private int getPackageDocumentIndexFromGuid(String documentGuid) {
		// Same walk as getPackagePageIndex, but every entry counts as one: cover 0, TOC 1, then
		// tabs and documents consecutively.
		int position = 0;
		if (!m_cover.getGuid().contentEquals(documentGuid)) {
			position += 1;
			if (!m_toc.getGuid().contentEquals(documentGuid)) {
				position += 1;
				for (ITab tab : m_tabs) {
					if (tab.getGuid().contentEquals(documentGuid)) {
						return position;
					}
					// Add one for the tab.
					++position;
					for (IDocument doc : tab.getDocuments()) {
						if (doc.getGuid().contentEquals(documentGuid)) {
							return position;
						}
						position += 1;
					}
				}
				throw new IllegalStateException("Document guid is not present in the binder.");
			}			
		} 
		return position;
	}
	
	/**
	 * Gets the document title based on the given document guid.
	 * 
	 * @param documentGuid The guid of the document.
	 * @return The document title.
	 */
	private String getDocumentTitleFromGuid(String documentGuid) {
		// The cover and TOC get fixed titles; a tab guid or an unknown guid throws.
		if (m_cover.getGuid().contentEquals(documentGuid)) {
			return "Cover";
		} else if (m_toc.getGuid().contentEquals(documentGuid)) {
			return "TableOfContents";
		} else {
			for (ITab tab : m_tabs) {
				for (IDocument doc : tab.getDocuments()) {
					if (doc.getGuid().contentEquals(documentGuid)) {
						return doc.getTitle();
					}
				}
			}
		}
		throw new IllegalStateException("Document is not a fixeddocument in the binder.");
	}


	/* 
	 * (non-Javadoc)
	 * @see com.dalmenia.abv.models.IBinder#isToc(java.lang.String)
	 */
	@Override
	public boolean isToc(String guid) {
		return guid.contentEquals(m_toc.getGuid());
	}
	
	/**
	 * Notifies observers about a new binder document.
	 * 
	 * @param guid The guid of the added document.
	 */
	protected void OnBinderDocumentAdded(Object guid) {
		// Observers match on the constant's string value, which differs from the field name.
		this.NotifyPropertyChanged(Binder.BinderDocumentAdded, guid);
	}

	/**
	 * Notifies observers about a removed binder document.
	 * 
	 * @param guid The guid of the removed document.
	 */
	protected void OnBinderDocumentRemoved(Object guid) {
		this.NotifyPropertyChanged(Binder.BinderDocumentRemoved, guid);
	}
}
