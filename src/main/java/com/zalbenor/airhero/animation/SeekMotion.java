package com.zalbenor.airhero.animation;

import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Point2D;
import com.zalbenor.airhero.geometry.Span;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.WoodenBarrier;

import java.util.Random;
import java.util.Vector;

/**
 * Motion of a tank: picks a visible target among the added items, approaches it
 * through random waypoints, aims the cannon and fires. Without a target, it wanders.
 */
public class SeekMotion implements Motion {
	// A waypoint with a limited lifetime.
	private static class Waypoint {
		private float x;
		private float y;
		
		private float lifetime, age;
		
		/**
		 * height is not stored; y holds the value passed in third position, which callers give as
		 * z.
		 */
		public Waypoint(float x, float height, float y, float lifetime) {
			this.x = x;
			this.y = y;
			this.lifetime = lifetime;
		}

		public void advance(float timeStep) {
			age += timeStep;
		}
		
		public boolean isExpired() {
			// The comparison is strict, so the waypoint is still used while age equals lifetime.
			return age > lifetime;
		}

		/**
		 * @return the x
		 */
		public float getX() {
			return x;
		}

		/**
		 * @return the z
		 */
		public float getY() {
			return y;
		}
	}
	
	/**
	 * Timer for a turn: runs for a duration, followed by a window in which the turn is applied.
	 */
	private static class TurnTimer {
		// elapsed time.
		private float elapsed = 0;
		
		// turn angle [-PI, PI]
		private double angle;
		
		// duration, window
		private float duration;
		private float window;
		
		public TurnTimer(double angle, float duration, float window) {
			this.angle = angle;
			this.duration = duration;
			this.window = window;
			elapsed = 0;
		}
		
		public void advance(float timeStep) {
			this.elapsed += timeStep;
		}
		
		public double getAngle() {
			return angle;
		}
		
		public boolean isRunning() {
			return elapsed < duration;
		}
		
		public boolean isInWindow() {
			// Both bounds are strict. At exactly duration the timer is neither running nor in its
			// window, and update then ends the turn.
			return elapsed > duration
					&& elapsed < duration + window;
		}
	}
	
	// Candidate targets.
	private Vector<BasicItem> items = new Vector<BasicItem>();
	// The current chosen target.
	private BasicItem target = null;
	
	// Pseudo-random generator.
	private static Random random = new Random(System.currentTimeMillis());
	
	// The current waypoint, null if none.
	private Waypoint waypoint = null;
	
	// For getting World instance.
	private BlockEngine engine = null;
	// The last fire time, for simulating fire rate.
	private long lastHitTime = -1;
	// Timer for turning while wandering.
	private TurnTimer turn = null;
	
	/**
	 * minDistance is the stop distance, maxDistance the detection range, speed the base waypoint
	 * distance, and width the maximum turn per update in radians.
	 */
	public SeekMotion(float minDistance, float maxDistance, float speed, float waypointLifetime, float width, BlockEngine engine) {
		this.stopDistance = minDistance;
		this.detectRange = maxDistance;
		this.speed = speed;
		this.waypointLifetime = waypointLifetime;
		
		// in radians
		this.maxTurnAngle = width;
		
		this.engine = engine;
	}

	private boolean isPathClear(Tank tank, BasicItem item, Vector<Prop> buildings, Vector<WoodenBarrier> hazards) {
		Point2D p1 = new Point2D(tank.getPosX(), tank.getPosZ());
		Point2D p2 = new Point2D(item.getPosX(), item.getPosZ());
		// (1) Check buildings
		for (Prop building: buildings) {
			// Sight is tested in the x-z plane only. Any prop, or any barrier that is not
			// destroyed, crossing the segment hides the item.
			Point2D polygon[] = getBuildingCorners(building, building.getPosX(), building.getPosZ());
			if (GeometryUtils.segmentIntersectsPolygon(p1, p2, polygon)) {
				return false;
			}
		}
		// (2) Check hazards
		for (WoodenBarrier hazard: hazards) {
			if (hazard.isDestroyed()) {
				continue;
			}
			Point2D polygon[] = getHazardCorners(hazard, hazard.getPosX(), hazard.getPosZ());
			if (GeometryUtils.segmentIntersectsPolygon(p1, p2, polygon)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Width runs along the heading and height across it, both in x-z.
	 */
	private Point2D[] getBuildingCorners(Prop building, float posx, float posz) {
		// The four corners of the rotated rectangle.
		return new Point2D[] {
			new Point2D(
				(float)(posx + building.getWidth()/2.0f * Math.cos(building.getHeading()) + building.getHeight()/2.0f * Math.sin(building.getHeading())),
				(float)(posz + building.getWidth()/2.0f * Math.sin(building.getHeading()) - building.getHeight()/2.0f * Math.cos(building.getHeading()))
			),
			new Point2D(
				(float)(posx + building.getWidth()/2.0f * Math.cos(building.getHeading()) - building.getHeight()/2.0f * Math.sin(building.getHeading())),
				(float)(posz + building.getWidth()/2.0f * Math.sin(building.getHeading()) + building.getHeight()/2.0f * Math.cos(building.getHeading()))
			),
			new Point2D(
				(float)(posx - building.getWidth()/2.0f * Math.cos(building.getHeading()) - building.getHeight()/2.0f * Math.sin(building.getHeading())),
				(float)(posz - building.getWidth()/2.0f * Math.sin(building.getHeading()) + building.getHeight()/2.0f * Math.cos(building.getHeading()))
			),
			new Point2D(
				(float)(posx - building.getWidth()/2.0f * Math.cos(building.getHeading()) + building.getHeight()/2.0f * Math.sin(building.getHeading())),
				(float)(posz - building.getWidth()/2.0f * Math.sin(building.getHeading()) - building.getHeight()/2.0f * Math.cos(building.getHeading()))
			)
		};
	}

	/**
	 * The barrier is treated as a square with side getDepth.
	 */
	private Point2D[] getHazardCorners(WoodenBarrier hazard, float posx, float posz) {
		// The four corners of the rotated square.
		return new Point2D[] {
			new Point2D(
				(float)(posx + hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()) + hazard.getDepth()/2.0f * Math.sin(hazard.getHeading())),
				(float)(posz + hazard.getDepth()/2.0f * Math.sin(hazard.getHeading()) - hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()))
			),
			new Point2D(
				(float)(posx + hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()) - hazard.getDepth()/2.0f * Math.sin(hazard.getHeading())),
				(float)(posz + hazard.getDepth()/2.0f * Math.sin(hazard.getHeading()) + hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()))
			),
			new Point2D(
				(float)(posx - hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()) - hazard.getDepth()/2.0f * Math.sin(hazard.getHeading())),
				(float)(posz - hazard.getDepth()/2.0f * Math.sin(hazard.getHeading()) + hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()))
			),
			new Point2D(
				(float)(posx - hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()) + hazard.getDepth()/2.0f * Math.sin(hazard.getHeading())),
				(float)(posz - hazard.getDepth()/2.0f * Math.sin(hazard.getHeading()) - hazard.getDepth()/2.0f * Math.cos(hazard.getHeading()))
			)
		};
	}

	@Override
	public boolean update(float timeStep, BasicItem me) {
		// Returns true so the motion is kept for a destroyed tank.
		if (me.isDestroyed()) {
			return true;
		}
		if (!(me instanceof Tank)) {
			return false;// WRONG unit.
		}
		Tank tank = (Tank)me;
		
		// 1. drop a target that is destroyed, out of range or out of sight, then choose a target.
		if (target != null) {
			float dx = target.getPosX() - me.getPosX();
			float dy = target.getPosY() - me.getPosY();
			float dz = target.getPosZ() - me.getPosZ();
			if (target.isDestroyed() || Math.sqrt(dx*dx + dy*dy + dz*dz) >= this.detectRange
					|| !isPathClear(tank, target, engine.getWorld().getProps(), engine.getWorld().getWoodenBarriers())) {
				target = null;
			}
		}
		if (target == null) {
			float dx, dy, dz;
			Vector<BasicItem> list = new Vector<BasicItem>();
			Vector<BasicItem> destroyed = new Vector<BasicItem>();
			for (BasicItem item: items) {
				if (item.isDestroyed()) {
					// Destroyed items are gathered and removed after the loop; removing from items
					// while iterating over it would throw.
					destroyed.add(item);// remove
					continue;
				}
				dx = item.getPosX() - me.getPosX();
				dy = item.getPosY() - me.getPosY();
				dz = item.getPosZ() - me.getPosZ();
				if (Math.sqrt(dx*dx + dy*dy + dz*dz) < this.detectRange) {
					if (isPathClear(tank, item, engine.getWorld().getProps(), engine.getWorld().getWoodenBarriers())) {
						list.add(item);
					}
				}
			}
			if (destroyed.size() > 0) {
				items.removeAll(destroyed);
				destroyed.clear();
			}
			// random select one.
			if (list.size() > 0) {
				// The target is picked uniformly among visible items in range. It is kept while it
				// stays whole, in range and in sight.
				target = list.elementAt(random.nextInt(list.size()));
			}
		}
		
		// 2. follow or wander
		if (target != null) {
			float dx, dy, dz;// target - position
			dx = target.getPosX() - me.getPosX();
			dy = target.getPosY() - me.getPosY();
			dz = target.getPosZ() - me.getPosZ();
			
			double distance = Math.sqrt(dx*dx + dy*dy + dz*dz);
			if (distance < this.stopDistance) {
				waypoint = null;
				tank.stop();
			} else {
				if (waypoint == null || waypoint.isExpired()) {
					// random waypoint toward the target, within 60 degrees of its direction.
					double angle = Math.atan2(dz, dx) + (random.nextDouble()*Math.PI*2.0/3.0 - Math.PI/3.0);
					
					float randomness = (speed / 5.0f);
					// The distance is speed ± speed/10; for example, speed 10 gives 9 to 11.
					double d = speed + randomness*(random.nextDouble() - 0.5);
					waypoint = new Waypoint(
							(float)(me.getPosX() + d * Math.cos(angle)),
							me.getPosY(),
							(float)(me.getPosZ() + d * Math.sin(angle)),
							waypointLifetime
					);
				}
				if (tank.isStopped()) {
					tank.cruise();
				}
			}
			
			applyTurn(tank, distance);
			// Each time the blocked flag is found set, it is cleared here and the direction is
			// reversed once.
			if (tank.isBlocked()) {
				tank.setBlocked(false);
				tank.reverseDirection();
			}
			
			double d = computeWaypointAngle(timeStep, tank, waypoint);
			double c = computeTargetAngle(timeStep, tank, target);
			// Span holds the body heading first and the cannon angle second.
			tank.setPlannedHeading(new Span(d, c));
			
			if (waypoint != null) {
				waypoint.advance(timeStep);
			}
		} else {// wander.
			waypoint = null;
			if (tank.isBlocked()) {
				tank.setBlocked(false);
				double angle = random.nextDouble() * Math.PI * 2 - Math.PI;
				if (tank.isForward()
					&& turn == null) {
					// A turn starts only when moving forward with no turn pending. It runs 2
					// seconds, then turns during a 5-second window.
					turn = new TurnTimer(angle, 2, 5);
				}
				tank.reverseDirection();
			}
			
			if (turn != null) {
				if (!turn.isRunning()) {
					if (turn.isInWindow()) {
						tank.stop();
						double d = clampTurnAngle(timeStep, tank, turn.getAngle());
						// The cannon angle is added to d so it keeps its angle relative to the
						// body.
						tank.setPlannedHeading(new Span(d, tank.getCannonAngle() + d));
					} else {
						tank.driveForward();
						turn = null;
					}
				}
				if (turn != null) {
					turn.advance(timeStep);
				}
			} else {
				if (tank.isStopped()) {
					tank.driveForward();
				}
			}
		}
		return true;// do NOT remove the enemy tank.
	}

	/**
	 * Add one item.
	 * @param item A new item to be detected. If already in the list, will add again.
	 */
	public void addItem(BasicItem item) {
		items.add(item);
	}
	
	/**
	 * The stop distance from the target.
	 */
	private float stopDistance;
	/**
	 * The distance for detecting targets.
	 */
	private float detectRange;
	
	/**
	 * The base distance of a new waypoint.
	 */
	private float speed;
	
	/**
	 * The maximum duration for waypoint to live.
	 */
	private float waypointLifetime;
	
	/**
	 * The max turning angle (in radians) per update.
	 */
	private double maxTurnAngle;

	// Both are measured in radian.
	/**
	 * Rotate the cannon toward the target, firing when aimed.
	 * @param timeStep unused.
	 * @param tank the tank instance.
	 * @param target the target.
	 */
	protected double computeTargetAngle(float timeStep, Tank tank, BasicItem target) {
		float rotate = Math.abs(tank.getRotationStep());
		
		// Compute the angle by position 
		double angle = Math.atan2(
			target.getPosZ() - tank.getPosZ(),
			target.getPosX() - tank.getPosX()
		);
		double current = tank.getHeading() + tank.getCannonAngle();
		double delta = angle - current;
		
		// On an exact match the cannon fires at once, with no wrapping of delta.
		if (Math.abs(delta) < 1e-9) {
			// Aimed: fire at most every 5 seconds.
			long now = System.currentTimeMillis();
			if (now - lastHitTime > 5000) {
				engine.fireFromUnit(tank);
				lastHitTime = now;
			}
			return angle; 
		}
		// A single wrap brings delta into [-π, π] only when it starts within (-3π, 3π).
		if (delta > Math.PI) {
			delta = delta - Math.PI*2.0;
		} else if (delta < -Math.PI) {
			delta = delta + Math.PI*2.0;
		}
		if (Math.abs(delta) < rotate) {
			// Within one rotation step the cannon snaps to the target. lastHitTime is shared with
			// the branch above, so firing happens at most once per 5000 ms.
			tank.setCannonAngle(angle);
			long now = System.currentTimeMillis();
			if (now - lastHitTime > 5000) {
				engine.fireFromUnit(tank);
				lastHitTime = now;
			}
			return angle;
		}
		if (delta > 0) {
			return current + rotate;
		} else {
			return current - rotate;
		}
	}

	/**
	 * Limit the turn toward the given angle to the max turning angle.
	 * @param timeStep unused.
	 * @param tank the tank instance.
	 * @param angle The angle in radians.
	 */
	protected double clampTurnAngle(float timeStep, Tank tank, double angle) {
		double heading = tank.getHeading();
		double delta = angle - heading;
		if (delta > Math.PI) {
			delta = delta - Math.PI*2.0;
		} else if (delta < -Math.PI) {
			delta = delta + Math.PI*2.0;
		}
		
		// The negated comparison means a delta exactly equal to the limit is clamped too.
		if (!(Math.abs(delta) < this.maxTurnAngle)) {
			if (delta < 0) {
				angle = heading - this.maxTurnAngle;
			} else {
				angle = heading + this.maxTurnAngle;
			}
		}
		return angle;
	}
	
	/**
	 * Compute the angle of the body to rotate for approaching the waypoint.
	 * @param timeStep unused.
	 * @param tank the tank instance.
	 * @param target the way point.
	 */
	protected double computeWaypointAngle(float timeStep, Tank tank, Waypoint target) {
		double maxWaypointRate = maxTurnAngle;
		
		if (target == null) {
			return tank.getHeading();
		}
		
		// Compute the angle by position 
		double angle = Math.atan2(
				target.getY() - tank.getPosZ(),
				target.getX() - tank.getPosX()
		);
		double heading = tank.getHeading();
		double delta = angle - heading;
		
		if (Math.abs(delta) < 1e-9) {
			// approach the waypoint.
			return angle;
		}
		
		if (delta > Math.PI) {
			delta = delta - Math.PI*2.0;
		} else if (delta < -Math.PI) {
			delta = delta + Math.PI*2.0;
		}
		if (Math.abs(delta) < maxWaypointRate) {
			return angle;
		} else {
			if (delta > 0) {
				return heading + maxWaypointRate;
			} else {// < 0
				return heading - maxWaypointRate;
			}
		}
	}
	
	/**
	 * Adjust the elevation (degree) of the tank according to the distance to the target.
	 * @param tank the tank instance.
	 * @param distance The distance between tank and target.
	 */
	protected boolean applyTurn(Tank tank, double distance) {
		// Elevation is stored in degrees. The result h*2/1.5*d is compared with distance ± tank
		// length; for example, 30 degrees gives h = 10, d ≈ 17.3 and a value of about 231.
		double elevation = Math.PI*tank.getElevation()/180.0;
		double h = 20 * Math.sin(elevation);
		double d = 20 * Math.cos(elevation);
		// When h is at or below -width, elevation is always raised.
		if (h > -tank.getWidth()) {
			if (h*2.0/1.5*d > tank.getLength()+distance) {
				tank.lowerElevation();
			} else if (h*2.0/1.5*d < distance-tank.getLength()) {
				tank.raiseElevation();// up
			}
		} else {
			tank.raiseElevation();// up
		}
		return true;
	}
}
