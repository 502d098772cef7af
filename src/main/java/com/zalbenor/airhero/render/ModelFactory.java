package com.zalbenor.airhero.render;

import android.content.Context;

import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.particle2.ParticleSprite;
import com.zalbenor.airhero.render2.ParticleProgram;
import com.zalbenor.airhero.render2.RenderNode;

import javax.microedition.khronos.opengles.GL10;

/**
 * Creates every drawable the renderer uses; each factory method takes the GL handle and context
 * the result loads against, plus the program it draws through.
 */
public interface ModelFactory {

	public Drawable2 createBackground(GL10 gl, Context context, float depth, ParticleProgram pgm);

	public Drawable2 createCloud(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createSmoke(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createFlash(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * The debris type selects which kind of debris model is built; createChunk takes the same
	 * type.
	 */
	public Drawable2 createDebris(GL10 gl, Context context, TankDebris.DebrisType type, ParticleProgram pgm);

	public Drawable2 createExplosion(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createShield(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * Unlike the others, a label is bound to a RenderNode rather than a ParticleProgram.
	 */
	public ParticleSprite createLabel(GL10 gl, Context context, RenderNode pgm);

	public Drawable2 createTrail(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * The item manager and the width and height are passed through to size the projectile model.
	 */
	public Drawable2 createBullet(GL10 gl, Context context, ItemManager mgr, float w, float h, ParticleProgram pgm);

	public Drawable2 createWave(GL10 gl, Context context, ParticleProgram pgm);

	public  Drawable2 createSpark(GL10 gl, Context context, ParticleProgram pgm);

	public  Drawable2 createMissile(GL10 gl, Context context, ItemManager mgr, float w, float h, ParticleProgram pgm);

	public  Drawable2 createFire(GL10 gl, Context pool, ParticleProgram pgm);

	public  Drawable2 createSplash(GL10 gl, Context pool, ParticleProgram pgm);

	public Drawable2 createRing(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createStar(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createGlow(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createChunk(GL10 gl, Context context, TankDebris.DebrisType type, ParticleProgram pgm);

	public  Drawable2 createPlane(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createTower(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createWing(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createBomb(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * Frees whatever the factory holds once no more drawables are needed.
	 */
	public void release();
}
