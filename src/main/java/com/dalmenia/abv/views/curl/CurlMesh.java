package com.dalmenia.abv.views.curl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

/**
 * One page of the curl view: a rectangle in renderer coordinates (see {@link CurlRenderer}) that
 * can be bent around a cylinder and is drawn with a front and a back texture.
 * <p>
 * The page is cut into strips parallel to the curl axis: the flat part, the strips around the
 * cylinder and the part lying flipped over. They are drawn in that order, so later strips, which
 * lie higher, cover earlier ones and no depth test is needed. The geometry is built on the UI
 * thread (reset, setRect, curl) and drawn on the GL thread (onDrawFrame); both lock the mesh.
 */
public class CurlMesh {
	// Alpha of the curled-over (back-facing) part, shared by all meshes.
	private static volatile float m_alpha = 1f;

	// Largest number of vertices a strip can have: a rectangle cut by two parallel lines.
	private static final int MAX_STRIP_VERTICES = 6;

	private final int m_halfSplits;
	private final RectF m_rect = new RectF();
	private boolean m_flipTexture = false;

	// Bitmaps are only stored here; the GL thread uploads them on its next draw.
	private Bitmap m_bitmapFront;
	private Bitmap m_bitmapBack;
	private boolean m_texturesChanged = false;
	// Texture ids of front and back, null until the GL thread makes them.
	private int[] m_textureIds;

	// Curl axis (point and unit direction) and radius of the geometry being built.
	private double m_posX, m_posY, m_dirX, m_dirY, m_radius;

	// Geometry: x, y, z and u, v per vertex; each strip is a convex polygon drawn as a triangle fan.
	private final FloatBuffer m_vertices;
	private final FloatBuffer m_texCoords;
	private final int[] m_stripStart;
	private final int[] m_stripCount;
	private final boolean[] m_stripBack;
	private int m_strips;
	private int m_vertexCount;

	// Scratch polygons for clipping.
	private final double[] m_ax = new double[8], m_ay = new double[8];
	private final double[] m_bx = new double[8], m_by = new double[8];

	/**
	 * @param maxCurlSplits
	 *            most strips used around the cylinder (at least two: one on each side of the top)
	 */
	public CurlMesh(int maxCurlSplits) {
		m_halfSplits = Math.max(1, maxCurlSplits / 2);
		int maxStrips = 2 * m_halfSplits + 2;
		m_stripStart = new int[maxStrips];
		m_stripCount = new int[maxStrips];
		m_stripBack = new boolean[maxStrips];
		m_vertices = allocate(maxStrips * MAX_STRIP_VERTICES * 3);
		m_texCoords = allocate(maxStrips * MAX_STRIP_VERTICES * 2);
		reset();
	}

	/** Sets the alpha of the curled-over part of every mesh. */
	public static void setAlpha(float alpha) {
		m_alpha = alpha;
	}

	/** Mirrors the texture horizontally. */
	public synchronized void setFlipTexture(boolean flip) {
		m_flipTexture = flip;
	}

	/** Forgets the GL textures (their surface is gone); the bitmaps are uploaded again on the next draw. */
	public synchronized void resetTexture() {
		m_textureIds = null;
		m_texturesChanged = true;
	}

	/** Sets the page rectangle, in renderer coordinates; takes effect at the next reset or curl. */
	public synchronized void setRect(RectF r) {
		m_rect.set(r);
	}

	/**
	 * Sets the page images. Without a back bitmap the back shows the front, mirrored as if seen
	 * through the page.
	 */
	public synchronized void setBitmap(Bitmap front, Bitmap back) {
		m_bitmapFront = front;
		m_bitmapBack = back;
		m_texturesChanged = true;
	}

	/** Lays the page flat on its rectangle. */
	public synchronized void reset() {
		// An axis along the left edge pointing right leaves the whole page on the flat side.
		m_posX = m_rect.left;
		m_posY = m_rect.top;
		m_dirX = 1;
		m_dirY = 0;
		m_radius = 0;
		build(0, false);
	}

	/**
	 * Bends the page around a cylinder whose axis is the line through curlPos along curlDir. The
	 * part of the page on the side opposite to curlDir is lifted: it wraps around the cylinder and,
	 * past half a turn, lies flat at height 2 * radius, mirrored back over the page.
	 */
	public synchronized void curl(PointF curlPos, PointF curlDir, double radius) {
		double len = Math.sqrt(curlDir.x * curlDir.x + curlDir.y * curlDir.y);
		if (!(len > 0) || Double.isNaN(radius)) {
			reset();
			return;
		}
		m_posX = curlPos.x;
		m_posY = curlPos.y;
		m_dirX = curlDir.x / len;
		m_dirY = curlDir.y / len;
		m_radius = Math.max(radius, 0);
		build(m_radius > 0 ? m_halfSplits : 0, true);
	}

	/**
	 * Draws the page, uploading its bitmaps first if needed. Called on the GL thread only.
	 */
	synchronized void onDrawFrame(GL10 gl) {
		if (m_textureIds == null) {
			m_textureIds = new int[2];
			gl.glGenTextures(2, m_textureIds, 0);
			for (int id : m_textureIds) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			}
			m_texturesChanged = true;
		}
		if (m_texturesChanged) {
			loadTexture(gl, m_textureIds[0], m_bitmapFront);
			loadTexture(gl, m_textureIds[1], m_bitmapBack);
			m_texturesChanged = false;
		}

		boolean textured = m_bitmapFront != null;
		if (!textured) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_texCoords);
		for (int i = 0; i < m_strips; i++) {
			boolean back = m_stripBack[i];
			boolean ownBack = back && textured && m_bitmapBack != null;
			if (textured) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureIds[ownBack ? 1 : 0]);
			}
			// A back image is seen from behind: mirror it so its left edge meets the front's right
			// edge. A flipped texture is mirrored once more.
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			if (ownBack != m_flipTexture) {
				gl.glTranslatef(1, 0, 0);
				gl.glScalef(-1, 1, 1);
			}
			gl.glColor4f(1, 1, 1, back ? m_alpha : 1f);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, m_stripStart[i], m_stripCount[i]);
		}
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (!textured) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}

	/**
	 * Uploads a bitmap, scaled to power-of-two sides as old GL needs; texture coordinates stay 0..1.
	 */
	private static void loadTexture(GL10 gl, int id, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		Bitmap pot = Bitmap.createScaledBitmap(bitmap, powerOfTwo(bitmap.getWidth()),
				powerOfTwo(bitmap.getHeight()), true);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pot, 0);
		if (pot != bitmap) {
			pot.recycle();
		}
	}

	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	private static FloatBuffer allocate(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Distance of (x, y) from the curl axis into the lifted side; negative on the flat side. */
	private double dist(double x, double y) {
		return (m_posX - x) * m_dirX + (m_posY - y) * m_dirY;
	}

	/**
	 * Rebuilds the strips for the current axis: the flat part, 2 * halfSplits strips around the
	 * cylinder (the first half facing up, the second facing down) and, if curled, the flipped part.
	 */
	private void build(int halfSplits, boolean curled) {
		m_strips = 0;
		m_vertexCount = 0;
		m_vertices.clear();
		m_texCoords.clear();
		double inf = Double.POSITIVE_INFINITY;
		addStrip(-inf, 0, false);
		if (halfSplits > 0) {
			double step = Math.PI * m_radius / (2 * halfSplits);
			for (int k = 0; k < 2 * halfSplits; k++) {
				addStrip(k * step, (k + 1) * step, k >= halfSplits);
			}
		}
		if (curled) {
			addStrip(Math.PI * m_radius, inf, true);
		}
		m_vertices.position(0);
		m_texCoords.position(0);
	}

	/** Adds the part of the page with lo <= dist <= hi, mapped onto the curl, as one strip. */
	private void addStrip(double lo, double hi, boolean back) {
		m_ax[0] = m_rect.left;  m_ay[0] = m_rect.top;
		m_ax[1] = m_rect.left;  m_ay[1] = m_rect.bottom;
		m_ax[2] = m_rect.right; m_ay[2] = m_rect.bottom;
		m_ax[3] = m_rect.right; m_ay[3] = m_rect.top;
		int n = clip(m_ax, m_ay, 4, 1, lo, m_bx, m_by);
		n = clip(m_bx, m_by, n, -1, hi, m_ax, m_ay);
		if (n < 3) {
			return;
		}
		double width = m_rect.right - m_rect.left;
		double height = m_rect.top - m_rect.bottom;
		double r = m_radius;
		for (int i = 0; i < n; i++) {
			double x = m_ax[i], y = m_ay[i];
			double raw = dist(x, y);
			double d = Math.min(Math.max(raw, lo), hi);
			// Foot of the point on the axis.
			double qx = x + m_dirX * raw, qy = y + m_dirY * raw;
			double px = x, py = y, pz = 0;
			if (d > 0 && d < Math.PI * r) {
				// On the cylinder, turned by angle a.
				double a = d / r;
				px = qx - m_dirX * r * Math.sin(a);
				py = qy - m_dirY * r * Math.sin(a);
				pz = r * (1 - Math.cos(a));
			} else if (d > 0) {
				// Past half a turn: flat on top, mirrored over the axis.
				px = qx + m_dirX * (d - Math.PI * r);
				py = qy + m_dirY * (d - Math.PI * r);
				pz = 2 * r;
			}
			m_vertices.put((float) px).put((float) py).put((float) pz);
			// Texture coordinates come from the flat position; bitmap row 0 is the page top.
			double u = width > 0 ? (x - m_rect.left) / width : 0;
			double v = height > 0 ? (m_rect.top - y) / height : 0;
			m_texCoords.put((float) u).put((float) v);
		}
		m_stripStart[m_strips] = m_vertexCount;
		m_stripCount[m_strips] = n;
		m_stripBack[m_strips] = back;
		m_strips++;
		m_vertexCount += n;
	}

	/**
	 * Clips the convex polygon (x, y; n points) to sign * (dist - limit) >= 0 into (ox, oy) and
	 * returns the new point count.
	 */
	private int clip(double[] x, double[] y, int n, double sign, double limit, double[] ox, double[] oy) {
		if (Double.isInfinite(limit)) {
			System.arraycopy(x, 0, ox, 0, n);
			System.arraycopy(y, 0, oy, 0, n);
			return n;
		}
		int m = 0;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			double a = sign * (dist(x[i], y[i]) - limit);
			double b = sign * (dist(x[j], y[j]) - limit);
			if (a >= 0) {
				ox[m] = x[i];
				oy[m++] = y[i];
			}
			if ((a > 0 && b < 0) || (a < 0 && b > 0)) {
				double t = a / (a - b);
				ox[m] = x[i] + t * (x[j] - x[i]);
				oy[m++] = y[i] + t * (y[j] - y[i]);
			}
		}
		return m;
	}
}
