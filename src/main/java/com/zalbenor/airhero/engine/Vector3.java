package com.zalbenor.airhero.engine;

/**
 * Stores three float components.
 */
public class Vector3 {
	/**
	 * The components are public and mutable, with no copying or validation.
	 */
	public float x;
	public float y;
	public float z;
}
