/*
 * Holds a tab's guid, title, description and colour read from metadata, plus the documents added
 * to it in order. The colour stays a string and is parsed when asked for.
 */
package com.dalmenia.abv.models;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;

public class Tab implements ITab {

    private static final String TAG = "Tab";
    private String m_title;
    private String m_description;
    private String m_color;
    private String m_guid;
    /**
     * Documents keep the order in which addDocument was called, which is the order their pages are
     * laid out in.
     */
    private ArrayList<IDocument> m_docs = new ArrayList<IDocument>();

    public Tab(IMetadata metadata) {
        m_guid = metadata.getString(Metadata.KEY_GUID);
        m_title = metadata.getString(Metadata.KEY_COVER_PAGE_TITLE);
        m_description = metadata.getString(Metadata.KEY_DESCRIPTION);
        m_color = metadata.getString(Metadata.KEY_COVER_PAGE_COLOR);
    }

    @Override
    public String getGuid() {
        return m_guid;
    }

    @Override
    public String getTitle() {
        return m_title;
    }
    
    public String getDescription() {
        return m_description;
    }

    @Override
    public void addDocument(IDocument doc) {
        m_docs.add(doc);
    }

    /**
     * Returns the tab's own list, so changes made through it affect the tab.
     */
    @Override
    public ArrayList<IDocument> getDocuments() {
        return m_docs;
    }

    /**
     * The colour string is parsed on every call. A value that cannot be parsed, or none, logs a
     * warning and falls back to blue.
     */
    @Override
    public int getColor() {
        int color;
        try {
            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a named colour.
            color = Color.parseColor(m_color);
        } catch (IllegalArgumentException | NullPointerException | IndexOutOfBoundsException e) {
            Log.w(TAG, String.format("Couldn't parse color (%s) for document.", m_color));
            color = Color.BLUE;
        }
        return color;
    }
}
