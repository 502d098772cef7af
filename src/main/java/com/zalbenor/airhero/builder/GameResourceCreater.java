/*
 * Supplies every renderer the game asks for through the ModelFactory methods, turning drawable
 * resources, or an asset file for the ground, into Drawable2 objects that already have a parent
 * program and have been loaded with the caller's GL10. Each method asks getCachedTexture for its
 * TextureType key and builds only on a miss, so callers may call the same method repeatedly and
 * always get back one shared object. The Bitmap fields are short-lived staging slots that several
 * methods share: a build fills them and then empties them. Because of that, no two builds hand
 * each other live bitmaps. Only release takes an entry out again, and it only ever removes the
 * ground.
 */
package com.zalbenor.airhero.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.zalbenor.airhero.R;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.render.AnimatedBoxRenderer;
import com.zalbenor.airhero.render.CompositeItemRenderer;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.render.ExhaustTrail;
import com.zalbenor.airhero.render.ItemModel;
import com.zalbenor.airhero.render.ModelFactory;
import com.zalbenor.airhero.render.ParticleRenderer;
import com.zalbenor.airhero.render.PlaneModel;
import com.zalbenor.airhero.render.RandomizedModel;
import com.zalbenor.airhero.render.ShipRenderer;
import com.zalbenor.airhero.render.SphereRenderer;
import com.zalbenor.airhero.render.SnappedGround;
import com.zalbenor.airhero.render.TiledGround;
import com.zalbenor.airhero.render.TurretModel;
import com.zalbenor.airhero.debrisrender.HexDebrisModel;
import com.zalbenor.airhero.debrisrender.PolygonDebrisRenderer;
import com.zalbenor.airhero.debrisrender.SpinningDebrisModel;
import com.zalbenor.airhero.debrisrender.TankBarrelRenderer;
import com.zalbenor.airhero.debrisrender.TankDebrisRenderer;
import com.zalbenor.airhero.mesh.QuadMesh;
import com.zalbenor.airhero.particle2.ParticleSprite;
import com.zalbenor.airhero.render2.ParticleProgram;
import com.zalbenor.airhero.render2.RenderNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Lazily builds one Drawable2 per TextureType and caches it for the life of this object. Each
 * create method follows the same order: decode bitmaps, build the renderer, set its program as parent,
 * call load, cache it, then recycle the bitmaps and null the fields. The recycle has to come
 * after load, because the renderer reads the bitmap pixels during that call. A second call
 * for the same type returns the cached object and does not decode anything again. Each method is
 * named for the TextureType key it builds.
 */
public class GameResourceCreater implements ModelFactory {

	/**
	 * Entries are added only after load has returned, so a renderer taken from here has always
	 * been through setParent and load. Only release removes anything, and it removes GROUND alone,
	 * so every other entry lives as long as this object.
	 */
	private HashMap<TextureType, Drawable2> textureCache = new HashMap<TextureType, Drawable2>();
	/**
	 * Staging array for the three wood-wall frames, shared by createWoodDebris and createWoodWall.
	 * Each of them decodes the array when it is null and sets it back to null after recycling, so
	 * neither one picks up frames the other has already recycled.
	 */
	private Bitmap[] woodWallBitmaps;

	/**
	 * One key per cached renderer. Owner and enemy variants get separate keys even where they
	 * decode the same drawables, as the two aircraft holes do, so each side receives its own
	 * renderer instance rather than a shared one.
	 */
	private enum TextureType{
		OWNER_TANK,
		ENEMY_TANK,
		OWNER_AIRCRAFT,
		ENEMY_AIRCRAFT,
		OWNER_AIRCRAFT_HOLE,
		ENEMY_AIRCRAFT_HOLE,
		COVER,
		SPRAY,
		SKY,
		GROUND,
		SEA,
		WOOD_WALL,
		SHELL,
		EXPLODE,
		LASER_GREEN,
		LASER_RED,
		LASERCANNON,
		ENEMY_FLAG,
		OWNER_FLAG,
		DEBRIS_WOOD,
		DEBRIS_LASERCANNON,
		DEBRIS_CRAFT,
		DEBRIS_OWNER_HEAD,
		DEBRIS_OWNER_BODY,
		DEBRIS_OWNER_CANNON,
		DEBRIS_OWNER_ROLLER,
		DEBRIS_ENEMY_HEAD,
		DEBRIS_ENEMY_BODY,
		DEBRIS_ENEMY_CANNON,
		DEBRIS_ENEMY_ROLLER,
		;
	}

	/**
	 * Builds the sky sphere with radius r. The values 30, 0, 0, 0 are passed to SphereRenderer
	 * unchanged. Because the result is cached under SKY, r is read only on the first build: a
	 * later call with r = 200 after a first call with r = 100 still returns the radius-100 sphere.
	 */
	@Override
	public Drawable2 createSky(GL10 gl, Context context, float r,
			ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.SKY);
		if(texture == null){
    		//get texture
    		if (skyBitmap == null) {
    			// A fresh Options with default settings, so decodeResource applies its usual
    			// density scaling for drawable resources.
    			Options options = new Options();
    			skyBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.sky, options);
    		}
    		//create texture
			texture = new SphereRenderer(r, 30, 0, 0, 0, skyBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.SKY, texture);
			//hand over bitmap
			skyBitmap.recycle();
			// Clearing the field lets the null check above decode again if SKY were ever rebuilt;
			// release never removes SKY, so this branch runs once per instance.
			skyBitmap = null;
		}
		return texture;
    }

	/**
	 * Returns null for a key that was never stored. Every put stores a freshly constructed
	 * renderer, so a null result here always means "not built yet", never a cached null, and
	 * callers can safely treat it as the signal to build.
	 */
	private Drawable2 getCachedTexture(TextureType type) {
		if(textureCache.containsKey(type)){
			return textureCache.get(type);
		}
		return null;
	}

	/**
	 * Five part bitmaps feed one PlaneModel. The constructor takes tail, wing, body, canopy,
	 * rudder, which is not the order they are decoded in, so keep the argument positions when
	 * swapping drawables.
	 */
	@Override
	public Drawable2 createOwnerAircraft(GL10 gl, Context context,
			ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.OWNER_AIRCRAFT);
		if(texture == null){
    		//get texture
    		if (ownerAircraftBodyBitmap == null) {
    			// One Options object serves all five decodes; nothing changes it between calls.
    			Options options = new Options();
    			ownerAircraftBodyBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_body, options);
    			ownerAircraftWingBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_wing, options);
    			ownerAircraftTailBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.owner_aircraft_tail, options);
    			ownerAircraftCanopyBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.owner_aircraft_canopy, options);
    			ownerAircraftRudderBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.owner_aircraft_rudder, options);
           }
    		//create texture
			texture = new PlaneModel(ownerAircraftTailBitmap,
					ownerAircraftWingBitmap, ownerAircraftBodyBitmap,
					ownerAircraftCanopyBitmap, ownerAircraftRudderBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.OWNER_AIRCRAFT, texture);
			//hand over bitmap
			ownerAircraftBodyBitmap.recycle();
			ownerAircraftWingBitmap.recycle();
			ownerAircraftTailBitmap.recycle();
			ownerAircraftCanopyBitmap.recycle();
			ownerAircraftRudderBitmap.recycle();
			ownerAircraftBodyBitmap = null;
			ownerAircraftWingBitmap = null;
			ownerAircraftTailBitmap = null;
			ownerAircraftCanopyBitmap = null;
			ownerAircraftRudderBitmap = null;
		}
		return texture;
	}

	/**
	 * Builds debris from the first wood-wall frame, woodWallBitmaps[0], with 0.2f passed alongside
	 * it. createAircraftDebris and createLaserCannonDebris use the same renderer type with 0.4f
	 * instead.
	 */
	@Override
	public Drawable2 createWoodDebris(GL10 gl, Context context,
			ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.DEBRIS_WOOD);
		if(texture == null){
    		//get texture
    		if (woodWallBitmaps == null) {
    			Options options = new Options();
				woodWallBitmaps = new Bitmap[] {
    					BitmapFactory.decodeResource(context.getResources(),
    							R.drawable.wood_wall_1, options),
    					BitmapFactory.decodeResource(context.getResources(),
    							R.drawable.wood_wall_2, options),
    					BitmapFactory.decodeResource(context.getResources(),
    							R.drawable.wood_wall_3, options), };
    		}
    		//create texture
			texture = new PolygonDebrisRenderer(0.2f, woodWallBitmaps[0]);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.DEBRIS_WOOD, texture);
			//hand over bitmap
			for(Bitmap bmp: woodWallBitmaps){
				// Every element is recycled, then the array reference is dropped so createWoodWall
				// decodes its own fresh set.
				bmp.recycle();
			}
			woodWallBitmaps = null;
		}
		return texture;
	}

	/**
	 * The flag pole is decoded from the aircraft_body drawable. flagPoleBitmap is shared with
	 * createEnemyFlag; each method fills it inside its own null check and clears it after loading,
	 * so the two never hold the same bitmap.
	 */
	@Override
	public Drawable2 createOwnerFlag(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.OWNER_FLAG);
		if(texture == null){
    		//get texture
    		if (ownerFlagBitmap == null) {
    			Options options = new Options();
				ownerFlagBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.owner_flag, options);
				flagPoleBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_body, options);
    		}
    		//create texture
			texture = new RandomizedModel(flagPoleBitmap, ownerFlagBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.OWNER_FLAG, texture);
			//hand over bitmap
			ownerFlagBitmap.recycle();
			flagPoleBitmap.recycle();
			ownerFlagBitmap = null;
			flagPoleBitmap = null;
		}
		return texture;
	}

	/**
	 * Each DebrisType case has its own cache key and returns from inside the case, so control
	 * never falls into the next case. A type matched by none of the four cases gets null, and
	 * nothing is cached for it.
	 */
	@Override
	public Drawable2 createOwnerTankDebris(GL10 gl, Context context, TankDebris.DebrisType type,
			ParticleProgram shader) {
		// A null type makes this switch throw NullPointerException before any cache lookup.
		switch (type) {
		case DEBRIS_BODY:
	   	        // Body debris is a TankDebrisRenderer over owner_body, cached under
	   	        // DEBRIS_OWNER_BODY.
	   	        Drawable2 ownerBodyDebrisRenderer = getCachedTexture(TextureType.DEBRIS_OWNER_BODY);
	    		if(ownerBodyDebrisRenderer == null){
		    		//get texture
		    		if (ownerBodyBitmap == null) {
		    			Options options = new Options();
		    			ownerBodyBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.owner_body,
		    					options);
		    		}
		    		//create texture
		    		ownerBodyDebrisRenderer = new TankDebrisRenderer(ownerBodyBitmap);
		    		ownerBodyDebrisRenderer.setParent(shader);
		    		ownerBodyDebrisRenderer.load(gl);
					//put texture to cache
		    		textureCache.put(TextureType.DEBRIS_OWNER_BODY, ownerBodyDebrisRenderer);
		    		//hand over bitmap
		    		ownerBodyBitmap.recycle();
		    		ownerBodyBitmap = null;
	    		}
		    return ownerBodyDebrisRenderer;
		case DEBRIS_HEAD:
			// Head debris is a HexDebrisModel over owner_head; its bitmap is cleared after load,
			// which the cannon case below relies on.
			Drawable2 ownerHeadDebrisRenderer = getCachedTexture(TextureType.DEBRIS_OWNER_HEAD);
			if(ownerHeadDebrisRenderer == null){
	    		//get texture
	    		if (ownerHeadBitmap == null) {
	    			Options options = new Options();
	    			ownerHeadBitmap = BitmapFactory.decodeResource(
	    					context.getResources(), R.drawable.owner_head,
	    					options);
	    		}
	    		//create texture
	    		ownerHeadDebrisRenderer = new HexDebrisModel(ownerHeadBitmap);
	    		ownerHeadDebrisRenderer.setParent(shader);
	    		ownerHeadDebrisRenderer.load(gl);
				//put texture to cache
	    		textureCache.put(TextureType.DEBRIS_OWNER_HEAD, ownerHeadDebrisRenderer);
	    		//hand over bitmap
	    		ownerHeadBitmap.recycle();
	    		ownerHeadBitmap = null;
    		}
		    return ownerHeadDebrisRenderer;
		case DEBRIS_CANNON:
		        // Barrel debris needs the head as well as the cannon, so this case decodes
		        // owner_head again into ownerHeadBitmap. The head case has already recycled and
		        // cleared its copy, so the two cases never share a live bitmap, whichever of them
		        // runs first.
		        Drawable2 ownerCannonDebrisRenderer = getCachedTexture(TextureType.DEBRIS_OWNER_CANNON);
	    		if(ownerCannonDebrisRenderer == null){
		    		//get texture
		    		if (ownerCannonBitmap == null) {
		    			Options options = new Options();
		    			ownerCannonBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.owner_cannon,
		    					options);
		    			ownerHeadBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.owner_head,
		    					options);
		    		}
		    		//create texture
		    		ownerCannonDebrisRenderer = new TankBarrelRenderer(ownerHeadBitmap, ownerCannonBitmap);
		    		ownerCannonDebrisRenderer.setParent(shader);
		    		ownerCannonDebrisRenderer.load(gl);
					//put texture to cache
		    		textureCache.put(TextureType.DEBRIS_OWNER_CANNON, ownerCannonDebrisRenderer);
		    		//hand over bitmap
		    		ownerCannonBitmap.recycle();
		    		ownerHeadBitmap.recycle();
		    		ownerCannonBitmap = null;
		    		ownerHeadBitmap = null;
	    		}
			    return ownerCannonDebrisRenderer;
		case DEBRIS_ROLLER:
		        // rollerBodyBitmap and rollerWheelBitmap serve only this owner roller case. The
		        // enemy side uses its own enemyRoller fields even though it decodes the same
		        // roller_body and roller_wheel drawables.
		        Drawable2 ownerRollerDebrisRenderer = getCachedTexture(TextureType.DEBRIS_OWNER_ROLLER);
	    		if(ownerRollerDebrisRenderer == null){
		    		//get texture
		    		if (rollerBodyBitmap == null) {
		    			Options options = new Options();
		    			rollerBodyBitmap = BitmapFactory.decodeResource(
		    					context.getResources(),
		    					R.drawable.roller_body, options);
		    			rollerWheelBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.roller_wheel,
		    					options);
		    		}
		    		//create texture
		    		ownerRollerDebrisRenderer = new SpinningDebrisModel(rollerBodyBitmap,
		    				rollerWheelBitmap);
		    		ownerRollerDebrisRenderer.setParent(shader);
		    		ownerRollerDebrisRenderer.load(gl);
					//put texture to cache
		    		textureCache.put(TextureType.DEBRIS_OWNER_ROLLER, ownerRollerDebrisRenderer);
		    		//hand over bitmap
		    		rollerBodyBitmap.recycle();
		    		rollerWheelBitmap.recycle();
		    		rollerBodyBitmap = null;
		    		rollerWheelBitmap = null;
	    		}
			    return ownerRollerDebrisRenderer;
		}
		// Reached only when type matches none of the cases above.
		return null;
	}

	/**
	 * QuadMesh gets 8.8f and 8f, then 1.5f, then a last value written as 1/8.8, about 0.1136. The
	 * last value is computed from the first size, so change the two together.
	 */
	@Override
	public Drawable2 createCover(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.COVER);
		if(texture == null){
    		//get texture
    		if (coverBitmap == null) {
    			Options options = new Options();
				coverBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.cover, options);
    		}
    		//create texture
			texture = new QuadMesh(8.8f, 8f, 1.5f, coverBitmap, 1f / 8.8f);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.COVER, texture);
			//hand over bitmap
			coverBitmap.recycle();
			coverBitmap = null;
		}
		return texture;
	}

	/**
	 * ExhaustTrail over the green_laser drawable. createRedLaser builds the same type from another
	 * bitmap under its own key, so the two trails are separate objects.
	 */
	@Override
	public Drawable2 createGreenLaser(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.LASER_GREEN);
		if(texture == null){
    		//get texture
    		if (greenLaserBitmap == null) {
    			Options options = new Options();
				greenLaserBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.green_laser, options);
    		}
    		//create texture
			texture = new ExhaustTrail(greenLaserBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.LASER_GREEN, texture);
			//hand over bitmap
			greenLaserBitmap.recycle();
			greenLaserBitmap = null;
		}
		return texture;
	}

	/**
	 * Unlike the other methods, this one binds a RenderNode instead of a ParticleProgram as the
	 * parent. It decodes with null Options, so default decoding applies.
	 */
	@Override
	public ParticleSprite createSpray(GL10 gl, Context context, RenderNode shader) {
		Drawable2 texture = getCachedTexture(TextureType.SPRAY);
		if(texture == null){
    		//get texture
    		if (sprayBitmap == null) {
    			sprayBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.spray, null);
    		}
    		//create texture
			ParticleSprite sprite = new ParticleSprite(sprayBitmap);
			texture = sprite;
			sprite.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.SPRAY, texture);
			//hand over bitmap
			sprayBitmap.recycle();
			sprayBitmap = null;
		}
		// The cast holds because only this method stores under SPRAY, and what it stores is a
		// ParticleSprite.
		return (ParticleSprite)texture;
	}

	/**
	 * Debris pieces textured from the aircraft_body drawable with 0.4f. The bitmap goes into
	 * debrisCraftBitmap, so this build shares no staging field with the aircraft models.
	 */
	@Override
	public Drawable2 createAircraftDebris(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.DEBRIS_CRAFT);
		if(texture == null){
    		//get texture
    		if (debrisCraftBitmap == null) {
    			Options options = new Options();
				debrisCraftBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_body, options);
    		}
    		//create texture
			texture = new PolygonDebrisRenderer(0.4f, debrisCraftBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.DEBRIS_CRAFT, texture);
			//hand over bitmap
			debrisCraftBitmap.recycle();
			debrisCraftBitmap = null;
		}
		return texture;
	}

	/**
	 * Only GROUND is dropped, so the next createGround rebuilds it, possibly from another asset.
	 * Every other cached renderer is kept. Setting groundBitmap to null does not recycle it;
	 * normally the field is already null after a successful build.
	 */
	@Override
	public void release() {
		//针对必须立即回收的赋值为null
		textureCache.remove(TextureType.GROUND);
		groundBitmap = null;
	}

	/**
	 * SnappedGround receives viewWidth for both sizes and -0.01f as its third value, where
	 * createGround passes 0.0f. The sea is cached on its first build and release keeps it, so
	 * later calls with other view sizes get the first size.
	 */
	@Override
	public Drawable2 createSea(GL10 gl, Context context, ItemManager manager, float viewWidth, float viewHeight,
			ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.SEA);
		if(texture == null){
    		//get texture
    		if (seaBitmap == null) {
    			Options options = new Options();
    			seaBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.sea, options);
    		}
    		//create texture
			texture = new SnappedGround(viewWidth, viewWidth,
					-0.01f,
					seaBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.SEA, texture);
			//hand over bitmap
			seaBitmap.recycle();
			seaBitmap = null;
		}
		return texture;
	}

	/**
	 * ItemModel over aircraft_hole; createOwnerAircraftHole decodes the same drawable into its own
	 * field and key.
	 */
	@Override
	public Drawable2 createEnemyAircraftHole(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.ENEMY_AIRCRAFT_HOLE);
		if(texture == null){
    		//get texture
    		if (enemyAircraftHoleBitmap == null) {
    			Options options = new Options();
    			enemyAircraftHoleBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_hole, options);
    		}
    		//create texture
			texture = new ItemModel(enemyAircraftHoleBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.ENEMY_AIRCRAFT_HOLE, texture);
			//hand over bitmap
			enemyAircraftHoleBitmap.recycle();
			enemyAircraftHoleBitmap = null;
		}
		return texture;
	}

	/**
	 * The red laser trail is an ExhaustTrail textured from the owner_flag drawable, cached under
	 * LASER_RED.
	 */
	@Override
	public Drawable2 createRedLaser(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.LASER_RED);
		if(texture == null){
    		//get texture
    		if (redLaserBitmap == null) {
    			Options options = new Options();
    			redLaserBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.owner_flag, options);
    		}
    		//create texture
			texture = new ExhaustTrail(redLaserBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.LASER_RED, texture);
			//hand over bitmap
			redLaserBitmap.recycle();
			redLaserBitmap = null;
		}
		return texture;
	}

	@Override
	public Drawable2 createGround(GL10 gl, Context context, ItemManager manager, float length, float height,
			ParticleProgram shader) {
		// GROUND is the only texture read from assets, not resources. The asset name comes from
		// manager.getGroundTexture(), so each call can pick a different file, but only after
		// release() has cleared the cached entry.
		Drawable2 texture = getCachedTexture(TextureType.GROUND);
		if(texture == null){
    		//get texture
    		if (groundBitmap == null) {
    			// try-with-resources closes the asset stream on success and on failure.
    			// decodeStream is called with no Options, so default decoding applies.
    			try (InputStream in = context.getAssets().open(manager.getGroundTexture())) {
    				groundBitmap = BitmapFactory.decodeStream(in);
    			} catch (IOException e) {
    				// On IOException nothing is cached and groundBitmap stays null, so the next
    				// call opens the asset again instead of returning a stale value.
    				return null;
    			}
    		}
    		//create texture
			texture = new TiledGround(length, length, 0.0f, groundBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.GROUND, texture);
			//hand over bitmap
			groundBitmap.recycle();
			groundBitmap = null;
		}
		return texture;
	}

	/**
	 * Five part bitmaps build one ShipRenderer. Only enemyHeadBitmap is tested, but all five
	 * fields are filled in the block. The head, cannon, body and roller fields are also used by
	 * createEnemyTankDebris; both methods clear them after building, so each one starts from null.
	 */
	@Override
	public Drawable2 createEnemyTank(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.ENEMY_TANK);
		if(texture == null){
	   		//get texture
    		if (enemyHeadBitmap == null) {
    			Options options = new Options();
    			enemyCannonBitmap = BitmapFactory.decodeResource(
    					context.getResources(),
    					R.drawable.enemy_cannon, options);
    			enemyHeadBitmap = BitmapFactory.decodeResource(
    					context.getResources(),
    					R.drawable.enemy_head, options);
    			enemyBodyBitmap = BitmapFactory.decodeResource(
    					context.getResources(),
    					R.drawable.enemy_body, options);
    			enemyRollerBodyBitmap = BitmapFactory.decodeResource(
    					context.getResources(),
    					R.drawable.roller_body, options);
    			enemyRollerWheelBitmap = BitmapFactory.decodeResource(
    					context.getResources(),
    					R.drawable.roller_wheel, options);
    		}
    		//create texture
			texture = new ShipRenderer(enemyHeadBitmap, enemyCannonBitmap, 
					enemyBodyBitmap, enemyRollerBodyBitmap, enemyRollerWheelBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.ENEMY_TANK, texture);
			//hand over bitmap
			enemyCannonBitmap.recycle();
			enemyHeadBitmap.recycle();
			enemyBodyBitmap.recycle();
			enemyRollerBodyBitmap.recycle();
			enemyRollerWheelBitmap.recycle();
			enemyCannonBitmap = null;
			enemyHeadBitmap = null;
			enemyBodyBitmap = null;
			enemyRollerBodyBitmap = null;
			enemyRollerWheelBitmap = null;
		}
		return texture;
	}

	/**
	 * ParticleRenderer with 1.5f and 10 over the explode drawable. Both values take effect only
	 * once, because every later call returns the cached renderer.
	 */
	@Override
	public Drawable2 createExplosion(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.EXPLODE);
		if(texture == null){
			//get texture
			if (explodeBitmap == null) {
				Options options = new Options();
				explodeBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.explode, options);
			}
			//create texture
			texture = new ParticleRenderer(1.5f, 10, explodeBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.EXPLODE, texture);
			//hand over bitmap
			explodeBitmap.recycle();
			explodeBitmap = null;
		}
		return texture;
	}

	/**
	 * Mirrors createOwnerFlag with the enemy_flag drawable. flagPoleBitmap is decoded again here
	 * because createOwnerFlag leaves it null after its own build.
	 */
	@Override
	public Drawable2 createEnemyFlag(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.ENEMY_FLAG);
		if(texture == null){
    		//get texture
    		if (enemyFlagBitmap == null) {
    			Options options = new Options();
				enemyFlagBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.enemy_flag, options);
				flagPoleBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_body, options);
    		}
    		//create texture
			texture = new RandomizedModel(flagPoleBitmap, enemyFlagBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.ENEMY_FLAG, texture);
			//hand over bitmap
			enemyFlagBitmap.recycle();
			flagPoleBitmap.recycle();
			enemyFlagBitmap = null;
			flagPoleBitmap = null;
		}
		return texture;
	}

	/**
	 * TurretModel from the aircraft_body and laser_cannon_barrel drawables. The same two fields
	 * feed createLaserCannonDebris, and both methods clear them after load.
	 */
	@Override
	public Drawable2 createLaserCannon(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.LASERCANNON);
		if(texture == null){
    		//get texture
    		if (laserCannonBitmap == null) {
    			Options options = new Options();
				laserCannonBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_body, options);
				laserCannonBarrelBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.laser_cannon_barrel, options);
    		}
    		//create texture
			texture = new TurretModel(laserCannonBitmap, laserCannonBarrelBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.LASERCANNON, texture);
			//hand over bitmap
			laserCannonBitmap.recycle();
			laserCannonBarrelBitmap.recycle();
			laserCannonBitmap = null;
			laserCannonBarrelBitmap = null;
		}
		return texture;
	}

	/**
	 * Same build as createOwnerAircraft with its own five fields. The body and wing come from the
	 * same drawables as the owner's, and the tail comes from enemy_flag.
	 */
	@Override
	public Drawable2 createEnemyAircraft(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.ENEMY_AIRCRAFT);
		if(texture == null){
    		//get texture
    		if (enemyAircraftBodyBitmap == null) {
    			Options options = new Options();
				enemyAircraftBodyBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_body, options);
				enemyAircraftWingBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_wing, options);
				enemyAircraftTailBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.enemy_flag, options);
				enemyAircraftCanopyBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.enemy_aircraft_canopy, options);
				enemyAircraftRudderBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.enemy_aircraft_rudder, options);
    		}
    		//create texture
			texture = new PlaneModel(enemyAircraftTailBitmap, enemyAircraftWingBitmap,
					enemyAircraftBodyBitmap, enemyAircraftCanopyBitmap,
					enemyAircraftRudderBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.ENEMY_AIRCRAFT, texture);
			//hand over bitmap
			enemyAircraftBodyBitmap.recycle();
			enemyAircraftWingBitmap.recycle();
			enemyAircraftTailBitmap.recycle();
			enemyAircraftCanopyBitmap.recycle();
			enemyAircraftRudderBitmap.recycle();
			enemyAircraftBodyBitmap = null;
			enemyAircraftWingBitmap = null;
			enemyAircraftTailBitmap = null;
			enemyAircraftCanopyBitmap = null;
			enemyAircraftRudderBitmap = null;
		}
		return texture;
	}

	@Override
	public Drawable2 createEnemyTankDebris(GL10 gl, Context context, TankDebris.DebrisType type, ParticleProgram shader) {
		// Same layout as createOwnerTankDebris, but it uses the enemy bitmaps and the DEBRIS_ENEMY_*
		// keys.
		switch (type) {
		case DEBRIS_BODY:
	   	        Drawable2 enemyBodyDebrisRenderer = getCachedTexture(TextureType.DEBRIS_ENEMY_BODY);
	    		if(enemyBodyDebrisRenderer == null){
		    		//get texture
		    		if (enemyBodyBitmap == null) {
		    			Options options = new Options();
		    			enemyBodyBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.enemy_body,
		    					options);
		    		}
		    		//create texture
		    		enemyBodyDebrisRenderer = new TankDebrisRenderer(enemyBodyBitmap);
		    		enemyBodyDebrisRenderer.setParent(shader);
		    		enemyBodyDebrisRenderer.load(gl);
					//put texture to cache
		    		textureCache.put(TextureType.DEBRIS_ENEMY_BODY, enemyBodyDebrisRenderer);
		    		//hand over bitmap
		    		enemyBodyBitmap.recycle();
		    		enemyBodyBitmap = null;
	    		}
	    		return enemyBodyDebrisRenderer;
		case DEBRIS_HEAD:
	   	        Drawable2 enemyHeadDebrisRenderer = getCachedTexture(TextureType.DEBRIS_ENEMY_HEAD);
	    		if(enemyHeadDebrisRenderer == null){
		    		//get texture
		    		if (enemyHeadBitmap == null) {
		    			Options options = new Options();
		    			enemyHeadBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.enemy_head,
		    					options);
		    		}
		    		//create texture
		    		enemyHeadDebrisRenderer = new HexDebrisModel(enemyHeadBitmap);
		    		enemyHeadDebrisRenderer.setParent(shader);
		    		enemyHeadDebrisRenderer.load(gl);
					//put texture to cache
		    		textureCache.put(TextureType.DEBRIS_ENEMY_HEAD, enemyHeadDebrisRenderer);
		    		//hand over bitmap
		    		enemyHeadBitmap.recycle();
		    		enemyHeadBitmap = null;
	    		}
	    		return enemyHeadDebrisRenderer;
		// Both bitmaps are decoded under one guard on enemyHeadBitmap. That field is normally null
		// here, because every method that fills it clears it after its build.
		case DEBRIS_CANNON:
	   	        Drawable2 enemyCannonDebrisRenderer = getCachedTexture(TextureType.DEBRIS_ENEMY_CANNON);
	    		if(enemyCannonDebrisRenderer == null){
		    		//get texture
		    		if (enemyHeadBitmap == null) {
		    			Options options = new Options();
		    			enemyCannonBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.enemy_cannon,
		    					options);
		    			enemyHeadBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.enemy_head,
		    					options);
		    		}
		    		//create texture
		    		enemyCannonDebrisRenderer = new TankBarrelRenderer(enemyHeadBitmap, enemyCannonBitmap);
		    		enemyCannonDebrisRenderer.setParent(shader);
		    		enemyCannonDebrisRenderer.load(gl);
					//put texture to cache
		    		textureCache.put(TextureType.DEBRIS_ENEMY_CANNON, enemyCannonDebrisRenderer);
		    		//hand over bitmap
		    		enemyHeadBitmap.recycle();
		    		enemyCannonBitmap.recycle();
		    		enemyHeadBitmap = null;
		    		enemyCannonBitmap = null;
	    		}
	    		return enemyCannonDebrisRenderer;
		case DEBRIS_ROLLER:
	   	        Drawable2 enemyRollerDebrisRenderer = getCachedTexture(TextureType.DEBRIS_ENEMY_ROLLER);
	    		if(enemyRollerDebrisRenderer == null){
		    		//get texture
		    		if (enemyRollerBodyBitmap == null) {
		    			Options options = new Options();
		    			enemyRollerBodyBitmap = BitmapFactory.decodeResource(
		    					context.getResources(),
		    					R.drawable.roller_body, options);
		    			enemyRollerWheelBitmap = BitmapFactory.decodeResource(
		    					context.getResources(), R.drawable.roller_wheel,
		    					options);
		    		}
		    		//create texture
		    		enemyRollerDebrisRenderer = new SpinningDebrisModel(enemyRollerBodyBitmap,
		    				enemyRollerWheelBitmap);
		    		enemyRollerDebrisRenderer.setParent(shader);
		    		enemyRollerDebrisRenderer.load(gl);
					//put texture to cache
		    		textureCache.put(TextureType.DEBRIS_ENEMY_ROLLER, enemyRollerDebrisRenderer);
		    		//hand over bitmap
		    		enemyRollerBodyBitmap.recycle();
		    		enemyRollerWheelBitmap.recycle();
		    		enemyRollerBodyBitmap = null;
		    		enemyRollerWheelBitmap = null;
	    		}
	    		return enemyRollerDebrisRenderer;
		}
		return null;
	}

	/**
	 * ItemModel over aircraft_hole for the owner side, kept apart from the enemy hole by its own
	 * key and field.
	 */
	@Override
	public Drawable2 createOwnerAircraftHole(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.OWNER_AIRCRAFT_HOLE);
		if(texture == null){
    		//get texture
    		if (ownerAircraftHoleBitmap == null) {
    			Options options = new Options();
				ownerAircraftHoleBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_hole, options);
    		}
    		//create texture
			texture = new ItemModel(ownerAircraftHoleBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.OWNER_AIRCRAFT_HOLE, texture);
			//hand over bitmap
			ownerAircraftHoleBitmap.recycle();
			ownerAircraftHoleBitmap = null;
		}
		return texture;
	}

	/**
	 * Decodes the same two drawables as createLaserCannon and builds a PolygonDebrisRenderer from
	 * laserCannonBitmap with 0.4f, the same value used for aircraft debris. Both fields are
	 * recycled and cleared afterwards, as in createLaserCannon.
	 */
	@Override
	public Drawable2 createLaserCannonDebris(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.DEBRIS_LASERCANNON);
		if(texture == null){
    		//get texture
    		if (laserCannonBitmap == null) {
    			Options options = new Options();
				laserCannonBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.aircraft_body, options);
				laserCannonBarrelBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.laser_cannon_barrel, options);
    		}
    		//create texture
			texture = new PolygonDebrisRenderer(0.4f, laserCannonBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.DEBRIS_LASERCANNON, texture);
			//hand over bitmap
			laserCannonBitmap.recycle();
			laserCannonBarrelBitmap.recycle();
			laserCannonBitmap = null;
			laserCannonBarrelBitmap = null;
		}
		return texture;
	}

	/**
	 * AnimatedBoxRenderer gets 5f, 5f and the whole three-frame array, where createWoodDebris
	 * builds from frame 0 alone.
	 */
	@Override
	public Drawable2 createWoodWall(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.WOOD_WALL);
		if(texture == null){
    		//get texture
    		if (woodWallBitmaps == null) {
    			Options options = new Options();
				woodWallBitmaps = new Bitmap[] {
    					BitmapFactory.decodeResource(context.getResources(),
    							R.drawable.wood_wall_1, options),
    					BitmapFactory.decodeResource(context.getResources(),
    							R.drawable.wood_wall_2, options),
    					BitmapFactory.decodeResource(context.getResources(),
    							R.drawable.wood_wall_3, options), };
    		}
    		//create texture
			texture = new AnimatedBoxRenderer(5f, 5f, woodWallBitmaps);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.WOOD_WALL, texture);
			//hand over bitmap
			for(Bitmap bmp: woodWallBitmaps){
				// Each frame is recycled and the array is dropped, leaving woodWallBitmaps null
				// for createWoodDebris.
				bmp.recycle();
			}
			woodWallBitmaps = null;
		}
		return texture;
	}

	/**
	 * CompositeItemRenderer over the shell drawable, cached under SHELL.
	 */
	@Override
	public Drawable2 createShell(GL10 gl, Context context, ParticleProgram shader) {
		Drawable2 texture = getCachedTexture(TextureType.SHELL);
		if(texture == null){
    		//get texture
    		if (shellBitmap == null) {
    			Options options = new Options();
    			shellBitmap = BitmapFactory.decodeResource(
    					context.getResources(), R.drawable.shell, options);
    		}
    		//create texture
			texture = new CompositeItemRenderer(shellBitmap);
			texture.setParent(shader);
			texture.load(gl);
			//put texture to cache
			textureCache.put(TextureType.SHELL, texture);
			//hand over bitmap
			shellBitmap.recycle();
			shellBitmap = null;
		}
		return texture;
	}

	//天空图片对象
    private Bitmap skyBitmap;
    //海洋图片对象
	private Bitmap seaBitmap;
	//地面图片对象
    private Bitmap groundBitmap;
   /**
    * Set only inside createShell's build branch and null again once that build completes.
    */
   private Bitmap shellBitmap;
   //爆炸图片对象
   private Bitmap explodeBitmap;
   //绿色激光图片对象
	private Bitmap greenLaserBitmap;
   //红色激光图片对象
	private Bitmap redLaserBitmap;
   //喷漆图片对象
	private Bitmap sprayBitmap;
   //激光炮图片对象
	private Bitmap laserCannonBitmap;
   //激光炮炮筒图片对象
	private Bitmap laserCannonBarrelBitmap;
   //敌方坦克图片对象
	private Bitmap enemyHeadBitmap;
	/**
	 * Filled by createEnemyTank and by the cannon case of createEnemyTankDebris; each clears it
	 * after load.
	 */
	private Bitmap enemyCannonBitmap;
	/**
	 * Filled by createEnemyTank and by the body case of createEnemyTankDebris.
	 */
	private Bitmap enemyBodyBitmap;
	/**
	 * Enemy roller slots, kept apart from rollerBodyBitmap and rollerWheelBitmap even though they
	 * decode the same drawables.
	 */
	private Bitmap enemyRollerBodyBitmap;
	private Bitmap enemyRollerWheelBitmap;
	//己方坦克图片对象
	private Bitmap ownerHeadBitmap;
	/**
	 * Owner tank slots are used only by createOwnerTankDebris; ownerHeadBitmap is filled by both
	 * its head case and its cannon case.
	 */
	private Bitmap ownerCannonBitmap;
	private Bitmap ownerBodyBitmap;
	/**
	 * Used only by the owner roller debris case.
	 */
	private Bitmap rollerBodyBitmap;
	private Bitmap rollerWheelBitmap;
   //敌方战斗机图片对象
	private Bitmap enemyAircraftBodyBitmap;
	private Bitmap enemyAircraftWingBitmap;
	private Bitmap enemyAircraftTailBitmap;
	private Bitmap enemyAircraftCanopyBitmap;
	private Bitmap enemyAircraftRudderBitmap;
	/**
	 * Used only by createEnemyAircraftHole.
	 */
	private Bitmap enemyAircraftHoleBitmap;
	/**
	 * Used only by createEnemyFlag.
	 */
	private Bitmap enemyFlagBitmap;
   //自己战斗机图片对象
	private Bitmap ownerAircraftBodyBitmap;
	private Bitmap ownerAircraftWingBitmap;
	private Bitmap ownerAircraftTailBitmap;
	private Bitmap ownerAircraftCanopyBitmap;
	private Bitmap ownerAircraftRudderBitmap;
	/**
	 * Used only by createOwnerAircraftHole.
	 */
	private Bitmap ownerAircraftHoleBitmap;
	private Bitmap ownerFlagBitmap;
	/**
	 * Shared by both flag methods and decoded from aircraft_body each time a flag is built.
	 */
	private Bitmap flagPoleBitmap;
	/**
	 * Used only by createAircraftDebris.
	 */
	private Bitmap debrisCraftBitmap;
	
	/**
	 * Used only by createCover.
	 */
	private Bitmap coverBitmap;
	
}
