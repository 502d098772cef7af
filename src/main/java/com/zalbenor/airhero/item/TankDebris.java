/*
 * Holds one tank fragment that falls under gravity, spins a little on each update and ends at
 * ground level. Its kind and hostile flag are fixed when it is built.
 */
package com.zalbenor.airhero.item;

/**
 * Falling tank fragment with the same motion and ground rule as PolygonDebris, plus a hostile flag
 * fixed at construction.
 */
public class TankDebris implements BasicItem {
    private float posX = 0f, posY = 0f, posZ = 0f;
    private float velocityX = 0f, velocityY = 0f, velocityZ = 0f;
    private double heading = 0;
    private double pitch = 0;
    /**
     * Added once per update, independent of dt.
     */
    private double headingSpeed = 0;
    private double pitchSpeed = 0;
    private boolean destroyed = false;
    /**
     * Set only by the constructor; no setter changes it later.
     */
    private boolean hostile = false;

    private DebrisType debrisType;

    /**
     * Velocities and spins start at zero and must be set afterwards, or the fragment stays where
     * it is and the next update marks it destroyed once its start height is zero or below.
     */
    public TankDebris(float startX, float startY, float startZ, double heading, double pitch, DebrisType debrisType, boolean hostile) {
        this.posX = startX;
        this.posY = startY;
        this.posZ = startZ;
        this.heading = heading;
        this.pitch = pitch;
        this.debrisType = debrisType;
        this.hostile = hostile;
    }

    public enum DebrisType {
        DEBRIS_HEAD, DEBRIS_BODY, DEBRIS_CANNON, DEBRIS_ROLLER
    }

    @Override
    public float getPosX() {
        return posX;
    }

    @Override
    public float getPosY() {
        return posY;
    }

    @Override
    public float getPosZ() {
        return posZ;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public boolean isAlive() {
        return !destroyed;
    }

    /**
     * Returns this same instance, not a new fragment.
     */
    @Override
    public BasicItem copy() {
        return self();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return self();
    }

    @Override
    public void destroy(Reason reason) {
        destroyed = true;
    }

    @Override
    public double getHeading() {
        return heading;
    }

    public DebrisType getDebrisType() {
        return debrisType;
    }

    public double getPitch() {
        return pitch;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    public TankDebris self() {
        return this;
    }

    /**
     * Moves first, then applies gravity of 24 per unit of dt. With dt 0.25 and velocityY 6, posY
     * rises by 1.5 and velocityY becomes 0.
     */
    public boolean update(float dt) {

        posX += getVelocityX() * dt;
        posY += getVelocityY() * dt;
        posZ += getVelocityZ() * dt;
        velocityY -= dt * 24f;
        heading += headingSpeed;
        pitch += pitchSpeed;
        // Height zero or below marks the fragment destroyed and returns false on this and every
        // later call.
        if (posY > 0) {
            return true;
        }
        else {
            destroyed = true;
            return false;
        }
    }

    public void setHeadingSpeed(double headingSpeed) {
        this.headingSpeed = headingSpeed;
    }

    public void setPitchSpeed(double pitchSpeed) {
        this.pitchSpeed = pitchSpeed;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setVelocityZ(float velocityZ) {
        this.velocityZ = velocityZ;
    }

    public boolean isHostile() {
        return hostile;
    }
}
