/*
 * Receives app-widget broadcasts for this widget type: updates go to Widget1Service one widget id
 * at a time, deletions remove each widget's stored bookmark, and a custom
 * "ActionReceiverWarningClicWidget" broadcast shows an internet-error toast. The configuration
 * activity also creates an instance directly to call onUpdate after saving.
 */
package com.quanora.faststras.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quanora.faststras.R;

import service.ServiceStarter;

public class Widget1Provider extends AppWidgetProvider {

	private SharedPreferences preferences;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);

		if (intent.getAction().compareTo("ActionReceiverWarningClicWidget") == 0) {
			Toast.makeText(context, context.getString(R.string.internet_error_widget), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The data URI carries the widget id so intents for different widgets are not treated as equal
	 * by the system.
	 */
	public static void updateWidget(final int wid, final Context context) {
		final Intent intent = new Intent(context, Widget1Service.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {wid});
		intent.setData(Uri.withAppendedPath(Uri.parse("imgwidget://widget/id/"), String.valueOf(wid)));
		ServiceStarter.start(context, intent);

	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (final int wid : appWidgetIds) {
			updateWidget(wid, context);
		}
	}

	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		// Removes the same "dev.quanora.faststras.widget1_<id>" key the configuration screen
		// writes, in one commit for all ids.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = this.preferences.edit();
		for (final int wid : appWidgetIds) {
			//supprimer la configuration du widget
			editor.remove("dev.quanora.faststras.widget1_" + wid);
		}
		editor.commit();
		super.onDeleted(context, appWidgetIds);
	}
}
