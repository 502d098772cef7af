/*
 * Builds and drives a GLES 3.0 program that draws textured geometry blended toward a fixed fog
 * color by eye distance, with alpha fading toward the left and right texture edges.
 * onSurfaceCreated releases old handles and then loads (compile and link). bind makes the program
 * current, caches every uniform and attribute location and uploads the fog constants once.
 * setFrameData and applyMatrix then write matrices into those cached locations. The initialized
 * flag skips repeated bind work until unbind or release clears it. The listener receives the
 * cached locations so it can supply vertex data.
 */
package com.zalbenor.airhero.render2;

import android.opengl.GLES30;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.zalbenor.airhero.render.Drawable2;

/**
 * Textured quad program with linear distance fog; uniforms are only pushed while this program is
 * current, so callers must call bind before setFrameData or applyMatrix.
 */
public class FogTextureProgram implements ParticleProgram {
    /**
     * Fog is linear in view-space distance, scaled by density and clamped to 0..1: with start 10,
     * end 45 and density 0.5, a vertex 27.5 units away gets (27.5-10)/35*0.5 = 0.25, and full fog
     * is only reached at 80 units.
     */
    protected String vertexSource = ""
            + "precision highp float;"
            + "uniform mat4 uProjMatrix;"
            + "uniform mat4 uViewMatrix;"
            + "uniform mat4 uModelMatrix;"
            + "uniform float uFogDensity;" // 雾效的浓度
            + "uniform float uFogStart;" // 雾效的收尾范围
            + "uniform float uFogEnd;"
            + "attribute vec3 aPosition;"
            + "attribute vec3 aNormal;"
            + "attribute vec2 aCoordinate;"
            + "varying vec2 vCoordinate;"
            + "varying vec3 vFogIntensity;"
            + "void main(){"
            + "    gl_Position=uProjMatrix*uViewMatrix*uModelMatrix*vec4(aPosition,1);"
            + "    vCoordinate=aCoordinate;"

            + "    vec3 viewPos = vec3(uViewMatrix*uModelMatrix*vec4(aPosition,1));"
            + "    float eyeDist = length(viewPos);"
            + "    float fogIntensity=1.0;"// 0.0表示完全使用纹理值，1.0表示完全使用雾的颜色值
            + "    fogIntensity=(eyeDist-uFogStart)/(uFogEnd-uFogStart)*uFogDensity;"
            + "    fogIntensity=clamp(fogIntensity,0.0,1.0);"
            + "    vFogIntensity=vec3(fogIntensity,fogIntensity,fogIntensity);"
            + "}";

    /**
     * Alpha is 0.5-|x-0.5| scaled by 1.9: 0.95 at the horizontal center (x=0.5), 0.475 at x=0.25,
     * and 0 at both edges, so each quad fades out sideways.
     */
    protected String fragmentSource = ""
            + "precision highp float;"
            + "uniform sampler2D uTexture;"
            + "uniform vec3 uFogColor;" // 雾效的颜色值
            + "varying vec2 vCoordinate;"
            + "varying vec3 vFogIntensity;"
            + "void main(){"
            + "   float alpha = 0.5-sqrt((vCoordinate.x-0.5)*(vCoordinate.x-0.5));"
            + "    vec4 color=texture2D(uTexture,vCoordinate);"
            + "   vec3 color3 = mix(vec3(color), uFogColor, vFogIntensity);"
            + "   gl_FragColor = vec4(color3, alpha * 1.9);"
            + "}";

    /**
     * -1 means not yet created or already released; load stores 0 for a program that failed to
     * link.
     */
    protected int program = -1;
    protected int vertexShader = -1;
    protected int fragmentShader = -1;

    /**
     * Filled only by bind; they stay -1 until the first bind after load.
     */
    protected int projMatrixLocation = -1;
    protected int viewMatrixLocation = -1;
    protected int modelMatrixLocation = -1;
    protected int textureLocation = -1;
    protected int positionLocation = -1;
    protected int coordinateLocation = -1;

    protected int fogDensityLocation = -1;
    protected int fogStartLocation = -1;
    protected int fogEndLocation = -1;
    protected int fogColorLocation = -1;

    /**
     * Pushed to the GPU only inside bind, so changing these takes effect on the next bind after
     * unbind or release.
     */
    protected float fogStart = 10.0f;
    protected float fogEnd = 45.0f;
    protected float fogDensity = 0.5f;
    protected float[] fogColor = {0.8f, 0.9f, 1.0f}; // 雾的颜色值

    protected ProgramListener listener = null;
    /**
     * Set by bind and cleared by unbind and release, so the next bind repeats the location lookups
     * and fog uploads.
     */
    private boolean initialized = false;

    @Override
    public void setCamera(GL10 gl, float[] projMatrix, float[] viewMatrix) {

    }

    @Override
    public void setFrameData(GL10 gl, int count, float[] proj, float[] camera, float[] rotate, float[] tmp, Drawable2.Vector3 position,
                                Vector<Drawable2.Offset3> velocities) {
        // glUniform writes to the currently used program, so bind must run first; only the
        // projection and view arrays are read, and the other arguments are ignored.
        GLES30.glUniformMatrix4fv(projMatrixLocation, 1, false, proj, 0);
        GLES30.glUniformMatrix4fv(viewMatrixLocation, 1, false, camera, 0);
    }

    @Override
    public void applyMatrix(GL10 gl, float[] modelMatrix) {
        GLES30.glUniformMatrix4fv(modelMatrixLocation, 1, false, modelMatrix, 0);
        // The fourth argument is -1 because this program looks up no location for that slot.
        if (null != listener)
            listener.onBindAttributes(gl, textureLocation, positionLocation, -1, coordinateLocation);
    }

    @Override
    public void load(GL10 gl10) {
        // compileShader returns 0 for a shader that fails to compile.
        vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);

        program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);
        GLES30.glLinkProgram(program);

        int[] linkState = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkState, 0);
        // On link failure the program becomes 0, and a later glUseProgram(0) leaves no program
        // current.
        if (linkState[0] == 0) {
            GLES30.glDeleteProgram(program);
            program = 0;
        }
    }

    @Override
    public void unbind(GL10 gl10) {
        initialized = false;
        GLES30.glUseProgram(0);
    }

    @Override
    public void bind(GL10 gl10) {
        // Skipping here keeps repeated per-frame bind calls from re-querying locations.
        if (initialized)
            return;
        initialized = true;

        GLES30.glUseProgram(program);

        projMatrixLocation = GLES30.glGetUniformLocation(program, "uProjMatrix");
        viewMatrixLocation = GLES30.glGetUniformLocation(program, "uViewMatrix");
        modelMatrixLocation = GLES30.glGetUniformLocation(program, "uModelMatrix");
        textureLocation = GLES30.glGetUniformLocation(program, "uTexture");
        positionLocation = GLES30.glGetAttribLocation(program, "aPosition");
        coordinateLocation = GLES30.glGetAttribLocation(program, "aCoordinate");

        fogDensityLocation = GLES30.glGetUniformLocation(program, "uFogDensity");
        fogStartLocation = GLES30.glGetUniformLocation(program, "uFogStart");
        fogEndLocation = GLES30.glGetUniformLocation(program, "uFogEnd");
        fogColorLocation = GLES30.glGetUniformLocation(program, "uFogColor");

        // Uniform values persist in the program object, so uploading them once per bind is enough
        // for every later draw.
        GLES30.glUniform1f(fogDensityLocation, fogDensity);
        GLES30.glUniform1f(fogStartLocation, fogStart);
        GLES30.glUniform1f(fogEndLocation, fogEnd);
        GLES30.glUniform3f(fogColorLocation, fogColor[0], fogColor[1], fogColor[2]);
    }

    @Override
    public void release(GL10 gl10) {
        // Each handle is deleted only when it is not -1 and is then reset, so calling release
        // twice does nothing the second time.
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
    public void bindDepth(GL10 gl10) {
    }

    @Override
    public void applyDepthMatrix(GL10 gl, float[] proj) {

    }

    @Override
    public void setProgramListener(ProgramListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the shader handle, or 0 after deleting it when compilation fails.
     */
    public int compileShader(int type, String shaderCode){
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, shaderCode);
        GLES30.glCompileShader(shader);

        int[] compileState = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileState, 0);
        if (0 == compileState[0]) {
            GLES30.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Release runs first so stale handles are deleted and initialized is cleared, forcing the
        // next bind to re-query the new program.
        release(gl);
        load(gl);
    }
}
