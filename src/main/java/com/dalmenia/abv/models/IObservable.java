package com.dalmenia.abv.models;

/**
 * General interface implemented by all the classes that can hold a reference to listener callbacks.
 */
public interface IObservable {
  /**
   * Adding observer for every property that is listening for event call on property change.
   * 
   * @param observer Instance of IPropertyChangedObserver that needs to be added to the list of observers.
   */
  public abstract void addObserver(IPropertyChangedObserver observer);
  
  /**
   * Removing observer for one of the properties that was listening for event call on changing its value.
   * 
   * @param observer Instance of IPropertyChangedObserver that needs to be removed from the list of observers.
   */
  public abstract void removeObserver(IPropertyChangedObserver observer);
}
