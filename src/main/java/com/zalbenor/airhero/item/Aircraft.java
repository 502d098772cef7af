/*
 * Simulates one aircraft: its position, its heading, pitch and roll in radians, a cached velocity,
 * its hit points and its weapons. Each update first calls steer, which changes roll, pitch and
 * heading according to the current turn state or a one-shot steering request. Steer then refreshes
 * the velocity through setSpeed, and update moves the aircraft by velocity times dt and caps its
 * height at the ceiling. fire and createBombs build a model matrix from the same position and
 * angles, so projectiles appear at points fixed relative to the airframe. createDebris scatters
 * fragments when the aircraft is broken up.
 */
package com.zalbenor.airhero.item;

import android.opengl.Matrix;

import com.zalbenor.airhero.geometry.Measure;

import java.util.Random;
import java.util.Vector;

public class Aircraft implements BasicItem {
    // Roll/turn step per update, in radians (about one degree)
    private static final double TURN_STEP = 0.017453292942564074;

    /**
     * World position, advanced only by update or set directly, never clamped except posY against
     * the ceiling.
     */
    private float posX, posY, posZ;
    /**
     * Cached velocity derived from speed, heading and pitch; it stays zero until setSpeed or
     * setAngles runs, so a freshly built aircraft does not move.
     */
    private float velocityX, velocityY, velocityZ;
    private float speed = 4f;
    /**
     * Heading in the XZ plane: X velocity uses its cosine and Z velocity its sine.
     */
    private double heading = -Math.PI / 2;
    private double pitch = 0;
    /**
     * Bank angle, kept within plus or minus maxTurnRate by steer; its sign and size set how far
     * heading moves in each update.
     */
    private double roll = 0;
    public enum State {
        TURN_NONE, TURN_LEFT, TURN_RIGHT, TURN_UP, TURN_DOWN
    }

    public enum Type {
        TYPE_TRACK, TYPE_LOOP
    }
    /**
     * Persistent turn input set by turnLeft, turnRight, pitchUp and pitchDown, cleared only by
     * stopTurn, and read by steer on every update.
     */
    private State turnState = State.TURN_NONE;
    private Type aircraftType;
    /**
     * destroy sets both flags together and nothing in this class sets them back.
     */
    private boolean destroyed = false,
                    alive = true;
    private Reason destroyReason = null;

    /**
     * Upper bound for posY in update; the default is always replaced by the constructor argument.
     */
    private float ceiling = 100f;

    /**
     * Moves roll one TURN_STEP toward zero; values of a step or less snap to zero. Returns true
     * when roll changed.
     */
    private boolean settleRoll() {
        // An already level roll reports no change, which lets steer skip the velocity refresh.
        if (roll == 0) {
            return false;
        }
        if (Math.abs(roll) <= TURN_STEP) {
            roll = 0;
            return true;
        }
        if (roll < -TURN_STEP) {
            roll += TURN_STEP;
        } else if (roll > TURN_STEP) {
            roll -= TURN_STEP;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only the flag, ceiling and type are set here; speed keeps its default of 4 but velocity
     * stays zero until an angle or speed setter runs.
     */
    public Aircraft (boolean hostile, float ceiling, Type aircraftType) {
        this.hostile = hostile;
        this.ceiling = ceiling;
        this.aircraftType = aircraftType;
    }

    public Type getAircraftType() {
        return aircraftType;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * One-shot request: startSteering sets it and steer clears it again in the same update it is
     * used.
     */
    private boolean steering = false;
    private boolean hostile = true;
    private AircraftCountdownItem cover;
    private Measure target;

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    /**
     * setMaxHitPoints refills hitPoints to the new maximum, and the two lose methods never take it
     * below zero.
     */
    private int maxHitPoints = 20, hitPoints = 20;
    /**
     * Limit for both roll and pitch magnitude, and the divisor that maps roll to heading change:
     * at full roll heading moves by one TURN_STEP per update, and at half roll by half a step.
     */
    private double maxTurnRate = Math.PI / 3;

    public boolean hasHitPoints() {
        return hitPoints > 0;
    }

    public boolean isHostile() {
        return hostile;
    }

    public boolean canMove() {
        return true;
    }

    public boolean isSteering() {
        return steering;
    }

    public void setCover(AircraftCountdownItem cover) {
        this.cover = cover;
    }

    public void setHitPoints(int hitPoints) {
        this.hitPoints = hitPoints;
    }

    /**
     * A destroyed aircraft returns false without moving; canMove here is always true, so only the
     * destroyed flag decides.
     */
    public boolean tryUpdate(float dt) {
        if (isDestroyed() || !canMove()) {
            return false;
        }
        return this.update(dt);
    }

    public void setPosition(float x, float y, float z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public void startSteering() {
        steering = true;
    }

    /**
     * Same stepping as settleRoll, applied to pitch: each call moves it one TURN_STEP toward zero
     * and snaps the last step.
     */
    public boolean settlePitch() {
        if (pitch == 0) {
            return false;
        }
        if (Math.abs(pitch) <= TURN_STEP) {
            pitch = 0;
            return true;
        }
        if (pitch < -TURN_STEP) {
            pitch += TURN_STEP;
        } else if (pitch > TURN_STEP) {
            pitch -= TURN_STEP;
        } else {
            return false;
        }
        return true;
    }

    public void stopSteering() {
        steering = false;
    }

    public void setMaxHitPoints(int maxHitPoints) {
        this.maxHitPoints = maxHitPoints;
        this.hitPoints = maxHitPoints;
    }

    public void setTarget(Measure target) {
        this.target = target;
    }

    public void setSpeed(float speed) {
        // The velocity has the stored speed as its magnitude: for heading -PI/2, pitch 0 and the
        // default speed 4 it is (0, 0, -4).
        this.speed = speed;
        // Splits speed into horizontal and vertical parts: with pitch PI/6 and speed 4, horizontal
        // is about 3.46 and velocityY is 2.
        double horizontal = (float)(Math.cos(pitch) * speed);
        velocityX = (float)(Math.cos(heading) * horizontal);
        velocityY = (float)(Math.sin(pitch) * speed);
        velocityZ = (float)(horizontal * Math.sin(heading));
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public void setPosZ(float posZ) {
        this.posZ = posZ;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void stopTurn() {
        turnState = State.TURN_NONE;
    }

    private long lastUpdateTime = 0;
    private Random random = null;

    /**
     * Transforms a local point (offset sideways, half a unit down) through mvMatrix into world
     * space, dividing by w. The bullet takes the aircraft's own velocity, pitch and heading.
     */
    public Projectile createBullet(float offset, float[] mvMatrix) {
        float[] posOffset = {offset, -0.5f, 0f, 1f};
        float[] newPos = new float[4];
        Matrix.multiplyMV(newPos, 0, mvMatrix, 0, posOffset, 0);
        Projectile bullet = new Projectile(hostile, this);
        bullet.setPitch(getPitch());
        bullet.setPosX(newPos[0] / newPos[3]);
        bullet.setPosY(newPos[1] / newPos[3]);
        bullet.setPosZ(newPos[2] / newPos[3]);
        bullet.setYaw(getHeading());
        bullet.setVelocityX(getVelocityX());
        bullet.setVelocityY(getVelocityY());
        bullet.setVelocityZ(getVelocityZ());
        return bullet;
    }

    /**
     * Builds the airframe transform from a translation, then rotations for heading (shifted by 90
     * degrees, about negative Y), pitch and roll; createBombs uses the same order.
     */
    public Vector<Projectile> fire() {
        float[] mvMatrix = new float[16];
        Matrix.setIdentityM(mvMatrix, 0);
        Matrix.translateM(mvMatrix, 0, posX, posY, posZ);
        Matrix.rotateM(mvMatrix, 0, (float)((heading * 180 / Math.PI) + 90), 0, -1, 0);
        Matrix.rotateM(mvMatrix, 0, (float)(pitch * 180 / Math.PI), 1, 0, 0);
        Matrix.rotateM(mvMatrix, 0, (float)(roll * 180 / Math.PI), 0, 0, -1);
        Vector<Projectile> newBullets = new Vector<>();
        // The generator is created on first fire, seeded with the clock, and reused for later
        // shots.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        // The sideways offset is (nextFloat - 0.5) * 0.5, so it falls in [-0.25, 0.25).
        newBullets.add(createBullet((random.nextFloat() - 0.5f) * 0.5f, mvMatrix));
        // Records the shot time, so getLastUpdateTime reports the last fire or bomb drop rather
        // than the last movement.
        lastUpdateTime = System.currentTimeMillis();
        return newBullets;
    }

    /**
     * Has two modes: a pending steering request adds one roll step and a heading change, refreshes
     * the velocity, then clears the request. Otherwise the current turn state is applied on every
     * call.
     */
    protected void steer(float dt) {
        if (isSteering()) {
            if (turnState == State.TURN_NONE) {
                roll -= TURN_STEP;
                if (roll < -maxTurnRate) {
                    roll = -maxTurnRate;
                }
            } else if (turnState == State.TURN_LEFT) {
                roll += TURN_STEP;
                if (roll > maxTurnRate) {
                    roll = maxTurnRate;
                }
            } else {
                roll -= TURN_STEP;
                if (roll < -maxTurnRate) {
                    roll = -maxTurnRate;
                }
            }
            // Heading moves in proportion to roll: with roll at -maxTurnRate, heading decreases by
            // one full TURN_STEP.
            heading += TURN_STEP * roll / maxTurnRate;
            setSpeed(speed);
            stopSteering();
        } else {
            switch (turnState) {
                case TURN_LEFT:
                    roll -= TURN_STEP;
                    if (roll < -maxTurnRate) {
                        roll = -maxTurnRate;
                    }
                    heading += TURN_STEP * roll / maxTurnRate;
                    break;
                case TURN_RIGHT:
                    roll += TURN_STEP;
                    if (roll > maxTurnRate) {
                        roll = maxTurnRate;
                    }
                    heading += TURN_STEP * roll / maxTurnRate;
                    break;
                case TURN_UP:
                    // Pitch changes a quarter step per update, clamped to plus or minus
                    // maxTurnRate, while roll relaxes toward level.
                    pitch += TURN_STEP / 4;
                    if (pitch > maxTurnRate) {
                        pitch = maxTurnRate;
                    }
                    settleRoll();
                    // Turning continues only while roll is still more than half a step from level.
                    if (Math.abs(roll) > TURN_STEP / 2) {
                        heading += TURN_STEP * roll / maxTurnRate;
                    }
                    break;
                case TURN_DOWN:
                    pitch -= TURN_STEP / 4;
                    if (pitch < -maxTurnRate) {
                        pitch = -maxTurnRate;
                    }
                    settleRoll();
                    if (Math.abs(roll) > TURN_STEP / 2) {
                        heading += TURN_STEP * roll / maxTurnRate;
                    }
                    break;
                case TURN_NONE:
                    // When roll is already level the method returns before setSpeed, so the
                    // velocity is left as it was and pitch is not levelled here.
                    if (settleRoll()) {
                        if (Math.abs(roll) > TURN_STEP / 2) {
                            heading += TURN_STEP * roll / maxTurnRate;
                        }
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Velocity must be recomputed after any angle change, or update would keep moving
            // along the old direction.
            setSpeed(speed);
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public void turnLeft() {
        turnState = State.TURN_LEFT;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    public void turnRight() {
        turnState = State.TURN_RIGHT;
    }

    /**
     * Returns a new instance built by copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public float getPosZ() {
        return posZ;
    }

    /**
     * Recomputes velocity at once so the new angles take effect on the next move.
     */
    public void setAngles(double heading, double pitch) {
        this.heading = heading;
        this.pitch = pitch;
        setSpeed(speed);
    }

    @Override
    public float getPosX() {
        return posX;
    }

    /**
     * Marks the aircraft as both destroyed and not alive and records why; tryUpdate stops moving
     * it from then on.
     */
    @Override
    public void destroy(Reason reason) {
        destroyed = true;
        alive = false;
        this.destroyReason = reason;
    }

    @Override
    public double getHeading() {
        return heading;
    }

    @Override
    public float getPosY() {
        return posY;
    }

    /**
     * Copies motion, angles, flags and hit points into a new instance; target, turnState,
     * lastUpdateTime and the random generator keep their defaults, and the cover reference is
     * shared.
     */
    @Override
    public Aircraft copy() {
        Aircraft newItem = new Aircraft(hostile, ceiling, aircraftType);
        newItem.posX = posX;
        newItem.posY = posY;
        newItem.posZ = posZ;
        newItem.speed = speed;
        newItem.velocityX = velocityX;
        newItem.velocityY = velocityY;
        newItem.velocityZ = velocityZ;
        newItem.aircraftType = aircraftType;
        newItem.destroyed = destroyed;
        newItem.heading = heading;
        newItem.pitch = pitch;
        newItem.roll = roll;
        newItem.steering = steering;
        newItem.alive = alive;
        newItem.maxHitPoints = maxHitPoints;
        newItem.hitPoints = hitPoints;
        newItem.hostile = hostile;
        newItem.cover = cover;
        return newItem;
    }

    /**
     * Takes one point, never below zero.
     */
    public void loseHitPoint() {
        if (hitPoints > 0) {
            hitPoints--;
        }
    }

    public void loseHitPoints(int amount) {
        // Stops at zero, so a request larger than the remaining hit points empties it without going
        // negative.
        while (this.hitPoints > 0 && amount > 0) {
            this.hitPoints--;
            amount--;
        }
    }

    public void pitchDown() {
        turnState = State.TURN_DOWN;
    }

    public void pitchUp() {
        turnState = State.TURN_UP;
    }

    /**
     * Spawns 150 fragments in a box 5 units wide in X and Z and up to 5 units above the aircraft.
     * Each is launched at a speed from 8 to 16 along a random compass direction.
     */
    public Vector<PolygonDebris> createDebris() {
        Vector<PolygonDebris> newPolygons = new Vector<>();
        long curTime = System.currentTimeMillis();
        // Each call makes its own time-seeded generator, separate from the one fire uses.
        Random random = new Random(curTime);
        for (int i = 0; i < 150; ++i) {
            float polyX = posX + random.nextFloat() * 5f - 2.5f;
            float polyY = posY + random.nextFloat() * 5f;
            float polyZ = posZ + random.nextFloat() * 5f - 2.5f;
            PolygonDebris newDebris = new PolygonDebris(polyX, polyY, polyZ, 0, 0, PolygonDebris.DebrisType.CRAFT);
            newPolygons.add(newDebris);
        }
        for (PolygonDebris polygon : newPolygons) {
            double azimuth = random.nextDouble() * 2 * Math.PI;
            // The upward angle ranges from the fixed offset to that offset plus 0.35 PI, so
            // sin(polar) stays positive and every fragment starts rising.
            double polar = random.nextDouble() * 0.35 * Math.PI + 0.47123889803846897;
            double elevation = random.nextDouble() * 8 + 8l;
            // Because cos squared plus sin squared is one, the launch speed equals elevation.
            double velX = elevation * Math.cos(polar) * Math.sin(azimuth);
            double velY = elevation * Math.sin(polar);
            double velZ = elevation * Math.cos(polar) * Math.cos(azimuth);
            polygon.setVelocityX((float)velX);
            polygon.setVelocityY((float)velY);
            polygon.setVelocityZ((float)velZ);
            // Spin rates fall in [-PI/12, PI/12) and are added once per debris update.
            polygon.setHeadingSpeed((random.nextDouble() - 0.5d) * (Math.PI / 6));
            polygon.setPitchSpeed((random.nextDouble() - 0.5d) * (Math.PI / 6));
        }
        return newPolygons;
    }

    public float getRadius() {
        return 0.5f;
    }

    public Measure getTarget() {
        return target;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public int getHitPoints() {
        return hitPoints;
    }

    public AircraftCountdownItem getCover() {
        return cover;
    }

    public int getMaxHitPoints() {
        return maxHitPoints;
    }

    public Reason getDestroyReason() {
        return destroyReason;
    }

    /**
     * The bomb starts 3.5 units along the local negative Z axis from the airframe, offset
     * sideways. Its velocity comes from computeVelocity rather than from the aircraft's velocity.
     */
    public Projectile2 createBomb(float offset, float[] mvMatrix) {
        float[] posOffset = {offset, 0f, -3.5f, 1f};
        float[] newPos = new float[4];
        Matrix.multiplyMV(newPos, 0, mvMatrix, 0, posOffset, 0);
        Projectile2 bullet = new Projectile2(hostile, this);
        bullet.setPitch(getPitch());
        bullet.setPosX(newPos[0] / newPos[3]);
        bullet.setPosY(newPos[1] / newPos[3]);
        bullet.setPosZ(newPos[2] / newPos[3]);
        bullet.setYaw(getHeading());
        bullet.computeVelocity();
        return bullet;
    }

    public Vector<Projectile2> createBombs() {
        float[] mvMatrix = new float[16];
        Matrix.setIdentityM(mvMatrix, 0);
        Matrix.translateM(mvMatrix, 0, posX, posY, posZ);
        Matrix.rotateM(mvMatrix, 0, (float)((heading * 180 / Math.PI) + 90), 0, -1, 0);
        Matrix.rotateM(mvMatrix, 0, (float)(pitch * 180 / Math.PI), 1, 0, 0);
        Matrix.rotateM(mvMatrix, 0, (float)(roll * 180 / Math.PI), 0, 0, -1);
        Vector<Projectile2> bombs = new Vector<>();
        // Drops a pair, one on each side at offsets -1 and 1.
        bombs.add(createBomb(-1f, mvMatrix));
        bombs.add(createBomb(1f, mvMatrix));
        lastUpdateTime = System.currentTimeMillis();
        return bombs;
    }

    public boolean update(float dt) {
        // Steering runs first so the move below uses the refreshed velocity.
        steer(dt);

        posX += getVelocityX() * dt;
        posY += getVelocityY() * dt;
        posZ += getVelocityZ() * dt;

        // Only the position is capped; the velocity is untouched, so a climbing aircraft stays
        // pinned at the ceiling.
        if (posY > ceiling) posY = ceiling;

        // The cover is ticked every update and dropped once it reports destroyed.
        if (cover != null) {
            // The cover is ticked with the same dt as the aircraft.
            cover.tick(dt);
            if (cover.isDestroyed()) {
                cover = null;
            }
        }
        // Always reports success; ending the aircraft is left to destroy.
        return true;
    }
}
