/*
 * Draws one piece of debris as a four-point mesh that a PolygonDebris item places and turns. The
 * mesh is built once in the constructor, and load, setParent and getParent pass straight through
 * to it. On each frame, draw and drawBack turn the item's position, heading and pitch into a model
 * matrix for the normal pass and the shadow pass.
 */
package com.zalbenor.airhero.debrisrender;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.PolygonDebris;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.render.SurfaceMesh;
import com.zalbenor.airhero.render.SurfaceMesh.Vec3;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

public class PolygonDebrisRenderer implements Drawable2 {
	private SurfaceMesh mesh = null;
	private BasicItem item;
	public PolygonDebrisRenderer(float l, Bitmap img) {
		// The four points are three on the plane y = -l/2, each at distance l from the y axis and
		// 120 degrees apart (cos 30° gives the z offset), plus one at (0, l, 0). For l = 2 they
		// are (2,-1,0), (-1,-1,±1.732) and (0,2,0).
		double a= Math.cos(Math.PI/6);
		Vec3 v1 = new Vec3(l, -l/2, 0);
		Vec3 v2 = new Vec3(-l/2, -l/2, (float)(l*a));
		Vec3 v3 = new Vec3(-l/2, -l/2, -(float)(l*a));
		Vec3 v4 = new Vec3(0, l, 0);
		
		mesh = new SurfaceMesh(v1, v2, v3, v4, img);
	}

	public void drawMesh(GL10 gl, float[] modelMatrix) {
		mesh.drawInGroup(gl, modelMatrix);
	}

	@Override
	public void load(GL10 gl) {
		mesh.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		float[] modelMatrix = new float[16]; 
		Matrix.setIdentityM(modelMatrix, 0);
		// With no item, or an item of another type, the identity matrix is kept and the mesh is
		// drawn at the origin. A destroyed debris draws nothing.
		if ( item != null && item instanceof PolygonDebris) {
			PolygonDebris debris = (PolygonDebris)item;
			if (debris.isDestroyed() ) {
				return ;
			}
			// Translating and then rotating turns the vertices in their local frame first and then
			// moves them. Angles are radians converted to degrees, so a heading of 0 gives 90°
			// about -Y and a heading of π/2 gives 180°.
			Matrix.translateM(modelMatrix, 0, debris.getPosX(), debris.getPosY(), debris.getPosZ());
			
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
		// This builds the same matrix as draw so the shadow lines up with the mesh, and the two
		// blocks must change together.
		if ( item != null && item instanceof PolygonDebris) {
			PolygonDebris debris = (PolygonDebris)item;
			if (debris.isDestroyed() ) {
				return ;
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
		mesh.drawShadowInGroup(gl, modelMatrix);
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
