/*
 * Runs the home-screen widget through its life: creation, configuration through
 * ActivityDetailsForWidgetConfigure, updates by Widget1Service, a failed fetch, removal, and the
 * tap that reopens configuration. The framework never runs updates here. Each request leaves a
 * started service intent that runUpdate picks up and handles synchronously, so every change must
 * be followed by runUpdate before the widget's views are read. A widget's configuration is kept in
 * the default SharedPreferences under a key ending in widget1_ and the widget id, as a Bookmark
 * pref string.
 */
package com.quanora.faststras.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.schedule.Bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestSupport {

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Runs the widget service as Android does for the update that was asked for. */
	private void runUpdate() {
		// Takes the oldest started service not yet read, so update requests are consumed in the
		// order they were made.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(Widget1Service.class.getName(), update.getComponent().getClassName());
		// onHandleIntent is called directly on the current thread, so the fetch and the widget's
		// new views are done when it returns.
		Robolectric.buildIntentService(Widget1Service.class, update).create().get().onHandleIntent(update);
	}

	private ActivityDetailsForWidgetConfigure configure(int widgetId) {
		// The configure action with the widget id is how the host opens this screen for a freshly
		// added widget.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(ActivityDetailsForWidgetConfigure.class, intent).setup().get();
	}

	@Test
	public void configuredWidgetShowsItsChosenDirections() throws Exception {
		int widgetId = widgets().createWidget(Widget1Provider.class, R.layout.widget1);
		// A widget with no stored configuration shows the widget_configure prompt as its title.
		runUpdate();
		assertEquals(app.getString(R.string.widget_configure),
				((TextView) widgets().getViewFor(widgetId).findViewById(R.id.widgetTitle)).getText().toString());

		// cancelled, the new widget gets no result, so the host removes it
		ActivityDetailsForWidgetConfigure screen = configure(widgetId);
		screen.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		screen = configure(widgetId);
		enterCode(screen, "275");
		((CheckBox) screen.findViewById(R.id.chkMergeDirectionsIntoOne)).setChecked(true);
		screen.findViewById(R.id.btn_save).performClick();
		// Saving without a custom title is refused with a toast, and the screen stays open for the
		// next attempt.
		assertEquals(app.getString(R.string.customBookmarkTitle_error), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.txtCustomTitle)).setText("Travail");
		screen.findViewById(R.id.btn_save).performClick();
		// The valid save fetches the stop's directions and offers them as check boxes in a dialog,
		// found below by their text.
		AlertDialog dialog = awaitDialog();
		View content = dialog.getWindow().getDecorView();
		checkBox(content, "Hoenheim Gare").setChecked(true);
		checkBox(content, "Kehl Rathaus").setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, after which the screen has set its result.
		ShadowLooper.idleMainLooper();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The stored configuration is read back through Bookmark.fromPrefString; its chosen
		// directions are joined by ";", each prefixed by its line letter.
		Bookmark stored = Bookmark.fromPrefString(PreferenceManager.getDefaultSharedPreferences(app)
				.getString("dev.quanora.faststras.widget1_" + widgetId, null));
		assertEquals("A Hoenheim Gare;D Kehl Rathaus", stored.getChosenDirections());

		runUpdate();
		View shown = widgets().getViewFor(widgetId);
		assertEquals("Travail", ((TextView) shown.findViewById(R.id.widgetTitle)).getText().toString());
		String departures = ((TextView) shown.findViewById(R.id.widgetDepartures)).getText().toString();
		// Each chosen direction gets its own line in the widget, as "letter name : hhHmm", and .*
		// leaves any text after the time open.
		assertTrue(departures, departures.matches("A Hoenheim Gare : \\d\\dh\\d\\d.*\nD Kehl Rathaus : \\d\\dh\\d\\d.*"));
	}

	@Test
	public void failedFetchShowsTheWarningAndRemovalClearsTheConfig() {
		int widgetId = widgets().createWidget(Widget1Provider.class, R.layout.widget1);
		// Clearing the services started when the widget was created leaves updateWidget's request
		// as the one runUpdate handles.
		shadowOf(app).clearStartedServices();
		String config = new Bookmark("Homme de Fer", "275", 0, 5, 0, "", "", true, false, "").toPrefString();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dev.quanora.faststras.widget1_" + widgetId, config).commit();
		// With the server stopped, the update's fetch fails, while the title still comes from the
		// stored configuration.
		server.stop();
		server = null;

		Widget1Provider.updateWidget(widgetId, app);
		runUpdate();
		View shown = widgets().getViewFor(widgetId);
		assertEquals("Homme de Fer", ((TextView) shown.findViewById(R.id.widgetTitle)).getText().toString());
		View warning = shown.findViewById(R.id.widgetWarning);
		assertEquals(View.VISIBLE, warning.getVisibility());
		// Tapping the warning shows the internet error as a toast.
		warning.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.internet_error_widget), ShadowToast.getTextOfLatestToast());

		// The delete broadcast for this id removes the widget's stored configuration.
		new Widget1Provider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("dev.quanora.faststras.widget1_" + widgetId, null));
	}

	@Test
	public void tappedWidgetOpensItsConfigureScreenToEditIt() {
		int widgetId = widgets().createWidget(Widget1Provider.class, R.layout.widget1);
		// A configuration with a custom title, used below to check that the edit screen is filled
		// from it.
		String config = new Bookmark("République", "527", 2, 5, 0, "", "B Hoenheim Gare", true, true, "Maison").toPrefString();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dev.quanora.faststras.widget1_" + widgetId, config).commit();
		runUpdate();

		// Tapping the widget's root starts the configure screen with the id in the widgetIdForEdit
		// extra, not with the configure action a new widget gets.
		widgets().getViewFor(widgetId).findViewById(R.id.widgetRoot).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(widgetId, edit.getIntExtra("widgetIdForEdit", 0));

		ActivityDetailsForWidgetConfigure screen = Robolectric.buildActivity(ActivityDetailsForWidgetConfigure.class, edit).setup().get();
		// Opened this way, the screen shows the edit title along with the stored station, type box
		// and custom title.
		assertEquals(app.getString(R.string.title_widget_edit_cts_bookmark), ((TextView) screen.findViewById(R.id.txtViewTitle)).getText().toString());
		assertEquals("République", ((TextView) screen.findViewById(R.id.txtStation)).getText().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.chkTram)).isChecked());
		assertEquals("Maison", ((TextView) screen.findViewById(R.id.txtCustomTitle)).getText().toString());
	}
}
