/*
 * Runs one round of an air-combat game world held in an ItemManager. A message-queue thread drives
 * timed loops (moving, follow-up, enter and message display). Each loop steps the world, waits so
 * that a frame takes about 50 ms, and reposts itself until it ends. Each step runs the motion
 * runners built by setupWorld and then updateCollisions, which finds contacts and hits from the
 * current positions, moves every unit, projectile, beam and effect, and only then applies damage,
 * score and destruction. The running loop is held in actionType and in the single shared
 * stateTimer payload, and stop and onResume park and restart it. initMessageHandler must run
 * before startRound, restart, startMoving or startFollowUp, because those post to the queue it
 * creates.
 */
package com.zalbenor.airhero.engine;

import com.zalbenor.airhero.animation.AnchorBehavior;
import com.zalbenor.airhero.animation.ChaseBehavior;
import com.zalbenor.airhero.animation.MotionRunner;
import com.zalbenor.airhero.animation.SeekMotion;
import com.zalbenor.airhero.animation.TrackTargetMotion;
import com.zalbenor.airhero.engine.BlockEngineInterface.ActionType;
import com.zalbenor.airhero.engine.collision.Collision;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Point2D;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Ray;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Triangle;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Vector2D;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Vector3;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.AttachedItem;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.DebrisEmitter;
import com.zalbenor.airhero.item.DecayItem;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Player;
import com.zalbenor.airhero.item.PolygonDebris;
import com.zalbenor.airhero.item.Projectile;
import com.zalbenor.airhero.item.Projectile2;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.item.ShellFragment;
import com.zalbenor.airhero.item.ShellItem;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.item.WoodenBarrier;

import java.util.Vector;

public class BlockEngine {

    /**
     * Message codes for the queue. Each constant's ordinal is posted as the message type and
     * decoded by a numeric switch in initMessageHandler, so reordering or inserting constants
     * changes which handler runs.
     */
    public enum WorkType {
        kMsgRender,
        kMsgStop,
        kMsgEnter,
        kMsgShowMessage,
        kMsgFollowUp,
        kMsgMove,
    }

    /**
     * The world being simulated. It is null until setupWorld runs, and every update, query and
     * input method dereferences it.
     */
    private ItemManager world = null;
    /**
     * Created by initMessageHandler and set back to null by dispose. The start methods post to it
     * without a null check, so calling them without a live queue throws NullPointerException.
     */
    private CommandQueueThread messageQueue = null;
    /**
     * The one payload reused by every timed loop. Each start method rewrites its times and posts
     * it, and each frame reposts the same object, so a new start overwrites the timing of whatever
     * loop last used it.
     */
    protected ActionState stateTimer = new ActionState();
    /**
     * Optional round and kill observer; every call on it is guarded by a null check.
     */
    private EngineListener listener = null;
    private EngineTask callback = null;
    /**
     * Set once when the engine is constructed and only read back through getStartTime.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Motion runners that drive tanks and enemy aircraft. setupWorld fills it, updateAnimations
     * drops runners that report they are done, and startFollowUp empties it.
     */
    private Vector<MotionRunner> animations = new Vector<>();
    /**
     * The timed loop currently running. Each handler checks it every frame and stops reposting
     * once another method has changed it.
     */
    private ActionType actionType = ActionType.ACTION_NONE;
    /**
     * The loop that stop parked, kept so that onResume can restart it. It is NONE when nothing is
     * parked.
     */
    private ActionType pausedAction = ActionType.ACTION_NONE;

    /**
     * Deferred task attached to a payload. The queue runs it once, after a message finishes while
     * no loop is active, unless that message's type equals the task's getWorkType.
     */
    public interface PendingWork {

        WorkType getWorkType();
        void run();

    }

    /**
     * Timing data carried by every queued message. startTime and lastTime are wall-clock
     * milliseconds, while duration is in seconds to match the rtime values the handlers compare
     * against it.
     */
    public static class ActionState extends CommandQueueThread.Payload {

        public long  startTime  = 0;
        public long  lastTime   = 0;
        public float duration   = 0.0f;
        public PendingWork pendingWork = null;

    }

    /**
     * Post-round loop started by startFollowUp. For duration seconds it keeps stepping the world
     * with real elapsed time so destruction can play out, then it reports the round result. delta
     * is seconds since the previous frame and rtime is seconds since the start: a start 2100 ms
     * ago gives rtime 2.1, which is past a 2.0 duration, so the round ends. If stop has changed
     * actionType, the message is dropped without reposting.
     */
    private synchronized void handleFollowUp(ActionState state, CommandQueueThread messageQueue) {
        long   cur = System.currentTimeMillis();
        float delta = (cur - state.lastTime) / 1000.0f;
        float rtime = (cur - state.startTime) / 1000.0f;

        state.lastTime = cur;

        if ( actionType == ActionType.ACTION_FOLLOWUP ) {
            if ( rtime < state.duration ) {
                // The camera and the view callback are refreshed only for steps that changed
                // something.
                if ( updateAnimations(delta) ) {
                    followPlayer();
                    notifyCallback();
                }

                // Pads each frame to 50 ms: a step that took 12 ms sleeps 38 ms, and one that took
                // more than 50 ms reposts at once. The sleep runs inside this synchronized method,
                // so other synchronized engine calls such as stop wait until it ends.
                long tu = 50 - (System.currentTimeMillis() - cur);

                if ( tu > 0 ) {
                    try {
                        Thread.sleep(tu);
                    }
                    catch (InterruptedException e) {
                    }
                }

                // Reposting the same payload keeps the loop alive; the time check above is what
                // ends it.
                this.messageQueue.post(WorkType.kMsgFollowUp.ordinal(), state, false);
            }
            else {
                // The checks run in this order. A destroyed player aircraft always counts as a
                // loss, because areEnemiesDestroyed then returns false. A lost home base with all
                // enemies gone counts as a win. If neither side is finished, no result is reported
                // and the world stays unpaused.
                actionType = ActionType.ACTION_NONE;

                if ( areEnemiesDestroyed() ) {
                    if ( null != listener ) {
                        listener.onRoundOver(true);
                    }

                    world.setPaused(true);
                }
                else if ( isPlayerDestroyed() ) {
                    if ( null != listener ) {
                        listener.onRoundOver(false);
                    }

                    world.setPaused(true);
                }
            }
        }
    }

    /**
     * Returns true as soon as any edge segment crosses any triangle, and false for empty arrays.
     * Callers test two boxes in both directions, because one hull's edges can pass through the
     * other's faces without the reverse happening.
     */
    protected boolean collidesAny(Ray[] edges, Triangle[] faces) {
        for (Ray edge: edges) {
            for (Triangle tri: faces) {
                if ( GeometryUtils.rayIntersectsTriangle(edge, tri) )
                    return true;
            }
        }

        return false;
    }

    public boolean isPlayerDestroyed() {
        if ( world.getAircraft().isDestroyed() )
            return true;

        // When a home base exists, losing it also counts as the player being destroyed.
        if ( null != world.getHome() )
            return world.getHome().isDestroyed();

        return false;
    }

    public boolean areEnemiesDestroyed() {
        // When the player aircraft is destroyed, the enemies never count as defeated. If a target
        // exists, it alone decides the result.
        if ( world.getAircraft().isDestroyed() )
            return false;

        ShellItem target = world.getTarget();

        if ( null != target )
            return target.isDestroyed();

        // With no target, every tank and every enemy aircraft must be destroyed. Empty lists count
        // as defeated.
        for (Tank tank: world.getTanks() ) {
            if ( !tank.isDestroyed() )
                return false;
        }

        for (Aircraft anticraft: world.getAircrafts() ) {
            if ( !anticraft.isDestroyed() )
                return false;
        }

        return true;
    }

    /**
     * Pairs each beam (attached item) with each unit its current segment crosses, with itemA as
     * the beam and itemB as the unit. One beam can produce several hits in a single frame.
     */
    protected Vector<Vector2D> findBulletHits(float delta) {
        Vector<Vector2D> bulletHits = new Vector<>();

        /*
         * 子弹命中单位
         */
        Vector<AttachedItem> bullets = new Vector<>();

        // Works on a snapshot of the world's beam list.
        bullets.addAll(world.getAttachedItems());

        for (AttachedItem bullet: bullets) {
            // The segment starts at the beam's position and runs offset units along its heading,
            // pitch and roll. updateBulletPosition clips that offset to the nearest barrier or
            // wall, so a unit behind an obstacle is not hit.
            Ray ray = Collision.aimSegment(bullet.getPosX(), bullet.getPosY(), bullet.getPosZ(), bullet.getOffset(), bullet.getHeading(), bullet.getPitch(), bullet.getRoll());

            // A beam is tested against enemy units only when it is not hostile; otherwise it is
            // tested against the player aircraft only.
            if ( !bullet.isHostile() ) {
                for (Tank enemy: world.getTanks() ) {
                    if ( enemy.isDestroyed() )
                        continue;

                    if ( Collision.intersectsTank(ray, enemy) ) {
                        Vector2D hit = new Vector2D();

                        hit.itemA = bullet;
                        hit.itemB = enemy;

                        bulletHits.add(hit);
                    }
                }

                for (Aircraft enemy: world.getAircrafts() ) {
                    if ( enemy.isDestroyed() )
                        continue;

                    if ( Collision.intersectsAircraft(ray, enemy) ) {
                        Vector2D hit = new Vector2D();

                        hit.itemA = bullet;
                        hit.itemB = enemy;

                        bulletHits.add(hit);
                    }
                }
            }
            else {
                // Hostile beams test only the player aircraft, and they do so without a destroyed
                // check.
                Aircraft player = world.getAircraft();

                if ( Collision.intersectsAircraft(ray, player) ) {
                    Vector2D hit = new Vector2D();

                    hit.itemA = bullet;
                    hit.itemB = player;

                    bulletHits.add(hit);
                }
            }
        }

        return bulletHits;
    }

    /*
     * 更新所有实体的位置，返回true表示有单位状态改变。
     */
    protected synchronized boolean updateAnimations(float delta) {
        // With no runners, the result is simply whether updateCollisions saw a change. With
        // runners, it is also true while any runner remains, so the moving loop continues as long
        // as some unit still has a behaviour.
        if ( animations.size() == 0 ) {
            if ( updateCollisions(delta) ) {
                return true;
            }
        }
        else {
            // Finished runners are collected first and removed after the loop, because removing
            // from the Vector during the for-each would throw ConcurrentModificationException.
            Vector<MotionRunner> flagOff = new Vector<>();

            for (MotionRunner e: animations) {
                if ( !e.update(delta) ) {
                    flagOff.add(e);
                }
            }

            animations.removeAll(flagOff);

            if ( updateCollisions(delta) || animations.size() > 0 )
                return true;
        }

        return false;
    }

    /*
     * 更新所有实体的位置，返回true表示有单位状态改变。
     */
    protected synchronized boolean updatePlayerAndAircraft(float delta) {
        // The player is stepped first and then each enemy aircraft; the result is true if any of
        // them reports a change.
        Aircraft player = world.getAircraft();
        boolean state = updateAircraft(player, delta);

        for (Aircraft anticraft: world.getAircrafts() ) {
            if ( updateAircraft(anticraft, delta) )
                state = true;
        }

        return state;
    }

    /**
     * The craft's target is cleared after each step, so a target set before one step does not
     * carry over into the next.
     */
    protected boolean updateAircraft(Aircraft craft, float delta) {
        if ( null != craft.getTarget() ) {
            craft.getTarget().getValue();
        }

        boolean state = craft.tryUpdate(delta);

        craft.setTarget(null);

        return state;
    }

    /**
     * Runs one frame in three phases. First it detects contacts and hits from the current
     * positions, and the tests take delta so they can consider where each item is about to go.
     * Then it moves everything. Finally it applies the damage found in the first phase and
     * resolves aircraft hull contacts.
     */
    protected boolean updateCollisions(float delta) {
        Vector<Vector2D> hits;
        boolean state = false;

        /*
         * 先处理位置改变导致的碰撞
         */
        hits = findTankWallContacts(delta);

        for(Vector2D hit: hits) {
            (( Tank) hit.itemA).setBlocked(true);
        }

        hits = findTankBarrierContacts(delta);

        for(Vector2D hit: hits) {
            (( Tank) hit.itemA).setBlocked(true);
        }

        hits = findTankLaserContacts(delta);

        for(Vector2D hit: hits) {
            (( Tank) hit.itemA).setBlocked(true);
        }

        hits = findTankBaseContacts(delta);

        for(Vector2D hit: hits) {
            (( Tank) hit.itemA).setBlocked(true);
        }

        // All hit lists are captured before anything moves or is destroyed. An item destroyed
        // later in the same frame can still appear in them, which is why some damage loops below
        // check isDestroyed first.
        Vector<Vector2D> unitHits = findGroundUnitHits(delta);
        Vector<Vector2D> baseHits = findBaseHits(delta);
        Vector<Vector2D> laserHits = findLaserHits(delta);
        Vector<Vector2D> craftHits = findAircraftProjectileHits(delta);
        Vector<Vector2D> bulletHits = findBulletHits(delta);
        Vector<Vector2D> pairHits = findTankPairs(delta);
        Vector<Vector2D> wallHits = findWallHits(delta);
        Vector<Vector2D> barrierHits = findWoodenBarrierHits(delta);

        // A colliding pair blocks both tanks.
        for(Vector2D hit: pairHits) {
            (( Tank) hit.itemA).setBlocked(true);
            (( Tank) hit.itemB).setBlocked(true);
        }

        /*
         * 挨个更新所有实体的位置
         */
        resolveAircraftCollisions();

        // Ground units move first, then aircraft, projectiles, beams, emitters and effects. The
        // frame counts as changed if any of these reports a change.
        if ( updateGroundUnits(delta) )
            state = true;

        if ( updatePlayerAndAircraft(delta) )
            state = true;

        if (updateProjectiles(delta) )
            state = true;

        if (updateBullets(delta) )
            state = true;

        // updateLasers always returns true, so its result is left out of the state flag.
        updateLasers(delta);

        if ( updateDynamics(delta) )
            state = true;

        /*
         * 处理伤害导致的状态变化
         */
        for(Vector2D hit: unitHits) {
            // Each hit destroys its projectile and spawns an effect, even when the tank was
            // already destroyed earlier in the frame; only the damage is skipped in that case. A
            // tank left with no hit points is destroyed, leaves debris and adds 5 to the score.
            Projectile2 projectile = ( Projectile2) hit.itemA;

            projectile.destroy(BasicItem.Reason.HIT_TANK);
            spawnHitEffect(projectile);

            Tank enemy = (Tank)hit.itemB;

            if ( !enemy.isDestroyed() ) {
                enemy.loseHitPoint();

                if ( !enemy.hasHitPoints() ) {
                    enemy.destroy(BasicItem.Reason.NO_LIVES);

                    onGroundUnitDestroyed(enemy);

                    world.addScore(5);

                    if ( null != listener )
                        listener.onTankDestroyed(enemy);
                }
            }
        }

        for(Vector2D hit: craftHits) {
            // Projectile kills of aircraft add 10 points, twice the score of a tank kill or of any
            // beam kill below. This list includes the player aircraft, since
            // findAircraftProjectileHits adds it.
            Projectile2 projectile = ( Projectile2) hit.itemA;

            projectile.destroy(BasicItem.Reason.HIT_CRAFT);
            spawnHitEffect(projectile);

            Aircraft enemy = (Aircraft)hit.itemB;

            // An aircraft with a cover does not take projectile or bullet damage.
            if ( !enemy.isDestroyed() && enemy.getCover() == null ) {
                enemy.loseHitPoint();

                if ( !enemy.hasHitPoints() ) {
                    enemy.destroy(BasicItem.Reason.NO_LIVES);

                    onAircraftDestroyed(enemy);

                    world.addScore(10);

                    if ( null != listener )
                        listener.onAircraftDestroyed(enemy);
                }
            }
        }

        // Beams take off the beam's own damage value rather than a single point, and they are not
        // destroyed by hitting. A beam that stays on a unit can therefore keep removing hit points
        // frame after frame.
        for(Vector2D hit: bulletHits) {
            AttachedItem bullet = (AttachedItem)hit.itemA;
            BasicItem   enemy = hit.itemB;

            if (enemy instanceof Tank) {
                Tank unit = (Tank)enemy;

                if ( !unit.isDestroyed() ) {
                    unit.loseHitPoints( bullet.getDamage() );

                    if ( !unit.hasHitPoints() ) {
                        unit.destroy(BasicItem.Reason.NO_LIVES);
                        onGroundUnitDestroyed(unit);

                        world.addScore(5);

                        if ( null != listener )
                            listener.onTankDestroyed(unit);
                    }
                }
            }
            else if (enemy instanceof Aircraft) {
                Aircraft craft = (Aircraft)enemy;
                if ( !craft.isDestroyed() && craft.getCover() == null) {
                    craft.loseHitPoints( bullet.getDamage() );

                    if ( !craft.hasHitPoints() ) {
                        craft.destroy(BasicItem.Reason.NO_LIVES);
                        onAircraftDestroyed(craft);

                        world.addScore(5);

                        if ( null != listener )
                            listener.onAircraftDestroyed(craft);
                    }
                }

            }
        }

        // An emitter loses one point per projectile hit. When it runs out, a decay item and a
        // debris burst are spawned at its position.
        for(Vector2D hit: laserHits) {
            Projectile2 projectile = ( Projectile2) hit.itemA;

            projectile.destroy(BasicItem.Reason.HIT_TARGET);
            spawnHitEffect(projectile);

            DebrisEmitter ent = (DebrisEmitter)hit.itemB;

            if (!ent.isDestroyed()) {
                ent.loseHitPoint();

                if ( !ent.hasHitPoints() ) {
                    ent.destroy(BasicItem.Reason.NO_LIVES);
                    spawnLaserExplosion(ent);
                }
            }
        }

        // Any projectile reaching the home or target disc calls onBaseDestroyed immediately. There
        // is no hit-point check, and the base is not marked destroyed here.
        for(Vector2D hit: baseHits) {
            ((Projectile2) hit.itemA).destroy(BasicItem.Reason.HIT_TARGET);
            spawnHitEffect((Projectile2) hit.itemA);

            onBaseDestroyed((ShellItem)hit.itemB);
        }

        // Projectiles already destroyed by an earlier loop in this frame are skipped, so a shell
        // touching both a unit and a wall spawns one effect, not two.
        for(Vector2D hit: wallHits) {
            if ( hit.itemA.isDestroyed() )
                continue;

            (( Projectile2) hit.itemA).destroy(BasicItem.Reason.HIT_WALL);
            spawnHitEffect( (Projectile2) hit.itemA );
        }

        // A barrier loses a point only when the projectile was still live. At zero it is destroyed
        // and turns into polygon debris.
        for(Vector2D hit: barrierHits) {
            if ( hit.itemA.isDestroyed() )
                continue;

            (( Projectile2) hit.itemA).destroy(BasicItem.Reason.HIT_TARGET);
            spawnHitEffect( (Projectile2) hit.itemA );

            WoodenBarrier barrier = (WoodenBarrier)hit.itemB;

            barrier.loseHitPoint();

            if ( !barrier.hasHitPoints() ) {
                barrier.destroy(BasicItem.Reason.NO_LIVES);

                onWoodenBarrierDestroyed(barrier);
            }
        }

        // Hull contacts are checked last, on the positions after this frame's moves.
        resolveAircraftHits();

        return state;
    }

    /**
     * Drops destroyed beams, then advances each live beam and re-clips its length against barriers
     * and walls. The result is true while any beam remains in the world.
     */
    protected synchronized boolean updateBullets(float delta) {
        Vector<AttachedItem> removes = new Vector<>();
        Vector<AttachedItem> bullets = new Vector<>();

        bullets.addAll(world.getAttachedItems());

        for (AttachedItem i: bullets) {
            if ( i.isDestroyed() ) {
                removes.add(i);

                continue;
            }

            i.updatePosition(delta);
            updateBulletPosition(i);
        }

        world.removeAttachedItems(removes);

        return world.getAttachedItems().size() > 0;
    }

    /*
     * 更新炮弹位置，返回true表示环境有改变。如果检测到底面碰撞，就调整到合适位置。
     */
    protected synchronized boolean updateProjectiles(float delta) {
        Vector<Projectile2> removes = new Vector<>();
        Vector<Projectile2> projectiles = new Vector<>();

        projectiles.addAll( world.getProjectiles() );

        for (Projectile2 i: projectiles) {
            if ( i.isDestroyed() ) {
                removes.add(i);

                continue;
            }

            // predictY gives the height after a full step. If that height falls below the ground
            // plane, the shell advances only the fraction of delta that brings it to y = 0. For
            // example, at y = 3 with a predicted y of -1, p = -3 and h = -4, so the shell moves
            // 0.75 of the step and is then removed with an impact effect.
            float y = i.predictY(delta);

            if ( y < 0 ) {
                float p = 0 - i.getPosY();
                float h = y - i.getPosY();

                float partial = ( p / h ) * delta;   // 调整以后，虽然不是完全精确，但是效果差不多

                i.update(partial);
                // Ground hits leave the world through the removal list, without destroy being
                // called on them.
                removes.add(i);
                spawnHitEffect(i);

                continue;
            }

            i.update(delta);
        }

        world.removeProjectiles(removes);

        return world.getProjectiles().size() > 0;
    }

    /*
     * 更新所有坦克位置，返回true表示有单位状态改变。
     */
    protected synchronized boolean updateGroundUnits(float delta) {
        boolean state = false;

        for (Tank i: world.getTanks() ) {
            if ( updateGroundUnit(i, delta) )
                state = true;
        }

        return state;
    }

    /*
     * 更新坦克位置，返回true表示单位状态改变。
     */
    protected boolean updateGroundUnit(Tank unit, float delta) {
        boolean state = false;

        // Heading and movement are applied only to tanks that report not blocked. The planned
        // heading is cleared every frame either way.
        if ( !unit.isBlocked() ) {
            // The planned heading's start becomes the hull angle, and its end becomes the cannon
            // angle.
            if ( null != unit.getPlannedHeading() ) {
                unit.setAngle(unit.getPlannedHeading().getStart());
                unit.setCannonAngle(unit.getPlannedHeading().getEnd());
            }

            if ( unit.tryMove(delta) )
                state = true;
        }

        unit.setPlannedHeading(null);

        return state;
    }

    /**
     * Creates the queue thread only once; later calls do nothing until dispose has cleared it.
     * Each message's type is a WorkType ordinal, and its payload is cast to ActionState, so
     * posting any other payload type throws ClassCastException.
     */
    public void initMessageHandler() {
        if ( null == messageQueue ) {
            messageQueue = new CommandQueueThread() {

                @Override
                public void process(int type, Payload data) {
                    final ActionState stateCmd = ((ActionState)data);

                    // values()[type] throws for a type outside the enum. This lookup is used only
                    // for the pending-work check, while the switch uses the raw numbers.
                    final WorkType workType = WorkType.values()[type];

                    // The case numbers mirror the WorkType ordinals. kMsgStop does no handler work
                    // of its own.
                    switch (type) {
                    case 0: // kMsgRender
                        handleRender(stateCmd, this);
                        break;
                    case 1: // kMsgStop
                        break;
                    case 2: // kMsgEnter
                        handleEnter(stateCmd, this);
                        break;
                    case 3: // kMsgShowMessage
                        handleShowMessage(stateCmd, this);
                        break;
                    case 4: // kMsgFollowUp
                        handleFollowUp(stateCmd, this);
                        break;
                    case 5: // kMsgMove
                        handleMove(stateCmd, this);
                        break;
                    }

                    // Pending work runs only when no loop is active after this message, so the
                    // message that ends a loop releases it. It is skipped when this message's type
                    // matches the work's own type, and it is cleared after running so that it
                    // fires only once.
                    if ( actionType == ActionType.ACTION_NONE ) {
                        PendingWork pendingWork = stateCmd.pendingWork;

                        if ( null != pendingWork && pendingWork.getWorkType() != workType ) {
                            pendingWork.run();

                            stateCmd.pendingWork = null;
                        }
                    }
                }

            };
        }
    }

    /**
     * The ground plane is y = 0.
     */
    protected boolean hitsGround(Vector3[] corners) {
        return isBelowHeight(corners, 0);
    }

    /**
     * True if any corner lies below the given height; an empty array gives false.
     */
    protected boolean isBelowHeight(Vector3[] corners, float height) {
        for(Vector3 i: corners) {
            if ( i.y < height )
                return true;
        }

        return false;
    }

    /**
     * Fired after world steps so the view can refresh. A missing callback is simply skipped.
     */
    protected void notifyCallback() {
        if ( null != callback )
            callback.execute();
    }

    /**
     * Restarts the loop that stop parked. stop leaves actionType at NONE, which startMoving
     * requires. startFollowUp restarts its timer from zero, so the full follow-up duration plays
     * again.
     */
    public synchronized void onResume() {
        if ( pausedAction == ActionType.ACTION_MOVING )
            startMoving();
        else if ( pausedAction == ActionType.ACTION_FOLLOWUP )
            startFollowUp();

        pausedAction = ActionType.ACTION_NONE;
    }

    /**
     * Binds a new world and rebuilds all runners from scratch: one per tank, and one per looping
     * or tracking enemy aircraft. Other aircraft types get no runner and are only stepped through
     * updatePlayerAndAircraft.
     */
    public void setupWorld(ItemManager currentItemManager) {
        this.world = currentItemManager;

        clearAnimations();

        Aircraft player = currentItemManager.getAircraft();

        // Without a home base, each tank chases the player. With a home base, each tank seeks
        // among the player and the home. The inner loop runs exactly once per tank.
        if ( currentItemManager.getHome() == null )
        {
            for (Tank tank: currentItemManager.getTanks() ) {
                for (int i = 0; i < 1; ++i) {
                    ChaseBehavior item = new ChaseBehavior(player, 15, 50, 5, 5, 0.017453292f, this);
                    MotionRunner    r = new MotionRunner(item, tank);

                    animations.add(r);
                }
            }
        }


        else
        {
            for (Tank tank: currentItemManager.getTanks() ) {
                for (int i = 0; i < 1; ++i) {
                    SeekMotion item = new SeekMotion(15, 50, 5, 5, 0.017453292f, this);

                    item.addItem(player);
                    item.addItem(currentItemManager.getHome());

                    MotionRunner  r = new MotionRunner(item, tank);

                    animations.add(r);
                }
            }
        }

        for (Aircraft a: currentItemManager.getAircrafts() ) {
            // TYPE_LOOP craft anchor on the player, and TYPE_TRACK craft track it with an angle
            // argument of Math.PI / 3.
            switch ( a.getAircraftType() ) {
            case TYPE_LOOP:
                AnchorBehavior item1 = new AnchorBehavior(player, a, this, 50);
                MotionRunner   r1 = new MotionRunner(item1, a);

                animations.add(r1);
                break;
            case TYPE_TRACK:
                TrackTargetMotion item = new TrackTargetMotion(player, this, 50, Math.PI / 3);
                MotionRunner      r = new MotionRunner(item, a);

                animations.add(r);
                break;
            default:
                break;
            }
        }
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    public void setCallback(EngineTask task) {
        callback = task;
    }

    /**
     * Tests every projectile against every emitter, so one projectile can produce several hits.
     * The damage loop in updateCollisions checks whether the emitter is already destroyed.
     */
    protected Vector<Vector2D> findLaserHits(float delta) {
        Vector<Vector2D> hits = new Vector<>();

        /*
         * 炮弹命中目标
         */
        Vector<DebrisEmitter> entities = new Vector<>();

        entities.addAll(world.getDebrisEmitters());

        Vector<Projectile2> projectiles = new Vector<>();

        projectiles.addAll( world.getProjectiles() );

        for (Projectile2 projectile: projectiles) {
            for (DebrisEmitter item: entities) {
                Vector2D pt = Collision.hitLaser(projectile, item, delta);

                if ( null != pt )
                    hits.add(pt);
            }
        }

        return hits;
    }

    /**
     * The player aircraft is included so that hostile shells can hit it. A projectile is never
     * tested against the craft that owns it, and destroyed craft are skipped.
     */
    protected Vector<Vector2D> findAircraftProjectileHits(float delta) {
        Vector<Vector2D> hits = new Vector<>();

        /*
         * 炮弹命中空中单位
         */
        Vector<Aircraft> units = new Vector<>();

        units.add( world.getAircraft() );
        units.addAll( world.getAircrafts() );

        Vector<Projectile2> projectiles = new Vector<>();

        projectiles.addAll( world.getProjectiles() );

        for (Aircraft unit: units) {
            if ( unit.isDestroyed() )
                continue;

            for (Projectile2 projectile: projectiles) {
                if ( projectile.getOwner() == unit )
                    continue;

                Vector2D pt = Collision.hitPlane(projectile, unit, delta);

                if ( null != pt )
                    hits.add(pt);
            }
        }

        return hits;
    }

    /**
     * Hostile projectiles are tested only against the home disc, and other projectiles only
     * against the target disc. When the matching base is absent, those projectiles are skipped.
     */
    protected Vector<Vector2D> findBaseHits(float delta) {
        Vector<Vector2D> hits = new Vector<>();

        ShellItem home    = world.getHome();
        ShellItem target  = world.getTarget();

        Vector<Projectile2> projectiles = new Vector<>();

        projectiles.addAll( world.getProjectiles() );

        for (Projectile2 projectile: projectiles) {
            if ( projectile.isHostile() ) {
                if ( null == home )
                    continue;

                Vector2D pt = Collision.hitDisc(projectile, home, delta);

                if ( null != pt )
                    hits.add(pt);
            }
            else {
                if ( null == target )
                    continue;

                Vector2D pt = Collision.hitDisc(projectile, target, delta);

                if ( null != pt )
                    hits.add(pt);
            }
        }

        return hits;
    }

    /**
     * Each live tank is tested against every projectile except the ones it owns.
     */
    protected Vector<Vector2D> findGroundUnitHits(float delta) {
        Vector<Vector2D> hits = new Vector<>();

        /*
         * 炮弹命中物体
         */
        Vector<Tank> groundUnits = new Vector<>();

        groundUnits.addAll(world.getTanks());

        Vector<Projectile2> projectiles = new Vector<>();

        projectiles.addAll( world.getProjectiles() );

        for (Tank unit: groundUnits) {
            if ( unit.isDestroyed() )
                continue;

            for (Projectile2 projectile: projectiles) {
                if ( projectile.getOwner() == unit )
                    continue;

                Vector2D pt = Collision.hitTank(projectile, unit, delta);

                if ( null != pt )
                    hits.add(pt);
            }
        }

        return hits;
    }

    /**
     * Destroyed projectiles are skipped, but walls are tested regardless of their state.
     */
    protected Vector<Vector2D> findWallHits(float delta) {
        Vector<Vector2D> wallHits = new Vector<>();

        /*
         * 炮弹命中物体
         */
        Vector<Prop> walls = new Vector<>();

        walls.addAll(world.getProps());

        Vector<Projectile2> projectiles = new Vector<>();

        projectiles.addAll( world.getProjectiles() );

        for (Projectile2 projectile: projectiles) {
            if ( projectile.isDestroyed() )
                continue;

            for (Prop wall: walls) {
                Vector2D pt = Collision.hitBox(projectile, wall, delta);

                if ( null != pt )
                    wallHits.add(pt);
            }
        }

        return wallHits;
    }

    /**
     * Both destroyed projectiles and destroyed barriers are skipped, and the barrier list is read
     * from the world for each projectile.
     */
    protected Vector<Vector2D> findWoodenBarrierHits(float delta) {
        Vector<Vector2D> hits = new Vector<>();
        Vector<Projectile2> projectiles = new Vector<>();

        projectiles.addAll( world.getProjectiles() );

        for (Projectile2 projectile: projectiles) {
            if ( projectile.isDestroyed() )
                continue;

            for (WoodenBarrier bar: world.getWoodenBarriers()) {
                if ( bar.isDestroyed() )
                    continue;

                Vector2D pt = Collision.hitWoodenBarrier(projectile, bar, delta);

                if ( null != pt )
                    hits.add(pt);
            }
        }

        return hits;
    }

    /*
     * Runs between two frames of the loop: clearing the queue drops the reposted frame, and the
     * loop that was running is kept for onResume.
     */
    public synchronized void stop() {
        if ( null != messageQueue )
            messageQueue.post(WorkType.kMsgStop.ordinal(), stateTimer, true);

        // Only the moving and follow-up loops are parked and reset to NONE; any other actionType
        // is left unchanged.
        if ( actionType == ActionType.ACTION_MOVING || actionType == ActionType.ACTION_FOLLOWUP ) {
            pausedAction = actionType;
            actionType = ActionType.ACTION_NONE;
        }
    }

    public void stopTurn() {
        Aircraft player = world.getAircraft();

        player.stopTurn();
    }

    /**
     * The tank's footprint after delta is a polygon, and a base counts as touched only when its
     * centre point (x, z) lies inside it. Overlap between the footprint and the rest of the base
     * is not checked.
     */
    protected Vector<Vector2D> findTankBaseContacts(float delta) {
        Vector<Vector2D> hits = new Vector<>();

        /*
         * 坦克碰撞目标
         */
        Vector<ShellItem>    targets = new Vector<>();
        ShellItem target = world.getTarget();
        ShellItem home = world.getHome();

        if (target != null) targets.add(target);
        if (home != null) targets.add(home);

        Vector<Tank> tanks = new Vector<>();
        tanks.addAll(world.getTanks());

        for (Tank tank: tanks) {
            // Only tanks that are alive and moving are tested. The centre of the target or home is
            // tested against the tank's predicted footprint.
            if ( tank.isAlive() && tank.isMoving() ) {
                Point2D corners[] = Collision.projectedCorners(tank, delta);

                for (ShellItem base: targets) {
                    boolean hit = GeometryUtils.isPointInPolygon(new Point2D(base.getPosX(), base.getPosZ()), corners);

                    if ( hit ) {
                        // The hit records the tank's predicted position.
                        Vector2D item = new Vector2D(tank.predictX(delta), tank.predictZ(delta));

                        item.itemA = tank;
                        item.itemB = base;

                        hits.add(item);
                    }
                }
            }
        }

        return hits;
    }

    /*
     * 坦克和摧毁建筑冲突检测
     */
    protected Vector<Vector2D> findTankLaserContacts(float delta) {
        // Uses the same centre-in-footprint test as for bases, but with the footprint widened by
        // 1.0 and only against emitters still standing.
        Vector<Vector2D> hits = new Vector<>();

        /*
         * 坦克碰撞目标
         */
        Vector<DebrisEmitter>    targets = new Vector<>();

        targets.addAll(world.getDebrisEmitters());

        Vector<Tank> tanks = new Vector<>();

        tanks.addAll(world.getTanks());

        for (Tank tank: tanks) {
            if ( tank.isAlive() && tank.isMoving() ) {
                Point2D corners[] = Collision.expandedProjectedCorners(tank, delta, 1.0f);

                for (DebrisEmitter target: targets) {
                    if ( target.isDestroyed() )
                        continue;

                    boolean hit = GeometryUtils.isPointInPolygon(new Point2D(target.getPosX(), target.getPosZ()), corners);

                    if ( hit ) {
                        Vector2D item = new Vector2D(tank.predictX(delta), tank.predictZ(delta));

                        item.itemA = tank;
                        item.itemB = target;

                        hits.add(item);
                    }
                }
            }
        }

        return hits;
    }

    /**
     * Synchronized on the engine like updateAnimations, so the list is never cleared while a frame
     * iterates over it.
     */
    protected synchronized void clearAnimations() {
        animations.clear();
    }

    /**
     * Tests each unordered pair of live tanks once (j > i); three tanks give the pairs (0,1),
     * (0,2) and (1,2). With fewer than two tanks, the outer loop does not run.
     */
    protected Vector<Vector2D> findTankPairs(float delta) {
        Vector<Vector2D> pairs = new Vector<>();

        /*
         * 坦克相撞检测
         */
        Vector<Tank> groundUnits = new Vector<>();

        groundUnits.addAll(world.getTanks());

        for (int i = 0; i < groundUnits.size() - 1; ++i) {
            Tank unit = groundUnits.get(i);

            if ( unit.isAlive() ) {
                for (int j = i + 1; j < groundUnits.size(); ++j) {
                    if ( groundUnits.elementAt(j).isAlive() ) {
                        Vector2D pt = Collision.hitTankPair(unit, groundUnits.elementAt(j), delta);

                        if ( null != pt )
                            pairs.add(pt);
                    }
                }
            }
        }

        return pairs;
    }

    /**
     * Posts a final stop, shuts the thread down and drops it. initMessageHandler can then build a
     * new queue; a start method called before that throws NullPointerException.
     */
    public void dispose() {
        if ( null != messageQueue ) {
            messageQueue.post(WorkType.kMsgStop.ordinal(), stateTimer, true);
            messageQueue.shutdown();

            messageQueue = null;
        }
    }

    /**
     * Only itemA is set on these hits, because the caller reads only the tank.
     */
    protected Vector<Vector2D> findTankWallContacts(float delta) {
        Vector<Vector2D> hits = new Vector<>();

        /*
         * 坦克碰撞目标
         */

        Vector<Tank> tanks = new Vector<>();

        tanks.addAll(world.getTanks());

        for (Tank tank: tanks) {
            if ( tank.isAlive() && tank.isMoving() ) {
                boolean hit = hitsWall(tank, delta);

                if ( hit ) {
                    Vector2D item = new Vector2D(tank.predictX(delta), tank.predictZ(delta));

                    item.itemA = tank;

                    hits.add(item);
                }
            }
        }

        return hits;
    }

    /**
     * Loop for the enter action. It steps with real elapsed time and refreshes the view every
     * frame. While steps still change something, it pads the frame to 50 ms, calls onFinish and
     * reposts. When a step reports no change, it returns to NONE and calls onFinish once more. The
     * step runs even if actionType has changed; only the repost depends on it.
     */
    protected synchronized void handleEnter(ActionState stateCmd, CommandQueueThread messageQueue) {
        long cur = System.currentTimeMillis();
        float delta = (float)(cur - stateCmd.lastTime) / 1000.0f;

        stateCmd.lastTime = cur;

        boolean res = updateAnimations(delta);

        notifyCallback();

        if ( actionType == ActionType.ACTION_ENTER ) {
            if ( res ) {
                long tu = 50 - (System.currentTimeMillis() - cur);

                if ( tu > 0 ) {
                    try {
                        Thread.sleep(tu);
                    } catch (InterruptedException e) {
                    }
                }

                if ( null != listener ) {
                    listener.onFinish();
                }

                this.messageQueue.post(WorkType.kMsgEnter.ordinal(), stateCmd, false);
            }
            else {
                actionType = ActionType.ACTION_NONE;

                if ( null != listener ) {
                    listener.onFinish();
                }
            }
        }
    }

    /**
     * Runs four tests per wall and stops at the first success: the sweep from the current centre
     * to the projected centre, the projected centre lying inside the wall, each corner's sweep and
     * projected position, and each wall corner lying inside the projected footprint. The sweeps
     * catch walls crossed within one step. The last test catches a wall small enough to sit inside
     * the footprint with no tank corner in it. The corner arrays are paired by index.
     */
    protected boolean hitsWall(Tank unit, float delta) {
        Point2D corners[] = Collision.projectedCorners(unit, delta);
        Point2D center = Collision.projectedCenter(unit, delta);
        Point2D center2 = Collision.groundCenter(unit);
        Point2D corners2[] = Collision.groundCorners(unit);
        Vector<Prop> walls = getWorld().getProps();

        for (Prop wall: walls) {
            Point2D pts[] = Collision.rotatedBoxCorners(wall, wall.getPosX(), wall.getPosZ());

            if (GeometryUtils.segmentIntersectsPolygon(center2, center, pts)) {
                return true;
            }

            if (GeometryUtils.isPointInPolygon(center, pts)) {
                return true;
            }

            for (int i = 0; i < corners.length; ++i) {
                if (GeometryUtils.segmentIntersectsPolygon(corners2[i], corners[i], pts)) {
                    return true;
                }

                if (GeometryUtils.isPointInPolygon(corners[i], pts)) {
                    return true;
                }
            }

            for (int i = 0; i < pts.length; ++i) {
                if (GeometryUtils.isPointInPolygon(pts[i], corners))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Blocks tanks against barriers the same way findTankWallContacts does against walls.
     */
    protected Vector<Vector2D> findTankBarrierContacts(float delta) {
        Vector<Vector2D> hits = new Vector<>();

        /*
         * 坦克碰撞目标
         */

        Vector<Tank> tanks = new Vector<>();

        tanks.addAll(world.getTanks());

        for (Tank tank: tanks) {
            if ( tank.isAlive() && tank.isMoving() ) {
                boolean hit = hitsWoodenBarrier(tank, delta);

                if ( hit ) {
                    Vector2D item = new Vector2D(tank.predictX(delta), tank.predictZ(delta));

                    item.itemA = tank;

                    hits.add(item);
                }
            }
        }

        return hits;
    }

    /**
     * Main play loop. It steps with a fixed 0.05 s delta regardless of real elapsed time, so a
     * slow frame slows the game rather than taking a larger step. After each step the camera
     * follows the player and the view refreshes. While steps keep changing something and neither
     * side is finished, it reposts for as long as actionType is still MOVING. A step with no
     * change ends the loop.
     */
    protected synchronized void handleMove(ActionState stateCmd, CommandQueueThread messageQueue) {
        final long cur = System.currentTimeMillis();

        stateCmd.lastTime = cur;

        float delta = 0.05f;
        boolean res = updateAnimations(delta);

        followPlayer();
        notifyCallback();

        if ( res ) {
            if ( !areEnemiesDestroyed() && !isPlayerDestroyed() ) {
                if ( actionType == ActionType.ACTION_MOVING ) {
                    long t = 50 - (System.currentTimeMillis() - cur);

                    if (t > 0) {
                        try {
                            Thread.sleep(t);
                        } catch (InterruptedException ex) {
                        }
                    }

                    this.messageQueue.post(WorkType.kMsgMove.ordinal(), stateCmd, false);
                }

                return;
            }

            // A finished side hands over to the follow-up loop. startFollowUp sets actionType
            // itself, which ends this loop on the same payload.
            startFollowUp();

            return;
        }

        if ( actionType == ActionType.ACTION_MOVING ) {
            actionType = ActionType.ACTION_NONE;
        }
    }

    /**
     * Runs the same four tests as hitsWall against each standing barrier's rotated bar shape.
     */
    protected boolean hitsWoodenBarrier(Tank unit, float delta) {
        Point2D corners[] = Collision.projectedCorners(unit, delta);
        Point2D center = Collision.projectedCenter(unit, delta);
        Point2D center2 = Collision.groundCenter(unit);
        Point2D corners2[] = Collision.groundCorners(unit);
        Vector<WoodenBarrier> barrs = getWorld().getWoodenBarriers();

        for (WoodenBarrier barr: barrs) {
            if ( barr.isDestroyed() )
                continue;

            Point2D pts[] = Collision.rotatedBarCorners(barr, barr.getPosX(), barr.getPosZ());

            if (GeometryUtils.segmentIntersectsPolygon(center2, center, pts)) {
                return true;
            }

            if (GeometryUtils.isPointInPolygon(center, pts)) {
                return true;
            }

            for (int i = 0; i < corners.length; ++i) {
                if (GeometryUtils.segmentIntersectsPolygon(corners2[i], corners[i], pts)) {
                    return true;
                }

                if (GeometryUtils.isPointInPolygon(corners[i], pts)) {
                    return true;
                }
            }

            for (int i = 0; i < pts.length; ++i) {
                if (GeometryUtils.isPointInPolygon(pts[i], corners))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A one-off view refresh; it neither steps the world nor reposts.
     */
    protected synchronized void handleRender(ActionState stateCmd, CommandQueueThread messageQueue) {
        notifyCallback();
    }

    /**
     * Adds the aircraft's shots to the world and plays a shot sound, whatever the current loop.
     */
    public void fireBullets(Aircraft aircraft) {
        Vector<Projectile> projectiles = aircraft.fire();

        SoundManager.getInstance().playShotSound();
        world.addProjectiles(projectiles);
    }

    /**
     * Keeps refreshing at the 50 ms pace until duration seconds have passed since startTime, then
     * sets NONE. The world is not stepped, so everything stays still while the message is shown.
     */
    protected synchronized void handleShowMessage(ActionState stateCmd, CommandQueueThread messageQueue) {
        long cur = System.currentTimeMillis();
        float rtime = (float)(cur - stateCmd.startTime) / 1000.0f;

        stateCmd.lastTime = cur;

        if ( rtime < stateCmd.duration ) {
            notifyCallback();

            long tu = 50 - (System.currentTimeMillis() - cur);

            if ( tu > 0 ) {
                try {
                    Thread.sleep(tu);
                }
                catch (InterruptedException e) {
                }
            }

            this.messageQueue.post(WorkType.kMsgShowMessage.ordinal(), stateCmd, false);
        }
        else {
            actionType = ActionType.ACTION_NONE;
        }
    }

    /**
     * Sets every tank driving forward and starts the moving loop. If another loop is running,
     * startMoving ignores the call, but the tanks are still set driving and the loop sound still
     * plays.
     */
    public synchronized void restart() {
        for (Tank u: world.getTanks() ) {
            u.driveForward();
        }

        startMoving();

        SoundManager.getInstance().playLoop();
    }

    /**
     * Each update is called before the results are combined, so all four run every frame. Putting
     * the calls directly inside || would skip the later ones once an earlier one returned true.
     */
    protected synchronized boolean updateDynamics(float delta) {
        boolean s1 = updateSmoke(delta);
        boolean s2 = updateTankDebris(delta);
        boolean s3 = updateParticles(delta);
        boolean s4 = updatePolygonDebris(delta);

        return s1 || s2 || s3 || s4;
    }

    /**
     * Leaves polygon debris and plays an explosion. Marking the craft destroyed is left to the
     * caller.
     */
    protected void onAircraftDestroyed(Aircraft aircraft) {
        world.addPolygonDebris( aircraft.createDebris() );

        SoundManager.getInstance().playExplosionSound();
    }

    /**
     * Decay items are not given delta. Each live one runs updateDamage and destroyed ones are
     * removed, and the result is true while any remain.
     */
    protected synchronized boolean updateSmoke(float delta) {
        Vector<DecayItem> removes = new Vector<>();
        Vector<DecayItem> smokes = new Vector<>();

        smokes.addAll(world.getDecayItems());

        for (DecayItem smoke: smokes) {
            if ( smoke.isDestroyed() ) {
                removes.add(smoke);
            }
            else {
                smoke.updateDamage();
            }
        }

        world.removeDecayItems(removes);

        return world.getDecayItems().size() > 0;
    }

    /**
     * Adds one fragment per call, so each projectile that hits a base adds another.
     */
    protected void onBaseDestroyed(ShellItem item) {
        world.addFragment( item.spawnFragment() );
    }

    /**
     * Removes destroyed fragments and steps the rest; the result is true while any remain.
     */
    protected synchronized boolean updateParticles(float delta) {
        Vector<ShellFragment> removes = new Vector<>();
        Vector<ShellFragment> frags = new Vector<>();

        frags.addAll(world.getFragments());

        for (ShellFragment frag: frags) {
            if ( frag.isDestroyed() ) {
                removes.add(frag);
            }
            else {
                frag.update(delta);
            }
        }

        world.removeFragments(removes);

        return world.getFragments().size() > 0;
    }

    /**
     * Marks a destroyed emitter with a decay item at its position plus a debris burst.
     */
    protected void spawnLaserExplosion(DebrisEmitter target) {
        DecayItem item = new DecayItem();

        item.setPosX(target.getPosX());
        item.setPosY(target.getPosY());
        item.setPosZ(target.getPosZ());

        world.addDecayItem(item);
        world.addPolygonDebris( target.createDebrisBurst() );

        SoundManager.getInstance().playHitSound();
    }

    /**
     * The removal call is skipped when no piece died this frame.
     */
    protected synchronized boolean updatePolygonDebris(float delta) {
        Vector<PolygonDebris> removes = new Vector<>();
        Vector<PolygonDebris> piece = new Vector<>();

        piece.addAll(world.getPolygonDebris());

        for (PolygonDebris chip: piece) {
            if ( chip.isDestroyed() ) {
                removes.add(chip);
            }
            else {
                chip.update(delta);
            }
        }

        if ( removes.size() > 0 ) {
            world.removePolygonDebris(removes);
        }

        return world.getPolygonDebris().size() > 0;
    }

    /**
     * Leaves a decay item at the projectile's current position, which for a ground hit is the
     * clipped impact point.
     */
    protected void spawnHitEffect(Projectile2 projectile) {
        DecayItem item = new DecayItem();

        item.setPosX(projectile.getPosX());
        item.setPosY(projectile.getPosY());
        item.setPosZ(projectile.getPosZ());

        world.addDecayItem(item);

        SoundManager.getInstance().playHitSound();
    }

    protected synchronized boolean updateTankDebris(float delta) {
        Vector<TankDebris> removes = new Vector<>();
        Vector<TankDebris> wrecks = new Vector<>();

        wrecks.addAll(world.getTankDebris());

        for (TankDebris wreck: wrecks) {
            if ( wreck.isDestroyed() ) {
                removes.add(wreck);
            }
            else {
                wreck.update(delta);
            }
        }

        world.removeTankDebris(removes);

        return world.getTankDebris().size() > 0;
    }

    /**
     * Leaves tank debris and plays an explosion. Marking the tank destroyed is left to the caller.
     */
    protected void onGroundUnitDestroyed(Tank enemy) {
        world.addTankDebris( enemy.createDebris() );

        SoundManager.getInstance().playExplosionSound();
    }

    /**
     * Opens a round by dropping the player's bombs and then starting the moving loop.
     */
    public void startRound() {
        launchBombs(world.getAircraft() );
        startMoving();
    }

    protected void onWoodenBarrierDestroyed(WoodenBarrier entity) {
        world.addPolygonDebris( entity.createDebris() );

        SoundManager.getInstance().playHitSound();
    }

    /**
     * Bombs go in through addProjectilesCapped, while tank shells use addProjectile and aircraft
     * shots use addProjectiles.
     */
    public void launchBombs(Aircraft aircraft) {
        Vector<Projectile2> projectiles = aircraft.createBombs();

        SoundManager.getInstance().playLaunchSound();
        SoundManager.getInstance().playShotSound();

        world.addProjectilesCapped(projectiles);
    }

    /**
     * Starts the 2-second post-round loop on the shared payload without checking the current
     * action, so it replaces whichever loop was running. It also clears all runners, so tanks and
     * enemy aircraft have no behaviour until setupWorld rebuilds them.
     */
    public synchronized void startFollowUp() {
        stateTimer.startTime = System.currentTimeMillis();
        stateTimer.lastTime  = stateTimer.startTime;
        actionType  = ActionType.ACTION_FOLLOWUP;
        stateTimer.duration  = 2.0f;

        clearAnimations();

        messageQueue.post(WorkType.kMsgFollowUp.ordinal(), stateTimer, false);
    }

    /**
     * Adds one shell from the tank with launch and shot sounds.
     */
    public void fireFromUnit(Tank enemy) {
        Projectile2 projectile = enemy.fireShell();

        SoundManager.getInstance().playLaunchSound();
        SoundManager.getInstance().playShotSound();

        world.addProjectile(projectile);
    }

    /**
     * Starts only from NONE or ENTER. Any other action is left running, so a second chain of posts
     * on the same payload is never started alongside it.
     */
    public synchronized void startMoving() {
        if ( actionType == ActionType.ACTION_NONE || actionType ==  ActionType.ACTION_ENTER) {
            stateTimer.startTime = System.currentTimeMillis();
            stateTimer.lastTime  = stateTimer.startTime;
            actionType  = ActionType.ACTION_MOVING;

            messageQueue.post(WorkType.kMsgMove.ordinal(), stateTimer, false);
        }
    }

    /*
     * 更新发射器，总返回true，不能用于flag操作。
     */
    protected boolean updateLasers(float delta) {
        // Each live emitter may add one beam per frame. Because this runs after updateBullets, a
        // new beam is first advanced and clipped in the next frame.
        Vector<DebrisEmitter> entities = world.getDebrisEmitters();

        for (DebrisEmitter ent: entities) {
            if ( ent.isDestroyed() ) {
                continue;
            }

            AttachedItem beam = ent.emit(world, delta);

            if ( null != beam ) {
                world.addAttachedItem(beam);
            }
        }

        return true;
    }

    /**
     * The input goes straight to the player aircraft, whatever the current action.
     */
    public void pitchDown() {
        if ( actionType ==  ActionType.ACTION_NONE )
        {

        }

        world.getAircraft().pitchDown();
    }

    public ItemManager getWorld() {
        return world;
    }

    public void turnLeft() {
        Aircraft player = world.getAircraft();

        if ( actionType ==  ActionType.ACTION_NONE )
        {

        }

        player.turnLeft();
    }

    /**
     * Finds by bisection how far the segment can reach before hitting a live wall; low is a length
     * known to be clear and hi a length known to hit or the starting length. Starting at 10 with a
     * wall at 6, the lengths tested are 10, 5, 7.5, 6.25 and 5.625, and the search returns 5.9375.
     * With no wall hit, the first pass sets low to 10 and the search returns 10 at once.
     */
    protected float clipSweepToWalls(float[] m, float x, float y, float z, float offset) {
        Vector<Prop> walls = new Vector<>();
        walls.addAll( getWorld().getProps() );

        float low = 0;
        float hi = 0 + offset;

        do {
            Ray ray = Collision.segmentFromMatrix(m, x, y, z, offset);
            Vector<Prop> safe = new Vector<>();

            for (Prop item: walls) {
                if ( item.isDestroyed() ) {
                    continue;
                }

                if ( !Collision.intersectsBox(ray, item) )
                {
                    safe.add(item);
                }
            }

            // When some wall is hit, only the hit walls are kept for later passes and the upper
            // bound drops to this length; otherwise the lower bound rises to it.
            if (safe.size() < walls.size()) {
               walls.removeAll(safe);
               hi = offset;
            }
            else {
                low = offset;
            }

            offset = (hi + low) / 2;
        }
        while ( (hi - low) > 1 );

        // The result is the final midpoint, which may not itself have been tested.
        return offset;
    }

    public void turnRight() {
        Aircraft player = world.getAircraft();

        if ( actionType ==  ActionType.ACTION_NONE )
        {

        }

        player.turnRight();
    }

    /**
     * Runs the same bisection as clipSweepToWalls over the barriers that were standing at the
     * start.
     */
    protected float clipSweepToBarriers(float[] m, float x, float y, float z, float offset) {
        Vector<WoodenBarrier> entities = new Vector<>();

        for (WoodenBarrier ent: world.getWoodenBarriers() ) {
            if ( !ent.isDestroyed() )
                entities.add(ent);
        }

        float low = 0;
        float hi = 0 + offset;

        do {
            Ray ray = Collision.segmentFromMatrix(m, x, y, z, offset);
            Vector<WoodenBarrier> safe = new Vector<>();

            for (WoodenBarrier item: entities) {
                if ( !Collision.intersectsBar(ray, item) )
                {
                    safe.add(item);
                }
            }

            if (safe.size() < entities.size()) {
               entities.removeAll(safe);
               hi = offset;
            }
            else {
                low = offset;
            }

            offset = (hi + low) / 2;
        }
        while ( (hi - low) > 1 );

        return offset;
    }

    public void pitchUp() {
        if ( actionType ==  ActionType.ACTION_NONE )
        {

        }

        world.getAircraft().pitchUp();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Clips barriers first, using the beam's elapsed value as the full length, then clips walls
     * within that limit. The beam therefore ends near the closest obstacle, to within about one
     * unit.
     */
    protected void updateBulletPosition(AttachedItem item) {
        float[] m = Collision.transformMatrix(item.getPosX(), item.getPosY(), item.getPosZ(), item.getHeading(), item.getPitch(), item.getRoll());

        float limit = clipSweepToBarriers(m, item.getPosX(), item.getPosY(), item.getPosZ(), item.getElapsed());
        float offset = clipSweepToWalls(m, item.getPosX(), item.getPosY(), item.getPosZ(), limit);

        item.setOffset(offset);
    }

    /**
     * Acts on enemy aircraft only. A craft whose forward ray reaches a wall's box, widened by 4,
     * starts steering, and this also applies to destroyed craft. After that, each live craft that
     * is not steering starts steering when willCollideSoon finds it meeting a later live craft.
     * Only the first craft of the pair is changed.
     */
    protected void resolveAircraftCollisions() {
        Vector<Aircraft> entities = world.getAircrafts();

        for (Aircraft entA: entities) {
            for (Prop wall: world.getProps()) {
                if (isNearWall(entA, wall, 30.0f)) {
                    entA.startSteering();

                    break;
                }
            }
        }

        // The bound of size() - 1 leaves out the last craft, which has no later partner.
        for(int i = 0; i < entities.size() - 1; ++i) {
            Aircraft entA = entities.elementAt(i);

            if ( entA.isDestroyed()) {
                continue;
            }

            if ( entA.isSteering() ) {
                continue;
            }

            for (int j = i + 1; j < entities.size(); ++j) {
                Aircraft entB = entities.elementAt(j);

                if ( entB.isDestroyed() ) {
                    continue;
                }

                if (willCollideSoon(entA, entB, 30.0f)) {
                    entA.startSteering();

                    break;
                }
            }
        }
    }

    /**
     * Places the camera behind the player craft along its heading in the ground plane, raised by a
     * fifth of the distance. With distance 50 and heading 0, it sits 50 units back on x and 10
     * units above.
     */
    protected void followPlayer() {
        Aircraft craft = world.getAircraft();
        final double heading = craft.getHeading();
        Player  player  = world.getPlayer();

        player.setTarget(craft);
        player.setPosition(craft.getPosX() - (float)Math.cos(heading) * player.getDistance(),
                craft.getPosY() + player.getDistance() / 5,
                craft.getPosZ() - (float)Math.sin(heading) * player.getDistance());
    }

    /**
     * The player goes first, then the enemies. The index is advanced before each call, so
     * resolveCollisions compares a craft only with those after it and each pair is handled once.
     */
    protected void resolveAircraftHits() {
        Vector<Aircraft> entities = new Vector<>();

        entities.add(world.getAircraft());
        entities.addAll(world.getAircrafts());

        int i = 0;

        while ( i < entities.size() )
        {
            Aircraft entA = entities.elementAt(i++);

            resolveCollisions(entA, entities, i);
        }
    }

    /**
     * Steps both craft forward together using their velocities times 0.02. With radius 30, iters
     * is about 375 steps, which is 7.5 units of time. The result is false as soon as the squared
     * distance grows past its previous value (starting from radius squared), so the pair must
     * close on every step. It is true once they come within 4 units of each other.
     */
    protected boolean willCollideSoon(Aircraft entA, Aircraft entB, float radius)
    {
        float scale = 0.02f;  // 50fps对应的步长

        float posAx = entA.getPosX(), posAy = entA.getPosY(), posAz = entA.getPosZ();
        float posBx = entB.getPosX(), posBy = entB.getPosY(), posBz = entB.getPosZ();
        float velAx = scale * entA.getVelocityX(), velAy = scale * entA.getVelocityY(), velAz = scale * entA.getVelocityZ();
        float velBx = scale * entB.getVelocityX(), velBy = scale * entB.getVelocityY(), velBz = scale * entB.getVelocityZ();

        float d = 4.0f;

        int   iters = (int)(radius / d / scale);    // 检测次数
        double minSq = radius * radius;

        for (int i = 0; i < iters; ++i) {
            posAx += velAx; posAy += velAy; posAz += velAz;
            posBx += velBx; posBy += velBy; posBz += velBz;

            float dx = posAx - posBx;
            float dy = posAy - posBy;
            float dz = posAz - posBz;
            double dis = dx * dx + dy * dy + dz * dz;

            if ( dis > minSq) {
                return false;
            }

            if ( dis < 16.0 ) { // 4.0 * 4.0
                return true;
            }

            minSq = dis;
        }

        return false;
    }

    /**
     * Settles entA's fate from its hull box. Touching the ground, or a wall hull, destroys the
     * craft even when it has a cover. A wall is tested only when some corner lies below that
     * wall's length, which serves as its height. At most one collision is handled per call.
     */
    protected void resolveCollisions(Aircraft entA, Vector<Aircraft> entities, int i) {
        if ( entA.isDestroyed() ) {
            return;
        }

        Vector3[] corners = Collision.hullCorners(entA.getPosX(), entA.getPosY(), entA.getPosZ(), entA.getHeading(), entA.getPitch(), entA.getRoll());
        Triangle[] items = Collision.boxTriangles(corners);
        Ray[] edges = Collision.boxEdges(corners);
        BasicItem.Reason reason;

        /*
         * 地面相撞检测
         */
        if ( hitsGround(corners) ) {
            reason = BasicItem.Reason.HIT_GROUND;
        }
        else {
            boolean hit = false;

            for (Prop wall : world.getProps()) {
                // A craft entirely above a wall's length is never tested against that wall's box.
                if (isBelowHeight(corners, wall.getLength())) {
                    Vector3[] pts = Collision.boxCornersOf(wall);
                    Ray[] sharedEdges = Collision.boxEdges(pts);
                    Triangle[] sharedItems = Collision.boxTriangles(pts);

                    if (collidesAny(edges, sharedItems) || collidesAny(sharedEdges, items)) {
                        hit = true;

                        break;
                    }
                }
            }

            if (hit) {
                reason = BasicItem.Reason.HIT_WALL;
            }
            else {
                /*
                 * 坦克相撞检测
                 */
                boolean returnOut = false;

                // Tank contact is tested only when some hull corner is below 2.5 units. A hit
                // always destroys the tank; the craft is destroyed only if it has no cover.
                if ( isBelowHeight(corners, 2.5f) ) {
                    for (Tank unit: world.getTanks() ) {
                        if (unit.isDestroyed()) {
                            continue;
                        }

                        Vector3[] sharedCorners = Collision.bodyCorners(unit.getPosX(), unit.getPosY(), unit.getPosZ(), unit.getHeading());
                        Ray[] sharedEdges = Collision.boxEdges(sharedCorners);

                        if (collidesAny(edges, Collision.boxTriangles(sharedCorners))) {
                            unit.destroy(BasicItem.Reason.HIT_CRAFT);
                            onGroundUnitDestroyed(unit);

                            if ( entA.getCover() == null) {
                                entA.destroy(BasicItem.Reason.HIT_TANK);
                                onAircraftDestroyed(entA);
                            }

                            returnOut = true;

                            break;
                        }

                        if (collidesAny(sharedEdges, items)) {
                            unit.destroy(BasicItem.Reason.HIT_CRAFT);
                            onGroundUnitDestroyed(unit);

                            if ( entA.getCover() == null) {
                                entA.destroy(BasicItem.Reason.HIT_TANK);
                                onAircraftDestroyed(entA);
                            }

                            returnOut = true;

                            break;
                        }
                    }
                }

                if ( returnOut )
                    return;

                // Starting at i, the index after entA, skips pairs that were already handled when
                // the earlier craft was entA.
                for (int j = i; j < entities.size(); ++j) {
                    Aircraft otherCraft = entities.elementAt(j);

                    if ( otherCraft.isDestroyed() ) {
                        continue;
                    }

                    Vector3[] sharedCorners = Collision.hullCorners(otherCraft.getPosX(), otherCraft.getPosY(), otherCraft.getPosZ(), otherCraft.getHeading(), otherCraft.getPitch(), otherCraft.getRoll());
                    Ray[] sharedEdges = Collision.boxEdges(sharedCorners);

                    if (collidesAny(edges, Collision.boxTriangles(sharedCorners))) {
                        // When two hostile craft collide, only one of them is destroyed: entA if
                        // its edges hit the other hull, otherCraft if the other's edges hit entA.
                        // Other pairings destroy every craft involved that has no cover.
                        if ( entA.isHostile() && otherCraft.isHostile() ) {
                            entA.destroy(BasicItem.Reason.HIT_CRAFT);

                            onAircraftDestroyed(entA);
                        }
                        else {
                            if ( entA.getCover() == null) {
                                entA.destroy(BasicItem.Reason.HIT_CRAFT);
                                onAircraftDestroyed(entA);
                            }

                            if ( otherCraft.getCover() == null) {
                                otherCraft.destroy(BasicItem.Reason.HIT_CRAFT);
                                onAircraftDestroyed(otherCraft);
                            }
                        }

                        break;
                    }

                    if (collidesAny(sharedEdges, items)) {
                        if ( entA.isHostile() && otherCraft.isHostile() ) {
                            otherCraft.destroy(BasicItem.Reason.HIT_CRAFT);

                            onAircraftDestroyed(otherCraft);
                        }
                        else {
                            if ( entA.getCover() == null) {
                                entA.destroy(BasicItem.Reason.HIT_CRAFT);
                                onAircraftDestroyed(entA);
                            }

                            if ( otherCraft.getCover() == null) {
                                otherCraft.destroy(BasicItem.Reason.HIT_CRAFT);
                                onAircraftDestroyed(otherCraft);
                            }
                        }

                        break;
                    }
                }

                // This return skips the destroy below, which is reached only by ground and wall
                // hits.
                return;
            }
        }

        entA.destroy(reason);
        onAircraftDestroyed(entA);
    }

    /**
     * Builds a ray from the craft's position along its velocity scaled by radius / 4 (7.5 for a
     * radius of 30) and tests it against the wall's box corners widened by 4.
     */
    protected boolean isNearWall(Aircraft craft, Prop wall, float radius) {
        float divider = radius / 4.0f;
        Ray   front;
        float posAx = craft.getPosX(), posAy = craft.getPosY(), posAz = craft.getPosZ();
        float posBx = posAx + divider * craft.getVelocityX(), posBy = posAy + divider * craft.getVelocityY(), posBz = posAz + divider * craft.getVelocityZ();

        front = new Ray(new Vector3(posAx, posAy, posAz), new Vector3(posBx, posBy, posBz));

        Ray[]         edges = {front};
        Vector3[]  corners = Collision.expandedBoxCorners(wall, 4);
        Triangle[] items = Collision.boxTriangles(corners);

        return (collidesAny(edges, items));
    }
}
