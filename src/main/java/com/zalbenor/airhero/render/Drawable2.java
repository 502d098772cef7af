package com.zalbenor.airhero.render;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderable bound to one item; load runs once on the GL thread before draw or drawBack is
 * called.
 */
public interface Drawable2 {
	public void load(GL10 gl);

	public void draw(GL10 gl);

	/**
	 * Second pass for the item; implementations may leave it empty.
	 */
	public void drawBack(GL10 gl);

	public void setParent(GlResource parent);

	public GlResource getParent();

	/**
	 * Position holder whose coordinates live in a three-element array, x, y, z in that order.
	 */
	public static class Vector3 {
	    /**
	     * The array of coordinates of the vector.
	     */
	    public float[] values;

	    /**
	    * Creates a vector with the coordinates: (0,0,0)
	    */
	    public Vector3() {
	        values = new float[] {0, 0, 0};
	    }
	    
	    /**
	    * Creates a vector with the specified coordinates.
	    * 
	    * @param x The x coordinate.
	    * @param y The y coordinate.
	    * @param z The z coordinate.
	    */
	    public Vector3(float x, float y, float z) {
	        values = new float[] {0, 0, 0};
	        values[0] = x;
	        values[1] = y;
	        values[2] = z;
	    }
	}
	
	/**
	 * Same layout as Vector3, but the three values are a displacement rather than a point.
	 */
	public static class Offset3{
		public float[] values;
		public Offset3(){
			values = new float[]{0,0,0};
		}
		public Offset3(float dx, float dy, float dz){
			values = new float[]{0,0,0};
			values[0] = dx;
			values[1] = dy;
			values[2] = dz;
		}
	}
	
	public void setItem(BasicItem item);
}
