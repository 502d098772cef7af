/*
 * Contract for building the game: it provides a model factory, the first level, and any level from
 * its bundle, which may throw IOException.
 */
package com.zalbenor.airhero.builder;

import android.content.Context;

import com.zalbenor.airhero.builder.AlbumLevelCreater.LevelBundle;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.render.ModelFactory;

import java.io.IOException;

public interface GameBuilder {
	public ModelFactory getResourceCreater();
	public ItemManager loadFirstLevel(final Context ctx);
	public ItemManager loadLevel(final Context ctx, final LevelBundle bundle) throws IOException;
}
