package com.zalbenor.airhero.animation;

import com.zalbenor.airhero.item.BasicItem;

/**
 * A motion applied to an item on each frame.
 */
public interface Motion {
	/**
	 * Define how to change unit's position.
	 * @param time_step The time step since the last frame.
	 * @param unit Use this to compute next position.
	 * @return False if the motion does not apply to the unit.
	 */
	public abstract boolean update(float time_step, BasicItem unit);
}
