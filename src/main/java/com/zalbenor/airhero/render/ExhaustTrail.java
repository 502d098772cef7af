/*
 * Renders a flame quad behind an AttachedItem. On each draw, once the item's elapsed time passes
 * 0.1, the quad's height is set to the item's offset and its vertices are rebuilt. A model matrix
 * built from the item's position, heading, pitch and roll is then handed to the quad. Loading and
 * parent wiring go to the quad, and nothing is drawn until setItem has supplied an AttachedItem.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.AttachedItem;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a textured quad behind an attached item, its length following
 * the item's offset.
 */
public class ExhaustTrail implements Drawable2 {

	private QuadSprite quad;
	
	private BasicItem item;

	public ExhaustTrail(Bitmap flameTexture) {
		
		// Starts 0.5 wide and 7.5 tall; once drawing begins, draw replaces the height with the
		// item's offset.
		quad = new QuadSprite(0.5f, 7.5f, flameTexture);		
	}

	public void renderQuad(GL10 gl, float[] model) {
		quad.drawInGroup(gl, model);
	}

	@Override
	public void load(GL10 gl) {
		quad.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		float[] model = new float[16];

		Matrix.setIdentityM(model, 0);

		// The instanceof test also rejects null, so a null item or any other item type draws
		// nothing.
		if (item != null && item instanceof AttachedItem) {

			AttachedItem parent = (AttachedItem) item;
			
			if (parent.getElapsed() > 0.1f) {
			
				setLength(parent.getOffset());

				Matrix.translateM(model, 0, parent.getPosX(),
						parent.getPosY(), parent.getPosZ());
				// Angles arrive in radians and are converted to degrees; heading gets 90 added, so
				// heading 0 still turns the quad 90 degrees about -Y.
				Matrix.rotateM(model, 0,
						(float) (parent.getHeading() * 180.0 / Math.PI + 90.0),
						0.0f, -1.0f, 0.0f);
				Matrix.rotateM(model, 0,
						(float) (parent.getPitch() * 180.0 / Math.PI), 1.0f, 0.0f,
						0.0f);
				Matrix.rotateM(model, 0,
						(float) (parent.getRoll() * 180.0 / Math.PI), 0.0f, 0.0f,
						-1.0f);			
				// A 90-degree turn about -X maps local +Y to -Z, so the quad's height, built along
				// +Y, ends up pointing along local -Z.
				Matrix.rotateM(model, 0, 90.0f, -1.0f, 0.0f, 0.0f);

				renderQuad(gl, model);
			}
		}
	}

	@Override
	public void drawBack(GL10 gl) {		
	}

	@Override
	public void setParent(GlResource parent) {
		quad.setParent(parent);
	}

	/**
	 * Rebuilds all vertex arrays on every call, and draw calls it every frame once past the
	 * elapsed-time threshold.
	 */
	public void setLength(float length) {
		quad.setHeight(length);		
		quad.buildQuad();
	}

	@Override
	public GlResource getParent() {
		return quad.getParent();
	}

	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}
}
