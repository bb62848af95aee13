/*
 * Tests the binder model through GlobalApp, which holds one shared AppState: each test opens the
 * sample binder with initializeAppState and closes the state afterwards. The open helper closes
 * any current state first, so it can also reopen the file, in either orientation, after a save.
 * The tests cover reading structure, refusing broken or missing files, detecting the encrypted
 * header, drawing pages and page areas into bitmaps, deleting and appending with observer events,
 * saving and reopening, sharing as PDF, and parsing metadata XML.
 */
package com.dalmenia.abv.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.TestBinders;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The binder model on binders opened through GlobalApp and the native core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {

	private File m_dir;
	private File m_file;
	/**
	 * Binder from the current app state; it is replaced whenever open is called again.
	 */
	private IBinder m_binder;

	@Before
	public void setUp() throws Exception {
		m_dir = new File(AppUtil.BinderDirectoryPath);
		FileUtils.deleteDirectory(m_dir);
		m_file = TestBinders.sample(new File(m_dir, "Sample.bdrx"));
		// Opened in portrait.
		m_binder = open(true).getBinder();
	}

	@After
	public void tearDown() {
		// Closes the shared state so the next test starts from none.
		GlobalApp.getInstance().closeAppState();
	}

	private AppState open(boolean isPortrait) throws IOException {
		GlobalApp.getInstance().closeAppState();
		GlobalApp.getInstance().initializeAppState(m_file.getPath(), isPortrait);
		return GlobalApp.getInstance().getAppState();
	}

	@Test
	public void openingReadsCoverTocTabsAndDocuments() {
		// The binders are opened through the app that the manifest names.
		assertSame(RuntimeEnvironment.getApplication(), GlobalApp.getInstance());
		assertEquals(TestBinders.WIDTH, m_binder.getPageWidth(), 0);
		assertEquals(TestBinders.HEIGHT, m_binder.getPageHeight(), 0);
		assertEquals("guid-cover", m_binder.getCover().getGuid());
		assertEquals("Sample", m_binder.getCover().getTitle());
		assertEquals(0xFF336699, m_binder.getCover().getColor());
		assertEquals("guid-toc", m_binder.getTOC().getGuid());
		assertEquals(1, m_binder.getTOC().getPageCount());

		List<ITab> tabs = m_binder.getTabs();
		assertEquals(2, tabs.size());
		assertEquals("Alpha", tabs.get(0).getTitle());
		assertEquals(0xFFCC0000, tabs.get(0).getColor());
		assertEquals("Beta", tabs.get(1).getTitle());
		assertEquals(0xFF00AA00, tabs.get(1).getColor());
		// Each entry is "title pages start": One has 3 pages at 1, Two 2 at 1 + 3 = 4, and Three 1
		// at 4 + 2 = 6.
		assertEquals(Arrays.asList("One 3 1", "Two 2 4"), describe(tabs.get(0)));
		assertEquals(Arrays.asList("Three 1 6"), describe(tabs.get(1)));
		// One and Three have an odd page count, so one filler each.
		assertEquals(6, m_binder.getTotalPages(false));
		assertEquals(8, m_binder.getTotalPages(true));
	}

	/** Title, page count and start page of each document of the tab. */
	private List<String> describe(ITab tab) {
		List<String> documents = new ArrayList<>();
		for (IDocument document : tab.getDocuments()) {
			// The start page comes from the binder, not the document, so it reflects the order of
			// documents across tabs.
			documents.add(document.getTitle() + " " + document.getPageCount() + " " + m_binder.getStartPageCount(document));
		}
		return documents;
	}

	@Test
	public void brokenOrMissingBinderFailsToOpen() throws Exception {
		File broken = new File(m_dir, "Broken.bdrx");
		FileUtils.writeStringToFile(broken, "not a binder", "UTF-8");
		File missing = new File(m_dir, "Missing.bdrx");
		for (File file : new File[] { broken, missing }) {
			// openBinderPackage returns null instead of throwing.
			assertNull(GlobalApp.getInstance().openBinderPackage(file.getPath()));
			GlobalApp.getInstance().closeAppState();
			assertThrows(IOException.class, () -> GlobalApp.getInstance().initializeAppState(file.getPath(), true));
			// After a failed initialize no state is left, so getAppState throws.
			assertThrows(IllegalStateException.class, () -> GlobalApp.getInstance().getAppState());
		}
	}

	@Test
	public void detectsEncryptedHeader() throws Exception {
		assertTrue(Binder.isEncrypted(TestBinders.encrypted(new File(m_dir, "Secret.bdrx"))));
		assertFalse(Binder.isEncrypted(m_file));
		File shortFile = new File(m_dir, "Short.bdrx");
		FileUtils.writeByteArrayToFile(shortFile, new byte[] { 0, 0, 0x66, 0x33 });
		// A file of only four bytes is reported as not encrypted.
		assertFalse(Binder.isEncrypted(shortFile));
	}

	@Test
	public void drawsEachPageFromItsOwnImage() {
		// First plane of each document: cover 0, TOC 1, One 3, Two 6, Three 9.
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		m_binder.drawIntoBitmap(new Position(PositionType.BinderStart, "guid-cover"), bitmap);
		assertFilled(bitmap, TestBinders.pageColor(0));
		String[] guids = { "guid-toc", "guid-doc-One", "guid-doc-Two", "guid-doc-Three" };
		int[] firstPlanes = { 1, 3, 6, 9 };
		int[] pageCounts = { 1, 3, 2, 1 };
		for (int i = 0; i < guids.length; i++) {
			for (int page = 1; page <= pageCounts[i]; page++) {
				m_binder.drawIntoBitmap(new Position(PositionType.Document, guids[i], page), bitmap);
				// The expected colour index is first plane + page − 1; for Two page 2 that is 6 +
				// 1 = 7.
				assertFilled(bitmap, TestBinders.pageColor(firstPlanes[i] + page - 1));
			}
		}

		// The top-left quarter of Two's second page over the whole bitmap.
		Position twoPage2 = new Position(PositionType.Document, "guid-doc-Two", 2);
		bitmap.eraseColor(0xFF000000);
		m_binder.drawIntoBitmap(twoPage2, bitmap, 0, 0, TestBinders.WIDTH / 2f, TestBinders.HEIGHT / 2f, 2);
		assertFilled(bitmap, TestBinders.pageColor(7));

		// An area from 3/4 of the width and 1/4 of the height, as large as the page: the page
		// covers the left quarter and top three quarters; the rest stays as it was.
		bitmap.eraseColor(0xFF000000);
		m_binder.drawIntoBitmap(twoPage2, bitmap, TestBinders.WIDTH * 0.75f, TestBinders.HEIGHT * 0.25f,
				TestBinders.WIDTH, TestBinders.HEIGHT, 1);
		// On the 60 × 80 bitmap the page covers x < 15 and y < 60. (10, 50) lies inside, (20, 50)
		// to its right and (10, 70) below.
		assertEquals(TestBinders.pageColor(7), bitmap.getPixel(10, 50));
		assertEquals(0xFF000000, bitmap.getPixel(20, 50));
		assertEquals(0xFF000000, bitmap.getPixel(10, 70));
		// The cover cannot be drawn by area; that overload throws for it.
		assertThrows(IllegalStateException.class, () -> m_binder.drawIntoBitmap(
				new Position(PositionType.BinderStart, "guid-cover"), bitmap, 0, 0, 10, 10, 1));
	}

	private static void assertFilled(Bitmap bitmap, int color) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int pixel : pixels) {
			// Compares hex strings so a failure prints readable colours; every pixel must match.
			assertEquals(Integer.toHexString(color), Integer.toHexString(pixel));
		}
	}

	@Test
	public void deletingAndAppendingNotifyAndSurviveSaveAndReopen() throws Exception {
		IPositionMaster positions = GlobalApp.getInstance().getAppState().getPositionMaster();
		List<String> events = new ArrayList<>();
		// Records each notification as "name value".
		m_binder.addObserver((name, value) -> events.add(name + " " + value));

		// Deleting the active document moves the active position to the next document.
		positions.setActivePosition(new Position(PositionType.Document, "guid-doc-One", 2));
		m_binder.deleteDocument(m_binder.getDocumentFromGuid("guid-doc-One"));
		assertEquals(Arrays.asList("Binder.DocumentRemoved guid-doc-One"), events);
		assertEquals(new Position(PositionType.Document, "guid-doc-Two", 1), positions.getActivePosition());
		// Two now starts at page 1.
		assertEquals(Arrays.asList("Two 2 1"), describe(m_binder.getTabs().get(0)));
		assertTrue(m_binder.changed());

		// Photos taken on a page of Alpha go to the end of Alpha, before Beta.
		File first = TestBinders.image(new File(m_dir, "Camera/a.png"), 0xFF0000FF);
		File second = TestBinders.image(new File(m_dir, "Camera/b.png"), 0xFF00FF00);
		// The title holds characters that are special in XML, and it must read back unchanged
		// after save and reopen.
		String title = "Photo <1> & 2";
		// The two images become one two-page document after Two, at start 1 + 2 = 3, so Three
		// moves from 3 to 5.
		assertTrue(m_binder.appendImagesToCurrentTab("guid-doc-Two", Arrays.asList(first.getPath(), second.getPath()), title));
		IDocument photo = m_binder.getTabs().get(0).getDocuments().get(1);
		assertEquals("Binder.DocumentUpdated " + photo.getGuid(), events.get(1));
		assertEquals(new Position(PositionType.Document, photo.getGuid(), 1), positions.getActivePosition());
		assertEquals(Arrays.asList("Two 2 1", title + " 2 3"), describe(m_binder.getTabs().get(0)));
		assertEquals(Arrays.asList("Three 1 5"), describe(m_binder.getTabs().get(1)));

		// A successful save returns true and clears the changed flag.
		assertTrue(m_binder.save());
		assertFalse(m_binder.changed());
		// The save rebuilt the documents; deleting the active one still moves on to the next.
		positions.setActivePosition(new Position(PositionType.Document, "guid-doc-Two", 2));
		m_binder.deleteDocument(m_binder.getDocumentFromGuid("guid-doc-Two"));
		// The active position moves on to the photo document, the next in Alpha.
		assertEquals(new Position(PositionType.Document, photo.getGuid(), 1), positions.getActivePosition());
		// Reopens from the file in landscape. The second delete came after the save, so Two is
		// still there.
		m_binder = open(false).getBinder();
		assertEquals(Arrays.asList("Two 2 1", title + " 2 3"), describe(m_binder.getTabs().get(0)));
		assertEquals(Arrays.asList("Three 1 5"), describe(m_binder.getTabs().get(1)));
		Bitmap bitmap = Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888);
		m_binder.drawIntoBitmap(new Position(PositionType.Document, photo.getGuid(), 2), bitmap);
		// Page 2 of the photo document is the second image.
		assertFilled(bitmap, 0xFF00FF00);
		m_binder.drawIntoBitmap(new Position(PositionType.Document, "guid-doc-Three", 1), bitmap);
		assertFilled(bitmap, TestBinders.pageColor(9));
	}

	@Test
	public void sharesEachChoiceAsPdf() throws Exception {
		Position twoPage2 = new Position(PositionType.Document, "guid-doc-Two", 2);
		Position onePage2 = new Position(PositionType.Document, "guid-doc-One", 2);
		// Choice, position, file name, pages.
		Object[][] shares = {
				{ 0, twoPage2, "Sample.pdf", 10 },
				// Alpha: its divider, One and Two.
				{ 1, twoPage2, "Sample_Tab0.pdf", 6 },
				{ 2, twoPage2, "Sample_Two.pdf", 2 },
				{ 3, twoPage2, "Sample_Page7.pdf", 1 },
				{ 4, onePage2, "Sample_Page4.pdf", 1 },
		};
		for (Object[] share : shares) {
			String expected = new File(m_dir, (String) share[2]).getPath();
			assertEquals(expected, m_binder.shareAsPDF((IPosition) share[1], (Integer) share[0]));
			try (PDDocument pdf = Loader.loadPDF(new File(expected))) {
				// The expected path is the assertion message, so a failure names the choice.
				assertEquals(expected, share[3], pdf.getNumberOfPages());
			}
		}
	}

	@Test
	public void parsesMetadata() {
		Metadata metadata = new Metadata("<?xml version=\"1.0\" encoding=\"utf-8\"?> <MetaData"
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.globalgraphics.com/binder/metadata/2010/10\">"
				+ " <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Author</MetaDataKey> <MetaDataValues /> </MetaDataEntry>"
				+ " <MetaDataEntry Type=\"System.Guid\"> <MetaDataKey>GUID</MetaDataKey> <MetaDataValues>g-1</MetaDataValues> </MetaDataEntry>"
				+ " <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Description</MetaDataKey> <MetaDataValues>first</MetaDataValues> </MetaDataEntry>"
				+ " <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Title</MetaDataKey> <MetaDataValues>Report</MetaDataValues> </MetaDataEntry>"
				+ " <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Description</MetaDataKey> <MetaDataValues>second</MetaDataValues> </MetaDataEntry>"
				+ " <MetaDataEntry Type=\"System.String\"> <MetaDataKey>Odd</MetaDataKey> <Other>x</Other> </MetaDataEntry>"
				+ " </MetaData>");
		// An entry with empty values reads as null.
		assertNull(metadata.getString("Author"));
		assertEquals("g-1", metadata.getString("GUID"));
		assertEquals("Report", metadata.getString("Title"));
		// Description appears twice, and the later value wins.
		assertEquals("second", metadata.getString("Description"));
		// An entry whose values element is missing yields an error string rather than null.
		assertEquals("ERROR (unexpected tag)", metadata.getString("Odd"));
		// A key with no entry reads as null.
		assertNull(metadata.getString("DateAdded"));
		// A tab without a colour is blue.
		assertEquals(Color.BLUE, new Tab(metadata).getColor());
	}
}
