package com.dalmenia.abv.models;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface with general functions that can be implemented Binder.
 * 
 * Binder is the main structure for many details (Tabs, Documents, ...)
 */
public interface IBinder extends IObservable {
  
  /**
   * Current binder targeted page width value.
   * 
   * @return Targeted page width for current binder.
   */
  public abstract double getPageWidth();
  
  /**
   * Current binder targeted page height value.
   * 
   * @return Targeted page height for current binder.
   */
  public abstract double getPageHeight();
  
  /**
   * List of all the tabs from currently opened binder
   */
  public abstract ArrayList<ITab> getTabs();

  /**
   * Get tab from a given globally unique id.
   * 
   * @param tabGuid Tab GUID.
   * @return Instance of tab that tab GUID belongs to.
   */
  public abstract ITab getTabFromGuid(String tabGuid);

  /**
   * Get document from a given globally unique id.
   * 
   * @param docGuid Document GUID.
   * @return Instance of document that document GUID belongs to.
   */
  public abstract IDocument getDocumentFromGuid(String docGuid);

  /**
   * Check to see binder model has changed.
   * 
   * @return True if the current binder has changed.
   */
  public abstract boolean changed();

  /**
   * Get total number of pages that current binder have.
   * 
   * @param includeFillerPage Boolean value if filler pages should included in the count.
   * @return Number of the current total pages that current binder have.
   */
  public abstract int getTotalPages(boolean includeFillerPage);

  /**
   * Get the page position where the given document starts.
   *  
   * @param doc Document 
   * @return Page position where the given document starts. 
   */
  public abstract int getStartPageCount(IDocument doc);

  /**
   * Get document cover page.
   */
  public abstract IDocument getCover();

  /**
   * Get instance of TOC from current binder.
   * 
   * @return Instace of TOC for current binder.
   */
  public abstract IDocument getTOC();

  /**
   * Check if the given guid is pointing to the currently open TOC.
   */
  public abstract boolean isToc(String guid);

  /**
   * Append list of images to current open binder.
   * 
   * @param currentPageGuid Guid of the tab, or of a page in it, that the images are appended to.
   * @param imagePaths List of file names (images) to be inserted into binder.
   * @param title Title of the new document.
   * @return True if current operation of adding images to binder was successful. 
   */
  public abstract boolean appendImagesToCurrentTab(String currentPageGuid, List<String> imagePaths, String title);

  /**
   * Deletes one document from current binder.
   * 
   * @param doc Document that should be deleted from current binder.
   */
  public abstract void deleteDocument(IDocument doc);

  /**
   * Save current binder to file.
   * 
   * @return True if binder was successfully saved.
   */
  public abstract boolean save();

  /**
   * We return the path to the file if we successfully 
   * created the file, otherwise null
   */
  public abstract String shareAsPDF(IPosition position, int shareType);

  /**
   * Draw the given page into given bitmap.
   * 
   * @param position Page position in current binder that needs to be drawn into bitmap buffer.
   * @param bitmap Bitmap.
   * @param documentLeft Left edge of the area to draw, in page units.
   * @param documentTop Top edge of the area to draw, in page units.
   * @param documentWidth Width of the area to draw.
   * @param documentHeight Height of the area to draw.
   * @param zoomLevel Scale passed on to the binder package.
   */
  public abstract void drawIntoBitmap(IPosition position, 
                                      Bitmap bitmap, 
                                      float documentLeft, 
                                      float documentTop, 
                                      float documentWidth, 
                                      float documentHeight, 
                                      double zoomLevel);

  /**
   * Draw the given page into given bitmap.
   * 
   * @param position Page position in current binder that needs to be drawn into bitmap buffer.
   * @param bitmap Bitmap.
   */
  public abstract void drawIntoBitmap(IPosition position, Bitmap bitmap);
  
}
