/*
 * Generates sphere geometry once in the constructor and draws it band by band. buildSphere fills
 * three per-band buffer lists, and both draw methods walk those lists in order, issuing one
 * glDrawArrays per band. Texture coordinates map the column to u and the band to v, so the bitmap
 * wraps once around the sphere and once from top to bottom.
 */
package com.zalbenor.airhero.mesh;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Builds a sphere as slices horizontal bands, from the north pole to the south pole. Each band is
 * a triangle strip with its own position, normal and texture buffers.
 */
public class SphereMesh extends TexturedMesh {

    private float radius = 1.0f;
    private int slices = 12;
    /**
     * One entry per band; the position, normal and texture lists share the same index for the same
     * band.
     */
    private Vector<FloatBuffer> vertexBuffers = new Vector<FloatBuffer>();
    private Vector<FloatBuffer> normalBuffers = new Vector<FloatBuffer>();
    private Vector<FloatBuffer> texCoordBuffers = new Vector<FloatBuffer>();

    public SphereMesh(float r, int s, Bitmap bm) {
        radius = r;
        slices = s;
        bitmap = bm;
        buildSphere();
    }

    /**
     * Wraps the floats in a direct, native-order buffer rewound to position 0, because
     * glVertexAttribPointer reads from the buffer's current position.
     */
    private FloatBuffer toFloatBuffer(float[] data) {
        int size = data.length * 32;
        ByteBuffer bb = ByteBuffer.allocateDirect(size);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    /**
     * Binds positions only and draws each band in turn, enabling and disabling the attribute
     * around each draw.
     */
    @Override
    public void onBindDepthPosition(GL10 gl, int positionHandle) {
        for (int i = 0; i < slices; ++i) {

            GLES30.glEnableVertexAttribArray(positionHandle);
            GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffers.get(i));
            // Each band holds slices + 1 columns of two vertices, so slices * 2 + 2 vertices,
            // which is 26 for 12 slices.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, slices * 2 + 2);

            GLES30.glDisableVertexAttribArray(positionHandle);
        }
    }

    @Override
    public void onBindAttributes(GL10 gl, int textureHandle,
                                 int vertexHandle, int normalHandle, int texCoordsHandle) {

        // Nothing is drawn while textureId is -1, so the sphere stays invisible in this pass until
        // a texture id is set.
        if (textureId != -1) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glUniform1i(textureHandle, 0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);

            for (int i = 0; i < slices; ++i) {
                // Prepare the <shape> data
                GLES30.glEnableVertexAttribArray(vertexHandle);
                GLES30.glVertexAttribPointer(vertexHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffers.get(i));

                GLES30.glEnableVertexAttribArray(normalHandle);
                GLES30.glVertexAttribPointer(normalHandle, 3, GLES30.GL_FLOAT, false, 0, normalBuffers.get(i));

                // Prepare the texturecoordinates
                GLES30.glEnableVertexAttribArray(texCoordsHandle);
                GLES30.glVertexAttribPointer(texCoordsHandle, 2, GLES30.GL_FLOAT, false, 0, texCoordBuffers.get(i));

                GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, slices * 2 + 2);

                // Disable vertex array
                GLES30.glDisableVertexAttribArray(vertexHandle);
                GLES30.glDisableVertexAttribArray(normalHandle);
                GLES30.glDisableVertexAttribArray(texCoordsHandle);
            }
        }
    }

    /**
     * Theta runs from π/2 at the top to -π/2 at the bottom in steps of π/slices; band j spans
     * theta1 to theta2 and alternates between those two latitudes along the strip.
     */
    protected void buildSphere() {
        int i;
        int j;
        for (j = 0; j < slices; j++) {
            float theta1 = (float) (Math.PI / 2 - j * Math.PI / slices);
            float theta2 = (float) (Math.PI / 2 - (j + 1) * Math.PI / slices);
            // Sized for slices + 1 columns of 2 vertices; the column loop includes i = slices, so
            // the last column repeats phi = 2π with u = 1 and the seam closes without u jumping
            // back to 0.
            float vbuffer[] = new float[slices * 2 * 3 + 3 * 2];
            float texcoord[] = new float[slices * 2 * 2 + 2 * 2];

            for (i = 0; i <= slices; i++) {
                double phi = (float) (2 * Math.PI * i / slices);

                // Spherical coordinates scaled by radius: cos(theta) sets the distance from the y
                // axis, sin(theta) the height, and z takes the negated sine of phi.
                vbuffer[i * 6 + 0] = (float) (Math.cos(theta1) * Math.cos(phi)) * radius;
                vbuffer[i * 6 + 1] = (float) Math.sin(theta1) * radius;
                vbuffer[i * 6 + 2] = radius * (float) -(Math.cos(theta1) * Math.sin(phi));

                texcoord[i * 4 + 0] = i * 1.0f / slices;
                texcoord[i * 4 + 1] = j * 1.0f / slices;

                vbuffer[i * 6 + 3] = (float) (Math.cos(theta2) * Math.cos(phi)) * radius;
                vbuffer[i * 6 + 4] = (float) Math.sin(theta2) * radius;
                vbuffer[i * 6 + 5] = radius * (float) -(Math.cos(theta2) * Math.sin(phi));

                texcoord[i * 4 + 2] = i * 1.0f / slices;
                texcoord[i * 4 + 3] = (j + 1) * 1.0f / slices;
            }

            vertexBuffers.add(toFloatBuffer(vbuffer));
            // Normals reuse the position values, so they point outward from the centre and have
            // length radius.
            normalBuffers.add(toFloatBuffer(vbuffer));
            texCoordBuffers.add(toFloatBuffer(texcoord));
        }
    }
}
