/*
 * Builds and draws a tank hull piece as a triangle mesh that a TankDebris item places. The
 * constructor creates the mesh from the bitmap and then fills it through buildModel, which needs
 * the mesh to exist and ends with mesh.build(). draw and drawBack turn the item's position,
 * heading and pitch into a model matrix for the mesh's normal or shadow draw, and a destroyed item
 * draws nothing.
 */
package com.zalbenor.airhero.debrisrender;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.render2.GlResource;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.mesh.TriangleMesh.Triangle;
import com.zalbenor.airhero.mesh.TriangleMesh.Vector2;
import com.zalbenor.airhero.mesh.TriangleMesh.Vector3;

import javax.microedition.khronos.opengles.GL10;

public class TankDebrisRenderer implements Drawable2 {
	private TriangleMesh mesh;
	private BasicItem item;
	
	public TankDebrisRenderer(Bitmap img) {
		mesh = new TriangleMesh(img);
		init();
	}
	
	private void init() {
		buildModel();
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
		// With no item, or another item type, the identity matrix is kept and the hull is drawn at
		// the origin.
		if ( item != null && item instanceof TankDebris) {
			TankDebris debris = (TankDebris)item;
			if (debris.isDestroyed()) {
				return;
			}
			Matrix.translateM(modelMatrix, 0, debris.getPosX(), debris.getPosY(), debris.getPosZ());
			
			// Translating and then rotating turns the vertices locally before moving them. A
			// heading of 0 gives 90° about -Y, and pitch in radians is turned about -X.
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
	protected void buildModel()
	{
		// The eighteen points form nine pairs: even index at x = -2, odd index at x = 2. The pairs
		// walk a closed (y, z) loop: up the z = -3.3 end, along the top at y = 0.375 from z = -2
		// to 2, down the z = 3.3 end, and back along the bottom. v16 and v17 repeat the positions
		// of v0 and v1, so the last band can close with its own texture coordinates.
		TriangleMesh.Vector3 v0 = new TriangleMesh.Vector3(-2.0f,-0.375f,-3.3f);
		TriangleMesh.Vector3 v1 = new TriangleMesh.Vector3(2.0f,-0.375f,-3.3f);
		TriangleMesh.Vector3 v2 = new TriangleMesh.Vector3(-2.0f,0.0f,-3.3f);
		TriangleMesh.Vector3 v3 = new TriangleMesh.Vector3(2.0f,0.0f,-3.3f);
		TriangleMesh.Vector3 v4 = new TriangleMesh.Vector3(-2.0f,0.27499998f,-3.3f);
		TriangleMesh.Vector3 v5 = new TriangleMesh.Vector3(2.0f,0.27499998f,-3.3f);
		TriangleMesh.Vector3 v6 = new TriangleMesh.Vector3(-2.0f,0.375f,-2.0f);
		TriangleMesh.Vector3 v7 = new TriangleMesh.Vector3(2.0f,0.375f, -2.0f);
		TriangleMesh.Vector3 v8 = new TriangleMesh.Vector3(-2.0f,0.375f,2.0f);
		TriangleMesh.Vector3 v9 = new TriangleMesh.Vector3(2.0f,0.375f, 2.0f);
		TriangleMesh.Vector3 v10 = new TriangleMesh.Vector3(-2.0f,0.27499998f,3.3f);
		TriangleMesh.Vector3 v11 = new TriangleMesh.Vector3(2.0f,0.27499998f,3.3f);
		TriangleMesh.Vector3 v12 = new TriangleMesh.Vector3(-2.0f,0.0f,3.3f);
		TriangleMesh.Vector3 v13 = new TriangleMesh.Vector3(2.0f,0.0f,3.3f);
		TriangleMesh.Vector3 v14 = new TriangleMesh.Vector3(-2.0f,-0.375f,3.3f);
		TriangleMesh.Vector3 v15 = new TriangleMesh.Vector3(2.0f,-0.375f,3.3f);
		TriangleMesh.Vector3 v16 = new TriangleMesh.Vector3(-2.0f,-0.375f,-3.3f);
		TriangleMesh.Vector3 v17 = new TriangleMesh.Vector3(2.0f,-0.375f,-3.3f);
		
		TriangleMesh.Vector3[] verts = new TriangleMesh.Vector3[]{v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17};
		
		// There is one texture coordinate per vertex at the same index. u is -0.2 on the x = -2
		// side and 0.2 on the x = 2 side, and v runs from -0.41 to 0.41 along the loop.
		Vector2 Vt00 = new Vector2(-0.2f,-0.410f);
		Vector2 Vt01 = new Vector2(0.2f,-0.410f);
		Vector2 Vt02 = new Vector2(-0.2f,-0.370f);
		Vector2 Vt03 = new Vector2(0.2f,-0.370f);
		Vector2 Vt04 = new Vector2(-0.2f,-0.330f);
		Vector2 Vt05 = new Vector2(0.2f,-0.330f);
		Vector2 Vt06 = new Vector2(-0.2f,-0.200f);
		Vector2 Vt07 = new Vector2(0.2f,-0.200f);
		Vector2 Vt08 = new Vector2(-0.2f,0.200f);
		Vector2 Vt09 = new Vector2(0.2f,0.200f);
		Vector2 Vt10 = new Vector2(-0.2f,0.330f);
		Vector2 Vt11 = new Vector2(0.2f,0.330f);
		Vector2 Vt12 = new Vector2(-0.2f,0.370f);
		Vector2 Vt13 = new Vector2(0.2f,0.370f);
		Vector2 Vt14 = new Vector2(-0.2f,0.410f);
		Vector2 Vt15 = new Vector2(0.2f,0.410f);
		Vector2 Vt16 = new Vector2(-0.2f, -0.410f);
		Vector2 Vt17 = new Vector2(0.2f, -0.410f);
		
		Vector2[] texCords = new Vector2[]{Vt00, Vt01, Vt02, Vt03, Vt04, Vt05, Vt06, Vt07, Vt08, Vt09, Vt10, Vt11, Vt12, Vt13, Vt14, Vt15, Vt16, Vt17};
		// This shift removes negative coordinates. The minimum starts at 0, so only negatives move
		// anything: here minU = -0.2 and minV = -0.41, giving u in [0, 0.4] and v in [0, 0.82].
		// The bound 18 must match the array length, and the Vector2 objects are changed in place.
		float minU = 0.0f, minV = 0.0f;
		for (int i = 0; i < 18; ++i) {
			if (texCords[i].u < minU) {
				minU = texCords[i].u;
			}
			if (texCords[i].v < minV) {
				minV = texCords[i].v;
			}
		}
		for (int i = 0; i < 18; ++i) {
			texCords[i].u -= minU;
			texCords[i].v -= minV;
		}
		
		// Each step joins pair (i-3, i-2) to pair (i-1, i) with two triangles. i = 3, 5, …, 17
		// gives eight quads and 16 triangles, and the last one joins v14/v15 to v16/v17 to close
		// the loop.
		for (int i = 3; i < 18; i+=2) {
			mesh.addTriangle(new Triangle(verts[i], verts[i-2], verts[i-3], texCords[i], texCords[i-2], texCords[i-3]));
			mesh.addTriangle(new Triangle(verts[i-3], verts[i-1], verts[i], texCords[i-3], texCords[i-1], texCords[i]));
		}
		
		Vector2 Vtd00 = new Vector2(0.075f, -0.330f);
		Vector2 Vtd01 = new Vector2(0.0375f, -0.330f);
		Vector2 Vtd02 = new Vector2(0.140f, -0.330f);
		Vector2 Vtd03 = new Vector2(0.150f, -0.200f);
		Vector2 Vtd04 = new Vector2(0.150f, 0.200f);
		Vector2 Vtd05 = new Vector2(0.140f, 0.330f);
		Vector2 Vtd06 = new Vector2(0.0375f, 0.330f);
		Vector2 Vtd07 = new Vector2(0.075f, 0.330f);
		
		Vector2[] texCords2 = new Vector2[]{
				Vtd00, Vtd01, Vtd02, Vtd03, Vtd04, Vtd05, Vtd06, Vtd07
				};
		// The same shift is applied to the end-face coordinates. Every u is positive, so minU
		// stays 0 and only v moves, by 0.33: for example, Vtd03 (0.150, -0.2) becomes (0.150,
		// 0.13).
		minU = 0.0f;
		minV = 0.0f;
		
		for (int i = 0; i < 8; ++i) {
			if (texCords2[i].u < minU) {
				minU = texCords2[i].u;
			}
			if (texCords2[i].v < minV) {
				minV = texCords2[i].v;
			}
		}
		for (int i = 0; i < 8; ++i) {
			texCords2[i].u -= minU;
			texCords2[i].v -= minV;
		}
		
		// Each pair of lines adds one triangle to the x = 2 face, fanned from v1 over the odd
		// vertices, and its mirror on the x = -2 face, fanned from v0. The mirror's vertex order
		// is reversed because mirroring flips the winding. Matching vertices share texture
		// coordinates.
		mesh.addTriangle(new Triangle(v1, v3, v5, texCords2[0], texCords2[1], texCords2[2]));
		mesh.addTriangle(new Triangle(v4, v2, v0, texCords2[2], texCords2[1], texCords2[0]));
		
		mesh.addTriangle(new Triangle(v1, v5, v7, texCords2[0], texCords2[2], texCords2[3]));
		mesh.addTriangle(new Triangle(v6, v4, v0, texCords2[3], texCords2[2], texCords2[0]));
		
		mesh.addTriangle(new Triangle(v1, v7, v9, texCords2[0], texCords2[3], texCords2[4]));
		mesh.addTriangle(new Triangle(v8, v6, v0, texCords2[4], texCords2[3], texCords2[0]));
		
		mesh.addTriangle(new Triangle(v1, v9, v11, texCords2[0], texCords2[4], texCords2[5]));
		mesh.addTriangle(new Triangle(v10, v8, v0, texCords2[5], texCords2[4], texCords2[0]));
		
		mesh.addTriangle(new Triangle(v1, v11, v15, texCords2[0], texCords2[5], texCords2[7]));
		mesh.addTriangle(new Triangle(v14, v10, v0, texCords2[7], texCords2[5], texCords2[0]));
		
		// This last pair leaves the fan centre and spans v11, v13, v15 on x = 2 and v10, v12, v14
		// on x = -2.
		mesh.addTriangle(new Triangle(v15, v11, v13, texCords2[7], texCords2[5], texCords2[6]));
		mesh.addTriangle(new Triangle(v14, v12, v10, texCords2[7], texCords2[6], texCords2[5]));
		
		// This runs only after all 28 triangles have been added.
		mesh.build();
	}
}
