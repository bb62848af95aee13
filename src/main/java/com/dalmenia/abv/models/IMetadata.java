package com.dalmenia.abv.models;

/**
 * General interface that should be implemented by Metadata model.
 * 
 * Metadata is basically main structure that is used for saving each setting value such as Tab title, Tab color, Document color, Document Title....
 */
public interface IMetadata
{
  
  /**
   * Get from metadata string value for a given key.
   * 
   * @param metadataKey Key for which the metadata value needs to be returned.
   * @return String value of a given metadataKey.
   */
  public abstract String getString(String metadataKey);

}
