/*
 * Builds a textured mesh from a bitmap once, in the constructor, and draws it at its item's place.
 * load hands the mesh to GL. draw and drawBack each turn the item's position, heading and, for an
 * Aircraft, pitch and roll into a model matrix. Both then apply the same fixed model offset, and
 * they differ only in calling the mesh's normal or shadow draw.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.mesh.TriangleMesh.Triangle;
import com.zalbenor.airhero.mesh.TriangleMesh.Vector2;
import com.zalbenor.airhero.mesh.TriangleMesh.Vector3;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * Renders a textured mesh at the position and orientation
 * of its item, with a front and a back drawing pass.
 *
 */
public class ItemModel implements Drawable2{

	/**
	 * Owns the geometry; parent get and set calls are forwarded to it rather than kept here.
	 */
	private TriangleMesh mesh;
	/**
	 * Null means the model is drawn at the origin with no rotation; a destroyed item means nothing
	 * is drawn.
	 */
	private BasicItem item;
	
	public ItemModel(final Bitmap bm){
		mesh = new TriangleMesh(bm);
		buildMesh();
	}
	
	/**
	 * When rendering, the model is rotated and translated,
	 * then rendered into GL frame.
	 * 
	 * @param gl
	 * @param mvMatrix
	 */
	public void drawWithMatrix(GL10 gl, float[] mvMatrix){
		
		// Matrix calls post-multiply, so the last translation acts first on the mesh: the two
		// shifts net to -4.15 on the mesh's Y (4.15 - 8.3), then the -90 degree turn about X maps
		// that Y axis onto -Z.
		Matrix.rotateM(mvMatrix, 0, -90, 1f, 0f, 0f);
		Matrix.translateM(mvMatrix, 0, 0f, 8.3f*0.5f,0);
		Matrix.translateM(mvMatrix, 0, 0f, -8.3f, 0);
		mesh.drawInGroup(gl, mvMatrix);
	}
	
	@Override
	public void load(final GL10 gl){
		mesh.load(gl);
	}
	
	@Override
	public void draw(GL10 gl) {
		// Because calls post-multiply, vertices get the model offset, then roll, then pitch, then
		// heading, and last the move to the item's position.
		float[] mvMatrix = new float[16];
		Matrix.setIdentityM(mvMatrix, 0 );
		
		if(item != null){
			if(item.isDestroyed())
				return;
			Matrix.translateM(mvMatrix, 0, item.getPosX(),item.getPosY(),item.getPosZ());
			// Heading is in radians and is shifted by 90 degrees; e.g. heading 0 gives a 90 degree
			// turn about -Y, and pi/2 gives 180.
			Matrix.rotateM(mvMatrix, 0,(float)(item.getHeading()*180.0/Math.PI + 90),0,-1.0f,0);
			if(item instanceof Aircraft){
				
				Matrix.rotateM(mvMatrix, 0,(float)(((Aircraft) item).getPitch()*180.0/Math.PI),1.0f,0,0);
				Matrix.rotateM(mvMatrix, 0,(float)(((Aircraft) item).getRoll()*180.0/Math.PI),0,0,-1.0f);
			}
		}
		drawWithMatrix(gl,mvMatrix);
	}
	
	/**
	 * Same transform as draw, but it ends in the mesh's shadow pass.
	 */
	public void drawBack(GL10 gl) {
		float[] mvMatrix = new float[16];
		Matrix.setIdentityM(mvMatrix, 0 );
		
		if(item != null){
			if(item.isDestroyed())
				return;
			Matrix.translateM(mvMatrix, 0, item.getPosX(),item.getPosY(),item.getPosZ());
			Matrix.rotateM(mvMatrix, 0,(float)(item.getHeading()*180.0/Math.PI + 90),0,-1.0f,0);
			if(item instanceof Aircraft){
				Matrix.rotateM(mvMatrix, 0,(float)(((Aircraft) item).getPitch()*180.0/Math.PI),1.0f,0,0);
				Matrix.rotateM(mvMatrix, 0,(float)(((Aircraft) item).getRoll()*180.0/Math.PI),0f,0f,-1.0f);
			}
		}
		
		drawBackWithMatrix(gl,mvMatrix);
	}
	
	public void setParent(GlResource parent){
		mesh.setParent(parent);
	}
	
	public void drawBackWithMatrix(GL10 gl, float[] mvMatrix){
		Matrix.rotateM(mvMatrix, 0, -90, 1f, 0f, 0f);
		Matrix.translateM(mvMatrix, 0, 0f, 8.3f*0.5f,0);
		Matrix.translateM(mvMatrix, 0, 0f, -8.3f, 0);
		mesh.drawShadowInGroup(gl, mvMatrix);
	}
	
	public GlResource getParent() {
		return mesh.getParent();
	}
	/**
	 * @param item the item to set
	 */
	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}
	
	/**
	 * Computes the rings of two tapering tubes side by side;
	 * the last ring of each is closed with a triangle fan.
	 */
	protected void buildMesh(){

		int idx = 0;
		float length = 8.3f;
		// With 90 sections and 5 segments each tube has 6 rings of 91 points; the extra point per
		// ring repeats angle 0 at 2*pi so u can run from 0 to 1 without wrapping.
		int sections = 90;
		int segments = 5;
		int cols = sections+1;
		int rows = segments + 1;

		float segInv = length/(float)segments;
		float angle;
		float coeff = 0.3f;
		TriangleMesh.Vector3[] lefts = new TriangleMesh.Vector3[cols*rows];
		TriangleMesh.Vector3[] rights = new TriangleMesh.Vector3[cols*rows];
		Vector2[] uvs_face = new Vector2[cols*rows];
		
		float scaler = 0.5f/(float)segments;
		for(int j = 0; j < rows; ++j){
			// flatten runs from 1.7 at j = 0 to 1.2 at j = 5, so each ring is an ellipse with x
			// radius 0.3*flatten (0.51 down to 0.36) and z radius 0.3/flatten (about 0.18 up to
			// 0.25).
			float flatten = 1.2f + (segments - j)*scaler;
			for(int i = 0; i < cols; ++i){
				angle = (float)(i*(2*Math.PI)/sections);
				float x = (float)Math.cos(angle)*coeff*flatten;
				float z = -(float)Math.sin(angle)*coeff/flatten;
				// y falls from 0.6*8.3 = 4.98 at j = 0 to 0 at the last ring, j = 5.
				float y = 0.6f*(length - j*segInv);
				idx = j*(sections+1)+i;
				// The same ring point is shifted 0.5 to each side on x to give the left and right
				// tube.
				lefts[idx] = new TriangleMesh.Vector3(x-0.5f,y,z);
				rights[idx] = new TriangleMesh.Vector3(x+0.5f, y,z);
				uvs_face[idx] = new Vector2((float)i/(float)sections, (float)j/(float)segments);
			}
		}
		TriangleMesh.Vector3 lSteer = new TriangleMesh.Vector3(-0.5f, 0.1f, 0.0f);
		TriangleMesh.Vector3 rSteer = new TriangleMesh.Vector3(0.5f,0.1f,0.0f);
		Vector2 uvSteer = new Vector2(0.5f,0.5f);
		// first index of the last ring
		int offset = segments*(sections+1);
		// offset is 5*91 = 455, so idx+1 reaches at most 545, the last entry of the 546-element
		// arrays. Each of the 90 triangles joins two neighbouring points of the left tube's last
		// ring (y = 0) to lSteer, 0.1 above that ring, with uvSteer at the texture centre.
		for(int i = 0; i < sections; ++i){
			idx = offset + i;
			mesh.addTriangle(new Triangle(
					lefts[idx+1], lefts[idx], lSteer,
					uvs_face[idx+1], uvs_face[idx], uvSteer));
		}

		// Same fan for the right tube, with the same vertex order as the left fan.
		for(int i = 0; i < sections; ++i){
			idx = offset + i;
			mesh.addTriangle(new Triangle(
					rights[idx+1], rights[idx], rSteer,
					uvs_face[idx+1], uvs_face[idx], uvSteer));
		}
		// Called once, after all 180 fan triangles are added.
		mesh.build();
		
	}
}
