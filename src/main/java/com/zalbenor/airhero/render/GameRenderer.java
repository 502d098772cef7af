/*
 * Runs on the GL thread through the GLSurfaceView callbacks, while setEngine, requestFrame,
 * getCameraPosition and project are synchronized so that other threads can call them. The view and
 * projection matrices, the eye and the view size are shared under the object's lock; onDrawFrame
 * copies them once under that lock and draws with the copies. The per-world resources (wall boxes,
 * exhaust sprite, the light and its matrices) are built inside onDrawFrame whenever the engine's
 * world is not the one last loaded. onSurfaceCreated forgets the loaded world so that a new GL
 * context gets them rebuilt, and it creates the shadow framebuffer that each frame's first pass
 * draws into.
 */
package com.zalbenor.airhero.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.engine.Vector3;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.AttachedItem;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.DebrisEmitter;
import com.zalbenor.airhero.item.DecayItem;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Player;
import com.zalbenor.airhero.item.PolygonDebris;
import com.zalbenor.airhero.item.Projectile2;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.item.WoodenBarrier;
import com.zalbenor.airhero.particle2.ParticleEmitter;
import com.zalbenor.airhero.particle2.ParticleSprite;
import com.zalbenor.airhero.render2.FogShader;
import com.zalbenor.airhero.render2.FogShaderProgram;
import com.zalbenor.airhero.render2.FogTextureProgram;
import com.zalbenor.airhero.render2.ParticleProgram2;
import com.zalbenor.airhero.render2.ShadowMapShader;
import com.zalbenor.airhero.render2.VelocityShaderProgram;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the engine's world each frame: the shadow pass of the solid models, then sky, sea, solid
 * models, laser beams, explosions and the player's exhaust, each through the program its drawables
 * expect. The camera follows the world's Player in its look mode; it is taken on requestFrame and
 * read by getCameraPosition and project from the UI thread.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	/** Must match the texel size that ShadowMapShader's fragment shader assumes. */
	private static final int SHADOW_SIZE = 2048;
	/**
	 * Clip planes of the camera's perspective; FAR also sizes the sky (0.9 × FAR, inside the far
	 * plane) and the sea (2 × FAR across).
	 */
	private static final float NEAR = 1f, FAR = 1000f;

	private final Context context;
	private final ModelFactory factory;
	/**
	 * Null until setEngine; while it or its world is null, requestFrame keeps the old camera and
	 * onDrawFrame only clears the screen.
	 */
	private BlockEngine engine;

	/**
	 * One program per kind of drawable, each set up in onSurfaceCreated and made current in
	 * onDrawFrame before the drawables of its kind.
	 */
	private final FogShaderProgram skyProgram = new FogShaderProgram();
	private final FogShader seaProgram = new FogShader();
	private final FogTextureProgram beamProgram = new FogTextureProgram();
	private final ShadowMapShader solidProgram = new ShadowMapShader();
	private final VelocityShaderProgram explosionProgram = new VelocityShaderProgram();
	private final ParticleProgram2 exhaustProgram = new ParticleProgram2();

	/**
	 * Camera matrices, identity until the first onSurfaceChanged and requestFrame; after
	 * construction they are written and read only under the object's lock.
	 */
	private final float[] projMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	/**
	 * Light matrices, set in loadWorld and read in onDrawFrame, both on the GL thread; no lock
	 * guards them.
	 */
	private final float[] lightProjMatrix = new float[16];
	private final float[] lightViewMatrix = new float[16];
	/**
	 * World position of the camera from the latest requestFrame; getCameraPosition copies it out
	 * and the lit solid pass gets a copy each frame.
	 */
	private final Drawable2.Vector3 eye = new Drawable2.Vector3();
	/**
	 * Holds the single light that loadWorld makes, handed to the solid program with each frame's
	 * data.
	 */
	private final Vector<Drawable2.Offset3> lights = new Vector<>();
	/**
	 * Start at 1, so a project call before the first onSurfaceChanged maps into a 1 × 1 view
	 * rather than a zero-sized one.
	 */
	private int width = 1, height = 1;
	private int shadowFrameBuffer, shadowTexture;

	/** The world whose ground, walls and exhaust are loaded. */
	private ItemManager loadedWorld;
	/**
	 * One BoxRenderer per Prop object present when the world loaded; a prop added later finds no
	 * entry, and draw skips the resulting null.
	 */
	private final HashMap<Prop, BoxRenderer> walls = new HashMap<>();
	private ParticleSprite exhaust;

	public GameRenderer(Context context, ModelFactory factory) {
		this.context = context;
		this.factory = factory;
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.setIdentityM(projMatrix, 0);
	}

	public synchronized void setEngine(BlockEngine engine) {
		this.engine = engine;
		// Takes the new engine's camera at once instead of waiting for the engine's next call.
		requestFrame();
	}

	/** Takes the camera from the world's Player; the engine calls it before each redraw. */
	public synchronized void requestFrame() {
		// Without a world, the view matrix and eye keep their previous values.
		if (engine == null || engine.getWorld() == null) {
			return;
		}
		ItemManager world = engine.getWorld();
		Player player = world.getPlayer();
		Aircraft craft = world.getAircraft();
		// Every mode except LOOK_DOWNWARD keeps the eye at the player's position and the world's Y
		// axis as up.
		float eyeX = player.getPosX(), eyeY = player.getPosY(), eyeZ = player.getPosZ();
		float centerX, centerY, centerZ;
		float upX = 0, upY = 1, upZ = 0;
		switch (player.getLookMode()) {
		case LOOK_DIRECTION:
			// Looks at a point 100 units ahead of the aircraft; (cos h·cos p, sin p, sin h·cos p)
			// is a unit vector, so with heading 0 and pitch 0 the centre is the craft's position
			// plus (100, 0, 0).
			double cosPitch = Math.cos(craft.getPitch());
			centerX = craft.getPosX() + (float) (Math.cos(craft.getHeading()) * cosPitch) * 100;
			centerY = craft.getPosY() + (float) Math.sin(craft.getPitch()) * 100;
			centerZ = craft.getPosZ() + (float) (Math.sin(craft.getHeading()) * cosPitch) * 100;
			break;
		case LOOK_DOWNWARD:
			// The eye sits straight above the aircraft at four times the player's distance.
			// Looking straight down, Y cannot be the up vector because it is parallel to the view
			// direction, so the heading in the ground plane is used instead, which puts the
			// heading at the top of the screen.
			eyeX = craft.getPosX();
			eyeY = craft.getPosY() + player.getDistance() * 4;
			eyeZ = craft.getPosZ();
			centerX = craft.getPosX();
			centerY = craft.getPosY();
			centerZ = craft.getPosZ();
			upX = (float) Math.cos(craft.getHeading());
			upY = 0;
			upZ = (float) Math.sin(craft.getHeading());
			break;
		default:
			// LOOK_TARGET and any other mode: a target item, when one is set, wins over the
			// player's stored target point.
			BasicItem target = player.getTarget();
			centerX = target != null ? target.getPosX() : player.getTargetX();
			centerY = target != null ? target.getPosY() : player.getTargetY();
			centerZ = target != null ? target.getPosZ() : player.getTargetZ();
			break;
		}
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
		// Kept for getCameraPosition and for the lighting of the next frame.
		eye.values[0] = eyeX;
		eye.values[1] = eyeY;
		eye.values[2] = eyeZ;
	}

	public synchronized GeometryUtils.Vector3 getCameraPosition() {
		// A new object on each call, so callers cannot change the stored eye.
		return new GeometryUtils.Vector3(eye.values[0], eye.values[1], eye.values[2]);
	}

	/**
	 * Screen point of a world point: x and y in view pixels, y down; z is the depth, below 1 only
	 * for points in front of the camera and nearer than the far plane.
	 */
	public synchronized Vector3 project(float x, float y, float z) {
		float[] viewProj = new float[16];
		float[] clip = new float[4];
		// viewProj = proj × view, then clip = viewProj × (x, y, z, 1).
		Matrix.multiplyMM(viewProj, 0, projMatrix, 0, viewMatrix, 0);
		Matrix.multiplyMV(clip, 0, viewProj, 0, new float[] {x, y, z, 1}, 0);
		Vector3 point = new Vector3();
		// w ≤ 0 means the point is at or behind the camera plane, where dividing would mirror it;
		// z = 2 marks it as not visible, and x and y stay 0.
		if (clip[3] <= 0) {
			point.z = 2;
			return point;
		}
		// Normalized coordinates to pixels with y flipped: with width 800, x/w = 0.5 gives (0.5 +
		// 1) / 2 × 800 = 600, and y/w = 1 gives y = 0, the top edge.
		point.x = (clip[0] / clip[3] + 1) / 2 * width;
		point.y = (1 - clip[1] / clip[3]) / 2 * height;
		point.z = clip[2] / clip[3];
		return point;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		skyProgram.onSurfaceCreated(gl, config);
		seaProgram.onSurfaceCreated(gl, config);
		beamProgram.onSurfaceCreated(gl, config);
		solidProgram.onSurfaceCreated(gl, config);
		explosionProgram.onSurfaceCreated(gl, config);
		exhaustProgram.onSurfaceCreated(gl, config);

		// The off-screen shadow target is a 2048² RGBA colour texture, which the lit pass samples,
		// plus a 16-bit depth renderbuffer so the shadow pass is depth-tested. Nearest filtering
		// keeps each sample to a single texel, unblended with its neighbours.
		int[] ids = new int[1];
		GLES30.glGenTextures(1, ids, 0);
		shadowTexture = ids[0];
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, shadowTexture);
		GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, SHADOW_SIZE, SHADOW_SIZE, 0,
				GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
		GLES30.glGenRenderbuffers(1, ids, 0);
		GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, ids[0]);
		GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT16, SHADOW_SIZE, SHADOW_SIZE);
		int depthBuffer = ids[0];
		GLES30.glGenFramebuffers(1, ids, 0);
		shadowFrameBuffer = ids[0];
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, shadowFrameBuffer);
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
				GLES30.GL_TEXTURE_2D, shadowTexture, 0);
		GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
				GLES30.GL_RENDERBUFFER, depthBuffer);
		// Back to the default framebuffer, so setup leaves drawing aimed at the screen.
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

		// Depth testing and alpha blending are set once here and stay on for every pass.
		GLES30.glEnable(GLES30.GL_DEPTH_TEST);
		GLES30.glEnable(GLES30.GL_BLEND);
		GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
		// A new context loses every texture, so the world's drawables are built again.
		loadedWorld = null;
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		// Stored under the lock for project, and restored as the viewport after each shadow pass.
		this.width = width;
		this.height = height;
		GLES30.glViewport(0, 0, width, height);
		// A 45° vertical field of view; Math.max keeps a zero height from dividing by zero. For
		// 800 × 480 the aspect is about 1.67.
		Matrix.perspectiveM(projMatrix, 0, 45, (float) width / Math.max(height, 1), NEAR, FAR);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Cleared before the engine check, so frames before a world exists show only this colour.
		GLES30.glClearColor(0.8f, 0.9f, 1.0f, 1.0f);
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
		if (engine == null || engine.getWorld() == null) {
			return;
		}
		ItemManager world = engine.getWorld();
		// Loads on the first frame, when the engine switches to another world object, and after
		// onSurfaceCreated has reset loadedWorld.
		if (world != loadedWorld) {
			loadWorld(gl, world);
		}
		float[] proj = new float[16], view = new float[16];
		Drawable2.Vector3 camera = new Drawable2.Vector3();
		// One locked copy per frame, so a requestFrame from another thread cannot change the
		// camera halfway through the passes.
		synchronized (this) {
			System.arraycopy(projMatrix, 0, proj, 0, 16);
			System.arraycopy(viewMatrix, 0, view, 0, 16);
			System.arraycopy(eye.values, 0, camera.values, 0, 3);
		}
		Aircraft craft = world.getAircraft();

		// Shadow pass: the solid models seen from the light, into the shadow texture.
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, shadowFrameBuffer);
		GLES30.glViewport(0, 0, SHADOW_SIZE, SHADOW_SIZE);
		// A white clear, so the texels that no model covers hold all ones.
		GLES30.glClearColor(1f, 1f, 1f, 1f);
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
		// bindDepth, not bind, readies the program for the shadow pass, and the light's matrices
		// stand in for the camera.
		solidProgram.bindDepth(gl);
		solidProgram.setCamera(gl, lightProjMatrix, lightViewMatrix);
		drawSolids(gl, world, craft, false);
		solidProgram.unbind(gl);
		// Back to the screen; without the viewport reset, the passes below would keep the shadow
		// map's 2048 × 2048 viewport.
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
		GLES30.glViewport(0, 0, width, height);

		// Passes run in this order: sky, sea, lit solids, beams, explosions, exhaust.
		skyProgram.bind(gl);
		skyProgram.setFrameData(gl, 0, proj, null, view, null, null, null);
		draw(gl, factory.createSky(gl, context, FAR * 0.9f, skyProgram), craft);
		skyProgram.unbind(gl);

		seaProgram.bind(gl);
		seaProgram.setFrameData(gl, 0, proj, null, view, null, null, null);
		draw(gl, factory.createSea(gl, context, world, FAR * 2, FAR * 2, seaProgram), craft);
		seaProgram.unbind(gl);

		solidProgram.bind(gl);
		// The lit pass gets the shadow texture with the light matrices, plus the eye copy and the
		// light list.
		solidProgram.setFrameData(gl, shadowTexture, proj, lightProjMatrix, view, lightViewMatrix, camera, lights);
		drawSolids(gl, world, craft, true);
		solidProgram.unbind(gl);

		beamProgram.bind(gl);
		beamProgram.setFrameData(gl, 0, proj, view, null, null, null, null);
		// Iterates a copy of the list, so a change to the list during the loop does not reach the
		// loop; hostile beams take the red laser and the others the green one.
		for (AttachedItem beam : new Vector<>(world.getAttachedItems())) {
			draw(gl, beam.isHostile() ? factory.createRedLaser(gl, context, beamProgram)
					: factory.createGreenLaser(gl, context, beamProgram), beam);
		}
		beamProgram.unbind(gl);

		explosionProgram.bind(gl);
		explosionProgram.setFrameData(gl, 0, proj, null, view, null, null, null);
		for (DecayItem explosion : new Vector<>(world.getDecayItems())) {
			draw(gl, factory.createExplosion(gl, context, explosionProgram), explosion);
		}
		explosionProgram.unbind(gl);

		// No exhaust is drawn for a destroyed aircraft; this program is started with initialize
		// rather than bind.
		if (!craft.isDestroyed()) {
			exhaustProgram.initialize(gl);
			exhaustProgram.setFrameData(gl, 0, proj, view, null, null, null, null);
			draw(gl, exhaust, craft);
			exhaustProgram.unbind(gl);
		}
	}

	/** Drops what the previous world loaded and builds the ground, walls, exhaust and light. */
	private void loadWorld(GL10 gl, ItemManager world) {
		// Lets the factory drop the previous world's models before new ones are made.
		factory.release();
		walls.clear();
		// Null when the world names no texture or the asset cannot be read or decoded; every wall
		// shares this one bitmap.
		Bitmap wallBitmap = openAsset(world.getWallTexture());
		for (Prop wall : world.getProps()) {
			BoxRenderer box = new BoxRenderer(wall, wallBitmap);
			box.setParent(solidProgram);
			// This runs inside onDrawFrame, so load is called on the GL thread.
			box.load(gl);
			walls.put(wall, box);
		}
		exhaust = factory.createSpray(gl, context, exhaustProgram);
		exhaust.setEmitter(new ParticleEmitter(300, 5, 10f, 1f, Color.WHITE, Color.GRAY, 1f, 3f,
				world.getAircraft(), 0f, 0f, 5f, 0.5f, 1f, 20f));

		// The light sits over a corner of the world. With a 400 × 300 view, half = 200, so the
		// light is at (200, 400, 200) looking at the origin, with an orthographic box ±300 wide
		// and 1 to 1200 deep.
		float half = Math.max(world.getViewWidth(), world.getViewHeight()) / 2;
		Drawable2.Offset3 light = new Drawable2.Offset3(half, half * 2, half);
		lights.clear();
		lights.add(light);
		Matrix.setLookAtM(lightViewMatrix, 0, light.values[0], light.values[1], light.values[2], 0, 0, 0, 0, 1, 0);
		Matrix.orthoM(lightProjMatrix, 0, -half * 1.5f, half * 1.5f, -half * 1.5f, half * 1.5f, 1, half * 6);
		// Set last, marking the world as loaded so that later frames skip this method.
		loadedWorld = world;
	}

	private Bitmap openAsset(String name) {
		// Null for a missing name or an IOException; the stream is closed either way.
		if (name == null) {
			return null;
		}
		try (InputStream in = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** The solid models through ShadowMapShader: their shadow when lit is false, else the model. */
	private void drawSolids(GL10 gl, ItemManager world, Aircraft craft, boolean lit) {
		// Both passes call this with the same list, so every model that is lit also casts its
		// shadow; the ground is drawn with no item.
		draw(gl, factory.createGround(gl, context, world, world.getViewWidth(), world.getViewHeight(), solidProgram), null, lit);
		// Each list is copied before iterating. Aircraft, tanks, cannons, flags and barriers are
		// skipped once destroyed; walls, shells and debris are never checked.
		for (Prop wall : new Vector<>(world.getProps())) {
			draw(gl, walls.get(wall), wall, lit);
		}
		if (!craft.isDestroyed()) {
			draw(gl, factory.createOwnerAircraft(gl, context, solidProgram), craft, lit);
			draw(gl, factory.createOwnerAircraftHole(gl, context, solidProgram), craft, lit);
			if (craft.getCover() != null) {
				draw(gl, factory.createCover(gl, context, solidProgram), craft.getCover(), lit);
			}
		}
		for (Aircraft enemy : new Vector<>(world.getAircrafts())) {
			if (!enemy.isDestroyed()) {
				draw(gl, factory.createEnemyAircraft(gl, context, solidProgram), enemy, lit);
				draw(gl, factory.createEnemyAircraftHole(gl, context, solidProgram), enemy, lit);
			}
		}
		for (Tank tank : new Vector<>(world.getTanks())) {
			if (!tank.isDestroyed()) {
				draw(gl, factory.createEnemyTank(gl, context, solidProgram), tank, lit);
			}
		}
		for (DebrisEmitter laser : new Vector<>(world.getDebrisEmitters())) {
			if (!laser.isDestroyed()) {
				draw(gl, factory.createLaserCannon(gl, context, solidProgram), laser, lit);
			}
		}
		if (world.getHome() != null && !world.getHome().isDestroyed()) {
			draw(gl, factory.createOwnerFlag(gl, context, solidProgram), world.getHome(), lit);
		}
		if (world.getTarget() != null && !world.getTarget().isDestroyed()) {
			draw(gl, factory.createEnemyFlag(gl, context, solidProgram), world.getTarget(), lit);
		}
		for (WoodenBarrier barrier : new Vector<>(world.getWoodenBarriers())) {
			if (!barrier.isDestroyed()) {
				draw(gl, factory.createWoodWall(gl, context, solidProgram), barrier, lit);
			}
		}
		for (Projectile2 projectile : new Vector<>(world.getProjectiles())) {
			draw(gl, factory.createShell(gl, context, solidProgram), projectile, lit);
		}
		for (PolygonDebris debris : new Vector<>(world.getPolygonDebris())) {
			Drawable2 model;
			// Any debris type other than WOOD and LASERCANNON takes the aircraft debris model.
			switch (debris.getDebrisType()) {
			case WOOD:
				model = factory.createWoodDebris(gl, context, solidProgram);
				break;
			case LASERCANNON:
				model = factory.createLaserCannonDebris(gl, context, solidProgram);
				break;
			default:
				model = factory.createAircraftDebris(gl, context, solidProgram);
				break;
			}
			draw(gl, model, debris, lit);
		}
		for (TankDebris debris : new Vector<>(world.getTankDebris())) {
			// The level's tanks are built hostile, which their debris keeps as its hostile flag;
			// they take the enemy models, as the tanks themselves do.
			Drawable2 model = debris.isHostile()
					? factory.createEnemyTankDebris(gl, context, debris.getDebrisType(), solidProgram)
					: factory.createOwnerTankDebris(gl, context, debris.getDebrisType(), solidProgram);
			draw(gl, model, debris, lit);
		}
	}

	private void draw(GL10 gl, Drawable2 model, BasicItem item) {
		// The three-argument form always draws lit.
		draw(gl, model, item, true);
	}

	private void draw(GL10 gl, Drawable2 model, BasicItem item, boolean lit) {
		// A null model draws nothing.
		if (model == null) {
			return;
		}
		// The item is set before each draw, so a shared model is placed at this item; drawBack
		// serves the shadow pass.
		model.setItem(item);
		if (lit) {
			model.draw(gl);
		} else {
			model.drawBack(gl);
		}
	}
}
