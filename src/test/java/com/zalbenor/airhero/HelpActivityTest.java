/*
 * Opens the help screen through the start screen's Help button, then checks that its sound button
 * shows the saved setting, that a click flips both the saved preference and the icon, and that
 * Menu finishes the screen.
 */
package com.zalbenor.airhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HelpActivityTest {

	@Test
	public void theSoundButtonFlipsTheSavedPreferenceAndTheMenuButtonReturns() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit, not apply, so the value is stored before the activities read it.
		preferences.edit().putBoolean("sound", true).commit();
		IntroduceActivity start = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		Screens.button(start, "Help").performClick();
		// The intent the start screen fired is the one used to build the help screen, as on a
		// device.
		Intent help = shadowOf(start).getNextStartedActivity();
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		View sound = activity.findViewById(R.id.play_sound_button);
		assertEquals(R.drawable.play_sound_on, shadowOf(sound.getBackground()).getCreatedFromResId());

		sound.performClick();
		// The default is true, so false here can only come from the click's write.
		assertFalse(preferences.getBoolean("sound", true));
		assertEquals(R.drawable.play_sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());

		Screens.button(activity, "Menu").performClick();
		assertTrue(activity.isFinishing());
	}
}
