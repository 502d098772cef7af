/*
 * Lifecycle contract for GL-backed objects: loading, unbinding, releasing, and the surface
 * creation and resize callbacks.
 */
package com.zalbenor.airhero.render2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface GlResource {
	void load(GL10 gl);

	void unbind(GL10 gl);

	void release(GL10 gl);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onSurfaceCreated(GL10 gl, EGLConfig config);
}
