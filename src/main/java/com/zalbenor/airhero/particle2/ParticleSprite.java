/*
 * Draws an emitter's particles as textured GL points that follow an item. draw builds a model
 * matrix from an Aircraft item's position and angles and passes it to drawWithMatrix.
 * drawWithMatrix registers this sprite as the parent RenderNode's draw listener and asks the node
 * to draw. onDraw, the listener callback, advances the emitter by the elapsed seconds and binds
 * its buffers to the given attribute locations before drawing aliveCount points. load must run
 * before any drawing, because onDraw does nothing until loadTexture has created the texture.
 */
package com.zalbenor.airhero.particle2;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.render2.GlResource;
import com.zalbenor.airhero.render2.RenderNode;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSprite implements Drawable2, RenderNode.DrawListener {
	private BasicItem item;
	private ParticleEmitter emitter;
	private RenderNode listener = null;
	private Bitmap bitmap = null;
	/**
	 * Stays −1 until loadTexture succeeds, and onDraw skips all work while it is −1.
	 */
	private int textureId = -1;
	/**
	 * Time origin for the shader's currentTime uniform.
	 */
	private long startTime = System.nanoTime();

	public ParticleSprite(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Immutable value types that ParticleEmitter.update builds and passes to writeParticle.
	 */
	public static class Position {
		public final float x;
		public final float y;
		public final float z;

		public Position(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	public static class Velocity {
		public final float vx;
		public final float vy;
		public final float vz;

		public Velocity(float vx, float vy, float vz) {
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
		}
	}

	/**
	 * Each stride is the component count times four bytes (12, 16, 12, 4, 4); each buffer is
	 * rewound first because a client-side pointer reads from the buffer's current position.
	 */
	private void bindBuffers(ParticleEmitter emitter, int pointSizeLocation,
			int positionLocation, int colorLocation, int velocityLocation,
			int alphaLocation, int sizeLocation) {
		GLES30.glUniform1f(pointSizeLocation, emitter.getPointSize());
		((Buffer) emitter.getPositionBuffer()).position(0);
		GLES30.glEnableVertexAttribArray(positionLocation);
		GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT,
				false, 12, emitter.getPositionBuffer());
		((Buffer) emitter.getColorBuffer()).position(0);
		GLES30.glEnableVertexAttribArray(colorLocation);
		GLES30.glVertexAttribPointer(colorLocation, 4, GLES30.GL_FLOAT, false,
				16, emitter.getColorBuffer());
		((Buffer) emitter.getVelocityBuffer()).position(0);
		GLES30.glEnableVertexAttribArray(velocityLocation);
		GLES30.glVertexAttribPointer(velocityLocation, 3, GLES30.GL_FLOAT,
				false, 12, emitter.getVelocityBuffer());
		((Buffer) emitter.getAlphaBuffer()).position(0);
		GLES30.glEnableVertexAttribArray(alphaLocation);
		GLES30.glVertexAttribPointer(alphaLocation, 1, GLES30.GL_FLOAT, false,
				4, emitter.getAlphaBuffer());
		((Buffer) emitter.getSizeBuffer()).position(0);
		GLES30.glEnableVertexAttribArray(sizeLocation);
		GLES30.glVertexAttribPointer(sizeLocation, 1, GLES30.GL_FLOAT, false,
				4, emitter.getSizeBuffer());
	}

	@Override
	public void onDraw(GL10 gl, int samplerLocation, int currentTimeLocation,
			int pointSizeLocation, int alphaLocation, int positionLocation,
			int colorLocation, int velocityLocation, int coordinateLocation,
			int sizeLocation) {
		if (textureId != -1) {
			GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
			GLES30.glUniform1i(samplerLocation, 0);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
			// Seconds since construction; for example, 2,500,000,000 ns elapsed gives 2.5.
			float currentTime = (System.nanoTime() - startTime) / 1.0F / 1000000000.0f;
			GLES30.glUniform1f(currentTimeLocation, currentTime);
			// The emitter advances once per callback, so particlesPerUpdate particles are added
			// every drawn frame; setEmitter must have been called first, or this dereferences
			// null.
			emitter.update(currentTime);
			GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
			GLES30.glUniform1i(alphaLocation, 0);
			bindBuffers(emitter, pointSizeLocation, positionLocation,
					colorLocation, velocityLocation, coordinateLocation,
					sizeLocation);
			// Draws one point per filled slot, at most maxParticles.
			GLES30.glDrawArrays(GLES30.GL_POINTS, 0, emitter.getAliveCount());
		}
	}

	@Override
	public void load(GL10 gl) {
		loadTexture();
	}

	@Override
	public void draw(GL10 gl) {
		// Without an Aircraft item the identity matrix is used.
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		if (item != null) {
			if (item instanceof Aircraft) {
				Aircraft aircraft = (Aircraft) item;
				Matrix.translateM(matrix, 0, aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ());
				// Angles are converted from radians to degrees; after the translation, heading is
				// applied about −Y with a 90-degree offset, then pitch about X and roll about −Z,
				// in that order.
				Matrix.rotateM(matrix, 0, (float) (aircraft.getHeading() * 180.0 / Math.PI + 90.0),
						0.0f, -1.0f, 0.0f);
				Matrix.rotateM(matrix, 0, (float) (aircraft.getPitch() * 180.0 / Math.PI), 1.0f, 0.0f, 0.0f);
				Matrix.rotateM(matrix, 0, (float) (aircraft.getRoll() * 180.0 / Math.PI), 0.0f, 0.0f, -1.0f);
			}
		}
		drawWithMatrix(gl, matrix);
	}

	@Override
	public void drawBack(GL10 gl) {
	}

	@Override
	public void setParent(GlResource parent) {
		// A parent that is not a RenderNode leaves the current listener unchanged.
		if (parent instanceof RenderNode)
			listener = (RenderNode) parent;
	}

	@Override
	public GlResource getParent() {
		return listener;
	}

	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}

	public void drawWithMatrix(GL10 gl, float[] matrix) {
		// Does nothing until a RenderNode parent has been set.
		if (listener != null) {
			listener.attachListener(this);
			listener.draw(gl, matrix);
		}
	}

	protected void loadTexture() {
		int[] textureHandler = new int[1];
		// A null or recycled bitmap leaves textureId at −1, so nothing is drawn.
		if (bitmap != null && !bitmap.isRecycled()) {
			GLES30.glGenTextures(1, textureHandler, 0);
			textureId = textureHandler[0];
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureHandler[0]);
			// Nearest filtering when minified, linear when magnified, and edges clamped; the
			// bitmap is then uploaded as mip level 0.
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
		}
	}

	public void setEmitter(ParticleEmitter emitter) {
		this.emitter = emitter;
	}
}
