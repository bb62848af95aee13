package com.dalmenia.abv.models;

import android.os.Bundle;

/**
 * General interface that should be implemented by current page position on currently loaded binder.
 * 
 * Page position maps to a position on the book spread.
 */
public interface IPosition 
{

  /**
   * Get sender position type. 
   */
  public abstract PositionType getPositionType();

  /**
   * Get total number of pages.
   */
  public abstract int getPageNumber();

  /**
   * Get GUID for the sender page position.
   */
  public abstract String getGuid();

  /**
   * Checks if opened binder book is in landscape or portrait mode.
   */
  public abstract boolean isLeftSide();

  /**
   * Boolean value that check if current right side page 
   * can be rendered or not.
   */
  public abstract boolean isRightSide();

  /**
   * Returns true if the page has content
   * and should be rendered. False if the page
   * is just intended as whitespace
   * (e.g. back-to-back covers)
   */
  public abstract boolean isRenderablePage();

  /**
   * Writes this position's state into the given Bundle.
   */
  public abstract void saveToBundle(Bundle savedInstanceState);

}
