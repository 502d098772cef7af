/*
 * Draws a tank's running gear, made of two rows of spinning wheels and four flat axle pieces, at
 * the position and heading of an attached item. Both draw and drawBack start from an identity
 * matrix and let TurretRenderer.placeAtItem move it to the item or skip a destroyed one. They then
 * pass the matrix to drawWheels or drawWheelShadow. The two meshes are created in the constructor
 * and get one parent and one load call together; getParent reads that parent back from the wheel
 * mesh.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.mesh.CylinderMesh;
import com.zalbenor.airhero.mesh.QuadMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

public class TrackRenderer implements Drawable2 {
	private CylinderMesh wheels = null;
	private QuadMesh axle = null;
	/**
	 * Set through setItem. When it is a Tank, its wheel angle spins the wheels; when it is null,
	 * placeAtItem leaves the matrix alone and the gear is drawn at the origin.
	 */
	private BasicItem item;
	
	public TrackRenderer(Bitmap trackBitmap, Bitmap sideBitmap) {
		wheels = new CylinderMesh(0.55f, 0.475f, 30, trackBitmap, sideBitmap, sideBitmap);
		axle = new QuadMesh(0.475f, 4.9f, 0.05f, trackBitmap, 0.0f);
	}

	/**
	 * The wheel spin lives in its own matrix and is multiplied on the right of the placement, so
	 * each wheel turns about its own axis at its own spot rather than about the item's origin.
	 */
	public void drawWheels(GL10 gl, float[] matrix) {
		final float[] rotations = new float[16];
		final float[] positions = new float[16];
		final float[] matrixTmp = new float[16];
		Matrix.setIdentityM(rotations, 0);
		System.arraycopy(matrix, 0, positions, 0, 16);
		if (this.item != null && this.item instanceof Tank) {
			Matrix.rotateM(rotations, 0, ((Tank)this.item).getWheelAngle(), 0.0f, 1.0f, 0.0f);
		}
		Matrix.rotateM(positions, 0, 90.0f, 0.0f, 0.0f, 1.0f);
		Matrix.translateM(positions, 0, 0f + 0.55f, 0f, 0f);
		// After the 90 degree turn about z, the first wheel starts at z 2.45, half of the 4.9 row
		// length, so the row is centred on the item along that axis.
		Matrix.translateM(positions, 0, 0f, 0.425f + 1.0f, 2.45f);
		
		final int nWheels = 5;
		// With five wheels the step is 4.9 / 4 = 1.225, which puts the first row at z 2.45, 1.225,
		// 0, -1.225 and -2.45; the second row then walks from -2.45 back up to 2.45.
		float depth = 4.9f / (float)(nWheels - 1);
		Matrix.multiplyMM(matrixTmp, 0, positions, 0, rotations, 0);
		wheels.drawInGroup(gl, matrixTmp);
		for (int i = 1; i < nWheels; ++i) {
			Matrix.translateM(positions, 0, 0f, 0f, -depth);
			Matrix.multiplyMM(matrixTmp, 0, positions, 0, rotations, 0);
			wheels.drawInGroup(gl, matrixTmp);
		}
		
		// Shifts to the other side of the hull by -2 * 1.425 = -2.85 in the rotated frame, so both
		// rows sit 1.425 from the centre. The second row then walks back the same way with +depth.
		Matrix.translateM(positions, 0, 0f, -2.85f, 0f);
		Matrix.multiplyMM(matrixTmp, 0, positions, 0, rotations, 0);
		wheels.drawInGroup(gl, matrixTmp);
		for (int i = 1; i < nWheels; ++i) {
			Matrix.translateM(positions, 0, 0f, 0f, depth);
			Matrix.multiplyMM(matrixTmp, 0, positions, 0, rotations, 0);
			wheels.drawInGroup(gl, matrixTmp);
		}
		
		// Axles are placed from the unrotated item matrix: two pieces at x +1.6625 and two at x
		// -1.6625, with each pair 1.1 apart in y.
		System.arraycopy(matrix, 0, positions, 0, 16);
		Matrix.translateM(positions, 0, 0.8f + 0.8625f, 0.0f, 0.0f);
		axle.drawInGroup(gl, positions);
		Matrix.translateM(positions, 0, 0.0f, 1.1f, 0.0f);
		axle.drawInGroup(gl, positions);
		System.arraycopy(matrix, 0, positions, 0, 16);
		Matrix.translateM(positions, 0, -0.8f - 0.8625f, 0.0f, 0.0f);
		axle.drawInGroup(gl, positions);
		Matrix.translateM(positions, 0, 0.0f, 1.1f, 0.0f);
		axle.drawInGroup(gl, positions);
	}
	
	@Override
	public void load(GL10 gl) {
		this.wheels.load(gl);
		this.axle.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		if (TurretRenderer.placeAtItem(item, matrix))
			drawWheels(gl, matrix);
	}
	
	@Override
	public void drawBack(GL10 gl) {
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		if (TurretRenderer.placeAtItem(item, matrix))
			drawWheelShadow(gl, matrix);
	}
	
	@Override
	public void setParent(GlResource parent) {
		this.wheels.setParent(parent);
		this.axle.setParent(parent);
	}
	
	/**
	 * The shadow pass draws only the four end wheels, two per side, with no spin matrix. Starting
	 * at z 2.45, the -4.9 step reaches the far end, the -2.85 step in x moves to the second side,
	 * and +4.9 comes back.
	 */
	public void drawWheelShadow(GL10 gl, float[] matrix) {
		final float[] positions = new float[16];
		System.arraycopy(matrix, 0, positions, 0, 16);
		Matrix.rotateM(positions, 0, 90.0f, 0.0f, 0.0f, 1.0f);
		Matrix.translateM(positions, 0, 0f, 0.55f, 0f);
		Matrix.translateM(positions, 0, 0.8f + 0.8625f, 0.0f, 2.45f);
		wheels.drawShadowInGroup(gl, positions);
		Matrix.translateM(positions, 0, 0.0f, 0.0f, -4.9f);
		wheels.drawShadowInGroup(gl, positions);
		Matrix.translateM(positions, 0, -2.85f, 0.0f, 0.0f);
		wheels.drawShadowInGroup(gl, positions);
		Matrix.translateM(positions, 0, 0.0f, 0.0f, 4.9f);
		wheels.drawShadowInGroup(gl, positions);
		
		System.arraycopy(matrix, 0, positions, 0, 16);
		Matrix.translateM(positions, 0, 0.8f + 0.8625f, 0.0f, 0.0f);
		axle.drawShadowInGroup(gl, positions);
		Matrix.translateM(positions, 0, 0.0f, 1.1f, 0.0f);
		axle.drawShadowInGroup(gl, positions);
		System.arraycopy(matrix, 0, positions, 0, 16);
		Matrix.translateM(positions, 0, -0.8f - 0.8625f, 0.0f, 0.0f);
		axle.drawShadowInGroup(gl, positions);
		Matrix.translateM(positions, 0, 0.0f, 1.1f, 0.0f);
		axle.drawShadowInGroup(gl, positions);
	}
	
	/**
	 * Only the wheel mesh is asked, so this matches the axle's parent only when both were set
	 * through setParent.
	 */
	@Override
	public GlResource getParent() {
		return wheels.getParent();
	}
	
	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}
}
