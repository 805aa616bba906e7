/*
 * On every broadcast it gets, calls Reminder.rescheduleAll, shows a short toast when the returned
 * count is above zero, and then asks Widget1Provider to redraw each of its widget instances. The
 * intent's action is never checked, so any broadcast routed here runs the same steps.
 */
package com.quanora.faststras.Reminder;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quanora.faststras.R;
import com.quanora.faststras.widget.Widget1Provider;

import app.schedule.Reminder;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("FastStras", "BootReceiver.onReceive()");

		int alarms = Reminder.rescheduleAll(context);
		if (alarms > 0)
		{
			Log.i("FastStras", "BootReceiver.onReceive() - alarms > 0");

			String txtReminders = context.getText(
					R.string.all_reminders_on).toString();

			Toast.makeText(context, txtReminders, Toast.LENGTH_SHORT)
					.show();
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// This holds the ids of every placed instance of this widget provider. With no widgets
		// placed the array is empty and the loop below does nothing.
		int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget1Provider.class));
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			Widget1Provider.updateWidget(appWidgetId, context);
		}

	}
}
