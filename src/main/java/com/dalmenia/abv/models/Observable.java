package com.dalmenia.abv.models;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * General class which implements IObservable and notifies registered observers of property changes.
 */
public class Observable implements IObservable {
  
  private static final String TAG = "Observable<T>";

  private ArrayList<IPropertyChangedObserver> m_observers = new ArrayList<IPropertyChangedObserver>();
  
  @Override
  public void addObserver(IPropertyChangedObserver newObserver)
  {
    // Duplicates are allowed, so an observer added twice is notified twice.
    m_observers.add(newObserver);
  }

  @Override
  public void removeObserver(IPropertyChangedObserver observer)
  {
    if (!m_observers.contains(observer))
    {
      Logger.getLogger(TAG).warning("Attempted to remove observable was not observing.");
    }
    else
    {
      // This removes only one occurrence of the observer.
      m_observers.remove(observer);
    }
  }
  
  /**
   * Callback method that will be called when property value has changed (e.g. dateAdded).
   * 
   * @param propertyName Name of the property that was changed.
   * @param parameter Value of property that was changed.
   */
  protected void NotifyPropertyChanged(String propertyName, Object parameter)
  {
    // The loop walks a copy, so an observer may add or remove observers inside OnPropertyChanged;
    // those changes take effect from the next notification.
    for (IPropertyChangedObserver o : new ArrayList<IPropertyChangedObserver>(m_observers)){
      // Make sure we don't call event from inside our selves.
      if (o != this) {
         o.OnPropertyChanged(propertyName, parameter);
      }
    }
  }
}
