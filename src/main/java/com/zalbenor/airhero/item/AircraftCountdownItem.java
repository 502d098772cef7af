/*
 * Wraps an aircraft as an item that reports the aircraft's position, heading, pitch and roll while
 * a timer set to 60 in the constructor runs down through tick.
 */
package com.zalbenor.airhero.item;

public class AircraftCountdownItem implements BasicItem {

	private Aircraft aircraft;
	private float countdown;
	
	public AircraftCountdownItem(Aircraft aircraft) {
		this.aircraft = aircraft;
		countdown = 60;
	}

	@Override
	public BasicItem copy() {
		return this;
	}

	@Override
	public boolean isDestroyed() {
		return countdown<=0;
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		copy();
		return this;
	}

	@Override
	public float getPosZ() {
		return aircraft.getPosZ();
	}

	@Override
	public float getPosX() {
		return aircraft.getPosX();
	}

	@Override
	public void destroy(Reason reason) {
		
	}

	@Override
	public double getHeading() {
		return aircraft.getHeading();
	}

	@Override
	public float getPosY() {
		return aircraft.getPosY();
	}

	public void tick(float timeSec) {
		// Once this reaches zero or below, isDestroyed returns true; destroy has an empty body, so
		// in this class only the timer ends the item.
		countdown-=timeSec;
	}



	public double getPitch() {
		return aircraft.getPitch();
	}



	public double getRoll() {
		return aircraft.getRoll();
	}

}
