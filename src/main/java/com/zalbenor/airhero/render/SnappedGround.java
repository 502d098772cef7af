/*
 * Draws ground from a repeated QuadMesh tile around a point that follows the item in steps of 5
 * units on X and Z, with the grid's Y fixed at 0. The tile counts are width/20 and depth/20, so
 * each tile is 20 units square. drawGrid walks the grid column by column: it copies the model
 * matrix for each column, then moves along Z one tile at a time.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.mesh.QuadMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ground grid that follows the item's position, snapped to multiples
 * of 5 on the X and Z axes.
 */
public class SnappedGround implements Drawable2 {

	private float tilesX = 10.0f;
	private float tilesY = 10.0f;

	private float width;
	private float depth;

	private float stepX;
	private float stepY;

	private QuadMesh grid;
	private BasicItem item;

	public SnappedGround(float width, float depth, float texelStretch,
			Bitmap groundTexture) {
		this.depth = depth;
		this.width = width;

		// For example, width 200 gives tilesX 10 and stepX 20; a width that is not a multiple of
		// 20 gives a fractional count.
		tilesX = width / 20.0f;
		tilesY = depth / 20.0f;

		stepX =  width / tilesX; 
		stepY =  depth / tilesY; 
		

		grid = new QuadMesh(width / tilesX, depth / tilesY, texelStretch,
				groundTexture, 0.2f);
	}

	public void drawGrid(GL10 gl, float[] model) {
		
		float[] tile = new float[16];

		// The <= test draws tilesX+1 columns when the count is whole; width 200 gives 11 columns
		// starting at x=-100 and stepping 20.
		for (int x = 0; x <= tilesX; x++) {

			// translateM changes the array in place, so each column restarts from a fresh copy of
			// the base matrix.
			System.arraycopy(model, 0, tile, 0, 16);

			Matrix.translateM(tile, 0, -width / 2.0f + x * stepX, 0.0f,
					-depth / 2.0f);

			for (int y = 0; y <= tilesY; y++) {
				grid.drawInGroup(gl, tile);
				Matrix.translateM(tile, 0, 0.0f, 0.0f, stepY);
			}
		}
	}

	@Override
	public void load(GL10 gl) {
		grid.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		float[] model = new float[16];

		Matrix.setIdentityM(model, 0);

		if (item != null) {

			// The (int) cast truncates toward zero: posX 12.3 gives 2 and so 10, while posX -7
			// gives -1.4, then -1, then -5.
			Matrix.translateM(model, 0, 
					((int)(item.getPosX() / 5.0f)) * 5,
					0.0f, 
					((int)(item.getPosZ() / 5.0f)) * 5);
		}

		drawGrid(gl, model);
	}

	@Override
	public void drawBack(GL10 gl) {
	}

	@Override
	public void setParent(GlResource parent) {
		grid.setParent(parent);
	}

	@Override
	public GlResource getParent() {
		return grid.getParent();
	}

	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}
}
