/*
 * Builds a flat, textured rectangle that lies in the horizontal plane at height y, centred on the
 * x and z origin, and uploads its bitmap as a repeating texture. All geometry is fixed in the
 * constructor and passed to the base setters; drawing is left to the base class.
 */
package com.zalbenor.airhero.mesh;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

public class QuadMesh extends TexturedMesh {

    public QuadMesh(float width, float height, float y, Bitmap bm, float scale) {
        super();
        float hw = width / 2f;
        float he = height / 2f;

        // UVs scale with the quad's size, so the texture tiles width * scale times across x and
        // height * scale times along z. For example, width 10 and scale 0.5 gives 5 repeats, which
        // relies on REPEAT wrapping.
        float[] texCoords = new float[]{
                0.0f, height * scale,
                0.0f, 0.0f,
                width * scale, height * scale,
                width * scale, 0.0f,
        };
        // Two triangles that share the edge between corners 1 and 2 cover all four corners.
        short[] indices = new short[]{
                0, 1, 2,
                1, 3, 2
        };
        // Corners sit at x = ±width/2 and z = ±height/2, so width 4 and height 2 span x from -2 to
        // 2 and z from -1 to 1.
        float[] vertices = new float[]{
                -hw, y, -he,
                -hw, y, he,
                hw, y, -he,
                hw, y, he
        };
        // Every corner's normal points straight up along +y, matching the flat plane.
        float[] normals = new float[]{
                0.0f, 1.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
        };

        setIndices(indices);
        setVertices(vertices);
        setNormals(normals);
        setTexCoords(texCoords);

        setBitmap(bm);
    }

    /**
     * Skips null or recycled bitmaps; REPEAT wrapping lets the UVs above 1 set in the constructor
     * tile the image.
     */
    @Override
    protected void loadTexture() {

        int[] tex = new int[1];
        if (bitmap != null && !bitmap.isRecycled()) {
            GLES30.glGenTextures(1, tex, 0);
            textureId = tex[0];
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0]);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);

            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

}
