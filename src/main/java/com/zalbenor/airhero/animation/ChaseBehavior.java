/*
 * Drives a tank each update through three branches, chosen by horizontal distance to the target
 * and by the chasing flag. Beyond range it wanders to random waypoints and clears the flag. Within
 * range but not chasing, it wanders and sets the flag once the target is within 30° of the turret
 * and the x–z line to it misses every prop and every intact barrier. While chasing, it picks
 * waypoints toward the target, or away from it inside closeRange, tunes the barrel elevation,
 * turns the turret and fires at most every 5 s. One waypoint is shared by all branches and kept
 * until it expires.
 */
package com.zalbenor.airhero.animation;

import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Point2D;
import com.zalbenor.airhero.geometry.Span;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.WoodenBarrier;

import java.util.Random;
import java.util.Vector;

/**
 * 坦克追逐行为类，实现坦克的自主追击逻辑
 * 坦克会根据与目标的距离在游荡和追击模式间切换
 * 只有当目标在炮塔视角内且视线未被道具和障碍物遮挡时才进入追击模式
 */
public class ChaseBehavior implements Motion {
    /**
     * A single generator, seeded from the clock when the class loads, is shared by every instance,
     * so all tanks draw from one random sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * 当前的游荡路径点
     */
    private Waypoint wanderPoint = null;
    /**
     * 半径，用于计算游荡路径点与坦克的距离
     */
    private float radius;
    /**
     * 追击目标的引用
     */
    private BasicItem target;
    /**
     * 近距离阈值，小于该距离时坦克朝远离目标的方向选取路径点
     */
    private float closeRange;
    /**
     * 路径点的生存时间
     */
    private float wanderLife;
    /**
     * 开始追击的最远距离
     */
    private float range;
    /**
     * 坦克的最大转向角度限制（弧度）
     */
    private double maxTurn;
    /**
     * 游戏引擎的引用，用于执行开火等操作
     */
    private BlockEngine engine = null;
    /**
     * 上次开火的时间，用于控制开火频率
     */
    private long lastReportTime = -1;
    /**
     * 是否处于追击模式（false为游荡状态，true为追击状态）
     */
    private boolean chasing = false;

    /**
     * 构造一个追逐行为实例，用于控制坦克在游戏中的移动和战斗行为。
     *
     * @param target            追击的目标
     * @param closeRange        近距离阈值，小于该距离时坦克朝远离目标的方向移动
     * @param range             坦克主动追击的最大距离
     * @param radius            坦克在游荡时选取路径点的距离
     * @param wanderLife        每个游荡路径点的最大存活时间
     * @param maxTurn           坦克允许的最大转向角度限制（弧度）
     * @param engine            游戏引擎实例，用于执行开火等战斗操作
     */
    public ChaseBehavior(BasicItem target, float closeRange, float range, float radius, float wanderLife, float maxTurn, BlockEngine engine) {
        // Values are stored as given. range, closeRange and radius are compared with horizontal
        // x–z distances, and wanderLife is compared with the summed deltaTime passed to update.
        this.target = target;
        this.closeRange = closeRange;
        this.range = range;
        this.radius = radius;
        this.wanderLife = wanderLife;
        this.maxTurn = maxTurn;
        this.engine = engine;
    }

    /**
     * 判断指定的坦克与目标之间是否有直线视线（视线不受障碍物遮挡）
     * <p>
     * 该方法通过计算两物体之间的连线是否与场景中的道具和障碍物相交来判断视线是否畅通。
     *
     * @param t        视线的起点物体（坦克）
     * @param target   视线的目标物体
     * @param props    场景中需要考虑的所有道具
     * @param barriers 场景中需要考虑的所有障碍物
     * @return true  视线畅通
     * false 视线被遮挡
     */
    private boolean isPathClear(Tank t, BasicItem target, Vector<Prop> props, Vector<WoodenBarrier> barriers) {
        // 将坦克和目标的位置转换为Point2D对象，用于几何计算
        Point2D tankPos = new Point2D(t.getPosX(), t.getPosZ()); // x,z map to x,y in 2D
        // Both points are projected onto the x–z plane, so height never affects the test: a target
        // high above a prop still counts as hidden if its ground line crosses the prop.
        Point2D targetPos = new Point2D(target.getPosX(), target.getPosZ());

        // 检查视线是否与任何道具相交
        for (Prop prop : props) {
            // 获取道具在平面上的角点，用于几何相交检测
            Point2D[] propCorners = getBlockCorners(prop, prop.getPosX(), prop.getPosZ());
            // Every prop is tested whether destroyed or not, and the first hit returns false;
            // empty prop and barrier lists make the line clear. Corners are the half-width and
            // half-height offsets rotated by the prop's heading, listed in perimeter order.
            // Example: at heading 0, a prop of width 4 and height 2 at (0, 0) gives (2, −1), (2,
            // 1), (−2, 1), (−2, −1).
            if (GeometryUtils.segmentIntersectsPolygon(tankPos, targetPos, propCorners)) {
                return false; // 视线被遮挡
            }
        }

        // 检查视线是否与任何障碍物相交
        for (WoodenBarrier barrier : barriers) {
            // 已被摧毁的障碍物不参与检测
            if (barrier.isDestroyed()) {
                continue;
            }
            // 获取障碍物在平面上的角点，用于几何相交检测
            Point2D[] obstacleCorners = getObstacleCorners(barrier, barrier.getPosX(), barrier.getPosZ());
            // Barrier corners use half the depth along both axes, so each barrier is tested as a
            // square with side equal to its depth, rotated by its heading.
            if (GeometryUtils.segmentIntersectsPolygon(tankPos, targetPos, obstacleCorners)) {
                return false; // 视线被遮挡
            }
        }

        // 视线没有被任何物体遮挡
        return true;
    }

    /**
     * 获取方块道具的四个角顶点坐标
     * @param prop 道具对象
     * @param posX X坐标
     * @param posZ Z坐标
     * @return 四个角顶点坐标数组
     */
    private Point2D[] getBlockCorners(Prop prop, float posX, float posZ) {
        // 计算按朝向旋转后的矩形的四个角点
        return new Point2D[]{
                new Point2D((float)(posX + (prop.getWidth() / 2) * Math.cos(prop.getHeading()) + (prop.getHeight() / 2) * Math.sin(prop.getHeading())),
                        (float)(posZ + (prop.getWidth() / 2) * Math.sin(prop.getHeading()) - (prop.getHeight() / 2) * Math.cos(prop.getHeading()))),
                new Point2D((float)(posX + (prop.getWidth() / 2) * Math.cos(prop.getHeading()) - (prop.getHeight() / 2) * Math.sin(prop.getHeading())),
                        (float)(posZ + (prop.getWidth() / 2) * Math.sin(prop.getHeading()) + (prop.getHeight() / 2) * Math.cos(prop.getHeading()))),
                new Point2D((float)(posX - (prop.getWidth() / 2) * Math.cos(prop.getHeading()) - (prop.getHeight() / 2) * Math.sin(prop.getHeading())),
                        (float)(posZ - (prop.getWidth() / 2) * Math.sin(prop.getHeading()) + (prop.getHeight() / 2) * Math.cos(prop.getHeading()))),
                new Point2D((float)(posX - (prop.getWidth() / 2) * Math.cos(prop.getHeading()) + (prop.getHeight() / 2) * Math.sin(prop.getHeading())),
                        (float)(posZ - (prop.getWidth() / 2) * Math.sin(prop.getHeading()) - (prop.getHeight() / 2) * Math.cos(prop.getHeading())))
        };
    }

    /**
     * 获取木制障碍物的四个角顶点坐标
     * @param obstacle 障碍物对象
     * @param posX X坐标
     * @param posZ Z坐标
     * @return 四个角顶点坐标数组
     */
    private Point2D[] getObstacleCorners(WoodenBarrier obstacle, float posX, float posZ) {
        // 计算按朝向旋转后的正方形的四个角点
        return new Point2D[]{
                new Point2D((float)(posX + (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading()) + (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading())),
                        (float)(posZ + (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading()) - (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading()))),
                new Point2D((float)(posX + (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading()) - (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading())),
                        (float)(posZ + (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading()) + (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading()))),
                new Point2D((float)(posX - (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading()) - (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading())),
                        (float)(posZ - (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading()) + (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading()))),
                new Point2D((float)(posX - (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading()) + (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading())),
                        (float)(posZ - (obstacle.getDepth() / 2) * Math.sin(obstacle.getHeading()) - (obstacle.getDepth() / 2) * Math.cos(obstacle.getHeading())))
        };
    }

    /**
     * 更新坦克的行为逻辑
     * 包括追逐模式的切换、路径点的计算和移动控制
     * 
     * @param deltaTime 自上次更新以来的时间
     * @param item 要更新的游戏项目对象（坦克）
     * @return 物品不是坦克时返回false，否则返回true
     */
    @Override
    public boolean update(float deltaTime, BasicItem item) {
        // 物品已被摧毁时直接返回
        if (item.isDestroyed()) {
            // This check comes before the type test, so a destroyed item returns true even when it
            // is not a tank.
            return true;
        }
        
        if (item instanceof Tank) {
            Tank t = (Tank) item;
            
            // 标志被设置时反转坦克方向，并清除标志
            if (t.isBlocked()) {
                // Clearing the flag right away means one blocked signal yields exactly one
                // reversal rather than one per update.
                t.reverseDirection();
                t.setBlocked(false);
            }
            
            // 计算目标与坦克之间的坐标差
            float deltaX = target.getPosX() - item.getPosX();
            float deltaY = target.getPosY() - item.getPosY();
            float deltaZ = target.getPosZ() - item.getPosZ();
            // 计算水平面上的距离
            double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
            double deltaAlt = deltaY; // Y轴上的差值（高度差）
            // Within range, the chasing flag picks the branch. Once set, it stays set until the
            // target moves beyond range, even if sight is later lost.
            if (distance < range) {
                // 如果距离小于最远追击距离
                if (chasing) {
                    // 追击模式
                    Waypoint wp;
                    if (distance < closeRange) {
                        // 距离过近时，朝远离目标的方向选取路径点
                        if (wanderPoint == null || wanderPoint.isExpired()) {
                            // 在背离目标方向的±60度内随机取角度
                            double direction = Math.atan2(deltaZ, deltaX);
                            // Adding π turns the bearing around so the waypoint lies on the far
                            // side of the tank from the target. The random offset added next is
                            // uniform in [−π/3, π/3).
                            direction += Math.PI;
                            direction += random.nextDouble() * Math.PI * 2 / 3.0 - Math.PI / 3.0;
                            // 在半径附近随机取距离
                            double radius = this.radius;
                            // The distance varies uniformly within ±10% of radius. Example: radius
                            // 10 gives a waypoint distance in [9, 11).
                            radius = radius + (this.radius / 5) * (random.nextDouble() - 0.5);
                            // 计算路径点的坐标
                            wp = new Waypoint((float) (item.getPosX() + Math.cos(direction) * radius),
                                    item.getPosY(),
                                    (float) (item.getPosZ() + radius * Math.sin(direction)), wanderLife);
                            // A new waypoint is drawn only when none exists or the old one has
                            // expired. A point picked while wandering, or before the target moved,
                            // is still followed until its lifetime runs out.
                            wanderPoint = wp;
                        }
                    } else {
                        // 朝目标方向选取路径点
                        if (wanderPoint == null || wanderPoint.isExpired()) {
                            // 在朝向目标方向的±60度内随机取角度
                            double direction = Math.atan2(deltaZ, deltaX);
                            // This is the same draw as the retreat case without the π flip, so the
                            // waypoint lies within 60° of the bearing to the target.
                            direction += random.nextDouble() * Math.PI * 2 / 3.0 - Math.PI / 3.0;
                            // 在半径附近随机取距离
                            double radius = this.radius;
                            radius = radius + (this.radius / 5) * (random.nextDouble() - 0.5);
                            // 计算路径点的坐标
                            wp = new Waypoint((float) (item.getPosX() + Math.cos(direction) * radius),
                                    item.getPosY(),
                                    (float) (item.getPosZ() + radius * Math.sin(direction)), wanderLife);
                            wanderPoint = wp;
                        }
                    }
                    // 调整炮管仰角，使炮弹落点接近目标
                    adjustElevation(t, distance, deltaAlt);
                    // 计算朝向路径点的车身角度
                    double tankd = steerToward(deltaTime, t, wanderPoint);
                    // 计算炮塔转向目标的角度
                    double towerd = turnTowardTarget(deltaTime, t, target);
                    // 设置车身与炮塔的角度
                    t.setPlannedHeading(new Span(tankd, towerd));
                    // The order in this branch is: tune the elevation, steer the body toward the
                    // waypoint, aim the turret (which may set the cannon angle and fire), store
                    // the plan, and only then age the waypoint by deltaTime.
                    wanderPoint.advance(deltaTime);
                } else {
                    // 游荡模式
                    double tankd;
                    // The direction here is uniform over [−π, π), so wandering has no bias toward
                    // or away from the target.
                    if (wanderPoint == null || wanderPoint.isExpired()) {
                        // 随机取一个方向
                        double direction = random.nextDouble() * Math.PI * 2 - Math.PI;
                        // 在半径附近随机取距离
                        double radius = this.radius;
                        radius = radius + (this.radius / 5) * (random.nextDouble() - 0.5);
                        // 计算路径点的坐标
                        wanderPoint = new Waypoint((float) (item.getPosX() + Math.cos(direction) * radius),
                                item.getPosY(),
                                (float) (item.getPosZ() + radius * Math.sin(direction)), wanderLife);
                    }
                    // 计算朝向路径点的车身角度
                    tankd = steerToward(deltaTime, t, wanderPoint);
                    // 计算炮塔的角度
                    double towerd = predictHeading(deltaTime, t, tankd);
                    // 设置车身与炮塔的角度
                    t.setPlannedHeading(new Span(tankd, towerd));
                    // The sight check runs after the plan is stored, so a switch to chasing takes
                    // effect on the next update.
                    wanderPoint.advance(deltaTime);
                    // 检查目标是否在炮塔视角内
                    if (isTargetInSight(t)) {
                        // 检查目标和坦克之间是否有直线视线（视线不受障碍物遮挡）
                        boolean canSee = isPathClear(t, target, engine.getWorld().getProps(), engine.getWorld().getWoodenBarriers());
                        // Both tests must pass: the target is within 30° of the turret direction,
                        // and the x–z line to it is unobstructed.
                        if (canSee) {
                            // 如果能够看到目标，则切换到追击模式
                            chasing = true;
                        }
                    }
                }
            } else {
                // 目标超出追击距离，继续游荡
                double tankd;
                // This branch wanders the same way as the not-chasing branch but never checks
                // sight.
                if (wanderPoint == null || wanderPoint.isExpired()) {
                    // 随机取一个方向
                    double direction = random.nextDouble() * Math.PI * 2 - Math.PI;
                    // 在半径附近随机取距离
                    double radius = this.radius;
                    radius = radius + (this.radius / 5) * (random.nextDouble() - 0.5);
                    // 计算路径点的坐标
                    wanderPoint = new Waypoint((float) (item.getPosX() + Math.cos(direction) * radius),
                            item.getPosY(),
                            (float) (item.getPosZ() + radius * Math.sin(direction)), wanderLife);
                }
                // 计算朝向路径点的车身角度
                tankd = steerToward(deltaTime, t, wanderPoint);
                // 计算炮塔的角度
                double towerd = predictHeading(deltaTime, t, tankd);
                // 设置车身与炮塔的角度
                t.setPlannedHeading(new Span(tankd, towerd));
                // On every update out of range, the waypoint ages and the chasing flag is cleared,
                // so chasing must be earned again through the sight test.
                wanderPoint.advance(deltaTime);
                // 重设追击状态为false，回到游荡模式
                chasing = false;
            }
        } else {
            // 对象不是坦克，返回false
            return false;
        }
        return true;
    }

    /**
     * 计算炮塔转向目标的角度，对准后按间隔开火
     * 
     * @param deltaTime 自上次更新以来的时间
     * @param t 坦克对象
     * @param target 要瞄准的目标
     * @return 炮塔应该指向的角度（弧度）
     */
    protected double turnTowardTarget(float deltaTime, Tank t, BasicItem target) {
        // 炮塔每次最多转动的角度
        float towerMaxTurn = Math.abs(t.getRotationStep());
        // 计算坦克到目标的角度
        double targetTowerd = Math.atan2(target.getPosZ() - t.getPosZ(), target.getPosX() - t.getPosX());
        // 当前车身与炮塔的总角度
        double currTowerd = t.getHeading() + t.getCannonAngle();
        // 计算需要旋转的角度
        double deltaAngle = targetTowerd - currTowerd;
        // 已对准目标，直接返回目标角度并开火
        if (Math.abs(deltaAngle) < 0.000000001) {
            // The turret direction is body heading plus cannon angle. A shot is taken here only
            // when that direction already equals the target bearing to within 1e-9. lastReportTime
            // starts at −1, so the first shot is never held back.
            long time = System.currentTimeMillis();
            // The 5000 ms gap is measured in wall-clock time, independent of the deltaTime passed
            // in.
            if (time - lastReportTime > 5000) {
                // 每5秒最多开火一次
                engine.fireFromUnit(t);
                lastReportTime = time;
            }
            return targetTowerd;
        } else {
            if (deltaAngle > Math.PI) {
                deltaAngle -= 2 * Math.PI;
            } else if (deltaAngle < -Math.PI) {
                deltaAngle += 2 * Math.PI;
            }

            // The step size is the absolute value of the rotation step, so a negative step still
            // turns toward the target.
            if (Math.abs(deltaAngle) < towerMaxTurn) {
                // 如果差距小于最大转向角度限制，直接转到目标角度并开火
                t.setCannonAngle(targetTowerd);
                long time = System.currentTimeMillis();
                if (time - lastReportTime > 5000) {
                    // 每5秒最多开火一次
                    engine.fireFromUnit(t);
                    lastReportTime = time;
                }
                // Returns the absolute bearing to the target, the same quantity as heading plus
                // cannon angle, not an offset from the body.
                return targetTowerd;
            } else {
                // Example: current 0, target 1.0 and step 0.1 return 0.1. The returned value is
                // not wrapped back into [−π, π].
                if (deltaAngle > 0) {
                    // 向目标方向转动一步
                    return currTowerd + towerMaxTurn;
                } else {
                    // 向目标方向转动一步
                    return currTowerd - towerMaxTurn;
                }
            }
        }
    }

    /**
     * 游荡时计算炮塔角度：车身角度加炮塔角度，再加一步转动量，
     * 结果归一化到[-π, π]。
     */
    protected double predictHeading(float deltaTime, Tank tank, double heading) {
        // The heading passed in is the newly planned body heading, so the turret keeps its offset
        // from the body and creeps one rotation step per call. Example: heading 3.0, cannon angle
        // 0.1 and step 0.1 give 3.2, which is wrapped to 3.2 − 2π ≈ −3.08.
        double towerd = heading + tank.getCannonAngle();
        towerd += tank.getRotationStep();
        if (towerd > Math.PI) {
            towerd -= Math.PI * 2;
        } else if (towerd < -Math.PI) {
            towerd += Math.PI * 2;
        }
        return towerd;
    }

    /**
     * 使坦克的车身转向指定的路径点
     * <p>
     * 若目标方向与当前朝向的差值小于最大转向角度，直接朝向目标点；
     * 否则向目标方向转动最大转向角度。
     *
     * @param dt   自上次更新以来的时间
     * @param item 要转向的坦克
     * @param wp   目标路径点
     * @return 更新后的朝向角度（弧度）
     */
    protected double steerToward(float dt, Tank item, Waypoint wp) {
        // 计算坦克到路径点的方向
        double targetTowerd = Math.atan2(wp.getPosY() - item.getPosZ(), wp.getPosX() - item.getPosX());
        // 获取坦克当前的朝向角度
        double currTowerd = item.getHeading();
        // 计算需要旋转的角度
        double deltaAngle = targetTowerd - currTowerd;
        // 如果角度差距极小，直接朝向目标点
        if (Math.abs(deltaAngle) < 1e-9) {
            return targetTowerd;
        } else {
            // The waypoint's getPosY holds its world Z, so this bearing is in the same x–z plane
            // as the heading. Example: heading 3.0 and bearing −3.0 give −6.0, which wraps to
            // about 0.28. With maxTurn 0.2 the method returns 3.2, turning the short way around.
            if (deltaAngle > Math.PI) {
                deltaAngle -= 2*Math.PI;
            } else if (deltaAngle < -Math.PI) {
                deltaAngle += 2*Math.PI;
            }

            // Within maxTurn the body snaps to the exact bearing; otherwise it moves by exactly
            // maxTurn, a fixed amount per call.
            if (Math.abs(deltaAngle) < maxTurn) {
                // 如果差距小于最大转向角度限制，直接朝向目标点
                return targetTowerd;
            } else {
                if (deltaAngle > 0) {
                    // 向目标方向转动一步
                    return currTowerd + maxTurn;
                } else {
                    // 向目标方向转动一步
                    return currTowerd - maxTurn;
                }
            }
        }
    }

    /**
     * 调整炮管仰角，使炮弹在目标距离处的高度接近目标高度
     *
     * @param item 要调整的坦克
     * @param distance 与目标的水平距离
     * @param heightDifference 与目标的高度差
     * @return 总是返回true
     */
    protected boolean adjustElevation(Tank item, double distance, double heightDifference) {
        // 把仰角转换为弧度，并计算炮弹速度的竖直和水平分量
        double radians = item.getElevation();
        // Elevation is held in degrees and converted here, and the shell speed is taken as 20.
        radians = radians * Math.PI / 180.0;
        double vy = 20 * Math.sin(radians);
        double vx = 20 * Math.cos(radians);
        // 炮管向上时
        if (vy > 0) {
            // 求出炮弹飞到目标距离时的高度
            double v = distance / vx;
            // Flight time to the target distance is distance / vx. The height there is the tank's
            // width, used as launch height, plus vy·t − 1.5·t². Example: 30° gives vy = 10 and vx
            // ≈ 17.32; at distance 34.64, t = 2 and the height is width + 20 − 6 = width + 14.
            double currAlt = item.getWidth() + vy * v - 1.5 * v * v;
            // A ±0.5 band around the height difference stops the barrel from stepping on every
            // update, and each call moves it by at most one step. With width 1 and a height
            // difference of 0, the example above lands at 15, so elevation is lowered.
            if (currAlt > heightDifference + 0.5) {
                // 落点过高，降低仰角
                item.lowerElevation();
            } else if (currAlt < heightDifference - 0.5) {
                // 落点过低，抬高仰角
                item.raiseElevation();
            }
        } else {
            // 炮管不向上时抬高仰角
            item.raiseElevation();
        }
        return true;
    }

    /**
     * 判断目标是否在炮塔朝向的视角内
     * 炮塔方向与目标方向的夹角小于30度时返回true，否则返回false
     * @param t 坦克对象
     * @return 目标在视角内返回true，否则返回false
     */
    protected boolean isTargetInSight(Tank t) {
        // 计算目标方向与炮塔方向（车身角度加炮塔角度）之间的差值
        final double SIGHT_ANGLE_RAD = Math.PI / 6; // 30度
        // Uses the absolute turret direction, body heading plus cannon angle, measured in the x–z
        // plane, the same way the aiming code does.
        double focus = Math.atan2(target.getPosZ() - t.getPosZ(), target.getPosX() - t.getPosX()) - (t.getHeading()+t.getCannonAngle());
        if (focus > Math.PI) {
            // 将差值换算到-180度至+180度之间
            focus -= 2 * Math.PI;
        } else if (focus < -Math.PI) {
            // 将差值换算到-180度至+180度之间
            focus += 2 * Math.PI;
        }
        // The comparison is strict, so a target exactly 30° off the turret counts as out of sight.
        return Math.abs(focus) < SIGHT_ANGLE_RAD;
    }
    /**
     * 游荡阶段使用的路径点类
     * 带有生存时间，过期后需要重新选取
     */
    private static class Waypoint {
        /**
         * World X of the point, used by steerToward together with the world Z held in posY.
         */
        private float posX;
        /**
         * 路径点的Z坐标
         */
        private float posY;
        /**
         * 路径点的生存时间
         */
        private float lifetime;
        /**
         * 路径点已存在的时间，用于判断是否过期
         */
        private float elapsed;

        /**
         * 构造一个新的路径点
         * @param ox 路径点X坐标
         * @param oy 路径点高度坐标（未使用）
         * @param oz 路径点Z坐标
         * @param lifetime 路径点的生存时间
         */
        public Waypoint(float ox, float oy, float oz, float lifetime) {
            posX = ox;
            // The height argument is dropped, and the world Z is kept in posY, which steerToward
            // reads as the z coordinate.
            posY = oz;
            // elapsed starts at 0, so the point lasts until the summed deltaTime passed to advance
            // exceeds lifetime.
            this.lifetime = lifetime;
        }

        /**
         * 累加路径点的存在时间
         * @param dt 自上次更新以来的时间
         */
        public void advance(float dt) {
            elapsed += dt;
        }

        /**
         * 获取路径点的X坐标
         * @return 路径点的X坐标
         */
        public float getPosX() {
            return posX;
        }

        /**
         * 获取路径点在平面上的第二个坐标（即世界中的Z坐标）
         * @return 路径点的Z坐标
         */
        public float getPosY() {
            return posY;
        }

        /**
         * 判断路径点是否已过期，即存在时间大于生存时间
         * @return 若路径点存在时间大于生存时间返回true，否则返回false
         */
        public boolean isExpired() {
            // The comparison is strictly greater. With lifetime 0, a point expires after its first
            // advance by a positive dt, and a new one is drawn on the next update.
            return elapsed > lifetime;
        }
    }
}
