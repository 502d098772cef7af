/*
 * Models one falling fragment of a destroyed craft. update moves it by its velocity, pulls
 * velocityY down by 24 per unit of dt, and turns it by fixed spin amounts. The fragment marks
 * itself destroyed once it reaches height zero. Velocities and spins are set after construction,
 * since the constructor sets only the position, the angles and the kind.
 */
package com.zalbenor.airhero.item;

public class PolygonDebris implements BasicItem {
    private float posX = 0f, posY = 0f, posZ = 0f;
    private float velocityX = 0f, velocityY = 0f, velocityZ = 0f;
    private double heading = 0;
    private double pitch = 0;
    /**
     * Spin amounts are added once per update and are not scaled by dt.
     */
    private double headingSpeed = 0;
    private double pitchSpeed = 0;
    private boolean destroyed = false;

    private DebrisType debrisType;

    public PolygonDebris(float startX, float startY, float startZ, double heading, double pitch, DebrisType debrisType) {
        this.posX = startX;
        this.posY = startY;
        this.posZ = startZ;
        this.heading = heading;
        this.pitch = pitch;
        this.debrisType = debrisType;
    }

    public enum DebrisType {
        WOOD, LASERCANNON, CRAFT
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
     * Returns this same instance, so a copy shares all of its state.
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

    public PolygonDebris self() {
        return this;
    }

    /**
     * Position moves with the old velocity before gravity applies: with velocityY 12 and dt 0.5,
     * posY rises by 6 and velocityY drops to 0.
     */
    public boolean update(float dt) {

        posX += getVelocityX() * dt;
        posY += getVelocityY() * dt;
        posZ += getVelocityZ() * dt;
        velocityY -= dt * 24f;
        heading += headingSpeed;
        pitch += pitchSpeed;
        // A height of exactly zero counts as reaching the ground. From then on every call returns
        // false, but the fragment keeps moving.
        if (posY > 0) {
            return true;
        } else {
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
}
