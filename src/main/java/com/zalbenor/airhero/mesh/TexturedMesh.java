/*
 * Holds an indexed triangle mesh in direct buffers with one texture and draws it through a
 * ParticleProgram parent set by setParent. Subclasses fill the buffers with setVertices,
 * setNormals, setTexCoords and setIndices, and load then creates the texture from the stored
 * bitmap. draw and drawBack build a model matrix from the item's position, register this object as
 * the parent's listener and then ask the parent to draw. The parent calls back into
 * onBindAttributes or onBindDepthPosition, and without a parent nothing is drawn.
 */
package com.zalbenor.airhero.mesh;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.render2.GlResource;
import com.zalbenor.airhero.render2.ParticleProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws only through its ParticleProgram parent. The draw methods hand over the model matrix, and
 * the group calls back onBindDepthPosition or onBindAttributes to issue the actual draw.
 */
public class TexturedMesh implements Drawable2, ParticleProgram.ProgramListener {

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    /**
     * Number of indices passed to glDrawElements; it stays -1 until setIndices runs.
     */
    protected int indexCount;
    protected ShortBuffer indexBuffer;
    protected FloatBuffer normalBuffer;
    protected Bitmap bitmap;
    /**
     * Texture name, -1 until loadTexture succeeds; onBindAttributes draws nothing while it is -1.
     */
    protected int textureId;
    /**
     * Source of the translation used for the model matrix; when it is null the mesh is drawn at
     * the origin.
     */
    protected BasicItem item;
    protected ParticleProgram group;

    public TexturedMesh() {
        vertexBuffer = null;
        normalBuffer = null;
        indexBuffer = null;
        indexCount = -1;
        texCoordBuffer = null;
        bitmap = null;
        textureId = -1;
        item = null;
        group = null;
    }

    /**
     * Same matrix as draw, but it goes through applyDepthMatrix instead of applyMatrix.
     */
    @Override
    public void drawBack(GL10 gl) {
        // A fresh identity matrix is built on each call and translated to the item's position when
        // there is one.
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        if (item != null) {
            Matrix.translateM(modelMatrix, 0, item.getPosX(), item.getPosY(), item.getPosZ());
        }
        drawShadowInGroup(gl, modelMatrix);
    }

    /**
     * The listener has to be set before applyDepthMatrix so the parent calls back into this mesh
     * and not the one registered last.
     */
    public void drawShadowInGroup(GL10 gl, float[] modelMatrix) {
        if (group != null) {
            group.setProgramListener(this);
            group.applyDepthMatrix(gl, modelMatrix);
        }
    }

    /**
     * Depth pass: only positions are bound, with the same index list as the textured pass.
     */
    @Override
    public void onBindDepthPosition(GL10 gl, int positionHandle) {
        GLES30.glEnableVertexAttribArray(positionHandle);
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        GLES30.glDisableVertexAttribArray(positionHandle);
    }

    @Override
    public void draw(GL10 gl) {
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        if (item != null) {
            Matrix.translateM(modelMatrix, 0, item.getPosX(), item.getPosY(), item.getPosZ());
        }
        drawInGroup(gl, modelMatrix);
    }

    /**
     * Same order as drawShadowInGroup: register as listener first, then apply the matrix.
     */
    public void drawInGroup(GL10 gl, float[] modelMatrix) {
        if (group != null) {
            group.setProgramListener(this);
            group.applyMatrix(gl, modelMatrix);
        }
    }

    /**
     * Only the texture is created here; the subclass is expected to have filled the geometry
     * buffers already.
     */
    @Override
    public void load(GL10 gl10) {
        loadTexture();
    }

    @Override
    public void onBindAttributes(GL10 gl, int samplerHandle, int positionHandle, int normalHandle, int texCoordHandle) {
        // Nothing is drawn before the texture exists or when no texture coordinates were set.
        if (textureId == -1 || texCoordBuffer == null) {
            return;
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glUniform1i(samplerHandle, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glEnableVertexAttribArray(positionHandle);
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        // A negative handle means the program has no normal attribute, so the normal array is
        // bound and unbound only when the handle is valid.
        if (normalHandle >= 0) {
            GLES30.glEnableVertexAttribArray(normalHandle);
            GLES30.glVertexAttribPointer(normalHandle, 3, GLES30.GL_FLOAT, false, 0, normalBuffer);
        }
        GLES30.glEnableVertexAttribArray(texCoordHandle);
        GLES30.glVertexAttribPointer(texCoordHandle, 2, GLES30.GL_FLOAT, false, 0, texCoordBuffer);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        GLES30.glDisableVertexAttribArray(positionHandle);
        if (normalHandle >= 0) {
            GLES30.glDisableVertexAttribArray(normalHandle);
        }
        GLES30.glDisableVertexAttribArray(texCoordHandle);
    }

    @Override
    public GlResource getParent() {
        return group;
    }

    @Override
    public void setItem(BasicItem sprite) {
        item = sprite;
    }

    public void setBitmap(Bitmap texture) {
        bitmap = texture;
    }

    /**
     * A parent that is not a ParticleProgram is ignored and the previous group is kept; by default
     * that is null, so nothing would be drawn.
     */
    @Override
    public void setParent(GlResource parent) {
        if (parent instanceof ParticleProgram) {
            group = (ParticleProgram) parent;
        }
    }

    protected void loadTexture() {
        // Returns without making a texture when the bitmap is missing or recycled, which leaves
        // textureId at -1.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int[] textureIds = new int[1];
        GLES30.glGenTextures(1, textureIds, 0);
        textureId = textureIds[0];
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
        // With nearest minification no mipmaps are needed, so the single uploaded level makes the
        // texture usable.
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    protected void setIndices(short[] indices) {
        // Each short index takes two bytes, so 36 indices take 72 bytes; indexCount follows the
        // array length.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = byteBuffer.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
        indexCount = indices.length;
    }

    protected void setNormals(float[] normals) {
        // Each float takes four bytes; the buffer is rewound so GL reads from the start.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(normals.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        normalBuffer = byteBuffer.asFloatBuffer();
        normalBuffer.put(normals);
        normalBuffer.position(0);
    }

    public void setTexCoords(float[] texCoords) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }

    protected void setVertices(float[] vertices) {
        ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        vertexBuffer.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexBuffer.asFloatBuffer();
        this.vertexBuffer.put(vertices);
        this.vertexBuffer.position(0);
    }

    /**
     * Replaces level 0 of the texture made by loadTexture, so loadTexture must have run first; a
     * null or recycled bitmap is ignored.
     */
    public void updateTexture(Bitmap texture) {
        Bitmap bitmap = texture;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
