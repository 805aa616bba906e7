/*
 * Handles a single reminder alarm. Boot and package broadcasts are ignored. The work runs on a
 * worker thread, where the reminder and its bookmark are loaded by id and the schedule is
 * downloaded. Then, by timing mode, it shows the reminder, shows an error notification, schedules
 * the final alarm, or schedules a retry 30 seconds later. When a reminder is done, a one-shot
 * reminder is disabled and saved, and a reminder that is still enabled is scheduled again. The
 * PendingResult from goAsync is finished on every exit path.
 */
package com.quanora.faststras.Reminder;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.quanora.faststras.R;

import app.bookmarks.BookmarkDbHelper;
import app.schedule.Bookmark;
import app.schedule.DepartureSchedule;
import app.schedule.Reminder;
import app.schedule.TimeOfDay;
import app.schedule.ui.ShowcaseHelper;

import app.errors.ArrivalException;

import notifications.ReminderNotifier;

import java.util.ArrayList;
import java.util.Calendar;

public class ReminderAlarmReceiver extends BroadcastReceiver {

	/**
	 * If both flags are set, hasProblem wins and the internet error is shown. If neither is set,
	 * no notification is shown.
	 */
	private void showScheduleError(Reminder reminder, Context context,
			ReminderNotifier reminderNotifier, boolean hasProblem,
			boolean hasNoSchedule) {
		int strId;
		if (hasProblem)
			strId = R.string.errorInternet;
		else if (hasNoSchedule)
			strId = R.string.errorNoScheduleFound;
		else
			return;
		// We had an error...
		String msg = context.getString(strId);
		reminderNotifier.showSimpleNotification(reminder, msg);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		ShowcaseHelper.trackEvent(context, "onReceive " + intent.getAction(), 0);
		
		// These actions leave without any work, so only alarm intents reach the thread below.
		if (intent.getAction() != null && 
			(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
			 intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
			 intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED) ||
			 intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL) ||
			 intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) )
		   )
		{
			return;
		}
		
		// The downloads below block, so the alarm is handled on a thread of its own while the
		// broadcast is kept alive, and the main thread stays free.
		final PendingResult pendingResult = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// permit network access on this thread
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
					ReminderNotifier reminderNotifier = new ReminderNotifier(context);

					Bundle extras = intent.getExtras();
					// Returning here still runs the finally block, so the broadcast is released.
					if (extras == null)
						return;

					// If the extra is missing, the id -1 is looked up and fails the null checks
					// below. nAttempt defaults to 1 and is passed on unchanged to any alarm
					// scheduled here.
					int reminderId = extras.getInt("ReminderAlarmReceiver.KEY_REMINDER_ID", -1);
					boolean finalAlarm = extras.getBoolean("ReminderAlarmReceiver.KEY_FINAL_ALARM", false);
					int nAttempt = extras.getInt("ReminderAlarmReceiver.KEY_N_ATTEMPT", 1);
		
					Log.i("ReminderAlrmRecv", "REMINDER - reminderId: " + reminderId + " - nAttempt: " + nAttempt);

					BookmarkDbHelper db = new BookmarkDbHelper(context);

					Bookmark bookmark = null;
					Reminder reminder = db.getReminderById(reminderId,
							null);
					if (reminder == null) 
					{
						Log.e("ReminderAlrmRecv", "ReminderAlarmReceiver.onReceive: reminder is NULL, for id " + reminderId);
					}
					int bookmarkId = -1;
					if (reminder != null) 
					{
						bookmarkId = reminder.getScheduleId();
						bookmark = db.getBookmarkById(
								bookmarkId, null);
						if (bookmark == null) 
						{
							Log.e("ReminderAlrmRecv", "ReminderAlarmReceiver.onReceive: bookmark is NULL");
						}
					}

					// Both lookups are logged first, so a missing reminder and a missing bookmark
					// each leave a log entry before the handler gives up.
					if (reminder == null) {
						Log.e("ReminderAlrmRecv", "No reminder found (id: " + reminderId + ")");
						return;
					}

					if (bookmark == null) {
						Log.e("ReminderAlrmRecv", "No bookmark found (id: " + bookmarkId + ")");
						return;
					}
		
					boolean hasProblem = false;

					ArrayList<ArrivalException> arrayArrivalExceptions = null;
					DepartureSchedule departureSchedule;

					// The loop always runs three passes, even after a pass succeeds. Each pass
					// replaces the exception list and resets hasProblem, so only the third pass
					// decides the outcome.
					int countAttempts = 0;
					do
					{
						// download the schedule; the result of the last attempt counts
						arrayArrivalExceptions = new ArrayList<ArrivalException>();
						try {
							bookmark.downloadSchedule(context, arrayArrivalExceptions);
							hasProblem = false;
						} catch (Exception e) {
							e.printStackTrace();
							hasProblem = true;
						}
			
					} while (++countAttempts < 3);		
		
					// A departure schedule is looked up only in BEFORE_DEPARTURE mode and only
					// when a schedule was downloaded.
					if (bookmark.getSchedule() != null &&
						reminder.getTimingMode() == Reminder.TimingMode.BEFORE_DEPARTURE)
						departureSchedule = bookmark.getDepartureScheduleAt(reminder.getTimeOfDay());
					else
						departureSchedule = null;
		
					// If any ArrivalException was collected, the run counts as a problem even
					// though the download did not throw.
					if (arrayArrivalExceptions.size() > 0)
						hasProblem = true;
		
					boolean hasNoSchedule = bookmark.getSchedule() == null ||
							(reminder.getTimingMode() == Reminder.TimingMode.BEFORE_DEPARTURE && departureSchedule == null);
		
					boolean hasError = hasProblem || hasNoSchedule;
		
					boolean deleteOrUpdate = false;
		
					// A specific-time reminder fires once per alarm. It shows either the reminder
					// or an error and is always marked finished.
					if (reminder.getTimingMode() == Reminder.TimingMode.ON_SPECIFIC_TIME)
					{
						// show reminder notification
						if (hasError == false)
							reminderNotifier.showReminder(reminder, bookmark.getDepartureSchedule());
						else
							showScheduleError(reminder, context, reminderNotifier, hasProblem, hasNoSchedule);
						deleteOrUpdate = true;
					}
					else // BEFORE_DEPARTURE:
					{
						if (hasError == false)
						{
							// On the first, non-final alarm, another alarm is set for the first
							// departure time. deleteOrUpdate stays false, so the reminder is left
							// as it is until that final alarm runs.
							if (finalAlarm == false)
							{
								// schedule final alarm
								ArrayList<TimeOfDay> arrayDepartureTimes = departureSchedule.getDepartures();
								reminder.scheduleAlarmDetailed(context, false, false,
										arrayDepartureTimes.get(0).getCalendar(), nAttempt, false);
							}
							else
							{
								reminderNotifier.showReminder(reminder, departureSchedule);
								deleteOrUpdate = true;
							}
						}
						else
						{
							// we had an error; maybe we should try again
							boolean tryAgain = true;
							// The deadline is the reminder time with seconds set to zero, minus
							// the offset. For example, 08:30:45 with a 10 minute offset gives
							// 08:20:00, and a failure at 08:21 is past the deadline.
							Calendar calDepartureTime = reminder.getTimeOfDay();
							calDepartureTime.set(Calendar.SECOND, 0);
							calDepartureTime.add(Calendar.MINUTE, -reminder.getOffsetMinutes());
							Calendar calNow = Calendar.getInstance();
							int timeComparison = calNow.compareTo(calDepartureTime);
							// A failure on the final alarm, or one after the deadline, is reported
							// instead of retried.
							if ((finalAlarm == true) ||
								(timeComparison > 0)
								 )
							{
								// enough of waiting
								tryAgain = false;
							}
							if (tryAgain == false)
							{
								showScheduleError(reminder, context, reminderNotifier, hasProblem, hasNoSchedule);
								deleteOrUpdate = true;
							}
							else
							{
								// we are ok to try again :-)
								ShowcaseHelper.trackEvent(context, "Someting went wrong... new try for the whole process!", 0);
								// The retry goes 30 seconds from now with the last flag set to
								// true. Returning here skips the finish step below while the
								// finally block still runs.
								Calendar calTryAgain = Calendar.getInstance();
								calTryAgain.add(Calendar.SECOND, 30);
								reminder.scheduleAlarmDetailed(context, false, false, calTryAgain, nAttempt, true);
								return;
							}
						}
					}
					// A non-repeating reminder is disabled and saved before the enabled check.
					// Because of that order, only a repeating reminder that is still enabled gets
					// scheduled again.
					if (deleteOrUpdate == true)
					{
						if (reminder.isRepeating() == false)
						{
							reminder.setEnabled(false);
							db.updateReminder(reminder, null);
						}

						if (reminder.isEnabled() == true)
							reminder.scheduleAlarmFlagged(context, false, true);
					}
				} finally {
					// This is reached on every path, including the early returns and any
					// exception, so the async broadcast is always completed.
					pendingResult.finish();
				}
			}
		}).start();
	}
}
