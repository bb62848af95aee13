/*
 * Turns a MetaData XML string into a key-to-value map once, at construction, and getString then
 * only looks keys up. Parse walks the pull-parser events: at each MetaDataKey start tag it takes
 * the key text, then skips to the next start tag. If that tag is MetaDataValues, it stores the
 * tag's text as the value. The KEY_ constants are the exact, case-sensitive key texts callers look
 * up.
 */
package com.dalmenia.abv.models;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Main Metadata structure that has all the data including MetaDataKeys and MetaDataValues.
 */
public class Metadata implements IMetadata {
  
  /**
   * A repeated key keeps its last value. An empty MetaDataValues element gives a null value, so
   * getString returns null for it, just as for a missing key.
   */
  private HashMap<String, String> m_dictionary = new HashMap<String, String>();
  private String m_meta;
  
  /**
   * Constructor for metadata model.
   * 
   * @param metadata XMLPullParse version of metadata.
   */
  public Metadata(String metadata){
    m_meta = metadata;
    Parse();
  }
  
  public static final String KEY_GUID = "GUID";
  public static final String KEY_DESCRIPTION = "Description";
  public static final String KEY_TITLE = "Title";
  public static final String KEY_DATE_ADDED = "DateAdded";
  public static final String KEY_DOC_COLOR = "DocumentColor";
  public static final String KEY_OBJECT_TYPE = "BinderObjectType";
  public static final String KEY_COVER_PAGE_TITLE = "CoverPageTitle";
  public static final String KEY_COVER_PAGE_COLOR = "CoverPageColor";
  public static final String KEY_COVER_COLOR = "CoverColor";
  public static final String KEY_TARGET_PAGE_WIDTH = "TargetPageWidth";
  public static final String KEY_TARGET_PAGE_HEIGHT = "TargetPageHeight";
  
  public static final String VALUE_OBJECT_TYPE_CONTAINER = "BinderContainer";
  public static final String VALUE_OBJECT_TYPE_CONTAINER_UNFILED = "BinderContainerUnfiled";
  public static final String VALUE_OBJECT_TYPE_FIXED_DOCUMENT = "BinderFixedDocument";
  
  @Override
  public String getString(String key){
    return m_dictionary.get(key);
  }
  
  private void Parse(){
    try{
      final String KEY_TAG = "MetaDataKey";
      final String VALUE_TAG = "MetaDataValues";
      
      XmlPullParser xpp = prepareXpp(m_meta);
      
      while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
        String key = "";
        String value = "";
        switch (xpp.getEventType()) {
        case XmlPullParser.START_TAG:
          String startTag = xpp.getName();
          if(startTag.equals(KEY_TAG)){
            xpp.next();
            key = xpp.getText();
            
            // Moves onto the key's end tag. The do-while then always advances at least once,
            // skipping whitespace text between tags.
            xpp.next();
            do {
              xpp.next();
            } while (xpp.getEventType() != XmlPullParser.START_TAG && xpp.getEventType() != XmlPullParser.END_DOCUMENT);
            
            // If the document ends right after a key, that key is not stored.
            if (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
              if (xpp.getName().equals(VALUE_TAG)) {
                xpp.next();
                value = xpp.getText();
              }
              else
              {
                // This marker string is stored as the value, so the key still appears in the
                // dictionary. The tag reached is read in the next round, as it may be a key.
                value = "ERROR (unexpected tag)";
                m_dictionary.put(key, value);
                continue;
              }
              m_dictionary.put(key, value);
            }
          }
          break;
        default:
          break;
        } 
        // Advances past the event just handled; the loop ends at END_DOCUMENT.
        xpp.next();
      }
    }catch (XmlPullParserException e) {
      // A malformed input stops parsing, but the pairs stored so far remain readable.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  XmlPullParser prepareXpp(String metadata) throws XmlPullParserException {
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    // Namespace awareness makes getName return local names, so "MetaDataKey" matches even under
    // the default namespace the metadata XML declares.
    factory.setNamespaceAware(true);
    XmlPullParser xpp = factory.newPullParser();
    xpp.setInput( new StringReader ( metadata ) );
    return xpp;
  }
}
