/*
 * Builds a flat quad of a given width and height as a textured mesh, and draws it with GLES30
 * calls only while the mesh has a texture id. The four vertices are in triangle-strip order, with
 * normals facing -Z and texture coordinates spanning 0 to 1. To resize it, call setHeight and then
 * buildQuad; setHeight alone leaves the old vertices in place.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.zalbenor.airhero.mesh.TexturedMesh;

import javax.microedition.khronos.opengles.GL10;

/**
 * The class "QuadSprite" draws a simple Quadrilateral.
 * +----------+
 * | *      / |
 * |  *   /   |
 * |   * /    |
 * |    *     | <-- height
 * |   / *    |
 * |  /   *   |
 * | /      * |
 * +----------+
 * width
 *
 */
public class QuadSprite extends TexturedMesh {

	private float width = 1.0f;

	private float height = 0.0f;

	public QuadSprite(float width, float height, Bitmap texture) {
		this.width = width;
		this.height = height;		
		
		// Vertices exist before the bitmap is attached, so the mesh has geometry from construction
		// on.
		buildQuad();
		setBitmap(texture);
	}

	@Override
	public void onBindDepthPosition(GL10 gl, int positionHandle) {
	}

	@Override
	public void onBindAttributes(GL10 gl, int loc_s_texture,
			int loc_v_position, int loc_v_normal, int loc_v_tex_coord) {
        drawVertices(gl, loc_s_texture, loc_v_position, loc_v_normal, loc_v_tex_coord);
	}
        
	protected void drawVertices(GL10 gl, int loc_s_texture, int loc_v_position, int loc_v_normal, int loc_v_tex_coord) {
		// While textureId is -1 nothing is bound or drawn, so the quad is invisible.
		if (textureId != -1) {
			GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
			GLES30.glUniform1i(loc_s_texture, 0);

			GLES30.glEnableVertexAttribArray (loc_v_position);
			GLES30.glVertexAttribPointer(loc_v_position, 3, GLES30.GL_FLOAT, false,0, vertexBuffer);

            // A negative normal location skips the normal buffer, both when enabling here and when
            // disabling below.
            if (loc_v_normal >= 0) {
                GLES30.glEnableVertexAttribArray (loc_v_normal);
                GLES30.glVertexAttribPointer(loc_v_normal, 3, GLES30.GL_FLOAT, false,0, normalBuffer);
            }
            
			GLES30.glEnableVertexAttribArray (loc_v_tex_coord);
			GLES30.glVertexAttribPointer(loc_v_tex_coord, 2, GLES30.GL_FLOAT, false,0, texCoordBuffer);

			// The strip draws v0,v1,v2 and v1,v2,v3, which are the two halves of the rectangle in
			// the order buildQuad lays them out.
			GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

			// Disables the arrays again after the draw, so these attribute locations are not left
			// enabled for the next draw that uses them.
			GLES30.glDisableVertexAttribArray (loc_v_position);
            if (loc_v_normal >= 0) {
                GLES30.glDisableVertexAttribArray (loc_v_normal);
            }
			GLES30.glDisableVertexAttribArray (loc_v_tex_coord);
		}
	}

	public void buildQuad() {

		// The base edge sits at y=0, centered on x, and the top edge at y=height; width 0.5 and
		// height 7.5 give x from -0.25 to 0.25 and y from 0 to 7.5.
		float[] v0 = { -width / 2.0f, 0.0f, 0.0f, width / 2.0f, 0.0f, 0.0f,
				-width / 2.0f, height, 0.0f, width / 2.0f, height, 0.0f };

		super.setVertices(v0);

		float[] n0 = { 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, -1.0f,
				0.0f, 0.0f, -1.0f };

		super.setNormals(n0);

		// Follows the vertex order: (0,0) at the base-left and (1,1) at the top-right corner.
		float[] t0 = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };

		super.setTexCoords(t0);
	}

	/**
	 * Only stores the value; the vertices change only after buildQuad.
	 */
	public void setHeight(float height) {
		this.height = height;
	}
}
