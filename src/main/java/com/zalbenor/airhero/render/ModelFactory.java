/*
 * Declares one factory for the models the game draws: each create method takes the GL context, an
 * Android Context and a shader program and returns a Drawable2 for one kind of object, such as
 * aircraft, tanks, flags, lasers, debris, sky, sea or ground. createSpray is the only one with a
 * different return type, yielding a ParticleSprite.
 */
package com.zalbenor.airhero.render;

import android.content.Context;

import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.particle2.ParticleSprite;
import com.zalbenor.airhero.render2.ParticleProgram;
import com.zalbenor.airhero.render2.RenderNode;

import javax.microedition.khronos.opengles.GL10;

public interface ModelFactory {

	/**
	 * Of the create methods, only the sky takes a depth value besides the shared arguments.
	 */
	public Drawable2 createSky(GL10 gl, Context context, float depth, ParticleProgram pgm);

	/**
	 * Owner and enemy versions come in pairs for aircraft, aircraft holes, flags and tank debris,
	 * and each pair takes the same parameters.
	 */
	public Drawable2 createOwnerAircraft(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createWoodDebris(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createOwnerFlag(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * The debris type selects which kind of debris model is built; createEnemyTankDebris takes the
	 * same type.
	 */
	public Drawable2 createOwnerTankDebris(GL10 gl, Context context, TankDebris.DebrisType type, ParticleProgram pgm);

	public Drawable2 createCover(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createGreenLaser(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * Unlike the others, the spray is bound to a RenderNode rather than a ParticleProgram.
	 */
	public ParticleSprite createSpray(GL10 gl, Context context, RenderNode pgm);

	public Drawable2 createAircraftDebris(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * The item manager and the width and height are passed through to size the sea.
	 */
	public Drawable2 createSea(GL10 gl, Context context, ItemManager mgr, float w, float h, ParticleProgram pgm);

	public Drawable2 createEnemyAircraftHole(GL10 gl, Context context, ParticleProgram pgm);

	public  Drawable2 createRedLaser(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * Takes the same item manager, width and height as createSea.
	 */
	public  Drawable2 createGround(GL10 gl, Context context, ItemManager mgr, float w, float h, ParticleProgram pgm);

	public  Drawable2 createEnemyTank(GL10 gl, Context context, ParticleProgram pgm);

	public  Drawable2 createExplosion(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createEnemyFlag(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createLaserCannon(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createEnemyAircraft(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createEnemyTankDebris(GL10 gl, Context context, TankDebris.DebrisType type, ParticleProgram pgm);

	public  Drawable2 createOwnerAircraftHole(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createLaserCannonDebris(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createWoodWall(GL10 gl, Context context, ParticleProgram pgm);

	public Drawable2 createShell(GL10 gl, Context context, ParticleProgram pgm);

	/**
	 * Takes no GL or context argument, unlike every create method.
	 */
	public void release();
}
