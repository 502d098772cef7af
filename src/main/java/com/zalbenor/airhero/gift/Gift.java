/*
 * Contract for power-up gifts: an image and type tag, an apply step acting on the ItemManager,
 * per-frame enter and exit drawing that report whether they still run, and cloning keyed to a
 * parent.
 */
package com.zalbenor.airhero.gift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zalbenor.airhero.item.ItemManager;

public interface Gift {
  abstract public Bitmap getImage();
  abstract public String getType();
  abstract public Gift getKey();
  abstract public boolean apply(ItemManager items);
  abstract public boolean drawEnter(Canvas canvas, Paint paint, Rect from, Rect to);
  abstract public boolean drawExit(Canvas canvas, Paint paint, Rect from, Rect to);
  abstract public Gift clone();
}
