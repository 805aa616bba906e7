/*
 * Exercises reminders end to end: creating and editing them on ReminderActivity, listing them, the
 * alarm path through ReminderAlarmReceiver, and the boot and package-update receivers that re-arm
 * them. Reminders are written straight into BookmarkDbHelper by storeReminder. ring delivers
 * alarms as Android would, as an ordered broadcast whose final receiver marks the end of the
 * receiver's asynchronous work. Scheduled alarms and posted notifications are then read from
 * Robolectric's shadow AlarmManager and NotificationManager. Times come from the real clock, so
 * reminders due now are built with inMinutes, and departure times are matched by pattern.
 */
package com.quanora.faststras.Reminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanora.faststras.Activity.BookmarksActivity;
import com.quanora.faststras.Activity.ReminderActivity;
import com.quanora.faststras.Activity.ReminderListActivity;
import com.quanora.faststras.AppTestSupport;
import com.quanora.faststras.R;
import com.quanora.faststras.widget.Widget1Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bookmarks.BookmarkDbHelper;
import app.errors.ArrivalException;
import app.schedule.Bookmark;
import app.schedule.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest extends AppTestSupport {

	/**
	 * Every stored reminder is titled "Travail", set to vibrate and enabled. days is the week-day
	 * bit set: 4 is Monday and 64 Friday in the tests below, and 0 gives a one-shot reminder that
	 * is disabled once it rings.
	 */
	private Reminder storeReminder(Bookmark bookmark, String time, short days, Reminder.TimingMode timing, int offset) {
		Reminder reminder = new Reminder(bookmark.getId());
		reminder.setTitle("Travail");
		reminder.setTime(time);
		reminder.setWeekDays(days);
		reminder.setTimingMode(timing);
		reminder.setOffsetMinutes(offset);
		reminder.setAlertMode(Reminder.AlertMode.VIBRATE);
		reminder.setEnabled(true);
		new BookmarkDbHelper(app).insertReminder(reminder, null);
		return reminder;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Now plus the given minutes, in the stored time format; inMinutes(0) makes a reminder due in
	 * the current minute.
	 */
	private static String inMinutes(int minutes) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		return reminderTime(time);
	}

	/** The time of day as a reminder stores it, "H:mm". */
	private static String reminderTime(Calendar time) {
		// The hour is not padded but the minute is: 7 h 5 becomes "7:05", and 18 h 10 becomes
		// "18:10".
		return time.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", time.get(Calendar.MINUTE));
	}

	/** Delivers the alarm as Android does, and waits until the receiver has finished its work. */
	private void ring(Reminder reminder, boolean finalAlarm) throws Exception {
		Intent intent = new Intent(app, ReminderAlarmReceiver.class);
		intent.putExtra("ReminderAlarmReceiver.KEY_REMINDER_ID", reminder.getReminderId());
		intent.putExtra("ReminderAlarmReceiver.KEY_FINAL_ALARM", finalAlarm);
		AtomicBoolean done = new AtomicBoolean();
		// The result receiver given to sendOrderedBroadcast runs only after every receiver has
		// finished, including one that went async, so it marks the end of the alarm's work.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				done.set(true);
			}
		}, null, 0, null, null);
		// The wait polls the main looper with a 15 s cap, since the downloads post their results
		// back to it.
		idleUntil(done::get);
		// the downloads ran on a thread of their own, not on the main thread
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
			if (registered.broadcastReceiver instanceof ReminderAlarmReceiver)
				assertTrue(shadowOf(registered.broadcastReceiver).wentAsync());
	}

	@Test
	public void bellOpensANewReminderThatIsStoredWithItsAlarm() throws Exception {
		Bookmark bookmark = storeBookmark("Homme de Fer", "275", 0);
		BookmarksActivity main = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		ListView list = main.findViewById(R.id.bookmarksListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog departures = awaitDialog();
		// The bell button on the departures dialog starts ReminderActivity for that bookmark.
		departures.getWindow().getDecorView().findViewById(R.id.btn_bell).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(bookmark.getId(), intent.getIntExtra(ReminderActivity.KEY_REMINDER_ACTIVITY_BOOKMARK_ID, -1));

		ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
		TextView name = activity.findViewById(R.id.txtName);
		assertEquals("Homme de Fer", name.getText().toString());
		// An empty name blocks the save with a toast, and the screen stays open for the retry
		// below.
		name.setText("");
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals(app.getString(R.string.please_choose_name), ShadowToast.getTextOfLatestToast());

		name.setText("Travail");
		((RadioGroup) activity.findViewById(R.id.radioType)).check(R.id.typeBefore);
		activity.findViewById(R.id.layoutTimeBefore).performClick();
		AlertDialog minutes = shownDialog();
		Button minus = minutes.findViewById(R.id.btnMinus);
		// Six presses of minus bring the count to 1, and the single plus press after them brings
		// it to 2, the offset checked below.
		for (int i = 0; i < 6; i++)
			minus.performClick();
		assertEquals("1", ((TextView) minutes.findViewById(R.id.txtMinutesBefore)).getText().toString());
		minutes.findViewById(R.id.btnPlus).performClick();
		minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((CheckBox) activity.findViewById(R.id.chk_monday)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.chk_friday)).setChecked(true);
		activity.findViewById(R.id.btn_save).performClick();

		Reminder stored = new BookmarkDbHelper(app).getAllReminders(null).get(0);
		assertEquals("Travail", stored.getTitle());
		assertEquals(Reminder.TimingMode.BEFORE_DEPARTURE, stored.getTimingMode());
		assertEquals(2, stored.getOffsetMinutes());
		// 68 is 4 + 64, the Monday and Friday boxes ticked above.
		assertEquals(68, stored.getWeekDays().intValue());
		// The alert mode was never touched on this screen, so this is the value a new reminder
		// gets.
		assertEquals(Reminder.AlertMode.VIBRATESOUND, stored.getAlertMode());
		// Saving also arms an alarm, and the screen finishes after a successful save.
		assertNotNull(alarms().getNextScheduledAlarm());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storedReminderIsEditedAndDeleted() {
		// Days 4 is Monday only, which the loaded screen shows as the ticked Monday box.
		Reminder reminder = storeReminder(storeBookmark("Homme de Fer", "275", 0), "7:45", (short) 4,
				Reminder.TimingMode.BEFORE_DEPARTURE, 10);
		Intent intent = new Intent(app, ReminderActivity.class).putExtra(ReminderActivity.KEY_REMINDER_ACTIVITY_ID, reminder.getReminderId());

		ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
		assertEquals("7:45", ((TextView) activity.findViewById(R.id.lblTimeValue)).getText().toString());
		assertEquals("10", ((TextView) activity.findViewById(R.id.lblTimeBeforeValue)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_monday)).isChecked());
		((CheckBox) activity.findViewById(R.id.chkEnable)).setChecked(false);
		activity.findViewById(R.id.btn_save).performClick();
		// Unticking enable and saving writes the flag to the database; the row itself stays, since
		// the lookup still finds it.
		assertFalse(new BookmarkDbHelper(app).getReminderById(reminder.getReminderId(), null).isEnabled());

		// A fresh screen is built for the delete, because saving finished the first one.
		activity = Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
		activity.findViewById(R.id.btn_delete).performClick();
		// Deleting goes through a confirmation dialog, and its positive button removes the row and
		// sets the screen's result.
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(new BookmarkDbHelper(app).getReminderById(reminder.getReminderId(), null));
		// The result carries the deleted id so the list screen can drop that row, as
		// reminderListShowsTogglesAndFollowsEdits checks.
		assertEquals(reminder.getReminderId(), shadowOf(activity).getResultIntent()
				.getIntExtra(ReminderActivity.KEY_REMINDER_ACTIVITY_ID_TO_DELETE, -1));
		// the deleted reminder's screen has nothing to show and closes
		assertTrue(Robolectric.buildActivity(ReminderActivity.class, intent).setup().get().isFinishing());

		// a chosen sound is stored whole
		Uri sound = Uri.parse("content://media/internal/audio/media/12");
		Reminder ringing = new Reminder(0, reminder.getScheduleId(), "Travail", "7:45", (short) 0, null, null, 0,
				Reminder.TimingMode.ON_SPECIFIC_TIME, Reminder.AlertMode.SOUND, sound, true);
		new BookmarkDbHelper(app).insertReminder(ringing, null);
		// Uri equality compares the whole string, so any part lost in storage fails this check.
		assertEquals(sound, new BookmarkDbHelper(app).getReminderById(ringing.getReminderId(), null).getSoundUri());
	}

	@Test
	public void reminderListShowsTogglesAndFollowsEdits() {
		Bookmark bookmark = storeBookmark("Homme de Fer", "275", 0);
		Robolectric.buildActivity(BookmarksActivity.class).setup();
		// 4 + 64 ticks Monday and Friday, which the row shows as "Lundi, Vendredi"; the second
		// reminder repeats on no day.
		Reminder first = storeReminder(bookmark, "7:45", (short) (4 + 64), Reminder.TimingMode.ON_SPECIFIC_TIME, 0);
		Reminder second = storeReminder(bookmark, "18:10", (short) 0, Reminder.TimingMode.ON_SPECIFIC_TIME, 0);

		ReminderListActivity activity = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listViewReminders);
		// Row 0 is the first reminder; with no recycled view, getView inflates the row fresh, and
		// the clicks below act on that view.
		android.view.View row = list.getAdapter().getView(0, null, list);
		String shown = texts(row);
		assertTrue(shown, shown.contains("7:45") && shown.contains("Travail") && shown.contains("Lundi, Vendredi"));

		CheckBox enable = row.findViewById(R.id.chk_reminder_enable);
		// The row's check box writes straight to the database, with no save step.
		enable.performClick();
		assertFalse(new BookmarkDbHelper(app).getReminderById(first.getReminderId(), null).isEnabled());

		list.performItemClick(row, 0, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(first.getReminderId(), edit.getIntExtra(ReminderActivity.KEY_REMINDER_ACTIVITY_ID, -1));

		// The row is deleted from the database before the result arrives, as ReminderActivity does
		// before reporting it; the result then makes the list refresh down to one row.
		new BookmarkDbHelper(app).deleteReminder(second.getReminderId());
		shadowOf(activity).receiveResult(edit, android.app.Activity.RESULT_OK,
				new Intent().putExtra(ReminderActivity.KEY_REMINDER_ACTIVITY_ID_TO_DELETE, second.getReminderId()));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void emptyReminderListSaysSo() {
		ReminderListActivity activity = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
		// With no reminder stored, the placeholder label is visible.
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.lblNoReminders).getVisibility());
	}

	@Test
	public void specificTimeAlarmNotifiesTheNextDepartureAndEnds() throws Exception {
		Bookmark bookmark = storeBookmark("Homme de Fer", "275", 1);
		// Both reminders are due in the current minute. Days 0 is one-shot, while 254 sets seven
		// bits, 2 through 128, and repeats.
		Reminder reminder = storeReminder(bookmark, inMinutes(0), (short) 0, Reminder.TimingMode.ON_SPECIFIC_TIME, 0);
		Reminder daily = storeReminder(bookmark, inMinutes(0), (short) 254, Reminder.TimingMode.ON_SPECIFIC_TIME, 0);

		ring(daily, false);
		// a repeating reminder stays on, armed for its next day
		assertTrue(new BookmarkDbHelper(app).getReminderById(daily.getReminderId(), null).isEnabled());
		// After ringing, the repeating reminder's next alarm lies more than 23 hours ahead, so on
		// a later day.
		assertTrue(alarms().getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600 * 1000L);
		ring(reminder, false);

		// Index 1, because the repeating reminder's ring above posted the first notification.
		Notification notification = notifications().get(1);
		String title = notification.extras.getString(Notification.EXTRA_TITLE);
		// The title holds the reminder title, a one-letter line among A, D and F, the departure as
		// hhHmm and the wait in minutes and seconds, for example "Travail : A à 07h45 (3'05")".
		assertTrue(title, title.matches("Travail : [ADF] à \\d\\dh\\d\\d \\(\\d+'\\d\\d\"\\)"));
		assertFalse(new BookmarkDbHelper(app).getReminderById(reminder.getReminderId(), null).isEnabled());
		// The tap target is a PendingIntent. Its saved intent, built into the bookmarks screen,
		// opens the departures dialog for the reminder's bookmark.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(BookmarksActivity.class, open).setup();
		assertTrue(texts(awaitDialog().getWindow().getDecorView()).contains("Homme de Fer"));
	}

	@Test
	public void beforeDepartureAlarmSetsTheFinalOneWhichNotifies() throws Exception {
		// the reminder is set to the minute of the next bus, which leaves at hh:mm:00
		Bookmark bookmark = storeBookmark("Homme de Fer", "275", 2);
		// The schedule is fetched once here so the reminder can be set to the first real
		// departure.
		bookmark.downloadSchedule(app, new ArrayList<ArrivalException>());
		Calendar departure = bookmark.getDepartureSchedule().getDepartures().get(0).getCalendar();
		Reminder reminder = storeReminder(bookmark, reminderTime(departure), (short) 0, Reminder.TimingMode.BEFORE_DEPARTURE, 3);

		// A non-final ring of a before-departure reminder posts nothing and arms the final alarm
		// instead.
		ring(reminder, false);
		assertTrue(notifications().isEmpty());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// armed for that very departure less the offset, or at once when less time is left (within
		// the minute, as each fetch sets its own milliseconds)
		assertTrue(alarm.getTriggerAtMs() < Math.max(System.currentTimeMillis(), departure.getTimeInMillis() - 3 * 60000) + 60000);
		// The armed alarm's PendingIntent carries the same reminder id, so ringing again below
		// with the final flag matches what Android would deliver.
		Intent finalAlarm = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(reminder.getReminderId(), finalAlarm.getIntExtra("ReminderAlarmReceiver.KEY_REMINDER_ID", -1));

		// With the final flag set, the receiver notifies and disables the one-shot reminder.
		ring(reminder, true);
		assertEquals(1, notifications().size());
		String title = notifications().get(0).extras.getString(Notification.EXTRA_TITLE);
		// The time in the title is the departure fetched above, zero-padded, for example " à
		// 07h45".
		assertTrue(title, title.contains(String.format(" à %02dh%02d", departure.get(Calendar.HOUR_OF_DAY),
				departure.get(Calendar.MINUTE))));
		assertFalse(new BookmarkDbHelper(app).getReminderById(reminder.getReminderId(), null).isEnabled());
	}

	@Test
	public void failedDownloadNotifiesTheErrorOrTriesAgain() throws Exception {
		Bookmark bookmark = storeBookmark("Homme de Fer", "275", 0);
		Reminder specific = storeReminder(bookmark, inMinutes(0), (short) 0, Reminder.TimingMode.ON_SPECIFIC_TIME, 0);
		Reminder before = storeReminder(bookmark, inMinutes(8), (short) 0, Reminder.TimingMode.BEFORE_DEPARTURE, 5);
		// Stopping the server makes every fetch fail, and clearing the static field makes the next
		// test's startApp start a new one.
		server.stop();
		server = null;

		// A failed fetch for a before-departure reminder posts nothing and arms a retry 20 to 40
		// seconds later.
		ring(before, false);
		assertTrue(notifications().isEmpty());
		long retry = alarms().getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(retry > 20000 && retry < 40000);

		// A failed fetch for a specific-time reminder instead posts errorInternet as the
		// notification text.
		ring(specific, false);
		assertEquals(app.getString(R.string.errorInternet),
				notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void bootAndOwnPackageUpdatesArmTheEnabledReminders() {
		Bookmark bookmark = storeBookmark("Homme de Fer", "275", 0);
		storeReminder(bookmark, "7:45", (short) 254, Reminder.TimingMode.ON_SPECIFIC_TIME, 0);
		// The widget gives the boot receiver an id to ask an update for. The services started
		// while creating it are cleared, so the next started service is the one boot asks for.
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget1Provider.class, R.layout.widget1);
		shadowOf(app).clearStartedServices();

		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(app.getString(R.string.all_reminders_on), ShadowToast.getTextOfLatestToast());
		// Boot arms exactly one alarm, for the single enabled reminder, and starts a widget update
		// that carries the widget's id.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(widgetId, shadowOf(app).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

		ShadowToast.reset();
		// A replacement of a package other than this app's is ignored, so no toast appears.
		new InstallAndUpdatesReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		assertNull(ShadowToast.getTextOfLatestToast());
		// The same action for this app's own package, or ACTION_MY_PACKAGE_REPLACED with no data,
		// re-arms the reminders and shows the toast.
		new InstallAndUpdatesReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.quanora.faststras")));
		assertEquals(app.getString(R.string.all_reminders_on), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		new InstallAndUpdatesReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(app.getString(R.string.all_reminders_on), ShadowToast.getTextOfLatestToast());
	}
}
