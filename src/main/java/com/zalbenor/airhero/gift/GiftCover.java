/*
 * Power-up that, on its first apply, plays the gift sound and gives the aircraft a cover built
 * from an AircraftCountdownItem. drawEnter and drawExit are frame-by-frame animations: each call
 * draws one frame and returns true, until duration frames have passed and false comes back. clone
 * gives a fresh copy that shares the bitmap and duration, has both counters at zero and records
 * this instance as its parent, which getKey returns. An instance made by the public constructor
 * has no parent, so its getKey returns null.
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
import com.zalbenor.airhero.item.AircraftCountdownItem;
import com.zalbenor.airhero.item.ItemManager;

public class GiftCover implements Gift {
  private Bitmap image = null;
  /**
   * Makes apply act once per instance; later calls return false and change nothing.
   */
  private boolean applied = false;
  
  private int enterFrame = 0;
  private int exitFrame = 0;
  /**
   * Frames each animation lasts; the public constructor replaces the default of 20.
   */
  private int duration = 20;
  private Gift parent = null;
  
  public GiftCover(Context context, int duration) {
    BitmapFactory.Options sourceOptions = new BitmapFactory.Options();
    image = BitmapFactory.decodeResource(context.getResources(), 
        R.drawable.cover_gift, sourceOptions);
    this.duration = duration;
  }
  
  private GiftCover() { //Hides the default constructor.
  }
  
  @Override
  public String getType() {
    return "GIFT_COVER";
  }
  
  @Override
  public boolean apply(ItemManager items) {
    if (applied == false) {
      SoundManager.getInstance().playGiftSound();
      Aircraft aircraft = items.getAircraft();
      aircraft.setCover(new AircraftCountdownItem(aircraft));
      applied = true;
      return true;
    }
    return false;
  }

  @Override
  public boolean drawEnter(Canvas canvas, Paint paint, Rect from, Rect to) {
    // drawEnter counts with enterFrame and drawExit with exitFrame; the two counters are
    // independent, so each animation runs once per instance.
    if (enterFrame < duration) {      
      ++enterFrame;
      // At its peak the image is 5 times the size of from.
      int expand = 5;
      int baseWidth = from.width() * expand;
      int baseHeight = from.height() * expand;
      // First half grows at the centre of to. Example: from 20 wide and duration 20 give baseWidth
      // 100; at frame 5 the half-width is 50*5*2/20 = 25.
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
        // percentage goes from 0 at the midpoint to 1 at the last frame; at frame 15 of 20 it is
        // 0.5, so the half-width is 50*0.5 + 10*0.5 = 30, half-way between the peak and from.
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
      // First half mirrors the end of the enter animation, moving from the from rectangle to the
      // centre of to while growing to the peak size.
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
        
        // Fades over the second half: at frame 10 of 20 alpha is 10*2/20*255 = 255, at frame 15 it
        // is 127, and at frame 20 it is 0.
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
  public GiftCover clone() {
    GiftCover clone = new GiftCover();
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
