/*
 * Checks that the shared level album loads its four series in order and numbers every level with
 * one global index, turning a series and position into the level it names.
 */
package com.zalbenor.airhero.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumLevelCreaterTest {

	@Test
	public void loadAllReadsTheFourSeriesWithOneGlobalIndex() throws Exception {
		AlbumLevelCreater creater = AlbumLevelCreater.getInstance();
		creater.loadAll(RuntimeEnvironment.getApplication());

		assertEquals(4, creater.getSeries().size());
		assertEquals("Air Attack", creater.getSeries().get(0).getName());
		assertEquals("Tank Hunt", creater.getSeries().get(1).getName());
		assertEquals("Barrier Run", creater.getSeries().get(2).getName());
		assertEquals("Laser Field", creater.getSeries().get(3).getName());

		AlbumLevelCreater.LevelBundle first = creater.getSeries().get(0).getLevels().get(0);
		assertEquals("levels/attack_1.txt", first.getPath());
		assertEquals("First Strike", first.getTitle());

		// The pair (2, 1) maps to global index 5, which getLevel takes directly; 7 is the highest
		// index, and asking past it returns null rather than throwing.
		assertEquals(5, creater.globalIndex(2, 1));
		assertEquals("Stone Maze", creater.getLevel(5).getTitle());
		assertEquals(7, creater.getMaxIndex());
		assertEquals("Final Battle", creater.getLevel(7).getTitle());
		assertNull(creater.getLevel(8));
	}
}
