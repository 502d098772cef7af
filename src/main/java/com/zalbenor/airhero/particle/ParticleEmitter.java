/*
 * Holds GLSL sources for a point-sprite particle effect. Once initialize runs on a thread with a
 * current GL context, it compiles and links them into a program and uploads the particle texture.
 * In the vertex shader each particle starts at a_Position and moves along a_DirectionVector for
 * the time elapsed since a_ParticleStartTime, falling by t² / 8 unless a_OpenMouth is 1, in which
 * case it moves along the difference between the direction and the start. The fragment shader
 * divides the colour by the elapsed time, so particles dim as they age, and multiplies it by the
 * texture sampled at the point coordinate.
 */
package com.zalbenor.airhero.particle;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ParticleEmitter {

    public interface Listener {
    }

    private Bitmap bitmap;

    private int vertexShader;
    private int fragmentShader;
    private int program;

    private float[] origin;

    private float[] particleData;
    private String fragmentSource;
    private String vertexSource;

    /**
     * Only stores the shader sources, the emitter origin and the texture bitmap, with no GL call,
     * so the object can be built before a context exists. In the shader, at t = 2 a particle has
     * dropped 2 × 2 / 8 = 0.5 and its colour is halved.
     */
    public ParticleEmitter(int particleNum, Bitmap particleTexture) {
        new Random();
        // 设置发射器坐标
        origin = new float[4];

        // 顶点着色器脚本
        vertexSource =
                "uniform mat4 uMVPMatrix;" +
                        "uniform float uTime;" +
                        "uniform int a_OpenMouth;" +
                        "attribute vec3 a_Position;  " +
                        "attribute vec3 a_Color;" +
                        "attribute vec3 a_DirectionVector;" +
                        "attribute float a_ParticleStartTime;" +
                        "varying vec3 v_Color;" +
                        "varying float v_ElapsedTime;" +
                        "void main(){" +
                        "    v_Color = a_Color;" +
                        "    v_ElapsedTime = uTime - a_ParticleStartTime;" +
                        "    float gravityFactor = v_ElapsedTime * v_ElapsedTime / 8.0;" +
                        "    vec3 currentPosition = a_Position + (a_DirectionVector * v_ElapsedTime);" +
                        "    if (a_OpenMouth == 1) {" +
                        "        currentPosition = a_Position + ((a_DirectionVector - a_Position) * v_ElapsedTime);" +
                        "    } else {" +
                        "        currentPosition.y -= gravityFactor;" +
                        "    }" +
                        "    gl_Position = uMVPMatrix * vec4(currentPosition, 1.0);" +
                        "    gl_PointSize = 25.0;" +
                        "}";

        // 片段着色器脚本
        fragmentSource =
                "precision mediump float; " +
                        "uniform sampler2D u_TextureUnit;" +
                        "varying vec3 v_Color;" +
                        "varying float v_ElapsedTime;" +
                        "void main(){" +
                        "    gl_FragColor = vec4(v_Color / v_ElapsedTime, 1.0) " +
                        "                * texture2D(u_TextureUnit, gl_PointCoord);" +
                        "}";

        System.nanoTime();

        origin[0] = 0.0f;
        // The origin is (0, 0.5, 0); its fourth element stays 0.
        origin[1] = 0.5f;
        origin[2] = 0.0f;

        bitmap = particleTexture;
        particleData = new float[10000];

        toFloatBuffer(particleData);

    }

    /**
     * Must run while a GL context is current, since everything it reaches calls GLES30.
     */
    public void initialize(GL10 gl) {
        loadResources();
    }

    protected FloatBuffer toFloatBuffer(float[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer vertexData = byteBuffer.asFloatBuffer();
        vertexData.put(array);
        vertexData.position(0);
        return vertexData;
    }

    /**
     * Returns 0 and deletes the program when linking fails; a shader that failed to compile
     * arrives here as 0.
     */
    protected int createProgram(String vertexSource, String fragmentSource) {
        // The shader handles are kept in fields as well as being attached to the program.
        vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);
        GLES30.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
        // GL reports a failed link as a zero status.
        if (linkStatus[0] == 0) {
            GLES30.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public void loadResources() {
        // program is 0 if compiling or linking failed.
        program = createProgram(vertexSource, fragmentSource);

        GLES30.glGetUniformLocation(program, "uMVPMatrix");
        GLES30.glGetUniformLocation(program, "uTime");
        GLES30.glGetUniformLocation(program, "a_OpenMouth");

        GLES30.glGetAttribLocation(program, "a_Position");
        GLES30.glGetAttribLocation(program, "a_Color");
        GLES30.glGetAttribLocation(program, "a_DirectionVector");
        GLES30.glGetAttribLocation(program, "a_ParticleStartTime");

        loadTexture(bitmap);
    }

    /**
     * Creates, compiles and checks one shader; on a compile error it deletes the shader and
     * returns 0 instead of a handle.
     */
    public int compileShader(int type, String shaderCode) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, shaderCode);
        GLES30.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            GLES30.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Creates one 2D texture from the bitmap and returns its name; the texture stays bound to
     * GL_TEXTURE_2D afterwards.
     */
    protected int loadTexture(Bitmap texture) {
        int[] textureId = new int[1];
        GLES30.glGenTextures(1, textureId, 0);
        int textureHandle = textureId[0];
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
        // Nearest minification uses no mipmaps, so the single level uploaded below completes the
        // texture.
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, (float) GLES30.GL_NEAREST);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, (float) GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, (float) GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, (float) GLES30.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, texture, 0);
        return textureHandle;
    }

    public void setListener(Listener listener) {
    }
}
