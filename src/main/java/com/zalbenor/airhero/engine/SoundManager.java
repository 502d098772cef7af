/*
 * Plays game sound effects and one looping background track through two Android SoundPools owned
 * by a lazily created singleton. loadSounds must run before the play methods have real sample ids;
 * until then every id stays 0. Each play method does nothing while muted, and muted starts true,
 * so setMuted(false) is needed before anything is heard. A loop request is remembered so the load
 * callback can start the loop once its sample is ready. pause and resume act on both pools
 * together.
 */
package com.zalbenor.airhero.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.zalbenor.airhero.R;

public class SoundManager {
	/**
	 * Created on the first getInstance call and shared by every later caller.
	 */
	private static SoundManager instance;
	/**
	 * Effects get up to 10 simultaneous streams; the loop sits in its own pool so that pool's load
	 * callback only ever reports the loop sample.
	 */
	private SoundPool sfxPool, loopPool;
	private int cardSound = 0, giftSound = 0, launchSound = 0, cardSpawnSound = 0, clickSound = 0;
	private int defeatSound = 0, hitSound = 0, explosionSound = 0, finalSound = 0, shotSound = 0;
	private int victorySound = 0;
	/**
	 * loopStreamId stays -1 until a loop stream has started, and stopLoop uses that to skip the
	 * stop call.
	 */
	private int loopSoundId = 0, loopStreamId = -1;
	
	private boolean loopRequested = false;
	private boolean loaded = false;
	/**
	 * Starting muted means no sound plays until setMuted(false) is called.
	 */
	private boolean muted = true;

	private SoundManager() {
		sfxPool = createPool(10, AudioManager.STREAM_MUSIC, 5);
		loopPool = createPool(3, AudioManager.STREAM_MUSIC, 5);
	}

	@SuppressWarnings("deprecation")
	private SoundPool createPool(int maxStreams, int streamType, int quality) {
		// On API 21 and later, media attributes are used, and streamType and quality are ignored;
		// only the older constructor takes them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes attrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			return new SoundPool.Builder()
					.setMaxStreams(maxStreams)
					.setAudioAttributes(attrs)
					.build();
		} else {
			return new SoundPool(maxStreams, streamType, quality);
		}
	}
	
	public static SoundManager getInstance() {
		if (instance == null)
			instance = new SoundManager();
		return instance;
	}
	
	public void loadSounds(Context context) {
		cardSound = sfxPool.load( context, R.raw.card, 1 );
		giftSound = sfxPool.load( context, R.raw.gift, 1 );
		launchSound = sfxPool.load( context, R.raw.launch, 1 );
		cardSpawnSound = sfxPool.load( context, R.raw.card_spawn, 1 );
		clickSound = sfxPool.load( context, R.raw.click, 1 );
		// These samples are loaded into sfxPool, but their ids are discarded, so no method here
		// plays them.
		sfxPool.load( context, R.raw.sound_06, 1 );
		hitSound = sfxPool.load( context, R.raw.hit, 1 );
		explosionSound = sfxPool.load( context, R.raw.explosion, 1 );
		defeatSound = sfxPool.load( context, R.raw.defeat, 1 );
		sfxPool.load( context, R.raw.sound_0a, 1 );
		finalSound = sfxPool.load( context, R.raw.finale, 1 );
		sfxPool.load( context, R.raw.sound_0e, 1 );
		shotSound = sfxPool.load( context, R.raw.shot, 1 );
		sfxPool.load( context, R.raw.sound_10, 1 );
		victorySound = sfxPool.load( context, R.raw.victory, 1 );
		loopSoundId = loopPool.load(context, R.raw.loop, 1);
		// The loop pool holds only the loop sample, so any completion there marks the loop as
		// loaded and starts it if playLoop was already called.
		loopPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
				if (loopRequested)
					playLoop();
			}
		});
	}

	public boolean isMuted() {
		return muted;
	}

	public void pause() {
		// autoPause pauses every active stream in each pool, and resume restarts them with
		// autoResume.
		sfxPool.autoPause();
		loopPool.autoPause();
	}

	public void playCardSound() {
		if (muted) return;
		sfxPool.play( cardSound, 1, 1, 0, 0, 1.0f );
	}

	public void playGiftSound() {
		if (muted) return;
		sfxPool.play( giftSound, 1, 1, 0, 0, 1.0f );
	}

	public void playLaunchSound() {
		if (muted) return;
		sfxPool.play( launchSound, 1, 1, 0, 0, 1.0f );
	}

	public void playCardSpawnSound() {
		if (muted) return;
		sfxPool.play( cardSpawnSound, 1, 1, 0, 0, 1.0f );
	}

	public void playClickSound() {
		if (muted) return;
		sfxPool.play( clickSound, 1, 1, 0, 0, 1.0f );
	}

	public void playHitSound() {
		if (muted) return;
		sfxPool.play( hitSound, 1, 1, 0, 0, 1.0f );
	}

	public void playExplosionSound() {
		if (muted) return;
		sfxPool.play( explosionSound, 1, 1, 0, 0, 1.0f );
	}

	public void playDefeatSound() {
		if (muted) return;
		sfxPool.play( defeatSound, 1, 1, 0, 0, 1.0f );
	}

	public void playFinalSound() {
		if (muted) return;
		sfxPool.play( finalSound, 1, 1, 0, 0, 1.0f );
	}

	public void playShotSound() {
		if (muted) return;
		sfxPool.play( shotSound, 1, 1, 0, 0, 1.0f );
	}

	public void playLoop() {
		// The request is recorded even while muted or still loading, so the load callback can
		// start the loop later; a later setMuted(false) alone does not start it.
		loopRequested = true;
		if (muted) return;
		if (loaded) {
			// A loop count of -1 repeats forever at full volume and normal rate until stopLoop
			// stops this stream.
			loopStreamId = loopPool.play(loopSoundId, 1, 1, 0, -1, 1.0f);
		}
	}

	public void playVictorySound() {
		if (muted) return;
		sfxPool.play( victorySound, 1, 1, 0, 0, 1.0f );
	}

	public void resume() {
		sfxPool.autoResume();
		loopPool.autoResume();
	}

	public void setMuted(boolean muted) {
		// This only affects later play calls; streams already playing, including the loop, keep
		// going.
		this.muted = muted;
	}

	public void stopLoop() {
		// The request is cleared even before the sample has loaded, so the load callback does not
		// start a stopped loop; loopStreamId keeps its old value afterward.
		loopRequested = false;
		if (loopStreamId >= 0) {
			loopPool.stop(loopStreamId);
		}
	}
}
