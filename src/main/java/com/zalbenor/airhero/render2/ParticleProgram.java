package com.zalbenor.airhero.render2;

import java.util.Vector;

import com.zalbenor.airhero.render.Drawable2;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shader program wrapper for particle drawing. The parameter names of setFrameData are not tied
 * to their meaning; each implementation reads them differently.
 */
public interface ParticleProgram extends GlResource {

	void setCamera(GL10 gl, float[] projMatrix, float[] viewMatrix);

	void applyDepthMatrix(GL10 gl, float[] matrix);

	void bind(GL10 gl);

	void applyMatrix(GL10 gl, float[] matrix);

	void bindDepth(GL10 gl);

	void setProgramListener(ProgramListener listener);

	/**
	 * Lets the owner bind vertex attributes once the program's locations are known; -1 marks a
	 * location the program lacks.
	 */
	interface ProgramListener {
		void onBindDepthPosition(GL10 gl, int positionHandle);

		void onBindAttributes(GL10 gl, int samplerIndex, int positionIndex,
				int normalIndex, int coordinateIndex);
	}

	void setFrameData(GL10 gl, int aliveCount, float[] colorBuffer,
			float[] alphaBuffer, float[] sizeBuffer, float[] vertexBuffer,
			Drawable2.Vector3 color, Vector<Drawable2.Offset3> velocityBuffer);
}
