/*
 * Runs the same reminder rescheduling and toast as the boot path, but only for install or update
 * broadcasts about this app. The decision takes two steps: isSelf decides whether the broadcast
 * concerns this package, and isInstallOrUpdate then requires one of five actions. Widgets are not
 * refreshed here.
 */
package com.quanora.faststras.Reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quanora.faststras.R;

import app.schedule.Reminder;

public class InstallAndUpdatesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("FastStras", "InstallAndUpdatesReceiver.onReceive()");

		String action = intent.getAction();
		// A broadcast without an action cannot match any case below, and returning here keeps the
		// equals calls off a null.
		if (action == null) {
			return;
		}
		// Only broadcasts whose data string contains this package name count, and
		// MY_PACKAGE_REPLACED, which Android sends to this app alone and without data.
		boolean isSelf = action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) || intent.getDataString() != null
				&& intent.getDataString().contains(
						"com.quanora.faststras");
		// Both conditions must hold. For example, ACTION_PACKAGE_REPLACED with data
		// "package:com.quanora.faststras" passes, but the same action for another package fails
		// isSelf.
		boolean isInstallOrUpdate = isSelf
				&& (action.equals(Intent.ACTION_PACKAGE_ADDED)
						|| action.equals(Intent.ACTION_PACKAGE_CHANGED)
						|| action.equals(Intent.ACTION_PACKAGE_INSTALL)
						|| action.equals(Intent.ACTION_PACKAGE_REPLACED) || action
							.equals(Intent.ACTION_MY_PACKAGE_REPLACED));
		if (isInstallOrUpdate)
		{
			Log.i("FastStras", "InstallAndUpdatesReceiver.onReceive() - isInstallOrUpdate = true");

			int alarms = Reminder.rescheduleAll(context);
			// A count of zero or less means nothing to announce, so no toast is shown.
			if (alarms > 0)
			{
				Log.i("FastStras", "InstallAndUpdatesReceiver.onReceive() - alarms > 0");

				String txtReminders = context.getText(
						R.string.all_reminders_on).toString();

				Toast.makeText(context, txtReminders, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
