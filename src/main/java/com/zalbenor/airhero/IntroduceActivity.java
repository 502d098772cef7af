/*
 * Entry screen: it installs the crash handler, shows a tappable privacy-policy link, a sound
 * toggle, and buttons that open the help screen and the level list above a banner ad. onCreate
 * loads the shared sounds and applies the stored "sound" preference before any button can play a
 * click, then initializes the ads SDK and requests a banner. Both child screens can change and
 * commit the "sound" preference, so every returned result re-reads it and redraws the icon.
 * LinkStyleSpan recolours and underlines the whole policy text on top of its HTML link.
 */
package com.zalbenor.airhero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.zalbenor.airhero.engine.SoundManager;
import com.zalbenor.airhero.util.CrashHandler;

/**
 * Introduce activity
 */
public class IntroduceActivity extends Activity {

    /**
     * Request codes are only passed when starting the children; onActivityResult treats every
     * return alike and never reads them.
     */
    private static final int REQUEST_CODE_MAIN = 1;
    private static final int REQUEST_CODE_HELP = 2;

    private AdView adView;

    /**
     * Binds the layout's banner, attaches a listener whose failure callback only runs the default
     * handling, and requests an ad; the ads SDK must already be initialized, which onCreate does
     * just before.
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
     * 设置TextView文本的颜色和下划线
     */
    private void applyLinkStyleSpan(TextView hyperlink, int textColor, boolean isUnderline) {
        // Acts only when the view currently holds Spannable text; for any other text the call
        // leaves the view unchanged.
        CharSequence display_text = hyperlink.getText();
        if (display_text instanceof Spannable) {
            Spannable spans = (Spannable) hyperlink.getText();
            // The span runs from 0 to the text length, so the colour and underline cover every
            // character, including the link.
            spans.setSpan(new LinkStyleSpan(textColor, isUnderline), 0, display_text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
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
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, increment ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * 应用声音偏好设定
     */
    protected void applySoundPreference() {
        // 应用音量设置
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as sound on; the stored flag is the inverse of the mute state.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either child may have toggled sound and committed the preference, so the mute state and
        // icon are refreshed on every return, whatever the request or result code.
        applySoundPreference();
        updateSoundButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash handler is set up before any other work in onCreate.
        CrashHandler.getInstance().init(getApplicationContext(), getApplication());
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
        setContentView(R.layout.activity_introduce);

        TextView tv = findViewById(R.id.policyText);
        // The HTML string becomes spanned text carrying its link; the movement method makes that
        // link react to taps, and the style span then forces white underlined text.
        tv.setText(Html.fromHtml(getString(R.string.tab_policy_html)));
        tv.setTextColor(Color.WHITE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        applyLinkStyleSpan(tv, Color.WHITE, true);

        // Sounds are loaded before any button plays playClickSound.
        SoundManager.getInstance().loadSounds(this);

        applySoundPreference();
        updateSoundButton();

        // The ads SDK is initialized with the app id before initAd issues the first banner
        // request.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        initAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    /**
     * The ad is paused before the activity's own pause handling, and resumed only after
     * super.onResume in onResume.
     */
    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    public void onHelp(View v) {
        SoundManager.getInstance().playClickSound();
        Intent intent = new Intent(this, HelpActivity.class);
        // Started for a result so that onActivityResult refreshes the sound state when help
        // closes.
        startActivityForResult(intent, REQUEST_CODE_HELP);
    }

    public void onPlay(View v) {
        SoundManager.getInstance().playClickSound();
        Intent intent = new Intent(this, LevelListActivity.class);
        // The level list is also started for a result, so a sound change made there is picked up
        // on return.
        startActivityForResult(intent, REQUEST_CODE_MAIN);
    }

    public void onPolicyClick(View v) {
        // The string resource is the HTML shown in the text view; its link holds the address.
        Spanned html = Html.fromHtml(getString(R.string.tab_policy_html));
        // Takes the first link span of the parsed HTML; the string must hold at least one link,
        // otherwise indexing the empty span array throws.
        final String url = html.getSpans(0, html.length(), URLSpan.class)[0].getURL();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    public void onVoice(View v) {
        SoundManager.getInstance().playClickSound();
        // Flips mute, then stores "sound" as the new unmuted state with a synchronous commit
        // before redrawing the icon.
        SoundManager.getInstance().setMuted(!SoundManager.getInstance().isMuted());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("sound", !SoundManager.getInstance().isMuted());
        ed.commit();
        updateSoundButton();
    }

    /**
     * The underline is drawn when the flag is true; the colour always overrides the link colour.
     */
    public static class LinkStyleSpan extends UnderlineSpan {
        /**
         * Colour applied to every character the span covers.
         */
        private int color;
        /**
         * When true the covered text is drawn underlined; when false any underline from the link
         * style is removed.
         */
        private boolean underlined;

        public LinkStyleSpan(int color, boolean underlined) {
            super();
            this.color = color;
            this.underlined = underlined;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Overrides the paint that earlier spans set up: the colour is replaced outright and
            // the underline follows the flag, giving white underlined text here.
            tp.setColor(color);
            tp.setUnderlineText(underlined);
        }
    }
}
