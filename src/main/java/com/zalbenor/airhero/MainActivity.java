/*
 * Runs one level of the flight game on screen. onCreate loads a stage from the level bundle in the
 * intent, or the first level if there is none or loading fails, hands it to a BlockEngine, and
 * connects a GL renderer and a status overlay to that engine. Touches on the control pad steer the
 * engine, and touches on the overlay handle taps and two-finger zoom. The engine's callbacks
 * request redraws, drop cards when enemies die, and fill in a ResultDialog at round end. The
 * dialog's buttons reload a level into the same engine and restart it through resetScene, so
 * stage, engine, levelBundle and resultDialog are shared by all these callbacks.
 */
package com.zalbenor.airhero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.builder.DefaultGameBuilder;
import com.zalbenor.airhero.builder.GameBuilder;
import com.zalbenor.airhero.engine.BlockEngine;
import com.zalbenor.airhero.engine.EngineListener;
import com.zalbenor.airhero.engine.EngineTask;
import com.zalbenor.airhero.engine.Vector3;
import com.zalbenor.airhero.engine.SoundManager;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.gift.Gift;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Player;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.render.GameRenderer;
import com.zalbenor.airhero.view.SceneStatusView;

import java.io.IOException;
import java.util.Random;

public class MainActivity extends Activity {

	private GLSurfaceView glView = null;
	private SceneStatusView statusView = null;
	private BlockEngine engine = null;
	private GameRenderer renderer = null;
	private Button soundButton = null;
	private ResultDialog resultDialog;
	/**
	 * Level being played; null when the activity was started without one, in which case onConfirm
	 * restarts the existing world without reloading it.
	 */
	private AlbumLevelCreater.LevelBundle levelBundle = null;
	/**
	 * One generator serves card drops, gift picks and the choice to show an ad.
	 */
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * World loaded by the GameBuilder; the engine, the look buttons and the pad actions all act on
	 * it.
	 */
	private ItemManager stage;
	private AdView adView = null;
	private InterstitialAd interstitialAd; 

	/**
	 * Rates the round from 0 to 3 stars by comparing the world score with what its enemies are
	 * worth; every round-end branch uses it, and the winning ones also store it as the level
	 * score.
	 */
	private int computeStars() {
		// Each tank is worth 5 and each aircraft 10; e.g. 2 tanks and 3 aircraft give
		// 2*5 + 3*10 = 40.
		int costs = engine.getWorld().getTanks().size() * 5  + engine.getWorld().getAircrafts().size() * 10;
		// Returning early avoids a division by zero and grants full marks on a level with no enemies.
		if (costs == 0) return 3;
		int income = engine.getWorld().getScore();
		// Integer math, capped at 3 stars: score 25 against costs 40 gives 75/40 = 1.
		return Math.min(3, income * 3 / costs);
	}
	
	/**
	 * Moves the music stream one step, with the system volume panel and a feedback sound, so the
	 * volume keys change the game's audio.
	 */
	protected void adjustVolume(boolean up) {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND
				| AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Points the renderer at the engine and syncs the look buttons with the current stage's
	 * player, then restarts; callers install any new world with setupWorld first.
	 */
	protected void resetScene() {
		renderer.setEngine(engine);
		updateLookButtons();
		engine.restart();
	}

	public void onBomb(View v) {
		engine.fireBullets(stage.getAircraft());
	}

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// From Lollipop on, the layout extends under a transparent status bar and the window goes
		// fullscreen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window win = getWindow();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			win.clearFlags(bits);
			win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			win.setNavigationBarColor(Color.BLACK);
		}
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_main);
		
		levelBundle = (AlbumLevelCreater.LevelBundle) getIntent().getSerializableExtra("game_level_bundle");
		
		// create key objects
		
		glView = findViewById(R.id.glView);
		statusView = findViewById(R.id.statusView);
		soundButton = findViewById(R.id.soundButton);
		
		GameBuilder gameBuilder = new DefaultGameBuilder();
		
		// create stage
		
		try {
			// If loading the requested bundle throws IOException, the catch falls back to the
			// first level.
			if (levelBundle != null) {
				stage = gameBuilder.loadLevel(this, levelBundle);
			} else {
				stage = gameBuilder.loadFirstLevel(this);
			}
		} catch (IOException e1) {
			stage = gameBuilder.loadFirstLevel(this);
		}

		// create block engine
		
		engine = new BlockEngine();
		// Only a stage that was built is installed into the engine.
		if (stage != null) {
			engine.setupWorld(stage);
		}

		// create renderer
		
		glView.setEGLContextClientVersion(3);
		// The renderer shares the builder's resource creator; the GLES 3 context version is set
		// before setRenderer, as GLSurfaceView requires.
		renderer = new GameRenderer(this, gameBuilder.getResourceCreater());
		renderer.setEngine(engine);
		glView.setRenderer(renderer);
		// Frames are drawn only on request; requestRedraw, run from the engine callback, asks for
		// each one.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		statusView.setBlockEngine(engine);
		statusView.setOnScreenPosition(new SceneStatusView.ScreenProjector() {

			@Override
			public boolean isOnScreen(float x, float y, float z) {
				// A point is on screen within 50 units of the camera (squared distance under
				// 2500); an offset of (30,40,0) gives 900+1600 = 2500, which is not under the
				// limit, so it is hidden. With no stage every point counts as visible.
				if (stage != null) {
					GeometryUtils.Vector3 cameraPos = renderer.getCameraPosition();
					float dx = x - cameraPos.x;
					float dy = y - cameraPos.y;
					float dz = z - cameraPos.z;
					return (dx * dx + dy * dy +dz * dz) < 2500;
				}
				return true;
			}

			@Override
			public Vector3 project(float x, float y, float z) {
				return renderer.project(x, y, z);
			}
			
		});

		final Button controlPad = findViewById(R.id.controlPad);
		controlPad.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press chooses an action from the grid; any release levels the turn,
				// whatever cell was pressed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// the pad is split into a 3x3 grid
					int colSize = controlPad.getWidth() / 3;
					int rowSize = controlPad.getHeight() / 3;
					// Cell from the touch point: on a 300x300 pad, a touch at (250,140) gives col
					// 2, row 1, a right turn. The corners do nothing and the centre starts the
					// round.
					int col = (int) (event.getX() / colSize);
					int row = (int) (event.getY() / rowSize);
					switch (col) {
					case 0:
						switch (row) {
						case 0:
							break;
						case 1:
							engine.turnLeft();
							break;
						case 2:
							break;
						}
						break;
					case 1:
						switch (row) {
						case 0:
							engine.pitchUp();
							break;
						case 1:
							engine.startRound();
							break;
						case 2:
							engine.pitchDown();
							break;
						}
						break;
					case 2:
						switch (row) {
						case 0:
							break;
						case 1:
							engine.turnRight();
							break;
						case 2:
							break;
						}
						break;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					engine.stopTurn();
				}
				return true;
			}
			
		});
		statusView.setOnHitListener(new SceneStatusView.HitListener() {

			@Override
			public void onCenterTapped() {
				// A pending card is used up by the tap; its gift is picked uniformly from the
				// configured types, and a clone is added rather than the shared array entry.
				if (statusView.pollCardInfo() != null) {
					int cardId = random.nextInt(GameProgress.getInstance().getGiftTypes().length);
					Gift gift = GameProgress.getInstance().getGiftTypes()[cardId];
					statusView.addActiveBlock(gift.clone());
					SoundManager.getInstance().playCardSound();
				}
			}

			@Override
			public void onBlockSelected(Gift gift) {
				// Only a gift that GameProgress hands back is queued; a null result adds nothing.
				Gift polled = GameProgress.getInstance().pollGift(gift);
				if (polled != null) {
					statusView.addDeferredBlock(polled);
				}
			}
			
		});
		statusView.setOnTouchListener(new View.OnTouchListener() {

			// Finger spacing and player distance captured when the second finger lands; each move
			// scales from these start values, not from the previous move.
			private double posDist, lastDist;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking removes the pointer index, so second-finger down and up events match
				// their constants.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN) {
					statusView.onTap(event.getX(), event.getY());
				} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
					// pinch start: remember finger spacing and camera distance
					if(event.getPointerCount() == 2) {
						double xx = Math.abs(event.getX(0) - event.getX(1));
						double yy = Math.abs(event.getY(0) - event.getY(1));
						posDist = Math.sqrt(xx * xx + yy * yy);
						lastDist = engine.getWorld().getPlayer().getDistance();
					}
				} else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_UP) {
					if(event.getPointerCount() == 2) {
						double xx = Math.abs(event.getX(0) - event.getX(1));
						double yy = Math.abs(event.getY(0) - event.getY(1));
						double dist = Math.sqrt(xx * xx + yy * yy);
						// Distance scales inversely with finger spread: spreading from 100 to 200
						// px turns a start distance of 40 into 40*100/200 = 20, so spreading the
						// fingers brings the camera closer.
						double factor = lastDist * posDist / dist;
						engine.getWorld().getPlayer().setDistance((float) factor);
					}
				}
				return true;
			}
			
		});

		// some callbacks for major events
		
		engine.setCallback(new EngineTask() {

			@Override
			public void execute() {
				// Each engine step asks for a new GL frame and an overlay repaint.
				requestRedraw();
			}
			
		});
		engine.setListener(new EngineListener() {

			@Override
			public void onTankDestroyed(Tank tank) {
				// A card drops when the draw falls strictly between 0.48 and 0.5, about a 2%
				// chance, placed half the tank's height above its position.
				double number = random.nextDouble();
				if (number > 0.48 && number < 0.5) {
					statusView.spawnCard(tank.getPosX(), tank.getPosY() + tank.getHeight() / 2.0F, tank.getPosZ(), 50);
					SoundManager.getInstance().playCardSpawnSound();
				}
			}

			@Override
			public void onAircraftDestroyed(Aircraft aircraft) {
				// Same 2% drop as for tanks, offset by half the aircraft's radius.
				double number = random.nextDouble();
				if (number > 0.48 && number < 0.5) {
					statusView.spawnCard(aircraft.getPosX(), aircraft.getPosY() + aircraft.getRadius() / 2.0F, aircraft.getPosZ(), 50);
					SoundManager.getInstance().playCardSpawnSound();
				}
			}

			@Override
			public void onFinish() {
				// ignore
			}

			@Override
			public void onRoundOver(final boolean finished) {
				// Posted through glView so all dialog, sound and resource work runs on the UI
				// thread.
				glView.post(new Runnable() {

					@Override
					public void run() {
						SoundManager.getInstance().stopLoop();
						
						// Finishing the last level saves progress and shows the final message;
						// setState gets nextEnabled false, so the cancel button (next level) is
						// hidden.
						if (finished && GameProgress.getInstance().getLastLevel() >= GameProgress.getInstance().getTotalLevelCount()) {
							// if this is the last level, finish game
							int stars = computeStars();
							// This branch and the normal victory are the only ones that store a
							// score; a defeat leaves saved progress as it was.
							GameProgress.getInstance().updateLevelScore(GameProgress.getInstance().getLastLevel(), stars);
							GameProgress.getInstance().save(MainActivity.this);
							resultDialog.setStarCount(stars);
							SoundManager.getInstance().playFinalSound();
							String message = getResources().getString(R.string.final_message);
							resultDialog.setMessage(message);
							resultDialog.setIcon(getResources().getDrawable(R.drawable.victory));
							resultDialog.setState(finished, false, null);
						}
						else if (!finished) {
							// defeated, determine the reason
							int stars = computeStars();
							resultDialog.setStarCount(stars);
							String reason = null;
							// With HOME lost the aircraft is still whole and has no reason: the default shows.
							Aircraft.Reason destroyReason = engine.getWorld().getAircraft().getDestroyReason();
							// A null reason falls back to NO_LIVES, which reaches the default
							// message.
							switch (destroyReason != null ? destroyReason : Aircraft.Reason.NO_LIVES) {
							case HIT_GROUND:
								reason = getResources().getString(R.string.hit_ground);
								break;
							case HIT_CRAFT:
								reason = getResources().getString(R.string.hit_craft);
								break;
							case HIT_TANK:
								reason = getResources().getString(R.string.hit_tank);
								break;
							case HIT_WALL:
								reason = getResources().getString(R.string.hit_wall);
								break;
							default:
								reason = getResources().getString(R.string.out_of_hitpoint);
								break;
							}
							resultDialog.setMessage(reason);
							// After a defeat the panel is passed won as false, so the badge
							// shows the inactive icon unless a custom one is set.
							resultDialog.setState(finished, true, null);
							resultDialog.setIcon(getResources().getDrawable(R.drawable.defeat));
							SoundManager.getInstance().playDefeatSound();
						}
						else {
							// victorious !
							int stars = computeStars();
							resultDialog.setStarCount(stars);
							SoundManager.getInstance().playVictorySound();
							String message = getResources().getString(R.string.complete_message);
							// The [score] placeholder in the string resource is replaced by the
							// world score.
							message = message.replace("[score]", Long.toString(engine.getWorld().getScore()));
							resultDialog.setMessage(message);
							resultDialog.setState(finished, true, null);
							resultDialog.setIcon(getResources().getDrawable(R.drawable.victory));
							// The score is stored before unlockNextLevel, whose save call then
							// writes both.
							GameProgress.getInstance().updateLevelScore(GameProgress.getInstance().getLastLevel(), stars);
							unlockNextLevel();
						}
						
						resultDialog.show();
					}
					
				});
			}
			
		});

		// Built after the engine listener is registered; it must exist before any onRoundOver
		// callback runs.
		resultDialog = new ResultDialog(this);
		// The panel starts hidden and only appears when a round ends.
		resultDialog.hide();
		resultDialog.setListener(new ResultDialog.ResultListener() {
			@Override
			public void onCancel() {
				SoundManager.getInstance().playClickSound();
				// An interstitial is offered on about 80% of clicks, and shown only if one has
				// finished loading.
				if (random.nextDouble() > 0.2d) {
					showInterstitialAd();
				}
				// Advances progress to the next level; if nextLevel returns null, nothing is saved
				// and the current world is restarted.
				levelBundle = GameProgress.getInstance().nextLevel();
				if (levelBundle != null) {
					GameProgress.getInstance().save(MainActivity.this);
					try {
						// On IOException the engine keeps its old world, and resetScene replays
						// it.
						stage = gameBuilder.loadLevel(MainActivity.this, levelBundle);
						engine.setupWorld(stage);
					} catch (IOException e) {
						// keep the current stage
					}
				}
				resetScene();
			}

			@Override
			public void onConfirm() {
				SoundManager.getInstance().playClickSound();
				if (random.nextDouble() > 0.2d) {
					showInterstitialAd();
				}
				try {
					// Replays the same level by reloading its bundle, so the world starts again
					// from its loaded state.
					if (levelBundle != null) {
						stage = gameBuilder.loadLevel(MainActivity.this, levelBundle);
						engine.setupWorld(stage);
					}
				} catch (IOException e) {
					// keep the current stage
				}
				resetScene();
			}
		});
		
		// Runs once all wiring is done: the engine's message handler, then the saved mute flag,
		// then button images that depend on it, then the first ad load.
		engine.initMessageHandler();
		loadSoundSetting();
		refreshControls();
		loadInterstitialAd();
	}

	protected void loadInterstitialAd() {
		// Create the interstitial.  
	    interstitialAd = new InterstitialAd(this);  
	    interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));  
	  
	    // Create ad request.  
	    AdRequest adRequest = new AdRequest.Builder().build();  
	    // Begin loading your interstitial.  
	    interstitialAd.loadAd(adRequest);  
	    // Closing an ad starts loading the next one, so a later showInterstitialAd can find one
	    // ready; the other callbacks only defer to the base class.
	    interstitialAd.setAdListener(new AdListener() {
	    	
			@Override
			public void onAdClosed() {
				// start loading again
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
	    	
	    });
	}

	protected void loadSoundSetting() {
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(this);
		// The "sound" key stores whether sound is on, defaulting to true, so muted is its
		// negation; onVoice writes the same key.
		SoundManager.getInstance().setMuted(!sp_default.getBoolean("sound", true));
	}

	protected void requestRedraw() {
		renderer.requestFrame();
		glView.requestRender();
		// invalidate must run on the UI thread; posting lets requestRedraw be called from the
		// engine's callback on any thread.
		glView.post(new Runnable() {
			@Override
			public void run() {
				statusView.invalidate();
			}
		});
	}
	
	protected void refreshControls() {
		updateSoundButton();
		updateLookButtons();
	}

	protected void updateLookButtons() {
		// LOOK_DOWNWARD sets all three buttons and returns; the other two listed modes break out
		// to reset lookDown to normal. Any other mode leaves every button unchanged.
		switch (stage.getPlayer().getLookMode()) {
		case LOOK_TARGET:
			findViewById(R.id.lookTarget).setBackgroundResource(R.drawable.look_target);
			findViewById(R.id.lookFront).setBackgroundResource(R.drawable.front_normal);
			break;
		case LOOK_DIRECTION:
			findViewById(R.id.lookTarget).setBackgroundResource(R.drawable.target_sel);
			findViewById(R.id.lookFront).setBackgroundResource(R.drawable.front_sel);
			break;
		case LOOK_DOWNWARD:
			findViewById(R.id.lookTarget).setBackgroundResource(R.drawable.target_sel);
			findViewById(R.id.lookFront).setBackgroundResource(R.drawable.front_normal);
			findViewById(R.id.lookDown).setBackgroundResource(R.drawable.down_sel);
			return;
		default:
			return;
		}
		findViewById(R.id.lookDown).setBackgroundResource(R.drawable.down_normal);
	}

	protected void updateSoundButton() {
		if (SoundManager.getInstance().isMuted()) {
			soundButton.setBackground(getResources().getDrawable(R.drawable.mute));
		}
		else {
			soundButton.setBackground(getResources().getDrawable(R.drawable.voice));
		}
	}

	protected void showInterstitialAd() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	protected void unlockNextLevel() {
		// Unlocks only a level beyond the current unlock and within the total: last 3, unlocked 3,
		// total 10 gives unlocked 4, while replaying level 2 changes nothing. Progress is saved
		// either way, keeping the score stored just before.
		int next = GameProgress.getInstance().getLastLevel() + 1;
		int unlocked = GameProgress.getInstance().getUnlockedLevel();
		int limit = GameProgress.getInstance().getTotalLevelCount();
		if (next > unlocked && next <= limit) {
			GameProgress.getInstance().setUnlockedLevel(next);
		}
		GameProgress.getInstance().save(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		engine.dispose();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// The engine and sound are paused before super.onPause; onResume restores them after
		// super.onResume.
		engine.stop();
		SoundManager.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The engine is first started here, after onCreate has connected every listener the engine
		// calls.
		engine.restart();
		loadInterstitialAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		engine.onResume();
		SoundManager.getInstance().resume();
		if (adView != null) {
			adView.resume();
		}
	}

	public void onLookView(View v) {
		// Sets the player's look mode from the tapped button's id, then redraws the buttons to
		// match.
		switch (v.getId()) {
		case R.id.lookTarget:
			stage.getPlayer().setLookMode(Player.LookToType.LOOK_TARGET);
			break;
		case R.id.lookFront:
			stage.getPlayer().setLookMode(Player.LookToType.LOOK_DIRECTION);
			break;
		case R.id.lookDown:
			stage.getPlayer().setLookMode(Player.LookToType.LOOK_DOWNWARD);
			break;
		}
		updateLookButtons();
	}

	public void onVoice(View v) {
		SoundManager.getInstance().playClickSound();
		// The click plays under the old setting. The new state is written with commit, which
		// blocks until stored, and then starts or stops the background loop.
		SoundManager.getInstance().setMuted(!SoundManager.getInstance().isMuted());
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp_default.edit();
		editor.putBoolean("sound", !SoundManager.getInstance().isMuted());
		editor.commit();
		if (SoundManager.getInstance().isMuted()) {
			SoundManager.getInstance().stopLoop();
		}
		else {
			SoundManager.getInstance().playLoop();
		}
		updateSoundButton();
	}

	public void onEmpty(View v) {
		// ignored
	}
	
	public void onMainMenu(View v) {
		finish();
	}
	
	public void onMap(View v) {
		// Toggles the overlay's map on each tap.
		statusView.setShowMap(!statusView.isShowMap());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here; every other key goes to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			adjustVolume(true);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			adjustVolume(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
