// Stand-in for OpenGL ES: no OpenGL runs on the JVM, so tests play the GL thread themselves
// (CurlRenderer.onSurfaceCreated, onSurfaceChanged, onDrawFrame) with this GL10, whose every call
// does nothing. Only glGenTextures does something: it hands out increasing texture ids.
package com.dalmenia.stubs;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL10 whose calls do nothing; methods with a result return 0 or null.
 */
public final class NoOpGL10 {

	private NoOpGL10() {
	}

	public static GL10 create() {
		final AtomicInteger nextId = new AtomicInteger(1);
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "glGenTextures":
						// glGenTextures(int n, int[] ids, int offset)
						for (int i = 0; i < (Integer) args[0]; i++) {
							((int[]) args[1])[(Integer) args[2] + i] = nextId.getAndIncrement();
						}
						return null;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "NoOpGL10";
					default:
						// GL10 only returns int (glGetError) or String (glGetString) besides void.
						return method.getReturnType() == int.class ? 0 : null;
					}
				});
	}
}
