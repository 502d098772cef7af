/*
 * Wraps a textured shader program that blends each fragment towards a fixed fog colour according
 * to distance. load compiles and links the program once. bind makes it current, resolves uniform
 * and attribute locations once per bind cycle and uploads the fog settings. setFrameData uploads
 * the projection and view matrices, and applyMatrix uploads the model matrix, then lets the
 * listener bind vertex attributes using the resolved locations. bind must come before setFrameData
 * and applyMatrix, because the locations are −1 until it runs.
 */
package com.zalbenor.airhero.render2;

import android.opengl.GLES30;

import com.zalbenor.airhero.render.Drawable2;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FogShaderProgram implements ParticleProgram {
	/**
	 * GL handles start at −1, meaning not created; a failed compile or link stores 0 instead.
	 */
	protected int program = -1;
	protected int vertexShader = -1;
	protected int fragmentShader = -1;
	protected int projLocation = -1;
	protected int viewLocation = -1;
	protected int modelLocation = -1;
	protected int textureLocation = -1;
	protected int positionLocation = -1;
	protected int coordLocation = -1;
	protected int fogDensityLocation = -1;
	protected int fogStartLocation = -1;
	protected int fogEndLocation = -1;
	protected int fogColorLocation = -1;

	/**
	 * Fog ramps from fogStart to fogEnd over the clip-space length and is scaled by fogDensity;
	 * the colour is RGB in 0–1.
	 */
	private float fogStart = 10.0f;
	private float fogEnd = 80.0f;
	private float fogDensity = 0.5f;
	float fogColor[] = {0.8f, 0.9f, 1.0f};

	protected ParticleProgram.ProgramListener listener = null;
	private boolean initialized = false;

	public FogShaderProgram() {
		initialized = false;
	}

	/**
	 * No-op; projection and view are uploaded by setFrameData instead.
	 */
	@Override
	public void setCamera(GL10 gl, float[] projMatrix, float[] viewMatrix) {

	}

	@Override
	public void applyDepthMatrix(GL10 gl, float[] matrix) {

	}

	@Override
	public void applyMatrix(GL10 gl, float[] mMatrix) {
		// Passes −1 as the normal index because the shader declares no normal attribute.
		GLES30.glUniformMatrix4fv(modelLocation, 1, false, mMatrix, 0);
		if (listener != null)
			listener.onBindAttributes(gl, textureLocation, positionLocation,
					-1, coordLocation);
	}

	/**
	 * Fog intensity is how far the clip-space position's length (w included) lies beyond
	 * uFogStart, as a fraction of the fog range, times the density, clamped to 0–1. A length of 45
	 * gives (45−10)/70·0.5 = 0.25, and full fog needs a length of 150.
	 */
	private String vertexSource = "precision highp float;  " + 
			"uniform mat4 uProjMatrix;" + 
			"uniform mat4 uViewMatrix;" + 
			"uniform mat4 uModelMatrix;" + 
			"uniform vec3 uCamera;" + 
			"uniform float uFogDensity;" + 
			"uniform float uFogStart;" + 
			"uniform float uFogEnd;" + 
			"attribute vec3 aPosition;" + 
			"attribute vec2 aCoordinate;" + 
			"varying vec2 vCoordinate;" + 
			"varying vec3 vFogIntensity;" + 
			"void main(){" + 
			"    gl_Position=uProjMatrix*uViewMatrix*uModelMatrix*vec4(aPosition,1);" + 
			"    vCoordinate=aCoordinate;" + 
			"    float eyeDist = length(gl_Position);" + 
			"    float fogIntensity=1.0;"+
			"    fogIntensity=(eyeDist-uFogStart)/(uFogEnd-uFogStart)*uFogDensity;" + 
			"    fogIntensity=clamp(fogIntensity,0.0,1.0);" + 
			"    vFogIntensity=vec3(fogIntensity,fogIntensity,fogIntensity);" + 
			"}";
	/**
	 * Mixes the texel's RGB towards uFogColor by that intensity and keeps the texel's alpha.
	 */
	private String fragmentSource = "precision highp float;" + 
			"uniform sampler2D uTexture;" + 
			"uniform vec3 uFogColor;" + 
			"varying vec2 vCoordinate;" + 
			"varying vec3 vFogIntensity;" + 
			"void main(){" + 
			"   vec4 color=texture2D(uTexture,vCoordinate);" + 
			"   vec3 color3 = mix(vec3(color), uFogColor, vFogIntensity);" +
			"   gl_FragColor = vec4(color3, color.a);" + 
			"}";

	@Override
	public void load(GL10 gl) {
		// The vertexShader guard makes repeated loads no-ops until release resets it.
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
		// On link failure program becomes 0, which glUseProgram treats as no program.
		if (linkStatus[0] == 0) {
			GLES30.glDeleteProgram(program);
			program = 0;
		}
	}

	@Override
	public void unbind(GL10 gl) {
		// Clearing the flag makes the next bind re-issue glUseProgram and re-query the locations.
		initialized = false;
		GLES30.glUseProgram(0);
	}

	@Override
	public void bind(GL10 gl) {
		// Skips everything while already bound, so the fog uniforms are set once per bind cycle,
		// not once per draw.
		if (initialized)
			return;
		initialized = true;
		GLES30.glUseProgram(program);
		projLocation = GLES30.glGetUniformLocation(program, "uProjMatrix");
		viewLocation = GLES30.glGetUniformLocation(program, "uViewMatrix");
		modelLocation = GLES30.glGetUniformLocation(program, "uModelMatrix");
		textureLocation = GLES30.glGetUniformLocation(program, "uTexture");
		positionLocation = GLES30.glGetAttribLocation(program, "aPosition");
		coordLocation = GLES30.glGetAttribLocation(program, "aCoordinate");
		fogDensityLocation = GLES30.glGetUniformLocation(program, "uFogDensity");
		fogStartLocation = GLES30.glGetUniformLocation(program, "uFogStart");
		fogEndLocation = GLES30.glGetUniformLocation(program, "uFogEnd");
		fogColorLocation = GLES30.glGetUniformLocation(program, "uFogColor");

		GLES30.glUniform1f(fogDensityLocation, fogDensity);
		GLES30.glUniform1f(fogStartLocation, fogStart);
		GLES30.glUniform1f(fogEndLocation, fogEnd);
		GLES30.glUniform3f(fogColorLocation, fogColor[0], fogColor[1], fogColor[2]);
	}

	@Override
	public void release(GL10 gl) {
		// Each object is deleted only if it was created, and its handle is reset to −1 so that
		// load rebuilds everything.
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
	 * The third argument is used as the projection matrix and the fifth as the view matrix; both
	 * need at least 16 floats.
	 */
	@Override
	public void setFrameData(GL10 gl, int aliveCount, float projMatrix[],
			float alphaBuffer[], float viewMatrix[], float[] vertexBuffer,
			Drawable2.Vector3 color, Vector<Drawable2.Offset3> velocityBuffer) {
		GLES30.glUniformMatrix4fv(projLocation, 1, false, projMatrix, 0);
		GLES30.glUniformMatrix4fv(viewLocation, 1, false, viewMatrix, 0);
	}

	@Override
	public void bindDepth(GL10 gl) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Releasing first resets the handles to −1, so load's guard lets it build new objects for
		// the new surface.
		release(gl);
		load(gl);
	}
}
