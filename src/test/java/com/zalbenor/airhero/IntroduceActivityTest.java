/*
 * Robolectric tests of the start screen. One test checks the rendered policy text and its link,
 * the sound icon for a saved "off" setting, and the intents fired by Play, Help and the policy
 * text. The other checks that the crash handler the screen installs writes a report file,
 * including for exceptions raised on another thread.
 */
package com.zalbenor.airhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class IntroduceActivityTest {

	@Test
	public void theStartScreenShowsThePolicyAndTheSavedSoundAndOpensTheOtherScreens() {
		// Saved as off before launch, so the button must show the off icon.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("sound", false).commit();
		IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();

		TextView policy = (TextView) activity.findViewById(R.id.policyText);
		String url = "https://example.com/airhero/privacy";
		assertEquals(Html.fromHtml(activity.getString(R.string.tab_policy_html)).toString(), policy.getText().toString());
		// The first link span of the rendered HTML carries the policy address.
		URLSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class);
		assertEquals(url, links[0].getURL());
		assertEquals(R.drawable.play_sound_off,
				shadowOf(activity.findViewById(R.id.play_sound_button).getBackground()).getCreatedFromResId());

		// getNextStartedActivity takes each started intent in turn, so each click is checked
		// against its own intent.
		Screens.button(activity, "Play").performClick();
		assertEquals(LevelListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Screens.button(activity, "Help").performClick();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		policy.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(url), browser.getData());
	}

	@Test
	public void anUncaughtExceptionAfterTheStartWritesTheCrashReport() throws Exception {
		// The handler is global; the finally block puts back the one found here so that later
		// tests are not affected.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Mounted external storage, which is where the report is expected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			Robolectric.buildActivity(IntroduceActivity.class).setup();
			// The handler installed by the activity's setup is called directly, as the runtime
			// would call it for an uncaught exception.
			Thread.getDefaultUncaughtExceptionHandler()
					.uncaughtException(Thread.currentThread(), new IllegalStateException("engine failed"));

			File report = new File(Environment.getExternalStorageDirectory(), "crashs/error-crashs.log");
			String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			assertTrue(text.contains("IllegalStateException: engine failed"));

			// A thread with no looper, such as the engine's, gets its report written too.
			Thread worker = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler()
					.uncaughtException(Thread.currentThread(), new IllegalStateException("worker failed")));
			// join waits until the handler has written before the file is read again.
			worker.start();
			worker.join();
			text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			assertTrue(text.contains("IllegalStateException: worker failed"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
