/*
 * Holds three float coordinates set by the constructor, which then calls an empty init.
 */
package com.zalbenor.airhero.item;

public class Vector3D {
	private float x;
	private float y;
	private float z;
	public Vector3D(float x,float y,float z) {
		this.x=x;
		this.y=y;
		this.z=z;
		init();
	}
	public  void init() {
		
	}
}
