package com.zalbenor.airhero.engine;

/**
 * These are the action states a block engine can be in.
 */
public enum BlockEngineInterface$ActionType {
	ACTION_NONE,
	ACTION_ENTER,
	ACTION_READY,
	ACTION_FOLLOWUP,
	ACTION_TURNING,
	ACTION_MOVINGTO,
	ACTION_AIMING,
	ACTION_MOVING
}
