/*
 * Builds and drives a GLES 3.0 point-sprite particle program. The vertex shader moves each
 * particle from its start point along its direction vector by the time elapsed since its start
 * time, can drop it by a gravity term, and fogs it by eye distance, while the fragment shader
 * fades alpha with elapsed time. onSurfaceCreated releases and loads, and initialize makes the
 * program current, caches every location and uploads the fog constants. setFrameData sets
 * projection and view. draw sets the model matrix and passes all cached locations to the
 * DrawListener, which supplies the particle attributes and the time-related uniforms.
 */
package com.zalbenor.airhero.render2;

import android.opengl.GLES30;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.zalbenor.airhero.render.Drawable2;

public class ParticleProgram2 implements RenderNode {
    /**
     * -1 means not created; load uses vertexShader being -1 as its signal to build the program.
     */
    private int vertexShader = -1;
    private int fragmentShader = -1;
    private int program = -1;

    private int projMatrixLocation = -1;
    private int viewMatrixLocation = -1;
    private int modelMatrixLocation = -1;

    // Uniform locations
    private int textureLocation = -1;
    /**
     * Uniform locations the DrawListener receives in draw so it can set the elapsed-time fade rate
     * and the current time.
     */
    private int elapsedRateLocation = -1;
    private int timeLocation = -1;

    // Attribute locations

    private int positionLocation = -1;
    /**
     * Attribute locations handed to the DrawListener, except gravityLocation, which holds the
     * location of the a_uGravity uniform despite its name.
     */
    private int colorLocation = -1;
    private int directionLocation = -1;
    private int startTimeLocation = -1;
    private int pointSizeLocation = -1;
    private int gravityLocation = -1;

    protected int fogDensityLocation = -1;
    protected int fogStartLocation = -1;
    protected int fogEndLocation = -1;
    protected int fogColorLocation = -1;

    /**
     * Uploaded only in initialize, so changing these or calling setFogEnd reaches the GPU only at
     * the next initialize after unbind or release.
     */
    protected float fogStart = 10.0f;
    protected float fogEnd = 45.0f;
    protected float fogDensity = 0.5f;
    protected float[] fogColor = {0.8f, 0.9f, 1.0f}; // 雾的颜色值

    protected DrawListener listener = null;
    /**
     * Set by initialize and cleared by unbind and release, gating the location lookups and fog
     * uploads.
     */
    private boolean initialized = false;

    /**
     * Elapsed time t = uTime - start time, position = start + direction*t, and with a_uGravity ==
     * 1 the y value also drops by t*t/8, so at t=4 a particle falls 2 units. Fog uses the same
     * linear formula as the textured program: at 27.5 units with the defaults it is
     * (27.5-10)/35*0.5 = 0.25.
     */
    protected String vertexSource = ""
            + "precision highp float;  "// 定义精度
            + "uniform mat4 uProjMatrix;"
            + "uniform mat4 uViewMatrix;"
            + "uniform mat4 uModelMatrix;"
            + "uniform float uTime;"
            + "uniform int a_uGravity;" // 是否需要重力误差补偿
            + "uniform float uFogDensity;" // 雾效的浓度
            + "uniform float uFogStart;" // 雾效的收尾范围
            + "uniform float uFogEnd;"
            + "attribute vec3 a_Position;"
            + "attribute vec4 a_Color;"
            + "attribute vec3 a_DirectionVector;"
            + "attribute float a_ParticleStartTime;"
            + "attribute float a_PointSize;"
            + "varying vec4 v_Color;"
            + "varying float v_ElapsedTime;"
            + "varying vec3 vFogIntensity;"
            + "void main(){"
            + "    v_Color = a_Color;" // 颜色值
            + "    v_ElapsedTime = uTime - a_ParticleStartTime;"// 流逝的时间
            + "    float gravityFactor = v_ElapsedTime * v_ElapsedTime / 8.0;"// 重力加速度
            + "    vec3 currentPosition = a_Position + "
            + "(a_DirectionVector * v_ElapsedTime);" // 根据方向计算位置
            + "    if (a_uGravity == 1) {" // 是否需要重力下降补偿
            + "        currentPosition.y -= gravityFactor;" // 重力下降补偿
            + "    }"
            + "    gl_Position = uProjMatrix*uViewMatrix*uModelMatrix * vec4(currentPosition, 1.0);"
            + "    gl_PointSize = a_PointSize;"// 爆炸点大小

            + "    vec3 viewPos = vec3(uViewMatrix*uModelMatrix*vec4(currentPosition,1));"// 观察坐标系中的坐标
            + "    float eyeDist = length(viewPos);"// 观察坐标系中，片源到眼睛的距离
            + "    float fogIntensity=1.0;"// 0.0表示完全使用纹理值，1.0表示完全使用雾的颜色值
            + "    fogIntensity=(eyeDist-uFogStart)/(uFogEnd-uFogStart)*uFogDensity;"
            + "    fogIntensity=clamp(fogIntensity,0.0,1.0);" // 将雾效值夹在0->1
            + "    vFogIntensity=vec3(fogIntensity,fogIntensity,fogIntensity);"
            + "}";

    /**
     * The texture is sampled with gl_PointCoord across each point sprite, and alpha is divided by
     * 1.01+t*rate: at t=0 alpha is nearly unchanged, and at t=2 with rate 0.5 it is divided by
     * 2.01, roughly halving it.
     */
    protected String fragmentSource = ""
            + "precision mediump float;"// 中等精度
            + "uniform sampler2D u_TextureUnit;"
            + "uniform vec3 uFogColor;" // 雾效的颜色值
            + "uniform float uElapsedRate;"// 流逝的比率
            + "varying vec4 v_Color;"
            + "varying float v_ElapsedTime;"// 流逝的时间
            + "varying vec3 vFogIntensity;"
            + "void main(){"
            + "   vec4 color = v_Color                  "
            + "* texture2D(u_TextureUnit, gl_PointCoord);"
            + "   vec3 color3 = mix(vec3(color), uFogColor, vFogIntensity);"
            // 流逝的时间越长，透明度越低
            + "   gl_FragColor = vec4(color3, color.a / (1.01+v_ElapsedTime*uElapsedRate));"
            + "}";

    /**
     * Only the model matrix is set here; projection and view come from setFrameData, and the
     * listener binds attributes and the remaining uniforms using the looked-up locations.
     */
    @Override
    public void draw(GL10 gl, float[] modelMatrix) {
        // Must follow initialize, since glUniform writes to whichever program is current.
        GLES30.glUniformMatrix4fv(modelMatrixLocation, 1, false, modelMatrix, 0);

        // Argument order is texture, time, elapsed rate and gravity uniforms, then position,
        // color, direction, start time and point size attributes; the listener's parameter order
        // must match.
        if (null != listener)
            listener.onDraw(gl, textureLocation, timeLocation, elapsedRateLocation, gravityLocation, positionLocation,
                    colorLocation, directionLocation, startTimeLocation, pointSizeLocation);
    }

    @Override
    public void load(GL10 gl10) {
        // Returns early while a vertex shader handle is held, including 0 from a failed compile,
        // so only release resets it and lets load build again.
        if (vertexShader != -1)
            return;
        vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);

        program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);
        GLES30.glLinkProgram(program);

        int[] linkState = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkState, 0);
        // On link failure the program becomes 0, so initialize would then make no program current.
        if (linkState[0] == 0) {
            GLES30.glDeleteProgram(program);
            program = 0;
        }
    }

    @Override
    public void unbind(GL10 gl10) {
        // Clearing the flag makes the next initialize re-query locations and re-upload fog values.
        initialized = false;
        GLES30.glUseProgram(0);
    }

    @Override
    public void initialize(GL10 gl10) {
        // Keeps repeated per-frame initialize calls from repeating the lookups.
        if (initialized)
            return;
        initialized = true;

        GLES30.glUseProgram(program);

        projMatrixLocation = GLES30.glGetUniformLocation(program, "uProjMatrix");
        viewMatrixLocation = GLES30.glGetUniformLocation(program, "uViewMatrix");
        modelMatrixLocation = GLES30.glGetUniformLocation(program, "uModelMatrix");

        textureLocation = GLES30.glGetUniformLocation(program, "u_TextureUnit");
        elapsedRateLocation = GLES30.glGetUniformLocation(program, "uElapsedRate");
        timeLocation = GLES30.glGetUniformLocation(program, "uTime");
        // Looked up as a uniform because a_uGravity is declared uniform int in the vertex shader.
        gravityLocation = GLES30.glGetUniformLocation(program, "a_uGravity");
        positionLocation = GLES30.glGetAttribLocation(program, "a_Position");
        colorLocation = GLES30.glGetAttribLocation(program, "a_Color");
        directionLocation = GLES30.glGetAttribLocation(program, "a_DirectionVector");
        startTimeLocation = GLES30.glGetAttribLocation(program, "a_ParticleStartTime");
        pointSizeLocation = GLES30.glGetAttribLocation(program, "a_PointSize");

        fogDensityLocation = GLES30.glGetUniformLocation(program, "uFogDensity");
        fogStartLocation = GLES30.glGetUniformLocation(program, "uFogStart");
        fogEndLocation = GLES30.glGetUniformLocation(program, "uFogEnd");
        fogColorLocation = GLES30.glGetUniformLocation(program, "uFogColor");

        // Fog uniforms persist in the program object, so one upload per initialize serves every
        // later draw.
        GLES30.glUniform1f(fogDensityLocation, fogDensity);
        GLES30.glUniform1f(fogStartLocation, fogStart);
        GLES30.glUniform1f(fogEndLocation, fogEnd);
        GLES30.glUniform3f(fogColorLocation, fogColor[0], fogColor[1], fogColor[2]);
    }

    @Override
    public void attachListener(DrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void release(GL10 gl10) {
        // Deletes each handle only when it is not -1 and then resets it, which lets load run again
        // afterward.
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
    public void setFrameData(GL10 gl, int count, float[] proj, float[] camera, float[] rotate, float[] tmp, Drawable2.Vector3 position,
                                Vector<Drawable2.Offset3> velocities) {
        // Only projection and view are read here; the remaining parameters are ignored, and
        // initialize must already have made this program current.
        GLES30.glUniformMatrix4fv(projMatrixLocation, 1, false, proj, 0);
        GLES30.glUniformMatrix4fv(viewMatrixLocation, 1, false, camera, 0);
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

    /**
     * Only stores the value; the uniform keeps its old value until the next initialize after
     * unbind or release.
     */
    public void setFogEnd(float end) {
        fogEnd = end;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Release must precede load, because load does nothing while vertexShader is not -1.
        release(gl);
        load(gl);
    }
}
