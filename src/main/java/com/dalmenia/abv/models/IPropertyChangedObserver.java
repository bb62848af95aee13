package com.dalmenia.abv.models;

/**
 * General interface that is implemented by classes holding a reference to property callback change.
 */
public interface IPropertyChangedObserver {
  
  /**
   * Method that is called when the property has changed it's value.
   * 
   * @param name Property that needs to be monitored (listened) for value changes.
   * @param value Property that has changed the value.
   */
  public abstract void OnPropertyChanged(String name, Object value);

}
