/*
 * Declares callbacks for finishing, a destroyed aircraft or tank, and a round ending won or lost.
 */
package com.zalbenor.airhero.engine;

import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.Tank;

public interface EngineListener {
	public void onFinish();
	public void onAircraftDestroyed(Aircraft aircraft);
	public void onTankDestroyed(Tank tank);
	public void onRoundOver(boolean won);
}
