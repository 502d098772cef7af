/*
 * Builds a textured sphere once on the CPU as per-latitude triangle strips and draws them one by
 * one. buildMesh fills three parallel lists with one direct buffer per strip. onBindAttributes
 * later binds the texture and, for each strip, the position and texture-coordinate arrays, then
 * draws it. draw only translates the sphere, and drawBack and drawShadowInGroup draw nothing.
 * loadTexture uploads the bitmap with nearest minification, linear magnification and repeat
 * wrapping.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.zalbenor.airhero.mesh.TexturedMesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * A UV sphere made of segments triangle strips, each running from latitude j to j + 1 and
 * placed at fixed offsets or at the item's ground position.
 */
public class SphereRenderer extends TexturedMesh {
    private float radius;
    private int segments;

    private float offsetX;
    private float offsetY;
    private float offsetZ;

    /**
     * Index j in each list holds strip j; vertices and texCoords must stay the same length as
     * segments, because onBindAttributes reads them by that count.
     */
    private Vector<FloatBuffer> vertices;
    private Vector<FloatBuffer> normals;
    private Vector<FloatBuffer> texCoords;

    public SphereRenderer(float radius, int segments,
                          float offsetX, float offsetY, float offsetZ,
                          Bitmap texture) {
        this.radius = 1.0f;
        this.segments = 12;
        vertices = new Vector<FloatBuffer>();
        normals = new Vector<FloatBuffer>();
        texCoords = new Vector<FloatBuffer>();

        this.radius = radius;
        this.segments = segments;
        bitmap = texture;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        buildMesh();
    }

    /**
     * Native byte order and a direct buffer are what GL needs for client-side arrays, and
     * rewinding to 0 makes glVertexAttribPointer read from the first float.
     */
    private FloatBuffer toBuffer(float[] A) {
        int bytes = A.length * Float.SIZE;
        ByteBuffer bb = ByteBuffer.allocateDirect(bytes);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(A);
        fb.position(0);
        return fb;
    }

    @Override
    public void draw(GL10 gl10) {
        float modelViewMatrix[] = new float[16];
        Matrix.setIdentityM(modelViewMatrix, 0);

        float x = offsetX;
        float y = offsetY;
        float z = offsetZ;

        // With an item, the sphere follows the item's X and Z but is pinned to y = 0, ignoring
        // both the item's height and offsetY.
        if (item != null) {
            x = item.getPosX();
            y = 0;
            z = item.getPosZ();
        }

        Matrix.translateM(modelViewMatrix, 0, x, y, z);
        drawInGroup(gl10, modelViewMatrix);
    }

    @Override
    public void drawBack(GL10 gl10) {
    }

    @Override
    public void onBindAttributes(GL10 gl10, int uTexture, int vPosition, int vNormal, int aTextures) {
        GLES30.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES30.glUniform1i(uTexture, 0);
        GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        if (textureId == -1) {
            return;
        }

        // One draw call per strip; the loop must cover the same count that buildMesh added,
        // segments buffers.
        for (int i = 0; i < segments; i++) {
            GLES30.glEnableVertexAttribArray(vPosition);
            GLES30.glVertexAttribPointer(vPosition, 3, GLES20.GL_FLOAT, false, 0, vertices.get(i));

            GLES30.glEnableVertexAttribArray(aTextures);
            GLES30.glVertexAttribPointer(aTextures, 2, GLES20.GL_FLOAT, false, 0, texCoords.get(i));

            // Each strip has two vertices per longitude step k = 0 … segments, so with 9 segments
            // that is 10 × 2 = 20 vertices, which equals 9 * 2 + 2.
            GLES30.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,
                    0,
                    segments * 2 + 2);

            GLES30.glDisableVertexAttribArray(vPosition);
            GLES30.glDisableVertexAttribArray(aTextures);
        }
    }

    @Override
    public void drawShadowInGroup(GL10 grl10, float[] globalModelView) {
    }

    @Override
    protected void loadTexture() {
        // Generate texture object

        int textures[] = new int[1];

        // With no usable bitmap, no texture is generated and textureId keeps whatever value it had
        // before.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        GLES30.glGenTextures(1, textures, 0);

        //set texture
        textureId = textures[0];
        GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Nearest filtering when shrinking and linear when enlarging, and repeat wrapping, so
        // coordinates outside 0 to 1 tile.
        GLES30.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES30.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES30.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES30.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);


        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    protected void buildMesh() {

        int j, k;
        // j runs below segments, so the last strip's lower edge w2 ends at the south pole with v 1.
        for (j = 0; j < segments; j++) {
            // w1 and w2 are the top and bottom latitudes of strip j; with j = 0, w1 = π/2 puts the
            // first row at the north pole, y = radius.
            float w1 = (float) (Math.PI / 2 - j * Math.PI / segments);
            float w2 = (float) (Math.PI / 2 - (j + 1) * Math.PI / segments);

            // Sized for (segments + 1) × 2 vertices; with 9 segments that is 60 position floats
            // and 40 texture floats.
            float[] V = new float[3 * segments * 2 + 6];
            float[] tex = new float[2 * segments * 2 + 4];

            int o = 0;
            for (k = 0; k <= segments; k++) {
                // k = segments gives w3 = 2π, which repeats the k = 0 position but with u = 1, so
                // the texture covers the full width across the seam.
                float w3 = (float) (k * 2 * Math.PI / segments);
                // x = -r·cos(lat)·cos(lon), y = r·sin(lat) and z = -r·cos(lat)·sin(lon), with the
                // upper-edge vertex first and the lower-edge vertex second at each k.
                V[3 * o + 0] = -radius * (float) (Math.cos(w1) * Math.cos(w3));
                V[3 * o + 1] = radius * (float) (Math.sin(w1));
                V[3 * o + 2] = -radius * (float) (Math.cos(w1) * Math.sin(w3));

                tex[2 * o + 0] = k * 1.0f / segments;
                tex[2 * o + 1] = j * 1.0f / segments;

                V[3 * o + 3] = -radius * (float) (Math.cos(w2) * Math.cos(w3));
                V[3 * o + 4] = radius * (float) (Math.sin(w2));
                V[3 * o + 5] = -radius * (float) (Math.cos(w2) * Math.sin(w3));

                tex[2 * o + 2] = k * 1.0f / segments;
                tex[2 * o + 3] = (j + 1) * 1.0f / segments;

                o += 2;
            }

            vertices.add(toBuffer(V));
            // Normals reuse the position array, since each point on a sphere centred at the origin
            // already points outward; they have length radius rather than 1.
            normals.add(toBuffer(V));
            texCoords.add(toBuffer(tex));
        }
    }

}
