/*
 * A target shell with a position, a heading stored in degrees and returned in radians, a spin
 * value and a radius of 5. spawnFragment creates a ShellFragment linked to this shell, with a
 * random upward-biased velocity from 8 to 16 and random yaw and pitch rates. The fragment then
 * drives the shell's position and spin, and destroys the shell when it lands.
 */
package com.zalbenor.airhero.item;

import java.util.Random;

public class ShellItem implements BasicItem {

	private boolean dead = false;
	private float posX, posY, posZ;
	private double headingDeg;
	private double spinRate;
	private float radius = 5f;
	/**
	 * Static, so all shells share one generator, seeded from the clock when the class loads.
	 */
	private static Random random = new Random(System.currentTimeMillis());


	public ShellItem() {
	}



	public ShellItem(float posX, float posY, float posZ,double headingDeg) {
		super();
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.headingDeg = headingDeg;
	}



	public BasicItem copy() {
		return self();
	}

	public ShellItem self() {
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
		// headingDeg 90 gives about 1.5708 here, while getHeadingDeg returns the stored 90.
		return Math.PI * headingDeg / 180;
	}

	public float getPosY() {
		return posY;
	}


	public ShellFragment spawnFragment() {
		ShellFragment frag = new ShellFragment(this);
		// One generator serves every fragment, so fragments spawned together fly apart.
		Random r = random;


		// init velocities
		double angle = 2 * Math.PI*r.nextDouble();
		double upBias = r.nextDouble() * 0.35 * Math.PI + 0.47123889803846897;
		double speed = r.nextDouble()*8f+8f;
	    // The horizontal part, cos(upBias)*speed, is split between x by sin(angle) and z by
	    // cos(angle); the vertical part is sin(upBias)*speed.
	    double velX = Math.cos(upBias) * speed * Math.sin(angle);
	    double velY = Math.sin(upBias) * speed;
	    double velZ = speed * Math.cos(upBias) * Math.cos(angle);

	    frag.setVelX((float) velX);
	    frag.setVelY((float) velY);
	    frag.setVelZ((float) velZ);
		
		// init rotations
		frag.setYawRate((r.nextDouble()-0.5)*0.5235987755982988);
		frag.setPitchRate((r.nextDouble()-0.5)*0.5235987755982988);

		return frag;
	}

	public double getHeadingDeg() {
		return headingDeg;
	}

	public double getSpinRate() {
		return spinRate;
	}

	public float getRadius() {
		return radius;
	}

	public void setPosition(float x, float y, float z) {
		posX = x;
		posY = y;
		posZ = z;
	}



	public void setSpinRate(double rate) {
		spinRate = rate;
	}



}
