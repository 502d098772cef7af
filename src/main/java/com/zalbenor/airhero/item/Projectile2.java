/*
 * A ballistic projectile with a position, yaw and pitch, a velocity, a hostile flag and an owner.
 * computeVelocity turns yaw and pitch into a velocity of magnitude 20. Each update moves the
 * projectile by velocity times the step, lowers velY by 1.5 per unit step, and re-derives pitch
 * from the new velocity so the nose follows the arc.
 */
package com.zalbenor.airhero.item;

public class Projectile2 implements BasicItem {

	protected boolean dead = false;
	protected float posX, posY, posZ;
	protected double yaw, pitch;

	protected float velX, velY, velZ;
	protected boolean hostile;
	protected float speed = 0;
	protected BasicItem owner;

	public Projectile2(boolean hostile, BasicItem owner) {
		this.hostile = hostile;
		this.owner = owner;
	}

	public BasicItem copy() {
		return self();
	}

	public Projectile2 self() {
		return this;
	}

	public boolean isDestroyed() {
		return dead;
	}

	public boolean isAlive() {
		return !dead;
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
		dead = true;
	}

	public double getHeading() {
		return yaw;
	}

	public float getPosY() {
		return posY;
	}

	public void computeVelocity() {
		// Pitch splits 20 into a vertical sin part and a horizontal cos part, then yaw splits the
		// horizontal part between x (cos) and z (sin). Pitch 0 and yaw 0 give (20, 0, 0), so yaw
		// and pitch must be set before this call.
		speed = 20;
		velY = (float) (20 * Math.sin(pitch));
		double cosine = (float) (20 * Math.cos(pitch));
		velX = (float) (cosine * Math.cos(yaw));
		velZ = (float) (cosine * Math.sin(yaw));
	}

	public double getPitch() {
		return pitch;
	}

	public BasicItem getOwner() {
		return owner;
	}

	public float getVelX() {
		return velX;
	}

	public float getVelY() {
		return velY;
	}

	public float getVelZ() {
		return velZ;
	}

	public boolean isHostile() {
		return hostile;
	}

	public boolean update(float speed) {
		// Position moves with the velocity from before this step, and gravity is applied after.
		posX += getVelX() * speed;
		posY += getVelY() * speed;
		posZ += getVelZ() * speed;
		velY -= speed * 1.5f;
		// atan2 keeps the sign of velY, so pitch is positive while rising and negative while
		// falling; yaw is left unchanged.
		pitch = Math.atan2(velY, Math.sqrt(velX * velX + velZ * velZ));
		return true;
	}

	/**
	 * Straight-line extrapolation that ignores the gravity update applies.
	 */
	public float predictY(float sec) {
		return posY + getVelY() * sec;
	}


	public void setPitch(double pitch) {
		this.pitch = pitch;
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

	public void setYaw(double yaw) {
		this.yaw = yaw;
	}

}
