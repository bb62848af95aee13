package com.dalmenia.abv.interfaces;

/**
 * Implemented by the activities that can open the other windows: a binder in the viewer, or the
 * binder library.
 */
public interface OnOpenWindowInterface
{
	void openBinder(String binderPath);

	void openBinderList();
}
