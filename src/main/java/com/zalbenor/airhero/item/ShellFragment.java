/*
 * A falling piece tied to a ShellItem. It starts at the shell's position, and each update moves
 * it, lowers velY by 24 per unit step, advances yaw and pitch by fixed rates, and writes the new
 * position and accumulated pitch back into the shell. Once its height is zero or below, it marks
 * both itself and the shell destroyed.
 */
package com.zalbenor.airhero.item;

public class ShellFragment implements BasicItem {

	private ShellItem source;
	private boolean dead;

	private float posX, posY, posZ;
	private double yaw, pitch; 
	private double yawRate, pitchRate;
	private float velX, velY, velZ;

	public ShellFragment(ShellItem source) {
		this.source = source;
		posX = source.getPosX();
		posY = source.getPosY();
		posZ = source.getPosZ();
		yawRate = 0;
		pitchRate = 0;

	}

	public BasicItem copy() {
		return self();
	}

	public ShellFragment self() {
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



	public float getVelX() {
		return velX;
	}

	public float getVelY() {
		return velY;
	}

	public float getVelZ() {
		return velZ;
	}


	public boolean update(float speed) {
		posX += getVelX()*speed;
		posY += getVelY()*speed;
		posZ += getVelZ()*speed;

		// Gravity
		velY -= 24*speed;

		// Rotate
		yaw += yawRate;
		pitch += pitchRate;

		// The shell's position and spin value come from this fragment from now on; the spin field
		// receives the accumulated pitch angle.
		source.setPosition(posX,posY, posZ);
		source.setSpinRate(pitch);

		// The shell is updated before this check, so its last stored position can lie at or below
		// zero. Any call made after landing also returns false and destroys the shell again.
		if (posY > 0) {
			return true;
		}
		dead = true;
		source.destroy(Reason.NO_LIVES);
		return false;
	}

	public void setYawRate(double yawRate) {
		this.yawRate = yawRate;
	}

	public void setPitchRate(double pitchRate) {
		this.pitchRate = pitchRate;
	}

	public void setVelX(float velX) {
		this.velX = velX;
	}

	public void setVelY(float velY) {
		this.velY = velY;
	}

	public void setVelZ(float velZ) {
		this.velZ = velZ;
	}



}
