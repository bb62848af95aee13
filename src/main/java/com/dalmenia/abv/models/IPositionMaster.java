package com.dalmenia.abv.models;

import java.util.ArrayList;

/**
 * Holds the binder's page positions and the active one. Because it extends IObservable, observers
 * can register for changes.
 */
public interface IPositionMaster extends IObservable
{

  public abstract IPosition getActivePosition();

  public abstract void setActivePosition(IPosition activePosition);

  public abstract ArrayList<IPosition> getPositions();

  public abstract ArrayList<IPosition> getPositions(PositionSelector positionSelector);

  /**
   * Returns the position pageOffset steps away from startingPosition.
   */
  public abstract IPosition getPositionFrom(IPosition startingPosition,
      int pageOffset);

  public abstract IPosition getNextPositionFrom(IPosition startingPosition);

  public abstract IPosition getPreviousPositionFrom(IPosition startingPosition);

  public abstract IPosition getTabStart(String tabGuid);

  public abstract IPosition getTabEnd(String tabGuid);

  public abstract IPosition getNextPositionTypeFrom(IPosition startingPosition,
      PositionType positionType);
  
  /**
   * If the active position is in spreadpreview mode,
   * and an even page is active (i.e. left page),
   * the active position is replaced by its
   * corresponding landscape position.
   * In any other case,
   * the same position is returned.
   */
  public abstract IPosition getLandscapePositionFromActivePortrait(IPosition current);
  
  /**
   * If the active position is in spread preview mode, and
   * the parameter is in landscape mode, the parameter
   * is replaced by its corresponding active portrait position.
   * In any other case, 
   * the same position, passed as parameter, is returned.
   * 
   * @param current
   */
  public abstract IPosition getPortraitPositionFromActiveLandscape(IPosition current);
  
  /**
   * Get the first page position from the given guid. If the book is opened in
   * landscape mode, then the left position on the spread is returned. 
   * 
   * e.g.
   * If the book spread cover page is selected in the nav panel, in spread mode 
   * this position would be into the landscape mode and would return just the left side.
   * 
   * @param guid
   */
  public abstract IPosition getPositionFromGuid(String guid);

}
