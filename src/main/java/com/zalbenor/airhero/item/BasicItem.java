/*
 * Common contract for world items: a position, a heading, a copy, and a destroy call that records
 * a Reason, plus queries for destroyed and alive state.
 */
package com.zalbenor.airhero.item;

public interface BasicItem {
    public float getPosX();
    public float getPosY();
    public float getPosZ();
    public double getHeading();
    public void destroy(Reason reason);
    public BasicItem copy();
    public boolean isDestroyed();
    public boolean isAlive();

    public enum Reason {
        HIT_GROUND, HIT_CRAFT, HIT_TANK, HIT_WALL, HIT_TARGET, NO_LIVES
    }
}
