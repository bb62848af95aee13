package com.dalmenia.abv.models;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Document class is Binder model of one document that follows the IDocument implementation.
 * 
 * One document may contain one ore more pages.
 */
public class Document implements IDocument {
  
  private static final String TAG = "Document";
  
  private String m_formattedDateAdded;
  
  private String m_dateAdded;    /**< Date that document was added to binder. */
  private String m_title;        /**< Document title. */
  private String m_color;        /**< Document color. */
  private int m_pageCount;     /**< Document page count value. */
  private String m_guid;
  private String m_description;
  
  @Override
  public boolean equals(Object o)
  {
    // Equality depends only on the GUID. Two documents whose GUIDs are both null compare equal.
    boolean retval = o instanceof Document;

    if (retval == true)
    {
      if (o == this)
      {
        retval = true;
      }
      else 
      {
        Document rhs = (Document)o;
        retval = m_guid == null ? rhs.getGuid() == null : m_guid.equals(rhs.getGuid());
      }
    }

    return retval;       
  }
  
  @Override
  public String getGuid()
  {
    return m_guid;
  }
  
  @Override
  public int getPageCount()
  {
    return m_pageCount;
  }
  
  @Override
  public int getColor()
  {
    // Blue is used only when m_color cannot be parsed. A missing color was already replaced with
    // white in the constructor.
    int retval = Color.BLUE;
    try
    {
      retval = Color.parseColor(m_color);
    }
    catch (IllegalArgumentException ex)
    {
      Log.w(TAG, String.format("Couldn't parse color (%s) for document.", m_color));
    }
    return retval;
  }
  
  @Override
  public String getTitle()
  {
    return m_title;
  }
  
  @Override
  public boolean hasFiller()
  {
    // True for an odd page count, for example 3 pages gives true and 4 gives false.
    return (getPageCount() & 0x1) == 0x1;
  }
  
  @Override
  public String getDateAdded(Context context)
  {
    // The result is cached, so the Context of the first call fixes the format. If parsing fails,
    // the raw string is cached and returned. A null m_dateAdded returns null every time.
    if (m_formattedDateAdded == null && m_dateAdded != null)
    {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
          Locale.getDefault());
      
      try
      {
        Date date = sdf.parse(m_dateAdded);
        m_formattedDateAdded = DateUtils.formatDateTime(context,
            date.getTime(),
            DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_NUMERIC_DATE);
      }
      catch (ParseException e)
      {
        m_formattedDateAdded = m_dateAdded;
      }
      
    }

    return m_formattedDateAdded;
  }
  
  
  /**
   * Document constructor
   * 
   * @param metadata MetaData that is configurable on side of end user.
   * @param pageCount Number that represents how many pages the current document have.
   */
  public Document(IMetadata metadata, int pageCount) {
    m_pageCount = pageCount;
    m_guid = metadata.getString(Metadata.KEY_GUID);
    m_title = metadata.getString(Metadata.KEY_TITLE);
    m_description = metadata.getString(Metadata.KEY_DESCRIPTION);
    m_dateAdded = metadata.getString(Metadata.KEY_DATE_ADDED);
    m_color = metadata.getString(Metadata.KEY_COVER_COLOR);
    
    // A missing color defaults to white, so getColor falls back to blue only for malformed values.
    if (m_color == null) {
      m_color = "#FFFFFF";
    }
  }
  
  /**
   * Gives additional description that can be specified by the end users.
   * 
   * @return String that represents document additional description.
   */
  public String getDescription() {
    return m_description;
  }
}
