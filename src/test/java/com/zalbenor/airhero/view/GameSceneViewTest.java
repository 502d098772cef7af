/*
 * Draws a shipped level through GameSceneView into a 400 by 400 bitmap and checks the pixel
 * colours where its wall, wood, tank and aircraft stand, and that an empty spot stays transparent.
 */
package com.zalbenor.airhero.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.builder.DefaultGameBuilder;
import com.zalbenor.airhero.engine.BlockEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSceneViewTest {

	@Test
	public void drawsTheWorldsItemsWhereTheyAre() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AlbumLevelCreater.getInstance().loadAll(context);
		// Walled Town: a wall from (-60,-60) to (60,-60), wood at (-20,-80), a tank at (0,-100)
		// and the aircraft at (0,150), in a 400 x 400 world.
		BlockEngine engine = new BlockEngine();
		engine.setupWorld(new DefaultGameBuilder().loadLevel(context, AlbumLevelCreater.getInstance().getLevel(4)));
		GameSceneView view = new GameSceneView(context);
		view.setBlockEngine(engine);
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));

		// World x and z from -200 to 200 map straight onto pixels by adding 200: the wall's (40,
		// -60) lands at (240, 140), the wood's (-20, -80) at (180, 120), the tank's (0, -100) at
		// (200, 100) and the aircraft's (0, 150) at (200, 350); the pixel value 0 at (300, 300)
		// means nothing was drawn there.
		assertEquals(Color.BLACK, bitmap.getPixel(240, 140));
		assertEquals(Color.rgb(153, 102, 0), bitmap.getPixel(180, 120));
		assertEquals(Color.RED, bitmap.getPixel(200, 100));
		assertEquals(Color.GREEN, bitmap.getPixel(200, 350));
		assertEquals(0, bitmap.getPixel(300, 300));
	}
}
