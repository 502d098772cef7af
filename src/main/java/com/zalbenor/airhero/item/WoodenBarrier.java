/*
 * Gives a breakable obstacle a position, a width and depth footprint, and hit points. Reaching
 * zero hit points does not set destroyed; only destroy does. copy and clone return this same
 * instance. createDebris breaks it into 150 wood fragments flung in random directions.
 */
package com.zalbenor.airhero.item;

import java.util.Random;
import java.util.Vector;

/**
 * A static obstacle whose heading is always 0. It carries a hit point count with the same semantics
 * as Tank.
 */
public class WoodenBarrier implements BasicItem {


	private boolean destroyed = false;
	private int maxHitPoints = 20;
	private int hitPoints = maxHitPoints;
	private float posX;
	private float posY;
	private float posZ;
	private float width;
	private float depth;

	/**
	 * Leaves position and size at zero with 20 hit points.
	 */
	public WoodenBarrier() {
	}

	/**
	 * setMaxHitPoints sets both the capacity and the current hit points, so a barrier starts full.
	 */
	public WoodenBarrier(float posX, float posY, float posZ, float width, float depth, int maxHitPoints) {
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.width = width;
		this.depth = depth;
		this.setMaxHitPoints(maxHitPoints);
	}

	/*
	 * 返回实例对象本身
	 */
	public WoodenBarrier self() {
		return this;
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
		return 0;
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

	public void loseHitPoint() {
		if (hitPoints > 0) {
			hitPoints--;
		}
	}
	
	/**
	 * Spreads fragments over X and Z offsets from -2.5 to 2.5 and Y from 0 to 5 above the base,
	 * all with zero heading and pitch.
	 */
	public Vector<PolygonDebris> createDebris() {
		Vector<PolygonDebris> debrisList = new Vector<PolygonDebris>();
				
		// The clock seed means two barriers broken in the same millisecond scatter identically.
		long seed = System.currentTimeMillis();
		Random rand = new java.util.Random(seed);
		for(int i = 0; i < 150; i++) {
			debrisList.add(new PolygonDebris(posX + rand.nextFloat() * 5 - 2.5f, posY + rand.nextFloat() * 5, posZ + rand.nextFloat() * 5 - 2.5f, 
					0, 0, PolygonDebris.DebrisType.WOOD));
		}
		
		
		for(PolygonDebris debris : debrisList) {
			// Same distribution as tank debris: a random horizontal direction, a climb angle over
			// a 0.35 * PI range and a speed from 8 to 16.
			double a1 = rand.nextDouble() * 2 * Math.PI;
			double a2 = rand.nextDouble() * 0.35 * Math.PI + 0.47123889803846897;
			double v = rand.nextDouble() * 8 + 8;

			
			double dx = v * Math.cos(a2) * Math.sin(a1);
	        double dy = v * Math.sin(a2);
	        double dz = v * Math.cos(a2) * Math.cos(a1);
	        
	        debris.setVelocityX((float)dx);
	        debris.setVelocityY((float)dy);
	        debris.setVelocityZ((float)dz);
	        
	        // Spin rates fall in the range -PI/12 to PI/12.
	        debris.setHeadingSpeed((rand.nextDouble() - 0.5) * (Math.PI / 6));
	        debris.setPitchSpeed((rand.nextDouble() - 0.5) * (Math.PI / 6));
		}

		
		return debrisList;
	}

	public float getWidth() {
		return width;
	}

	public int getHitPoints() {
		return hitPoints;
	}

	public int getMaxHitPoints() {
		return maxHitPoints;
	}
	
	public float getDepth() {
		return depth;
	}
	
	public boolean hasHitPoints() {
		return hitPoints > 0;
	}
	
	/**
	 * Refills to the new capacity. A negative value leaves hasHitPoints false.
	 */
	public void setMaxHitPoints(int maxHitPoints) {
		this.maxHitPoints = maxHitPoints;
		this.hitPoints = maxHitPoints;
	}
}
