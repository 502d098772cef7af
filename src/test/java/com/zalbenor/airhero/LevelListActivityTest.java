/*
 * Robolectric tests of the level list on the last album. They cover the stars, locks and row
 * colours drawn from saved progress, which rows start the game, the refresh after coming back, the
 * album arrows and the policy link. Each test first saves progress to the default preferences,
 * then reaches the list through the start screen's Play button, as a player would.
 */
package com.zalbenor.airhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbenor.airhero.builder.AlbumLevelCreater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LevelListActivityTest {
	private final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<LevelListActivity> controller;
	private LevelListActivity activity;

	/** Saves progress on the last album (levels 6 and 7), then opens the list from the start screen. */
	private void open(int unlocked) {
		SharedPreferences.Editor editor = preferences.edit();
		// Levels 0 through unlocked get two stars each, except level 7, which gets one: open(6)
		// saves level_0 to level_6 as 2, and open(7) also saves level_7 as 1.
		for (int level = 0; level <= unlocked; level++) {
			editor.putInt("level_" + level, level == 7 ? 1 : 2);
		}
		editor.putInt("unlock_level_id_", unlocked).putInt("last_album_id_", 3).commit();
		IntroduceActivity start = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		Screens.button(start, "Play").performClick();
		Intent list = shadowOf(start).getNextStartedActivity();
		controller = Robolectric.buildActivity(LevelListActivity.class, list).setup();
		activity = controller.get();
		// Runs the work the list posted to the main thread before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.levelGrid);
	}

	private View row(int position) {
		return grid().getChildAt(position);
	}

	private int star(int position, int star) {
		// 1 and 2 pick their own views; any other number picks the third star.
		int id = star == 1 ? R.id.star1 : star == 2 ? R.id.star2 : R.id.star3;
		return shadowOf(((ImageView) row(position).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theListShowsTheSavedAlbumWithStarsAndLocksAndStartsOnlyUnlockedLevels() {
		open(6);
		// Album 3 holds levels 6 and 7 in rows 0 and 1. Level 6 has two stars, so star 2 is on and
		// star 3 is off; level 7 is above the unlocked level, so its row takes the middle blue
		// background and a lock in its first star slot.
		assertEquals("Laser Field", text(R.id.title_text));
		assertEquals("Laser Gate", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Final Battle", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
		assertEquals(R.drawable.star_on, star(0, 2));
		assertEquals(R.drawable.star_off, star(0, 3));
		assertEquals(activity.getResources().getColor(R.color.middle_blue),
				((ColorDrawable) row(1).findViewById(R.id.item_row).getBackground()).getColor());
		assertEquals(R.drawable.lock, star(1, 1));

		// Clicking the locked row starts nothing; the unlocked row starts the game with level 6's
		// bundle and saves 6 as the last level.
		grid().performItemClick(row(1), 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		grid().performItemClick(row(0), 0, 0);
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("levels/laser_1.txt",
				((AlbumLevelCreater.LevelBundle) game.getSerializableExtra("game_level_bundle")).getPath());
		assertEquals(6, preferences.getInt("last_level_id_", -1));

		Screens.button(activity, "Policy").performClick();
		assertEquals(Uri.parse("https://example.com/airhero/privacy"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void comingBackRefreshesTheUnlocksOfALaterAlbum() {
		// With only level 3 unlocked, level 6 in row 0 starts out locked.
		open(3);
		assertEquals(R.drawable.lock, star(0, 1));
		preferences.edit().putInt("level_4", 1).putInt("level_5", 1).putInt("level_6", 2)
				.putInt("unlock_level_id_", 6).commit();
		// Pausing and resuming must reread the preferences written in the meantime: level 6 now
		// shows its two stars, while level 7, above the new unlock of 6, stays locked.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.star_on, star(0, 2));
		assertEquals(R.drawable.lock, star(1, 1));
	}

	@Test
	public void theArrowsMoveBetweenAlbumsAndHideAtTheEnds() {
		open(6);
		View prev = activity.findViewById(R.id.prev_album_button);
		View next = activity.findViewById(R.id.next_album_button);
		// Album 3 is the last, so there is no next arrow. Going back three albums reaches album 0,
		// which hides the previous arrow, and a move saves the album shown.
		assertEquals(View.GONE, next.getVisibility());
		prev.performClick();
		assertEquals("Barrier Run", text(R.id.title_text));
		assertEquals(2, preferences.getInt("last_album_id_", -1));
		assertEquals(View.VISIBLE, next.getVisibility());
		prev.performClick();
		prev.performClick();
		assertEquals("Air Attack", text(R.id.title_text));
		assertEquals(View.GONE, prev.getVisibility());
		next.performClick();
		assertEquals("Tank Hunt", text(R.id.title_text));
		assertEquals(View.VISIBLE, prev.getVisibility());
	}

	@Test
	public void theLastLevelsSavedStarsShow() {
		open(7);
		// Level 7's single saved star: the first is on, the second off.
		assertEquals(R.drawable.star_on, star(1, 1));
		assertEquals(R.drawable.star_off, star(1, 2));
	}
}
