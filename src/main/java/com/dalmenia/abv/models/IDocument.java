package com.dalmenia.abv.models;

import android.content.Context;

/**
 * Interface that should be implemented by Document models.
 */
public interface IDocument {
  
  /**
   * Get document GUID number.
   * 
   * @return Document GUID.
   */
  public abstract String getGuid();

  
  /**
   * Get page count value from Document
   * 
   * @return Document page count value
   */
  public abstract int getPageCount();

  /**
   * Document color value that is specified by the end user. 
   * 
   * @return Document color value.
   */
  public abstract int getColor();

  /**
   * Get document title.
   * 
   * @return Document title.
   */
  public abstract String getTitle();

  /**
   * Boolean value from document object.
   * 
   * @return Boolean if the document has filler pages.
   */
  public abstract boolean hasFiller();
  
  /**
   * Date when the document was added to the binder
   * @param context Current activity context
   * @return The date when the document was added to the binder
   */
  public abstract String getDateAdded(Context context);
  
}
