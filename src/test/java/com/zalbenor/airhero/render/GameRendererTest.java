/*
 * Builds a world from Final Battle, adds debris, bombs, attached, decay and countdown items, and
 * draws it once through GameRenderer with null GL arguments. The engine then runs with a callback
 * that requests a frame each time it fires, and the test checks that the camera follows the player
 * and that project puts the aircraft at the screen centre. Finally it swaps in Stone Maze and
 * draws again, so walls are drawn too; any exception while drawing fails the test.
 */
package com.zalbenor.airhero.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.builder.DefaultGameBuilder;
import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.engine.EngineTask;
import com.zalbenor.airhero.engine.Vector3;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.AircraftCountdownItem;
import com.zalbenor.airhero.item.AttachedItem;
import com.zalbenor.airhero.item.DecayItem;
import com.zalbenor.airhero.item.ItemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {

	@Test
	public void framesDrawTheWorldAndTheCameraFollowsThePlayer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AlbumLevelCreater.getInstance().loadAll(context);
		DefaultGameBuilder builder = new DefaultGameBuilder();
		// Final Battle holds every kind of unit but walls; Stone Maze adds them.
		ItemManager world = builder.loadLevel(context, AlbumLevelCreater.getInstance().getLevel(7));
		Aircraft craft = world.getAircraft();
		world.addTankDebris(world.getTanks().get(0).createDebris());
		world.addPolygonDebris(world.getWoodenBarriers().get(0).createDebris());
		world.addPolygonDebris(craft.createDebris());
		world.addProjectilesCapped(craft.createBombs());
		world.addAttachedItem(new AttachedItem(craft, 30, 0, 10));
		// The second attached item has a null owner, so the frame draws attached items both with
		// and without one.
		world.addAttachedItem(new AttachedItem(null, 30, 0, 10));
		world.addDecayItem(new DecayItem());
		craft.setCover(new AircraftCountdownItem(craft));

		BlockEngine engine = new BlockEngine();
		engine.setupWorld(world);
		final GameRenderer renderer = new GameRenderer(context, builder.getResourceCreater());
		renderer.setEngine(engine);
		// The renderer is called in a surface's order: created, sized to 800 by 480, then drawn.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);

		engine.setCallback(new EngineTask() {
			public void execute() {
				renderer.requestFrame();
			}
		});
		engine.initMessageHandler();
		engine.restart();
		Thread.sleep(500);
		// This first reading is checked only to within 2 of the player's z, since the engine is
		// still running; after dispose and one more frame the camera must match the player to
		// within 1e-3 and have moved more than 0.5 along z.
		GeometryUtils.Vector3 first = renderer.getCameraPosition();
		assertEquals(world.getPlayer().getPosZ(), first.z, 2);
		Thread.sleep(500);
		engine.dispose();
		renderer.onDrawFrame(null);
		GeometryUtils.Vector3 later = renderer.getCameraPosition();
		assertEquals(world.getPlayer().getPosX(), later.x, 1e-3);
		assertEquals(world.getPlayer().getPosZ(), later.z, 1e-3);
		assertNotEquals(first.z, later.z, 0.5);

		// The camera looks at the aircraft: it is at the centre, and a point behind the camera is not
		// in front of it.
		Vector3 ahead = renderer.project(craft.getPosX(), craft.getPosY(), craft.getPosZ());
		// On an 800 by 480 surface the centre is (400, 240); a depth below 1 puts the point in
		// front of the camera.
		assertEquals(400, ahead.x, 1);
		assertEquals(240, ahead.y, 1);
		assertTrue(ahead.z < 1);
		// Reflecting the aircraft through the camera's position gives a point as far behind the
		// camera, which must project to a depth of 1 or more.
		Vector3 behind = renderer.project(2 * later.x - craft.getPosX(), 2 * later.y - craft.getPosY(),
				2 * later.z - craft.getPosZ());
		assertTrue(behind.z >= 1);

		engine.setupWorld(builder.loadLevel(context, AlbumLevelCreater.getInstance().getLevel(5)));
		// setEngine is called again after the new world is set up, so the next frame draws Stone
		// Maze.
		renderer.setEngine(engine);
		renderer.onDrawFrame(null);
	}
}
