/*
 * Converts float arrays into direct, native-byte-order FloatBuffers that OpenGL can read, and
 * holds one shared identity matrix that the static block fills when the class loads.
 */
package com.zalbenor.airhero.render.util;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtils {
    public final static float[] IDENTITY_MATRIX = new float[16];
    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    public static FloatBuffer toFloatBuffer(float[] a) {
        // Four bytes per float.
        ByteBuffer temp = ByteBuffer.allocateDirect(a.length*4);
        temp.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = temp.asFloatBuffer();
        buffer.put(a);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
