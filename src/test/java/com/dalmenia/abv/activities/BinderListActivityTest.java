/*
 * Drives BinderListActivity under Robolectric against a binder directory that is emptied before
 * each test, and checks three things: the rows it lists, swipe to delete and tap to open. setUp
 * also clears the static ListViewSwipeGesture.OptionsDisplay flag and works out the name of the
 * help binder that the activity writes into the directory. Two tests install a
 * PausedExecutorService through ShadowPausedAsyncTask, so thumbnail loading stays pending and they
 * can act while rows are busy. They later release it with runAll and idle the main looper so that
 * results reach the adapter. The busy helper reports whether any row still has a load pending.
 */
package com.dalmenia.abv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.R;
import com.dalmenia.abv.TestBinders;
import com.dalmenia.abv.listeners.ListViewSwipeGesture;
import com.dalmenia.adapters.BinderArrayAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The library screen: listing (L1), swipe to delete (L2) and tap to open (L3). */
@RunWith(RobolectricTestRunner.class)
public class BinderListActivityTest {

	/**
	 * Library directory. It is deleted and recreated per test, so the list only shows files the
	 * test wrote plus the help binder.
	 */
	private File m_dir;
	/**
	 * Expected location of the help binder that the activity creates on start.
	 */
	private File m_help;

	@Before
	public void setUp() throws Exception {
		m_dir = new File(AppUtil.BinderDirectoryPath);
		FileUtils.deleteDirectory(m_dir);
		m_dir.mkdirs();
		// The flag is static, so a swipe left half-done by an earlier test would otherwise carry
		// into this one.
		ListViewSwipeGesture.OptionsDisplay = false;
		Application app = RuntimeEnvironment.getApplication();
		// The help binder's file name embeds the package versionName, so the expected name is
		// built from package info rather than written out.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		m_help = new File(m_dir, "Getting Started Help Binder (" + version + ").bdrx");
	}

	@Test
	public void listsBindersSortedWithSizeAndThumbnail() throws Exception {
		// Four files are written, and the one that is not a binder must be left out: with the help
		// binder the list holds four rows, not five.
		File sample = TestBinders.sample(new File(m_dir, "Sample.bdrx"));
		File alpha = TestBinders.create("Alpha").tab("T", "#FFCC0000").doc("D", 1).write(new File(m_dir, "Alpha.bdrx"));
		File secret = TestBinders.encrypted(new File(m_dir, "Secret.bdrx"));
		Files.write(new File(m_dir, "Broken.bdrx").toPath(), "not a binder".getBytes());

		BinderListActivity activity = Robolectric.buildActivity(BinderListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		BinderArrayAdapter adapter = (BinderArrayAdapter) list.getAdapter();
		// A 20-second deadline in nanoseconds. The executor is not paused here, so real sleeps let
		// loader threads run, and each idle delivers what they posted back.
		long end = System.nanoTime() + 20_000_000_000L;
		while (busy(adapter) && System.nanoTime() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if the deadline passed with rows still loading, rather than continuing on partial
		// results.
		assertFalse(busy(adapter));

		assertTrue(m_help.isFile());
		// Rows are ordered by file name: "Alpha" < "Getting…" < "Sample" < "Secret".
		File[] sorted = {alpha, m_help, sample, secret};
		assertEquals(sorted.length, list.getCount());
		for (int i = 0; i < sorted.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(sorted[i].getName(), ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
			// The size is compared against Formatter.formatFileSize of the file length, so the
			// test does not depend on unit wording.
			assertEquals(Formatter.formatFileSize(activity, sorted[i].length()),
					((TextView) row.findViewById(R.id.sizeTextView)).getText().toString());
		}
		// The core's thumbnail is the cover page, 150 pixels wide; the help binder's is not the blank icon.
		for (int i : new int[] {0, 2}) {
			// Rows 0 and 2 are Alpha and Sample; x 75 is the middle of the 150-pixel width.
			Bitmap thumbnail = adapter.getItem(i).getThumbnail();
			assertEquals(150, thumbnail.getWidth());
			assertEquals(TestBinders.pageColor(0), thumbnail.getPixel(75, 100));
		}
		Bitmap blank = BitmapFactory.decodeResource(activity.getResources(), R.drawable.blank_binder_icon);
		Bitmap secure = BitmapFactory.decodeResource(activity.getResources(), R.drawable.secure_binder_icon);
		// The two icons must differ, or the secure-icon check below would prove nothing.
		assertFalse(blank.sameAs(secure));
		// Row 1 is the help binder and row 3 the encrypted one.
		assertEquals(150, adapter.getItem(1).getThumbnail().getWidth());
		assertFalse(adapter.getItem(1).getThumbnail().sameAs(blank));
		assertTrue(adapter.getItem(3).getThumbnail().sameAs(secure));
	}

	@Test
	public void swipeDeletesLoadedRowOnly() {
		// Loads are held, so every row stays busy until runAll.
		PausedExecutorService loaders = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loaders);
		File sample = TestBinders.sample(new File(m_dir, "Sample.bdrx"));
		BinderListActivity activity = Robolectric.buildActivity(BinderListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Child 1 is Sample, because the help binder sorts before it at 0.
		View row = list.getChildAt(1);

		// Still loading: the row follows the finger, a tap then opens nothing, the release is refused.
		touch(list, MotionEvent.ACTION_DOWN, row, 10);
		// Moves the finger half the row width to the right.
		touch(list, MotionEvent.ACTION_MOVE, row, 10 + row.getWidth() / 2);
		assertTrue(ListViewSwipeGesture.OptionsDisplay);
		assertTrue(row.getTranslationX() > 0);
		// While OptionsDisplay is set, a tap on the row must not start any activity.
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
		touch(list, MotionEvent.ACTION_UP, row, 10 + row.getWidth() / 2);
		assertEquals(activity.getString(R.string.updating_thumbnails), ShadowToast.getTextOfLatestToast());
		// One second of looper time lets the refused row slide back; then the flag is cleared and
		// the translation is zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(ListViewSwipeGesture.OptionsDisplay);
		assertEquals(0f, row.getTranslationX(), 0f);
		assertTrue(sample.exists());
		assertEquals(2, list.getCount());

		// Loaded: the same swipe deletes the file and its row.
		loaders.runAll();
		// Delivers the finished loads so the rows are no longer busy.
		shadowOf(Looper.getMainLooper()).idle();
		// Fetches the row again after the adapter update rather than reusing the earlier view.
		row = list.getChildAt(1);
		touch(list, MotionEvent.ACTION_DOWN, row, 10);
		touch(list, MotionEvent.ACTION_MOVE, row, 10 + row.getWidth() / 2);
		touch(list, MotionEvent.ACTION_UP, row, 10 + row.getWidth() / 2);
		assertFalse(sample.exists());
		assertEquals(1, list.getCount());
		// Only the help binder is left.
		assertEquals(m_help.getAbsolutePath(), ((BinderArrayAdapter) list.getAdapter()).getItem(0).getPath());
		assertFalse(ListViewSwipeGesture.OptionsDisplay);
		// The single toast is the refusal from the first swipe; the successful delete adds none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void tapOpensBinderUnlessEncrypted() {
		PausedExecutorService loaders = new PausedExecutorService();
		// Loads are held so the encrypted row is tapped while the library is still loading.
		ShadowPausedAsyncTask.overrideExecutor(loaders);
		File sample = TestBinders.sample(new File(m_dir, "Sample.bdrx"));
		TestBinders.encrypted(new File(m_dir, "Secret.bdrx"));
		BinderListActivity activity = Robolectric.buildActivity(BinderListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		BinderArrayAdapter adapter = (BinderArrayAdapter) list.getAdapter();

		// Encrypted: a toast, nothing opens, and the library goes on loading its thumbnails.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		assertEquals(activity.getString(R.string.binder_open_encrypted), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		loaders.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Loading still completes after the refused tap.
		assertFalse(busy(adapter));

		// Position 1 is Sample. The viewer gets its absolute path in the "binderPath" extra, and
		// the list finishes itself.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(BinderViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(sample.getAbsolutePath(), viewer.getStringExtra("binderPath"));
		assertTrue(activity.isFinishing());
	}

	/** Dispatches a touch event at x, halfway down the row, to the list. */
	private static void touch(ListView list, int action, View row, float x) {
		// The event uses list coordinates: x as given, y at the row's vertical centre (getTop plus
		// half the height).
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, row.getTop() + row.getHeight() / 2f, 0);
		list.dispatchTouchEvent(event);
		// Returns the event to the MotionEvent pool after it has been dispatched.
		event.recycle();
	}

	/**
	 * True as soon as any row reports a pending load; false for an empty adapter.
	 */
	private static boolean busy(BinderArrayAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.isBusy(i)) {
				return true;
			}
		}
		return false;
	}
}
