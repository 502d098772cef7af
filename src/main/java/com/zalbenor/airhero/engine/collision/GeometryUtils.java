/*
 * Holds the geometry tests used for collision: a 3D segment-against-triangle test built on
 * float[3] vector helpers, and 2D tests for a point in a polygon, a segment against a polygon or a
 * circle, and two segments against each other. The nested types are mutable holders with public
 * fields. Both polygon tests run segmentIntersection over each edge, including the closing edge
 * from the last vertex back to the first, so vertex arrays list corners in order around the
 * polygon.
 */
package com.zalbenor.airhero.engine.collision;

import com.zalbenor.airhero.item.BasicItem;

public class GeometryUtils {

	/**
	 * 3D Vector
	 */
	public static class Vector3 {
		public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		}
		
		public float x, y, z;
	}
	
	/**
	 * 3D Ray
	 */
	public static class Ray {
		
		public Ray(Vector3 o, Vector3 d) {
			origin = o;
			direction = d;
		}
		
		public Vector3 origin;
		public Vector3 direction;
	}

	/**
	 * 三角形
	 */
	public static class Triangle {
		public Triangle(Vector3 a, Vector3 b, Vector3 c) {
			vertexA = a;
			vertexB = b;
			vertexC = c;
		}
		
		public Vector3 vertexA;
		public Vector3 vertexB;
		public Vector3 vertexC;
	}

	public static void subtract(float[] vector1, float[] vector2, float result[]) {
		result[0] = vector1[0] - vector2[0];
		result[1] = vector1[1] - vector2[1];
		result[2] = vector1[2] - vector2[2];
	}

	/**
	 * result must be a different array from both inputs, because result[0] is written before
	 * vector1[0] and vector2[0] are read again for result[1].
	 */
	public static void cross(float[] vector1, float[] vector2, float result[]) {
		result[0] = vector1[1] * vector2[2] - vector1[2] * vector2[1];
		result[1] = vector1[2] * vector2[0] - vector1[0] * vector2[2];
		result[2] = vector1[0] * vector2[1] - vector1[1] * vector2[0];
	}

	public static float dot(float[] vector1, float[] vector2) {
		return vector1[0] * vector2[0] + vector1[1] * vector2[1] + vector1[2] * vector2[2];
	}

	/**
	 * 射线与三角形相交
	 * 				 end\
	 * 				|    \
	 *  	 	    |      \
	 *	origin ----------- 
	 */
	public static boolean rayIntersectsTriangle(Ray ray, Triangle triangle) {
		// Ray.direction is read as the segment's end point, not as a direction: dir = end -
		// origin, so only hits between origin and that point are accepted.
		float[] e1 = new float[3];
		float[] e2 = new float[3];
		float[] p = new float[3];
		float[] t = new float[3];
		float[] q = new float[3];
		float[] dir = new float[3];

		float[] vectorOrigin = new float[3];
		vectorOrigin[0] = ray.origin.x;
		vectorOrigin[1] = ray.origin.y;
		vectorOrigin[2] = ray.origin.z;

		float[] vectorEnd = new float[3];
		vectorEnd[0] = ray.direction.x;
		vectorEnd[1] = ray.direction.y;
		vectorEnd[2] = ray.direction.z;

		float[][] triangleVerts = new float[3][];

		float[] vectorA = new float[3];
		vectorA[0] = triangle.vertexA.x;
		vectorA[1] = triangle.vertexA.y;
		vectorA[2] = triangle.vertexA.z;
		triangleVerts[0] = vectorA;

		float[] vectorB = new float[3];
		vectorB[0] = triangle.vertexB.x;
		vectorB[1] = triangle.vertexB.y;
		vectorB[2] = triangle.vertexB.z;
		triangleVerts[1] = vectorB;

		float[] vectorC = new float[3];
		vectorC[0] = triangle.vertexC.x;
		vectorC[1] = triangle.vertexC.y;
		vectorC[2] = triangle.vertexC.z;
		triangleVerts[2] = vectorC;

		subtract(vectorEnd, vectorOrigin, dir);
		subtract(triangleVerts[1], triangleVerts[0], e1);
		subtract(triangleVerts[2], triangleVerts[0], e2);
		cross(dir, e2, p);

		// Möller–Trumbore: a is the determinant; near zero means dir is parallel to the triangle's
		// plane, and 1/a would blow up.
		float a = dot(p, e1);

		if (a > -0.000001f && a < 0.000001f) {
			return false;
		}
	    
		float f = 1.0f / a;
		subtract(vectorOrigin, triangleVerts[0], t);
		
		// u and v are barycentric coordinates of the hit, and the point lies inside the triangle
		// only when both are at least 0 and their sum is at most 1.
		float u = dot(t, p) * f;
		if (u < 0 || u > 1) {
			return false;
		}

		cross(t, e1, q);
		float v = dot(dir, q) * f;
		if (v < 0 || v > 1) {
			return false;
		}

		if (u + v > 1) {
			return false;
		}

		// invDet is the hit distance as a fraction of dir, where 0 is the origin and 1 the end
		// point. The next check also rejects hits within 1e-6 of the origin.
		float invDet = f * dot(e2, q);
		if (invDet < 0 || invDet > 1) {
			return false;
		}

		if (invDet < 0.000001f) {
			return false;
		}

		return true;
	}
	public static class Point2D{
		public float x;
		public float y;
		
		public Point2D(float x,float y){
			super();
			this.x = x;
			this.y = y;
		}
		
	}
	
	public static class Vector2D{
		public float x;
		public float y;
		public BasicItem itemA;
		public BasicItem itemB;
		
		public Vector2D(){
			super();
		}
		
		public Vector2D(float x,float y){
			this.x = x;
			this.y = y;
		}
	}
	
	public static boolean isPointInPolygon(Point2D pointTest,Point2D[] vertexes){
		boolean isIn = false;
		int i;
		// The ±1e9 starting values assume coordinates inside that range. top ends as the smallest
		// y and bottom as the largest. With no vertices, left stays 1e9, so a normal point returns
		// false below.
		float left = 1000000000;
		float right = -1000000000;
		float top = 1000000000;
		float bottom = -1000000000;
		
		for(Point2D vertex:vertexes){
			if(left > vertex.x){
				left = vertex.x;
			}
			if(top > vertex.y){
				top = vertex.y;
			}
			if(right < vertex.x){
				right = vertex.x;
			}
			if(bottom < vertex.y){
				bottom = vertex.y;
			}
		}
		
		// A point outside the bounding box is rejected before any edges are tested.
		if(pointTest.x < left){
			return false;
		}
		
		if(pointTest.y < top){
			return false;
		}
		
		if(pointTest.x > right){
			return false;
		}
		
		if(pointTest.y > bottom){
			return false;
		}
		
		// Casts a vertical segment from the test point to just past the polygon's largest y and
		// counts edge crossings; an odd count means inside.
		Point2D pointEnd = new Point2D(pointTest.x,bottom + 1);
		int countIntersect = 0;
		
		for(i=1;i<vertexes.length;i++){
			Point2D intersection = segmentIntersection(pointTest, pointEnd, vertexes[i-1], vertexes[i]);
			if(intersection != null){
				countIntersect ++;
			}
		}
		
		Point2D intersection = segmentIntersection(pointTest, pointEnd, vertexes[vertexes.length-1], vertexes[0]);
		if(intersection != null){
			countIntersect ++;
		}
		if(countIntersect % 2 != 0){
			isIn = true;
		}
			
		return isIn;
	}

	/**
	 * Returns true at the first edge that segmentIntersection reports. It needs at least one
	 * vertex, since the closing edge reads vertexes[length-1].
	 */
	public static boolean segmentIntersectsPolygon(Point2D pointStart,Point2D pointEnd,Point2D[] vertexes){
		int i;
		for(i=1;i<vertexes.length;i++){
			Point2D intersection = segmentIntersection(pointStart, pointEnd, vertexes[i-1], vertexes[i]);
			if(intersection != null){
				return true;
			}
		}
		Point2D intersection = segmentIntersection(pointStart, pointEnd, vertexes[vertexes.length-1], vertexes[0]);
		if(intersection != null){
			return true;
		}
		return false;
	}
	/**
	 * 线段与圆相交，求靠近起点的交点
	 */
	public static boolean segmentCircleIntersection(Vector2D pointStart,Vector2D pointEnd,Vector2D pointCircle,float radius,Vector2D pointIntersection1,Vector2D pointIntersection2){
		// A miss returns false with both outputs still at 65536. Only pointIntersection1 is
		// written on a hit.
		pointIntersection2.x = 65536;
		pointIntersection1.x = 65536;
		pointIntersection1.y = 65536;
		pointIntersection2.y = 65536;
		
		float length = (float)Math.sqrt((pointEnd.x - pointStart.x)*(pointEnd.x - pointStart.x)+(pointEnd.y - pointStart.y)*(pointEnd.y - pointStart.y));
		Vector2D dir = new Vector2D();
		
		dir.x = (pointEnd.x - pointStart.x)/length;
		dir.y = (pointEnd.y - pointStart.y)/length;
		float t1,a,b,delta;
		
		Vector2D diff = new Vector2D();
		diff.x = pointCircle.x - pointStart.x;
		diff.y = pointCircle.y - pointStart.y;
		
		// a is the squared distance from start to centre and b its projection on the unit
		// direction, so a - b*b is the squared distance from the centre to the line. When delta is
		// below zero, the line misses the circle.
		a = diff.x*diff.x+diff.y*diff.y;
		b = dir.x*diff.x+dir.y*diff.y;
		
		delta = radius*radius-a+b*b;
		
		if(delta < 0){
			return false;
		}
		
		// t1 is the nearer root along the line and counts only within [0, length], with 1e-5
		// slack. Example: start (0,0), end (10,0), centre (5,0) and radius 2 give a=25, b=5,
		// delta=4, t1=3, hit (3,0). A start inside the circle gives a negative t1.
		t1 = b-(float)Math.sqrt(delta);
		if(t1 - 0 > -0.00001f && t1 - length < 0.00001f){
			pointIntersection1.x = pointStart.x+dir.x*t1;
			pointIntersection1.y = pointStart.y+dir.y*t1;
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * 叉积
	 */
	private static float cross2D(float x1,float x2,float y1,float y2){
		// Returns x1*y1 - x2*y2. Callers pass components crosswise, so this is the cross product
		// of (x1,y2) and (x2,y1).
		return x1*y1-x2*y2;
	}
	
	/**
	 * 线段相交
	 */
	public static Point2D segmentIntersection(Point2D p1,Point2D p2,Point2D p3,Point2D p4){
		// r1 and r2 are the signed areas of p1,p2 with p3 and with p4. Their signs show which side
		// of line p1p2 each of p3 and p4 lies on.
		float r1 = cross2D(p1.x-p3.x,p2.x-p3.x,p2.y-p3.y,p1.y-p3.y);
		float r2 = cross2D(p1.x-p4.x,p2.x-p4.x,p2.y-p4.y,p1.y-p4.y);
		
		// Both are near zero only when all four points are collinear. The segments then count as
		// touching if p2 or p1 lies in the bounding box of p3p4, and the midpoint of p3p4 is
		// returned.
		if(Math.abs(r1) < 0.000000001 && Math.abs(r2) < 0.000000001){
			if((p2.x - p3.x)*(p2.x - p4.x) <= 0 &&
					(p2.y - p3.y)*(p2.y - p4.y) <= 0){
				return new Point2D((p3.x+p4.x)/2, (p3.y+p4.y)/2);
			}else if((p1.x - p3.x)*(p1.x - p4.x) <= 0 &&
					(p1.y - p3.y)*(p1.y - p4.y) <= 0){
				return new Point2D((p3.x+p4.x)/2, (p3.y+p4.y)/2);
			}
			return null;
		}
		
		if(r1 * r2 > 0){
			return null;
		}
		// r3 is the signed area for p1 against line p3p4, and r3 + r1 - r2 equals the one for p2.
		// A positive product puts p1 and p2 on one side, so there is no crossing.
		float r3 = cross2D(p3.x-p1.x,p4.x-p1.x,p4.y-p1.y,p3.y-p1.y);
		if((r3 + r1 - r2) * r3 > 0){
			return null;
		}
		
		float s1 = r2 - r1;
		
		if(Math.abs(s1) < 0){
			return null;
		}
		
		// ratio = r3/(r2 - r1) is the crossing's fraction along p1p2. Example: p1 (0,0), p2 (2,0),
		// p3 (1,-1), p4 (1,1) give r1=-2, r2=2, r3=2, ratio 0.5, point (1,0).
		float ratio = r3 / s1;
		return new Point2D(p1.x + ratio * (p2.x - p1.x),
				p1.y + ratio * (p2.y - p1.y));
		
	}
	
	

}
