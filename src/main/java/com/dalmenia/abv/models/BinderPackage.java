/*
 * Wraps one binder leaf file in an open handle from the Wrapper and forwards reads, drawing,
 * sharing, edits and saving to it. The static open call is the only way to build an instance, and
 * it returns null when the Wrapper cannot open the path. Most accessors first compare m_handle
 * with INVALID_HANDLE; if it is invalid they log and return null, 0 or do nothing, instead of
 * calling the Wrapper. save swaps the leaf file on disk and replaces m_handle with a freshly
 * opened one. dispose closes the handle and clears the Wrapper reference.
 */
package com.dalmenia.abv.models;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.dalmenia.gdocwrapper.Wrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * BinderPackage is a class that is using the Wrapper to take care of all the file communication with binder leafs.
 * BinderPackage knows the location of one leaf, and it is used by the Binder class that is a model that represents the whole binder. 
 */
public class BinderPackage implements IDisposable, IBinderPackage {
  
  /**
   * Zero marks "no open leaf": openBinderThreadSafe returns it on failure, and dispose or a save
   * swap sets it after closing.
   */
  private static final long INVALID_HANDLE = 0;
  
  /**
   * Wrapper handle for the leaf at m_filePath; every Wrapper call in this class passes it.
   */
  private long m_handle;
  /**
   * Base for the save temp path and for every share path.
   */
  private String m_filePath;
  private static final String TAG = "BinderPackage";
  
  /**
   * dispose sets this to null, which turns a second dispose call into a no-op.
   */
  private Wrapper m_wrapper = null;
  
  /**
   * Instance binder leaf
   * 
   * @param wrapper Instance of wrapper
   * @param handle Handle to the binder leaf
   * @param filePath File path to the binder leaf
   */
  private BinderPackage(Wrapper wrapper, long handle, String filePath){
    // Only open calls this, and only with a handle that is not INVALID_HANDLE.
    this.m_handle = handle;
    this.m_wrapper = wrapper;
    this.m_filePath = filePath;
  }
  
  /**
   * Metadata XML for a new single document, built as MetaDataKey/MetaDataValues pairs that
   * Metadata parses; its three %s slots are filled in order with the GUID, the Title and the
   * DateAdded. PageCount is fixed at 1 here, whatever number of images is inserted.
   */
  private final String PrintTicketTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <MetaData xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.globalgraphics.com/binder/metadata/2010/10\"> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Author</MetaDataKey> <MetaDataValues /> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>BinderObjectType</MetaDataKey> <MetaDataValues>BinderFixedDocument</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Description</MetaDataKey> <MetaDataValues /> </MetaDataEntry> <MetaDataEntry Type=\"System.Guid\"> <MetaDataKey>GUID</MetaDataKey> <MetaDataValues>%s</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.Int32\"> <MetaDataKey>PageCount</MetaDataKey> <MetaDataValues>1</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>SourceURL</MetaDataKey> <MetaDataValues /> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Title</MetaDataKey> <MetaDataValues>%s</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Description</MetaDataKey> <MetaDataValues /> </MetaDataEntry> <MetaDataEntry Type=\"System.DateTime\"> <MetaDataKey>DateAdded</MetaDataKey> <MetaDataValues>%s</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>DocumentColor</MetaDataKey> <MetaDataValues>#FFFFFFFF</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>TOCKey</MetaDataKey> <MetaDataValues>Title</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>UpdatesReplaceOriginal</MetaDataKey> <MetaDataValues>True</MetaDataValues> </MetaDataEntry> <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Version</MetaDataKey> <MetaDataValues /> </MetaDataEntry> </MetaData>";
  
  @Override
  public Bitmap getThumbnail() {
    // Stays null when the handle is invalid, so callers must handle a null thumbnail.
    Bitmap b = null;
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      b = m_wrapper.getThumbnailAsBitmapThreadSafe(m_handle);  
    }
    
    return b;
  }
  
  @Override
  public void dispose() {
    // The order matters: the handle is closed while the Wrapper reference is still set, and is
    // then reset so guarded accessors stop reaching the Wrapper.
    if(m_wrapper!=null) {
      m_wrapper.closeBinderThreadSafe(m_handle);
      m_handle = INVALID_HANDLE;
      m_wrapper = null;
    }
  }
  
  /**
   * Opens the binder leaf on a given path and returns instance of BinderPackage.
   * 
   * @param wrapper Instance of wrapper.
   * @param filename File path to the binder leaf.
   * @return Instance of the binderPackage if the given path was valid. 
   */
  public static IBinderPackage open(Wrapper wrapper, String filename){
    IBinderPackage bp = null;
    // On failure the caller gets null, not an instance with an invalid handle.
    long handle = wrapper.openBinderThreadSafe(filename);
    if(handle == INVALID_HANDLE){
      Log.w(TAG, "Failed to open the binder package: " + filename);
    }else{
      bp = new BinderPackage(wrapper, handle, filename);
    }
    return bp;
  }
  
  @Override
  public boolean save() {
    // Save to a temporary file, then replace the original with it and reopen.
    boolean ret = false;

    // For example, "/x/b.abv" is written to "/x/b.abv.temp" and then moved over "/x/b.abv".
    String newBinderPath = m_filePath + ".temp";
    if (m_wrapper.saveAsThreadSafe(m_handle, newBinderPath)) {
      // Once the original has been deleted, this call has already closed the old handle and set
      // m_handle to INVALID_HANDLE. So after a failed rename or reopen, the instance stays closed
      // even though save returns false.
      long newHandle = updateBinderWithNewBinder(m_filePath, newBinderPath);
      if(newHandle != INVALID_HANDLE){
        m_handle = newHandle;
        ret = true;
        Log.i(TAG, String.format("Save and reopen binder ... done."));         
      }
    }
    return ret;
  }

  @Override
  public String getShareAsPath(int type, int tabIndex, String documentTitle, int pageIndex){
    String filePath = null;
    
    // Create a unique filename depending on what to share 
    switch (type) {
    case 0: // entire binder
      // The path must contain a '.'. Everything from the last dot onward is replaced, so
      // "/x/b.abv" gives "/x/b.pdf".
      filePath = m_filePath.substring(0, m_filePath.lastIndexOf(".")) + ".pdf";
      break;
      
    case 1: // tabs: filename includes tab index
      // For example, tabIndex 2 gives "/x/b_Tab2.pdf".
      filePath = m_filePath.substring(0, m_filePath.lastIndexOf(".")) + "_Tab" + tabIndex +".pdf";
      break;
    
    case 2: // document: filename includes the document title, a path separator in it as "_"
      // A null title becomes "null" through String.valueOf. With '/' as the separator, the title
      // "a/b" gives "/x/b_a_b.pdf".
      filePath = m_filePath.substring(0, m_filePath.lastIndexOf(".")) + "_" + String.valueOf(documentTitle).replace(File.separatorChar, '_') +".pdf";
      break;
      
    case 3: // current page: filename includes page number
    case 4: // current page: filename includes page number + previous pages
      // Types 3 and 4 map to the same file name, so both depend only on pageIndex.
      filePath = m_filePath.substring(0, m_filePath.lastIndexOf(".")) + "_Page" + pageIndex + ".pdf";
      break;
      
    default:
      Log.e(TAG, "Unsupported type for sharing.");
      break;
    }
    
    // For an unknown type this is null.
    return filePath;
  }
  
  @Override
  public String shareAsPDF(String sharePdfFile, int startDocIndex, int endDocIndex, int pageIndex)
  {
    String ret = null;
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      // Returns the path the caller passed in, only when the Wrapper reports success; otherwise it
      // returns null.
      if(m_wrapper.shareAsPDF(m_handle, sharePdfFile, startDocIndex, endDocIndex, pageIndex)){
        ret = sharePdfFile; 
      }  
    }
    return ret;
  }
  
  /**
   * Replaces the file at currentBinderPath with newBinderPath and returns a handle to the result,
   * or INVALID_HANDLE. The order is: check that the temp file exists, delete the original, close
   * the old handle, rename, reopen. If the delete fails, the old handle and m_handle are left
   * untouched and the temp file stays on disk.
   */
  private long updateBinderWithNewBinder(String currentBinderPath, String newBinderPath){
    long handle = INVALID_HANDLE;
    File currentBinder = new File(currentBinderPath);
    File newBinder = new File(newBinderPath);
    
    if(newBinder.exists()){
      if(currentBinder.delete()){
        m_wrapper.closeBinderThreadSafe(m_handle);
        m_handle = INVALID_HANDLE;
        // The original was deleted first, so the rename target is free.
        if(newBinder.renameTo(currentBinder)){
          // The leaf is reopened under the original path, so m_filePath stays valid.
          handle = m_wrapper.openBinderThreadSafe(currentBinderPath);
        }else {
          Log.e(TAG, String.format("Renaming %s to %s failed", newBinder.getAbsolutePath(), currentBinder.getAbsolutePath())); 
        }
      }else{
        Log.e(TAG, String.format("Deleting %s failed", currentBinder.getAbsolutePath())); 
      } 
    }else {
      Log.e(TAG, "Failed to create new binder: " + newBinderPath);  
    }
    
    return handle;
  }
  
  @Override
  public int getNumberOfDocuments(){
    int inum = 0;
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      inum = m_wrapper.getNumberOfDocumentsThreadSafe(m_handle); 
    }
    return inum;
  }
  
  @Override
  public String getMetadata(int docIndex){
    String metadata = null;
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      metadata = m_wrapper.getDocumentMetadataThreadSafe(m_handle, docIndex); 
    }
        
    return metadata;
  }
  
  @Override
  public int getPageCount(int docIndex){
    int pageCount = 0;
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      pageCount = m_wrapper.getPageCountThreadSafe(m_handle, docIndex);  
    }
    
    return pageCount;
  }
  
  @Override
  public void drawIntoBitmap(int packagePageNumber, Bitmap b, float left, float top, float width, float height, double scale){
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      m_wrapper.drawIntoBitmapThreadSafe(m_handle, packagePageNumber, b, left, top, width, height, scale);  
    }
  }
  
  @Override
  public void drawIntoBitmap(Bitmap b, int packagePageNumber){
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      m_wrapper.drawIntoBitmapThreadSafe(m_handle, packagePageNumber, b); 
    }
  }
  
  @Override
  public void deleteDocument(int docIndex){
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else if(!m_wrapper.deleteDocumentThreadSafe(m_handle, docIndex)){
      Log.e(TAG, String.format("DeleteDocument failed. "));
    }
  }
  
  @Override
  public String insertImagesAsDocument(List<String> files, int docIndex, int width, int height, String title){

    String guid = null;
    if(m_handle == INVALID_HANDLE){
      Log.e(TAG, "Invalid binder package handle.");
    } else {
      // A fresh GUID goes into the print ticket and is returned, so the caller can find the new
      // document by it.
      guid = UUID.randomUUID().toString();
      // Local time to the second, with no time-zone offset; the same pattern is read back by
      // Document.getDateAdded.
      String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date());
      String printTicket = getDefaultPrintTicket(guid, title, dateTime);
      
      if(!m_wrapper.insertImagesAsDocument(m_handle, files, docIndex, width, height, printTicket)){
        Log.e(TAG, String.format("InsertImageAsDocumentBefore failed. "));
        // The GUID is only returned when the Wrapper accepted the insert.
        guid = null;
      }
    }
    return guid;
  }
  
  /**
   * The arguments fill the template's %s slots in order: GUID, Title, DateAdded.
   */
  private String getDefaultPrintTicket(String guid, String title, String dateTime)
  {
    // The title is escaped, as it is XML text.
    return String.format(PrintTicketTemplate, guid, TextUtils.htmlEncode(title), dateTime);
  }
}
