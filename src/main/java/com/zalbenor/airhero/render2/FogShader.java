/*
 * Builds and drives a GL program that draws textured geometry and blends a fixed fog color into
 * each pixel by a distance-based factor. onSurfaceCreated() releases and recompiles the program,
 * bind() selects it, looks up its locations and uploads the fog uniforms, setFrameData() sets
 * projection and view, and applyMatrix() runs per object with its model matrix before the listener
 * binds vertex data. The initialized flag, cleared by unbind() and release(), makes bind() do its
 * lookups once per cycle. The depth-pass methods are empty because this program has no shadow
 * pass.
 */
package com.zalbenor.airhero.render2;

import android.opengl.GLES30;

import com.zalbenor.airhero.render.Drawable2.Offset3;
import com.zalbenor.airhero.render.Drawable2.Vector3;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FogShader implements ParticleProgram {
    /**
     * Program and shader ids use -1 as "not created", which is the value load() and release()
     * test; a failed compile or link leaves 0 instead.
     */
    protected int fogProgram = -1;
    protected int vertexShaderId = -1;
    protected int fragmentShaderId = -1;

    /**
     * Locations are only valid after bind(); until then they are -1, which GL ignores for uniform
     * uploads.
     */
    protected int projMatrixLoc = -1;
    protected int viewMatrixLoc = -1;
    protected int modelMatrixLoc = -1;

    protected int textureLoc = -1;
    protected int positionLoc = -1;
    protected int coordinateLoc = -1;

    protected int fogDensityLoc = -1;
    protected int fogStartLoc = -1;
    protected int fogEndLoc = -1;
    protected int fogColorLoc = -1;
    /**
     * With these defaults the fog factor is (d - 10) / 70 * 0.5, so at eye distance 80 it is only
     * 0.5 and reaches full fog at 150.
     */
    private float fogStart = 10.0F;
    private float fogEnd = 80.0F;
    private float fogDensity = 0.5F;

    /**
     * Fog color as RGB in [0, 1], read only when bind() uploads the uniforms.
     */
    float[] fogColor = {0.8f, 0.9f, 1.0f};

    protected ProgramListener callback = null;
    private boolean initialized = false;

    /**
     * Fog distance is the length of the clip-space position; the factor is clamped to [0, 1] and
     * copied into all three channels so the fragment shader can mix per channel.
     */
    private String vertexSource =
            "precision highp float;" +
            "  uniform mat4 uProjMatrix;" +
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
            "void main()" +
            "{" +
            "    gl_Position=uProjMatrix*uViewMatrix*uModelMatrix*vec4(aPosition,1);" +
            "    vCoordinate=aCoordinate;" +
            "    float eyeDist = length(gl_Position);" +
            "    float fogIntensity=1.0;" +
            "    fogIntensity=(eyeDist-uFogStart)/(uFogEnd-uFogStart)*uFogDensity;" +
            "    fogIntensity=clamp(fogIntensity,0.0,1.0);" +
            "    vFogIntensity=vec3(fogIntensity,fogIntensity,fogIntensity);" +
            "}";

    /**
     * mix() moves the texture color toward uFogColor by the fog factor, while alpha comes from the
     * texture unchanged.
     */
    private String fragmentSource =
            "precision highp float;" +
            "uniform sampler2D uTexture;" +
            "uniform vec3 uFogColor;" +
            "varying vec2 vCoordinate;" +
            "varying vec3 vFogIntensity;" +
            "void main()" +
            "{" +
            "   vec4 color=texture2D(uTexture,vCoordinate);" +
            "   vec3 color3 = mix(vec3(color), uFogColor, vFogIntensity);" +
            "   gl_FragColor = vec4(color3, color.a);" +
            "}";

    public FogShader() {
        initialized = false;
    }

    @Override
    public void applyMatrix(GL10 gl, float[] matrix) {
        // Needs bind() first, because modelMatrixLoc is fetched there; -1 is passed for the normal
        // attribute since this program declares none.
        GLES30.glUniformMatrix4fv(modelMatrixLoc, 1, false, matrix, 0);
        if(null != callback) {
            callback.onBindAttributes(gl, textureLoc, positionLoc, -1, coordinateLoc);
        }
    }

    @Override
    public void load(GL10 gl) {
        // A second load() call returns early while shaders exist; release() resets the id to -1 so
        // onSurfaceCreated() can rebuild.
        if(-1 != vertexShaderId)
            return;

        vertexShaderId = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        fragmentShaderId = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
        fogProgram = GLES30.glCreateProgram();
        GLES30.glAttachShader(fogProgram, vertexShaderId);
        GLES30.glAttachShader(fogProgram, fragmentShaderId);
        GLES30.glLinkProgram(fogProgram);
        int[] linkStatus1 = new int[1];
        GLES30.glGetProgramiv(fogProgram, GLES30.GL_LINK_STATUS, linkStatus1, 0);
        // On link failure the program id becomes 0, so a later glUseProgram(0) selects no program
        // rather than a deleted one.
        if (0 == linkStatus1[0]) {
            GLES30.glDeleteProgram(fogProgram);
            fogProgram = 0;
        }
    }

    @Override
    public void unbind(GL10 gl) {
        // Clearing the flag forces the next bind() to look up locations and re-upload fog values.
        initialized = false;
        GLES30.glUseProgram(0);
    }

    @Override
    public void bind(GL10 gl) {
        if(initialized)
            return;
        initialized = true;
        // The program must be current before glUniform calls, because uniform uploads apply to the
        // program in use.
        GLES30.glUseProgram(fogProgram);
        projMatrixLoc = GLES30.glGetUniformLocation(fogProgram, "uProjMatrix");
        viewMatrixLoc = GLES30.glGetUniformLocation(fogProgram, "uViewMatrix");
        modelMatrixLoc = GLES30.glGetUniformLocation(fogProgram, "uModelMatrix");
        textureLoc = GLES30.glGetUniformLocation(fogProgram, "uTexture");
        positionLoc = GLES30.glGetAttribLocation(fogProgram, "aPosition");
        coordinateLoc = GLES30.glGetAttribLocation(fogProgram, "aCoordinate");
        fogDensityLoc = GLES30.glGetUniformLocation(fogProgram, "uFogDensity");
        fogStartLoc = GLES30.glGetUniformLocation(fogProgram, "uFogStart");
        fogEndLoc = GLES30.glGetUniformLocation(fogProgram, "uFogEnd");
        fogColorLoc = GLES30.glGetUniformLocation(fogProgram, "uFogColor");

        // Fog values are sent only here, so setFogEnd() and changes to fogColor take effect at the
        // next bind() after an unbind().
        GLES30.glUniform1f(fogDensityLoc, fogDensity);
        GLES30.glUniform1f(fogStartLoc, fogStart);
        GLES30.glUniform1f(fogEndLoc, fogEnd);
        GLES30.glUniform3f(fogColorLoc, fogColor[0], fogColor[1], fogColor[2]);
    }

    @Override
    public void release(GL10 gl) {
        if(-1 != fogProgram) {
            GLES30.glDeleteProgram(fogProgram);
            fogProgram = -1;
        }

        if(-1 != vertexShaderId) {
            GLES30.glDeleteShader(vertexShaderId);
            vertexShaderId = -1;
        }

        if(-1 != fragmentShaderId) {
            GLES30.glDeleteShader(fragmentShaderId);
            fragmentShaderId = -1;
        }
        initialized = false;
    }

    /**
     * No-op: projection and view reach this program through setFrameData() instead.
     */
    @Override
    public void setCamera(GL10 gl, float[] projMatrix, float[] viewMatrix) {
    }

    @Override
    public void setFrameData(GL10 gl, int texture, float[] projMatrix, float[] lightProjMatrix, float[] viewMatrix, float[] lightProjViewModelMatrix,
                                Vector3 cameraPos, Vector<Offset3> lightList) {
        // Only the two camera matrices are used; the texture, light data and camera position are
        // ignored by this program.
        GLES30.glUniformMatrix4fv(projMatrixLoc, 1, false, projMatrix, 0);
        GLES30.glUniformMatrix4fv(viewMatrixLoc, 1, false, viewMatrix, 0);
    }

    @Override
    public void applyDepthMatrix(GL10 gl, float[] matrix) {
    }

    @Override
    public void bindDepth(GL10 gl) {
    }

    @Override
    public void setProgramListener(ProgramListener listener) {
        this.callback = listener;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface means a new GL context, so old ids are dropped before compiling again.
        release(gl);
        load(gl);
    }

    public int compileShader(int type, String shaderSource) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, shaderSource);
        GLES30.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        // Returns 0 for a shader that failed to compile, after deleting it.
        if (0 == compileStatus[0]) {
            GLES30.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    public void setFogEnd(float end) {
        // Stored only; see bind() for when the value reaches the shader.
        fogEnd = end;
    }
}
