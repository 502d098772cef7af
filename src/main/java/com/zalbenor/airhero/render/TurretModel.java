/*
 * Draws a turret from three meshes: a fixed panel shape made once by buildGeometry, a base
 * cylinder and a thin tower cylinder. draw and drawBack both place the turret at the item's
 * position and, for a DebrisEmitter, turn it by heading. renderWithMatrix and renderPasses then
 * draw the colour and shadow passes with the same tower transform, which is lifted 1.5, tilted by
 * the emitter's pitch and shifted -0.5 in the tilted frame. A destroyed item draws nothing.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.DebrisEmitter;
import com.zalbenor.airhero.mesh.CylinderMesh;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a turret: a panel mesh, a cylindrical base and a tower tilted
 * by the item's pitch.
 */
public class TurretModel implements Drawable2 {
	
	private TriangleMesh panel;

	private CylinderMesh tower;

	private CylinderMesh base;

	private BasicItem item;

	public TurretModel(Bitmap panelTexture, Bitmap towerTexture) {
		panel = new TriangleMesh(panelTexture);
		base =  new CylinderMesh(1.0f, 0.5f, 9, panelTexture, panelTexture, panelTexture);
		
		tower = new CylinderMesh(0.1f, 1.5f, 16, panelTexture, towerTexture, panelTexture);
		
		// The panel is built once here, unlike RandomizedModel, which rebuilds its wings on every
		// draw.
		buildGeometry();
	}

	public void renderWithMatrix(GL10 gl, float[] model) {

		panel.drawInGroup(gl, model);

		base.drawInGroup(gl, model);
		
		float[] tower_model = new float[16];
		
		// A separate matrix keeps the tower's changes out of the caller's array.
		System.arraycopy(model, 0, tower_model, 0, 16); // copy to tower model First
		
		Matrix.translateM(tower_model, 0, 0.0f, 1.5f, 0.0f);	
		
		if (item instanceof DebrisEmitter) {
			// Tilt is 90 minus the pitch in degrees about -X: pitch 0 gives 90 and pitch pi/2
			// gives 0. Non-emitters always get 90, the same as pitch 0.
			Matrix.rotateM(tower_model, 0, (float)(90.0 - ((DebrisEmitter)item).getPitch() * 180.0 / Math.PI), -1.0f, 0.0f, 0.0f);
		} else {
			Matrix.rotateM(tower_model, 0, 90.0f, -1.0f, 0.0f, 0.0f);
		}
				
		// Applied after the rotation, so this -0.5 runs along the tower's tilted Y axis.
		Matrix.translateM(tower_model, 0, 0.0f, -0.5f, 0.0f);
		
		tower.drawInGroup(gl, tower_model);
	}

	@Override
	public void load(GL10 gl) {
		panel.load(gl);
		base.load(gl);
		tower.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		float[] model = new float[16];

		Matrix.setIdentityM(model, 0);

		if (item != null) {
			if (item.isDestroyed()) {
				return;
			}

			Matrix.translateM(model, 0, item.getPosX(), item.getPosY(),
					item.getPosZ());
			
			if (item instanceof DebrisEmitter) {
				// Heading is converted to degrees plus 90 about -Y, the same form ExhaustTrail
				// uses.
				Matrix.rotateM(model, 0, (float)(((DebrisEmitter)item).getHeading() * 180.0 / Math.PI + 90.0), 0.0f, -1.0f, 0.0f);
			}
		}

		renderWithMatrix(gl, model);
	}

	@Override
	public void drawBack(GL10 gl) {
		float[] model = new float[16];

		Matrix.setIdentityM(model, 0);

		if (item != null) {
			
			if (item.isDestroyed()) {
				return;
			}
			
			Matrix.translateM(model, 0, item.getPosX(), item.getPosY(),
					item.getPosZ());
			
			if (item instanceof DebrisEmitter) {
				Matrix.rotateM(model, 0, (float)(((DebrisEmitter)item).getHeading() * 180.0 / Math.PI + 90.0), 0.0f, -1.0f, 0.0f);
			} 
		}
		
		renderPasses(gl, model);
	}

	@Override
	public void setParent(GlResource parent) {
		panel.setParent(parent);
		base.setParent(parent);
		tower.setParent(parent);
	}

	public void renderPasses(GL10 gl, float[] model) {

		panel.drawShadowInGroup(gl, model);
        
		base.drawShadowInGroup(gl, model);

		float[] tower_model = new float[16];
		
		// The same tower transform as in renderWithMatrix; both must change together or the
		// shadow pass will misalign.
		System.arraycopy(model, 0, tower_model, 0, 16); // copy to tower model First
		
		Matrix.translateM(tower_model, 0, 0.0f, 1.5f, 0.0f);	
		
		if (item instanceof DebrisEmitter) {
			Matrix.rotateM(tower_model, 0, (float)(90.0 - ((DebrisEmitter)item).getPitch() * 180.0 / Math.PI), -1.0f, 0.0f, 0.0f);
		} else {
			Matrix.rotateM(tower_model, 0, 90.0f, -1.0f, 0.0f, 0.0f);
		}
			
		Matrix.translateM(tower_model, 0, 0.0f, -0.5f, 0.0f);
		
		tower.drawShadowInGroup(gl, tower_model);
	}

	@Override
	public GlResource getParent() {
		return panel.getParent();
	}

	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}

	protected void buildGeometry() {

		// Three pairs of points at x=-0.2 and x=0.2: one on the floor at z=-0.5, one raised to
		// y=1.5 at z=0 and one on the floor at z=0.5, giving two slopes that meet at a ridge.
		TriangleMesh.Vector3[] p0 = {
				new TriangleMesh.Vector3(-0.20f, 0.00f, -0.5f),
				new TriangleMesh.Vector3(0.20f, 0.00f, -0.5f), 
				
				new TriangleMesh.Vector3(-0.20f, 1.5f, 0.0f),
				new TriangleMesh.Vector3(0.20f, 1.5f, 0.0f),
				
				new TriangleMesh.Vector3(-0.20f, 0.00f, 0.5f),
				new TriangleMesh.Vector3(0.20f, 0.00f, 0.5f) };

	
		// u runs 0, 1, 2 across the three pairs, so each slope spans one unit of u and v spans the
		// x width.
		TriangleMesh.Vector2[] uv0 = {
				new TriangleMesh.Vector2(0.0f, 0.0f),
				new TriangleMesh.Vector2(0.0f, 1.0f),
				
				new TriangleMesh.Vector2(1.0f, 0.0f),
				new TriangleMesh.Vector2(1.0f, 1.0f),
				
				new TriangleMesh.Vector2(2.0f, 0.0f),
				new TriangleMesh.Vector2(2.0f, 1.0f) };
	
		TriangleMesh.Vector2[] uv1 = {
				new TriangleMesh.Vector2(0.0f, 0.0f),
				new TriangleMesh.Vector2(0.0f, 1.0f),
				new TriangleMesh.Vector2(0.7f, 0.7f)};
		
		// i=0 joins pairs 0 and 1, and i=1 joins pairs 1 and 2; each quad is split into two
		// triangles, for example (p2,p1,p0) and (p2,p3,p1) for i=0.
		for (int i = 0; i < 2; i++) {
			panel.addTriangle(new TriangleMesh.Triangle(p0[i * 2 + 2], p0[i * 2 + 1], p0[i * 2], uv0[i * 2 + 2], uv0[i * 2 + 1], uv0[i * 2]));		
			panel.addTriangle(new TriangleMesh.Triangle(p0[i * 2 + 2], p0[i * 2 + 3], p0[i * 2 + 1], uv0[i * 2 + 2], uv0[i * 2 + 3], uv0[i * 2 + 1]));
		}
		
		// These two triangles close the ends: p0,p4,p2 all lie at x=-0.2, and p3,p5,p1 all lie at
		// x=0.2.
		panel.addTriangle(new TriangleMesh.Triangle(p0[0], p0[4], p0[2], uv1[0], uv1[1], uv1[2]));
		panel.addTriangle(new TriangleMesh.Triangle(p0[3], p0[5], p0[1], uv1[0], uv1[1], uv1[2]));
		
		panel.build();
	}
}
