/*
 * Builds a cylinder that stands on y = 0 and reaches up to y = height as three separate parts: a
 * side triangle strip, a top triangle fan and a bottom triangle fan. Each part has its own
 * position, normal and texture-coordinate buffers and its own texture. The constructor computes
 * all geometry at once through buildGeometry, while the textures are created later by loadTexture,
 * which the inherited load calls. The inherited draw and drawBack hand control to the parent
 * program, which calls back onBindAttributes or onBindDepthPosition; these draw side, top and
 * bottom in that order. A textured part is skipped while its texture id is still -1, but the depth
 * pass always draws all three.
 */
package com.zalbenor.airhero.mesh;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CylinderMesh extends TexturedMesh {

    private float height;
    private float radius;
    /**
     * Number of slices around the axis; each ring holds segments + 1 points because the first
     * point is repeated at the end to close the seam.
     */
    private int segments;
    protected FloatBuffer sideVertices;
    protected FloatBuffer sideNormals;
    protected FloatBuffer sideTexCoords;
    protected FloatBuffer topVertices;
    protected FloatBuffer topNormals;
    protected FloatBuffer topTexCoords;
    protected FloatBuffer bottomVertices;
    protected FloatBuffer bottomNormals;
    protected FloatBuffer bottomTexCoords;
    protected Bitmap sideBitmap;
    protected Bitmap topBitmap;
    protected Bitmap bottomBitmap;
    /**
     * Texture names stay -1 until loadTexture runs; the textured draw methods test for -1 to skip
     * a part.
     */
    protected int sideTextureId;
    protected int topTextureId;
    protected int bottomTextureId;

    /**
     * Geometry is built here and the radius, height and segments fields have no setters, so the
     * shape is fixed for the object's life. segments must be positive, since buildGeometry divides
     * by it.
     */
    public CylinderMesh(float radius, float height, int segments, Bitmap sideBitmap, Bitmap topBitmap, Bitmap bottomBitmap) {
        sideVertices = null;
        sideNormals = null;
        sideTexCoords = null;
        topVertices = null;
        topNormals = null;
        topTexCoords = null;
        bottomVertices = null;
        bottomNormals = null;
        bottomTexCoords = null;
        this.sideBitmap = null;
        this.topBitmap = null;
        this.bottomBitmap = null;
        sideTextureId = -1;
        topTextureId = -1;
        bottomTextureId = -1;
        // These values are replaced by the arguments on the next lines.
        this.radius = 1.0f;
        this.segments = 12;
        this.radius = radius;
        this.segments = segments;
        this.height = height;
        this.sideBitmap = sideBitmap;
        this.topBitmap = topBitmap;
        this.bottomBitmap = bottomBitmap;
        buildGeometry();
    }

    /**
     * Wraps an array in a direct buffer in native byte order, which glVertexAttribPointer needs
     * for client-side arrays, and rewinds it so GL reads from the first element.
     */
    private FloatBuffer toFloatBuffer(float[] array) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * 4 * 8);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(array);
        floatBuffer.position(0);
        return floatBuffer;
    }

    @Override
    public void onBindDepthPosition(GL10 gl, int positionHandle) {
        drawSidePosition(gl, positionHandle);
        drawTopPosition(gl, positionHandle);
        drawBottomPosition(gl, positionHandle);
    }

    @Override
    public void onBindAttributes(GL10 gl, int textureUniformHandle, int positionAttribHandle, int normalAttribHandle, int texCoordHandle) {
        drawSideTextured(gl, textureUniformHandle, positionAttribHandle, normalAttribHandle, texCoordHandle);
        drawTopTextured(gl, textureUniformHandle, positionAttribHandle, normalAttribHandle, texCoordHandle);
        drawBottomTextured(gl, textureUniformHandle, positionAttribHandle, normalAttribHandle, texCoordHandle);
    }

    @Override
    protected void loadTexture() {
        // Only the side bitmap is checked; when it is missing or recycled no texture is made, all
        // three ids stay -1, and the textured pass draws nothing.
        Bitmap bitmap = this.sideBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int[] textureIds = new int[3];
        // One call reserves three names; indexes 0, 1 and 2 map to side, top and bottom, matching
        // the order of the bitmaps array below.
        GLES30.glGenTextures(3, textureIds, 0);
        sideTextureId = textureIds[0];
        topTextureId = textureIds[1];
        bottomTextureId = textureIds[2];

        Bitmap[] bitmaps = {this.sideBitmap, topBitmap, bottomBitmap};

        for (int i = 0; i < 3; i++) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[i]);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
            // Nearest minification needs no mipmap levels, so the single level uploaded below is
            // enough for the texture to be complete.
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
            // Uploads level 0 from the bitmap into whichever texture is bound at this step of the
            // loop.
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmaps[i], 0);
        }
    }

    protected void drawBottomTextured(GL10 gl, int textureUniformHandle, int aPos, int aNormal, int aTex) {
        if (bottomTextureId == -1) {
            return;
        }
        // The sampler uniform is set to unit 0 and the texture is bound on that unit, so the
        // shader samples this part's image.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glUniform1i(textureUniformHandle, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, bottomTextureId);
        GLES30.glEnableVertexAttribArray(aPos);
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 0, bottomVertices);
        GLES30.glEnableVertexAttribArray(aNormal);
        GLES30.glVertexAttribPointer(aNormal, 3, GLES30.GL_FLOAT, false, 0, bottomNormals);
        GLES30.glEnableVertexAttribArray(aTex);
        GLES30.glVertexAttribPointer(aTex, 2, GLES30.GL_FLOAT, false, 0, bottomTexCoords);
        // A fan of segments + 2 vertices is the centre plus segments + 1 ring points; with 12
        // segments that is 14 vertices and 12 triangles.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, segments + 2);
        GLES30.glDisableVertexAttribArray(aPos);
        GLES30.glDisableVertexAttribArray(aNormal);
        GLES30.glDisableVertexAttribArray(aTex);
    }

    /**
     * Positions-only version of the bottom cap for the depth pass; it does not check the texture
     * id.
     */
    protected void drawBottomPosition(GL10 gl, int aPos) {
        GLES30.glEnableVertexAttribArray(aPos);
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 0, bottomVertices);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, segments + 2);
        GLES30.glDisableVertexAttribArray(aPos);
    }

    protected void drawSideTextured(GL10 gl, int textureUniformHandle, int aPos, int aNormal, int aTex) {
        if (sideTextureId == -1) {
            return;
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sideTextureId);
        GLES30.glUniform1i(textureUniformHandle, 0);
        GLES30.glEnableVertexAttribArray(aPos);
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 0, sideVertices);
        GLES30.glEnableVertexAttribArray(aNormal);
        GLES30.glVertexAttribPointer(aNormal, 3, GLES30.GL_FLOAT, false, 0, sideNormals);
        GLES30.glEnableVertexAttribArray(aTex);
        GLES30.glVertexAttribPointer(aTex, 2, GLES30.GL_FLOAT, false, 0, sideTexCoords);
        // The strip holds two vertices per ring point, 2 × (segments + 1); with 12 segments that
        // is 26 vertices and 24 triangles, two per slice.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, (segments * 2) + 2);
        GLES30.glDisableVertexAttribArray(aPos);
        GLES30.glDisableVertexAttribArray(aNormal);
        GLES30.glDisableVertexAttribArray(aTex);
    }

    protected void drawSidePosition(GL10 gl, int aPos) {
        GLES30.glEnableVertexAttribArray(aPos);
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 0, sideVertices);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, (segments * 2) + 2);
        GLES30.glDisableVertexAttribArray(aPos);
    }

    protected void drawTopTextured(GL10 gl, int textureUniformHandle, int aPos, int aNormal, int aTex) {
        if (topTextureId == -1) {
            return;
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glUniform1i(textureUniformHandle, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, topTextureId);
        GLES30.glEnableVertexAttribArray(aPos);
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 0, topVertices);
        GLES30.glEnableVertexAttribArray(aNormal);
        GLES30.glVertexAttribPointer(aNormal, 3, GLES30.GL_FLOAT, false, 0, topNormals);
        GLES30.glEnableVertexAttribArray(aTex);
        GLES30.glVertexAttribPointer(aTex, 2, GLES30.GL_FLOAT, false, 0, topTexCoords);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, segments + 2);
        GLES30.glDisableVertexAttribArray(aPos);
        GLES30.glDisableVertexAttribArray(aNormal);
        GLES30.glDisableVertexAttribArray(aTex);
    }

    protected void drawTopPosition(GL10 gl, int aPos) {
        GLES30.glEnableVertexAttribArray(aPos);
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 0, topVertices);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, segments + 2);
        GLES30.glDisableVertexAttribArray(aPos);
    }

    /**
     * Fills plain arrays for all three parts in one pass over the ring points, then copies them
     * into direct buffers and replaces any earlier buffers. The side arrays take two points per
     * ring step, an upper one and then a lower one, so the strip alternates between the rings.
     * Each cap array starts with a centre point and then follows the ring, giving 3 × segments + 6
     * floats: 3 for the centre and 3 for each of the segments + 1 ring points.
     */
    public void buildGeometry() {
        float currentHeight = height;
        float sideVertices[] = new float[(segments * 6) + 6];
        float sideNormals[] = new float[(segments * 6) + 6];
        float sideTexCoords[] = new float[(segments * 4) + 4];
        float topVertices[] = new float[(segments * 3) + 6];
        float topNormals[] = new float[(segments * 3) + 6];
        float topTexCoords[] = new float[(segments * 2) + 4];
        float bottomVertices[] = new float[(segments * 3) + 6];
        float bottomNormals[] = new float[(segments * 3) + 6];
        float bottomTexCoords[] = new float[(segments * 2) + 4];
        // Centre of the top fan, at full height with an upward normal and mapped to the middle of
        // the texture.
        topVertices[0] = 0.0f;
        topVertices[1] = currentHeight;
        topVertices[2] = 0.0f;
        topNormals[0] = 0.0f;
        topNormals[1] = 1.0f;
        topNormals[2] = 0.0f;
        topTexCoords[0] = 0.5f;
        topTexCoords[1] = 0.5f;
        // Centre of the bottom fan on y = 0 with a downward normal.
        bottomVertices[0] = 0.0f;
        bottomVertices[1] = 0.0f;
        bottomVertices[2] = 0.0f;
        bottomNormals[0] = 0.0f;
        bottomNormals[1] = -1.0f;
        bottomNormals[2] = 0.0f;
        bottomTexCoords[0] = 0.5f;
        bottomTexCoords[1] = 0.5f;
        int i = 0;
        // Runs segments + 1 times; i = segments lands on angle 2π, the same place as i = 0, which
        // closes the strip and the fans.
        while (i <= segments) {
            float angle = (float) ((i * 6.283185307179586d) / segments);
            // The sine is negated, so z = -sin(angle) × radius; with 4 segments, i = 1 gives angle
            // π/2 and the upper point (0, height, -radius).
            float sinAngle = (float) (-Math.sin((double) angle));
            float cosAngle = (float) Math.cos((double) angle);

            // Upper ring: side strip and top cap
            sideVertices[(i * 6) + 0] = cosAngle * radius;
            sideVertices[(i * 6) + 1] = 0.0f + currentHeight;
            sideVertices[(i * 6) + 2] = sinAngle * radius;
            // Cap entries are offset by one slot because slot 0 holds the fan centre.
            topVertices[((i + 1) * 3) + 0] = sideVertices[(i * 6) + 0];
            topVertices[((i + 1) * 3) + 1] = sideVertices[(i * 6) + 1];
            topVertices[((i + 1) * 3) + 2] = sideVertices[(i * 6) + 2];
            // The side normal points away from the axis, taken from the vertex's x and z with y
            // set to 0.
            sideNormals[(i * 6) + 0] = sideVertices[(i * 6) + 0];
            sideNormals[(i * 6) + 1] = 0.0f;
            sideNormals[(i * 6) + 2] = sideVertices[(i * 6) + 2];
            topNormals[((i + 1) * 3) + 0] = 0.0f;
            topNormals[((i + 1) * 3) + 1] = 1.0f;
            topNormals[((i + 1) * 3) + 2] = 0.0f;
            // u runs from 0 at i = 0 to 1 at i = segments, so the repeated seam point gets u = 1
            // rather than 0 and the texture wraps once around without a jump.
            sideTexCoords[(i * 4) + 0] = (float) i / segments;
            sideTexCoords[(i * 4) + 1] = 0.0f;
            // Maps the unit circle onto the texture square: angle 0 gives (1, 0.5) and angle π
            // gives (0, 0.5).
            topTexCoords[((i + 1) * 2) + 0] = (cosAngle + 1.0f) / 2.0f;
            topTexCoords[((i + 1) * 2) + 1] = (sinAngle + 1.0f) / 2.0f;

            // Lower ring: side strip and bottom cap
            sideVertices[(i * 6) + 3] = cosAngle * radius;
            sideVertices[(i * 6) + 4] = 0.0f;
            sideVertices[(i * 6) + 5] = sinAngle * radius;
            // x is negated for the bottom cap, which mirrors its ring against the top one so the
            // fan winds the other way.
            bottomVertices[((i + 1) * 3) + 0] = -sideVertices[(i * 6) + 3];
            bottomVertices[((i + 1) * 3) + 1] = sideVertices[(i * 6) + 4];
            bottomVertices[((i + 1) * 3) + 2] = sideVertices[(i * 6) + 5];
            sideNormals[(i * 6) + 3] = sideVertices[(i * 6) + 3];
            sideNormals[(i * 6) + 4] = 0.0f;
            sideNormals[(i * 6) + 5] = sideVertices[(i * 6) + 5];
            bottomNormals[((i + 1) * 3) + 0] = 0.0f;
            bottomNormals[((i + 1) * 3) + 1] = -1.0f;
            bottomNormals[((i + 1) * 3) + 2] = 0.0f;
            sideTexCoords[(i * 4) + 2] = (float) i / segments;
            // v is 0 on the upper ring and 1 on the lower one, so the image's top edge sits at the
            // cylinder's top.
            sideTexCoords[(i * 4) + 3] = 1.0f;
            // The bottom cap reuses the top cap's texture coordinates, while its positions are
            // mirrored in x.
            bottomTexCoords[((i + 1) * 2) + 0] = topTexCoords[((i + 1) * 2) + 0];
            bottomTexCoords[((i + 1) * 2) + 1] = topTexCoords[((i + 1) * 2) + 1];
            i++;
        }

        // The this. prefix is needed because the local arrays shadow the buffer fields of the same
        // names.
        this.sideVertices = toFloatBuffer(sideVertices);
        this.sideNormals = toFloatBuffer(sideNormals);
        this.sideTexCoords = toFloatBuffer(sideTexCoords);
        this.topVertices = toFloatBuffer(topVertices);
        this.topNormals = toFloatBuffer(topNormals);
        this.topTexCoords = toFloatBuffer(topTexCoords);
        this.bottomVertices = toFloatBuffer(bottomVertices);
        this.bottomNormals = toFloatBuffer(bottomNormals);
        this.bottomTexCoords = toFloatBuffer(bottomTexCoords);
    }
}
