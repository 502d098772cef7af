/*
 * Shows the help screen in full-screen landscape with a banner ad, a sound toggle and a button
 * that closes the screen. onCreate copies the stored "sound" preference into the shared
 * SoundManager before drawing the toggle icon, then requests an ad. The pause, resume and destroy
 * callbacks forward to that same AdView. The volume keys are taken over to change the music
 * stream, and onVoice writes the new mute state back to the default preferences so the screen that
 * launched this one can read it on return.
 */
package com.zalbenor.airhero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalbenor.airhero.engine.SoundManager;

/**
 * Help activity
 */
public class HelpActivity extends Activity {

    /**
     * Assigned by initAd at the end of onCreate; onPause, onResume and onDestroy all call into it.
     */
    private AdView adView;

    /**
     * Binds the layout's banner, attaches a listener whose failure callback only runs the default
     * handling, and requests an ad from a builder given no extra options.
     */
    private void initAd() {
        //广告视图
        adView = findViewById(R.id.adView);

        //广告请求生成器
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        //广告监听
        AdListener apl = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        };
        adView.setAdListener(apl);
        //显示广告请求
        adView.loadAd(adRequest);
    }

    /**
     * 调整音量
     *
     * @param increment 是否增加音量
     */
    protected void adjustVolume(boolean increment) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Moves the music stream one step up or down, showing the system volume panel and playing
        // the feedback tone.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, increment ? AudioManager.ADJUST_RAISE : AudioManager
                        .ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * 应用声音偏好设定
     */
    protected void applySoundPreference() {
        // 应用音量设置
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as sound on, so a first run starts unmuted; the stored flag is the
        // inverse of the mute state.
        boolean sound = sp.getBoolean("sound", true);
        SoundManager.getInstance().setMuted(!sound);
    }

    /**
     * 更新图标
     */
    protected void updateSoundButton() {
        // The icon follows the current mute state, so applySoundPreference must run first for it
        // to match the saved setting.
        if (SoundManager.getInstance().isMuted())
            findViewById(R.id.play_sound_button).setBackground(getResources().getDrawable(R.drawable.play_sound_off));
        else
            findViewById(R.id.play_sound_button).setBackground(getResources().getDrawable(R.drawable.play_sound_on));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.BLACK);
        }

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_help);

        // Mute state is read from preferences before the icon is drawn from it; the ad is
        // requested last, after setContentView has put adView in the window.
        applySoundPreference();
        updateSoundButton();
        initAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys return true, so the default key handling never sees them and they
        // always act on the music stream; other keys fall through.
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

    public void onMainMenu(View v) {
        SoundManager.getInstance().playClickSound();
        // Closing returns control to IntroduceActivity, whose onActivityResult re-reads the sound
        // preference.
        finish();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    public void onVoice(View v) {
        SoundManager.getInstance().playClickSound();
        // Flips mute, then stores "sound" as the new unmuted state with a synchronous commit, so
        // the value is written before the icon is redrawn and before the parent screen reads it.
        SoundManager.getInstance().setMuted(!SoundManager.getInstance().isMuted());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("sound", !SoundManager.getInstance().isMuted());
        ed.commit();
        updateSoundButton();
    }
}
