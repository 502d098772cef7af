/*
 * Builds world-space shapes for tanks, props, barriers and aircraft, and tests projectiles and
 * tanks against them for collision each step. Ground objects become rotated rectangles in the XZ
 * plane, built from a center, a heading in radians and half-extents. Bullets are tested by their
 * XZ step over delta against those footprints, with one height cut-off on the predicted Y.
 * Aircraft and ray tests instead build an eight-corner box through an android.opengl.Matrix
 * transform, split it into twelve triangles and pass those to GeometryUtils. No state is kept:
 * there are no fields and every method is static, working only on its arguments.
 */
package com.zalbenor.airhero.engine.collision;

import android.opengl.Matrix;

import com.zalbenor.airhero.engine.collision.GeometryUtils.Point2D;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Ray;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Triangle;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Vector2D;
import com.zalbenor.airhero.engine.collision.GeometryUtils.Vector3;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.DebrisEmitter;
import com.zalbenor.airhero.item.Projectile2;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.item.ShellItem;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.WoodenBarrier;

/**
 * All members are static and the class holds no fields, so calls need no setup and can come in any
 * order.
 */
public class Collision {
    /**
     * Places a point on a sphere of fixed radius 8.3 around the center, with elevation lifting it
     * from the horizontal plane and heading turning it about the Y axis, both in radians. Heading
     * 0 and elevation 0 give (centerX + 8.3, centerY, centerZ); elevation PI/2 gives (centerX,
     * centerY + 8.3, centerZ) whatever the heading.
     */
    public static Vector3 spherePoint(double heading, double elevation, float centerX, float centerY, float centerZ) {
        float radius = 8.3f;
        double height = radius * Math.sin(elevation);
        double horizontal = radius * Math.cos(elevation);

        double x = horizontal * Math.cos(heading);
        double z = horizontal * Math.sin(heading);
        return new Vector3(
                (float) x + centerX,
                (float) height + centerY,
                (float) z + centerZ
        );
    }

    /**
     * Uses the tank's own heading but takes the center from the caller, so the footprint can be
     * placed away from the tank's stored position.
     */
    public static Point2D[] cornersAt(Tank t, float centerX, float centerZ) {
        return rotatedCorners(t, t.getHeading(), centerX, centerZ);
    }

    /**
     * The length axis points along (cos heading, sin heading) and the width axis along (sin
     * heading, -cos heading); getLength and getWidth are used whole as half-extents, so the
     * rectangle measures twice each. For heading 0, length 3, width 2 and center (0, 0) the
     * corners are (3, -2), (3, 2), (-3, 2), (-3, -2), listed in order around the rectangle as the
     * polygon tests need.
     */
    public static Point2D[] rotatedCorners(Tank t, double heading, float cx, float cz) {
        double dx1 = t.getLength() * Math.cos(heading);
        double dz1 = t.getWidth() * Math.sin(heading);
        double dx2 = t.getLength() * Math.sin(heading);
        double dz2 = t.getWidth() * Math.cos(heading);

        Point2D[] c = new Point2D[4];
        c[0] = new Point2D((float) (cx + dx1 + dz1), (float) (cz + dx2 - dz2));
        c[1] = new Point2D((float) (cx + dx1 - dz1), (float) (cz + dx2 + dz2));
        c[2] = new Point2D((float) (cx - dx1 - dz1), (float) (cz - dx2 + dz2));
        c[3] = new Point2D((float) (cx - dx1 + dz1), (float) (cz - dx2 - dz2));
        return c;
    }

    /**
     * Same corner layout as rotatedCorners, but half of getWidth runs along the prop's heading and
     * half of getHeight across it, so the footprint is width by height; these match the horizontal
     * extents boxCornersOf gives the 3D box.
     */
    public static Point2D[] rotatedBoxCorners(Prop p, float cx, float cz) {
        double dx1 = p.getWidth() / 2 * Math.cos(p.getHeading());
        double dz1 = p.getHeight() / 2 * Math.sin(p.getHeading());
        double dx2 = p.getWidth() / 2 * Math.sin(p.getHeading());
        double dz2 = p.getHeight() / 2 * Math.cos(p.getHeading());

        Point2D[] c = new Point2D[4];
        c[0] = new Point2D((float) (cx + dx1 + dz1), (float) (cz + dx2 - dz2));
        c[1] = new Point2D((float) (cx + dx1 - dz1), (float) (cz + dx2 + dz2));
        c[2] = new Point2D((float) (cx - dx1 - dz1), (float) (cz - dx2 + dz2));
        c[3] = new Point2D((float) (cx - dx1 + dz1), (float) (cz - dx2 - dz2));
        return c;
    }

    /**
     * Half of getDepth is used on both axes, giving a square footprint of side getDepth turned by
     * the barrier's heading.
     */
    public static Point2D[] rotatedBarCorners(WoodenBarrier b, float cx, float cz) {
        double dx1 = b.getDepth() / 2 * Math.cos(b.getHeading());
        double dz1 = b.getDepth() / 2 * Math.sin(b.getHeading());
        double dx2 = b.getDepth() / 2 * Math.sin(b.getHeading());
        double dz2 = b.getDepth() / 2 * Math.cos(b.getHeading());

        Point2D[] c = new Point2D[4];
        c[0] = new Point2D((float) (cx + dx1 + dz1), (float) (cz + dx2 - dz2));
        c[1] = new Point2D((float) (cx + dx1 - dz1), (float) (cz + dx2 + dz2));
        c[2] = new Point2D((float) (cx - dx1 - dz1), (float) (cz - dx2 + dz2));
        c[3] = new Point2D((float) (cx - dx1 + dz1), (float) (cz - dx2 - dz2));
        return c;
    }

    /**
     * Padding is added to each half-extent, so each side of the rectangle grows by twice the
     * padding; a negative padding shrinks it.
     */
    public static Point2D[] expandedRotatedCorners(Tank t,
                                                   double heading,
                                                   float cx,
                                                   float cz,
                                                   float padding) {
        double dx1 = (t.getLength() + padding) * Math.cos(heading);
        double dz1 = (t.getWidth() + padding) * Math.sin(heading);
        double dx2 = (t.getLength() + padding) * Math.sin(heading);
        double dz2 = (t.getWidth() + padding) * Math.cos(heading);

        Point2D[] c = new Point2D[4];
        c[0] = new Point2D((float) (cx + dx1 + dz1), (float) (cz + dx2 - dz2));
        c[1] = new Point2D((float) (cx + dx1 - dz1), (float) (cz + dx2 + dz2));
        c[2] = new Point2D((float) (cx - dx1 - dz1), (float) (cz - dx2 + dz2));
        c[3] = new Point2D((float) (cx - dx1 + dz1), (float) (cz - dx2 - dz2));
        return c;
    }

    /**
     * Not the rectangle's center: projectPoint returns a point ahead of the hull along heading
     * plus cannon angle, at the tank's current position.
     */
    public static Point2D groundCenter(Tank t) {
        return projectPoint(t, t.getHeading(), t.getCannonAngle(),
                t.getPosX(), t.getPosZ());
    }

    public static Point2D[] groundCorners(Tank t) {
        return rotatedCorners(t, t.getHeading(), t.getPosX(), t.getPosZ());
    }

    /**
     * When a planned heading is set, its heading and cannon angle replace the tank's current ones.
     * This makes the projected shape follow the pending turn at the predicted position.
     */
    public static Point2D projectedCenter(Tank t, float delta) {
        return t.getPlannedHeading() != null
                ? projectPoint(t, t.getPlannedHeading().getStart(), t.getPlannedHeading().getEnd(), t.predictX(delta), t.predictZ(delta))
                : projectPoint(t, t.getHeading(), t.getCannonAngle(), t.predictX(delta), t.predictZ(delta));
    }

    /**
     * Only the planned heading's start is used here; unlike projectedCenter, the cannon angle
     * plays no part in the rectangle.
     */
    public static Point2D[] projectedCorners(Tank t, float delta) {
        return rotatedCorners(t, t.getPlannedHeading() != null ? t.getPlannedHeading().getStart() : t.getHeading(),
                t.predictX(delta), t.predictZ(delta));
    }

    /**
     * Same heading choice as projectedCorners, with padding added to each half-extent through
     * expandedRotatedCorners.
     */
    public static Point2D[] expandedProjectedCorners(Tank t,
                                                     float delta,
                                                     float padding) {
        return t.getPlannedHeading() != null
                ? expandedRotatedCorners(t, t.getPlannedHeading().getStart(), t.predictX(delta), t.predictZ(delta), padding)
                : expandedRotatedCorners(t, t.getHeading(), t.predictX(delta), t.predictZ(delta), padding);
    }

    /**
     * getElevation is read in degrees and turned into radians as alpha = 90 minus elevation, while
     * heading and cannonAngle are radians. The point lies sin(alpha) * 3 + 1.05 from the center
     * along heading + cannonAngle: elevation 0 gives 4.05, elevation 90 gives 1.05, so raising the
     * cannon pulls the point in.
     */
    public static Point2D projectPoint(Tank t, double heading, double cannonAngle,
                                       float centerX, float centerZ) {
        double alpha = (90.0 - t.getElevation()) / 180.0 * Math.PI;
        Math.cos(alpha);
        double horizontal = Math.sin(alpha) * 3 + 1.05f;
        double x = horizontal * Math.cos(heading + cannonAngle);
        double z = horizontal * Math.sin(heading + cannonAngle);
        return new Point2D(
                (float) x + centerX,
                (float) z + centerZ
        );
    }

    /**
     * Same angle handling as projectPoint with a 1.5 reach: elevation 0 gives horizontal 2.55 and
     * height 2, elevation 90 gives horizontal 1.05 and height 3.5. The height is absolute and is
     * not added to the tank's Y.
     */
    public static Vector3 orbitPoint(Tank t, double heading, double cannonAngle,
                                     float centerX, float centerZ) {
        double alpha = (90.0 - t.getElevation()) / 180.0 * Math.PI;
        double height = 2 + 1.5 * Math.cos(alpha);
        double horizontal = Math.sin(alpha) * 1.5 + 1.05f;
        double x = horizontal * Math.cos(heading + cannonAngle);
        double z = horizontal * Math.sin(heading + cannonAngle);
        return new Vector3(
                (float) x + centerX,
                (float) height,
                (float) z + centerZ
        );
    }

    /**
     * rotateM multiplies on the right, so a local point is rolled about -Z first, then pitched
     * about X, then turned about -Y and finally translated. The extra 90 degrees on the -Y turn
     * makes local -Z map to world (cos heading, sin heading), the same direction the 2D footprints
     * and projectPoint use for a heading.
     */
    public static float[] transformMatrix(float cx, float cy, float cz,
                                          double heading, double pitch, double roll) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, cx, cy, cz);
        Matrix.rotateM(m, 0, (float) (heading * 180 / Math.PI + 90), 0, -1, 0);
        // Zero angles are skipped; a zero-degree rotation would leave m unchanged.
        if (pitch != 0) {
            Matrix.rotateM(m, 0, (float) (pitch * 180 / Math.PI), 1, 0, 0);
        }
        if (roll != 0) {
            Matrix.rotateM(m, 0, (float) (roll * 180 / Math.PI), 0, 0, -1);
        }
        return m;
    }

    /** World position of the point {@code height} units up the local y axis of a rotated frame. */
    public static Vector3 raisedPoint(double heading, double pitch, double roll,
                                      float height, float cx, float cy, float cz) {
        // Builds the same matrix as transformMatrix, but always applies pitch and roll.
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, cx, cy, cz);
        Matrix.rotateM(m, 0, (float) (heading * 180 / Math.PI + 90), 0, -1, 0);
        Matrix.rotateM(m, 0, (float) (pitch * 180 / Math.PI), 1, 0, 0);
        Matrix.rotateM(m, 0, (float) (roll * 180 / Math.PI), 0, 0, -1);
        float[] p = {0, height, 0, 1};
        float[] r = new float[4];
        Matrix.multiplyMV(r, 0, m, 0, p, 0);
        // w stays 1 for a matrix made only of translation and rotation, so the divide keeps the
        // coordinates as computed.
        return new Vector3(r[0] / r[3], r[1] / r[3], r[2] / r[3]);
    }

    /**
     * Treats (x, y, z) as a position with w = 1, so the matrix's translation applies, then divides
     * by the resulting w.
     */
    public static Vector3 transformPoint(float x, float y, float z, float[] matrix) {
        float[] p = {x, y, z, 1};
        float[] r = new float[4];
        Matrix.multiplyMV(r, 0, matrix, 0, p, 0);
        return new Vector3(r[0] / r[3], r[1] / r[3], r[2] / r[3]);
    }

    /**
     * Local corners span x from -halfLength to halfLength, z from -halfWidth to halfWidth and y
     * from -floorY up to halfHeight, so with floorY 0 the box sits on the origin and halfHeight is
     * its full height. Corners 0 to 3 form the +z face (top, top, bottom, bottom) and 4 to 7 the
     * -z face in the same order; boxEdges and boxTriangles index into this order, so changing it
     * breaks both.
     */
    public static Vector3[] boxCorners(float[] matrix,
                                       float halfLength, float halfWidth,
                                       float halfHeight, float floorY) {
        float[][] cs = {
                {-halfLength, halfHeight,  halfWidth},
                { halfLength, halfHeight,  halfWidth},
                { halfLength, -floorY, halfWidth},
                {-halfLength, -floorY, halfWidth},
                {-halfLength, halfHeight, -halfWidth},
                { halfLength, halfHeight, -halfWidth},
                { halfLength, -floorY, -halfWidth},
                {-halfLength, -floorY, -halfWidth}
        };

        Vector3[] wc = new Vector3[8];
        for (int i = 0; i < 8; i++) {
            wc[i] = transformPoint(cs[i][0], cs[i][1], cs[i][2], matrix);
        }
        return wc;
    }

    /**
     * Tank body: 4 wide across the heading, 6.6 long along it (local z maps onto the heading) and
     * 2.5 tall from the tank's Y upward, turned by heading only.
     */
    public static Vector3[] bodyCorners(float cx, float cy, float cz, double heading) {
        return boxCorners(transformMatrix(cx, cy, cz, heading, 0, 0),
                2f, 3.3f, 2.5f, 0);
    }

    /**
     * Aircraft hull: 8 across, 11.3 along the heading and 2 tall, centred on the aircraft's Y
     * through floorY 1, and turned by heading, pitch and roll.
     */
    public static Vector3[] hullCorners(float cx, float cy, float cz,
                                        double heading, double pitch, double roll) {
        return boxCorners(transformMatrix(cx, cy, cz, heading, pitch, roll),
                4f, 5.65f, 1f, 1f);
    }

    /**
     * The box rises getLength above the prop's Y with floorY 0; getLength is also the height
     * cut-off in hitBox.
     */
    public static Vector3[] boxCornersOf(Prop p) {
        return boxCorners(transformMatrix(p.getPosX(), p.getPosY(), p.getPosZ(), p.getHeading(), 0, 0),
                p.getHeight() / 2, p.getWidth() / 2, p.getLength(), 0);
    }

    /**
     * Padding widens both horizontal half-extents but leaves the height as it is.
     */
    public static Vector3[] expandedBoxCorners(Prop p, float padding) {
        return boxCorners(transformMatrix(p.getPosX(), p.getPosY(), p.getPosZ(), p.getHeading(), 0, 0),
                p.getHeight() / 2 + padding, p.getWidth() / 2 + padding, p.getLength(), 0);
    }

    /**
     * Square base of depth()/2 on each side, rising width() above its base. This matches the
     * width() height cut-off in hitWoodenBarrier.
     */
    public static Vector3[] barCorners(WoodenBarrier b) {
        return boxCorners(transformMatrix(b.getPosX(), b.getPosY(), b.getPosZ(), b.getHeading(), 0, 0),
                b.getDepth() / 2, b.getDepth() / 2, b.getWidth(), 0);
    }

    /**
     * Twelve edges: four around the +z face, four around the -z face and four joining matching
     * corners of the two faces; this needs the corner order from boxCorners.
     */
    public static Ray[] boxEdges(Vector3[] c) {
        return new Ray[]{
                new Ray(c[0], c[1]), new Ray(c[1], c[2]), new Ray(c[2], c[3]), new Ray(c[3], c[0]),
                new Ray(c[4], c[5]), new Ray(c[5], c[6]), new Ray(c[6], c[7]), new Ray(c[7], c[4]),
                new Ray(c[0], c[4]), new Ray(c[1], c[5]), new Ray(c[2], c[6]), new Ray(c[3], c[7])
        };
    }

    /**
     * Two triangles for each of the six faces, in the order +z, -z, top, +x side, bottom, -x side,
     * each pair sharing a diagonal of its face.
     */
    public static Triangle[] boxTriangles(Vector3[] c) {
        return new Triangle[]{
                new Triangle(c[0], c[1], c[2]), new Triangle(c[0], c[2], c[3]),
                new Triangle(c[4], c[5], c[6]), new Triangle(c[4], c[6], c[7]),
                new Triangle(c[0], c[1], c[4]), new Triangle(c[1], c[4], c[5]),
                new Triangle(c[1], c[2], c[5]), new Triangle(c[2], c[5], c[6]),
                new Triangle(c[2], c[3], c[6]), new Triangle(c[3], c[6], c[7]),
                new Triangle(c[3], c[0], c[7]), new Triangle(c[0], c[7], c[4])
        };
    }

    /**
     * Starts at the center and ends length units along the transformed local -Z; with zero pitch
     * and roll that end is (cx + length * cos heading, cy, cz + length * sin heading).
     */
    public static Ray aimSegment(float cx, float cy, float cz, float length,
                                 double heading, double pitch, double roll) {
        float[] m = transformMatrix(cx, cy, cz, heading, pitch, roll);
        return new Ray(
                new Vector3(cx, cy, cz),
                transformPoint(0, 0, -length, m)
        );
    }

    /**
     * Both ends come from the matrix: the start is where the local origin lands and the end lies
     * forward units along local -Z.
     */
    public static Ray segmentFromMatrix(float[] matrix, float originX, float originY,
                                        float originZ, float forward) {
        return new Ray(
                transformPoint(0, 0, 0, matrix),
                transformPoint(0, 0, -forward, matrix)
        );
    }

    /**
     * Result convention for all hit tests: null means no hit, and a hit returns a Vector2D whose
     * itemA and itemB hold the two objects. This test uses the bullet's XZ step over delta,
     * checked against the barrier footprint.
     */
    public static Vector2D hitWoodenBarrier(Projectile2 bullet, WoodenBarrier obstacle, float delta) {
        if (bullet.isDestroyed()) {
            return null;
        }

        // The footprint is the square from rotatedBarCorners at the barrier's stored position.
        Point2D[] corners = rotatedBarCorners(obstacle, obstacle.getPosX(), obstacle.getPosZ());

        float dx = bullet.getVelX();
        float dz = bullet.getVelZ();

        // Step over this frame: velX 10 with delta 0.05 moves 0.5 in X.
        float deltaX = dx * delta;
        float deltaZ = dz * delta;

        // Only the predicted end height is compared, and against getWidth directly rather than the
        // barrier's Y plus width; a bullet above that misses even if its path crosses the
        // footprint.
        if (bullet.predictY(delta) > obstacle.getWidth()) {
            return null;
        }
        // The segment runs from the current XZ position to the position after the step, so a
        // bullet that jumps across the footprint within one frame is still caught.
        if (GeometryUtils.segmentIntersectsPolygon(
                new Point2D(bullet.getPosX(), bullet.getPosZ()),
                new Point2D(bullet.getPosX() + deltaX, bullet.getPosZ() + deltaZ),
                corners
        )) {
            Vector2D p = new Vector2D();
            p.itemA = bullet;
            p.itemB = obstacle;
            return p;
        }
        return null;

    }

    /**
     * Tests a bullet against the tank's footprint from rotatedCorners at its stored position, with
     * getHeight as the height cut-off.
     */
    public static Vector2D hitTank(Projectile2 bullet, Tank enemy, float delta) {
        if (enemy.isDestroyed() || bullet.isDestroyed()) {
            return null;
        }

        Point2D[] corners = cornersAt(enemy, enemy.getPosX(), enemy.getPosZ());

        // bullet movement relative to the moving tank
        float dx = bullet.getVelX() - enemy.getDeltaX();
        float dz = bullet.getVelZ() - enemy.getDeltaZ();

        // getDeltaX and getDeltaZ are subtracted before scaling by delta, so they act as
        // per-unit-time velocities: bullet velX 20, tank deltaX 5 and delta 0.1 give a relative X
        // step of 1.5.
        float deltaX = dx * delta;
        float deltaZ = dz * delta;

        if (bullet.predictY(delta) > enemy.getHeight()) {
            return null;
        }
        if (GeometryUtils.segmentIntersectsPolygon(
                new Point2D(bullet.getPosX(), bullet.getPosZ()),
                new Point2D(bullet.getPosX() + deltaX, bullet.getPosZ() + deltaZ),
                corners
        )) {
            Vector2D p = new Vector2D();
            p.itemA = bullet;
            p.itemB = enemy;
            return p;
        }
        return null;
    }

    /**
     * Unlike the ground tests this one is fully 3D, tracing the bullet's step relative to the
     * aircraft through the twelve hull triangles.
     */
    public static Vector2D hitPlane(Projectile2 bullet, Aircraft aircraft, float delta) {
        if (!aircraft.isDestroyed() && !bullet.isDestroyed()) {
            Triangle[] tris = boxTriangles(hullCorners(aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ(),
                    aircraft.getHeading(), aircraft.getPitch(), aircraft.getRoll()));

            // bullet movement relative to the moving aircraft
            float dx = bullet.getVelX() - aircraft.getVelocityX();
            float dy = bullet.getVelY() - aircraft.getVelocityY();
            float dz = bullet.getVelZ() - aircraft.getVelocityZ();

            float deltaX = dx * delta;
            float deltaY = dy * delta;
            float deltaZ = dz * delta;

            // The window is 9 units tall around the aircraft's Y: with posY 50, a predicted Y
            // between 45.5 and 54.5 goes on to the triangle test.
            float bulletY = bullet.predictY(delta);
            // skip bullets that end up clearly above or below the aircraft
            if (!(bulletY > aircraft.getPosY() + 4.0f + 0.5f) && !(bulletY < aircraft.getPosY() - 4.0f - 0.5f)) {
                Vector3 start = new Vector3(bullet.getPosX(), bullet.getPosY(), bullet.getPosZ());
                Vector3 end = new Vector3(bullet.getPosX() + deltaX, bullet.getPosY() + deltaY, bullet.getPosZ() + deltaZ);
                Ray path = new Ray(start, end);
                // Returns on the first triangle the step crosses; which face was hit is not
                // reported.
                for (Triangle tri : tris) {
                    if (GeometryUtils.rayIntersectsTriangle(path, tri)) {
                        Vector2D p = new Vector2D();
                        p.itemA = bullet;
                        p.itemB = aircraft;
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The laser turret is a circle of radius 1 in XZ at its position. Its radius acts as its
     * height.
     */
    public static Vector2D hitLaser(Projectile2 projectile, DebrisEmitter laser, float delta) {
        if (laser.isDestroyed() || projectile.isDestroyed()) {
            return null;
        }

        Vector2D center = new Vector2D(laser.getPosX(), laser.getPosZ());
        float dx = projectile.getVelX();
        projectile.getVelY();
        float dz = projectile.getVelZ();
        float deltaX = dx * delta;
        float deltaZ = dz * delta;
        // The height cut-off compares predicted Y with getRadius directly, while the circle below
        // keeps a fixed radius of 1.0.
        if (projectile.predictY(delta) > laser.getRadius()) {
            return null;
        }

        Vector2D start = new Vector2D(projectile.getPosX(), projectile.getPosZ());
        Vector2D end = new Vector2D(projectile.getPosX() + deltaX, projectile.getPosZ() + deltaZ);
        Vector2D hitPoint = new Vector2D();
        Vector2D tmp = new Vector2D();
        // The returned object is the same hitPoint passed into segmentCircleIntersection, so
        // besides itemA and itemB it carries whatever that call stored in it.
        if (GeometryUtils.segmentCircleIntersection(start, end, center, 1.0f, hitPoint, tmp)) {
            hitPoint.itemA = projectile;
            hitPoint.itemB = laser;
            return hitPoint;
        }
        return null;
    }

    /**
     * Same test as hitLaser, for a disc: getRadius sets the height cut-off and the XZ circle has a
     * fixed radius of 1.0 at the disc's position.
     */
    public static Vector2D hitDisc(Projectile2 bullet, ShellItem disc, float delta) {
        if (disc.isDestroyed() || bullet.isDestroyed()) {
            return null;
        }

        Vector2D center = new Vector2D(disc.getPosX(), disc.getPosZ());
        float dx = bullet.getVelX();
        bullet.getVelY();
        float dz = bullet.getVelZ();

        float deltaX = dx * delta;
        float deltaZ = dz * delta;
        if (bullet.predictY(delta) > disc.getRadius()) {
            return null;
        }

        Vector2D start = new Vector2D(bullet.getPosX(), bullet.getPosZ());
        Vector2D end = new Vector2D(bullet.getPosX() + deltaX, bullet.getPosZ() + deltaZ);
        Vector2D hitPoint = new Vector2D();
        Vector2D tmp = new Vector2D();
        if (GeometryUtils.segmentCircleIntersection(start, end, center, 1.0f, hitPoint, tmp)) {
            hitPoint.itemA = bullet;
            hitPoint.itemB = disc;
            return hitPoint;
        }
        return null;
    }

    /**
     * Tests the current and predicted footprints of two tanks against each other.
     */
    public static Vector2D hitTankPair(Tank first, Tank second, float timeUntilCollided) {
        // Dead tanks never collide, and two stationary tanks are skipped; if either one moves,
        // both are tested.
        if (!first.isAlive() || !second.isAlive()) {
            return null;
        }
        if (first.getSpeed() == 0 && second.getSpeed() == 0) {
            return null;
        }

        // Centers here are the points ahead of each hull from projectPoint, not rectangle centers;
        // with elevation 0 that point is 4.05 out along heading plus cannon angle.
        Point2D lCenter = groundCenter(first);
        Point2D[] lPoly = groundCorners(first);
        Point2D rCenter = groundCenter(second);
        Point2D[] rPoly = groundCorners(second);

        // timeUntilCollided is passed as the prediction delta to predictX and predictZ.
        Point2D lProjCenter = projectedCenter(first, timeUntilCollided);
        Point2D[] lProjPoly = projectedCorners(first, timeUntilCollided);
        Point2D rProjCenter = projectedCenter(second, timeUntilCollided);
        Point2D[] rProjPoly = projectedCorners(second, timeUntilCollided);

        // Each of these six checks pairs at least one predicted shape; the current shapes are not
        // checked against each other.
        boolean hit = GeometryUtils.isPointInPolygon(lCenter, rProjPoly);
        hit = hit || GeometryUtils.isPointInPolygon(rProjCenter, lPoly);
        hit = hit || GeometryUtils.isPointInPolygon(rCenter, lProjPoly);
        hit = hit || GeometryUtils.isPointInPolygon(lProjCenter, rPoly);
        hit = hit || GeometryUtils.isPointInPolygon(rProjCenter, lProjPoly);
        hit = hit || GeometryUtils.isPointInPolygon(lProjCenter, rProjPoly);

        // The corner checks run only while no hit has been found and stop at the first corner
        // inside, covering overlaps where neither front point lies inside the other shape.
        if (!hit) {
            for (Point2D p : lPoly) {
                if (GeometryUtils.isPointInPolygon(p, rProjPoly)) {
                    hit = true;
                    break;
                }
            }
        }
        if (!hit) {
            for (Point2D p : rPoly) {
                if (GeometryUtils.isPointInPolygon(p, lProjPoly)) {
                    hit = true;
                    break;
                }
            }
        }
        if (!hit) {
            for (Point2D p : lProjPoly) {
                if (GeometryUtils.isPointInPolygon(p, rProjPoly)) {
                    hit = true;
                    break;
                }
            }
        }
        if (!hit) {
            for (Point2D p : rProjPoly) {
                if (GeometryUtils.isPointInPolygon(p, lProjPoly)) {
                    hit = true;
                    break;
                }
            }
        }

        // A hit returns both tanks in argument order as itemA and itemB.
        if (hit) {
            Vector2D r = new Vector2D();
            r.itemA = first;
            r.itemB = second;
            return r;
        }
        return null;
    }

    /**
     * Same approach as hitWoodenBarrier, using the prop footprint and length() as the height
     * cut-off.
     */
    public static Vector2D hitBox(Projectile2 bullet, Prop obstacle, float delta) {
        if (bullet.isDestroyed()) {
            return null;
        }

        // Footprint from rotatedBoxCorners: width along the prop's heading, height across it.
        Point2D[] corners = rotatedBoxCorners(obstacle, obstacle.getPosX(), obstacle.getPosZ());

        float dx = bullet.getVelX();
        float dz = bullet.getVelZ();

        float deltaX = dx * delta;
        float deltaZ = dz * delta;

        // As in the barrier test, the predicted Y is compared with getLength directly, not with
        // the prop's Y plus length.
        if (bullet.predictY(delta) > obstacle.getLength()) {
            return null;
        }
        if (GeometryUtils.segmentIntersectsPolygon(
                new Point2D(bullet.getPosX(), bullet.getPosZ()),
                new Point2D(bullet.getPosX() + deltaX, bullet.getPosZ() + deltaZ),
                corners
        )) {
            Vector2D p = new Vector2D();
            p.itemA = bullet;
            p.itemB = obstacle;
            return p;
        }
        return null;
    }

    /**
     * Ray test against the same hull triangles as hitPlane but without its height window, so a
     * live aircraft always has its box built and tested face by face until one hits.
     */
    public static boolean intersectsAircraft(Ray r, Aircraft aircraft) {
        if (aircraft.isDestroyed()) {
            return false;
        }

        Triangle[] tris = boxTriangles(hullCorners(aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ(),
                aircraft.getHeading(), aircraft.getPitch(), aircraft.getRoll()));
        for (Triangle tri : tris) {
            if (GeometryUtils.rayIntersectsTriangle(r, tri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the box from bodyCorners, so the tank's pitch and roll are ignored and the box rises
     * 2.5 above its Y.
     */
    public static boolean intersectsTank(Ray r, Tank t) {
        if (t.isDestroyed()) {
            return false;
        }

        Triangle[] tris = boxTriangles(bodyCorners(t.getPosX(), t.getPosY(), t.getPosZ(), t.getHeading()));
        for (Triangle tri : tris) {
            if (GeometryUtils.rayIntersectsTriangle(r, tri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the prop's box from boxCornersOf, which rises getLength above the prop's Y.
     */
    public static boolean intersectsBox(Ray r, Prop p) {
        if (p.isDestroyed()) {
            return false;
        }

        Triangle[] tris = boxTriangles(boxCornersOf(p));
        for (Triangle tri : tris) {
            if (GeometryUtils.rayIntersectsTriangle(r, tri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the barrier box from barCorners, whose top lies getWidth above the barrier's Y, the
     * same height hitWoodenBarrier uses as its cut-off.
     */
    public static boolean intersectsBar(Ray r, WoodenBarrier b) {
        if (b.isDestroyed()) {
            return false;
        }

        Triangle[] tris = boxTriangles(barCorners(b));
        for (Triangle tri : tris) {
            if (GeometryUtils.rayIntersectsTriangle(r, tri)) {
                return true;
            }
        }
        return false;
    }
}
