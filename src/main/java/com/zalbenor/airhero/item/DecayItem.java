/*
 * An item that builds up damage over elapsed time and destroys itself once the damage passes 10.
 * It also carries a position, a heading, and a float array matrix that the caller sets and reads
 * back.
 */
package com.zalbenor.airhero.item;

public class DecayItem implements BasicItem {

	private boolean destroyed = false;
	private float posX, posY, posZ;
	private double heading;
	private float[] matrix;
	private float damage = 0;
	private long lastUpdateMs = 0;

	public DecayItem() {
	}

	public BasicItem copy() {
		return self();
	}

	public DecayItem self() {
		return this;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isAlive() {
		return !destroyed;
	}

	public Object clone() throws CloneNotSupportedException {
		return self();
	}

	public float getPosZ() {
		return posZ;
	}

	public float getPosX() {
		return posX;
	}

	public void destroy(Reason reason) {
		destroyed = true;
	}

	public double getHeading() {
		return heading;
	}

	public float getPosY() {
		return posY;
	}

	/**
	 * Raises the damage at most once every 5 ms and destroys the item once it exceeds 10.
	 */
	public void updateDamage() {
		// nanoTime measures elapsed time, so wall-clock changes do not affect the gap. About 84
		// raises of 0.12 are needed to pass 10, which takes at least roughly 420 ms of repeated
		// calls.
		long timeMs = System.nanoTime() / 1000000;
		if (timeMs - lastUpdateMs >= 5)  {
			damage+= 0.12f;
			lastUpdateMs = timeMs;
		}
		if (damage > 10)
			destroy(Reason.NO_LIVES);
	}

	public float[] getMatrix() {
		return matrix;
	}

	public float getDamage() {
		return damage;
	}

	public void setMatrix(float[] matrix) {
		this.matrix = matrix;
	}

	public void setPosX(float posX) {
		this.posX = posX;
	}

	public void setPosY(float posY) {
		this.posY = posY;
	}

	public void setPosZ(float posZ) {
		this.posZ = posZ;
	}

}
