/*
 * Holds only a nested enum naming eight kinds of action; it declares no methods.
 */
package com.zalbenor.airhero.engine;

public interface BlockEngineInterface {
	enum ActionType {
		ACTION_NONE,
		ACTION_ENTER,
		ACTION_READY,
		ACTION_FOLLOWUP,
		ACTION_TURNING,
		ACTION_MOVINGTO,
		ACTION_AIMING,
		ACTION_MOVING
	}
}
