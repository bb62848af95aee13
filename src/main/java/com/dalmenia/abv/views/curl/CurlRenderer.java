package com.dalmenia.abv.views.curl;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

/**
 * Renderer of the curl view: draws its page meshes with OpenGL ES 1.x, in the order they were
 * added.
 * <p>
 * Renderer coordinates are view pixels with the origin at the centre of the view, x to the right
 * and y up, so a page rect has top > bottom. Page 1 is the left page, page 2 the right one. In
 * one-page mode the right page fills the view inside the margins and the left page lies just left
 * of it, outside the view; in two-page mode they share the area inside the margins.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

	/**
	 * Told about frames, page size and new surfaces, on the GL thread.
	 */
	public interface Observer {
		/** Called before each frame is drawn. */
		public void onDrawFrame();

		/** Called with the page size in pixels when the surface changes. */
		public void onPageSizeChanged(int width, int height);

		/** Called when a new GL surface exists; mesh textures must then be reloaded. */
		public void onSurfaceCreated();
	}

	private final Observer m_observer;

	// Meshes in drawing order; added and removed on the UI thread, drawn on the GL thread.
	private final CopyOnWriteArrayList<CurlMesh> m_meshes = new CopyOnWriteArrayList<CurlMesh>();

	private volatile int m_backgroundColor = Color.BLACK;
	private int m_viewMode = CurlView.SHOW_ONE_PAGE;
	// Margins as fractions of the view size.
	private float m_marginLeft, m_marginTop, m_marginRight, m_marginBottom;

	// View size in pixels, 0 until the surface exists.
	private int m_viewWidth, m_viewHeight;
	private final RectF m_pageRectLeft = new RectF();
	private final RectF m_pageRectRight = new RectF();

	public CurlRenderer(Observer observer) {
		m_observer = observer;
	}

	/** Adds a mesh to be drawn on top of those already added; a mesh already there stays in place. */
	public void addCurlMesh(CurlMesh mesh) {
		m_meshes.addIfAbsent(mesh);
	}

	public void removeCurlMesh(CurlMesh mesh) {
		m_meshes.remove(mesh);
	}

	/** Returns a copy of the rect of page 1 (left) or 2 (right); empty before the surface exists. */
	public synchronized RectF getPageRect(int page) {
		if (page == 1) {
			return new RectF(m_pageRectLeft);
		} else if (page == 2) {
			return new RectF(m_pageRectRight);
		}
		return new RectF();
	}

	/** Converts a point in view pixels (origin top left, y down) to renderer coordinates, in place. */
	public synchronized void translate(PointF pt) {
		pt.x -= m_viewWidth / 2f;
		pt.y = m_viewHeight / 2f - pt.y;
	}

	public void setBackgroundColor(int color) {
		m_backgroundColor = color;
	}

	/** Sets the margins around the pages, as fractions of the view width and height. */
	public synchronized void setMargins(float left, float top, float right, float bottom) {
		m_marginLeft = left;
		m_marginTop = top;
		m_marginRight = right;
		m_marginBottom = bottom;
		updatePageRects();
	}

	/** Sets CurlView.SHOW_ONE_PAGE or CurlView.SHOW_TWO_PAGES. */
	public synchronized void setViewMode(int viewMode) {
		m_viewMode = viewMode;
		updatePageRects();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Meshes are drawn back to front, so neither depth test nor culling is used.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		m_observer.onSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit is one pixel. A curl is at most 2 * radius high, and the radius stays below the
		// page width, so this depth is plenty.
		float depth = width + height + 1;
		gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -depth, depth);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		synchronized (this) {
			m_viewWidth = width;
			m_viewHeight = height;
		}
		updatePageRects();
		RectF page = getPageRect(2);
		m_observer.onPageSizeChanged(Math.round(page.width()), Math.round(page.top - page.bottom));
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		m_observer.onDrawFrame();
		int c = m_backgroundColor;
		gl.glClearColor(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f,
				Color.alpha(c) / 255f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		for (CurlMesh mesh : m_meshes) {
			mesh.onDrawFrame(gl);
		}
	}

	/** Recomputes the page rects for the view size, view mode and margins. */
	private synchronized void updatePageRects() {
		float w = m_viewWidth, h = m_viewHeight;
		// The area inside the margins.
		float left = -w / 2 + m_marginLeft * w;
		float right = w / 2 - m_marginRight * w;
		float top = h / 2 - m_marginTop * h;
		float bottom = -h / 2 + m_marginBottom * h;
		if (m_viewMode == CurlView.SHOW_TWO_PAGES) {
			float middle = (left + right) / 2;
			m_pageRectLeft.set(left, top, middle, bottom);
			m_pageRectRight.set(middle, top, right, bottom);
		} else {
			// The left page waits just left of the view, so a page curled back comes in from there.
			m_pageRectRight.set(left, top, right, bottom);
			m_pageRectLeft.set(left - (right - left), top, left, bottom);
		}
	}
}
