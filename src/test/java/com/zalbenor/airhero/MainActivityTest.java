/*
 * Robolectric tests of the game screen, run against the engine's live world, which is reached
 * through the status view's engine. start sets up saved progress and the level bundle the way the
 * level list does. Tests that need exact control pause the activity and step the aircraft with
 * update themselves, while the others let the engine run and poll for the result panel. Together
 * they cover the control pad and bomb button, the look buttons and map toggle, won and lost
 * rounds, gift cards, and pause and resume.
 */
package com.zalbenor.airhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.gift.Gift;
import com.zalbenor.airhero.gift.GiftLife;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Player;
import com.zalbenor.airhero.view.SceneStatusView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@After
	public void tearDown() {
		// A test that fails before start leaves controller null.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Starts the game screen as the level list does: progress loaded, the level's bundle sent. */
	private void start(int level) throws Exception {
		// Levels load first, since the progress is sized by the highest level index plus one; the
		// level is then unlocked, made the last level and saved before the screen opens.
		AlbumLevelCreater.getInstance().loadAll(context);
		GameProgress.getInstance().load(context, AlbumLevelCreater.getInstance().getMaxIndex() + 1);
		GameProgress.getInstance().setUnlockedLevel(level);
		GameProgress.getInstance().setLastLevel(level);
		GameProgress.getInstance().save(context);
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("game_level_bundle", AlbumLevelCreater.getInstance().getLevel(level));
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	private SceneStatusView status() {
		return (SceneStatusView) activity.findViewById(R.id.statusView);
	}

	private ItemManager world() {
		return status().getBlockEngine().getWorld();
	}

	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// recycle returns the event to the pool once it has been dispatched.
		event.recycle();
	}

	/** Waits for the engine to end the round and for the posted result to reach the screen. */
	private View awaitResult() throws InterruptedException {
		View panel = activity.findViewById(R.id.resultPanel);
		// Up to 300 polls 100 ms apart, about 30 seconds in all; idling the main looper each time
		// lets the result the engine posted reach the panel.
		for (int i = 0; i < 300 && panel.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, panel.getVisibility());
		return panel;
	}

	private String resultText() {
		return ((TextView) activity.findViewById(R.id.result_title)).getText().toString();
	}

	private int resId(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void drawStatus(int frames) {
		// Draws onto an 800 × 480 bitmap as many times as asked; the card and gift tests see their
		// effects only after such draws.
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < frames; i++) {
			status().draw(canvas);
		}
	}

	@Test
	public void theControlPadAndBombButtonReachThePlayersAircraft() throws Exception {
		start(0);
		// Paused, so only the test's update calls move the aircraft.
		controller.pause();
		Aircraft craft = world().getAircraft();
		View pad = activity.findViewById(R.id.controlPad);
		// The pad is 180 px wide: touches at x 30 and 150 hit its left and right, y 30 and 150 its
		// top and bottom, and (90, 90) its centre.
		assertEquals(180, pad.getWidth());

		touch(pad, MotionEvent.ACTION_DOWN, 30, 90);
		craft.update(0.05f);
		assertTrue("turn left rolls", craft.getRoll() < 0);
		touch(pad, MotionEvent.ACTION_UP, 30, 90);
		craft.update(0.05f);
		assertEquals("release levels out", 0, craft.getRoll(), 1e-6);

		touch(pad, MotionEvent.ACTION_DOWN, 150, 90);
		craft.update(0.05f);
		assertTrue("turn right rolls", craft.getRoll() > 0);
		touch(pad, MotionEvent.ACTION_DOWN, 90, 30);
		craft.update(0.05f);
		assertTrue("pitch up", craft.getPitch() > 0);
		touch(pad, MotionEvent.ACTION_DOWN, 90, 150);
		craft.update(0.05f);
		craft.update(0.05f);
		assertTrue("pitch down", craft.getPitch() < 0);

		Screens.button(activity, "Bomb").performClick();
		// The Bomb button adds one projectile.
		assertEquals(1, world().getProjectiles().size());
		touch(pad, MotionEvent.ACTION_DOWN, 90, 90);
		assertEquals("the centre launches two bombs", 3, world().getProjectiles().size());
	}

	@Test
	public void lookButtonsSwitchTheCameraAndIconsAndMapTogglesTheMinimap() throws Exception {
		start(0);
		Player player = world().getPlayer();
		View target = activity.findViewById(R.id.lookTarget);
		View front = activity.findViewById(R.id.lookFront);
		View down = activity.findViewById(R.id.lookDown);
		// The target button keeps the look_target icon while its mode is on and shows target_sel
		// while another mode is on; the other two buttons swap between their _sel and _normal
		// icons.
		assertEquals(R.drawable.look_target, resId(target));

		front.performClick();
		assertEquals(Player.LookToType.LOOK_DIRECTION, player.getLookMode());
		assertEquals(R.drawable.front_sel, resId(front));
		assertEquals(R.drawable.target_sel, resId(target));
		assertEquals(R.drawable.down_normal, resId(down));

		down.performClick();
		assertEquals(Player.LookToType.LOOK_DOWNWARD, player.getLookMode());
		assertEquals(R.drawable.down_sel, resId(down));
		assertEquals(R.drawable.front_normal, resId(front));

		target.performClick();
		assertEquals(Player.LookToType.LOOK_TARGET, player.getLookMode());
		assertEquals(R.drawable.look_target, resId(target));
		assertEquals(R.drawable.down_normal, resId(down));

		Button map = Screens.button(activity, "Map");
		assertFalse(status().isShowMap());
		map.performClick();
		assertTrue(status().isShowMap());
		map.performClick();
		assertFalse(status().isShowMap());
	}

	@Test
	public void aWonRoundSavesTheScoreUnlocksTheNextLevelAndItsButtonsMoveOn() throws Exception {
		start(0);
		// The expected kept score is the stored best, or 0 when the stored value is below 0.
		int best = Math.max(0, GameProgress.getInstance().getLevelScore(0));
		// A touch on the pad's centre drops bombs; the test then waits for the engine to end the
		// round.
		touch(activity.findViewById(R.id.controlPad), MotionEvent.ACTION_DOWN, 90, 90);
		awaitResult();

		// Bombing the TARGET wins with the level's tank still alive: no points earn no star, and
		// the best score so far is kept.
		assertEquals("Level complete! Your score: 0", resultText());
		ImageView star = (ImageView) activity.findViewById(R.id.star1);
		assertEquals(R.drawable.star_empty, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(best, GameProgress.getInstance().getLevelScore(0));
		assertEquals(1, GameProgress.getInstance().getUnlockedLevel());
		assertEquals(best, PreferenceManager.getDefaultSharedPreferences(context).getInt("level_0", -1));

		// Cancel moves on to the next level, Dogfight, and saves it as the last level; confirm
		// then replays that level with a new world object and hides the panel.
		activity.findViewById(R.id.cancelButton).performClick();
		assertEquals("Dogfight", world().getLevelName());
		assertEquals(1, GameProgress.getInstance().getLastLevel());
		ItemManager before = world();
		activity.findViewById(R.id.confirmButton).performClick();
		assertEquals("Dogfight", world().getLevelName());
		assertNotEquals(before, world());
		assertEquals(View.GONE, activity.findViewById(R.id.resultPanel).getVisibility());
	}

	@Test
	public void aLostRoundShowsTheLossReason() throws Exception {
		start(0);
		Aircraft craft = world().getAircraft();
		// One unit above the ground and pitched down by 0.5, so the engine destroys the aircraft
		// on the ground.
		craft.setPosition(craft.getPosX(), 1, craft.getPosZ());
		craft.setAngles(craft.getHeading(), -0.5);
		awaitResult();
		assertEquals(BasicItem.Reason.HIT_GROUND, craft.getDestroyReason());
		assertEquals(context.getString(R.string.hit_ground), resultText());
		controller.pause().stop().destroy();

		start(2);
		// Losing the home ends the round even though the aircraft survives.
		world().getHome().destroy(BasicItem.Reason.HIT_TANK);
		awaitResult();
		assertFalse(world().getAircraft().isDestroyed());
		assertEquals(context.getString(R.string.out_of_hitpoint), resultText());
		assertEquals("a loss unlocks nothing", 2, GameProgress.getInstance().getUnlockedLevel());
	}

	@Test
	public void aTappedCardBecomesAGiftAndAStockedGiftIsApplied() throws Exception {
		start(0);
		// Paused, so the engine does not move the world while the view is driven by hand.
		controller.pause();
		View statusView = status();
		int stocked = stockSize();
		// A card is spawned and then tapped at the view's centre (400, 240); after 25 draws, the
		// gift stock holds one more gift.
		status().spawnCard(0, 30, 0, 50);
		touch(statusView, MotionEvent.ACTION_DOWN, 400, 240);
		drawStatus(25);
		assertEquals(stocked + 1, stockSize());

		// The stock is reset to a single gift of the first type, a GiftLife. A tap at (115, 55)
		// followed by 25 draws applies it, taking the aircraft from 10 to 15 hit points and
		// emptying the stock.
		GameProgress.getInstance().getGiftStock().clear();
		GameProgress.getInstance().addGift(GameProgress.getInstance().getGiftTypes()[0]);
		Aircraft craft = world().getAircraft();
		craft.setHitPoints(10);
		touch(statusView, MotionEvent.ACTION_DOWN, 115, 55);
		drawStatus(25);
		assertEquals(15, craft.getHitPoints());
		assertTrue(GameProgress.getInstance().getGiftStock().isEmpty());
		assertTrue(GameProgress.getInstance().getGiftTypes()[0] instanceof GiftLife);
	}

	private int stockSize() {
		// Sums the gifts over every type's list.
		int size = 0;
		for (Vector<Gift> gifts : GameProgress.getInstance().getGiftStock().values()) {
			size += gifts.size();
		}
		return size;
	}

	@Test
	public void pauseStopsTheRoundAndResumeGoesOn() throws Exception {
		start(0);
		Aircraft craft = world().getAircraft();
		// 300 ms of the engine running. After the pause, the aircraft's z stays the same for
		// another 300 ms, and after resume it has moved toward lower z.
		Thread.sleep(300);
		controller.pause();
		float stoppedAt = craft.getPosZ();
		Thread.sleep(300);
		assertEquals(stoppedAt, craft.getPosZ(), 0);
		controller.resume();
		Thread.sleep(300);
		assertTrue(craft.getPosZ() < stoppedAt);
	}
}
