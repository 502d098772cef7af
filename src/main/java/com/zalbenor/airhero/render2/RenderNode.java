/*
 * A GlResource that draws with a model matrix, keeps a DrawListener for the drawing callback, and
 * takes per-frame data in the same parameter order as ParticleProgram.setFrameData.
 */
package com.zalbenor.airhero.render2;

import java.util.Vector;

import com.zalbenor.airhero.render.Drawable2;

import javax.microedition.khronos.opengles.GL10;

public interface RenderNode extends GlResource {
	void draw(GL10 gl, float[] matrix);

	void initialize(GL10 gl);

	void attachListener(DrawListener listener);

	void setFrameData(GL10 gl, int aliveCount, float[] colorBuffer, float[] alphaBuffer, float[] sizeBuffer, 
			float[] vertexBuffer, Drawable2.Vector3 color, Vector<Drawable2.Offset3> velocityBuffer);

	/**
	 * Receives shader locations from the node; ParticleSprite binds its buffers to them.
	 */
	interface DrawListener {
		void onDraw(GL10 gl, int samplerLocation, int currentTimeLocation,
				int pointSizeLocation, int alphaLocation, int positionLocation,
				int colorLocation, int velocityLocation,
				int coordinateLocation, int sizeLocation);
	}
}
