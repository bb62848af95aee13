package com.dalmenia.abv.interfaces;

/**
 * Implemented by the viewer activity, which resizes the page and the footer when the page zooms.
 * Both methods return the three heights {page, zoomed page, footer} to pass on the next call.
 */
public interface CurrentChangesListener {

	int[] onZoom(int pageHeight, int pageHeightZoom, int footerHeight);

	int[] notZoom(int pageHeight, int pageHeightZoom, int footerHeight);
}
