package com.dalmenia.abv.models;

import java.util.ArrayList;

/**
 * Interface that needs to be implemented by Tab models.
 */
public interface ITab {
  
  
  /**
   * Tab color value.
   * 
   * @return Tab color set by user
   */
  public abstract int getColor();

  /**
   * Get tab title.
   * 
   * @return Tab title
   */
  public abstract String getTitle();

  /**
   * Get tab GUID.
   * 
   * @return Tab GUID
   */
  public abstract String getGuid();

  /**
   * Public list of documents that are holded by current tab.
   * 
   * @return List of documents from current tab.
   */
  public abstract ArrayList<IDocument> getDocuments();

  /**
   * Method that will add newly added document to tab. List of tabs needs to be updated. 
   * 
   * @param doc Document that needs to be added to tab.
   */
  public abstract void addDocument(IDocument doc);

}
