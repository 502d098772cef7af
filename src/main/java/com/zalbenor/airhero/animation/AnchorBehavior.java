/*
 * Keeps an aircraft near a fixed anchor point. Each update checks whether the aircraft has left
 * the arena and is outside the host aircraft's view cone. If it has, the aircraft is teleported to
 * the anchor, either at once or, when the anchor itself is in view, only after the anchor leaves
 * view. The locked flag carries that waiting state from one call to the next.
 */
package com.zalbenor.airhero.animation;

import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;

/**
 * 飞机离开场地且不在视野内时，将其放回锚点位置
 */
public class AnchorBehavior implements Motion {
    /**
     * 用于视野判断的飞机
     */
    private Aircraft host;
    /**
     * The anchor coordinates are copied from the anchor aircraft once, in the constructor, so
     * later moves of that aircraft do not change them.
     */
    private float anchorX;
    private float anchorY;
    private float anchorZ;
    private float range;
    private BlockEngine engine;
    /**
     * True while a teleport is put off because the anchor was in view; while it is set, only the
     * anchor visibility test runs.
     */
    private boolean locked = false;

    /**
     * 构造一个飞机的锚定行为
     * <p>
     * 以锚点飞机的当前位置作为锚点，飞机离开场地且不在视野内时会被放回该位置。
     *
     * @param host 用于视野判断的飞机
     * @param anchor 其当前位置作为锚点的飞机
     * @param engine 引擎实例
     * @param range 视野距离
     */
    public AnchorBehavior(Aircraft host,Aircraft anchor,BlockEngine engine, float range) {
        this.host = host;
        this.engine = engine;
        this.range = range;
        anchorX=anchor.getPosX();
        anchorY=anchor.getPosY();
        anchorZ=anchor.getPosZ();
    }
    // 在场地内，或者与锚点处于同一侧时返回true
    private boolean isWithinArena(float x, float y, float z) {
        if (!(x < -engine.getWorld().getViewWidth() / 2) && !(x > engine.getWorld().getViewWidth() / 2)
                && !(z < -engine.getWorld().getViewHeight() / 2) && !(z > engine.getWorld().getViewHeight() / 2)) {
            return true;
        }
        // Outside the half-width by half-height box, a point still counts as inside when its x and
        // z share the anchor's signs, with zero matching either sign. Example: anchor (5, −3) and
        // point (100, −50) give 500 ≥ 0 and 150 ≥ 0, so the result is true.
        return x * anchorX >= 0 && z * anchorZ >= 0;
    }
    private boolean isInSight(float x, float y, float z) {
        float dx = x - host.getPosX();
        float dy = y - host.getPosY();
        float dz = z - host.getPosZ();
        if ((float) Math.sqrt(dy*dy+dx*dx+dz*dz)<range){
            // The heading difference is wrapped into [−π, π] but the pitch difference is not, and
            // both must be under π/4.5 (40°). Example: dx = dz = 10 with heading 0 gives dh = π/4
            // ≈ 0.785, which exceeds 0.698, so the point is not in sight.
            double dh=Math.atan2(dz, dx)-host.getHeading();
            double dp=Math.atan2(dy,Math.sqrt(dx*dx+dz*dz))-host.getPitch();
            while(dh>Math.PI){
                dh=dh-2*Math.PI;
            }
            while(dh<-Math.PI){
                dh=dh+2*Math.PI;
            }
            if(Math.abs(dh)<Math.PI/4.5&&Math.abs(dp)<Math.PI/4.5){
                return true;
            }
        }
        return false;
    }
    /**
     * 来自基类的更新方法
     * 飞机离开场地且不在视野内时，将其放回锚点位置
     * <p>
     * 此方法会被游戏主循环调用
     */
    @Override
    public boolean update(float deltaTime, BasicItem item) {
        if (item instanceof Aircraft) {
            Aircraft aircraft = (Aircraft) item;
            // A destroyed aircraft returns false before any anchor logic runs.
            if (aircraft.isDestroyed()) {
                return false;
            }
            if (locked) {
                // 锚点离开视野后解除锁定，并把飞机放回锚点
                if (!isInSight(anchorX,anchorY,anchorZ)) {
                    locked=false;
                    aircraft.setPosition(anchorX,anchorY,anchorZ);
                }
            } else {
                // 飞机离开场地且不在视野内时，锚点在视野内则等待，否则直接放回锚点
                if (!isWithinArena(aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ())
                        && !isInSight(aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ())) {
                    if( isInSight(anchorX,anchorY,anchorZ)){
                        locked=true;
                    }else {
                        aircraft.setPosition(anchorX,anchorY,anchorZ);
                    }
                }
                // This check sits only in the unlocked branch and triggers on every update while
                // the aircraft's last update time is more than 1000 ms old.
                if(System.currentTimeMillis() - aircraft.getLastUpdateTime() > 1000){
                    engine.launchBombs(aircraft);
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
