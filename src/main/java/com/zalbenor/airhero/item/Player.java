/*
 * Holds a viewpoint: a position, a look mode, a distance clamped between a minimum and a maximum,
 * a height, and either a tracked item or a fixed target point. setTarget either swaps the tracked
 * item or, when given null, freezes the current item's position into the target point. clone
 * copies this state and copies the tracked item through its own copy method.
 */
package com.zalbenor.airhero.item;

public class Player {
    private float posX, posY, posZ;
    private float targetX, targetY, targetZ;
    private float distance;
    private float minDistance, maxDistance;
    private float height;
    /**
     * Stays set once assigned; passing null to setTarget does not clear it.
     */
    private BasicItem target;

    private LookToType lookMode = LookToType.LOOK_TARGET;

    public enum LookToType {
        LOOK_POSITION, LOOK_TARGET, LOOK_DIRECTION, LOOK_DOWNWARD
    }

    /**
     * The starting distance is stored without clamping; only setDistance enforces the bounds.
     */
    public Player(float distance, float minDistance, float maxDistance, float height) {
        super();
        this.distance = distance;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.height = height;
        reset();
        clearTargetPosition();
    }

    /**
     * The target is copied through BasicItem.copy, so for items whose copy returns the same object
     * the clone shares it.
     */
    public Player clone() {
        Player player = new Player(distance, minDistance, maxDistance, height);
        player.posX = posX;
        player.posY = posY;
        player.posZ = posZ;
        if (target != null) {
            player.target = target.copy();
        }
        player.targetX = targetX;
        player.targetY = targetY;
        player.targetZ = targetZ;
        player.lookMode = lookMode;
        return player;
    }

    public LookToType getLookMode() {
        return lookMode;
    }

    public float getDistance() {
        return distance;
    }

    public BasicItem getTarget() {
        return target;
    }

    public float getTargetX() {
        return targetX;
    }

    public float getTargetY() {
        return targetY;
    }

    public float getTargetZ() {
        return targetZ;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public void setPosition(float x, float y, float z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public void clearTargetPosition() {
        targetX = 0;
        targetY = 0;
        targetZ = 0;
    }

    public void reset() {
        targetX = 0;
        targetY = 0;
        targetZ = 0;
    }

    public void setLookMode(LookToType lookMode) {
        this.lookMode = lookMode;
    }

    /**
     * With bounds 2 and 10, a request of 15 gives 10 and 1 gives 2; the lower bound is checked
     * first, so it wins if the bounds are crossed.
     */
    public void setDistance(float distance) {
        if (distance < minDistance) {
            this.distance = minDistance;
        } else if (distance > maxDistance) {
            this.distance = maxDistance;
        } else {
            this.distance = distance;
        }
    }

    /**
     * A non-null item replaces the target and leaves the stored point alone. Null snapshots the
     * current item's position into the point, or does nothing when no item was ever set.
     */
    public void setTarget(final BasicItem newTarget) {
        if (newTarget != null) {
            this.target = newTarget;
        } else {
            if (target != null) {
                targetX = target.getPosX();
                targetY = target.getPosY();
                targetZ = target.getPosZ();
            }
        }
    }
}
