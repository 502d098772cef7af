/*
 * A projectile that moves by a velocity set from outside and loses 1.5 units of vertical speed per
 * unit of dt. Its update always returns true, so it never ends itself. copy, clone and self all
 * return this same instance.
 */
package com.zalbenor.airhero.item;

public class Projectile extends Projectile2 {
    public Projectile(boolean hostile, BasicItem parent) {
        super(hostile, parent);
    }

    public void setVelocityZ(float velocityZ) {
        this.velZ = velocityZ;
    }

    @Override
    public BasicItem copy() {
        return self2();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return self2();
    }

    @Override
    public Projectile2 self() {
        return self2();
    }

    @Override
    public boolean update(float dt) {

        posX += getVelX() * dt;
        posY += getVelY() * dt;
        posZ += getVelZ() * dt;
        // Gravity applies after the move, so the first step still uses the starting vertical
        // speed.
        velY -= dt * 1.5f;
        return true;
    }

    public Projectile self2() {
        return this;
    }

    public void setVelocityX(float velocityX) {
        this.velX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velY = velocityY;
    }
}
