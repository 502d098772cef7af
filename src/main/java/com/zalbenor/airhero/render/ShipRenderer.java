/*
 * Renders a tracked vehicle from a hand-built hull mesh, a TrackRenderer and a TurretRenderer that
 * all share one transform. draw and drawBack move and turn a model-view matrix only when the item
 * is a living Tank, then hand it to drawParts or drawShadowParts. Those draw the hull and wheels
 * first and then add the cannon angle to the same matrix for the turret, so the turret turns on
 * top of the body. setItem, setParent and load are forwarded to every part, and the hull geometry
 * is built once in the constructor.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

public class ShipRenderer implements Drawable2 {

    private TurretRenderer turret;
    private TrackRenderer tracks;
    private TriangleMesh hull;
    private BasicItem item;


    public ShipRenderer(Bitmap turretTexture,
                        Bitmap cannonTexture,
                        Bitmap hullTexture,
                        Bitmap wheelsTexture,
                        Bitmap wheelsBorder) {
        turret = new TurretRenderer(turretTexture, cannonTexture);
        hull = new TriangleMesh(hullTexture);
        tracks = new TrackRenderer(wheelsTexture, wheelsBorder);


        // The hull triangles exist from construction on, so load only has to upload what buildHull
        // added.
        initialize();
    }

    private void initialize() {
        buildHull();
    }

    /**
     * Order matters: the cannon rotation below changes modelViewMatrix in place, so the hull and
     * wheels must be drawn before it or they would turn with the turret.
     */
    public void drawParts(GL10 gl10, float[] modelViewMatrix) {
        hull.drawInGroup(gl10, modelViewMatrix);
        tracks.drawWheels(gl10, modelViewMatrix);

        if (item!=null && item instanceof Tank)
        {
            Tank t = (Tank) item;
            // The cannon angle is in radians, so an angle of π/4 turns the turret 45° about -Y
            // relative to the hull.
            Matrix.rotateM(modelViewMatrix, 0,(float)(t.getCannonAngle()*180/Math.PI), 0, -1.0f, 0);
        }
        turret.drawTurret(gl10, modelViewMatrix);
    }

    /**
     * Mirrors drawParts for the shadow pass, with the same in-place cannon rotation, so both
     * passes place the turret alike.
     */
    public void drawShadowParts(GL10 gl10, float[] modelViewMatrix) {
        hull.drawShadowInGroup(gl10, modelViewMatrix);
        tracks.drawWheelShadow(gl10, modelViewMatrix);

        if (item!=null && item instanceof Tank)
        {
            Tank t = (Tank) item;
            Matrix.rotateM(modelViewMatrix, 0,(float)(t.getCannonAngle()*180/Math.PI), 0, -1.0f, 0);

        }
        turret.drawTurretShadow(gl10, modelViewMatrix);
    }


    @Override
    public void draw(GL10 gl10) {
        float modelViewMatrix[]= new float[16];
        Matrix.setIdentityM(modelViewMatrix, 0);
        // Only a Tank is moved; a null item or any other item type leaves the identity matrix and
        // draws the ship at the origin.
        if (item!=null && item instanceof Tank)
        {
            Tank t = (Tank) item;
            // A Tank that is not alive draws nothing at all, not even at the origin.
            if (!t.isAlive())
            {
                return;
            }
            Matrix.translateM(modelViewMatrix,0,
                    item.getPosX(),
                    item.getPosY(),
                    item.getPosZ());

            // Same quarter-turn offset as the other renderers: heading 0 becomes a 90° turn about
            // -Y.
            Matrix.rotateM(modelViewMatrix, 0,(float)(item.getHeading()*180/Math.PI+90), 0, -1.0f, 0);

        }
        drawParts(gl10, modelViewMatrix);
    }

    @Override
    public void drawBack(GL10 gl10) {
        float modelViewMatrix[]= new float[16];
        Matrix.setIdentityM(modelViewMatrix, 0);
        if (item!=null && item instanceof Tank)
        {
            Tank t = (Tank) item;
            if (!t.isAlive())
            {
               return;
            }
            Matrix.translateM(modelViewMatrix,0,
                    item.getPosX(),
                    item.getPosY(),
                    item.getPosZ());

            Matrix.rotateM(modelViewMatrix, 0,(float)(item.getHeading()*180/Math.PI+90), 0, -1.0f, 0);

        }
        drawShadowParts(gl10, modelViewMatrix);
    }

    @Override
    public void setParent(GlResource parent) {
        turret.setParent(parent);
        hull.setParent(parent);
        tracks.setParent(parent);

    }

    @Override
    public GlResource getParent() {
        // Reads the parent from the turret only, which matches the others just because setParent
        // gives all three the same value.
        return turret.getParent();
    }

    @Override
    public void setItem(BasicItem item) {
        // The turret and tracks keep their own copy of the item, so a new item must pass through
        // here to reach them.
        this.item = item;
        turret.setItem(item);
        tracks.setItem(item);
    }

    @Override
    public void load(GL10 gl10) {

        turret.load(gl10);
        hull.load(gl10);
        tracks.load(gl10);
    }

    /**
     * Builds the hull as a side profile swept between x = -2 and x = 2, plus two flat end caps. In
     * P, each even index is the x = -2 point and the next odd index is its x = 2 twin. The profile
     * goes from the bottom at z = -3.1 up over the top and down to the bottom at z = 3.1. P[16]
     * and P[17] repeat P[0] and P[1] to close the loop along the bottom.
     */
    protected void buildHull() {
        TriangleMesh.Vector3 P[] = new TriangleMesh.Vector3[18];

        P[0] = new TriangleMesh.Vector3(-2, 0.75f, -3.1f);
        P[1] = new TriangleMesh.Vector3(2, 0.75f, -3.1f);
        P[2] = new TriangleMesh.Vector3(-2, 1.125f, -3.3f);
        P[3] = new TriangleMesh.Vector3(2, 1.125f, -3.3f);
        P[4] = new TriangleMesh.Vector3(-2, 1.48f, -3.1f);
        P[5] = new TriangleMesh.Vector3(2, 1.48f, -3.1f);
        P[6] = new TriangleMesh.Vector3(-2, 1.5f, -2.0f);
        P[7] = new TriangleMesh.Vector3(2, 1.5f, -2.0f);
        P[8] = new TriangleMesh.Vector3(-2, 1.5f, 2.0f);
        P[9] = new TriangleMesh.Vector3(2, 1.5f, 2.0f);
        P[10] = new TriangleMesh.Vector3(-2, 1.48f, 3.1f);
        P[11] = new TriangleMesh.Vector3(2, 1.48f, 3.1f);
        P[12] = new TriangleMesh.Vector3(-2, 1.125f, 3.3f);
        P[13] = new TriangleMesh.Vector3(2, 1.125f, 3.3f);
        P[14] = new TriangleMesh.Vector3(-2, 0.75f, 3.1f);
        P[15] = new TriangleMesh.Vector3(2, 0.75f, 3.1f);
        P[16] = new TriangleMesh.Vector3(-2, 0.75f, -3.1f);
        P[17] = new TriangleMesh.Vector3(2, 0.75f, -3.1f);

        TriangleMesh.Vector2 T[] = new TriangleMesh.Vector2[18];
        T[0] = new TriangleMesh.Vector2(-0.2f, -0.39f);
        T[1] = new TriangleMesh.Vector2(0.2f, -0.39f);
        T[2] = new TriangleMesh.Vector2(-0.2f, -0.37f);
        T[3] = new TriangleMesh.Vector2(0.2f, -0.37f);
        T[4] = new TriangleMesh.Vector2(-0.2f, -0.31f);
        T[5] = new TriangleMesh.Vector2(0.2f, -0.31f);
        T[6] = new TriangleMesh.Vector2(-0.2f, -0.2f);
        T[7] = new TriangleMesh.Vector2(0.2f, -0.2f);
        T[8] = new TriangleMesh.Vector2(-0.2f, 0.2f);
        T[9] = new TriangleMesh.Vector2(0.2f, 0.2f);
        T[10] = new TriangleMesh.Vector2(-0.2f, 0.31f);
        T[11] = new TriangleMesh.Vector2(0.2f, 0.31f);
        T[12] = new TriangleMesh.Vector2(-0.2f, 0.41f);
        T[13] = new TriangleMesh.Vector2(0.2f, 0.41f);
        T[14] = new TriangleMesh.Vector2(-0.2f, 0.35f);
        T[15] = new TriangleMesh.Vector2(0.2f, 0.35f);
        T[16] = new TriangleMesh.Vector2(-0.2f, -0.39f);
        T[17] = new TriangleMesh.Vector2(0.2f, -0.39f);

        // mx and my start at 0, so only negative coordinates shift the texture; here the minima
        // are u -0.2 and v -0.39.
        float mx = 0;
        float my = 0;
        int i;
        for (i = 0; i < 18; i++) {
            if (T[i].u < mx) {
                mx = T[i].u;
            }
            if (T[i].v < my) {
                my = T[i].v;
            }
        }

        // Moves every coordinate so the smallest becomes 0; T[0] (-0.2, -0.39) becomes (0, 0) and
        // T[13] (0.2, 0.41) becomes (0.4, 0.8).
        for (i = 0; i < 18; i++) {
            T[i].u -= mx;
            T[i].v -= my;
        }

        // Each step joins the pair (i-3, i-2) to the pair (i-1, i) with two triangles, so i = 3, 5
        // … 17 gives 8 quads and 16 triangles around the profile.
        for (i = 3; i < 18; i += 2) {
            hull.addTriangle(new TriangleMesh.Triangle(P[i], P[i - 2], P[i - 3], T[i], T[i - 2], T[i - 3]));
            hull.addTriangle(new TriangleMesh.Triangle(P[i - 3], P[i - 1], P[i], T[i - 3], T[i - 1], T[i]));
        }


        // Each nose entry is the matching profile point's (y, z) scaled by 0.1; for example
        // nose[0] (0.075, -0.31) matches P[0] at y 0.75, z -3.1, and nose[3] matches P[6].
        TriangleMesh.Vector2 nose[] = new TriangleMesh.Vector2[8];

        nose[0] = new TriangleMesh.Vector2(0.075f, -0.31f);
        nose[1] = new TriangleMesh.Vector2(0.1125f, -0.33f);
        nose[2] = new TriangleMesh.Vector2(0.148f, -0.31f);
        nose[3] = new TriangleMesh.Vector2(0.150f, -0.20f);
        nose[4] = new TriangleMesh.Vector2(0.150f, 0.20f);
        nose[5] = new TriangleMesh.Vector2(0.148f, 0.31f);
        nose[6] = new TriangleMesh.Vector2(0.1125f, 0.33f);
        nose[7] = new TriangleMesh.Vector2(0.075f, 0.31f);

        // Every u is positive, so mnx stays 0; the smallest v is -0.33, so nose[1].v becomes 0 and
        // nose[6].v becomes 0.66.
        float mnx = 0;
        float mny = 0;
        for (i = 0; i < 8; i++) {
            if (nose[i].u < mnx) {
                mnx = nose[i].u;
            }
            if (nose[i].v < mny) {
                mny = nose[i].v;
            }
        }

        for (i = 0; i < 8; i++) {
            nose[i].u -= mnx;
            nose[i].v -= mny;
        }

        // The x = 2 cap is a fan from P[1] over the odd points, and the x = -2 cap is a fan from
        // P[0] over the even points. The cap triangles list their corners in reverse order, so the
        // two caps have opposite winding.
        hull.addTriangle(new TriangleMesh.Triangle(P[1], P[3], P[5], nose[0], nose[1], nose[2]));
        hull.addTriangle(new TriangleMesh.Triangle(P[4], P[2], P[0], nose[2], nose[1], nose[0]));
        hull.addTriangle(new TriangleMesh.Triangle(P[1], P[5], P[7], nose[0], nose[2], nose[3]));
        hull.addTriangle(new TriangleMesh.Triangle(P[6], P[4], P[0], nose[3], nose[2], nose[0]));
        hull.addTriangle(new TriangleMesh.Triangle(P[1], P[7], P[9], nose[0], nose[3], nose[4]));
        hull.addTriangle(new TriangleMesh.Triangle(P[8], P[6], P[0], nose[4], nose[3], nose[0]));
        hull.addTriangle(new TriangleMesh.Triangle(P[1], P[9], P[11], nose[0], nose[4], nose[5]));
        hull.addTriangle(new TriangleMesh.Triangle(P[10], P[8], P[0], nose[5], nose[4], nose[0]));
        hull.addTriangle(new TriangleMesh.Triangle(P[1], P[11], P[15], nose[0], nose[5], nose[7]));
        hull.addTriangle(new TriangleMesh.Triangle(P[14], P[10], P[0], nose[7], nose[5], nose[0]));

        // These close the bump at the far end (P[13] and P[12]), which the fans skip when they
        // jump from index 11 to 15 and from 10 to 14.
        hull.addTriangle(new TriangleMesh.Triangle(P[15], P[11], P[13], nose[7], nose[5], nose[6]));
        hull.addTriangle(new TriangleMesh.Triangle(P[14], P[12], P[10], nose[7], nose[6], nose[5]));

        // Called after every triangle has been added, so the mesh holds the full hull.
        hull.build();
    }

}
