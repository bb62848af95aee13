/*
 * Holds one slot in a binder's ordered sequence of views: a type, the guid of its item and a page
 * number. Equality depends on the type: binder markers match on type alone, tab markers also on
 * guid, and pages on guid and page number. The side helpers place a slot on the left or right of a
 * spread. The bundle methods store and rebuild a position under three keys.
 */
package com.dalmenia.abv.models;

import android.os.Bundle;
import android.util.Log;

public class Position implements IPosition {

    private static final String TAG = "Position";
    /**
     * The three keys are written by saveToBundle and read by FromBundle, so both must use the same
     * keys.
     */
    private static final String BundleGuid = "PositionMaster.Guid";
    private static final String BundlePageNumber = "PositionMaster.PageNumber";
    private static final String BundlePositionType = "PositionMaster.PositionType";

    /**
     * The binder start needs no guid, since equality for that type compares the type only.
     */
    public static final IPosition CoverClosed
            = new Position(PositionType.BinderStart, null);

    /**
     * Reads back what saveToBundle wrote. It returns null when the type is absent. A missing page
     * number reads as 0, and the closed cover has no guid.
     */
    public static IPosition FromBundle(Bundle bundle) {
        int pageNumber = bundle.getInt(BundlePageNumber);
        String guid = bundle.getString(BundleGuid);
        PositionType positionType = (PositionType)bundle.getSerializable(BundlePositionType);

        if (positionType == null)
            return null;

        return new Position(positionType, guid, pageNumber);
    }

    private int m_pageNumber;
    private String m_guid;
    private PositionType m_positionType;
    /**
     * Positions built without a page number start on page 1.
     */
    public Position(PositionType positionType, String guid) {
        m_positionType = positionType;
        m_guid = guid;
        m_pageNumber = 1;
    }

    public Position (PositionType positionType, String guid, int pageNumber) {
        m_positionType = positionType;
        m_guid = guid;
        m_pageNumber = pageNumber;
    }

    /**
     * The same instance is equal at once; otherwise the other object's type picks what is
     * compared.
     */
    @Override
    public boolean equals(Object objToCompare) {
        boolean equal = true;

        if ((objToCompare instanceof Position) == false) {
            equal = false;
        } else if (objToCompare != this) {
            Position position = (Position) objToCompare;

            switch (position.getPositionType()) {
                case BinderCoverEnd:
                case BinderStart:
                case BinderTocEnd:
                    if (m_positionType != position.getPositionType())
                        equal = false;
                    break;
                case TabStart:
                case TabEnd:
                    if (m_positionType != position.getPositionType())
                        equal = false;
                    else if (!m_guid.contentEquals(position.getGuid()))
                        equal = false;
                    break;
                // Example: page 2 and page 3 of one document are not equal here.
                case Document:
                case PageFiller:
                    if (m_positionType != position.getPositionType())
                        equal = false;
                    else if (!(m_guid.contentEquals(position.getGuid())))
                        equal = false;
                    else if (m_pageNumber != position.getPageNumber())
                        equal = false;
                    break;
                default:
                    equal = false;
                    Log.w(TAG, "Couldn't compare position - unknown position type.");
            }
        }

        return equal;
    }

    /**
     * Equal positions have the same type, so the type alone is a hash that agrees with equals.
     */
    @Override
    public int hashCode() {
        return m_positionType.hashCode();
    }

    @Override
    public String getGuid() {
        return m_guid;
    }

    @Override
    public int getPageNumber() {
        return m_pageNumber;
    }

    @Override
    public PositionType getPositionType() {
        return m_positionType;
    }

    /**
     * Cover end, tab starts and fillers sit on the left of a spread; tab ends and the TOC end sit
     * on the right.
     */
    @Override
    public boolean isLeftSide() {
        boolean isLeft = true;
        switch (m_positionType) {
            case BinderCoverEnd:
            case TabStart:
            case PageFiller:
                isLeft = true;
                break;
            case TabEnd:
            case BinderTocEnd:
                isLeft = false;
                break;
            case Document:
                // Documents alternate by page number: even pages are left and odd pages right, so
                // page 1 is right and page 2 is left.
                isLeft = ((m_pageNumber & 1) == 0);
                break;
            // The binder start is not listed, so it lands here and reports the right side with a
            // warning.
            default:
                isLeft = false;
                Log.w(TAG, "Unknown type found.");
        }

        return isLeft;
    }

    @Override
    public boolean isRightSide() {
        return !isLeftSide();
    }

    /**
     * Only document pages and fillers have content to draw; markers do not.
     */
    @Override
    public boolean isRenderablePage() {
        return m_positionType == PositionType.Document || m_positionType == PositionType.PageFiller;
    }

    /**
     * A null guid, as on the closed cover, is stored as null and reads back as null.
     */
    @Override
    public void saveToBundle(Bundle bundle) {
        bundle.putString(BundleGuid, m_guid);
        bundle.putInt(BundlePageNumber, m_pageNumber);
        bundle.putSerializable(BundlePositionType, m_positionType);
    }
}
