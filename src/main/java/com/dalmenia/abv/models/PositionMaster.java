/*
 * Keeps the ordered position list for a binder, tracks the active position and tells its own
 * observers when that changes. PositionFactory builds the list. It is rebuilt when the orientation
 * changes or the binder reports a document added or removed; after those binder changes the active
 * position is moved to a matching entry of the new list. Navigation methods find positions by
 * index offset, by guid or by walking to tab markers. Two mapping methods translate an active
 * position between the portrait and landscape layouts.
 */
package com.dalmenia.abv.models;

import android.util.Log;

import java.util.ArrayList;

public class PositionMaster extends Observable implements IPositionMaster, IPropertyChangedObserver {

    private static final String TAG = "PositionMaster";
    public static final String ActivePosition = "PositionMaster.ActivePosition";
    private Binder m_binder;
    private ArrayList<IPosition> m_positions;
    private IPosition m_activePosition;
    private boolean m_isPortrait;


    public PositionMaster(Binder binder, boolean isPortrait) {
        m_binder = binder;
        m_binder.addObserver(this);
        updatePositionOnOrientation(isPortrait);
    }

    /**
     * Rebuilding resets the active position to the first entry, the binder start, without
     * notifying observers.
     */
    public void updatePositionOnOrientation(boolean isPortrait) {
        m_isPortrait = isPortrait;
        initPositions();
        m_activePosition = m_positions.get(0);
    }

    private void initPositions() {
        m_positions = PositionFactory.CreatePositions(m_binder, m_isPortrait);
        // A portrait binder with an empty TOC and no tabs yields only the binder start and fails
        // here; landscape always adds the cover end and TOC end, so it reaches three.
        if (m_positions.size() < 3)
            throw new IllegalStateException("Binder does not contain the minimum number of positions" +
                    " (Expected 3, but found " + m_positions.size() + ")");
    }

    @Override
    public IPosition getActivePosition() {
        return m_activePosition;
    }

    @Override
    public void setActivePosition(IPosition position) {
        // The list's own equal instance is stored, not the caller's object, so later index lookups
        // find it.
        IPosition pos = getExistingPosition(position);
        // An unknown position leaves the active one unchanged and sends no notification.
        if (pos == null) {
            String message = String.format("The position (%s - %d %s)," +
                            " was not found in the current positions list.",
                    position.getGuid(), position.getPageNumber(), position.getPositionType());

            Log.w(TAG, message);
            return;
        }

        m_activePosition = pos;
        OnActivePositionChanged();
    }

    protected void OnActivePositionChanged() {
        NotifyPropertyChanged(ActivePosition, getActivePosition());
    }

    private IPosition getExistingPosition(IPosition position) {
        for (IPosition existing : m_positions) {
            if (existing.equals(position)) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Returns the master's own list; a rebuild replaces it with a new list rather than changing
     * this one.
     */
    @Override
    public ArrayList<IPosition> getPositions() {
        return m_positions;
    }

    @Override
    public ArrayList<IPosition> getPositions(PositionSelector positionSelector) {
        ArrayList<IPosition> positions = new ArrayList<>();

        for (IPosition position : m_positions) {
            if (positionSelector.willSelect(position))
                positions.add(position);
        }
        return positions;
    }

    @Override
    public IPosition getPositionFromGuid(String guid) {
        for (IPosition position : m_positions) {
            if (position.getGuid().contentEquals(guid))
                return position;
        }

        Log.w(TAG, String.format("Position not found for Guid: %s", guid));
        return null;
    }

    @Override
    public IPosition getPreviousPositionFrom(IPosition position) {
        return getPositionFrom(position, -1);
    }

    @Override
    public IPosition getNextPositionFrom(IPosition position) {
        return getPositionFrom(position, 1);
    }

    private int getIndexForPosition(IPosition targetPosition) {
        for (int i = 0; i < m_positions.size(); i++) {
            IPosition position = m_positions.get(i);
            if (position.equals(targetPosition))
                return i;
        }

        Log.w(TAG, String.format("Couldn't find target position (%s) in position list.", targetPosition.getGuid()));
        return -1;
    }

    @Override
    public IPosition getPositionFrom(IPosition curPosition, int offset) {
        int index = getIndexForPosition(curPosition);
        if (index == -1)
            return null;

        if (index + offset >= 0 &&
                index + offset < m_positions.size())
            return m_positions.get(index + offset);
        else
            return null;
    }

    @Override
    public IPosition getTabStart(String tabGuid) {
        // In portrait, tabs after the first have no start marker, so the first match is the tab's
        // end marker and the walk below goes back to its first page. Example: with tab B holding
        // p1 and p2 after tab A's end, B's end steps back to p2, then p1, and stops because A's
        // end precedes p1.
        IPosition currentPosition = getPositionFromGuid(tabGuid);

        if (currentPosition.getPositionType() != PositionType.TabStart) {
            IPosition previousPosition = getPreviousPositionFrom(currentPosition);

            if (currentPosition.getPositionType() == PositionType.TabEnd &&
                    m_binder.isToc(previousPosition.getGuid())) {
                // A tab end directly after the TOC: keep the tab end instead of walking back.
            } else {
                while (previousPosition != null && previousPosition.getPositionType() != PositionType.TabEnd) {
                    currentPosition = previousPosition;
                    previousPosition = getPreviousPositionFrom(currentPosition);
                }
            }
        }

        return currentPosition;
    }

    @Override
    public IPosition getTabEnd(String tabGuid) {
        // Walks forward from the first position with the guid until a tab end and returns that
        // end.
        IPosition currentPosition = getPositionFromGuid(tabGuid);

        if (currentPosition.getPositionType() != PositionType.TabEnd) {
            IPosition nextPosition = getNextPositionFrom(currentPosition);
            while (nextPosition.getPositionType() != PositionType.TabEnd) {
                currentPosition = nextPosition;
                nextPosition = getNextPositionFrom(currentPosition);
            }

            currentPosition = nextPosition;
        }

        return currentPosition;
    }

    @Override
    public IPosition getNextPositionTypeFrom(IPosition searchFrom, PositionType positionType) {
        // The search starts after searchFrom, so a position never matches itself; reaching the end
        // of the list yields null.
        IPosition position = searchFrom;
        while (position != null) {
            position = getNextPositionFrom(position);
            if (position != null && position.getPositionType() == positionType) {
                return position;
            }
        }

        Log.w(TAG, String.format("Couldn't find a position of type %s from position: %s (%d)",
                positionType, searchFrom.getGuid(), searchFrom.getPageNumber()));
        return null;
    }

    @Override
    public IPosition getLandscapePositionFromActivePortrait(IPosition activePortraitPosition) {
        // Only document pages can move; every other type is returned unchanged, and so is a
        // left-side page.
        IPosition position = activePortraitPosition;

        switch (position.getPositionType()) {
            case Document:
                IPosition previousPosition = getPreviousPositionFrom(position);

                // Example: page 3 is right-side and page 2 before it is left-side, so page 3 maps
                // to page 2.
                if (position.isRightSide() && previousPosition.isRightSide()) {
                    // Both pages are right-side pages: keep the current position.
                } else if (position.isRightSide()
                        && previousPosition.getPositionType() != PositionType.TabEnd
                        && previousPosition.getPositionType() != PositionType.BinderStart){
                    // A right-side page is shown together with its left neighbour, unless that is a tab end or the binder start.
                    position = previousPosition;
                }
                break;
        }

        return position;
    }

    @Override
    public IPosition getPortraitPositionFromActiveLandscape(IPosition activeLandscapePosition) {
        IPosition portraitPosition;
        IPosition position = activeLandscapePosition;

        switch (position.getPositionType()) {
            case Document:
                // Example: page 3 preceded by page 2 maps to page 2, while page 1 preceded by a
                // tab start stays on page 1.
                portraitPosition = getPreviousPositionFrom(position);
                // Keep the previous position for a right-side page, unless it is a tab start, cover end or page filler.
                if (!(position.isRightSide() && portraitPosition.getPositionType() != PositionType.TabStart
                        && portraitPosition.getPositionType() != PositionType.BinderCoverEnd
                        && portraitPosition.getPositionType() != PositionType.PageFiller)) {
                    portraitPosition = position;
                }
                break;
            case TabStart:
            case BinderTocEnd:
            case BinderCoverEnd:
                // Start markers and the cover end map to the position after them.
                portraitPosition = getNextPositionFrom(position);
                break;
            case PageFiller:
                portraitPosition = getNextPositionFrom(position);
                // A filler directly before the TOC end also skips that marker and lands on the
                // position after it.
                if (portraitPosition.getPositionType() == PositionType.BinderTocEnd) {
                    portraitPosition = getNextPositionFrom(portraitPosition);
                }
                break;
            case TabEnd:
                // A tab end maps to the page before it when that is a document page, and otherwise
                // stays put.
                portraitPosition = getPreviousPositionFrom(position);
                if (portraitPosition.getPositionType() != PositionType.Document) {
                    portraitPosition = position;
                }
                break;
            default:
                portraitPosition = position;
        }

        return portraitPosition;
    }

    @Override
    public void OnPropertyChanged(String propertyName, Object value) {
        // The value is the guid of the affected document.
        String guid = (String) value;

        // The new document is found by its guid once the list is rebuilt, and becomes active at
        // its first page.
        if (propertyName == Binder.BinderDocumentAdded) {
            initPositions();
            IPosition position = getPositionFromGuid(guid);
            if (position != null) {
                setActivePosition(position);
            }
        } else if (propertyName == Binder.BinderDocumentRemoved) {
            // The replacement is chosen before the rebuild, because the removed document's
            // positions are gone from the new list. If the new list has no equal entry,
            // setActivePosition logs a warning and keeps the old active object.
            IPosition position;
            if (guid.equals(m_activePosition.getGuid())) {
                // If we removed the active page, then we want to move onto the next one.
                position = getNextPositionExcludingGuid(guid);
            } else {
                position = m_activePosition;
            }

            initPositions();
            setActivePosition(position);
        }
    }

    /**
     * Starts at the first position with the guid and steps past the run sharing it. Removing a
     * 3-page document returns whatever follows its last page, such as the tab end.
     */
    private IPosition getNextPositionExcludingGuid(String guidToExclude) {
        IPosition position = getPositionFromGuid(guidToExclude);

        while (position != null) {
            position = getNextPositionFrom(position);
            if (position != null && !position.getGuid().equals(guidToExclude)) {
                return position;
            }
        }
        Log.w(TAG, String.format("Couldn't find next position exlcuding guid %s.", guidToExclude));
        return null;
    }
}
