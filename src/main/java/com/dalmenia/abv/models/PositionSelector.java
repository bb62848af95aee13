/*
 * Filter that the position master's getPositions applies to each position.
 */
package com.dalmenia.abv.models;

public interface PositionSelector {

    boolean willSelect(IPosition position);
}
