package com.dalmenia.abv.views.curl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The page's geometry, flat and curled, as the mesh hands it to GL. */
@RunWith(RobolectricTestRunner.class)
public class CurlMeshTest {

	@Test
	public void curlLiftsThePageBeyondTheAxisAroundTheCylinder() {
		CurlMesh mesh = new CurlMesh(10);
		mesh.setRect(new RectF(-100, 150, 100, -150));
		mesh.reset();
		for (float[] vertex : draw(mesh)) {
			assertEquals(0, vertex[2], 0);
		}

		// Dragged from the right edge to the left: the axis runs up the middle and the right half
		// wraps around a cylinder of radius 20, its edge lying flat on top, mirrored.
		mesh.curl(new PointF(0, 0), new PointF(-1, 0), 20);
		float highest = 0, leftmost = 0;
		for (float[] vertex : draw(mesh)) {
			float z = vertex[2];
			assertTrue(z >= 0 && z <= 40.001f);
			if (vertex[0] < -0.001f && z < 39.999f) {
				// Left of the axis only the flat half and the mirrored edge can lie.
				assertEquals(0, z, 0.001f);
			}
			highest = Math.max(highest, z);
			leftmost = Math.min(leftmost, z == 0 ? 0 : vertex[0]);
		}
		assertEquals(40, highest, 0.001f);
		// The right edge, 100 from the axis, lies 100 - 20 * PI back over the page.
		assertEquals(-(100 - 20 * Math.PI), leftmost, 0.01);
	}

	/** Draws the mesh on a GL that records the vertices of every strip drawn. */
	private static List<float[]> draw(CurlMesh mesh) {
		List<float[]> vertices = new ArrayList<>();
		FloatBuffer[] pointer = new FloatBuffer[1];
		mesh.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glVertexPointer")) {
						pointer[0] = (FloatBuffer) args[3];
					} else if (method.getName().equals("glDrawArrays")) {
						for (int i = (Integer) args[1]; i < (Integer) args[1] + (Integer) args[2]; i++) {
							vertices.add(new float[] { pointer[0].get(3 * i), pointer[0].get(3 * i + 1), pointer[0].get(3 * i + 2) });
						}
					}
					return null;
				}));
		return vertices;
	}
}
