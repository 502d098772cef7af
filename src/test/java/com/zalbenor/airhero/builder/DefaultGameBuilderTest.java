/*
 * Checks that DefaultGameBuilder turns a level from the album into an ItemManager world carrying
 * the level's name, size, textures, player aircraft, enemies, barriers, home and target, and that
 * with no level given it still builds the first level.
 */
package com.zalbenor.airhero.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Prop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultGameBuilderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Loads the album before each lookup, because the level comes from the shared
	 * AlbumLevelCreater instance by its global index.
	 */
	private ItemManager load(int level) throws Exception {
		AlbumLevelCreater.getInstance().loadAll(context);
		return new DefaultGameBuilder().loadLevel(context, AlbumLevelCreater.getInstance().getLevel(level));
	}

	@Test
	public void aShippedLevelBecomesTheWorldItDescribes() throws Exception {
		// Level 7, Final Battle, has a home but no target, so getTarget is null while getHome is
		// set; one tracking aircraft, two tanks, one debris emitter and one wooden barrier come
		// with it.
		ItemManager world = load(7);
		assertEquals("Final Battle", world.getLevelName());
		assertEquals(500, world.getViewWidth(), 0);
		assertEquals(500, world.getViewHeight(), 0);
		assertEquals("desert.png", world.getGroundTexture());
		assertEquals("wall.png", world.getWallTexture());
		Aircraft owner = world.getAircraft();
		assertEquals(200, owner.getPosZ(), 0);
		assertEquals(40, owner.getPosY(), 0);
		assertEquals(-Math.PI / 2, owner.getHeading(), 1e-6);
		assertEquals(20, owner.getMaxHitPoints());
		assertEquals(1, world.getAircrafts().size());
		assertEquals(Aircraft.Type.TYPE_TRACK, world.getAircrafts().get(0).getAircraftType());
		assertEquals(5, world.getAircrafts().get(0).getHitPoints());
		assertEquals(2, world.getTanks().size());
		assertEquals(4, world.getTanks().get(0).getHitPoints());
		assertEquals(-60, world.getTanks().get(0).getPosX(), 0);
		assertEquals(1, world.getDebrisEmitters().size());
		assertEquals(4, world.getDebrisEmitters().get(0).getMaxHitPoints());
		assertEquals(1, world.getWoodenBarriers().size());
		assertEquals(3, world.getWoodenBarriers().get(0).getHitPoints());
		assertEquals(180, world.getHome().getPosZ(), 0);
		assertNull(world.getTarget());
		assertNotNull(world.getPlayer());

		// Level 5, Stone Maze, reverses this: a target and no home, with three props, the third a
		// wall 200 wide and 12 long at z -120.
		ItemManager maze = load(5);
		assertEquals(3, maze.getProps().size());
		Prop wall = maze.getProps().get(2);
		assertEquals(200, wall.getWidth(), 1e-3);
		assertEquals(12, wall.getLength(), 0);
		assertEquals(-120, wall.getPosZ(), 0);
		assertEquals(-80, maze.getTarget().getPosZ(), 0);
		assertNull(maze.getHome());
	}

	@Test
	public void withNoBundleTheFirstLevelLoads() {
		// loadFirstLevel is given no level bundle and still yields First Strike with its target at
		// x 1.
		ItemManager world = new DefaultGameBuilder().loadFirstLevel(context);
		assertEquals("First Strike", world.getLevelName());
		assertEquals(1, world.getTarget().getPosX(), 0);
	}
}
