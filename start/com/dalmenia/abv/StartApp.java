package com.dalmenia.abv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;

import com.dalmenia.abv.activities.BinderListActivity;
import com.dalmenia.adapters.BinderArrayAdapter;
import com.dalmenia.entry.BinderFileSystemProperties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric with the stand-ins of stubs/. It copies the .bdrx files of
 * the folder given as -Dbinders into My Binders, launches the library as the manifest does, waits
 * for the thumbnails, prints each row and writes a screenshot of the window to -Dscreenshot
 * (default target/library.png). Not part of the default test run:
 * mvn test -Dtest=StartApp -Dbinders=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		File[] binders = new File(System.getProperty("binders", ".")).listFiles((dir, name) -> name.endsWith(".bdrx"));
		for (File binder : binders) {
			FileUtils.copyFileToDirectory(binder, new File(AppUtil.BinderDirectoryPath));
		}

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BinderListActivity.class.getName(), launch.getComponent().getClassName());
		BinderListActivity activity = Robolectric.buildActivity(BinderListActivity.class, launch).setup().get();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		BinderArrayAdapter adapter = (BinderArrayAdapter) list.getAdapter();
		long end = System.nanoTime() + 30_000_000_000L;
		while (busy(adapter) && System.nanoTime() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			BinderFileSystemProperties row = adapter.getItem(i);
			System.out.println(row.getTitle() + "\t" + Formatter.formatFileSize(app, row.getSize()));
		}

		View window = activity.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		File png = new File(System.getProperty("screenshot", "target/library.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	private static boolean busy(BinderArrayAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.isBusy(i)) {
				return true;
			}
		}
		return false;
	}
}
