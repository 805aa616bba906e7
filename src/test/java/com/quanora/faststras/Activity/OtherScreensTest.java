/*
 * Drives the settings, map, about, test and crash-log screens through Robolectric, each test
 * starting from the state AppTestSupport.startApp sets. Settings is reached the way a user reaches
 * it. openSettings builds the bookmarks screen, clicks its settings menu item and builds
 * SettingsActivity from the intent that click started, so every call yields a fresh settings
 * screen. Preference changes are written straight to the default SharedPreferences, and their
 * effects are read back from the screens or from static helpers such as ThemeManager and
 * SettingsActivity.
 */
package com.quanora.faststras.Activity;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends AppTestSupport {

	private SettingsActivity openSettings() {
		BookmarksActivity main = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// The settings screen is built from the very intent the menu click started, so any extras
		// the bookmarks screen adds to it reach the new screen.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void darkThemeRestartsTheAppInItsColours() {
		SettingsActivity settings = openSettings();
		// No test writes pref_theme before this line, so the summary shows the list's unchanged
		// value.
		assertEquals("Clair", ((ListPreference) settings.findPreference("pref_theme")).getSummary().toString());

		// The commit alone sets off the restart through the running BookmarksActivity.instance;
		// the settings screen is not touched again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_theme", "1").commit();

		Intent restart = shadowOf(BookmarksActivity.instance).getNextStartedActivity();
		assertEquals(BookmarksActivity.class.getName(), restart.getComponent().getClassName());
		// The restart carries FLAG_ACTIVITY_CLEAR_TASK, so the relaunched bookmarks screen
		// replaces the whole task that was running with the old theme.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		Robolectric.buildActivity(BookmarksActivity.class, restart).setup();
		assertEquals(ThemeManager.ThemeMode.DARK, ThemeManager.getMode());
		assertEquals(R.drawable.ic_action_discard_icon_dark, ThemeManager.getDiscardIcon());
		assertEquals(app.getString(R.color.general_background_dark), ThemeManager.getBackgroundColor(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_theme", "0").commit();
	}

	@Test
	public void departuresSummaryForceHttpAndTipsReset() throws Exception {
		SettingsActivity settings = openSettings();
		// The summary follows the stored value at once, without rebuilding the screen; reopening
		// settings below checks that a fresh screen reads it back too.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_default_nb_passes", "10").commit();
		assertEquals("10", settings.findPreference("pref_default_nb_passes").getSummary().toString());
		// A stored bookmark gives the bookmarks list a first row to click.
		storeBookmark("Homme de Fer", "275", 0);
		settings = openSettings();
		assertEquals("10", settings.findPreference("pref_default_nb_passes").getSummary().toString());
		// the next fetch asks for 10 departures a direction: the first, then 9 more
		ListView list = BookmarksActivity.instance.findViewById(R.id.bookmarksListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		String shown = texts(awaitDialog().getWindow().getDecorView());
		// (?s) lets .* cross line breaks; the middle line must hold exactly eight "hhHmm, " groups
		// and a last time, nine in all after the departure on the line above.
		assertTrue(shown, shown.matches("(?s).*Hoenheim Gare\n \\S+ \\d\\dh\\d\\d\n(\\d\\dh\\d\\d, ){8}\\d\\dh\\d\\d\n.*"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_force_http", false).commit();
		// isForceHttp reads the preference as written, so clearing it turns forcing off for the
		// rest of this test only, since startApp sets it again.
		assertFalse(SettingsActivity.isForceHttp(app));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_reset_tips", true).commit();
		// startApp left the step number at 4, so 0 shows the reset flag was acted on; the same
		// read also clears the flag, which the next check confirms.
		assertEquals(0, SettingsActivity.getInlineTutoStepNumber(app));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_reset_tips", true));
	}

	@Test
	public void mapShowsTheNetworkPageAndHomeCloses() {
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		WebView web = map.findViewById(R.id.webViewMapCts);

		assertEquals("file:///android_asset/cts_map.html", shadowOf(web).getLastLoadedUrl());
		map.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(map.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndTheTestScreenItsLayout() {
		storeBookmark("Homme de Fer", "275", 0);
		BookmarksActivity main = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		// The about screen is built from the intent the menu click started, as openSettings does
		// for settings.
		shadowOf(main).clickMenuItem(R.id.menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.lblAboutVersion)).getText().toString());

		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		// TestActivity is built directly, with no intent; its layout only has to show the
		// test_text string somewhere in its visible views.
		assertTrue(texts(test.getWindow().getDecorView()).contains(app.getString(R.string.test_text)));
	}

	@Test
	public void crashLogHoldsTheDeviceTheVersionAndTheLogDump() throws Exception {
		// Logged before the crash log is written, so the log dump in the file must include this
		// line.
		Log.e("FastStras", "before the crash");

		// writeCrashLog returns the path of the file it wrote, which is read back whole as UTF-8.
		String path = SendLog.writeCrashLog(app);

		String log = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		// The file must open with the Android version line and then the device line; the app
		// version line and the earlier log entry only need to appear somewhere in it.
		assertTrue(log, log.startsWith("Android version: 35\nDevice: "));
		assertTrue(log, log.contains("App version: 1\n"));
		assertTrue(log, log.contains("before the crash"));
	}
}
