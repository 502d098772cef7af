/*
 * Builds a textured quad mesh from four corner points. The corners become four triangles whose
 * vertices are never shared, and each triangle gets one face normal from a cross product. Fixed
 * UVs map the bitmap's corners onto the quad's corners. All arrays are built in the constructor
 * and handed to the TexturedMesh setters, with the bitmap set last.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;

import com.zalbenor.airhero.mesh.TexturedMesh;

public class SurfaceMesh extends TexturedMesh {
	/**
	 * Plain mutable point. The constructor copies its float fields into new arrays, so changing a
	 * Vec3 afterwards does not alter an already built mesh.
	 */
	public static class Vec3 {
		public float x;
		public float y;
		public float z;
		
		public Vec3(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	public SurfaceMesh(Vec3 topLeft, Vec3 bottomLeft,
			Vec3 topRight, Vec3 bottomRight, Bitmap bitmap) {
		// four surfaces.
		final float[] vertices = new float[] {
				topLeft.x, topLeft.y, topLeft.z,
				bottomLeft.x, bottomLeft.y, bottomLeft.z,
				topRight.x, topRight.y, topRight.z,
				
				topLeft.x, topLeft.y, topLeft.z,
				topRight.x, topRight.y, topRight.z,
				bottomRight.x, bottomRight.y, bottomRight.z,
				
				topRight.x, topRight.y, topRight.z,
				bottomLeft.x, bottomLeft.y, bottomLeft.z,
				bottomRight.x, bottomRight.y, bottomRight.z,
				
				topRight.x, topRight.y, topRight.z,
				bottomLeft.x, bottomLeft.y, bottomLeft.z,
				bottomRight.x, bottomRight.y, bottomRight.z
		};
		
		// Edge vectors; each normal is the cross product of two of them.
		final Vec3 d0 = new Vec3(topLeft.x - bottomLeft.x, topLeft.y - bottomLeft.y, topLeft.z - bottomLeft.z);
		final Vec3 d1 = new Vec3(topLeft.x - topRight.x, topLeft.y - topRight.y, topLeft.z - topRight.z);
		final Vec3 d2 = new Vec3(topLeft.x - bottomLeft.x, topLeft.y - bottomLeft.y, topLeft.z - bottomLeft.z);
		final Vec3 d3 = new Vec3(topLeft.x - bottomRight.x, topLeft.y - bottomRight.y, topLeft.z - bottomRight.z);
		final Vec3 d4 = new Vec3(bottomLeft.x - topRight.x, bottomLeft.y - topRight.y, bottomLeft.z - topRight.z);
		final Vec3 d5 = new Vec3(bottomLeft.x - bottomRight.x, bottomLeft.y - bottomRight.y, bottomLeft.z - bottomRight.z);
		final Vec3 d6 = new Vec3(topRight.x - topLeft.x, topRight.y - topLeft.y, topRight.z - topLeft.z);
		final Vec3 d7 = new Vec3(topRight.x - bottomRight.x, topRight.y - bottomRight.y, topRight.z - bottomRight.z);
		
		// n0 is d0 × d1, where d0 runs from bottomLeft to topLeft and d1 from topRight to topLeft.
		// For topLeft (0,1,0), bottomLeft (0,0,0) and topRight (1,1,0) this gives d0 (0,1,0), d1
		// (-1,0,0) and n0 (0,0,1). The result is not normalized: its length is twice the area of
		// the triangle the two edges span.
		final Vec3 n0 = new Vec3(
				d0.y * d1.z - d0.z * d1.y,
				d0.z * d1.x - d1.z * d0.x,
				d0.x * d1.y - d0.y * d1.x
		);
		final Vec3 n1 = new Vec3(
				d2.y * d3.z - d2.z * d3.y,
				d2.z * d3.x - d3.z * d2.x,
				d2.x * d3.y - d2.y * d3.x
		);
		final Vec3 n2 = new Vec3(
				d4.y * d5.z - d4.z * d5.y,
				d4.z * d5.x - d5.z * d4.x,
				d4.x * d5.y - d4.y * d5.x
		);
		final Vec3 n3 = new Vec3(
				d6.y * d7.z - d6.z * d7.y,
				d6.z * d7.x - d7.z * d6.x,
				d6.x * d7.y - d6.y * d7.x
		);
		// Each face normal is repeated for the three vertices of its triangle, so lighting is flat
		// per triangle; the order follows the vertex array at three floats per vertex.
		final float[] normals = new float[] {
				n0.x, n0.y, n0.z,
				n0.x, n0.y, n0.z,
				n0.x, n0.y, n0.z,
				
				n1.x, n1.y, n1.z,
				n1.x, n1.y, n1.z,
				n1.x, n1.y, n1.z,
				
				n2.x, n2.y, n2.z,
				n2.x, n2.y, n2.z,
				n2.x, n2.y, n2.z,
				
				n3.x, n3.y, n3.z,
				n3.x, n3.y, n3.z,
				n3.x, n3.y, n3.z,
		};
		
		// Indices 0 to 11 use every vertex exactly once, so no vertex is shared and each keeps its
		// own normal and UV.
		final short[] indices = new short[] {
				0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
		};
		
		// Each corner keeps its UV in every triangle: topLeft (0,0), bottomLeft (0,1), topRight
		// (1,0) and bottomRight (1,1).
		final float[] texCoords = new float[] {
				0.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 0.0f,
				
				0.0f, 0.0f,
				1.0f, 0.0f,
				1.0f, 1.0f,
				
				1.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f,
				
				1.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f
		};

		// Only these setters receive the data; the arrays are made fresh on each construction and
		// this class keeps no reference to them.
		setIndices(indices);
		setVertices(vertices);
		setNormals(normals);
		setTexCoords(texCoords);
		setBitmap(bitmap);
	}

}
