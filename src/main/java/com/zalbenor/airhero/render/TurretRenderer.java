/*
 * Draws a tank turret at an attached item: a faceted body built once from triangles, plus a
 * cylindrical barrel tilted by the tank's elevation. The constructor fills the body through
 * buildMesh, so the mesh is complete before load or any draw call. Both draw and drawBack go
 * through placeAtItem, which TrackRenderer shares so turret and tracks sit on the same item
 * transform. They then run the normal or the shadow path with identical barrel transforms.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.mesh.CylinderMesh;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

public class TurretRenderer implements Drawable2 {
	private TriangleMesh body;
	private CylinderMesh barrel;
	/**
	 * Set through setItem. A Tank supplies the barrel elevation; any other item, or null, gets a
	 * fixed barrel pose.
	 */
	private BasicItem item;
	
	public TurretRenderer(Bitmap turretBitmap, Bitmap barrelBitmap) {
		this.body = new TriangleMesh(turretBitmap);
		this.barrel = new CylinderMesh(0.1f, 3.0f, 16, turretBitmap, barrelBitmap, barrelBitmap);
        // Must run after body is assigned on the line before, because buildMesh adds its triangles
        // to that mesh.
        buildMesh();
	}
	
	public void drawTurret(GL10 gl, float[] matrix) {
    	body.drawInGroup(gl, matrix);
    	float[] barrelMatrix = new float[16];
    	System.arraycopy(matrix, 0, barrelMatrix, 0, 16);
    	// The barrel pivot is 2.0 up and 1.05 back along z from the turret origin, which is
    	// between the body's rings at y 1.5 and 2.5.
    	Matrix.translateM(barrelMatrix, 0, 0.0f, 2.0f, -1.05f);
    	if (this.item != null && this.item instanceof Tank) {
			// Rotates about -x by 90 minus the elevation, used as degrees: elevation 0 gives 90
			// and elevation 30 gives 60. The fallback of 85 equals an elevation of 5.
			Matrix.rotateM(barrelMatrix, 0, (float)(90.0 - ((Tank)this.item).getElevation()), -1.0f, 0.0f, 0.0f);
		} else {
			Matrix.rotateM(barrelMatrix, 0, 85.0f, -1.0f, 0.0f, 0.0f);
		}
    	barrel.drawInGroup(gl, barrelMatrix);
	}

	@Override
	public void load(GL10 gl) {
		this.body.load(gl);
		this.barrel.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		if (placeAtItem(item, matrix))
			drawTurret(gl, matrix);
	}
	
	@Override
	public void drawBack(GL10 gl) {
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		if (placeAtItem(item, matrix))
			drawTurretShadow(gl, matrix);
	}

	/**
	 * Moves the matrix to the attached item and turns it by the item's heading, as ShipRenderer
	 * places a tank. Returns false for a destroyed item, which is not drawn.
	 */
	static boolean placeAtItem(BasicItem item, float[] matrix) {
		if (item != null) {
			if (item.isDestroyed()) {
				return false;
			}
			// Translation comes before rotation, so the heading turns the model about the item's
			// own position rather than about the world origin.
			Matrix.translateM(matrix, 0, item.getPosX(), item.getPosY(), item.getPosZ());
			// Heading is converted from radians to degrees and offset by 90 about -y: heading 0
			// gives 90 degrees and heading pi/2 gives 180.
			Matrix.rotateM(matrix, 0, (float)(item.getHeading()*180/Math.PI+90), 0, -1.0f, 0);
		}
		// A null item leaves the matrix unchanged and still returns true, so the model is drawn at
		// the origin.
		return true;
	}
	
	@Override
	public void setParent(GlResource parent) {
		this.body.setParent(parent);
		this.barrel.setParent(parent);
	}
	
	/**
	 * Same transforms as drawTurret, but through the shadow draw path used by drawBack. Any
	 * change to the barrel pose must be made in both methods or the two passes will drift apart.
	 */
	public void drawTurretShadow(GL10 gl, float[] matrix) {
    	body.drawShadowInGroup(gl, matrix);
    	float[] barrelMatrix = new float[16];
    	System.arraycopy(matrix, 0, barrelMatrix, 0, 16);
    	Matrix.translateM(barrelMatrix, 0, 0.0f, 2.0f, -1.05f);
    	if (this.item != null && this.item instanceof Tank) {
			Matrix.rotateM(barrelMatrix, 0, (float)(90.0 - ((Tank)this.item).getElevation()), -1.0f, 0.0f, 0.0f);
		} else {
			Matrix.rotateM(barrelMatrix, 0, 85.0f, -1.0f, 0.0f, 0.0f);
		}
    	barrel.drawShadowInGroup(gl, barrelMatrix);
	}
	
	@Override
	public GlResource getParent() {
		return this.body.getParent();
	}
	
	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}
	
	/**
	 * Builds a seven-sided tapered body from a lower ring at y 1.5 and a smaller upper ring at y
	 * 2.5. Each upper point is the lower one scaled by 0.8 in x and 0.75 in z; for example, (-1.5,
	 * -1.2) becomes (-1.2, -0.9).
	 */
	protected void buildMesh() {
        // Lower ring of the turret at y = 1.5.
		TriangleMesh.Vector3 v0 = new TriangleMesh.Vector3(-1.5f, 1.5f, -1.2f);
    	TriangleMesh.Vector3 v1 = new TriangleMesh.Vector3(-0.75f, 1.5f, -1.8000001f);
    	TriangleMesh.Vector3 v2 = new TriangleMesh.Vector3(0.75f, 1.5f, -1.8000001f);
    	TriangleMesh.Vector3 v3 = new TriangleMesh.Vector3(1.5f, 1.5f, -1.2f);
    	TriangleMesh.Vector3 v4 = new TriangleMesh.Vector3(1.5f, 1.5f, 1.2f);
    	TriangleMesh.Vector3 v5 = new TriangleMesh.Vector3(0.0f, 1.5f, 1.8000001f);
    	TriangleMesh.Vector3 v6 = new TriangleMesh.Vector3(-1.5f, 1.5f, 1.2f);
    	
    	// Upper ring of the turret at y = 2.5.
    	TriangleMesh.Vector3 u0 = new TriangleMesh.Vector3(-1.2f, 2.5f, -0.9f);
    	TriangleMesh.Vector3 u1 = new TriangleMesh.Vector3(-0.6f, 2.5f, -1.3499999f);
    	TriangleMesh.Vector3 u2 = new TriangleMesh.Vector3(0.6f, 2.5f, -1.3499999f);
    	TriangleMesh.Vector3 u3 = new TriangleMesh.Vector3(1.2f, 2.5f, -0.9f);
    	TriangleMesh.Vector3 u4 = new TriangleMesh.Vector3(1.2f, 2.5f, 0.9f);
    	TriangleMesh.Vector3 u5 = new TriangleMesh.Vector3(0.0f, 2.5f, 1.3499999f);
    	TriangleMesh.Vector3 u6 = new TriangleMesh.Vector3(-1.2f, 2.5f, 0.9f);
    	
    	// Texture coordinates.
    	TriangleMesh.Vector2 t0 = new TriangleMesh.Vector2(-0.46f, -0.40f);
    	TriangleMesh.Vector2 t1 = new TriangleMesh.Vector2(-0.31f, -0.52000004f);
    	TriangleMesh.Vector2 t2 = new TriangleMesh.Vector2(0.31f, -0.52000004f);
    	TriangleMesh.Vector2 t3 = new TriangleMesh.Vector2(0.46f, -0.40f);
    	TriangleMesh.Vector2 t4 = new TriangleMesh.Vector2(0.46f, 0.40f);
    	TriangleMesh.Vector2 t5 = new TriangleMesh.Vector2(0.0f, 0.52000004f);
    	TriangleMesh.Vector2 t6 = new TriangleMesh.Vector2(-0.46f, 0.40f);
    	
    	// The p coordinates pair with the upper ring u, and the t ones above pair with the lower
    	// ring v, index for index; caps and side walls reuse them.
    	TriangleMesh.Vector2 p0 = new TriangleMesh.Vector2(-0.24000001f, -0.17999999f);
    	TriangleMesh.Vector2 p1 = new TriangleMesh.Vector2(-0.120000005f, -0.26999998f);
    	TriangleMesh.Vector2 p2 = new TriangleMesh.Vector2(0.120000005f, -0.26999998f);
    	TriangleMesh.Vector2 p3 = new TriangleMesh.Vector2(0.24000001f, -0.17999999f);
    	TriangleMesh.Vector2 p4 = new TriangleMesh.Vector2(0.24000001f, 0.17999999f);
    	TriangleMesh.Vector2 p5 = new TriangleMesh.Vector2(0.0f, 0.26999998f);
    	TriangleMesh.Vector2 p6 = new TriangleMesh.Vector2(-0.24000001f, 0.17999999f);
    	
    	// Shift the texture coordinates so that none of them is negative.
    	float uOffset = 0.0f;
    	// Both offsets start at zero and only ever fall, so they end as the smallest u and v over
    	// both sets: -0.46 from t0 and about -0.52 from t1.
    	float vOffset = 0.0f;
    	TriangleMesh.Vector2[] top = {t0, t1, t2, t3, t4, t5, t6};
    	for (int i = 0; i < top.length; i++) {
    		if (top[i].u < uOffset) {
    			uOffset = top[i].u;
    		}
    		if (top[i].v < vOffset) {
    			vOffset = top[i].v;
    		}
    	}
    	TriangleMesh.Vector2[] bottom = {p0, p1, p2, p3, p4, p5, p6};
    	for (int i = 0; i < bottom.length; i++) {
    		if (bottom[i].u < uOffset) {
    			uOffset = bottom[i].u;
    		}
    		if (bottom[i].v < vOffset) {
    			vOffset = bottom[i].v;
    		}
    	}
    	
    	// Subtracting changes the Vector2 objects through the arrays, so t0 to t6 and p0 to p6
    	// carry the shifted values into the triangles below. For example, t0 becomes (0, 0.12), t5
    	// about (0.46, 1.04) and p0 about (0.22, 0.34).
    	for (int i = 0; i < top.length; i++) {
    		top[i].u -= uOffset;
    		top[i].v -= vOffset;
    	}
    	
    	for (int i = 0; i < bottom.length; i++) {
    		bottom[i].u -= uOffset;
    		bottom[i].v -= vOffset;
    	}

    	// Top cap at y 2.5: five triangles fan out from u0 across the heptagon, and the last one,
    	// built from u4 and u6, closes u5.
    	this.body.addTriangle(new TriangleMesh.Triangle(u2, u1, u0, p2, p1, p0));
    	this.body.addTriangle(new TriangleMesh.Triangle(u3, u2, u0, p3, p2, p0));
    	this.body.addTriangle(new TriangleMesh.Triangle(u4, u3, u0, p4, p3, p0));
    	this.body.addTriangle(new TriangleMesh.Triangle(u6, u4, u0, p6, p4, p0));
    	this.body.addTriangle(new TriangleMesh.Triangle(u5, u4, u6, p5, p4, p6));
    	
    	// The bottom cap at y 1.5 uses the same fan but swaps each triangle's first two corners,
    	// so it winds the opposite way from the top cap.
    	this.body.addTriangle(new TriangleMesh.Triangle(v1, v2, v0, t1, t2, t0));
    	this.body.addTriangle(new TriangleMesh.Triangle(v2, v3, v0, t2, t3, t0));
    	this.body.addTriangle(new TriangleMesh.Triangle(v3, v4, v0, t3, t4, t0));
    	this.body.addTriangle(new TriangleMesh.Triangle(v4, v6, v0, t4, t6, t0));
    	this.body.addTriangle(new TriangleMesh.Triangle(v4, v5, v6, t4, t5, t6));
    	
    	// Side wall: each of the seven ring edges becomes two triangles that join the lower edge
    	// from v(i) to v(i+1) with the upper edge from u(i) to u(i+1), ending with the edge from
    	// v6 back to v0.
    	this.body.addTriangle(new TriangleMesh.Triangle(u1, v1, v0, p1, t1, t0));
    	this.body.addTriangle(new TriangleMesh.Triangle(u0, u1, v0, p0, p1, t0));
    	
    	this.body.addTriangle(new TriangleMesh.Triangle(u2, v2, v1, p2, t2, t1));
    	this.body.addTriangle(new TriangleMesh.Triangle(u1, u2, v1, p1, p2, t1));
    	
    	this.body.addTriangle(new TriangleMesh.Triangle(u3, v3, v2, p3, t3, t2));
    	this.body.addTriangle(new TriangleMesh.Triangle(u2, u3, v2, p2, p3, t2));
    	
    	this.body.addTriangle(new TriangleMesh.Triangle(u4, v4, v3, p4, t4, t3));
    	this.body.addTriangle(new TriangleMesh.Triangle(u3, u4, v3, p3, p4, t3));
    	
    	this.body.addTriangle(new TriangleMesh.Triangle(u5, v5, v4, p5, t5, t4));
    	this.body.addTriangle(new TriangleMesh.Triangle(u4, u5, v4, p4, p5, t4));
    	
    	this.body.addTriangle(new TriangleMesh.Triangle(u6, v6, v5, p6, t6, t5));
    	this.body.addTriangle(new TriangleMesh.Triangle(u5, u6, v5, p5, p6, t5));
    	
    	this.body.addTriangle(new TriangleMesh.Triangle(u0, v0, v6, p0, t0, t6));
    	this.body.addTriangle(new TriangleMesh.Triangle(u6, u0, v6, p6, p0, t6));
    	
    	// Called once, after all 24 triangles have been added.
    	this.body.build();
	}
}
