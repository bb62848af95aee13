/*
 * Flattens a binder into the ordered list of positions a reader steps through: the cover, the TOC
 * pages, then each tab with its documents' pages and an end marker. Landscape adds the cover end
 * and TOC end markers, a start marker for every tab and a filler after any document with an odd
 * page count. Portrait gives a start marker only to the first tab, and only when that tab has
 * documents.
 */
package com.dalmenia.abv.models;

import java.util.ArrayList;

public class PositionFactory {

    /**
     * Example: in landscape a 3-page TOC and one tab holding a 2-page document give BinderStart,
     * BinderCoverEnd, TOC pages 1 to 3, filler page 4, BinderTocEnd, TabStart, pages 1 and 2,
     * TabEnd.
     */
    public static ArrayList<IPosition> CreatePositions(IBinder binder, boolean isPortrait) {
        ArrayList<IPosition> positionList = new ArrayList<>();

        positionList.add(new Position(PositionType.BinderStart, binder.getCover().getGuid()));
        if (isPortrait == false)
            positionList.add(new Position(PositionType.BinderCoverEnd, binder.getCover().getGuid()));

        addPagePositions(positionList, binder.getTOC(), isPortrait);

        if (isPortrait == false)
            positionList.add(new Position(PositionType.BinderTocEnd, binder.getTOC().getGuid()));

        for (int i = 0; i < binder.getTabs().size(); i++) {
            ITab tab = binder.getTabs().get(i);
            addTabAndDocumentPositionsInOrder(positionList, tab, i, isPortrait);
        }

        return positionList;
    }

    private static void addTabAndDocumentPositionsInOrder(ArrayList<IPosition> positionList, ITab tab, int tabIndex, boolean isPortrait) {
        if (isPortrait == true) {
            // In portrait only the first tab gets a start position, and only when it has documents.
            if (tab.getDocuments().size() > 0 && tabIndex == 0)
                positionList.add(new Position(PositionType.TabStart, tab.getGuid()));
        } else {
            positionList.add(new Position(PositionType.TabStart, tab.getGuid()));
        }

        for (IDocument doc : tab.getDocuments())
            addPagePositions(positionList, doc, isPortrait);

        // Every tab ends with its end marker in both orientations.
        positionList.add(new Position(PositionType.TabEnd, tab.getGuid()));
    }

    private static void addPagePositions(ArrayList<IPosition> positionList, IDocument document, boolean isPortrait) {
        int pageCount = document.getPageCount();

        for (int i = 0; i < pageCount; i++) {
            positionList.add(new Position(PositionType.Document, document.getGuid(), i + 1));
        }

        // The filler takes the next page number, so a 3-page document gets filler page 4 and an
        // even count; an empty document gets none.
        if (isPortrait == false && isOddPageCount(pageCount)) {
            positionList.add(new Position(PositionType.PageFiller, document.getGuid(), pageCount + 1));
        }
    }

    private static boolean isOddPageCount(int pageCount) {
        return ((pageCount & 1) == 1);
    }
}
