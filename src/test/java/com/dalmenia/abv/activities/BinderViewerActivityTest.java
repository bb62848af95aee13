/*
 * Runs BinderViewerActivity end to end under Robolectric with native graphics, starting it with an
 * intent as the library or another app would. Results are read back from the app-wide AppState
 * (binder and position master) and from the activity's views. setUp leaves one sample binder in
 * the library: tab Alpha with One (3 pages) and Two (2), and tab Beta with Three (1). open builds
 * and sets up a fresh controller and stores it in m_controller and m_activity, which the other
 * helpers use. idle interleaves main-looper time with real sleeps so both posted UI work and
 * background threads progress. The gesture helpers synthesise MotionEvents: drag in four moves,
 * tap through the decor view, and doubleTap as two taps 150 ms apart.
 */
package com.dalmenia.abv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.GlobalApp;
import com.dalmenia.abv.OtherApp;
import com.dalmenia.abv.R;
import com.dalmenia.abv.TestBinders;
import com.dalmenia.abv.models.IBinder;
import com.dalmenia.abv.models.IDocument;
import com.dalmenia.abv.models.IPositionMaster;
import com.dalmenia.abv.models.Position;
import com.dalmenia.abv.models.PositionType;
import com.dalmenia.abv.views.VerticalButton;
import com.dalmenia.abv.views.curl.CurlRenderer;
import com.dalmenia.abv.views.curl.CurlView;
import com.dalmenia.abv.views.seekbar.BottomSeekBar;
import com.dalmenia.stubs.NoOpGL10;
import com.dalmenia.views.ZoomTileView;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/**
 * The viewer's jobs, each through BinderViewerActivity as the library or another app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BinderViewerActivityTest {

	/**
	 * The sample binder in the library, recreated before each test.
	 */
	private File m_binder;
	/**
	 * Kept so the rotation test can recreate the same activity; every open replaces it.
	 */
	private ActivityController<BinderViewerActivity> m_controller;
	private BinderViewerActivity m_activity;

	@Before
	public void setUp() throws Exception {
		File binders = new File(AppUtil.BinderDirectoryPath);
		// Clearing the library first ensures that names such as Sample-1.bdrx only exist if a test
		// creates them.
		FileUtils.deleteDirectory(binders);
		m_binder = TestBinders.sample(new File(binders, "Sample.bdrx"));
	}

	@Test
	public void opensBinderThatAnotherAppSends() throws Exception {
		// The sent file lives in the cache directory, outside the library.
		File sent = TestBinders.sample(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Sample.bdrx"));
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
		assertFalse(m_activity.isFinishing());
		// Sample.bdrx is already taken in the library, so the sent binder appears there as
		// Sample-1.bdrx.
		assertTrue(new File(AppUtil.BinderDirectoryPath, "Sample-1.bdrx").exists());
		assertEquals(2, binder().getTabs().size());

		// The query carries the file name, and the shadow resolver serves the sent file's bytes
		// for this URI from the provider registered under its authority.
		Uri content = Uri.parse("content://com.dalmenia.abv.test/sent?name=Sample.bdrx");
		Robolectric.setupContentProvider(OtherApp.class, content.getAuthority());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new FileInputStream(sent));
		open(new Intent(Intent.ACTION_VIEW, content));
		assertFalse(m_activity.isFinishing());
		// A second arrival of the same name takes the next suffix, -2.
		assertTrue(new File(AppUtil.BinderDirectoryPath, "Sample-2.bdrx").exists());
		assertEquals(2, binder().getTabs().size());
	}

	@Test
	public void refusesMissingOrBrokenBinder() throws Exception {
		File broken = new File(AppUtil.BinderDirectoryPath, "Broken.bdrx");
		FileUtils.writeStringToFile(broken, "not a binder", "UTF-8");
		// One intent has no binder at all and the other names a file that is not a binder. Each is
		// only created, not fully set up, because the viewer finishes in onCreate.
		for (Intent intent : new Intent[] { new Intent(), binderIntent(broken) }) {
			Activity viewer = Robolectric.buildActivity(BinderViewerActivity.class, intent).create().get();
			assertTrue(viewer.isFinishing());
			assertEquals(viewer.getString(R.string.binder_open_error), ShadowToast.getTextOfLatestToast());
			assertEquals(BinderListActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Opens the sample binder from the library and swipes its cover open to the contents. */
	private void openToContents() {
		open(binderIntent(m_binder));
		// The swipe goes to the parent of the cover's right side, the view that takes the touch.
		View cover = (View) m_activity.findViewById(R.id.rightSide).getParent();
		// Swipes left from x 200 to 100 at y 100.
		drag(cover, 200, 100, 100);
	}

	@Test
	public void coverOpensToContentsAndHomeClosesIt() {
		open(binderIntent(m_binder));
		Bitmap cover = ((BitmapDrawable) m_activity.findViewById(R.id.rightSide).getBackground()).getBitmap();
		// Shifting right by 24 leaves the alpha byte, so the cover's corner pixel is fully
		// transparent.
		assertEquals(0, cover.getPixel(0, 0) >>> 24);
		assertEquals(TestBinders.pageColor(0), cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));

		drag((View) m_activity.findViewById(R.id.rightSide).getParent(), 200, 100, 100);
		// After the swipe the active position is the TOC, the cover views are removed and the tab
		// buttons are shown.
		assertEquals("guid-toc", positions().getActivePosition().getGuid());
		assertNull(m_activity.findViewById(R.id.rightSide));
		assertNotNull(m_activity.findViewById(R.id.layoutTabButtons));

		// Home returns to the binder start and brings the cover back.
		m_activity.findViewById(R.id.action_actionHome).performClick();
		idle();
		assertEquals(PositionType.BinderStart, positions().getActivePosition().getPositionType());
		assertNotNull(m_activity.findViewById(R.id.rightSide));
		assertNull(m_activity.findViewById(R.id.layoutTabButtons));

		// In landscape, the left side matches the right side's width and takes the action bar and
		// footer colour.
		RuntimeEnvironment.setQualifiers("+land");
		open(binderIntent(m_binder));
		View left = m_activity.findViewById(R.id.leftSide);
		assertEquals(m_activity.findViewById(R.id.rightSide).getWidth(), left.getWidth());
		assertEquals(m_activity.getResources().getColor(R.color.actionBarAndFooter), ((ColorDrawable) left.getBackground()).getColor());
	}

	@Test
	public void tabButtonsJumpToTheirTab() {
		openToContents();
		ViewGroup buttons = (ViewGroup) m_activity.findViewById(R.id.layoutTabButtons);
		// Portrait shows one button per tab on the right and none on the left; the rotation test
		// finds both on the left in landscape.
		assertEquals(2, buttons.getChildCount());
		assertEquals(0, ((ViewGroup) m_activity.findViewById(R.id.layoutLeftTabButtons)).getChildCount());

		VerticalButton beta = (VerticalButton) buttons.getChildAt(1);
		assertEquals("Beta", beta.getText().toString());
		// A first click jumps to the first page of Beta's first document, Three.
		beta.performClick();
		idle();
		assertEquals(new Position(PositionType.Document, "guid-doc-Three", 1), positions().getActivePosition());
		// The inactive button's background is dimmed to alpha 100, while the active one stays at
		// 255.
		assertEquals(100, buttons.getChildAt(0).getBackground().getAlpha());
		assertEquals(255, beta.getBackground().getAlpha());

		// The current tab's button goes to the tab's end.
		beta.performClick();
		idle();
		assertEquals(new Position(PositionType.TabEnd, "guid-tab-Beta"), positions().getActivePosition());
	}

	@Test
	public void seekBarDragShowsPopupAndReleaseJumps() {
		openToContents();
		BottomSeekBar seekBar = (BottomSeekBar) m_activity.findViewById(R.id.bottomSeekBar);
		// The TOC, tab start, One (3 pages), Two (2), tab end, Three (1), tab end.
		assertEquals(9, seekBar.getMax());
		// The end label shows the 6 real pages (3 + 2 + 1).
		assertEquals("6", ((TextView) m_activity.findViewById(R.id.finishSeekBarNumber)).getText().toString());

		// Item 5 is the first page of Two.
		int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		// With max 9, x at 5/9 of the track past the left padding maps to progress 5. Counting TOC
		// 0, tab start 1 and One 2–4 gives 5, the first page of Two.
		float x = seekBar.getPaddingLeft() + width * 5f / 9;
		long time = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, 5, 0));
		assertEquals(5, seekBar.getProgress());
		// While dragging, a popup names the tab, document and page and shows a date.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View toast = popup.getContentView();
		assertEquals("Tab: Alpha", ((TextView) toast.findViewById(R.id.tabName)).getText().toString());
		assertEquals("Document: Two", ((TextView) toast.findViewById(R.id.docName)).getText().toString());
		assertEquals(View.VISIBLE, toast.findViewById(R.id.date).getVisibility());
		assertEquals("Page: 1", ((TextView) toast.findViewById(R.id.docPage)).getText().toString());

		// Release hides the popup and jumps to the item under the thumb.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
		assertFalse(popup.isShowing());
		assertEquals(new Position(PositionType.Document, "guid-doc-Two", 1), positions().getActivePosition());
	}

	@Test
	public void drawerListsDocumentsAndOpensOne() {
		open(binderIntent(m_binder));
		ExpandableListView drawer = (ExpandableListView) m_activity.findViewById(R.id.listDrawer);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		// Groups 1 and 2 are the tabs Alpha and Beta, and both start expanded; group 0 comes
		// before them.
		assertEquals(3, adapter.getGroupCount());
		assertTrue(drawer.isGroupExpanded(1) && drawer.isGroupExpanded(2));
		TextView alpha = (TextView) adapter.getGroupView(1, true, null, drawer);
		assertEquals("Alpha", alpha.getText().toString());
		// A tab's header is painted in the tab's colour.
		assertEquals(0xFFCC0000, ((ColorDrawable) alpha.getBackground()).getColor());
		// Each document shows its start page: One at 1, Two at 1 + 3 = 4, Three at 4 + 2 = 6.
		String[][] documents = { { "One", "1" }, { "Two", "4" }, { "Three", "6" } };
		// Group and child index of each document: One and Two under Alpha, Three under Beta.
		int[][] places = { { 1, 0 }, { 1, 1 }, { 2, 0 } };
		for (int i = 0; i < places.length; i++) {
			View item = adapter.getChildView(places[i][0], places[i][1], false, null, drawer);
			assertEquals(documents[i][0], ((TextView) item.findViewById(R.id.navigationDrawerItem)).getText().toString());
			assertEquals(documents[i][1], ((TextView) item.findViewById(R.id.navigationDrawerPage)).getText().toString());
		}

		// Open, the drawer shows each row's page number inside the screen.
		((DrawerLayout) m_activity.findViewById(R.id.drawer)).openDrawer(drawer, false);
		idle();
		int screen = m_activity.getWindow().getDecorView().getWidth();
		for (int[] place : places) {
			// Converts the packed child position to a flat list position, then to the visible row
			// at that index.
			View page = drawer.getChildAt(drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(place[0], place[1])))
					.findViewById(R.id.navigationDrawerPage);
			int[] location = new int[2];
			page.getLocationOnScreen(location);
			assertTrue(location[0] >= 0 && location[0] + page.getWidth() <= screen);
		}

		// Clicking Two's row jumps to its first page and leaves the cover, so the tab buttons
		// appear.
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		idle();
		assertEquals(new Position(PositionType.Document, "guid-doc-Two", 1), positions().getActivePosition());
		assertNotNull(m_activity.findViewById(R.id.layoutTabButtons));
	}

	@Test
	public void deletingDocumentUpdatesBinderDrawerAndSeekBar() {
		openToContents();
		ExpandableListView drawer = (ExpandableListView) m_activity.findViewById(R.id.listDrawer);
		// Group 1, child 0 is One.
		View one = drawer.getChildAt(drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)));
		assertEquals("One", ((TextView) one.findViewById(R.id.navigationDrawerItem)).getText().toString());
		// The long click must be consumed and opens a menu; its first item leads to a confirmation
		// whose positive button deletes.
		assertTrue(one.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(m_activity.getString(R.string.deleteConfirmation), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Alpha keeps only Two, and the binder is marked changed. The seek bar loses One's 3
		// pages: max 9 becomes 6, and the page total 6 becomes 3.
		assertEquals(1, binder().getTabs().get(0).getDocuments().size());
		assertTrue(binder().changed());
		assertEquals(1, drawer.getExpandableListAdapter().getChildrenCount(1));
		assertEquals(6, ((BottomSeekBar) m_activity.findViewById(R.id.bottomSeekBar)).getMax());
		assertEquals("3", ((TextView) m_activity.findViewById(R.id.finishSeekBarNumber)).getText().toString());
	}

	@Test
	public void cameraPhotoBecomesNewDocumentAtEndOfTab() throws Exception {
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers an activity answering ACTION_IMAGE_CAPTURE in the DEFAULT category, so the
		// capture intent resolves. A provider is also set up under MediaStore.AUTHORITY.
		packageManager.addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(camera, capture);
		Robolectric.setupContentProvider(OtherApp.class, MediaStore.AUTHORITY);
		openToContents();
		// Starts from a page of Alpha, so the photo is added to Alpha.
		goTo("guid-doc-One");

		View cameraButton = m_activity.findViewById(R.id.action_startCamera);
		// The button must be laid out, because tap aims at its on-screen centre through the
		// window.
		assertTrue(cameraButton.getWidth() > 0);
		tap(cameraButton, SystemClock.uptimeMillis());
		idle();
		// The test plays the camera: it writes an image at the path of the EXTRA_OUTPUT Uri, then
		// returns RESULT_OK.
		Intent photo = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
		Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TestBinders.image(new File(output.getPath()), 0xFF0000FF);
		shadowOf(m_activity).receiveResult(photo, Activity.RESULT_OK, new Intent());
		idle();

		// The photo becomes Alpha's third document, after One and Two, with one page and a date
		// added, and the viewer moves to it.
		IDocument added = binder().getTabs().get(0).getDocuments().get(2);
		assertTrue(added.getTitle().startsWith("Photo "));
		assertEquals(1, added.getPageCount());
		assertNotNull(added.getDateAdded(m_activity));
		assertEquals(added.getGuid(), positions().getActivePosition().getGuid());
	}

	@Test
	public void sharesChosenPartAsPdf() throws Exception {
		openToContents();
		goTo("guid-doc-Two");
		m_activity.findViewById(R.id.action_actionShare).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		// Five share choices; BinderTest shows 0–4 as binder, tab, document, page and left page.
		assertEquals(5, choices.getCount());
		for (int choice = 0; choice < 4; choice++) {
			assertTrue(choices.getAdapter().isEnabled(choice));
		}
		// No left page in portrait.
		assertFalse(choices.getAdapter().isEnabled(4));

		// Choice 2 shares the current document, Two.
		choices.performItemClick(null, 2, 2);
		String shared = null;
		// Sharing runs in the background, so the loop idles up to 500 times (about 50 ms each)
		// until a toast appears.
		for (int i = 0; i < 500 && shared == null; i++) {
			idle();
			shared = ShadowToast.getTextOfLatestToast();
		}
		String prefix = "Shared as ";
		// The toast gives an absolute path after "Shared as ", and the PDF at that path must have
		// Two's 2 pages.
		assertTrue(shared, shared.startsWith(prefix + File.separator));
		try (PDDocument pdf = Loader.loadPDF(new File(shared.substring(prefix.length())))) {
			assertEquals(2, pdf.getNumberOfPages());
		}
	}

	@Test
	public void returningToLibrarySavesChanges() throws Exception {
		openToContents();
		File cameraFolder = new File(AppUtil.BinderDirectoryPath, "Camera");
		// A Camera folder in the library; returning to the library must remove it.
		assertTrue(cameraFolder.mkdirs());
		// Changes the binder through the model, so only the return path can write it to disk.
		binder().deleteDocument(binder().getDocumentFromGuid("guid-doc-Two"));

		m_activity.findViewById(R.id.action_returnToLib).performClick();
		assertTrue(m_activity.isFinishing());
		assertEquals(BinderListActivity.class.getName(), shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(cameraFolder.exists());
		// The count comes from a package opened anew from the file, so it checks what was saved
		// rather than the binder in memory.
		assertEquals(6, GlobalApp.getInstance().openBinderPackage(m_binder.getPath()).getNumberOfDocuments());
	}

	@Test
	public void doubleTapZoomsPage() {
		openToContents();
		goTo("guid-doc-Two");
		// The page view holds both the CurlView and the ZoomTileView, found depth first.
		View page = m_activity.findViewById(R.id.binderCover);
		CurlView curl = find((ViewGroup) page, CurlView.class);
		doubleTap(curl);
		// Zooming hides the action bar, collapses the footer to height 0, scales the page by 2 and
		// hides the curl.
		assertFalse(m_activity.getSupportActionBar().isShowing());
		assertEquals(0, m_activity.findViewById(R.id.footerLayout).getLayoutParams().height);
		assertEquals(2f, page.getScaleX(), 0);
		assertEquals(View.INVISIBLE, curl.getVisibility());

		// The tiles of the zoomed page are drawn from the page.
		ZoomTileView tiles = find((ViewGroup) page, ZoomTileView.class);
		Bitmap screen = Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), Bitmap.Config.ARGB_8888);
		tiles.draw(new Canvas(screen));
		idle();
		// The draw is repeated after idle so that tiles prepared in between appear; plane 6 is
		// Two's first page.
		tiles.draw(new Canvas(screen));
		assertEquals(TestBinders.pageColor(6), screen.getPixel(tiles.getWidth() / 2, tiles.getHeight() / 2));

		// A double tap on the parent zooms back out.
		doubleTap(m_activity.findViewById(R.id.binderParent));
		assertTrue(m_activity.getSupportActionBar().isShowing());
		assertEquals(1f, page.getScaleX(), 0);
	}

	@Test
	public void rotationKeepsPlaceWithoutReloading() {
		openToContents();
		goTo("guid-doc-Two");
		// Moves to page 2 of Two so the rotation has a place other than the document's first page
		// to keep.
		positions().setActivePosition(new Position(PositionType.Document, "guid-doc-Two", 2));
		IBinder binder = binder();

		RuntimeEnvironment.setQualifiers("+land");
		// recreate builds a new activity instance, so m_activity must be read from the controller
		// again.
		m_controller.recreate();
		m_activity = m_controller.get();
		idle();
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, m_activity.getResources().getConfiguration().orientation);
		// The same binder object survives, because it lives in the app-wide state rather than in
		// the activity.
		assertSame(binder, binder());
		assertEquals(new Position(PositionType.Document, "guid-doc-Two", 2), positions().getActivePosition());
		// Landscape puts both tab buttons on the left.
		assertEquals(2, ((ViewGroup) m_activity.findViewById(R.id.layoutLeftTabButtons)).getChildCount());
	}

	@Test
	public void draggingCurlsToNextPageAndBack() {
		openToContents();
		goTo("guid-doc-One");
		CurlView curl = find((ViewGroup) m_activity.findViewById(R.id.binderCover), CurlView.class);
		// The renderer is taken from a private field and driven with a GL10 that does nothing,
		// since no GL thread runs. Surface creation and size are reported by hand before any
		// frame.
		CurlRenderer renderer = ReflectionHelpers.getField(curl, "m_renderer");
		GL10 gl = NoOpGL10.create();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, curl.getWidth(), curl.getHeight());

		// Dragging from near the right edge to near the left edge at mid height turns to page 2;
		// the reverse drag turns back.
		drag(curl, curl.getWidth() - 10, 10, curl.getHeight() / 2);
		runFrames(renderer, gl, curl);
		assertEquals(new Position(PositionType.Document, "guid-doc-One", 2), positions().getActivePosition());

		drag(curl, 10, curl.getWidth() - 10, curl.getHeight() / 2);
		runFrames(renderer, gl, curl);
		assertEquals(new Position(PositionType.Document, "guid-doc-One", 1), positions().getActivePosition());
	}

	private void runFrames(CurlRenderer renderer, GL10 gl, CurlView curl) {
		// Draws frames while the curl animates, at most 100 so a stuck animation cannot loop
		// forever. Idling after each frame delivers the page change the animation posts.
		for (int frame = 0; frame < 100 && curl.isAnimate(); frame++) {
			renderer.onDrawFrame(gl);
			idle();
		}
		idle();
	}

	private Intent binderIntent(File binder) {
		// An explicit viewer intent carrying the file path under BINDERPATHINDEX, as the library
		// sends it.
		return new Intent(RuntimeEnvironment.getApplication(), BinderViewerActivity.class)
				.putExtra(BinderViewerActivity.BINDERPATHINDEX, binder.getPath());
	}

	private void open(Intent intent) {
		// Intents from another app carry no component, so the viewer class is set before
		// buildActivity launches it.
		if (intent.getComponent() == null) {
			intent.setClass(RuntimeEnvironment.getApplication(), BinderViewerActivity.class);
		}
		// setup runs the full create, start and resume sequence, so the views are laid out before
		// the test reads them.
		m_controller = Robolectric.buildActivity(BinderViewerActivity.class, intent).setup();
		m_activity = m_controller.get();
		idle();
	}

	/**
	 * Binder and positions live in GlobalApp's app state, shared by every activity instance.
	 */
	private static IBinder binder() {
		return GlobalApp.getInstance().getAppState().getBinder();
	}

	private static IPositionMaster positions() {
		return GlobalApp.getInstance().getAppState().getPositionMaster();
	}

	private void goTo(String guid) {
		// Moves to whatever position the master gives for the guid, then lets the viewer redraw.
		positions().setActivePosition(positions().getPositionFromGuid(guid));
		idle();
	}

	/** Lets posted work and background tasks finish. */
	private static void idle() {
		// Five rounds of 10 ms looper time plus 10 ms real sleep, about 50 ms per call.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void drag(View view, float fromX, float toX, float y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int step = 1; step <= 4; step++) {
			// Evenly spaced moves; from 200 to 100 they fall at 175, 150, 125 and 100, 20 ms
			// apart.
			float x = fromX + (toX - fromX) * step / 4;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	/** Taps the middle of the view through the window, as a finger would. */
	private void tap(View view, long time) {
		int[] location = new int[2];
		// Window coordinates are used because the events go to the decor view, which routes them
		// by hit testing.
		view.getLocationInWindow(location);
		float x = location[0] + view.getWidth() / 2f, y = location[1] + view.getHeight() / 2f;
		View window = m_activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void doubleTap(View view) {
		long time = SystemClock.uptimeMillis();
		tap(view, time);
		// The second tap starts 150 ms after the first.
		tap(view, time + 150);
		idle();
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the type, or null if none is
	 * found.
	 */
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof ViewGroup) {
				T found = find((ViewGroup) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
