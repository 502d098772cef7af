/*
 * Collects independent triangles and flattens them into the inherited vertex, normal,
 * texture-coordinate and index arrays. Each Triangle carries either explicit per-vertex normals or
 * UVs with a computed face normal. build() copies every triangle's three corners in order and
 * fills default UVs for triangles that have none. Triangles accumulate until clear(), so build()
 * rebuilds from every triangle added so far.
 */
package com.zalbenor.airhero.mesh;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.util.Vector;

public class TriangleMesh extends TexturedMesh {

    public static class Vector2 {
        public float u;
        public float v;

        public Vector2(float tu, float tv) {
            u = tu;
            v = tv;
        }
    }

    public static class Vector3 {
        public float x;
        public float y;
        public float z;


        public Vector3(float tx, float ty, float tz) {
            x = tx;
            y = ty;
            z = tz;
        }
    }

    /**
     * Three corners with a normal each; texCoords stays null when the normals are given directly,
     * and build() then substitutes fixed UVs.
     */
    public static class Triangle {
        public Vector3[] vertices = new Vector3[3];
        public Vector3[] normals = new Vector3[3];
        public Vector2[] texCoords = null;

        public Triangle(Vector3 v0, Vector3 v1, Vector3 v2,
                        Vector3 normal0, Vector3 normal1, Vector3 normal2) {
            vertices[0] = v0;
            vertices[1] = v1;
            vertices[2] = v2;

            normals[0] = normal0;
            normals[1] = normal1;
            normals[2] = normal2;

            texCoords = null;
        }

        /**
         * For example, v0 = (1,0,0), v1 = (0,1,0) and v2 = (0,0,0) give edges (1,0,0) and (0,1,0)
         * and normal (0,0,1); the normal is not normalised, since its length is twice the
         * triangle's area, and its side follows the corner order.
         */
        public Triangle(Vector3 v0, Vector3 v1, Vector3 v2,
                        Vector2 uv0, Vector2 uv1, Vector2 uv2) {
            vertices[0] = v0;
            vertices[1] = v1;
            vertices[2] = v2;

            // Face normal from the cross product of two edges
            Vector3 vec1 = new Vector3(v0.x - v2.x, v0.y - v2.y, v0.z - v2.z);
            Vector3 vec2 = new Vector3(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
            Vector3 nor = new Vector3(vec1.y * vec2.z - vec1.z * vec2.y,
                                      vec1.z * vec2.x - vec1.x * vec2.z,
                                      vec1.x * vec2.y - vec1.y * vec2.x);
            // All three corners share one normal object, so the face is shaded flat.
            normals[0] = nor;
            normals[1] = nor;
            normals[2] = nor;

            texCoords = new Vector2[3];
            texCoords[0] = uv0;
            texCoords[1] = uv1;
            texCoords[2] = uv2;
        }
    }

    private Vector<Triangle> triangles = new Vector<Triangle>();

    public TriangleMesh(Bitmap bm) {
        bitmap = bm;
        setBitmap(bitmap);
    }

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

    public void addTriangle(Triangle triangle) {
        triangles.add(triangle);
    }

    /**
     * Drops the pending triangles only; buffers set by an earlier build stay as they were until
     * build runs again.
     */
    public void clear() {
        triangles.clear();
    }

    /**
     * Strides are 9 floats per triangle for positions and normals, 6 for UVs and 3 for indices.
     */
    public void build() {

        float[] texCoords = new float[triangles.size() * 3 * 2];
        short[] indices = new short[triangles.size() * 3];
        float[] vertices = new float[triangles.size() * 3 * 3];
        float[] normals = new float[triangles.size() * 3 * 3];

        for (int i = 0; i < triangles.size(); i++) {
            Triangle t = triangles.elementAt(i);

            for (int j = 0; j < t.vertices.length; j++) {
                vertices[i * 9 + j * 3 + 0] = t.vertices[j].x;
                vertices[i * 9 + j * 3 + 1] = t.vertices[j].y;
                vertices[i * 9 + j * 3 + 2] = t.vertices[j].z;

                normals[i * 9 + j * 3 + 0] = t.normals[j].x;
                normals[i * 9 + j * 3 + 1] = t.normals[j].y;
                normals[i * 9 + j * 3 + 2] = t.normals[j].z;

                // Triangles without UVs get (j % 2, (j + 1) / 2) by integer division, so corner 0
                // maps to (0,0), corner 1 to (1,1) and corner 2 to (0,1).
                if (t.texCoords == null) {
                    texCoords[i * 6 + j * 2 + 0] = j % 2;
                    texCoords[i * 6 + j * 2 + 1] = (j + 1) / 2;
                } else {
                    texCoords[i * 6 + j * 2 + 0] = t.texCoords[j].u;
                    texCoords[i * 6 + j * 2 + 1] = t.texCoords[j].v;
                }

            }
            // Indices just count upward, so no vertex is shared between triangles even where their
            // corners coincide.
            indices[i * 3 + 0] = (short) (i * 3 + 0);
            indices[i * 3 + 1] = (short) (i * 3 + 1);
            indices[i * 3 + 2] = (short) (i * 3 + 2);

        }

        setIndices(indices);
        setVertices(vertices);
        setNormals(normals);
        setTexCoords(texCoords);
    }

}
