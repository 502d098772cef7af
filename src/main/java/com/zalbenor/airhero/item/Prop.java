/*
 * Holds a placed object's position, size, scale and rotation angle in degrees, plus a destroyed
 * flag. getHeading turns that angle into radians for the item interface. copy and clone both hand
 * back this same instance, so a change made through one reference shows through every other.
 */
package com.zalbenor.airhero.item;

public class Prop implements BasicItem {
	private boolean destroyed = false;
	private float posX;
	private float posY;
	private float posZ;
	private float width;
	private float length;
	private float height;
	private double angleDegrees;
	private float scale;

	public Prop() {
	}

	/**
	 * Arguments arrive in width, height, length order, while the fields are declared width,
	 * length, height; each value still lands in the field of its own name.
	 */
	public Prop(float posX, float posY, float posZ, float width, float height, float length, double angle,
			float scale) {
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.width = width;
		this.length = length;
		this.height = height;
		this.angleDegrees = angle;
		this.scale = scale;
	}

	/*
	 * 返回实例对象本身
	 */
	public Prop self() {
		return this;
	}

	/*
	 * 获取该对象旋转的角度
	 */
	public double getAngleDegrees() {
		return this.angleDegrees;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public boolean isAlive() {
		return !destroyed;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		self();
		return this;
	}

	@Override
	public float getPosZ() {
		return posZ;
	}

	@Override
	public float getPosX() {
		return posX;
	}

	@Override
	public void destroy(Reason reason) {
		this.destroyed = true;
	}

	@Override
	public float getPosY() {
		return posY;
	}

	@Override
	public double getHeading() {
		// Degrees to radians: an angle of 90 gives PI/2, about 1.5708.
		return Math.PI * angleDegrees / 180.0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalbenor.airhero.item.BasicItem#copy()
	 */
	@Override
	public BasicItem copy() {
		self();
		return this;
	}

	/**
	 * @return the width
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * @return the length
	 */
	public float getLength() {
		return length;
	}

	/**
	 * @return the height
	 */
	public float getHeight() {
		return height;
	}

	public float getScale() {
		return scale;
	}

}
