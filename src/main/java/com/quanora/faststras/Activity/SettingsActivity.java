/*
 * Wraps the default SharedPreferences in static getters and setters: theme, forced HTTP, default
 * departure count, inline tutorial step, last started version and the list of shown showcase
 * tutorials. Some getters ignore the context and return fixed values. The activity loads
 * R.xml.preferences and shows the current theme's name as the theme summary. Between onResume and
 * onPause it listens for changes. A theme change or a tips reset restarts the app, and a departure
 * count change updates that entry's summary. Start and stop are reported to AnalyticsLogger.
 */
package com.quanora.faststras.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import app.analytics.AnalyticsLogger;
import app.schedule.ui.TransitUtils;

import arrivals.ArrivalsThread;

/**
 * The Settings Activity
 * 
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static ThemeManager.ThemeMode getThemeSetting(Context aContext) {
		// The theme is stored as a string index; if parsing fails, index 0 is used before mapping
		// through ThemeMode.fromValue.
		int themeIndex = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		try {
			themeIndex = Integer.parseInt(prefs.getString("pref_theme", aContext.getString(R.string.pref_theme_default)));
		} catch (Exception e) {
			// do nothing
		}
		return ThemeManager.ThemeMode.fromValue(themeIndex);
	}

	public static boolean isForceHttp(Context aContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		// False until the user turns the option on.
		return prefs.getBoolean("pref_force_http", false);
	}

	/**
	 * These three return fixed values and ignore the context.
	 */
	public static ArrivalsThread.Protocol getRestState(Context aContext) {
		return ArrivalsThread.Protocol.REST;
	}

	public static boolean isIconSetOverridden(final Context aContext) {
		return false;
	}

	public static int getDefaultTutoDuration(final Context aContext) {
		return 30;
	}

	/**
	 * The number of departures chosen in the settings.
	 */
	public static int getDefaultRowCount(final Context aContext) {
		// Stored as a string, as ListPreference saves its values, and parsed on every call.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
		return Integer.parseInt(sharedPreferences.getString("pref_default_nb_passes",
				aContext.getString(R.string.pref_default_nb_passes_default)));
	}

	public static int getInlineTutoStepNumber(final Context aContext) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
		// 0 when nothing was saved yet.
		return sharedPreferences.getInt("pref_inline_tuto_step_number", 0);
	}

	private static void resetInlineTutoStep(final Context aContext) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
		// 999 is only there to tell a missing key from a stored one, so a missing key is also
		// written as 0.
		final int tutoStep = sharedPreferences.getInt("pref_inline_tuto_step_number", 999);

		if (0 != tutoStep) {
			sharedPreferences.edit().putInt("pref_inline_tuto_step_number", 0).commit();
		}
	}

	public static String getLatestStartedVersion(final Context aContext) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);

		// Empty string when no version was saved yet.
		return sharedPreferences.getString("setting_latest_started_version", "");
	}

	public static void setLatestStartedVersion(final Context aContext, final String version) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);

		sharedPreferences.edit().putString("setting_latest_started_version", version).commit();
	}

	public static int[] getShowcaseTutoIds(final Context aContext) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);

		// Ids are kept comma-separated, so "3,7" gives {3, 7}. An empty string splits into one
		// empty element that fails to parse, so it clears the key and returns an empty array. Any
		// unreadable entry discards the whole list.
		String tutoIds = sharedPreferences.getString("pref_showcase_tuto_ids", "");
		String[] ids = tutoIds.split(",");
		final int[] showcaseTutoIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			try {
				showcaseTutoIds[i] = Integer.parseInt(ids[i]);
			} catch (NumberFormatException e) {
				clearShowcaseTutoIds(aContext);
				return new int[0];
			}
		}

		return showcaseTutoIds;
	}

	public static void addShowcaseTutoId(final Context aContext, final int tutoShowcaseId) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);

		String tutoIds = sharedPreferences.getString("pref_showcase_tuto_ids", "");
		// Appends with no duplicate check: stored "3" plus id 7 becomes "3,7", and adding 7 again
		// gives "3,7,7".
		if (tutoIds.length() > 0)
			tutoIds += ",";
		tutoIds += tutoShowcaseId;
		sharedPreferences.edit().putString("pref_showcase_tuto_ids", tutoIds).commit();

	}

	private static void clearShowcaseTutoIds(final Context aContext) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);

		String tutoIds = sharedPreferences.getString("pref_showcase_tuto_ids", "empty");
		if (tutoIds != "empty") {
			sharedPreferences.edit().putString("pref_showcase_tuto_ids", "").commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the activity's views are created with it.
		ThemeManager.applyTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// set values
		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

		String[] allValues = getResources().getStringArray(R.array.pref_themes_entries);
		// The stored index picks the display name from the entries array, so "1" shows
		// allValues[1] as the summary.
		int valueIndex = Integer.parseInt(prefs.getString("pref_theme", getString(R.string.pref_theme_default)));

		ListPreference themePreference = (ListPreference) findPreference("pref_theme");
		themePreference.setSummary(allValues[valueIndex]);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration in onResume, so changes are handled only while the screen is in
		// the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference ppr;
		SharedPreferences sp;

		// Keys not listed here are ignored.
		switch (key) {
		case "pref_reset_tips":
			resetInlineTutoStep(this);
			sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Puts the reset flag back to false, so each time the user sets it, it acts as a
			// single trigger.
			if (sp.getBoolean(key, true)) {
				sp.edit().putBoolean(key, false).commit();
			}
			// falls through: resetting the tips also restarts the app
		case "pref_theme":
			// Restarting makes every screen pick up the new theme.
			TransitUtils.restartApp();
			break;
		case "pref_default_nb_passes":
			ppr = findPreference("pref_default_nb_passes");
			((ListPreference) ppr).setSummary(sharedPreferences.getString("pref_default_nb_passes", getString(R.string.pref_default_nb_passes_default)));
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen to analytics; onStop reports its end.
		AnalyticsLogger.logActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsLogger.logActivityStop(this);
	}
}
