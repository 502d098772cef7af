/*
 * Draws a top-down view of the world held by a BlockEngine onto an Android View. draw calls
 * drawScene, which reads the engine's ItemManager and computes one uniform scale. It then draws
 * props, wooden barriers, the aircraft, tanks that are not destroyed, and projectiles, in that
 * order. Each helper maps a world point to pixels as coordinate times scale plus the view centre.
 * One Paint is shared by all helpers: drawScene sets the colour for each group and each helper
 * sets its own style. Until setBlockEngine supplies an engine, only the View background is drawn.
 */
package com.zalbenor.airhero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.engine.collision.Collision;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Projectile2;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.WoodenBarrier;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

public class GameSceneView extends View
{
    /**
     * Null until setBlockEngine is called; drawScene skips the world while it is null, and getTime
     * needs it to be set.
     */
    private BlockEngine blockEngine                         = null;
    /**
     * Only stored and returned here; the interface has no methods.
     */
    private OnScreenPosition onScreenPosition = null;

    /**
     * Both shorter constructors chain to the three-argument one, passing no attributes and default
     * style 0.
     */
    public GameSceneView(Context context)
    {
        this(context, null);
    }

    public GameSceneView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GameSceneView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Synchronized on the view, so two drawScene calls never overlap. setBlockEngine is not
     * synchronized, so the engine is read once into a local to keep the null check and later use
     * on the same object.
     */
    protected synchronized void drawScene(Canvas canvas)
    {
        if (canvas != null)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            Rect bounds = new Rect(0, 0, getWidth(), getHeight());
            BlockEngine engine = this.blockEngine;

            if (engine != null)
            {
                ItemManager world = engine.getWorld();
                float worldWidth = world.getViewWidth();
                float worldHeight = world.getViewHeight();
                // Takes the smaller ratio so the whole world view fits on both axes. Example: a
                // 1080x1920 view and a 540x480 world give min(2, 4) = 2, leaving spare space
                // vertically.
                float scale = Math.min(bounds.width() / worldWidth, bounds.height() / worldHeight);
                // World origin lands at the view centre, so x in roughly plus or minus
                // worldWidth/2 spans the fitted width.
                float scaleCenterX = bounds.centerX();
                float scaleCenterY = bounds.centerY();

                paint.setColor(Color.BLACK); //每次绘制之前都要重新设置一下画笔颜色

                List<Prop> obstacleList = world.getProps();
                for (Prop prop : obstacleList)
                {
                    this.drawObstacle(canvas, paint, prop, scaleCenterX, scaleCenterY, scale);
                }

                paint.setColor(Color.rgb(153, 102, 0));
                List<WoodenBarrier> woodenBarriers = world.getWoodenBarriers();
                for (WoodenBarrier woodenBarrier : woodenBarriers)
                {
                    this.drawWoodenBarrier(canvas, paint, woodenBarrier, scaleCenterX, scaleCenterY, scale);
                }

                paint.setColor(Color.GREEN);
                this.drawAircraft(canvas, paint, world.getAircraft(), scaleCenterX, scaleCenterY,
                        scale);

                paint.setColor(Color.RED);
                // Draws from a copy of the world's list, so changes to that list after the copy
                // are not seen by this loop.
                List<Tank> tanks = new Vector<Tank>();
                tanks.addAll(world.getTanks());


                for (Tank tank : tanks)
                {
                    if (!tank.isDestroyed())
                    {
                        this.drawTank(canvas, paint, tank, scaleCenterX, scaleCenterY, scale);
                    }
                }

                // Copied the same way as the tanks; every projectile is drawn, with no destroyed
                // check.
                List<Projectile2> bullets = new Vector<Projectile2>();
                bullets.addAll(world.getProjectiles());
                for (Projectile2 bullet : bullets)
                {
                    this.drawBullet(canvas, paint, bullet, scaleCenterX, scaleCenterY, scale);
                }
            }
        }
    }

    protected void drawAircraft(Canvas canvas, Paint paint, Aircraft aircraft,
                                float scaleCenterX, float scaleCenterY, float scale)
    {
        paint.setStyle(Paint.Style.FILL);

        // The top face of the hull box (corners 0, 1, 5, 4) seen from above.
        GeometryUtils.Vector3[] hull = Collision.hullCorners(aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ(),
                aircraft.getHeading(), aircraft.getPitch(), aircraft.getRoll());
        // Path follows the corners in this order, so changing it can make the outline cross
        // itself.
        GeometryUtils.Vector3[] corners = { hull[0], hull[1], hull[5], hull[4] };

        Path path = new Path();
        // The hull's vertical y component is dropped: x goes to screen x and z to screen y,
        // matching the getPosX and getPosZ mapping used for bullets and tank guns.
        path.moveTo(corners[0].x * scale + scaleCenterX, corners[0].z * scale + scaleCenterY);

        for (int i = 1; i < corners.length; i++)
        {
            path.lineTo(corners[i].x * scale + scaleCenterX, corners[i].z * scale + scaleCenterY);
        }

        // Returns to the first corner; a filled path closes implicitly, so this only matters for a
        // stroked outline.
        path.lineTo(corners[0].x * scale + scaleCenterX, corners[0].z * scale + scaleCenterY);

        canvas.drawPath(path, paint);
    }

    protected void drawBullet(Canvas canvas, Paint paint, Projectile2 bullet,
                              float scaleCenterX, float scaleCenterY, float scale)
    {
        // The style is reset on every call because the paint is shared with drawTank, which
        // leaves it in STROKE.
        paint.setStyle(Paint.Style.FILL);
        // Radius is 2 dp in device pixels and is not multiplied by scale, so bullets keep the same
        // on-screen size at any zoom.
        canvas.drawCircle(bullet.getPosX() * scale + scaleCenterX, bullet.getPosZ() * scale
                + scaleCenterY, toPixels(2), paint);
    }

    protected void drawTank(Canvas canvas, Paint paint, Tank tank,
                               float scaleCenterX, float scaleCenterY, float scale)
    {
        paint.setStyle(Paint.Style.FILL);

        // Corners come back as Point2D, whose y holds the world z coordinate.
        GeometryUtils.Point2D[] corners = Collision.cornersAt(tank, tank.getPosX(), tank.getPosZ());

        Path path = new Path();
        path.moveTo(corners[0].x * scale + scaleCenterX, corners[0].y * scale
                + scaleCenterY);

        for (int i = 1; i < corners.length; i++)
        {
            path.lineTo(corners[i].x * scale + scaleCenterX, corners[i].y
                    * scale + scaleCenterY);
        }

        path.lineTo(corners[0].x * scale + scaleCenterX, corners[0].y * scale
                + scaleCenterY);

        canvas.drawPath(path, paint);

        //gun
        GeometryUtils.Point2D cannonPoint = Collision.projectPoint(tank, tank.getHeading(), tank.getCannonAngle(), tank.getPosX(), tank.getPosZ());
        paint.setStyle(Paint.Style.STROKE);
        // Width is 5 dp, independent of scale; the paint stays in STROKE after this method
        // returns.
        paint.setStrokeWidth(toPixels(5));
        canvas.drawLine(tank.getPosX() * scale + scaleCenterX, tank.getPosZ()
                * scale + scaleCenterY, cannonPoint.x * scale + scaleCenterX, cannonPoint.y
                * scale + scaleCenterY, paint);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Background is drawn first so the scene is painted on top of it.
        super.draw(canvas);

        this.drawScene(canvas);
    }

    protected void drawObstacle(Canvas canvas, Paint paint, Prop target,
                                float scaleCenterX, float scaleCenterY, float scale)
    {
        paint.setStyle(Paint.Style.FILL);

        // Polygon is drawn the same way as the tank body, with corners from rotatedBoxCorners.
        GeometryUtils.Point2D[] corners = Collision.rotatedBoxCorners(target, target.getPosX(), target.getPosZ());

        Path path = new Path();
        path.moveTo(corners[0].x * scale + scaleCenterX, corners[0].y * scale
                + scaleCenterY);

        for (int i = 1; i < corners.length; i++)
        {
            path.lineTo(corners[i].x * scale + scaleCenterX, corners[i].y
                    * scale + scaleCenterY);
        }

        path.lineTo(corners[0].x * scale + scaleCenterX, corners[0].y * scale
                + scaleCenterY);

        canvas.drawPath(path, paint);
    }

    protected void drawWoodenBarrier(Canvas canvas, Paint paint, WoodenBarrier target, float scaleCenterX, float scaleCenterY, float scale)
    {
        paint.setStyle(Paint.Style.FILL);

        // Same polygon drawing as drawObstacle, with corners from rotatedBarCorners.
        GeometryUtils.Point2D[] corners = Collision.rotatedBarCorners(target, target.getPosX(), target.getPosZ());

        Path path = new Path();
        path.moveTo(corners[0].x * scale + scaleCenterX, corners[0].y * scale
                + scaleCenterY);

        for (int i = 1; i < corners.length; i++)
        {
            path.lineTo(corners[i].x * scale + scaleCenterX, corners[i].y
                    * scale + scaleCenterY);
        }

        path.lineTo(corners[0].x * scale + scaleCenterX, corners[0].y * scale
                + scaleCenterY);

        canvas.drawPath(path, paint);
    }

    protected int toPixels(double dp)
    {
        // Converts dp to pixels as dp * densityDpi / 160, truncated by the int cast. At 480 dpi,
        // toPixels(5) = 15; at 120 dpi, toPixels(2) = 1.5, which becomes 1.
        return (int) (dp * getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public BlockEngine getBlockEngine()
    {
        return blockEngine;
    }

    public OnScreenPosition getOnScreenPosition()
    {
        return onScreenPosition;
    }

    protected String getTime()
    {
        DecimalFormat formatter = new DecimalFormat("00");
        long time = System.currentTimeMillis() - blockEngine.getStartTime();

        // A start time later than the current clock would give a negative span, so it is clamped
        // to show 00:00.
        if (time < 0l)
            time = 0l;

        // Example: 125400 ms gives 125 s, which is 2 minutes and 5 seconds, formatted as "02:05".
        // The "00" pattern sets a minimum of two digits, so 100 minutes prints as "100:00".
        int seconds = (int) (time / 1000);
        int minutes = seconds / 60;
        seconds %= 60;

        return formatter.format(minutes) + ":" + formatter.format(seconds);
    }

    public void setBlockEngine(BlockEngine blockEngine)
    {
        // No redraw is requested here; the new engine is used on the next draw.
        this.blockEngine = blockEngine;
    }

    public void setOnScreenPosition(OnScreenPosition onScreenPosition)
    {
        this.onScreenPosition = onScreenPosition;
    }

    public interface OnScreenPosition
    {


    }
}
