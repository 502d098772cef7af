package com.zalbenor.airhero.engine;

import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.Tank;

/**
 * This interface carries callbacks from the engine to its host.
 */
public interface EngineListener {
	public void onFinish();
	public void attachAircraft(Aircraft aircraft);
	public void onEvent(Tank tank);
	public void setPaused(boolean paused);
}
