/*
 * A stationary emitter with hit points that can scatter a burst of debris and fire beams.
 * createDebrisBurst builds 50 PolygonDebris around its position, with random upward-biased
 * velocities and spin rates. emit adds the caller's step to a cooldown and, once that reaches 5,
 * returns a new parentless AttachedItem placed one unit along the heading and pitch and 1.5 units
 * up. loseHitPoint counts the hit points down and reset refills them.
 */
package com.zalbenor.airhero.item;

import java.util.Random;
import java.util.Vector;

public class DebrisEmitter implements BasicItem {
	private float posX, posY, posZ;
	private double yaw;
	protected double pitch;

	private boolean dead = false;
	private float cooldown = 0;
	private int maxHitPoints = 20;
	/**
	 * The initialiser sets 20, but the full constructor then calls reset, so the passed maximum
	 * wins. The no-argument constructor keeps 20 and leaves radius at 0.
	 */
	private int hitPoints = maxHitPoints;
	private float radius; 
	

	public DebrisEmitter() {
	}
	
	public DebrisEmitter(float posX, float posY, float posZ, int maxHitPoints, double yaw, double pitch) {
		super();
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.radius = 1.5f;
		this.yaw = yaw;
		this.pitch = pitch;
		this.reset(maxHitPoints);
	}

	public BasicItem copy() {
		return self();
	}

	public DebrisEmitter self() {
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

	public void loseHitPoint() {
		// Never goes below zero, so hasHitPoints stays false once the count is used up.
		if (hitPoints > 0)
			hitPoints--;
	}

	public Vector<PolygonDebris> createDebrisBurst() {
	Vector<PolygonDebris> debrisVector = new Vector<PolygonDebris>();
	
		// 50 debris pieces scattered around the emitter
		  long bda = System.currentTimeMillis();
		  // The generator is seeded from the clock, so two bursts made in the same millisecond get
		  // identical layouts and velocities.
		  Random r = new Random(bda);
		  for(int t =0;t<50;t++){
			  
			  // Spreads x and z from 0.7 below to 0.8 above the emitter, and y from the emitter's
			  // height up to 0.7 above it.
			  float debrisX = posX + r.nextFloat()*1.5f - 0.7f;
			  
			  float debrisY = r.nextFloat()*0.7f + posY;
			  
			  float debrisZ = posZ + r.nextFloat()*1.5f - 0.7f;
			  
			  debrisVector.add(new PolygonDebris(debrisX,debrisY,debrisZ,0,0,PolygonDebris.DebrisType.LASERCANNON));
		  }
		   
		  
		  // give each piece a random velocity and random rotation speeds
			for (PolygonDebris d : debrisVector) 
		  	{ 		  
			    // angle picks a direction around the vertical axis and upBias an elevation. The
			    // speed runs from 8 to 16 and is split into a vertical part, sin(upBias)*speed,
			    // and a horizontal part, cos(upBias)*speed, along (sin angle, cos angle).
			    double angle = r.nextDouble() * 2 * Math.PI;
			    double upBias = r.nextDouble() * 0.35 * Math.PI + 0.47123889803846897;
			    double speed = r.nextDouble()*8f+8f;
			    
			    double velX = Math.cos(upBias) * speed * Math.sin(angle);
			    double velY = Math.sin(upBias) * speed;
			    double velZ = speed * Math.cos(upBias) * Math.cos(angle);

			    d.setVelocityX((float) velX);
			    d.setVelocityY((float) velY);
			    d.setVelocityZ((float) velZ);

			    // Shifting the random value by 0.5 makes the spin rates equally likely to be
			    // negative or positive.
			    d.setHeadingSpeed((r.nextDouble()-0.5)*0.5235987755982988);
			    d.setPitchSpeed((r.nextDouble()-0.5)*0.5235987755982988);
						   
			 
		  	}
		  
	return debrisVector;

	}


	public AttachedItem emit( ItemManager gameItemManager, float speed) {


	// The step is added before the test, so with a step of 1 the first four calls return null and
	// the fifth returns a beam and resets the count; callers must handle null.
	if ((cooldown+=speed) < 5 ) {
		return null;
	}
	cooldown=0;

	// Because the parent is null, updatePosition will not move this beam and its isHostile returns
	// true.
	AttachedItem beam = new AttachedItem(null,30,0,10);


	double bias = 1;
	// Splits a unit direction into a horizontal part cos(pitch) and a vertical part sin(pitch);
	// pitch 0 with heading 0 puts the beam at (x+1, y+1.5, z).
	double upBias = bias * Math.cos(pitch);              // parallel to XZ plane
	double upDir     = bias * Math.sin(pitch);
	double xzDir = Math.cos(getHeading()) * upBias;
	double zxDir = Math.sin(getHeading()) * upBias;
	double up = upDir;

	beam.setPosX((float) xzDir + getPosX());
	beam.setPosY((float) (up+1.5)+getPosY());
	beam.setPosZ((float) zxDir + getPosZ());

	beam.setAngles(getHeading(), pitch, 0);

	beam.applyDrag(0);
	beam.applyGravity(0);
	beam.applyWind(0);


	return beam;
}

	public double getPitch() {
		return pitch;
	}

	public float getRadius() {
		return radius;
	}

	public int getHitPoints() {
		return hitPoints;
	}
	
	public int getMaxHitPoints() {
		return maxHitPoints;
	}

	public boolean hasHitPoints() {
		return hitPoints > 0;
	}

	public void reset(int count) {
		// Refills the hit points to the new maximum; a count of zero or less makes hasHitPoints
		// false right away.
		maxHitPoints = count;
		hitPoints = maxHitPoints;
	}





}
