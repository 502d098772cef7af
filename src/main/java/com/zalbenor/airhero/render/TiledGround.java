/*
 * Draws ground from a repeated QuadMesh tile centered on the item's exact position, including its
 * height. Tile counts are width/20 and depth/20, which makes each tile 20 units square. drawGrid
 * steps through the columns, copying the model matrix for each one and translating along Z once
 * per tile. With no item, the grid is centered at the origin.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.mesh.QuadMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ground drawn as a grid of repeated quad tiles of 20 units each,
 * centered on the position of the item.
 */
public class TiledGround implements Drawable2 {

	private float tilesX = 10.0f;
	private float tilesY = 10.0f;

	private float width;
	private float depth;

	private float stepX;
	private float stepY;

	private QuadMesh grid;
	private BasicItem item;

	public TiledGround(float width, float depth, float texelStretch,
			Bitmap groundTexture) {
		this.depth = depth;
		this.width = width;

		// For example, depth 300 gives tilesY 15 and stepY 20.
		tilesX = width / 20.0f;
		tilesY = depth / 20.0f;

		stepX =  width / tilesX; 
		stepY =  depth / tilesY; 
		

		grid = new QuadMesh(width / tilesX, depth / tilesY, texelStretch,
				groundTexture, 1.0f);
	}

	public void drawGrid(GL10 gl, float[] model) {
		
		float[] tile = new float[16];

		// Because of <=, a whole count of 10 draws 11 columns and 11 rows of tiles.
		for (int x = 0; x <= tilesX; x++) {

			// Each column starts from a fresh copy, since the Z translations below build up in
			// tile.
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

			// Moves the grid with the item every frame, with no snapping, and uses its Y as well.
			Matrix.translateM(model, 0, item.getPosX(),
					item.getPosY(), item.getPosZ());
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
