/*
 * Draws a projectile-like item as a sphere and a cylinder that share one texture and one
 * transform. draw and drawBack build a model-view matrix from the item's position and heading,
 * plus pitch when the item is a Projectile2. They then pass it to drawRotatedPass or
 * drawOverlayPass, which add a 90° tilt about X and hand the same matrix to both meshes. With no
 * item set, the meshes draw at the origin, and a destroyed item draws nothing. setParent and load
 * reach both meshes, and getParent reports the sphere's parent.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.Projectile2;
import com.zalbenor.airhero.mesh.CylinderMesh;
import com.zalbenor.airhero.mesh.SphereMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

public class CompositeItemRenderer implements Drawable2 {

    private SphereMesh sphere;
    private CylinderMesh shell;

    private BasicItem item;

    /**
     * Both meshes get the same 0.08 first argument, 9 segments and this one bitmap in every
     * texture slot.
     */
    public CompositeItemRenderer(Bitmap texture)
    {
        sphere = new SphereMesh(0.08f, 9, texture);
        shell = new CylinderMesh(0.08f, 0.5f, 9, texture,texture,texture);
    }

    @Override
    public void draw(GL10 gl10) {
        float modelViewMatrix[]= new float[16];
        Matrix.setIdentityM(modelViewMatrix, 0);
        // A null item keeps the identity matrix, so the pair is still drawn, at the world origin.
        if (item!=null)
        {
            if (item.isDestroyed())
            {
                return;
            }
            Matrix.translateM(modelViewMatrix,0,
                    item.getPosX(),
                    item.getPosY(),
                    item.getPosZ());

            // Heading is in radians and is turned into degrees plus a quarter turn about -Y;
            // heading 0 gives 90°, and heading π/2 gives 180°.
            Matrix.rotateM(modelViewMatrix, 0,(float)(item.getHeading()*180/Math.PI+90), 0, -1.0f, 0);

            if (item instanceof Projectile2)
            {
               Projectile2 p = (Projectile2) item;
               // Pitch comes after heading, so it tilts about the X axis that the heading has
               // already turned.
               Matrix.rotateM(modelViewMatrix, 0,(float)(p.getPitch()*180/Math.PI), 1.0f,0, 0);

            }
        }
        drawRotatedPass(gl10, modelViewMatrix);
    }

    @Override
    public void setParent(GlResource parent) {
        sphere.setParent(parent);
        shell.setParent(parent);
    }

    @Override
    public GlResource getParent()
    {
        return sphere.getParent();
    }

    @Override
    public void setItem(BasicItem item) {
        this.item = item;
    }


    /**
     * Builds the same transform as draw but hands it to the shadow pass, so the two passes stay
     * in step only while both blocks match.
     */
    @Override
    public void drawBack(GL10 gl10) {
        float modelViewMatrix[]= new float[16];
        Matrix.setIdentityM(modelViewMatrix, 0);
        if (item!=null)
        {
            if (item.isDestroyed())
            {
                return;
            }
            Matrix.translateM(modelViewMatrix,0,
                    item.getPosX(),
                    item.getPosY(),
                    item.getPosZ());

            Matrix.rotateM(modelViewMatrix, 0,(float)(item.getHeading()*180/Math.PI+90), 0, -1.0f, 0);

            if (item instanceof Projectile2)
            {
                Projectile2 p = (Projectile2) item;
                Matrix.rotateM(modelViewMatrix, 0,(float)(p.getPitch()*180/Math.PI), 1.0f,0, 0);

            }
        }
        drawOverlayPass(gl10, modelViewMatrix);

    }

    @Override
    public void load(GL10 gl10) {

        shell.load(gl10);
        sphere.load(gl10);
    }

    /**
     * Rotates the caller's array in place, so calling this twice with one array would stack two
     * 90° tilts.
     */
    public void drawOverlayPass(GL10 gl10, float[] modelViewMatrix)
    {
        Matrix.rotateM(modelViewMatrix, 0,90, 1.0f, 0, 0);

        sphere.drawShadowInGroup(gl10, modelViewMatrix);
        shell.drawShadowInGroup(gl10, modelViewMatrix);

    }

    /**
     * The tilt is written into the passed matrix before both meshes use it, so sphere and shell
     * stay aligned; draw makes a fresh matrix each call, so the tilt does not build up over
     * frames.
     */
    public void drawRotatedPass(GL10 gl10, float[] modelViewMatrix)
    {
        Matrix.rotateM(modelViewMatrix, 0,90, 1.0f, 0, 0);

        sphere.drawInGroup(gl10, modelViewMatrix);
        shell.drawInGroup(gl10, modelViewMatrix);
    }

}
