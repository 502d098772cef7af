/*
 * Defines a gift that adds two exploding missiles, one on each side of the item manager's
 * aircraft, the first time it is applied, and draws bitmap animations for its arrival and
 * departure. The constructor decodes the image; clone shares that bitmap and frame count, resets
 * both frame counters and records the source gift as its key. drawEnter and drawExit each advance
 * their own counter once per call and return false after frameCount frames, so a caller draws
 * until false comes back. Missile start points come from building the aircraft's position and
 * rotation matrix and mapping two local offsets through it.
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
import com.zalbenor.airhero.item.ExplodingProjectile;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Projectile2;

import java.util.Vector;

public class GiftMultiplier implements Gift {
	private Bitmap image = null;
	
	/**
	 * Makes apply one-shot for each instance; a clone starts with this false.
	 */
	private boolean activated = false;
	private int fadeFrame = 0, growFrame = 0;
	
	private int frameCount = 20;
	/**
	 * The gift this one was cloned from, returned by getKey; it stays null for a gift built by the
	 * public constructor.
	 */
	private Gift parent = null;
	
	private GiftMultiplier() {
	}
	
	public GiftMultiplier( Context context, int frameCount ) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
        image = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.multiplier_gift, opts);
        this.frameCount = frameCount;
	}

	@Override
	public String getType() {
		return "GIFT_MULT";
	}
	
	@Override
	public Gift clone() {
		GiftMultiplier clone = new GiftMultiplier();
		clone.image = this.image;
		clone.frameCount = this.frameCount;
		clone.fadeFrame = 0;
		clone.growFrame = 0;
		// All clones of one gift therefore report that same gift from getKey.
		clone.parent = this;
		
		return clone;
	}
	
	@Override
	public boolean apply( ItemManager itemManager ) {
		if( !activated ) {
			// The missiles take the aircraft's position and orientation at the moment the gift is
			// applied.
			itemManager.addProjectilesCapped( createMissiles( itemManager.getAircraft(), itemManager ) );
			activated = true;
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean drawEnter( Canvas canvas, Paint paint, Rect from, Rect to ) {
		if( growFrame < frameCount ) {
			growFrame++;
			// The peak size is five times from, built as a centre plus or minus half-widths.
			int bitmapWidth = from.width() * 5;
			int bitmapHeight = from.height() * 5;
			
			// With frameCount 20, frames 1 to 9 grow about the centre of to, and frames 10 to 20
			// shrink back toward from.
			if( growFrame < frameCount / 2 ) {
				// Half-size grows linearly toward half of five times from. With from
				// width 100 and frameCount 20, frame 5 gives 250 * 5 * 2 / 20 = 125.
				int animatedWidth = ( bitmapWidth / 2 ) * growFrame * 2 / frameCount;
				int animatedHeight = ( bitmapHeight / 2 ) * growFrame * 2 / frameCount;
				Rect imageRect = new Rect( to.centerX() - animatedWidth,
						to.centerY() - animatedHeight, to.centerX() + animatedWidth,
						to.centerY() + animatedHeight );
				// The whole bitmap is the source, stretched to fit imageRect.
				Rect bitmapRect = new Rect( 0, 0, image.getWidth(), image.getHeight() );
				canvas.drawBitmap( image, bitmapRect, imageRect, paint );
				
			} else {
				// Ratio runs from 0 at the midpoint to 1 at the last frame, blending size and
				// centre from the enlarged image at the centre of to back to from.
				float ratio = ( growFrame - frameCount / 2 ) * 2.0f / frameCount;
				// With from width 100 and frameCount 20, frame 15 gives ratio 0.5 and a half-width
				// of 125 * 0.5 + 0.5 * 50 = 162.
				int animatedWidth = ( int ) ( ( bitmapWidth / 2 ) * ( 1.0f - ratio ) + ratio * ( from.width() / 2 ) );
				int animatedHeight = ( int ) ( ( bitmapHeight / 2 ) * ( 1.0f - ratio ) + ratio * ( from.height() / 2 ) );
				int animatedX = ( int ) ( to.centerX() * ( 1.0f - ratio ) + ratio * from.centerX() );
				int animatedY = ( int ) ( to.centerY() * ( 1.0f - ratio ) + ratio * from.centerY() );
				
				Rect imageRect = new Rect( animatedX - animatedWidth,
						animatedY - animatedHeight,
						animatedX + animatedWidth,
						animatedY + animatedHeight );
				Rect bitmapRect = new Rect( 0, 0, image.getWidth(), image.getHeight() );
				canvas.drawBitmap( image, bitmapRect, imageRect, paint );
			}
			// True means a frame was drawn and the animation is still running.
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Bitmap getImage() {
		return image;
	}
	
	@Override
	public boolean drawExit( Canvas canvas, Paint paint, Rect from, Rect to ) {
		// This mirrors drawEnter: during the first half the image moves from from out to
		// the enlarged size at to, then it stays put and fades.
		if( fadeFrame < frameCount ) {
			fadeFrame++;
			int bitmapWidth = from.width() * 5;
			int bitmapHeight = from.height() * 5;
			
			if( fadeFrame < frameCount / 2 ) {
				// The ratio rises from 0.1 at frame 1 to 0.9 at frame 9 with frameCount 20, so the
				// image nearly reaches to before the fade half starts.
				float ratio = fadeFrame * 2.0f / frameCount;
				int animatedWidth = ( int ) ( ( bitmapWidth / 2 ) * ratio + ( 1.0f - ratio ) * ( from.width() / 2 ) );
				int animatedHeight = ( int ) ( ( bitmapHeight / 2 ) * ratio + ( 1.0f - ratio ) * ( from.height() / 2 ) );
				int animatedX = ( int ) ( to.centerX() * ratio + ( 1.0f - ratio ) * from.centerX() );
				int animatedY = ( int ) ( to.centerY() * ratio + ( 1.0f - ratio ) * from.centerY() );
				
				Rect imageRect = new Rect( animatedX - animatedWidth,
						animatedY - animatedHeight,
						animatedX + animatedWidth,
						animatedY + animatedHeight );
				Rect bitmapRect = new Rect( 0, 0, image.getWidth(), image.getHeight() );
				canvas.drawBitmap( image, bitmapRect, imageRect, paint );
				
			} else {
				int animatedWidth = bitmapWidth / 2;
				int animatedHeight = bitmapHeight / 2;
				Rect imageRect = new Rect( to.centerX() - animatedWidth,
						to.centerY() - animatedHeight, to.centerX() + animatedWidth,
						to.centerY() + animatedHeight );
				Rect bitmapRect = new Rect( 0, 0, image.getWidth(), image.getHeight() );
				
				// The alpha falls from 255 at frame 10 to 127 at frame 15 and 0 at frame 20, with
				// frameCount 20.
				paint.setAlpha( ( int ) ( ( frameCount - fadeFrame ) * 2.0f / frameCount * 255.0f ) );
				canvas.drawBitmap( image, bitmapRect, imageRect, paint );
				// Full alpha is restored because the caller's paint is reused for later draws.
				paint.setAlpha( 255 );
			}
			return true;
		} else {
			return false;
		}
	}

	public Projectile2 createMissile( float xOffset, float[] bindMatrix, Aircraft parent, ItemManager itemManager ) {
		// The local point sits 3.5 units along -z and xOffset sideways, with w = 1 so the matrix
		// translation applies.
		float[] positionVector = { xOffset, 0, -3.5f, 1.0f };
		float[] resultVector = new float[4];
		Matrix.multiplyMV( resultVector, 0, bindMatrix, 0, positionVector, 0 );
		Projectile2 missile = new ExplodingProjectile( parent.isHostile(), parent, itemManager );
		missile.setPitch( parent.getPitch() );
		// For a translate-and-rotate matrix, w stays 1, so dividing by it leaves the point
		// unchanged.
		missile.setPosX( resultVector[0] / resultVector[3] );
		missile.setPosY( resultVector[1] / resultVector[3] );
		missile.setPosZ( resultVector[2] / resultVector[3] );
		missile.setYaw( parent.getHeading() );
		missile.computeVelocity();
		return missile;
	}
	
	public Vector<Projectile2> createMissiles( Aircraft parent, ItemManager itemManager ) {
		float[] rotationMatrix = new float[16];
		
		Matrix.setIdentityM( rotationMatrix, 0 );
		// The translation goes first, so the rotations after it turn the local offsets around the
		// aircraft's position; heading, pitch and roll are in radians and are converted to the
		// degrees that rotateM takes.
		Matrix.translateM( rotationMatrix, 0, parent.getPosX(), parent.getPosY(), parent.getPosZ() );
		// The heading rotation is about -Y with a 90 degree offset, followed by pitch about X and
		// roll about -Z.
		Matrix.rotateM( rotationMatrix, 0, ( float ) ( parent.getHeading() * 180.0 / Math.PI + 90.0 ), 0.0f, -1.0f, 0.0f );
		Matrix.rotateM( rotationMatrix, 0, ( float ) ( parent.getPitch() * 180.0 / Math.PI ), 1.0f, 0.0f, 0.0f );
		Matrix.rotateM( rotationMatrix, 0, ( float ) ( parent.getRoll() * 180.0 / Math.PI ), 0.0f, 0.0f, -1.0f );
		Vector<Projectile2> missiles = new Vector<Projectile2>();
        
		// Offsets -1 and 1 place one missile on each side of the aircraft in its own rotated
		// frame.
		missiles.add( createMissile( -1.0f, rotationMatrix, parent, itemManager ) );
		missiles.add( createMissile( 1.0f, rotationMatrix, parent, itemManager ) );
		return missiles;
	}

	@Override
	public Gift getKey() {
		// Returns the source gift for a clone, or null for an instance that was not cloned.
		return parent;
	}
}
