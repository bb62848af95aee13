/*
 * Checks that a zoomable page renders in the background and keeps the picture of its latest size
 * when an earlier render finishes last. The bitmap provider blocks the first size's render until
 * the test releases it, and the main looper is pumped by hand so results posted from the
 * background reach the view.
 */
package com.dalmenia.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The page bitmap of a zoomable page, rendered in the background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomTileViewTest {

	@Test
	public void keepsLatestPageRenderWhenAnEarlierOneFinishesLast() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		ZoomTileView view = new ZoomTileView(RuntimeEnvironment.getApplication());
		view.setParams(new ZoomTileView.BitmapProvider() {
			@Override
			public void drawIntoBitmap(Bitmap bitmap, RectF contentRect, double scale) {
				// The render for the first size finishes only after the one for the second.
				if (bitmap.getWidth() == 100) {
					try {
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
					bitmap.eraseColor(Color.RED);
				} else {
					bitmap.eraseColor(Color.GREEN);
				}
			}
		}, 100, 100);
		view.layout(0, 0, 100, 100);
		view.layout(0, 0, 50, 50);
		// Pumps for up to about a second, until the second render shows green.
		for (int i = 0; i < 100 && centre(view) != Color.GREEN; i++) {
			idle();
		}
		// Only now the stale red render completes, after the green one is already shown.
		release.countDown();
		for (int i = 0; i < 20; i++) {
			idle();
		}
		assertEquals(Color.GREEN, centre(view));
	}

	/**
	 * Draws the view into a bitmap of its size and samples the middle pixel.
	 */
	private static int centre(ZoomTileView view) {
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	private static void idle() throws InterruptedException {
		// The sleep gives the render thread time to post its result before the main looper runs
		// it.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
