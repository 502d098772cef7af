/*
 * Wraps a shader program that draws velocity vectors as positions through a single MVP matrix,
 * fading by vector length and radially in texture coordinates. load compiles and links the program
 * once, and bind makes it current and resolves its locations. applyMatrix uploads the caller's
 * full MVP matrix and lets the listener bind attributes. setFrameData only keeps the projection
 * and view references for the getters. release deletes the GL objects, and onSurfaceCreated
 * rebuilds them.
 */
package com.zalbenor.airhero.render2;

import android.opengl.GLES30;

import com.zalbenor.airhero.render.Drawable2;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VelocityShaderProgram implements ParticleProgram {
	protected int program = -1;
	protected int vertexShader = -1;
	protected int fragmentShader = -1;
	/**
	 * These locations default to 0, not −1, until bind resolves them.
	 */
	protected int mvpLocation;
	protected int textureLocation;
	protected int velocityLocation;
	protected int coordLocation;
	/**
	 * Set only by setFrameData, and null before it is called.
	 */
	protected float[] projMatrix;
	protected float viewMatrix[];

	protected ParticleProgram.ProgramListener listener = null;
	private boolean initialized = false;

	public VelocityShaderProgram() {
		initialized = false;
	}

	@Override
	public void setCamera(GL10 gl, float[] projMatrix, float[] viewMatrix) {

	}

	@Override
	public void applyDepthMatrix(GL10 gl, float[] matrix) {
		
	}

	@Override
	public void applyMatrix(GL10 gl, float[] mMatrix) {
		// Uploads the matrix as it is, so the caller must pass the combined model-view-projection
		// matrix; −1 marks that there is no normal attribute.
		GLES30.glUniformMatrix4fv(mvpLocation, 1, false, mMatrix, 0);
		if (listener != null)
			listener.onBindAttributes(gl, textureLocation, velocityLocation, -1, coordLocation);
	}

	/**
	 * Vertex alpha fades linearly with the velocity length: length 0 gives 1, length 1 gives 0.75,
	 * and length 4 or more gives 0.
	 */
	protected String vertexSource = "precision highp float;  "
			+ "uniform mat4 uMVPMatrix;  "
			+ "attribute vec3 aVelocity;  "
			+ "attribute vec2 aCoordinate;"
			+ "varying vec2 vCoordinate;"
			+ "varying float vAlpha;"
			+ "void main()  {     gl_Position=uMVPMatrix*vec4(aVelocity,1);     "
			+ "vAlpha = distance(aVelocity, vec3(0.0, 0.0, 0.0));"
			+ "    if (vAlpha > 4.0)"
			+ "        vAlpha = 0.0;"
			+ "   else"
			+ "        vAlpha = 1.0 - vAlpha/4.0;"
			+ "    vCoordinate=aCoordinate;}  ";
	/**
	 * Alpha is 0.5 minus the distance from the texture centre, cut to 0 past radius 0.5, then
	 * multiplied by the vertex alpha and 1.8; at the centre with full vertex alpha this gives 0.9.
	 */
	protected String fragmentSource = "precision highp float;  "
			+ "uniform sampler2D uTexture;"
			+ "varying vec2 vCoordinate;"
			+ "varying float vAlpha;"
			+ "void main()  {    "
			+ "float alpha = 0.5-sqrt((vCoordinate.x-0.5)*(vCoordinate.x-0.5)+(vCoordinate.y-0.5)*(vCoordinate.y-0.5));   "
			+ "gl_FragColor=texture2D(uTexture,vCoordinate);"
			+ "  if (alpha < 0.0) {"
			+ "        gl_FragColor.a = 0.0;"
			+ "   } else {"
			+ "       gl_FragColor.a = alpha * vAlpha * 1.8;"
			+ "   }"
			+ "}  ";

	@Override
	public void load(GL10 gl) {
		// Repeated loads are no-ops until release resets vertexShader.
		if (vertexShader != -1)
			return;
		vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource);
		fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
		program = GLES30.glCreateProgram();
		GLES30.glAttachShader(program, vertexShader);
		GLES30.glAttachShader(program, fragmentShader);
		GLES30.glLinkProgram(program);
		final int[] linkStatus = new int[1];
		GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] == 0) {
			GLES30.glDeleteProgram(program);
			program = 0;
		}
	}
	
	@Override
	public void unbind(GL10 gl) {
		// Clears the flag so the next bind re-issues glUseProgram and re-queries the locations.
		initialized = false;
		GLES30.glUseProgram(0);
	}

	@Override
	public void bind(GL10 gl) {
		if (initialized)
			return;
		initialized = true;
		GLES30.glUseProgram(program);
		mvpLocation = GLES30.glGetUniformLocation(program, "uMVPMatrix");
		velocityLocation = GLES30.glGetAttribLocation(program, "aVelocity");
		textureLocation = GLES30.glGetUniformLocation(program, "uTexture");
		coordLocation = GLES30.glGetAttribLocation(program, "aCoordinate");
	}

	@Override
	public void release(GL10 gl) {
		// Deletes only the objects that were created and resets their handles to −1 so that load
		// can rebuild them.
		if (program != -1) {
			GLES30.glDeleteProgram(program);
			program = -1;
		}
		if (vertexShader != -1) {
			GLES30.glDeleteShader(vertexShader);
			vertexShader = -1;
		}
		if (fragmentShader != -1) {
			GLES30.glDeleteShader(fragmentShader);
			fragmentShader = -1;
		}
		initialized = false;
	}

	@Override
	public void setProgramListener(ProgramListener listener) {
		this.listener = listener;
	}

	public int compileShader(int type, String src) {
		int shader = GLES30.glCreateShader(type);
		GLES30.glShaderSource(shader, src);
		GLES30.glCompileShader(shader);
		final int[] compileStatus = new int[1];
		GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
		// Returns 0 instead of the shader handle when compilation fails.
		if (compileStatus[0] == 0) {
			GLES30.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}

	/**
	 * Only stores the array references without copying; the third argument is kept as the
	 * projection matrix and the fifth as the view matrix.
	 */
	@Override
	public void setFrameData(GL10 gl, int aliveCount, float projMatrix[],
			float alphaBuffer[], float viewMatrix[], float[] vertexBuffer,
			Drawable2.Vector3 color, Vector<Drawable2.Offset3> velocityBuffer) {
		this.projMatrix = projMatrix;
		this.viewMatrix = viewMatrix;
	}

	public float[] getProjMatrix() {
		return projMatrix;
	}

	public float[] getViewMatrix() {
		return viewMatrix;
	}
	
	@Override
	public void bindDepth(GL10 gl) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Releasing first lets load's −1 guard pass, so new objects are built for the new surface.
		release(gl);
		load(gl);
	}
}
