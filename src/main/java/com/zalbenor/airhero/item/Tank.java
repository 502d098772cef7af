/*
 * Models a ground tank moving in the X/Z plane: speed and a body heading in radians give per-time
 * deltas, advance applies them and turns the wheels, and tryMove lets advance run only when the
 * tank is unblocked and moving. The turret angle is stored relative to the body and the cannon
 * elevation in degrees, and together they fix the muzzle pose used by fireShell and createDebris.
 * Hit points count down apart from the destroyed and alive flags, which only destroy changes. A
 * backing tank switches itself to forward once advance has run it in reverse for more than 15 time
 * units.
 */
package com.zalbenor.airhero.item;

import com.zalbenor.airhero.engine.collision.Collision;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.geometry.Span;
import java.util.Random;
import java.util.Vector;

public class Tank implements BasicItem {
	
	/**
	 * Passed on to every shell and debris piece this tank spawns.
	 */
	private boolean hostile;
	
	private float posX;
	private float posY;
	private float posZ;
	private float speed;
	private boolean destroyed = false;
	private boolean alive = true;
	
	private double angle = -Math.PI / 2;// 车身朝向，弧度
	private double cannonAngle = 0;// 炮塔相对车身的角度，弧度
	private boolean forward = true;
	
	/**
	 * Cannon pitch in degrees, starting at 5; raiseElevation and lowerElevation keep it within -10
	 * to 30.
	 */
	private double elevation = 5;
	
	/**
	 * Starts true, so tryMove leaves the position unchanged until setBlocked(false) is called.
	 */
	private boolean blocked = true;
	
	private int maxHitPoints = 20;
	/**
	 * Initialised from maxHitPoints at construction, so a new tank has 20.
	 */
	private int hitPoints = maxHitPoints;
	 
	/**
	 * A value of -1 means no countdown; reverseDirection sets it to 0, and advance then adds the
	 * time spent backing.
	 */
	private float reverseTimer = -1f;
	private float rotationStep = (float) (Math.PI / 60);// 每次旋转的步长
	
	/**
	 * When set, predictX and predictZ use its start angle in place of the current heading.
	 */
	private Span plannedHeading = null;

	/**
	 * Degrees, held between 0 and 360 by advance.
	 */
	private float wheelAngle = 0f;
	
	public Tank(boolean hostile) {
		this.hostile = hostile;
	}
	
	public Span getPlannedHeading() {
		return plannedHeading;
	}

	public double getCannonAngle() {
		return cannonAngle;
	}
	
	public float getSpeed() {
		return speed;
	}
	
	/**
	 * Displacement per unit time, negated when reversing. With the starting angle -PI/2 and speed
	 * 2, X gets about 0 while getDeltaZ gives -2 forward and +2 backward.
	 */
	public float getDeltaX() {
		if (forward)  {
			return (float)(speed * Math.cos(angle));
		} else {
			return -(float)(speed * Math.cos(angle));
		}
	}
	
	public float getDeltaY() {
		return 0;
	}
	
	public float getDeltaZ() {
		if (forward)  {
			return (float)(speed * Math.sin(angle));
		} else {
			return -(float)(speed * Math.sin(angle));
		}
	}

	public boolean hasHitPoints() {
		return hitPoints > 0;
	}

	public boolean isHostile() {
		return hostile;
	}

	public boolean isForward() {
		return forward;
	}

	/**
	 * A threshold of 0.001 here, but isStopped needs exactly zero; the shown setters only ever
	 * store 0 or 2.
	 */
	public boolean isMoving() {
		return speed > 0.001;
	}
	
	public boolean isBlocked() {
		return blocked;
	}
	
	public boolean isStopped() {
		return speed == 0;
	}

	/**
	 * Returns false for a destroyed or stationary tank. When blocked, it reports true without
	 * changing position. Only an unblocked tank reaches advance here.
	 */
	public boolean tryMove(float deltaTime) {
		if (isDestroyed() || !isMoving()) {
			return false;
		} 
		
		if (isBlocked()) {
			return true;
		}
		
		return advance(deltaTime);
	}
	
	/**
	 * Predicts the position without moving. For example, posX 10, speed 2, planned start 0,
	 * forward, deltaTime 0.5 gives 10 + 2 * 1 * 0.5 = 11.
	 */
	public float predictX(float deltaTime) {
		if (plannedHeading != null) {
			if (forward)  {
				return posX + (float)(speed * Math.cos(plannedHeading.getStart())) * deltaTime;
			} else {
				return posX - (float)(speed * Math.cos(plannedHeading.getStart())) * deltaTime;
			}
		}	
		
		return posX + getDeltaX() * deltaTime;
	}
	
	public float predictZ(float deltaTime) {
		if (plannedHeading != null) {
			if (forward)  {
				return posZ + (float)(speed * Math.sin(plannedHeading.getStart())) * deltaTime;
			} else {
				return posZ - (float)(speed * Math.sin(plannedHeading.getStart())) * deltaTime;
			}
		}	
		
		return posZ + getDeltaZ() * deltaTime;
	}
	
	/**
	 * Also restarts the countdown and flips the sign of rotationStep. When advance calls this to
	 * end a reversal, it resets the timer to -1 right after, so going forward starts no new
	 * countdown.
	 */
	public void reverseDirection() {
		forward = !forward;
		reverseTimer = 0;
		rotationStep = -rotationStep;
	}
	
	public void setMaxHitPoints(int maxHitPoints) {
		this.maxHitPoints = maxHitPoints;
		this.hitPoints = maxHitPoints;
	}
	
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	
	public void setPlannedHeading(Span plannedHeading) {
		this.plannedHeading = plannedHeading;
	}

	public void setX(float x) {
		this.posX = x;
	}
	
	public void setZ(float z) {
		this.posZ = z;
	}
	
	public void stop() {
		this.speed = 0;
	}
	
	/**
	 * Keeps the current direction, whereas driveForward also forces forward.
	 */
	public void cruise() {
		this.speed = 2;
	}
	
	public void driveForward() {
		forward = true;
		speed = 2;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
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
		this.alive = false;
	}

	@Override
	public double getHeading() {
		return angle;
	}
	
	@Override
	public float getPosY() {
		return posY;
	}

	/**
	 * Takes a world angle and stores it relative to the body. With the body at -PI/2, an argument
	 * of 0 stores PI/2, so later setAngle calls carry the turret round with the body.
	 */
	public void setCannonAngle(double cannonAngle) {
		this.cannonAngle = cannonAngle - angle;
	}
	
	@Override
	public Tank copy() {
		Tank tank = new Tank(hostile);
		tank.posX = this.posX;
		tank.posY = this.posY;
		tank.posZ = this.posZ;
		tank.speed = this.speed;
		tank.destroyed = this.destroyed;
		tank.alive = this.alive;
		tank.angle = this.angle;
		tank.cannonAngle = this.cannonAngle;
		tank.forward = this.forward;
		tank.elevation = this.elevation;
		tank.blocked = this.blocked;
		tank.maxHitPoints = this.maxHitPoints;
		tank.hitPoints = this.hitPoints;
		tank.reverseTimer = this.reverseTimer;
		tank.rotationStep = this.rotationStep;
		tank.plannedHeading = this.plannedHeading;
		tank.wheelAngle = this.wheelAngle;
		tank.hostile = this.hostile;
		return tank;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public void loseHitPoint() {
		if (hitPoints > 0) {
			hitPoints--;
		}
	}
	
	/**
	 * Stops at zero hit points, so a count larger than the hit points left just empties it. A count
	 * of zero or less changes nothing.
	 */
	public void loseHitPoints(int count) {
		// Each pass removes one point until either the hit points or the count reach zero.
		while (hitPoints > 0 && count > 0) {
			hitPoints--;
			count--;
		}
	}
	
	// CHECKSTYLE:OFF
	public void lowerElevation() {
		// Steps of 0.2 degrees; from the start value 5, about 75 calls reach the -10 floor.
		elevation -= 0.2f;
		if (elevation <= -10) {
			elevation = -10;
		}
	}
	
	public void raiseElevation() {
		elevation += 0.2f;
		if (elevation > 30) {
			elevation = 30;
		}
	}
	
	/**
	 * Builds 13 pieces: head at +2 in Y on the turret heading, body at +1.125, the cannon at the
	 * orbit point with its pitch in radians, and five roller pairs. Rollers sit at X offset
	 * ±1.425, Y 0.55, and Z offsets 2.45, 1.225, 0, -1.225, -2.45, spaced 4.9 / 4 apart.
	 */
	public Vector<TankDebris> createDebris() {
		Vector<TankDebris> debrisList = new Vector<TankDebris>();
				
		debrisList.add(new TankDebris(posX, posY + 2f, posZ, 
				getHeading() + getCannonAngle(), 0, TankDebris.DebrisType.DEBRIS_HEAD, hostile));
		debrisList.add(new TankDebris(posX, posY + 1.125f, posZ, 
				getHeading(), 0, TankDebris.DebrisType.DEBRIS_BODY, hostile));
		GeometryUtils.Vector3 pos = Collision.orbitPoint(this, getHeading(), getCannonAngle(), posX, posZ);
		debrisList.add(new TankDebris(pos.x, pos.y, pos.z, 
				getHeading() + getCannonAngle(), elevation * Math.PI / 180, TankDebris.DebrisType.DEBRIS_CANNON, hostile));
		float interval = 4.9f / 4;
		for(int i = 0; i < 5; i++) {
			debrisList.add(new TankDebris(posX + 1.425f, 0.55f, posZ + 2.45f - i * interval, 
					getHeading(), 0, TankDebris.DebrisType.DEBRIS_ROLLER, hostile));
			debrisList.add(new TankDebris(posX - 1.425f, 0.55f, posZ + 2.45f - i * interval, 
					getHeading(), 0, TankDebris.DebrisType.DEBRIS_ROLLER, hostile));
		}
		
		// Seeded from the clock, so two tanks broken in the same millisecond scatter identically.
		Random rand = new java.util.Random(System.currentTimeMillis());
		
		for(TankDebris debris : debrisList) {
			// a1 picks a horizontal direction over the full circle, a2 a climb angle over a 0.35 *
			// PI range above the constant, and v a speed from 8 to 16.
			double a1 = rand.nextDouble() * 2 * Math.PI;
			double a2 = rand.nextDouble() * 0.35 * Math.PI + 0.47123889803846897;
			double v = rand.nextDouble() * 8 + 8;
			
			// Spherical to Cartesian: v * sin(a2) goes upward and v * cos(a2) is split by a1, so
			// a1 = 0 puts all horizontal speed in Z.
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
	
	public Projectile2 fireShell() {
		Projectile2 shell = new Projectile2(hostile, this);
		// The muzzle is 3.5 along the barrel from a pivot 2.0 up and 1.05 out; at elevation 0 that
		// gives offsetY 2.0 and offsetXZ 4.55.
		double pitchAngle = elevation / 180 * Math.PI;
		shell.setPitch(pitchAngle);
		
		double offsetY = Math.sin(pitchAngle) * 3.5 + 2.0;
		double offsetXZ = Math.cos(pitchAngle) * 3.5 + 1.05f;
		
		double yaw = getHeading() + getCannonAngle();
				
		double ox = Math.cos(yaw) * offsetXZ;
		double oz = Math.sin(yaw) * offsetXZ;
		
		shell.setPosX(posX + (float)ox);
		shell.setPosY(posY + (float)offsetY);
		shell.setPosZ(posZ + (float)oz);
		
		shell.setYaw(yaw);

		shell.computeVelocity();
		
		return shell;
	}
	
	/**
	 * Always returns true. The wheel turns 5 degrees per call whatever deltaTime is: plus when
	 * forward, minus when backing.
	 */
	public boolean advance(float deltaTime) {
        posX += getDeltaX() * deltaTime;
        posY += getDeltaY() * deltaTime;
        posZ += getDeltaZ() * deltaTime;

        if (!forward) {
        	wheelAngle -= 5;
        	// Counts only while the timer is 0 or more, that is, after reverseDirection started
        	// it.
        	if (reverseTimer >= 0 && (reverseTimer += deltaTime) > 15) {
                reverseDirection();
                reverseTimer = -1;
            }
        } else {
        	wheelAngle += 5;
        }
        
        // Wraps once per call: 362 becomes 2 and -5 becomes 355, while exactly 360 is kept.
        if (wheelAngle > 360) {
        	wheelAngle -= 360;
        } else if (wheelAngle < 0) {
        	wheelAngle += 360;
        }

		return true;
	}

	public float getRotationStep() {
		return rotationStep;
	}

	/**
	 * Fixed size, whatever the hit points or elevation.
	 */
	public float getWidth() {
		return 1.5f;
	}

	public float getLength() {
		return 3.3f;
	}

	public float getHeight() {
		return 2.0f;
	}

	public double getElevation() {
		return elevation;
	}

	public float getDepth() {
		return 2.5f;
	}
	
	public int getHitPoints() {
		return hitPoints;
	}
	
	public int getMaxHitPoints() {
		return maxHitPoints;
	}
	
	public float getWheelAngle() {
		return wheelAngle;
	}
	
	
	// CHECKSTYLE:ON
}
