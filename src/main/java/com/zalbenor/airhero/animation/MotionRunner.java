package com.zalbenor.airhero.animation;

import com.zalbenor.airhero.item.BasicItem;

/**
 * Runs a motion for one item. 
 */
public class MotionRunner {
	private Motion motion;
	private BasicItem item;
	
	/**
	 * Binds one motion to one item; every update passes that same item.
	 */
	public MotionRunner(Motion motion, BasicItem unit) {
		this.motion = motion;
		this.item = unit;
	}
	
	/**
	 * Update the unit with the specified time step.
	 * @param timeStep The time step since the last frame.
	 * @return The result of the motion's update.
	 */
	public boolean update(float timeStep) {
		return motion.update(timeStep, item);
	}
}
