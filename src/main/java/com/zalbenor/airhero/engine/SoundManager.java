package com.zalbenor.airhero.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

/**
 * This is a lazily created singleton, and getInstance has no synchronization. Sound starts muted,
 * so nothing plays until setMuted(false).
 */
public class SoundManager {
	private static SoundManager instance;
	private SoundPool sfxPool, loopPool;
	private int soundC = 0, soundD = 0, soundE = 0, soundF = 0, soundG = 0;
	private int soundH = 0, soundI = 0, soundJ = 0, soundK = 0, soundL = 0;
	private int soundM = 0;
	/**
	 * A loopStreamId of -1 means no loop stream has been started.
	 */
	private int loopSoundId = 0, loopStreamId = -1;
	
	private boolean loopRequested = false;
	private boolean loaded = false;
	private boolean muted = true;

	private SoundManager() {
		sfxPool = createPool(10, AudioManager.STREAM_MUSIC, 5);
		loopPool = createPool(3, AudioManager.STREAM_MUSIC, 5);
	}

	@SuppressWarnings("deprecation")
	private SoundPool createPool(int maxStreams, int streamType, int quality) {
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
		soundC = sfxPool.load( context, 2131361793, 1 );
		soundD = sfxPool.load( context, 2131361794, 1 );
		soundE = sfxPool.load( context, 2131361795, 1 );
		soundF = sfxPool.load( context, 2131361796, 1 );
		soundG = sfxPool.load( context, 2131361797, 1 );
		sfxPool.load( context, 2131361798, 1 );
		soundI = sfxPool.load( context, 2131361799, 1 );
		soundJ = sfxPool.load( context, 2131361800, 1 );
		soundH = sfxPool.load( context, 2131361801, 1 );
		sfxPool.load( context, 2131361802, 1 );
		soundK = sfxPool.load( context, 2131361804, 1 );
		sfxPool.load( context, 2131361806, 1 );
		soundL = sfxPool.load( context, 2131361807, 1 );
		sfxPool.load( context, 2131361808, 1 );
		soundM = sfxPool.load( context, 2131361811, 1 );
		loopSoundId = loopPool.load(context, 2131361809, 1);
		// The listener is set on loopPool only, so loaded tracks that pool. A loop requested
		// before loading finishes starts here once loading completes.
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
		sfxPool.autoPause();
		loopPool.autoPause();
	}

	public void playSoundC() {
		if (muted) return;
		sfxPool.play( soundC, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundD() {
		if (muted) return;
		sfxPool.play( soundD, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundE() {
		if (muted) return;
		sfxPool.play( soundE, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundF() {
		if (muted) return;
		sfxPool.play( soundF, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundG() {
		if (muted) return;
		sfxPool.play( soundG, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundI() {
		if (muted) return;
		sfxPool.play( soundI, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundJ() {
		if (muted) return;
		sfxPool.play( soundJ, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundH() {
		if (muted) return;
		sfxPool.play( soundH, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundK() {
		if (muted) return;
		sfxPool.play( soundK, 1, 1, 0, 0, 1.0f );
	}

	public void playSoundL() {
		if (muted) return;
		sfxPool.play( soundL, 1, 1, 0, 0, 1.0f );
	}

	public void playLoop() {
		// The request is remembered even when muted or not yet loaded, so the load callback can
		// start it later.
		loopRequested = true;
		if (muted) return;
		if (loaded) {
			loopStreamId = loopPool.play(loopSoundId, 1, 1, 0, -1, 1.0f);
		}
	}

	public void playSoundM() {
		if (muted) return;
		sfxPool.play( soundM, 1, 1, 0, 0, 1.0f );
	}

	public void resume() {
		sfxPool.autoResume();
		loopPool.autoResume();
	}

	public void setMuted(boolean muted) {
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
