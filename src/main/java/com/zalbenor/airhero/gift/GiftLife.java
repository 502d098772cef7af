/*
 * Power-up that, on its first apply, plays the gift sound and restores up to five hit points to
 * the aircraft. drawEnter and drawExit each draw one animation frame per call and return true
 * until duration frames have passed. clone makes a copy that shares the bitmap and duration,
 * starts both counters at zero and is linked back to this instance, which getKey then returns.
 */
package com.zalbenor.airhero.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zalbenor.airhero.R;
import com.zalbenor.airhero.engine.SoundManager;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.ItemManager;

public class GiftLife implements Gift {
  private Bitmap image = null;
  /**
   * Makes apply act once per instance; later calls return false and leave hit points alone.
   */
  private boolean applied = false;
  
  private int enterFrame = 0;
  private int exitFrame = 0;
  /**
   * Frames per animation; the public constructor replaces the default of 20.
   */
  private int duration = 20;
  private Gift parent = null;
  
  public GiftLife(Context context, int duration) {
    BitmapFactory.Options sourceOptions = new BitmapFactory.Options();
    image = BitmapFactory.decodeResource(context.getResources(), 
        R.drawable.life_gift, sourceOptions);
    this.duration = duration;
  }
  
  private GiftLife() { //Hides the default constructor.
  }
  
  @Override
  public String getType() {
    return "GIFT_LIFE";
  }
  
  @Override
  public boolean apply(ItemManager items) {
    if (applied == false) {
      SoundManager.getInstance().playGiftSound();
      Aircraft aircraft = items.getAircraft();
      int hitPointIncrement = 5;
      // Adds 5 hit points and caps them at the maximum, e.g. 8 of 10 becomes 10.
      int hitPoints = aircraft.getHitPoints() + hitPointIncrement;
      aircraft.setHitPoints(hitPoints > aircraft.getMaxHitPoints() ? 
          aircraft.getMaxHitPoints() : hitPoints);
      applied = true;
      return true;
    }
    return false;
  }

  @Override
  public boolean drawEnter(Canvas canvas, Paint paint, Rect from, Rect to) {
    // Enter animation counts with enterFrame: it grows at the centre of to during the first half,
    // then shrinks back to the size and position of from.
    if (enterFrame < duration) {      
      ++enterFrame;
      // At its peak the image is 5 times the size of from.
      int expand = 5;
      int baseWidth = from.width() * expand;
      int baseHeight = from.height() * expand;
      if (enterFrame < duration / 2) {
        // Example: from 20 wide and duration 20 give baseWidth 100, so at frame 5 the half-width
        // is 50*5*2/20 = 25.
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
        // percentage runs from 0 at the midpoint to 1 at the last frame, blending size and centre
        // from the peak at to back to from.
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
    // Exit animation counts with exitFrame and runs duration frames once per instance.
    if (exitFrame < duration) {
      ++exitFrame;
      int expand = 5;
      int baseWidth = from.width() * expand;
      int baseHeight = from.height() * expand;
      // First half slides from from to the centre of to while growing; at frame 5 of 20 percentage
      // is 0.5, giving half-width 30 for from 20 wide.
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
        // Second half holds the peak size at the centre of to and only fades.
        int width = baseWidth / 2;
        int height = baseHeight / 2;
        
        Rect source = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(
            to.centerX() - width, to.centerY() - height, 
            to.centerX() + width, to.centerY() + height);
        
        // Alpha falls linearly from 255 at the midpoint to 0 at the last frame, e.g. 127 at frame
        // 15 of 20.
        paint.setAlpha((int)(((float)(duration - exitFrame)) * 2 / duration * 255));
        canvas.drawBitmap(image, source, dest, paint);
        // Restores full opacity because the same Paint is used for later drawing.
        paint.setAlpha(255);
      }
      return true;
    }
    return false;
  }

  @Override
  public GiftLife clone() {
    GiftLife clone = new GiftLife();
    clone.image = image;
    clone.duration = duration;
    clone.enterFrame = 0;
    clone.exitFrame = 0;
    clone.parent = this;
    return clone;
  }

  @Override
  public Gift getKey() {
    return parent;
  }
}
