/*
 * Draws a tank barrel piece as a cylinder mesh that a TankDebris item places. draw and drawBack
 * build a position-and-rotation matrix from the item. drawMesh and drawShadowMesh then shift the
 * cylinder along its own y axis and hand the combined matrix to the mesh's normal or shadow draw.
 * load, setParent and getParent pass through to the mesh.
 */
package com.zalbenor.airhero.debrisrender;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.render2.GlResource;
import com.zalbenor.airhero.mesh.CylinderMesh;

import javax.microedition.khronos.opengles.GL10;

public class TankBarrelRenderer implements Drawable2 {
	private CylinderMesh mesh;
	private BasicItem item;
	
	public TankBarrelRenderer(Bitmap mBitmap, Bitmap eBitmap) {
		mesh = new CylinderMesh(0.1f, 3.0f, 16, mBitmap, eBitmap, eBitmap);
	}

	public void drawMesh(GL10 gl, float[] modelMatrix) {
		float[] innerModelMatrix = new float[16];
		float[] combine = new float[16];

		Matrix.setIdentityM(innerModelMatrix, 0);
		// multiplyMM(model × inner) applies the -1.5 shift to the vertices first, in the
		// cylinder's own frame. The item's rotation therefore pivots about the point at local y =
		// 1.5 of the unshifted mesh, not about its origin.
		Matrix.translateM(innerModelMatrix, 0, 0, -1.5f, 0);
		Matrix.multiplyMM(combine, 0, modelMatrix, 0, innerModelMatrix, 0);
		
		mesh.drawInGroup(gl, combine);
	}

	@Override
	public void load(GL10 gl) {
		mesh.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		float[] modelMatrix = new float[16]; 
		Matrix.setIdentityM(modelMatrix, 0);
		// With no item, or a non-TankDebris item, the identity matrix is kept and the barrel is
		// drawn at the origin. Destroyed debris skips drawing entirely.
		if ( item != null && item instanceof TankDebris) {
			TankDebris debris = (TankDebris)item;
			if (debris.isDestroyed()) {
				return;
			}
			Matrix.translateM(modelMatrix, 0, debris.getPosX(), debris.getPosY(), debris.getPosZ());
			
			// The heading in radians becomes degrees plus 90 and turns about -Y. Pitch then turns
			// about -X in the already-turned frame.
			Matrix.rotateM(modelMatrix, 0, 
					(float)(90+debris.getHeading()*180/Math.PI), 0f, -1f, 0f);
			Matrix.rotateM(modelMatrix, 0, (float)(debris.getPitch()*180/Math.PI), -1f, 0f, 0f);
		}

		drawMesh(gl, modelMatrix);
	}

	@Override
	public void drawBack(GL10 gl) {
		float[] modelMatrix = new float[16]; 
		Matrix.setIdentityM(modelMatrix, 0);
		if ( item != null && item instanceof TankDebris) {
			TankDebris debris = (TankDebris)item;
			if (debris.isDestroyed()) {
				return;
			}
			Matrix.translateM(modelMatrix, 0, debris.getPosX(), debris.getPosY(), debris.getPosZ());
			
			Matrix.rotateM(modelMatrix, 0, 
					(float)(90+debris.getHeading()*180/Math.PI), 0f, -1f, 0f);
			Matrix.rotateM(modelMatrix, 0, (float)(debris.getPitch()*180/Math.PI), -1f, 0f, 0f);
		}

		drawShadowMesh(gl, modelMatrix);
	}

	@Override
	public void setParent(GlResource parent) {
		mesh.setParent(parent);
	}

	public void drawShadowMesh(GL10 gl, float[] modelMatrix) {
		float[] innerModelMatrix = new float[16];
		float[] combine = new float[16];

		// This uses the same offset as drawMesh, so the shadow stays aligned with the barrel.
		Matrix.setIdentityM(innerModelMatrix, 0);
		Matrix.translateM(innerModelMatrix, 0, 0, -1.5f, 0);
		Matrix.multiplyMM(combine, 0, modelMatrix, 0, innerModelMatrix, 0);
		
		mesh.drawShadowInGroup(gl, combine);
	}

	@Override
	public GlResource getParent() {
		return mesh.getParent();
	}
	
	@Override
	public void setItem(BasicItem aItem) {
		item = aItem;
	}
}
