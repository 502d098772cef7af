/*
 * Power-up that, on its first apply, attaches two beams to the aircraft, one on each side. The
 * beam positions come from running local offsets through a model matrix built from the aircraft's
 * position and its heading, pitch and roll. The enter and exit animations and the clone and getKey
 * behaviour follow the same frame counting and parent link as the other gifts.
 */
package com.zalbenor.airhero.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.Matrix;

import com.zalbenor.airhero.R;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.AttachedItem;
import com.zalbenor.airhero.item.ItemManager;

public class GiftLaser implements Gift {
  private Bitmap image = null;
  /**
   * Makes apply act once per instance; a second call returns false without adding beams.
   */
  private boolean applied = false;
  
  private int enterFrame = 0;
  private int exitFrame = 0;
  private int duration = 20;
  /**
   * Set only by clone to the instance it was copied from; getKey returns it.
   */
  private Gift parent = null;
  
  public GiftLaser(Context context, int duration) {
    BitmapFactory.Options sourceOptions = new BitmapFactory.Options();
    image = BitmapFactory.decodeResource(context.getResources(), 
        R.drawable.laser_gift, sourceOptions);
    this.duration = duration;
  }
  
  private GiftLaser() { //Hide the default constructor.
  }

  @Override
  public String getType() {
    return "GIFT_LASER";
  }
  
  @Override
  public Gift clone() {
    GiftLaser clone = new GiftLaser();
    clone.image = image;
    clone.duration = duration;
    clone.enterFrame = 0;
    clone.exitFrame = 0;
    clone.parent = this;
    return clone;
  }

  @Override
  public boolean apply(ItemManager items) {
    if (applied == false) {
      final Aircraft aircraft = items.getAircraft();
      // Matrix is built as translate, then heading, pitch and roll rotations, so a local point is
      // rolled first, then pitched, then turned by heading, and moved to the aircraft position
      // last.
      float[] matrix = new float[16];
      Matrix.setIdentityM(matrix, 0);
      Matrix.translateM(matrix, 0, aircraft.getPosX(), aircraft.getPosY(), aircraft.getPosZ());
      // Angles are stored in radians and converted to degrees for rotateM; heading gets an extra
      // 90 degrees about the negative y axis.
      Matrix.rotateM(matrix, 0, (float)(aircraft.getHeading() * 180.0 / Math.PI + 90), 0f, -1f, 0f);
      Matrix.rotateM(matrix, 0, (float)(aircraft.getPitch() * 180.0 / Math.PI), 1f, 0f, 0f);
      Matrix.rotateM(matrix, 0, (float)(aircraft.getRoll() * 180.0 / Math.PI), 0f, 0f, -1f);

      // offsetDir -1 and 1 place the two beams on opposite sides of the aircraft.
      items.addAttachedItem(createBeam(-1, matrix, aircraft, items));
      items.addAttachedItem(createBeam(1, matrix, aircraft, items));
      
      applied = true;
      return true;
    }
    return false;
  }

  @Override
  public boolean drawEnter(Canvas canvas, Paint paint, Rect from, Rect to) {
    // drawEnter advances enterFrame and drawExit advances exitFrame; each animation runs once per
    // instance and then returns false.
    if (enterFrame < duration) {      
      ++enterFrame;
      int expand = 5;
      int baseWidth = from.width() * expand;
      int baseHeight = from.height() * expand;
      // Grows at the centre of to for the first half of the frames, then shrinks and slides back
      // to from over the second half.
      if (enterFrame < duration / 2) {
        int currentWidth = baseWidth / 2 * enterFrame * 2 / duration;
        int currentHeight = baseHeight / 2 * enterFrame * 2 / duration;
        
        Rect source = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(
            to.centerX() - currentWidth, 
            to.centerY() - currentHeight, 
            to.centerX() + currentWidth, 
            to.centerY() + currentHeight);
        
        canvas.drawBitmap(image, source, dest, paint);
      } else {
        float percentage = ((float)(enterFrame - duration / 2)) * 2 / duration;
        int currentWidth =  (int)(baseWidth / 2 * (1 - percentage) + from.width() / 2 * percentage);
        int currentHeight = (int)(baseHeight / 2 * (1 - percentage) + from.height() / 2 * percentage);
        int currentX = (int)(to.centerX() * (1 - percentage) + from.centerX() * percentage);
        int currentY = (int)(to.centerY() * (1 - percentage) + from.centerY() * percentage);
        
        Rect source = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(
            currentX - currentWidth, currentY - currentHeight, 
            currentX + currentWidth, currentY + currentHeight);
        
        canvas.drawBitmap(image, source, dest, paint);
      }
      return true;
    }
    return false;
  }

  @Override
  public Bitmap getImage() {
    return image;
  }

  @Override
  public boolean drawExit(Canvas canvas, Paint paint, Rect from, Rect to) {
    if (exitFrame < duration) {
      ++exitFrame;
      int expand = 5;
      int baseWidth = from.width() * expand;
      int baseHeight = from.height() * expand;
      // Moves from from toward the centre of to while growing, then holds the peak size and fades
      // out over the second half.
      if (exitFrame < duration / 2) {
        float percentage = ((float)exitFrame) * 2 / duration;
        int currentWidth =  (int)(baseWidth / 2 * percentage + from.width() / 2 * (1 - percentage));
        int currentHeight = (int)(baseHeight / 2 * percentage + from.height() / 2 * (1 - percentage));
        int currentX = (int)(to.centerX() * percentage + from.centerX() * (1 - percentage));
        int currentY = (int)(to.centerY() * percentage + from.centerY() * (1 - percentage));
        
        Rect source = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(
            currentX - currentWidth, currentY - currentHeight, 
            currentX + currentWidth, currentY + currentHeight);
        
        canvas.drawBitmap(image, source, dest, paint);
      } else {
        int width = baseWidth / 2;
        int height = baseHeight / 2;
        
        Rect source = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(
            to.centerX() - width, to.centerY() - height, 
            to.centerX() + width, to.centerY() + height);
        
        // Alpha falls from 255 at the midpoint to 0 at the last frame; the next line restores it
        // so the shared Paint is not left faded.
        paint.setAlpha((int)(((float)(duration - exitFrame)) * 2 / duration * 255));
        canvas.drawBitmap(image, source, dest, paint);
        paint.setAlpha(255);
      }
      return true;
    }
    return false;
  }
  
  public AttachedItem createBeam(float offsetDir, float[] matrix, Aircraft aircraft, ItemManager items) {
    // Every beam deals 20 and moves at speed 30, whatever the gift's own duration.
    final int beamDamage = 20;
    final float beamSpeed = 30;
    AttachedItem beam = new AttachedItem(aircraft, beamSpeed, offsetDir, beamDamage);
    // Local point in homogeneous form: x is the side offset and z is -3.5 along the aircraft's
    // local axis.
    float[] point = new float[] {offsetDir, 0, -3.5f, 1};
    float[] result = new float[4];
    Matrix.multiplyMV(result, 0, matrix, 0, point, 0);
    // Divides by w to leave homogeneous form; translate and rotate keep the last row at 0 0 0 1,
    // so w stays 1.
    beam.setPosX(result[0] / result[3]);
    beam.setPosY(result[1] / result[3]);
    beam.setPosZ(result[2] / result[3]);
    // The beam takes the aircraft's current orientation so it points the same way.
    beam.setAngles(aircraft.getHeading(), aircraft.getPitch(), aircraft.getRoll());
    return beam;
  }

  @Override
  public Gift getKey() {
    return parent;
  }
}
