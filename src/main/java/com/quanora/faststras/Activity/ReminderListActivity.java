/*
 * Lists every stored reminder, lets the user switch each one on or off in place, and opens
 * ReminderActivity to edit one. onCreate loads all reminders into the static list and wraps them
 * in ReminderAdapter. Tapping a row starts ReminderActivity for a result, and onActivityResult
 * applies the returned delete or edit id to both the shared list and the adapter's own copy.
 * Toggling a row's checkbox writes the enabled flag through BookmarksActivity.bookmarkDb and
 * schedules or cancels that reminder's alarm.
 */
package com.quanora.faststras.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import app.analytics.AnalyticsLogger;
import app.bookmarks.BookmarkDbHelper;
import app.schedule.Reminder;
import app.schedule.ui.ShowcaseHelper;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderListActivity extends BaseActivity {

	/**
	 * Static list shared by onCreate, onActivityResult and the adapter's superclass; each onCreate
	 * replaces it with a fresh database read.
	 */
	private static List<Reminder> reminders;

	// ===========================================================
	// Fields
	// ===========================================================

	private Context context;

	private ListView reminderList;
	private ReminderAdapter adapter = null;

	private void inflateMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reminder, menu);
	}

	// ===========================================================
	// Overriden methods
	// ===========================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with no data or no extras, as when ReminderActivity finishes without setting a
		// result, changes nothing.
		if (data == null)
			return;

		Bundle extras = data.getExtras();

		if (extras == null)
			return;

		int nIdDeleted = extras.getInt(ReminderActivity.KEY_REMINDER_ACTIVITY_ID_TO_DELETE,
				-1);

		// user wants to delete a reminder...
		if (nIdDeleted != -1) {
			// The matching reminder's alarm is cancelled, it is removed from the shared list, and
			// the adapter's copy is rebuilt from that list. The loop breaks right after the
			// removal, so iteration never continues over the modified list.
			for (Reminder iterationReminder : reminders)
				if (iterationReminder.getReminderId() == nIdDeleted) {
					iterationReminder.cancelAlarm(context, false);
					reminders.remove(iterationReminder);
					adapter.clear();
					adapter.addItems(reminders);
					adapter.notifyDataSetChanged();
					break;
				}
		}

		// the user wants to edit a reminder...
		int nIdEdited = extras.getInt(ReminderActivity.KEY_REMINDER_ACTIVITY_ID_TO_EDIT,
				-1);

		// Only an id already in the list is refreshed; that row is reloaded from the database and
		// written into both the shared list and the adapter's copy.
		if (nIdEdited != -1) {
			BookmarkDbHelper dbHelper = new BookmarkDbHelper(context);
			for (int index = 0; index < reminders.size(); index++)
				if (reminders.get(index).getReminderId() == nIdEdited) {
					reminders.set(index, dbHelper.getReminderById(nIdEdited, null));
					adapter.replaceItem(index, reminders.get(index));
					adapter.notifyDataSetChanged();
					break;
				}

		}
	}

	@Override
	public void onCreate(Bundle icicle) {

		context = this;

		// An active showcase of type 2 is dismissed, and its closing is logged, before the screen
		// is built.
		if (ShowcaseHelper.showcaseActive && ShowcaseHelper.currentType == 2) {
			ShowcaseHelper.dismissShowcase();
			AnalyticsLogger.logEventForContext(context, "ui_action", "showcase_close", "action_" + ShowcaseHelper.currentType, null);
		}

		ThemeManager.applyTheme(this);

		super.onCreate(icicle);
		setContentView(R.layout.activity_reminder_list);

		reminders = new BookmarkDbHelper(context).getAllReminders(null);

		adapter = new ReminderAdapter(this, R.layout.item_reminder, reminders);

		reminderList = this.findViewById(R.id.listViewReminders);
		reminderList.setAdapter(adapter);

		// A tap opens ReminderActivity with the reminder's id under request code 1, and its result
		// comes back through onActivityResult.
		reminderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Reminder itemValue = (Reminder) parent
						.getItemAtPosition(position);

				Intent intent = new Intent(ReminderListActivity.this,
						ReminderActivity.class);
				intent.putExtra(ReminderActivity.KEY_REMINDER_ACTIVITY_ID,
						itemValue.getReminderId());

				startActivityForResult(intent, 1);
			}

		});

		TextView lblNoReminders = this.findViewById(R.id.lblNoReminders);
		// An empty list hides the ListView and shows the no-reminders label instead; this choice
		// is made only here, when the screen is created.
		if (reminders.size() == 0) {
			reminderList.setVisibility(View.GONE);
			lblNoReminders.setVisibility(View.VISIBLE);
		} else {
			reminderList.setVisibility(View.VISIBLE);
			lblNoReminders.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflateMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_help) {
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(this.context.getText(R.string.reminderHelpTitle));
            dialog.setView(getLayoutInflater().inflate(R.layout.reminder_help, null));
            
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();
		}
		return super.onOptionsItemSelected(item);
	}

	// ===========================================================
	// Inner class
	// ===========================================================

	private class ReminderAdapter extends ArrayAdapter<Reminder> {

		/**
		 * Cached row views, stored in the row's tag so that recycled rows skip the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			TextView timeText;
			TextView titleText;
			TextView recurrenceText;
			CheckBox enableBox;
		}

		/**
		 * Separate copy of the reminders that getView reads. The overridden clear, addItems and
		 * replaceItem change only this copy, while the superclass keeps the list passed to the
		 * constructor.
		 */
		private final ArrayList<Reminder> items = new ArrayList<Reminder>();

		public ReminderAdapter(Context context, int textViewResourceId,
				List<Reminder> reminders) {
			super(context, textViewResourceId, reminders);
			items.addAll(reminders);
		}

		public void addItems(List<Reminder> reminders) {
			items.addAll(reminders);
		}

		public void replaceItem(int nPos, Reminder reminder) {
			items.set(nPos, reminder);
		}

		@Override
		public void clear() {
			items.clear();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final String tag = String.valueOf(position);
			ViewHolder viewHolder;

			// View options
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.item_reminder, null);

				viewHolder = new ViewHolder();

				viewHolder.timeText = convertView
						.findViewById(R.id.lbl_reminder_time);
				viewHolder.titleText = convertView
						.findViewById(R.id.lbl_reminder_title);
				viewHolder.recurrenceText = convertView
						.findViewById(R.id.lbl_reminder_reccurence);
				viewHolder.enableBox = convertView
						.findViewById(R.id.chk_reminder_enable);

				convertView.setTag(viewHolder);

				// Check callback

				viewHolder.enableBox
						.setOnClickListener(new View.OnClickListener() {
							// The listener is attached once per inflated row and reads the
							// reminder from the box's tag. getView rebinds that tag on every call,
							// so a recycled row always acts on the reminder it currently shows.
							public void onClick(View v) {

								CheckBox box = (CheckBox) v;
								Reminder rem = (Reminder) box.getTag();

								rem.setEnabled(box.isChecked());
								BookmarksActivity.bookmarkDb.updateReminder(rem, null);

								if (box.isChecked())
									rem.scheduleAlarm(context, true);
								else
									rem.cancelAlarm(context, true);
							}
						});
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Reminder reminder = items.get(position);

			viewHolder.timeText.setText(reminder.getTime());
			viewHolder.titleText.setText(reminder.getTitle());
			// setChecked does not fire the click listener, so binding a row never writes to the
			// database or touches alarms.
			viewHolder.enableBox.setChecked(reminder.isEnabled());
			viewHolder.enableBox.setTag(reminder);

			// Selected days are collected in Monday-to-Sunday order and joined with ", ", so two
			// days give "first, second". A mask of 0 gives empty text, and the recurrence line is
			// hidden.
			List<String> dayNames = new ArrayList<String>();

			if (Reminder.isDayEnabled(Calendar.MONDAY, reminder
					.getWeekDays().shortValue()))
				dayNames.add(context.getString(R.string.monday));

			if (Reminder.isDayEnabled(Calendar.TUESDAY, reminder
					.getWeekDays().shortValue()))
				dayNames.add(context.getString(R.string.tuesday));

			if (Reminder.isDayEnabled(Calendar.WEDNESDAY, reminder
					.getWeekDays().shortValue()))
				dayNames.add(context.getString(R.string.wednesday));

			if (Reminder.isDayEnabled(Calendar.THURSDAY, reminder
					.getWeekDays().shortValue()))
				dayNames.add(context.getString(R.string.thursday));

			if (Reminder.isDayEnabled(Calendar.FRIDAY, reminder
					.getWeekDays().shortValue()))
				dayNames.add(context.getString(R.string.friday));

			if (Reminder.isDayEnabled(Calendar.SATURDAY, reminder
					.getWeekDays().shortValue()))
				dayNames.add(context.getString(R.string.saturday));

			if (Reminder.isDayEnabled(Calendar.SUNDAY, reminder
					.getWeekDays().shortValue()))
				dayNames.add(context.getString(R.string.sunday));

			String daysText = "";

			for (String dayName : dayNames) {

				if (daysText.length() > 0)
					daysText += ", ";

				daysText += dayName;
			}

			viewHolder.recurrenceText.setText(daysText);
			viewHolder.recurrenceText
					.setVisibility((daysText.length() > 0) ? View.VISIBLE
							: View.GONE);

			return convertView;
		}
	}
}
