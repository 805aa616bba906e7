/*
 * Builds each home-screen widget's views on the service's worker thread. For every id in the
 * intent, the stop's JSON is read from the default shared preferences under a per-widget key and
 * turned into a Bookmark. buildViews sets the tap action that opens the configure screen and
 * downloads the departures synchronously. It then shows either a warning or the text from
 * describeDepartures. editedWidgetId is static state that setEditedWidget sets and the next update
 * of that widget clears.
 */
package com.quanora.faststras.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.quanora.faststras.R;

import app.errors.ArrivalException;
import app.schedule.Bookmark;
import app.schedule.DepartureSchedule;
import app.schedule.Direction;
import app.schedule.RouteGroup;
import app.schedule.TimeOfDay;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Updates the widgets named by EXTRA_APPWIDGET_IDS with the departures of their stored stop.
 */
public class Widget1Service extends IntentService {

	/** The widget that its configure screen is editing, or INVALID_APPWIDGET_ID. */
	private static int editedWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	public Widget1Service() {
		super("Widget1Service");
	}

	/**
	 * Marks the widget that its configure screen edits. The update that the screen asks for once
	 * it is done ends the mark.
	 */
	public static void setEditedWidget(int widgetId) {
		editedWidgetId = widgetId;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without widget ids does nothing.
		int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		if (widgetIds == null)
			return;
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		for (int widgetId : widgetIds) {
			String config = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("dev.quanora.faststras.widget1_" + widgetId, null);
			if (widgetId == editedWidgetId) {
				// The configure screen asks for this update once it is done.
				editedWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			}
			// A missing config and an unreadable one both reach buildViews as null, because
			// fromPrefString returns null for a bad string.
			manager.updateAppWidget(widgetId, buildViews(widgetId, config == null ? null : Bookmark.fromPrefString(config)));
		}
	}

	private RemoteViews buildViews(int widgetId, Bookmark bookmark) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget1);

		Intent edit = new Intent(this, ActivityDetailsForWidgetConfigure.class);
		edit.putExtra("widgetIdForEdit", widgetId);
		// A distinct action and the widgetId request code keep different widgets' PendingIntents
		// apart, since extras alone do not make them differ; FLAG_UPDATE_CURRENT refreshes the
		// extras of a matching one.
		edit.setAction("widget1.edit." + widgetId);
		views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(this, widgetId, edit, PendingIntent.FLAG_UPDATE_CURRENT));

		// Without a config the layout's prompt to configure the widget stays.
		if (bookmark == null)
			return views;

		// A widget with merged directions shows its custom title, which may be empty; other
		// widgets show the stop's name.
		views.setTextViewText(R.id.widgetTitle, bookmark.isMergeDirections() ? bookmark.getCustomTitle() : bookmark.getStationName());

		ArrayList<ArrivalException> errors = new ArrayList<ArrivalException>();
		// Blocking network I/O is acceptable here because onHandleIntent runs off the main thread;
		// only isUpToDate decides what is shown.
		bookmark.downloadSchedule(this, errors);
		if (!bookmark.isUpToDate()) {
			// On failure, tapping the warning sends a broadcast to Widget1Provider, and the
			// departures text stays as the layout has it.
			Intent warning = new Intent(this, Widget1Provider.class);
			warning.setAction("ActionReceiverWarningClicWidget");
			views.setOnClickPendingIntent(R.id.widgetWarning, PendingIntent.getBroadcast(this, widgetId, warning, PendingIntent.FLAG_UPDATE_CURRENT));
			views.setViewVisibility(R.id.widgetWarning, View.VISIBLE);
			return views;
		}
		views.setViewVisibility(R.id.widgetWarning, View.GONE);
		views.setTextViewText(R.id.widgetDepartures, describeDepartures(bookmark));
		return views;
	}

	/**
	 * A line per chosen direction (every shown one when none is chosen): line, destination and
	 * its next departures.
	 */
	private String describeDepartures(Bookmark bookmark) {
		StringBuilder text = new StringBuilder();
		TimeOfDay now = new TimeOfDay(Calendar.getInstance());
		for (RouteGroup group : bookmark.getRouteGroups().values()) {
			for (Direction direction : group.getDirections().values()) {
				// Example: with no selection and hidden [X], every direction but X is shown; with
				// selected [Y], only Y is shown, whatever is hidden.
				boolean shown = bookmark.getSelectedDirections().isEmpty()
						? !bookmark.getHiddenDirections().contains(direction.getLabel())
						: bookmark.getSelectedDirections().contains(direction.getLabel());
				if (!shown)
					continue;
				DepartureSchedule schedule = direction.getSchedule();
				StringBuilder times = new StringBuilder();
				for (TimeOfDay departure : schedule.getDepartures()) {
					// Departures without a calendar and those before the moment the method started
					// are skipped.
					if (departure.getCalendar() == null || departure.compareTo(now) < 0)
						continue;
					// Times are joined with ", ". A direction with no departure left still gets
					// its line, which ends after the colon.
					times.append(times.length() > 0 ? ", " : "").append(departure);
				}
				if (text.length() > 0)
					text.append("\n");
				text.append(schedule.getLineNumber()).append(" ").append(schedule.getDestinationName()).append(" : ").append(times);
			}
		}
		if (text.length() == 0)
			text.append(getString(R.string.no_schedules_found));
		return text.toString();
	}
}
