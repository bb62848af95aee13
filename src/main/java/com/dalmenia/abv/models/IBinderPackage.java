package com.dalmenia.abv.models;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Interface with general functions that can be implemented by binder leaf.
 * 
 * Each Binder is the main structure for many details (Tabs, Documents, ...)  and one binder is composed from multiple binder leafs (packages)
 */
public interface IBinderPackage extends IDisposable {

  /**
   * Get  the BinderPackage Thumbnail
   */
  public abstract Bitmap getThumbnail();

  /**
   * Save current binder to file.
   * 
   * @return True if binder was successfully saved.
   */
  public abstract boolean save();

  /**
   * Returns the local path where a file should be save to depending on what to share
   */
  public abstract String getShareAsPath(int type, int tabIndex, String documentTitle, int pageIndex);

  /**
   * We share the file that is written as PDF, if we successfully created the
   * file, otherwise null
   */
  public abstract String shareAsPDF(String sharePdfFile, int startDocIndex, int endDocIndex, int pageIndex);

  /**
   * Get total number of documents included into current binder leaf.
   */
  public abstract int getNumberOfDocuments();

  /**
   * Get metadata from the target document from the binder package.
   * 
   * @param docIndex
   */
  public abstract String getMetadata(int docIndex);

  /**
   * Get page count from the target document from the binder package.
   * 
   * @param docIndex
   */
  public abstract int getPageCount(int docIndex);

  /**
   * Draw the given page into given bitmap.
   * 
   * @param packagePageNumber page index in the package
   * @param bitmap the Bitmap data to write to
   */
  public abstract void drawIntoBitmap(int packagePageNumber, Bitmap bitmap, float left, float top, float width, float height, double scale);

  /**
   * Draw the given page into given bitmap.
   * 
   * @param bitmap the Bitmap data to write to
   * @param packagePageNumber page index in the package
   */
  public abstract void drawIntoBitmap(Bitmap bitmap, int packagePageNumber);

  /**
   * Deletes the given document from the binder package.
   * @param docIndex
   */
  public abstract void deleteDocument(int docIndex);

  /**
   * Inserts images as document before the given index.
   * 
   * @param filenames List of images.
   * @param docIndex Index where the new input document starts.
   * @param pageWidth Page width.
   * @param pageHeight Page height.
   * @param title Title of the newly added document.
   * @return GUID of the inserted document, or null on failure.
   */
  public abstract String insertImagesAsDocument(List<String> filenames, int docIndex, int pageWidth, int pageHeight, String title);
}
