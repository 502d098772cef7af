/*
 * Models a short-lived item whose pose is recomputed from its parent on each updatePosition call.
 * With a tank parent it sits at the end of the cannon. With an aircraft parent it sits at the
 * local point (offsetX, 0, -3.5) carried through the aircraft's position and rotations. An elapsed
 * counter grows by the caller's step times the item's own speed, and the item expires once that
 * counter passes 50. Without a parent the position stays where the setters put it, and isHostile
 * answers true.
 */
package com.zalbenor.airhero.item;

import android.opengl.Matrix;

public class AttachedItem implements BasicItem {
	
	/**
	 * expired is the single flag read by isDestroyed and isAlive; both destroy and updatePosition
	 * set it.
	 */
	protected boolean expired = false;
	protected float speed = 0;
	protected float posX, posY, posZ;
	protected double yaw, pitch, roll;
	/**
	 * Sideways offset, in the aircraft's local frame, of the point this item is pinned to; tank
	 * parents ignore it.
	 */
	private float offsetX;
	protected float elapsed	;
	protected BasicItem parent = null;
	private float offset;
	protected int damage;

	public AttachedItem(BasicItem parent, float speed, float offsetX, int damage) {
		super();
		this.speed = speed;
		this.parent = parent;
		this.offsetX = offsetX;
		this.damage = damage;
		
	}

	public BasicItem copy() {
		return self();
	}

	public AttachedItem self() {
		return this;
	}

	public boolean isDestroyed() {
		return expired;
	}

	public boolean isAlive() {
		return !expired;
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
		expired = true;
	}

	public double getHeading() {
		return yaw;
	}

	public float getPosY() {
		return posY;
	}

	public double getPitch() {
		return pitch;
	}

	public float getElapsed() {
		return elapsed ;
	}

	public double getRoll() {
		return roll;
	}

	public int getDamage() {
		return damage;
	}

	public float getOffset() {
		return offset ;
	}

	/**
	 * Only Tank and Aircraft parents are checked; a null or other parent counts as hostile.
	 */
	public boolean isHostile() {
		if (parent!=null){
			if (parent instanceof Tank){
				return ((Tank)parent).isHostile();
		
			} else if(parent instanceof Aircraft) {
				return  ((Aircraft)parent).isHostile();
			}
		}
		return true;
	}

	public boolean updatePosition( float speed) {
		
		
		if (parent != null) {
			if (parent instanceof Tank) {
				Tank tank = (Tank) parent;
				
				// Turns the tank's elevation, taken in degrees, into an angle from vertical, so
				// cos gives the barrel's upward reach and sin its outward reach; elevation 0 gives
				// height 2 and radius 4.05 from the tank centre.
				double turtDeg =  90-tank.getElevation();
				double turtRad = Math.PI*(turtDeg/180);
				double heightFromBaseOfCenter  = Math.cos(turtRad)*3+2;
				double radius =  Math.sin(turtRad)*3+1.05f;
				// The heading plus the cannon angle goes straight into cos and sin, so both are
				// used as radians.
				double angle = tank.getHeading() + tank.getCannonAngle();
				double x = Math.cos(angle) * radius;
				double z = Math.sin(angle) * radius;

				setPosX((float) x + tank.getPosX());
				setPosY((float)heightFromBaseOfCenter + tank.getPosY());
				setPosZ((float) z + tank.getPosZ());
				setAngles(angle, 0, 0);
			} else if (parent instanceof Aircraft) {
				
				Aircraft craft = (Aircraft) parent;
				float[] matrix16 = new float[16];
				float[] vector4 = new float[4];
				float[] resultVector4 = new float[4];
				//rotate around center position (by making a rotation matrix for the fuselage)
				//Start with a vector that represents the point in relation to the center
				//Multiply the vector by the rotation matrix(translate, rotate, rotate, rotate) to get result vector
				vector4[0] = offsetX;
				vector4[1] = 0;
				vector4[2] = -3.5f;
				vector4[3] = 1f;
				
				// The order matters: translate to the aircraft, then rotate by heading, pitch and
				// roll, so the local point is turned in the aircraft frame before being moved to
				// world space. The radian angles are converted because Matrix.rotateM takes
				// degrees.
				Matrix.setIdentityM(matrix16, 0);
				Matrix.translateM(matrix16, 0, craft.getPosX(), craft.getPosY(), craft.getPosZ());
				Matrix.rotateM(matrix16, 0, (float) (craft.getHeading() * 180 / Math.PI + 90), 0f, -1f, 0f);
		    	Matrix.rotateM(matrix16, 0, (float) (craft.getPitch() * 180 / Math.PI), 1f, 0f, 0f);
		    	Matrix.rotateM(matrix16, 0, (float) (craft.getRoll() * 180 / Math.PI), 0f, 0f, -1f);
				
				// What does the offsetVector become when multiplied with the matrix16?
				Matrix.multiplyMV(resultVector4, 0, matrix16, 0, vector4, 0);

				// Dividing by w keeps the result correct; with w set to 1 and only translation and
				// rotation applied, w stays 1.
				setPosX(resultVector4[0] / resultVector4[3]);
				setPosY(resultVector4[1] / resultVector4[3]);
				setPosZ(resultVector4[2] / resultVector4[3]);

				setAngles(craft.getHeading(), craft.getPitch(), craft.getRoll());

			
			}
		}

		// For example, a step of 0.1 with speed 30 adds 3 per call, so elapsed first passes 50 on
		// the 17th call, when it reaches 51.
		elapsed += speed * this.speed;
		if (elapsed > 50) {
			expired = true;
		}

		
		// Returns true even on the call that expires the item, so expiry shows only through
		// isDestroyed and isAlive.
		return true;
	}
	
	public void setOffset(float offset) {
		this.offset = offset ;
	}

	public void applyDrag(float coefficient) {
		
	}

	public void applyGravity(float deltaT) {
		
		
	}

	public void applyWind(float deltaT) {
		
		
	}

	public void setPosX(float f) {
		
		this.posX = f;
		
	}

	public void setPosY(float f) {
		
		this.posY = f;
		
	}

	public void setPosZ(float f) {
		
		this.posZ = f;
		
	}

	public void setAngles(double yaw, double pitch, double roll) {
		
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;

	}

	

}
