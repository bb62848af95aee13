/*
 * Pairs a position with the document or tab it belongs to and captures a color at construction.
 * The color comes from the document whenever one is passed, even alongside a tab, and from the tab
 * only in the tab-only constructor.
 */
package com.dalmenia.abv.views.seekbar;

import com.dalmenia.abv.models.IDocument;
import com.dalmenia.abv.models.IPosition;
import com.dalmenia.abv.models.ITab;

public class ProgressItem {
	
	private ITab m_tab =  null;
	private IDocument m_document =  null;
	
	private IPosition m_position;
	private int m_color;
	
	public ProgressItem(IPosition position, IDocument document) {
		
		m_position = position;
		m_document = document;
		m_color = m_document.getColor();
	}
	
	public ProgressItem(IPosition position, ITab tab) {
		
		m_position = position;
		m_tab = tab;
		m_color = m_tab.getColor();
	}
	
	public ProgressItem(IPosition position, ITab tab, IDocument document) {
		
		m_position = position;
		m_document = document;
		m_tab = tab;
		m_color = m_document.getColor();
	}
	
	public IDocument getDocument() {
		return m_document;
	}
	
	public ITab getTab() {
		return m_tab;
	}
	
	public IPosition getPosition() {
		return m_position;
	}
	
	public int getColor() {
		return m_color;
	}
}
