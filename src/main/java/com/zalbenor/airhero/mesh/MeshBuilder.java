/*
 * Collects a triangle strip vertex by vertex, turns it into the inherited GPU-side buffers, and
 * draws it with an uploaded bitmap texture. Callers append positions, normals and texture
 * coordinates through the add methods. build() copies those lists into arrays, numbers every
 * vertex in order and hands the arrays to the base setters. The draw methods read vertexBuffer,
 * normalBuffer, texCoordBuffer, indexBuffer, indexCount and textureId from the base class, so
 * build() must run before any drawing.
 */
package com.zalbenor.airhero.mesh;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class MeshBuilder extends TexturedMesh {

    /**
     * Flat x, y, z list in which every three floats form one vertex of the strip, kept in the
     * order the vertices were added.
     */
    private ArrayList<Float> positions = new ArrayList<Float>();
    private ArrayList<Float> normals = new ArrayList<Float>();
    private ArrayList<Float> texCoords = new ArrayList<Float>();

    public MeshBuilder(Bitmap bm) {
        setBitmap(bm);
    }

    /**
     * Binds positions only and draws the whole strip, for passes whose shader reads nothing else;
     * the attribute is disabled afterwards so it does not stay enabled into the next draw.
     */
    @Override
    public void onBindDepthPosition(GL10 gl, int positionHandle) {
        GLES30.glEnableVertexAttribArray(positionHandle);
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, indexCount, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        GLES30.glDisableVertexAttribArray(positionHandle);
    }

    @Override
    public void onBindAttributes(GL10 gl, int textureHandle,
                                 int vertexHandle, int normalHandle, int texCoordsHandle) {

        // Prepare the <shape> data
        GLES30.glEnableVertexAttribArray(vertexHandle);
        GLES30.glVertexAttribPointer(vertexHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);

        // Prepare the <normal> data; skipped when the shader has no normal handle (normalHandle = -1)
        if (normalHandle >= 0) {
            GLES30.glEnableVertexAttribArray(normalHandle);
            GLES30.glVertexAttribPointer(normalHandle, 3, GLES30.GL_FLOAT, false, 0, normalBuffer);
        }

        // Prepare the texturecoordinates
        GLES30.glEnableVertexAttribArray(texCoordsHandle);
        GLES30.glVertexAttribPointer(texCoordsHandle, 2, GLES30.GL_FLOAT, false, 0, texCoordBuffer);

        // Bind texture to fragmentshader
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(textureHandle, 0);

        // Draw the triangle strip
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, indexCount, GLES30.GL_UNSIGNED_SHORT, indexBuffer);

        // Disable vertex array
        GLES30.glDisableVertexAttribArray(vertexHandle);
        if (normalHandle >= 0) {
            GLES30.glDisableVertexAttribArray(normalHandle);
        }
        GLES30.glDisableVertexAttribArray(texCoordsHandle);
    }

    /**
     * Creates one GL texture from the bitmap with nearest minification, linear magnification and
     * repeating wrap on both axes; a null or recycled bitmap skips all of it and leaves textureId
     * as it was, and the calls need a current GL context.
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

    /**
     * Appends one normal; glVertexAttribPointer reads one normal per vertex, so the strip needs as
     * many normals as it has vertices.
     */
    public void addNormal(float x, float y, float z) {
        normals.add(x);
        normals.add(y);
        normals.add(z);
    }

    /**
     * Appends two vertices at once, the pair a strip gains per step; addTexCoords takes their two
     * UVs in the same order.
     */
    public void addPositions(float x1, float y1, float z1,
                             float x2, float y2, float z2) {
        positions.add(x1);
        positions.add(y1);
        positions.add(z1);
        positions.add(x2);
        positions.add(y2);
        positions.add(z2);
    }

    public void addTexCoords(float u1, float v1, float u2, float v2) {
        texCoords.add(u1);
        texCoords.add(v1);
        texCoords.add(u2);
        texCoords.add(v2);
    }

    /**
     * For example, four addPositions calls give 24 floats, so 8 vertices, indices 0 to 7, and 6
     * strip triangles.
     */
    public void build() {

        // Only sizes the local index array; the draw methods read the inherited indexCount field
        // instead.
        short indexCount = (short) (positions.size() / 3);

        float[] pos = new float[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            pos[i] = positions.get(i);
        }

        float[] nor = new float[normals.size()];
        for (int i = 0; i < normals.size(); i++) {
            nor[i] = normals.get(i);
        }

        float[] tex = new float[texCoords.size()];
        for (int i = 0; i < texCoords.size(); i++) {
            tex[i] = texCoords.get(i);
        }

        // Indices are simply 0 to n-1, so the strip is drawn in exactly the order the vertices
        // were added.
        short[] inds = new short[indexCount];
        for (short i = 0; i < indexCount; i++) {
            inds[i] = i;
        }

        // The lists are emptied so the next build starts from nothing instead of extending this
        // strip.
        positions.clear();
        normals.clear();
        texCoords.clear();

        setIndices(inds);
        setVertices(pos);
        setNormals(nor);
        setTexCoords(tex);
    }
}
