/*
 * Opens a sample binder through the app state and checks the position list it yields in portrait
 * and landscape, stepping by offset or by type, tab start and end lookups, mapping a place between
 * the two orientations, and Position equality. Every test opens a binder through open(), which
 * closes any earlier state first, so one test can reopen a different binder. After
 * updateAppState(false) the tests keep using the master they already hold and expect it to answer
 * in landscape. describe turns positions into "type guid page" strings so whole lists compare
 * against the constants.
 */
package com.dalmenia.abv.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.TestBinders;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The position list of the sample binder in both orientations and the moves through it. */
@RunWith(RobolectricTestRunner.class)
public class PositionMasterTest {

	/**
	 * Portrait has no cover end, TOC end or fillers, and Beta has no TabStart, giving 11
	 * positions.
	 */
	private static final List<String> PORTRAIT = Arrays.asList(
			"BinderStart guid-cover 1", "Document guid-toc 1", "TabStart guid-tab-Alpha 1",
			"Document guid-doc-One 1", "Document guid-doc-One 2", "Document guid-doc-One 3",
			"Document guid-doc-Two 1", "Document guid-doc-Two 2", "TabEnd guid-tab-Alpha 1",
			"Document guid-doc-Three 1", "TabEnd guid-tab-Beta 1");

	/**
	 * Landscape adds the cover end, TOC end, Beta's TabStart and fillers that pad the TOC to 2
	 * pages, One to 4 and Three to 2, giving 17 positions: the closed cover, then 8 spreads.
	 */
	private static final List<String> LANDSCAPE = Arrays.asList(
			"BinderStart guid-cover 1", "BinderCoverEnd guid-cover 1",
			"Document guid-toc 1", "PageFiller guid-toc 2", "BinderTocEnd guid-toc 1",
			"TabStart guid-tab-Alpha 1", "Document guid-doc-One 1", "Document guid-doc-One 2",
			"Document guid-doc-One 3", "PageFiller guid-doc-One 4", "Document guid-doc-Two 1",
			"Document guid-doc-Two 2", "TabEnd guid-tab-Alpha 1",
			"TabStart guid-tab-Beta 1", "Document guid-doc-Three 1", "PageFiller guid-doc-Three 2",
			"TabEnd guid-tab-Beta 1");

	/**
	 * Binder directory, emptied before each test so only the binders the test writes are present.
	 */
	private File m_dir;

	@Before
	public void setUp() throws Exception {
		m_dir = new File(AppUtil.BinderDirectoryPath);
		FileUtils.deleteDirectory(m_dir);
	}

	@After
	public void tearDown() {
		GlobalApp.getInstance().closeAppState();
	}

	private static IPositionMaster open(File binder, boolean isPortrait) throws Exception {
		// Closing first lets a test replace the sample with another binder, as findsTabStartAndEnd
		// does.
		GlobalApp.getInstance().closeAppState();
		GlobalApp.getInstance().initializeAppState(binder.getPath(), isPortrait);
		return GlobalApp.getInstance().getAppState().getPositionMaster();
	}

	private IPositionMaster openSample(boolean isPortrait) throws Exception {
		return open(TestBinders.sample(new File(m_dir, "Sample.bdrx")), isPortrait);
	}

	private static String describe(IPosition position) {
		return position.getPositionType() + " " + position.getGuid() + " " + position.getPageNumber();
	}

	private static List<String> describe(List<IPosition> positions) {
		List<String> result = new ArrayList<>();
		for (IPosition position : positions) {
			result.add(describe(position));
		}
		return result;
	}

	@Test
	public void positionsInPortraitAndLandscape() throws Exception {
		IPositionMaster positions = openSample(true);
		assertEquals(PORTRAIT, describe(positions.getPositions()));

		GlobalApp.getInstance().updateAppState(false);
		List<IPosition> landscape = positions.getPositions();
		assertEquals(LANDSCAPE, describe(landscape));
		// Switching orientation resets the active position to the list's own BinderStart instance,
		// index 0.
		assertSame(landscape.get(0), positions.getActivePosition());
		// After the closed cover every spread is a left page followed by a right page.
		for (int i = 1; i < landscape.size(); i += 2) {
			// With 17 entries i runs 1, 3, ..., 15, so the last pair read is 15 and 16; the loop
			// relies on the list's odd length.
			assertTrue(describe(landscape.get(i)), landscape.get(i).isLeftSide());
			assertTrue(describe(landscape.get(i + 1)), landscape.get(i + 1).isRightSide());
		}
	}

	@Test
	public void movesThroughPositions() throws Exception {
		IPositionMaster positions = openSample(true);
		List<IPosition> list = positions.getPositions();
		List<String> events = new ArrayList<>();
		// Each notification is recorded as its name plus the described position, so the value must
		// be an IPosition.
		positions.addObserver((name, value) -> events.add(name + " " + describe((IPosition) value)));

		// Index 2 (TabStart Alpha) plus 3 is index 5, One page 3.
		assertSame(list.get(5), positions.getPositionFrom(list.get(2), 3));
		// A new Position equal to Two page 1 (index 6) is found by equality; 6 - 2 = 4 returns One
		// page 2.
		assertSame(list.get(4), positions.getPositionFrom(new Position(PositionType.Document, "guid-doc-Two", 1), -2));
		assertNull(positions.getPositionFrom(list.get(0), -1));
		assertNull(positions.getPositionFrom(list.get(10), 1));
		// One has only 3 pages, so page 9 is not in the list and yields null even with offset 0.
		assertNull(positions.getPositionFrom(new Position(PositionType.Document, "guid-doc-One", 9), 0));

		positions.setActivePosition(new Position(PositionType.Document, "guid-doc-Two", 2));
		// The master keeps its own list instance, not the Position passed in.
		assertSame(list.get(7), positions.getActivePosition());
		// A filler exists only in landscape.
		positions.setActivePosition(new Position(PositionType.PageFiller, "guid-doc-One", 4));
		assertSame(list.get(7), positions.getActivePosition());
		// Only the first call notified; the rejected filler left the active position and observers
		// untouched.
		assertEquals(Arrays.asList("PositionMaster.ActivePosition Document guid-doc-Two 2"), events);

		assertSame(list.get(8), positions.getNextPositionTypeFrom(list.get(0), PositionType.TabEnd));
		// The search starts after the given position: from the Alpha end at index 8 it finds
		// Beta's end at 10.
		assertSame(list.get(10), positions.getNextPositionTypeFrom(list.get(8), PositionType.TabEnd));
		assertNull(positions.getNextPositionTypeFrom(list.get(10), PositionType.TabEnd));
		// From One page 1 (index 3) the next Document is index 4, not the starting position
		// itself.
		assertSame(list.get(4), positions.getNextPositionTypeFrom(list.get(3), PositionType.Document));
	}

	@Test
	public void findsTabStartAndEnd() throws Exception {
		IPositionMaster positions = openSample(true);
		// Only the first tab has a tab start in portrait: Beta starts after Alpha's end.
		assertEquals("Document guid-doc-Three 1", describe(positions.getTabStart("guid-tab-Beta")));
		assertEquals("TabEnd guid-tab-Alpha 1", describe(positions.getTabEnd("guid-tab-Alpha")));
		assertEquals("TabEnd guid-tab-Beta 1", describe(positions.getTabEnd("guid-tab-Beta")));

		GlobalApp.getInstance().updateAppState(false);
		// In landscape Beta has its own TabStart, at index 13.
		assertEquals("TabStart guid-tab-Beta 1", describe(positions.getTabStart("guid-tab-Beta")));

		// An empty first tab has no tab start in portrait: its end, right after the TOC, is its start.
		File empty = TestBinders.create("Empty").tab("Alpha", "#FFCC0000").tab("Beta", "#FF00AA00").doc("Three", 1)
				.write(new File(m_dir, "Empty.bdrx"));
		positions = open(empty, true);
		assertEquals("TabEnd guid-tab-Alpha 1", describe(positions.getTabStart("guid-tab-Alpha")));
	}

	@Test
	public void mapsPlaceBetweenPortraitAndLandscape() throws Exception {
		IPositionMaster positions = openSample(true);
		List<IPosition> mapped = new ArrayList<>();
		for (IPosition position : positions.getPositions()) {
			// For example, portrait One page 1 is landscape index 6, a right side whose partner at
			// index 5 is TabStart Alpha, so it maps there; One page 3 (index 8) steps back to One
			// page 2 (index 7).
			mapped.add(positions.getLandscapePositionFromActivePortrait(position));
		}
		// A right-side page steps back to its left partner, unless that is a right side, a tab
		// end or the binder start.
		assertEquals(Arrays.asList("BinderStart guid-cover 1", "Document guid-toc 1",
				"TabStart guid-tab-Alpha 1", "TabStart guid-tab-Alpha 1", "Document guid-doc-One 2",
				"Document guid-doc-One 2", "Document guid-doc-Two 1", "Document guid-doc-Two 2",
				"TabEnd guid-tab-Alpha 1", "Document guid-doc-Three 1", "TabEnd guid-tab-Beta 1"), describe(mapped));

		GlobalApp.getInstance().updateAppState(false);
		mapped.clear();
		for (IPosition position : positions.getPositions()) {
			// Both pages of each spread map to the same portrait position: spread 7 and 8 (One
			// pages 2 and 3) both give One page 2, and the TOC filler with the TOC end both give
			// TabStart Alpha.
			mapped.add(positions.getPortraitPositionFromActiveLandscape(position));
		}
		assertEquals(Arrays.asList("BinderStart guid-cover 1", "Document guid-toc 1",
				"Document guid-toc 1", "TabStart guid-tab-Alpha 1", "TabStart guid-tab-Alpha 1",
				"Document guid-doc-One 1", "Document guid-doc-One 1", "Document guid-doc-One 2",
				"Document guid-doc-One 2", "Document guid-doc-Two 1", "Document guid-doc-Two 1",
				"Document guid-doc-Two 2", "Document guid-doc-Two 2", "Document guid-doc-Three 1",
				"Document guid-doc-Three 1", "TabEnd guid-tab-Beta 1", "TabEnd guid-tab-Beta 1"), describe(mapped));
	}

	@Test
	public void positionEqualityAndSides() {
		// Binder markers match on type alone, tab markers also on guid, pages also on page number.
		assertEquals(Position.CoverClosed, new Position(PositionType.BinderStart, "guid-cover"));
		assertNotEquals(new Position(PositionType.BinderCoverEnd, "guid-cover"), new Position(PositionType.BinderTocEnd, "guid-cover"));
		// The two-argument constructor's page number does not matter for tab markers, so page 3
		// still matches.
		assertEquals(new Position(PositionType.TabStart, "guid-tab-Alpha"), new Position(PositionType.TabStart, "guid-tab-Alpha", 3));
		assertNotEquals(new Position(PositionType.TabStart, "guid-tab-Alpha"), new Position(PositionType.TabStart, "guid-tab-Beta"));
		assertNotEquals(new Position(PositionType.TabStart, "guid-tab-Alpha"), new Position(PositionType.TabEnd, "guid-tab-Alpha"));
		Position onePage2 = new Position(PositionType.Document, "guid-doc-One", 2);
		assertEquals(onePage2, new Position(PositionType.Document, "guid-doc-One", 2));
		assertNotEquals(onePage2, new Position(PositionType.Document, "guid-doc-One", 3));
		assertNotEquals(onePage2, new Position(PositionType.Document, "guid-doc-Two", 2));
		// Same guid and page but a different type is unequal.
		assertNotEquals(onePage2, new Position(PositionType.PageFiller, "guid-doc-One", 2));
		// Comparing with a non-Position returns false rather than throwing.
		assertFalse(onePage2.equals("guid-doc-One"));
		// The closed cover is a right side, before the first spread.
		assertTrue(Position.CoverClosed.isRightSide());
	}
}
