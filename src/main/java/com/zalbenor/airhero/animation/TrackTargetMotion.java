package com.zalbenor.airhero.animation;

import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;

import java.util.Random;

/**
 * Makes an aircraft turn toward the tracked item and fire when it is within
 * range and angle; otherwise the aircraft turns back when it leaves the map.
 */
public class TrackTargetMotion implements Motion {
	/**
	 * The tracking state.
	 */
	private enum State {
		NONE,
		TRACK,
		TURNING,
		POSTTURN,
	};
	
	private BlockEngine engine;// The engine, used to get the world size and to launch projectiles.
	private BasicItem target;
	private float range;
	private double angleLimit;// The angle limit for tracking (field of view).

	// current tracking state:
	private State state;
	
	// Used to choose the turn direction when turning back into the map.
	private Random random = null;
	
	/**
	 * Create a motion that could track an item in an air battle engine.
	 * @param target The item whose position is followed.
	 * @param engine The engine.
	 * @param rangeThreshold The range threshold: lock on within this range.
	 * @param angleThreshold The angle threshold: lock on within this angle (for example field of view).
	 */
	public TrackTargetMotion(BasicItem target, BlockEngine engine, float rangeThreshold, double angleThreshold) {
		this.target = target;
		this.engine = engine;
		range = rangeThreshold;
		angleLimit = angleThreshold;
		state = State.NONE;
	}
		
	/**
	 * The motion steers the aircraft passed as item toward the target; dx, dy and dz point from the
	 * aircraft to the target.
	 */
	@Override
	public boolean update(float timeStep, BasicItem item) {
		if (item instanceof Aircraft) {
			Aircraft unit = (Aircraft)item;
			if (unit.isDestroyed()) return false;
			
			float dx = target.getPosX() - unit.getPosX();
			float dy = target.getPosY() - unit.getPosY();
			float dz = target.getPosZ() - unit.getPosZ();
			
			float distance = (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
			
			boolean lockOn = false;
			double yaw = 0, pitch = 0;
			if (distance < this.range) {
				// to adjust heading: turnLeft, turnRight
				yaw = Math.atan2(dz, dx) - unit.getHeading();
				// to adjust pitch: pitchUp, pitchDown
				pitch = Math.atan2(dy, Math.sqrt(dx*dx + dz*dz));
				// normalize to [-PI, PI].
				while (yaw > Math.PI) {
					yaw -= Math.PI * 2.0f;
				}
				while (yaw < -Math.PI) {
					yaw += Math.PI * 2.0f;
				}
				// Lock needs both angles within angleLimit. Pitch here is the target's elevation
				// seen from the aircraft, not its angle relative to the aircraft's own pitch.
				if (Math.abs(yaw) < this.angleLimit
					&& Math.abs(pitch) < this.angleLimit) {
					lockOn = true;
				}
			}
			if (lockOn) {
				// Adjust heading and pitch, then fire.
				state = State.TRACK;

				// adjust yaw
				if (yaw < 0) {// left 
					unit.turnLeft();
				} else if (yaw > 0) {// right
					unit.turnRight();
				}
				
				// adjust pitch
				if (pitch < 0) {// down.
					unit.pitchDown();
				} else if (pitch > 0) {// up
					unit.pitchUp();
				}
				
				// fire.
				if (System.currentTimeMillis() - unit.getLastUpdateTime() > 1000) {
					engine.launchBombs(unit);
				}
			} else {
				// Losing lock from TRACK falls back to NONE, so the bounds check runs again in the
				// same frame.
				if (state == State.TRACK) {
					state = State.NONE;// reset.
				}
				if (state == State.NONE) {// default, not track a target.
					if (unit.getPosX() < -engine.getWorld().getViewWidth()/2.0f
							|| unit.getPosX() > engine.getWorld().getViewWidth()/2.0f
							|| unit.getPosZ() < -engine.getWorld().getViewHeight()/2.0f
							|| unit.getPosZ() > engine.getWorld().getViewHeight()/2.0f) {
						// Outside the map: turn when not heading toward the map center.
						double angle = Math.atan2(-unit.getPosZ(), -unit.getPosX());
						double dd = Math.sqrt(unit.getPosX()*unit.getPosX() + unit.getPosZ() * unit.getPosZ());
						double minWidthMap = Math.min(engine.getWorld().getViewWidth(), engine.getWorld().getViewHeight());
						// Turns only if the heading lies outside the cone from the unit to the
						// map, whose half-angle is asin(min/2/dd). For example, min 100 at dd 100
						// gives 30 degrees. The unit is outside the map here, so dd is above min/2
						// and the asin argument stays within 1. The heading difference is wrapped into
						// [-PI, PI] first.
						if (Math.abs(Math.IEEEremainder(unit.getHeading() - angle, Math.PI * 2.0))
								> Math.asin(minWidthMap/2.0f/dd)) {
							state = State.TURNING;
							double oldAngle = unit.getHeading();
							if (random == null) {
								random = new Random(System.currentTimeMillis());
							}
							// 50% turn left, 50% turn right.
							if (random.nextDouble() < 0.5) {
								unit.turnLeft();
							} else {
								unit.turnRight();
							}
						}
					}
				} else if (state == State.TURNING) {
					double angle = Math.atan2(-unit.getPosZ(), -unit.getPosX());
					// The turn ends when the heading is within 5 degrees of the centre direction,
					// or once the unit is back inside the map.
					if (Math.abs(Math.IEEEremainder(unit.getHeading() - angle, Math.PI * 2.0)) < Math.PI/36
							|| unit.getPosX() > -engine.getWorld().getViewWidth()/2.0f
								&& unit.getPosX() < engine.getWorld().getViewWidth()/2.0f
								&& unit.getPosZ() > -engine.getWorld().getViewHeight()/2.0f
								&& unit.getPosZ() < engine.getWorld().getViewHeight()/2.0f) {
						// turning completed.
						unit.stopTurn();
						state = State.POSTTURN;
					}
				} else if (state == State.POSTTURN) {
					// Waits until roll is below one degree either way before checking bounds again, so
					// a new turn does not start while still banked.
					if (Math.abs(unit.getRoll()) < (float)(Math.PI/180.0f)) {// 1 degree
						state = State.NONE;
					}
				}
				unit.settlePitch();
			}
			// A destroyed unit or a non-aircraft unit gives false instead.
			return true;
		} else {
			return false;
		}
	}
}
