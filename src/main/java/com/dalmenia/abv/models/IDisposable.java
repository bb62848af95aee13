package com.dalmenia.abv.models;

/**
 * Interface that should be implemented by all the models that has a method of disposing itself.
 */
public interface IDisposable {
  
    /**
     * Method that will free all currently used resources.
     */
    void dispose();
}
