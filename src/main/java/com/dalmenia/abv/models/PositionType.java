/*
 * Kinds of position: binder and tab markers, document pages and fillers.
 */
package com.dalmenia.abv.models;

public enum PositionType {
    BinderStart,
    BinderCoverEnd,
    Document,
    PageFiller,
    BinderTocEnd,
    TabStart,
    TabEnd
}
