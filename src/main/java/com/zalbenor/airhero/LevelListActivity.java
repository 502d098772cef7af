/*
 * Shows one album of levels at a time as a single-row grid, with arrows to step between albums, a
 * sound toggle and a banner ad. onCreate loads every album and the saved GameProgress, clamps the
 * saved album id into range and builds an AlbumAdapter for that album; the arrow handlers change
 * the album id, save it, and rebuild the adapter and grid. Tapping an unlocked level records it as
 * the last level and starts MainActivity with its bundle. On return the sound preference and
 * arrows are refreshed, and onResume reloads progress so the adapter learns of newly unlocked
 * levels.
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
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalbenor.airhero.album.AlbumAdapter;
import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.engine.SoundManager;

import java.io.IOException;

/**
 * Level list activity
 */
public class LevelListActivity extends Activity {

    /**
     * The only request code this screen starts with; onActivityResult passes any other code to the
     * default handling.
     */
    private static final int REQUEST_CODE_LEVEL = 1;

    protected GridView levelGrid;
    private AdView adView;
    /**
     * Replaced with a new adapter on every album change; onResume updates the current one in
     * place.
     */
    protected AlbumAdapter adapter = null;
    private Button soundButton = null;
    private Button prevButton = null;
    private Button nextButton = null;
    private TextView titleText = null;
    private TextView levelLabel = null;
    /**
     * After onCreate, onLeft and onRight this is the series entry at GameProgress's album id, and
     * the grid, title and adapter are built from it.
     */
    private AlbumLevelCreater.LevelSeries currentAlbum = null;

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
     * Lays every level of the album in one row: n columns, each 150 dp wide, with no stretching.
     * Example: 4 levels at 320 dpi gives dpToPx(150) = 300, so the grid is 1200 px wide with 4
     * columns.
     */
    private void configureGrid(GridView gridview) {
        int n = currentAlbum.getLevelCount();
        int width = dpToPx(150.0) * n;
        gridview.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        gridview.setStretchMode(GridView.NO_STRETCH);
        gridview.setNumColumns(n);
    }

    /**
     * 调整音量
     *
     * @param increment 是否增加音量
     */
    protected void adjustVolume(boolean increment) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, increment ? AudioManager.ADJUST_RAISE : AudioManager
                        .ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Scales dp by densityDpi over the default density of 160, then truncates toward zero; for
     * example 150 dp at 240 dpi gives 150 * 240 / 160 = 225 px.
     */
    protected int dpToPx(double dp) {
        double px = dp * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return (int) px;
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
     * The result code and data are not read; the level screen may have changed sound and progress,
     * so the mute state and arrows are redone.
     */
    protected void handleLevelResult(int resultCode, Intent data) {
        applySoundPreference();
        refreshNavigation();
    }

    protected void updateSoundButton() {
        // The icon follows the current mute state, so callers apply the preference first.
        if (SoundManager.getInstance().isMuted())
            soundButton.setBackground(getResources().getDrawable(R.drawable.play_sound_off));
        else
            soundButton.setBackground(getResources().getDrawable(R.drawable.play_sound_on));
    }

    protected void refreshNavigation() {
        updateSoundButton();
        // The previous arrow is hidden on album 0 and the next arrow from the last index on. With
        // 3 series maxAlbum is 2, so album 2 shows only the previous arrow. Hiding these arrows is
        // what keeps onLeft and onRight inside the series list.
        if (GameProgress.getInstance().getAlbumId() == 0)
            prevButton.setVisibility(View.GONE);
        else
            prevButton.setVisibility(View.VISIBLE);
        int maxAlbum = AlbumLevelCreater.getInstance().getSeries().size() - 1;
        if (GameProgress.getInstance().getAlbumId() >= maxAlbum)
            nextButton.setVisibility(View.GONE);
        else
            nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LEVEL) {
            handleLevelResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBack(View v) {
        finish();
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
        setContentView(R.layout.activity_list);

        try {
            // Albums must be loaded before progress, because the level count passed to
            // GameProgress comes from them; a failed load is printed and setup carries on with
            // whatever the creator holds.
            AlbumLevelCreater.getInstance().loadAll(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Progress is loaded with the number of levels so the saved values can be checked
        // against the loaded levels.
        GameProgress.getInstance().load(this, AlbumLevelCreater.getInstance().getMaxIndex() + 1);

        levelGrid = findViewById(R.id.levelGrid);
        levelLabel = findViewById(R.id.levelLabel);
        soundButton = findViewById(R.id.play_sound_button);
        prevButton = findViewById(R.id.prev_album_button);
        nextButton = findViewById(R.id.next_album_button);
        titleText = findViewById(R.id.title_text);
        levelLabel.setText(R.string.label_climb);

        // Clamps the saved album id into 0 to size - 1 so the get below stays in range when at
        // least one series exists; a saved 5 with 3 series becomes 2, and a negative id becomes 0.
        if (GameProgress.getInstance().getAlbumId() < 0)
            GameProgress.getInstance().setAlbumId(0);
        else if (GameProgress.getInstance().getAlbumId() >= AlbumLevelCreater.getInstance().getSeries().size())
            GameProgress.getInstance().setAlbumId(AlbumLevelCreater.getInstance().getSeries().size() - 1);

        currentAlbum = AlbumLevelCreater.getInstance().getSeries().get(GameProgress.getInstance().getAlbumId());
        // The adapter gets the unlocked level so it can tell locked levels from playable ones.
        adapter = new AlbumAdapter(currentAlbum, GameProgress.getInstance().getUnlockedLevel(), this);
        titleText.setText(currentAlbum.getName());
        levelGrid.setAdapter(adapter);
        // Columns and width are fitted after the adapter is attached, using the album now
        // selected.
        configureGrid(levelGrid);

        levelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Album id and grid position are turned into one global level index so it can be
                // compared with the unlocked level; with index 7 and unlocked level 6 the tap is
                // ignored.
                int levelIndex = AlbumLevelCreater.getInstance().globalIndex(GameProgress.getInstance().getAlbumId(),
                        position);
                // The entry is fetched before the check, and a null entry is turned away along
                // with locked levels.
                AlbumLevelCreater.LevelBundle bundle = currentAlbum.getLevels().get(position);
                if (levelIndex > GameProgress.getInstance()
                        .getUnlockedLevel() || bundle == null
                        ) {
                    // Level not unlocked or missing.
                    return;
                }
                // The chosen level is recorded and saved before MainActivity starts.
                GameProgress.getInstance().setLastLevel(levelIndex);
                GameProgress.getInstance().save(LevelListActivity.this);
                SoundManager.getInstance().playClickSound();
                Intent intent = new Intent(LevelListActivity.this, MainActivity.class);
                // The level's bundle travels to MainActivity as an extra under this key.
                intent.putExtra("game_level_bundle", bundle);
                // The request code routes the return to handleLevelResult.
                startActivityForResult(intent, REQUEST_CODE_LEVEL);
            }
        });

        // The preference is applied before refreshNavigation redraws the sound icon from it.
        applySoundPreference();
        refreshNavigation();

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

    public void onLeft(View v) {
        SoundManager.getInstance().playClickSound();
        // Steps one album back and saves at once so the next load restores this album;
        // refreshNavigation hides this arrow at album 0.
        GameProgress.getInstance().decrementAlbumId();
        GameProgress.getInstance().save(this);
        currentAlbum = AlbumLevelCreater.getInstance().getSeries().get(GameProgress.getInstance().getAlbumId());
        // A new adapter is built for the new album, and the grid columns are fitted to its levels.
        adapter = new AlbumAdapter(currentAlbum, GameProgress.getInstance().getUnlockedLevel(), this);
        titleText.setText(currentAlbum.getName());
        levelGrid.setAdapter(adapter);
        configureGrid(levelGrid);
        refreshNavigation();
    }

    public void onMainMenu(View v) {
        SoundManager.getInstance().playClickSound();
        // Plays the click and closes this screen, returning to IntroduceActivity, which re-reads
        // the sound preference.
        finish();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    public void onPolicyClick(View v) {
        // The policy string is HTML; the browser gets the address of its link.
        Spanned html = Html.fromHtml(getString(R.string.tab_policy_html));
        // Takes the first link span of the parsed policy HTML; the string must hold at least one
        // link, otherwise indexing the empty span array throws.
        final String url = html.getSpans(0, html.length(), URLSpan.class)[0].getURL();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress is reloaded each time the screen comes to the front, since a finished level may
        // have unlocked more; the existing adapter takes the new unlocked level instead of being
        // rebuilt. On first start this follows the load already done in onCreate.
        GameProgress.getInstance().load(this, AlbumLevelCreater.getInstance().getMaxIndex() + 1);
        adapter.setCurrentLevel(GameProgress.getInstance().getUnlockedLevel());
        refreshNavigation();
        adView.resume();
    }

    public void onRight(View v) {
        SoundManager.getInstance().playClickSound();
        // Steps one album forward and saves at once; refreshNavigation hides this arrow on the
        // last album, so the get below stays in range.
        GameProgress.getInstance().incrementAlbumId();
        GameProgress.getInstance().save(this);
        currentAlbum = AlbumLevelCreater.getInstance().getSeries().get(GameProgress.getInstance().getAlbumId());
        // A new adapter is built for the new album, and the grid columns are fitted to its levels.
        adapter = new AlbumAdapter(currentAlbum, GameProgress.getInstance().getUnlockedLevel(), this);
        titleText.setText(currentAlbum.getName());
        levelGrid.setAdapter(adapter);
        configureGrid(levelGrid);
        refreshNavigation();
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

}
