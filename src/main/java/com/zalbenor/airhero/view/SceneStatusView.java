/*
 * Draws a heads-up overlay on top of the game scene and turns taps on that overlay into listener
 * callbacks. On each draw it lays out fixed regions in density-independent units and draws, in
 * order: the level title, the score, the player's health bar, health bars over damaged world
 * objects (placed through a ScreenProjector), flying cards, the gift stock bar, gift enter/exit
 * animations and an optional mini-map. The card and block lists are shared between the drawing
 * code and outside callers, and the synchronized methods serialize access to them. setBlockEngine
 * must be called before the first draw, and setOnScreenPosition before spawnCard.
 */
package com.zalbenor.airhero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalbenor.airhero.GameProgress;
import com.zalbenor.airhero.R;
import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.engine.Vector3;
import com.zalbenor.airhero.gift.Gift;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.DebrisEmitter;
import com.zalbenor.airhero.item.ShellItem;
import com.zalbenor.airhero.item.Tank;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class SceneStatusView extends View
{
    /**
     * Maps world coordinates to screen space. The x and y of the returned Vector3 are used
     * directly as pixel positions, and z is compared against 1 to decide whether a marker is
     * drawn.
     */
    public interface ScreenProjector
    {
        public boolean isOnScreen(float x, float y, float z);
        public Vector3 project(float x, float y, float z);
    }

    /**
     * Receives the results of onTap. onBlockSelected gets the key of the stock entry whose bar
     * slot was tapped.
     */
    public interface HitListener
    {
        public void onCenterTapped();
        public void onBlockSelected(Gift block);
    }

    /**
     * One animated card. x and y hold its screen start point, which is clamped into the view on
     * every draw.
     */
    public static class CardInfo
    {
        private Bitmap bitmap;
        private float x;
        private float y;
        /**
         * Length of the fly-in animation, counted in drawCards calls rather than in milliseconds.
         */
        private int duration;
        /**
         * Incremented once per drawCards call, starting from 0.
         */
        private int age;

        public CardInfo(Bitmap bitmap, float x, float y, int duration)
        {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
            this.duration = duration;
        }
    }

    /**
     * Source of the world, score, level name and start time; every draw path dereferences it
     * without a null check.
     */
    private BlockEngine blockEngine = null;
    private String scoreLabel = null;
    private String aircraftLabel = null;
    private String enemyLabel = null;
    /**
     * Needed by the marker methods and by spawnCard; the marker methods skip drawing while it is
     * null, but spawnCard does not check it.
     */
    private ScreenProjector onScreenPosition = null;
    private Bitmap[] cardBitmaps = null;
    private Bitmap blockFrame = null;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Cards waiting to be animated or polled, guarded by the synchronized methods.
     */
    private Vector<CardInfo> cardInfos = new Vector<CardInfo>();
    /**
     * Gifts playing their exit animation from a bar slot; each one is applied to the world when
     * its animation finishes.
     */
    private Vector<Gift> deferredBlocks = new Vector<Gift>();
    /**
     * Gifts playing their enter animation toward a bar slot; each one is added to the stock when
     * its animation finishes.
     */
    private Vector<Gift> activeBlocks = new Vector<Gift>();
    private boolean showMap = false;
    private HitListener onHitListener = null;

    public SceneStatusView(Context context)
    {
        this(context, null, 0);
    }

    public SceneStatusView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Resolves the three label strings and decodes the two card bitmaps and the block frame once,
     * so drawing never has to touch resources.
     */
    public SceneStatusView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        aircraftLabel = context.getResources().getString(R.string.aircraft_label);
        enemyLabel = context.getResources().getString(R.string.enemy_label);
        scoreLabel = context.getResources().getString(R.string.score_label);

        cardBitmaps = new Bitmap[2];
        cardBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_card);
        cardBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_card);

        blockFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.block_frame);
    }

    /**
     * Animates each card from its spawn point toward the centre of the view while it grows from
     * nothing to 80 dp wide and spins. Each call advances every card's age by one frame, so the
     * animation speed depends on how often the view is redrawn.
     */
    private void drawCards(Canvas canvas, Paint paint, Rect sceneRect)
    {
        for (CardInfo cardInfo : cardInfos)
        {
            if (null == cardInfo)
            {
                continue;
            }

            // The clamp writes back into the CardInfo, so a spawn point off-screen permanently
            // becomes the nearest edge point.
            if (cardInfo.x < 0)
            {
                cardInfo.x = 0;
            }
            else if (cardInfo.x > sceneRect.width())
            {
                cardInfo.x = sceneRect.width();
            }

            if (cardInfo.y < 0)
            {
                cardInfo.y = 0;
            }
            else if (cardInfo.y > sceneRect.height())
            {
                cardInfo.y = sceneRect.height();
            }

            // The card's final on-screen width is 80 dp, whatever the bitmap's native size.
            float baseWidth = toPixels(80);
            float s = baseWidth / cardInfo.bitmap.getWidth();
            // The age is incremented before it is used, so the first frame already shows the card
            // at age 1 rather than at an invisible scale of 0.
            cardInfo.age += 1;

            Matrix matrix = new Matrix();
            float currentX = 0.0f;
            float currentY = 0.0f;
            if (cardInfo.age < cardInfo.duration)
            {
                // This is a linear blend between the start point and the centre. For example, with
                // x=100, centreX=400, duration=30 and age=10, the result is (100*20 + 400*10)/30 =
                // 200.
                currentX = (
                            cardInfo.x * (cardInfo.duration - cardInfo.age)
                            +
                            sceneRect.centerX() * cardInfo.age
                        )
                        /
                        cardInfo.duration;

                currentY = (
                            cardInfo.y * (cardInfo.duration - cardInfo.age)
                            +
                            sceneRect.centerY() * cardInfo.age
                        )
                        /
                        cardInfo.duration;

                // The scale grows linearly up to the full card size. At age 10 of 30 the card is
                // one third of 80 dp.
                s = s * cardInfo.age / cardInfo.duration;

                // five rotations during the process.
                float r = cardInfo.age * 1.0f / cardInfo.duration * 360 * 5;
                // The rotation pivots on the bitmap centre, and the scale is applied after it.
                // createBitmap then returns the bounding box of the rotated image, which is why
                // the draw below centres on that new bitmap's size and not on the source's.
                matrix.postRotate
                (
                    r,
                    cardInfo.bitmap.getWidth() / 2,
                    cardInfo.bitmap.getHeight() / 2.0f
                );
            }
            else
            {
                // After the animation ends, the card stays parked at the centre until pollCardInfo
                // removes it from the list.
                currentX = sceneRect.centerX();
                currentY = sceneRect.centerY();
            }

            // Skips the draw whenever the scale is not positive, so createBitmap is never asked to
            // shrink the card to no size at all.
            if (s > 0)
            {
                matrix.postScale(s, s);

                Bitmap newBitmap =
                    Bitmap.createBitmap
                    (
                        cardInfo.bitmap,
                        0,
                        0,
                        cardInfo.bitmap.getWidth(),
                        cardInfo.bitmap.getHeight(),
                        matrix,
                        true
                    );

                // Subtracting half the transformed size keeps the card centred on (currentX,
                // currentY) while its bounding box changes size with the rotation.
                canvas.drawBitmap(
                        newBitmap,
                        currentX - newBitmap.getWidth()/2,
                        currentY - newBitmap.getHeight()/2,
                        paint);
            }
        }
    }

    /**
     * Finds a gift's slot in the stock bar. Slots are squares as tall as the bar, separated by
     * half that height, and they are placed in the iteration order of a copy of the gift stock
     * map. A gift that matches no key gets the position just past the last slot.
     */
    private Rect blockSlot(Rect blockBarRect, Gift gift)
    {
        int width = blockBarRect.height();
        int border = width/2;
        int currentX = blockBarRect.left;

        // The stock is copied into a fresh HashMap here, as it is in onTap and drawBlockCounts, so
        // all three walk entries in the same way and their slot positions agree.
        Map<Gift,Vector<Gift>> blocks = new HashMap<Gift,Vector<Gift>>();
        blocks.putAll(GameProgress.getInstance().getGiftStock());

        for (Map.Entry<Gift,Vector<Gift>> entry : blocks.entrySet())
        {
            // This compares by reference: the map key must be the very object returned by
            // gift.getKey().
            if (entry.getKey() == gift.getKey())
            {
                // slot for block found.
                return new Rect
                       (
                           currentX,
                           blockBarRect.top,
                           currentX + width,
                           blockBarRect.bottom
                       );
            }

            // The step per slot is the width plus the gap. With a 30 px bar, slots start at left,
            // left+45, left+90 and so on.
            currentX += (width + border);
        }

        // no slot found for this block. return the slot after the last one.
        return new Rect
               (
                   currentX,
                   blockBarRect.top,
                   currentX + width,
                   blockBarRect.bottom
               );
    }

    /**
     * The stock bar spans from 100 dp in from either side and from 40 dp to 70 dp below the top;
     * onTap, drawBlockCounts and the block animations all share this rectangle.
     */
    private Rect blockBarRect(Rect sceneRect)
    {
        return new Rect
        (
            sceneRect.left + toPixels(100),
            sceneRect.top + toPixels(40),
            sceneRect.right - toPixels(100),
            sceneRect.top + toPixels(70)
        );
    }

    /**
     * Hit-tests a tap first against the central icon and then against the stock bar slots,
     * reporting at most one hit to the listener. When no listener is set, taps are ignored.
     */
    public void onTap(float x, float y)
    {
        Rect sceneRect =
            new Rect
            (
                0,
                0,
                getWidth(),
                getHeight()
            );
            
        // The centre icon's hit area is an 80 by 70 dp box. At 160 dpi in an 800 by 480 view, a
        // tap counts when |x-400| < 40 and |y-240| < 35, with both bounds strict.
        float iconWidth = toPixels(80) / 2;
        float iconHeight = toPixels(70) / 2;

        if (Math.abs(x - sceneRect.centerX()) < iconWidth &&
            Math.abs(y - sceneRect.centerY()) < iconHeight)
        {
            // player's tap hits the center icon.
            if (null != onHitListener)
            {
                onHitListener.onCenterTapped();
            }
        }
        else
        {
            Rect blockBarRect = blockBarRect(sceneRect);

            if (y > blockBarRect.top && y < blockBarRect.bottom &&
                x > blockBarRect.left && x < blockBarRect.right)
            {
                // These slot widths and gaps must match blockSlot and drawBlockCounts, otherwise
                // taps would select a different gift from the one drawn under the finger.
                int width = blockBarRect.height();
                int border = width/2;
                int currentX = blockBarRect.left;

                if (null != onHitListener)
                {
                    Map<Gift,Vector<Gift>> blocks = new HashMap<Gift,Vector<Gift>>();
                    blocks.putAll(GameProgress.getInstance().getGiftStock());
                    for (Map.Entry<Gift,Vector<Gift>> entry : blocks.entrySet())
                    {
                        Rect rect =
                            new Rect
                            (
                                currentX,
                                sceneRect.top,
                                currentX + width,
                                sceneRect.bottom
                            );

                        // Only x is tested here because y was already checked against the bar. A
                        // tap in the gap between two slots selects nothing.
                        if (x > rect.left && x < rect.right)
                        {
                            onHitListener.onBlockSelected(entry.getKey());
                            break;
                        }

                        // The slot position advances only for entries that were not hit, because a
                        // hit breaks out of the loop.
                        currentX += (width + border);
                    }
                }
            }
        }
    }

    protected void drawAircraft(Canvas canvas, Paint paint, Rect sceneRect)
    {
        Iterable<Aircraft> aircraftIterator = blockEngine.getWorld().getAircrafts();
        for (Aircraft aircraft : aircraftIterator)
        {
            drawAircraftMarker(canvas, paint, aircraft, sceneRect);
        }
    }

    /**
     * Draws a small bar above an aircraft showing its hit points against their maximum. Destroyed
     * aircraft are skipped, and so are undamaged aircraft, so bars appear only on aircraft that
     * have lost some hit points.
     */
    protected void drawAircraftMarker(Canvas canvas, Paint paint, Aircraft aircraft, Rect sceneRect)
    {
        // Both checks here return early, so a bar is drawn only while the aircraft is alive and
        // below its maximum hit points.
        if (aircraft.isDestroyed())
        {
            return;
        }
        
        if (aircraft.getHitPoints() == aircraft.getMaxHitPoints())
        {
            return;
        }

        if (null != onScreenPosition)
        {
            int sideWidth = toPixels(25);
            int healthBarHeight = toPixels(5);

            // The marker needs three things in turn: the projector must report the point on
            // screen, the projected z must be below 1, and the projected point must lie strictly
            // inside the view.
            if (onScreenPosition.isOnScreen(aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ()))
            {
                Vector3 result = onScreenPosition.project(aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ());

                if (result.z < 1.0f)
                {
                    if (result.x > sceneRect.left && result.x < sceneRect.right)
                    {
                        if (result.y > sceneRect.top && result.y < sceneRect.bottom)
                        {
                            // The bar is 50 dp wide and 5 dp tall, centred horizontally on the
                            // projected point and ending 5 dp above it. At 160 dpi, a point at
                            // (200,150) gives the rect (175,140,225,145).
                            Rect rect =
                                new Rect
                                (
                                    (int)(result.x - sideWidth),
                                    (int)(result.y - healthBarHeight - healthBarHeight),
                                    (int)(result.x + sideWidth),
                                    (int)result.y - healthBarHeight
                                );

                            drawHealthBar(canvas, paint, rect, aircraft.getHitPoints(), aircraft.getMaxHitPoints());
                        }
                    }
                }
            }
        }
    }

    /**
     * The overlay is painted after the view's own drawing, so it always sits on top.
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        drawOverlay(canvas);
    }

    /**
     * Uses the same health-bar rules as drawAircraftMarker. The anchor is raised by the tank's
     * depth so the bar sits over the top of the tank rather than at its base.
     */
    protected void drawEnemyMarker(Canvas canvas, Paint paint, Tank tank, Rect sceneRect)
    {
        if (tank.isDestroyed())
        {
            return;
        }
        
        if (tank.getHitPoints() == tank.getMaxHitPoints())
        {
            return;
        }

        if (null != onScreenPosition)
        {
            int sideWidth = toPixels(25);
            int healthBarHeight = toPixels(5);

            // The same lifted point is passed to both isOnScreen and project, so the visibility
            // test matches the drawn position.
            if (onScreenPosition.isOnScreen(tank.getPosX(), tank.getPosY() + tank.getDepth(), tank.getPosZ()))
            {
                Vector3 result = onScreenPosition.project(tank.getPosX(), tank.getPosY() + tank.getDepth(), tank.getPosZ());

                if (result.z < 1.0f)
                {
                    if (result.x > sceneRect.left && result.x < sceneRect.right)
                    {
                        if (result.y > sceneRect.top && result.y < sceneRect.bottom)
                        {
                            Rect rect =
                                new Rect
                                (
                                    (int)(result.x - sideWidth),
                                    (int)(result.y - healthBarHeight - healthBarHeight),
                                    (int)(result.x + sideWidth),
                                    (int)result.y - healthBarHeight
                                );

                            drawHealthBar(canvas, paint, rect, tank.getHitPoints(), tank.getMaxHitPoints());
                        }
                    }
                }
            }
        }
    }

    protected void drawEnemies(Canvas canvas, Paint paint, Rect sceneRect)
    {
        Iterable<Tank> tankIterator = blockEngine.getWorld().getTanks();
        for (Tank tank : tankIterator)
        {
            drawEnemyMarker(canvas, paint, tank, sceneRect);
        }
    }

    /**
     * Plays each gift's enter animation toward its bar slot. When drawEnter returns false, the
     * gift is added to the stock, progress is saved and the gift leaves the active list.
     */
    protected void drawActiveBlocks(Canvas canvas, Paint paint, Rect blockBarRect, Rect sceneRect)
    {
        Vector<Gift> completedBlocks = new Vector<Gift>();

        for (Gift block : activeBlocks)
        {
            if (false == block.drawEnter(canvas, paint, blockSlot(blockBarRect, block), sceneRect))
            {
                // Adding the gift to the stock can add a new slot, which changes the slot
                // positions the following blocks in this loop get from blockSlot.
                GameProgress.getInstance().addGift(block);
                completedBlocks.add(block);

                // persist progress.
                GameProgress.getInstance().save(getContext());
            }
        }

        // Finished blocks are collected and removed after the loop, because removing from a Vector
        // inside a for-each over it throws ConcurrentModificationException.
        activeBlocks.removeAll(completedBlocks);
    }

    public BlockEngine getBlockEngine()
    {
        return blockEngine;
    }

    /**
     * Takes the most recently spawned card, so cards come out last in, first out. Returns null
     * when no cards remain.
     */
    public synchronized CardInfo pollCardInfo()
    {
        if (cardInfos.size() > 0)
        {
            CardInfo info = cardInfos.lastElement();
            cardInfos.remove(info);
            return info;
        }

        return null;
    }

    public HitListener getOnHitListener()
    {
        return onHitListener;
    }

    public ScreenProjector getOnScreenPosition()
    {
        return onScreenPosition;
    }

    /**
     * Formats the time since the engine's start as two-digit minutes and seconds.
     */
    protected String getTime()
    {
        DecimalFormat formatter = new DecimalFormat("00");
        long sceneTime = System.currentTimeMillis() - blockEngine.getStartTime();
        // If the start time lies in the future, the time shows 00:00 instead of a negative value.
        if (sceneTime < 0)
        {
            sceneTime = 0;
        }
        // For example, 125400 ms gives 125 s, which shows as 02:05. Minutes are not wrapped at 60,
        // so 3700 s shows as 61:40.
        int allSeconds = (int)(sceneTime / 1000);
        int minutes = allSeconds / 60;
        int seconds = allSeconds % 60;
        return formatter.format(minutes) + ":" + formatter.format(seconds);
    }

    /**
     * Draws one slot per stock entry: a translucent frame, the gift's image and, in red with a
     * black shadow, how many gifts of that kind are held.
     */
    protected void drawBlockCounts(Canvas canvas, Paint paint, Rect blockBarRect)
    {
        Map<Gift,Vector<Gift>> blocks = new HashMap<Gift,Vector<Gift>>();
        blocks.putAll(GameProgress.getInstance().getGiftStock());

        // draw count number
        int width = blockBarRect.height();
        int border = width/2;
        int currentX = blockBarRect.left;

        // The frame extends one sixth of the slot width past each side. A 30 px slot has a 15 px
        // gap and a 5 px frame margin.
        int blockFrameBorder = border/3;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(toPixels(12));

        // set shadow layer effect around letters.
        paint.setShadowLayer
        (
            // radius
            toPixels(5),
            // x
            toPixels(3),
            // y
            toPixels(3),
            // color
            Color.BLACK
        );

        // The iteration here follows the same slot order as blockSlot and onTap.
        for (Map.Entry<Gift,Vector<Gift>> entry : blocks.entrySet())
        {
            Rect numberRect = new Rect
                              (
                                  currentX,
                                  blockBarRect.top,
                                  currentX + width,
                                  blockBarRect.bottom
                              );

            Rect frameRect =
                new Rect
                (
                    currentX - blockFrameBorder,
                    blockBarRect.top - blockFrameBorder,
                    currentX + width + blockFrameBorder,
                    blockBarRect.bottom + blockFrameBorder
                );

            // draw block frame background.
            paint.setAlpha(121);
            // The frame is drawn at alpha 121, and the alpha is restored to 255 straight after so
            // the gift image is drawn opaque.
            canvas.drawBitmap(blockFrame, new Rect(0, 0, blockFrame.getWidth(), blockFrame.getHeight()), frameRect, paint);
            paint.setAlpha(255);

            // draw block image and its count.
            Bitmap blockImage = entry.getKey().getImage();
            canvas.drawBitmap(blockImage, new Rect(0, 0, blockImage.getWidth(), blockImage.getHeight()), numberRect, paint);
            // The count's text baseline starts at the slot's bottom-right corner, so the number
            // sits just outside the image to the right.
            canvas.drawText(Integer.toString(entry.getValue().size()), numberRect.right, numberRect.bottom, paint);

            currentX += (width + border);
        }

        // The shadow is cleared because the same Paint goes on to the block animations and the
        // mini-map, which would otherwise inherit it.
        paint.setShadowLayer
        (
            0.0f,
            0.0f,
            0.0f,
            Color.BLACK
        );
    }

    /**
     * Same rule as the other markers. The fill shows the laser's hit points against their maximum,
     * and the anchor is raised by the emitter's radius.
     */
    protected void drawItemMarker(Canvas canvas, Paint paint, DebrisEmitter debrisEmitter, Rect sceneRect)
    {
        if (debrisEmitter.isDestroyed())
        {
            return;
        }
        
        if (debrisEmitter.getHitPoints() == debrisEmitter.getMaxHitPoints())
        {
            return;
        }

        if (null != onScreenPosition)
        {
            int sideWidth = toPixels(25);
            int healthBarHeight = toPixels(5);

            // The anchor is raised by the emitter's radius, and the same lifted point is used for
            // both the visibility test and the projection.
            if (onScreenPosition.isOnScreen(debrisEmitter.getPosX(), debrisEmitter.getPosY()+debrisEmitter.getRadius(), debrisEmitter.getPosZ()))
            {
                Vector3 result = onScreenPosition.project(debrisEmitter.getPosX(), debrisEmitter.getPosY()+debrisEmitter.getRadius(), debrisEmitter.getPosZ());

                if (result.z < 1.0f)
                {
                    if (result.x > sceneRect.left && result.x < sceneRect.right)
                    {
                        if (result.y > sceneRect.top && result.y < sceneRect.bottom)
                        {
                            Rect rect =
                                new Rect
                                (
                                    (int)(result.x - sideWidth),
                                    (int)(result.y - healthBarHeight - healthBarHeight),
                                    (int)(result.x + sideWidth),
                                    (int)result.y - healthBarHeight
                                );

                            drawHealthBar(canvas, paint, rect, debrisEmitter.getHitPoints(), debrisEmitter.getMaxHitPoints());
                        }
                    }
                }
            }
        }
    }

    protected void drawItems(Canvas canvas, Paint paint, Rect sceneRect)
    {
        Iterable<DebrisEmitter> debrisEmitterIterator = blockEngine.getWorld().getDebrisEmitters();
        for (DebrisEmitter debrisEmitter : debrisEmitterIterator)
        {
            drawItemMarker(canvas, paint, debrisEmitter, sceneRect);
        }
    }

    /**
     * Draws a translucent red box with a thin black outline and centres the level name in white
     * inside it.
     */
    protected void drawTitleBar(Canvas canvas, Rect rect, Paint paint)
    {
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(160);
        canvas.drawRect(rect, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        paint.setAlpha(160);
        canvas.drawRect(rect, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(toPixels(14));

        String title = blockEngine.getWorld().getLevelName();
        // The text baseline is set one text size below the box's top, so the glyphs sit inside the
        // box.
        canvas.drawText(title, rect.centerX() - paint.measureText(title)/2, rect.top + paint.getTextSize(), paint);
    }

    /**
     * Fills the left part of the rect in proportion to health over maxHealth and outlines the
     * whole rect in black. maxHealth must not be zero, because the integer division would throw.
     */
    protected void drawHealthBar(Canvas canvas, Paint paint, Rect sceneRect, int health, int maxHealth)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        paint.setAlpha(128);
        // The integer division truncates. A 50 px bar at 3 of 7 hit points fills 150/7 = 21 px.
        int fill = sceneRect.width() * health / maxHealth;
        canvas.drawRect(sceneRect.left, sceneRect.top, sceneRect.left + fill, sceneRect.bottom, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(sceneRect, paint);
    }

    /**
     * Draws a top-down map in which world X runs to the right and world Z runs down, with the
     * world origin at the map's centre. It then shows how many aircraft and tanks are still alive.
     */
    protected void drawMiniMap(Canvas canvas, Paint paint, Rect sceneRect)
    {
        // The scale is map pixels per world unit. A 150 px map over a view width of 75 gives a
        // scale of 2.
        float dx = sceneRect.width() / blockEngine.getWorld().getViewWidth();
        float dy = sceneRect.height() / blockEngine.getWorld().getViewHeight();

        // draw background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(121);
        canvas.drawRect(sceneRect, paint);

        // draw aircraft.
        int aircraftMarkerSize = toPixels(3);
        int activeAircraft = 0;
        paint.setColor(Color.RED);
        paint.setAlpha(121);
        for (Aircraft aircraft : blockEngine.getWorld().getAircrafts())
        {
            if (false == aircraft.isDestroyed())
            {
                // The centre offset puts world x=-20 at 150/2 + (-20*2) = 35 px from the map's
                // left edge in that example.
                canvas.drawCircle
                (
                    aircraft.getPosX() * dx + sceneRect.width() / 2 + sceneRect.left,
                    aircraft.getPosZ() * dy + sceneRect.height() / 2 + sceneRect.top,
                    aircraftMarkerSize,
                    paint
                );

                activeAircraft += 1;
            }
        }

        // draw tanks.
        int tankMarkerSize = toPixels(1.5);
        int activeTanks = 0;
        // Tanks are drawn in the red still set on the paint from the aircraft loop, as small
        // squares 1.5 dp out from their centre on each side.
        for (Tank tank : blockEngine.getWorld().getTanks())
        {
            if (false == tank.isDestroyed())
            {
                int x = (int)(tank.getPosX() * dx + sceneRect.width() / 2 + sceneRect.left);
                int y = (int)(tank.getPosZ() * dy + sceneRect.height() / 2 + sceneRect.top);

                canvas.drawRect
                (
                    x - tankMarkerSize,
                    y - tankMarkerSize,
                    x + tankMarkerSize,
                    y + tankMarkerSize,
                    paint
                );

                activeTanks += 1;
            }
        }

        // The base is drawn only when the world has one, as a cyan square the same size as a tank
        // marker.
        if (null != blockEngine.getWorld().getHome())
        {
            // draw the player's base (HOME).
            ShellItem shellItem = blockEngine.getWorld().getHome();

            paint.setColor(Color.CYAN);
            paint.setAlpha(121);

            int x = (int)(shellItem.getPosX() * dx + sceneRect.width() / 2 + sceneRect.left);
            int y = (int)(shellItem.getPosZ() * dy + sceneRect.height() / 2 + sceneRect.top);

            canvas.drawRect
            (
                x - tankMarkerSize,
                y - tankMarkerSize,
                x + tankMarkerSize,
                y + tankMarkerSize,
                paint
            );
        }

        // draw player.
        int playerMarkerSize = toPixels(3);
        // The player's marker is drawn after the other markers, so it lies on top of any of them
        // at the same spot.
        paint.setColor(Color.BLUE);
        paint.setAlpha(121);
        canvas.drawCircle
            (
                blockEngine.getWorld().getPlayer().getPosX() * dx + sceneRect.width() / 2 + sceneRect.left,
                blockEngine.getWorld().getPlayer().getPosZ() * dy + sceneRect.height() / 2 + sceneRect.top,
                playerMarkerSize,
                paint
            );

        // draw numbers of aircraft and tanks.
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(toPixels(14));
        // The counts include only objects that are not destroyed, the same ones drawn on the map.
        canvas.drawText(aircraftLabel + activeAircraft, sceneRect.left + toPixels(5), sceneRect.top + toPixels(15), paint);
        canvas.drawText(enemyLabel + activeTanks, sceneRect.left + toPixels(5), sceneRect.top + toPixels(35), paint);
    }

    /**
     * Builds the overlay layout for the current view size and draws every part in a fixed order.
     * Because the method is synchronized, the spawn, poll and add methods cannot change the card
     * or block lists while this pass iterates them.
     */
    protected synchronized void drawOverlay(Canvas canvas)
    {
        if (null != canvas)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            Rect sceneRect =
                new Rect
                (
                    0,
                    0,
                    getWidth(),
                    getHeight()
                );

            // The player's health bar runs from 100 dp in from the left to 190 dp in from the
            // right, between 8 dp and 23 dp below the top.
            Rect healthBarRect =
                new Rect
                (
                    sceneRect.left + toPixels(100),
                    sceneRect.top + toPixels(8),
                    sceneRect.right - toPixels(190),
                    sceneRect.top + toPixels(23)
                );

            Rect titleBarRect =
                new Rect
                (
                    sceneRect.left + toPixels(5),
                    sceneRect.top + toPixels(5),
                    sceneRect.left + toPixels(80),
                    sceneRect.top + toPixels(26)
                );

            Rect scoreBarRect =
                new Rect
                (
                    sceneRect.right - toPixels(80),
                    sceneRect.top + toPixels(5),
                    sceneRect.right - toPixels(5),
                    sceneRect.top + toPixels(26)
                );

            // The mini-map is a 150 dp square in the bottom-left corner.
            Rect miniMapRect =
                new Rect
                (
                    sceneRect.left,
                    sceneRect.bottom - toPixels(150),
                    sceneRect.left + toPixels(150),
                    sceneRect.bottom
                );

            Rect blockBarRect = blockBarRect(sceneRect);

            // Later draws cover earlier ones, so card and block animations appear over the bars,
            // and the mini-map, drawn last, covers everything under it.
            drawTitleBar(canvas, titleBarRect, paint);
            drawScoreBox(canvas, scoreBarRect, paint);
            // The player's health bar shows the aircraft's hit points against their maximum.
            drawHealthBar(canvas, paint, healthBarRect, blockEngine.getWorld().getAircraft().getHitPoints(), blockEngine.getWorld().getAircraft().getMaxHitPoints());
            drawEnemies(canvas, paint, sceneRect);
            drawAircraft(canvas, paint, sceneRect);
            drawItems(canvas, paint, sceneRect);
            drawCards(canvas, paint, sceneRect);
            drawBlockCounts(canvas, paint, blockBarRect);
            drawDeferredBlocks(canvas, paint, blockBarRect, sceneRect);
            drawActiveBlocks(canvas, paint, blockBarRect, sceneRect);

            // The mini-map is drawn only after setShowMap(true).
            if (showMap)
            {
                drawMiniMap(canvas, paint, miniMapRect);
            }
        }
    }

    /**
     * Draws the same translucent red box as the title bar, with the score label and the world's
     * score centred in white.
     */
    protected void drawScoreBox(Canvas canvas, Rect rect, Paint paint)
    {
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(160);
        canvas.drawRect(rect, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        paint.setAlpha(160);
        canvas.drawRect(rect, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(toPixels(14));

        // The label and the number are joined without a separator, so any spacing has to come from
        // the label string.
        String score = scoreLabel + blockEngine.getWorld().getScore();
        canvas.drawText(score, rect.centerX() - paint.measureText(score)/2, rect.top + paint.getTextSize(), paint);

        // draw again.
        canvas.drawText(score, rect.centerX() - paint.measureText(score)/2, rect.top + paint.getTextSize(), paint);
    }

    /**
     * Plays each gift's exit animation from its bar slot. When drawExit returns false, the gift's
     * effect is applied to the world and the gift is dropped from the list, which is removed from
     * after the loop for the same reason as in drawActiveBlocks.
     */
    protected void drawDeferredBlocks(Canvas canvas, Paint paint, Rect blockBarRect, Rect sceneRect)
    {
        Vector<Gift> dropBlocks = new Vector<Gift>();

        for (Gift block : deferredBlocks)
        {
            if (false == block.drawExit(canvas, paint, blockSlot(blockBarRect, block), sceneRect))
            {
                // The gift's effect takes hold only when its exit animation has finished, not at
                // the moment it was queued.
                block.apply(blockEngine.getWorld());
                dropBlocks.add(block);
            }
        }

        deferredBlocks.removeAll(dropBlocks);
    }

    /**
     * Queues a gift to animate into the bar. It is added to the stock only once its enter
     * animation finishes.
     */
    public synchronized void addActiveBlock(Gift block)
    {
        activeBlocks.add(block);
    }

    public void setBlockEngine(BlockEngine blockEngine)
    {
        this.blockEngine = blockEngine;
    }

    public void setOnHitListener(HitListener onHitListener)
    {
        this.onHitListener = onHitListener;
    }

    public void setOnScreenPosition(ScreenProjector onScreenPosition)
    {
        this.onScreenPosition = onScreenPosition;
    }

    public void setShowMap(boolean showMap)
    {
        this.showMap = showMap;
    }

    // convert density-independent units to pixels.
    protected int toPixels(double x)
    {
        // This scales by densityDpi over the 160 dpi baseline and truncates toward zero. For
        // example, 80 at 320 dpi gives 160 px, and 1.5 at 160 dpi gives 1 px.
        return (int)(getContext().getResources().getDisplayMetrics().densityDpi * x / DisplayMetrics.DENSITY_DEFAULT);
    }

    public boolean isShowMap()
    {
        return showMap;
    }

    /**
     * Projects a world point to the screen and queues a card, with one of the two card bitmaps
     * picked at random, to fly from there to the centre. duration is measured in overlay draws.
     */
    public synchronized void spawnCard(float spawnX, float spawnY, float spawnZ, int duration)
    {
        Vector3 coord = onScreenPosition.project(spawnX, spawnY, spawnZ);
        cardInfos.add(new CardInfo(cardBitmaps[random.nextInt(cardBitmaps.length)], coord.x, coord.y, duration));
    }

    /**
     * Queues a gift to animate out of its bar slot; the gift is applied to the world when that
     * animation finishes.
     */
    public synchronized void addDeferredBlock(Gift block)
    {
        deferredBlocks.add(block);
    }
}
