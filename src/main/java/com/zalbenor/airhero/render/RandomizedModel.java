/*
 * Draws an item from a cylinder body and two triangle-mesh wings. Before every colour and shadow
 * pass, buildMesh regenerates the wings from a 6-by-5 grid of points jittered by the shared
 * Random, so their shape changes each frame. draw places the meshes by the item's position and,
 * for a ShellItem, by heading and spin. drawBack uses position and heading only. A destroyed item
 * draws nothing, and with no item the meshes sit at the origin.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.ShellItem;
import com.zalbenor.airhero.mesh.CylinderMesh;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.render2.GlResource;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an item made of a cylindrical body and two wing meshes whose
 * vertices are randomly jittered and rebuilt before every draw.
 */
public class RandomizedModel implements Drawable2 {

	/**
	 * Static, so all instances share one sequence; seeding from the clock makes the jitter differ
	 * from run to run.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	
	private BasicItem item;

	private CylinderMesh body;

	private TriangleMesh leftWing;

	private TriangleMesh rightWing;

	public RandomizedModel(Bitmap bodyTexture,
			Bitmap wingsTexture) {
		body = new CylinderMesh(0.1f, 5.0f, 9, bodyTexture, bodyTexture,
				bodyTexture);

		leftWing = new TriangleMesh(wingsTexture);	
		rightWing = new TriangleMesh(wingsTexture);	
	}

	public void renderWithMatrix(GL10 gl, float[] model) {
		body.drawInGroup(gl, model);
		leftWing.drawInGroup(gl, model);
		rightWing.drawInGroup(gl, model);
	}

	@Override
	public void load(GL10 gl) {
		body.load(gl);
		leftWing.load(gl);
		rightWing.load(gl);
	}

	@Override
	public void draw(GL10 gl) {
		
		// Runs before the destroyed check, so the wings are rebuilt even on frames where nothing
		// is drawn.
		buildMesh();
		
		float[] model = new float[16];
		Matrix.setIdentityM(model, 0);

		if (item != null) {
			if (item.isDestroyed()) {
				return;
			}

			Matrix.translateM(model, 0, item.getPosX(), item.getPosY(),
					item.getPosZ());

			if (item instanceof ShellItem) {
				ShellItem shell = (ShellItem) item;

				// For shells: heading converted to degrees plus 90 about -Y, then spin rate
				// converted to degrees about -X, then getHeadingDeg applied unconverted about +Y.
				Matrix.rotateM(model, 0,
						(float) (shell.getHeading() * 180.0 / Math.PI + 90.0),
						0.0f, -1.0f, 0.0f);
				Matrix.rotateM(model, 0,
						(float) (shell.getSpinRate() * 180.0 / Math.PI), -1.0f,
						0.0f, 0.0f);
				Matrix.rotateM(model, 0, (float) shell.getHeadingDeg(), 0.0f,
						1.0f, 0.0f);
			}
		}

		renderWithMatrix(gl, model);
	}

	@Override
	public void drawBack(GL10 gl) {

		buildMesh();	
		
		float[] model = new float[16];

		Matrix.setIdentityM(model, 0);
		
		if (item != null) {
			if (item.isDestroyed()) {
				return;
			}

			Matrix.translateM(model, 0, item.getPosX(), item.getPosY(),
					item.getPosZ());

			// Unlike draw, this applies only the heading in degrees about +Y, with no 90-degree
			// offset and no ShellItem spin.
			Matrix.rotateM(model, 0, (float) (item.getHeading() * 180.0 / Math.PI), 0.0f, 1.0f, 0.0f);
		}
		
		renderPasses(gl, model);
	}

	@Override
	public void setParent(GlResource parent) {
		body.setParent(parent);
		leftWing.setParent(parent);
		rightWing.setParent(parent);
	}

	public void renderPasses(GL10 gl, float[] model) {
        
		body.drawShadowInGroup(gl, model);
        leftWing.drawShadowInGroup(gl, model);
        rightWing.drawShadowInGroup(gl, model);            
	}

	@Override
	public GlResource getParent() {
		return body.getParent();
	}

	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}

	/**
	 * Returns the unnormalised (p2-p0) x (p1-p0); with p0 at the origin, p1=(1,0,0) and
	 * p2=(0,1,0), v0=(0,1,0) and v1=(1,0,0) give (0,0,-1).
	 */
	protected TriangleMesh.Vector3 crossProduct(TriangleMesh.Vector3 p0, TriangleMesh.Vector3 p1,
			TriangleMesh.Vector3 p2) {

		// get the edges of this triangle
		TriangleMesh.Vector3 v0 = new TriangleMesh.Vector3(p2.x - p0.x, p2.y - p0.y, p2.z - p0.z);
		TriangleMesh.Vector3 v1 = new TriangleMesh.Vector3(p1.x - p0.x, p1.y - p0.y, p1.z - p0.z);

		return new TriangleMesh.Vector3(v0.y * v1.z - v0.z * v1.y, v0.z * v1.x - v0.x * v1.z,
				v0.x * v1.y - v0.y * v1.x);
	}

	protected void buildMesh() {

		// With these steps the grid spans x from 0 to 3 (six rows) and y from 2.95 to 4.95 (five
		// columns), before jitter.
		float dy = 2.0f / 4; // spacing across the wing
		float dx = 3.0f / 5; // spacing along the wing

		leftWing.clear();
		rightWing.clear();

		TriangleMesh.Vector3[] p0 = null;
		TriangleMesh.Vector3[] n0 = null;

		for (int i = 0; i <= 5; i++) {

			TriangleMesh.Vector3[] p1 = new TriangleMesh.Vector3[5];
			TriangleMesh.Vector3[] n1 = new TriangleMesh.Vector3[5];

			for (int j = 0; j <= 4; j++) {

				// the jitter grows towards the wing tip
				float jitter = 0.05f * i;
				float half = jitter / 2.0f;

				p1[j] = new TriangleMesh.Vector3(i * dx + random.nextFloat() * jitter - half,
						2.95f + j * dy + random.nextFloat() * jitter - half,
						random.nextFloat() * jitter + 0.0f - half);
			}

			// From the second row on, each pair of adjacent rows forms four cells, and each cell
			// becomes two triangles per wing; the right wing reuses the points with reversed
			// winding.
			if (p0 != null) {

				for (int j = 1; j <= 4; j++) {

					// n1[0] is filled only at j==1, and every n1[j] takes the normal of the first
					// triangle of cell j, which is built from the previous row's points.
					if (j == 1) {
						n1[j - 1] = crossProduct(p0[j - 1], p0[j], p1[j - 1]);
					}

					n1[j] = crossProduct(p0[j - 1], p0[j], p1[j - 1]);

					leftWing.addTriangle(new TriangleMesh.Triangle(p0[j - 1], p0[j], p1[j - 1],
							n0[j - 1], n0[j], n1[j - 1]));

					leftWing.addTriangle(new TriangleMesh.Triangle(p1[j - 1], p0[j], p1[j],
							n1[j - 1], n0[j], n1[j]));

					rightWing.addTriangle(new TriangleMesh.Triangle(p0[j], p0[j - 1], p1[j - 1],
							n0[j], n0[j - 1], n1[j - 1]));

					rightWing.addTriangle(new TriangleMesh.Triangle(p0[j], p1[j - 1], p1[j],
							n0[j], n1[j - 1], n1[j]));
				}
			} else {
				// The first row has no earlier row to form triangles with, so its normals default
				// to +Z.
				for (int j = 0; j <= 4; j++) {
					n1[j] = new TriangleMesh.Vector3(0.0f, 0.0f, 1.0f);
				}
			}

			// The current row becomes the previous one for the next pass of the loop.
			p0 = p1;
			n0 = n1;
		}

		
		// Called only after every triangle has been added, so each wing is built once per
		// buildMesh.
		leftWing.build();
		rightWing.build();
	}
}
