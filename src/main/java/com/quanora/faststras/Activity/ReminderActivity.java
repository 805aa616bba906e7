/*
 * Creates or edits one reminder tied to a bookmark and hands the result back to the calling
 * screen. onCreate resolves the reminder and bookmark from the intent extras and the database.
 * initViews binds each widget and its listeners, and the form is then filled with defaults or from
 * the stored reminder. Save builds a fresh Reminder from the form, cancels any old alarm, writes
 * it through BookmarkDbHelper and schedules a new alarm when enabled; delete cancels the alarm and
 * removes the row. Both paths put the affected reminder id in a result intent under one of the two
 * result keys, then finish.
 */
package com.quanora.faststras.Activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import base.BaseActivity;

import app.analytics.AnalyticsLogger;
import app.bookmarks.BookmarkDbHelper;
import app.schedule.Bookmark;
import app.schedule.Reminder;
import app.schedule.Reminder.AlertMode;
import app.schedule.Reminder.TimingMode;

import java.util.Calendar;
import java.util.List;

public class ReminderActivity extends BaseActivity {

	/**
	 * Reminder being edited; it stays null when creating a new one, and that null switches the
	 * title, the buttons, the save path and the logged event into create mode.
	 */
	private Reminder mReminder;
	/**
	 * Bookmark the reminder belongs to; onCreate returns early when it is null, so everything
	 * after that check relies on it being set.
	 */
	private Bookmark mBookmark;

	/**
	 * The activity itself, kept so the anonymous listeners can reach a Context.
	 */
	private Context context;

	private TextView tvBookmark;
	private TextView tvTitle;

	private EditText txtName;
	private RadioGroup radioType;

	/**
	 * Holds the time as "H:mm" text, written by formatTime or the picker and read back by
	 * parseHour, parseMinute and the save handler.
	 */
	private TextView lblTime;
	/**
	 * Briefly holds the clickable time row inside initViews; it ends up holding the
	 * before-departure row, which the radio listener shows or hides.
	 */
	private LinearLayout layoutTimeBefore;
	/**
	 * Shows the offset in minutes as a bare number, which the save handler parses with
	 * Integer.parseInt.
	 */
	private TextView lblTimeBefore;

	private CheckBox chkMonday;
	private CheckBox chkTuesday;
	private CheckBox chkWednesday;
	private CheckBox chkThursday;
	private CheckBox chkFriday;
	private CheckBox chkSaturday;
	private CheckBox chkSunday;

	private CheckBox chkVibration;
	private CheckBox chkSound;

	private CheckBox chkEnable;

	private Button btnSave;
	private Button btnCancel;
	private Button btnDelete;

	// ===========================================================
	// Overriden methods
	// ===========================================================


	@Override
	protected void onCreate(Bundle icicle) {

		context = this;

		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout uses it.
		ThemeManager.applyTheme(this);

		super.onCreate(icicle);

		setContentView(R.layout.activity_reminder);

		Bundle b = this.getIntent().getExtras();
		// -1 stands for an absent extra, for both ids.
		int nReminderId = -1;
		int nBookmarkId = -1;

		if (b != null) {
			nReminderId = b.getInt(KEY_REMINDER_ACTIVITY_ID, -1);
			nBookmarkId = b.getInt(KEY_REMINDER_ACTIVITY_BOOKMARK_ID, -1);
		}

		BookmarkDbHelper db = new BookmarkDbHelper(context);

		// Without a reminder id, the bookmark's reminders are searched: the first enabled one
		// wins, otherwise the first in the list, otherwise none and the screen opens in create
		// mode.
		if (nReminderId == -1) {

			if (nBookmarkId != -1) {

				// get all reminders for bookmark

				List<Reminder> listReminders = db.getRemindersForBookmark(
						nBookmarkId, false, null);

				for (Reminder iterationReminder : listReminders)
					if (iterationReminder.isEnabled()) {
						mReminder = iterationReminder;
						break;
					}

				// if we don't have a reminder ENABLED, but we have a list
				if (mReminder == null && listReminders.size() > 0)
					mReminder = listReminders.get(0);

			} else {
				Log.e("ReminderActivity",
						"NO_REMINDER_NO_BOOKMARK: The 2 elements are NULL...");
				// Invalid call to the reminder activity -> bookmark is NOT set
				// AND reminder is not set
				finish();
			}

		} else {
			// get reminder by ID
			mReminder = db.getReminderById(nReminderId, null);
		}

		// The bookmark id comes from the extras or, failing that, from the loaded reminder's
		// schedule id; if neither is present, mBookmark stays null.
		if (nBookmarkId == -1) {
			if (mReminder != null) {
				nBookmarkId = mReminder.getScheduleId();
				mBookmark = db.getBookmarkById(nBookmarkId, null);
			}
		} else {
			// Get bookmark
			mBookmark = db.getBookmarkById(nBookmarkId, null);
		}
		// finish() only schedules the close: without a bookmark there is nothing to show.
		if (mBookmark == null) {
			finish();
			return;
		}
		// Views are bound only after the bookmark check, and by now it is known whether a reminder
		// exists, which decides whether Cancel or Delete is shown.
		initViews(mReminder != null);
		// Initializing default values

		tvBookmark.setText(mBookmark.getStationName());

		if (mReminder == null) {
			// A new reminder defaults to two minutes from now; for example, 14:59 becomes 15:01
			// because Calendar.add carries into the hour.
			Calendar rightNow = Calendar.getInstance();
			rightNow.add(Calendar.MINUTE, 2);
			String strTime = formatTime(rightNow);
			lblTime.setText(strTime);
			// The station name serves as the default title, so the save handler's empty-name check
			// passes unless the user clears the field.
			txtName.setText(mBookmark.getStationName());
		} else {

			tvTitle.setText(R.string.title_edit_reminder);
			lblTime.setText(mReminder.getTime());

			// initViews left the offset row hidden; checking the before-departure option fires the
			// change listener when the selection changes, and the listener reveals the row.
			if (mReminder.getTimingMode() == TimingMode.BEFORE_DEPARTURE) {
				radioType.check(R.id.typeBefore);
				lblTimeBefore.setText("" + mReminder.getOffsetMinutes());
			}

			txtName.setText(mReminder.getTitle());

			// The day boxes are restored only for repeating reminders; otherwise they all stay
			// unchecked, and saving again stores a mask of 0.
			if (mReminder.isRepeating()) {
				chkMonday.setChecked(Reminder.isDayEnabled(Calendar.MONDAY,
						mReminder.getWeekDays().shortValue()));
				chkTuesday.setChecked(Reminder.isDayEnabled(Calendar.TUESDAY,
						mReminder.getWeekDays().shortValue()));
				chkWednesday.setChecked(Reminder.isDayEnabled(
						Calendar.WEDNESDAY, mReminder.getWeekDays()
								.shortValue()));
				chkThursday.setChecked(Reminder.isDayEnabled(
						Calendar.THURSDAY, mReminder.getWeekDays()
								.shortValue()));
				chkFriday.setChecked(Reminder.isDayEnabled(Calendar.FRIDAY,
						mReminder.getWeekDays().shortValue()));
				chkSaturday.setChecked(Reminder.isDayEnabled(
						Calendar.SATURDAY, mReminder.getWeekDays()
								.shortValue()));
				chkSunday.setChecked(Reminder.isDayEnabled(Calendar.SUNDAY,
						mReminder.getWeekDays().shortValue()));
			}
			// A box is checked when all of its flag's bits are present in the stored alert mode,
			// so one mode value can carry both vibrate and sound.
			chkVibration.setChecked((mReminder.getAlertMode().getValue() & AlertMode.VIBRATE
					.getValue()) == AlertMode.VIBRATE.getValue());
			chkSound.setChecked((mReminder.getAlertMode().getValue() & AlertMode.SOUND
					.getValue()) == AlertMode.SOUND.getValue());
			chkEnable.setChecked(mReminder.isEnabled());
		}
	}
	
	
	/**
	 * Turns the minutes text into an int and treats blank or whitespace-only text as 0; any other
	 * non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	private int parseIntOrZero(String string) {
		string = string.trim();

		return (string.length() == 0)
				? 0
				: Integer.parseInt(string);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void inflateMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reminder, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflateMenu(menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the help item gets special handling here; every item, help included, is still
		// passed to the superclass.
		if (item.getItemId() == R.id.menu_help) {
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(this.context.getText(R.string.reminderHelpTitle));
            dialog.setView(getLayoutInflater().inflate(R.layout.reminder_help, null));
            
            // The single OK button just cancels the dialog.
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

	/**
	 * Builds a weekday mask that sets bit n for Calendar day constant n (SUNDAY=1 to SATURDAY=7).
	 * Monday adds 4 and Friday adds 64, so both together give 68, and all seven give 254, well
	 * inside a short. onCreate reads a stored mask back through Reminder.isDayEnabled with the
	 * same constants.
	 */
	private short getDaysMask() {
		short nDays = 0;

		if (chkMonday.isChecked())
			nDays = (short) (nDays + Math.pow(2, Calendar.MONDAY));

		if (chkTuesday.isChecked())
			nDays = (short) (nDays + Math.pow(2, Calendar.TUESDAY));

		if (chkWednesday.isChecked())
			nDays = (short) (nDays + Math.pow(2, Calendar.WEDNESDAY));

		if (chkThursday.isChecked())
			nDays = (short) (nDays + Math.pow(2, Calendar.THURSDAY));

		if (chkFriday.isChecked())
			nDays = (short) (nDays + Math.pow(2, Calendar.FRIDAY));

		if (chkSaturday.isChecked())
			nDays = (short) (nDays + Math.pow(2, Calendar.SATURDAY));

		if (chkSunday.isChecked())
			nDays = (short) (nDays + Math.pow(2, Calendar.SUNDAY));

		return nDays;
	}

	/**
	 * Returns the hour part of an "H:mm" string, so "9:05" gives 9; text with no number before the
	 * colon throws NumberFormatException.
	 */
	private static int parseHour(String string) {
		return Integer.parseInt(string.split(":")[0]);
	}

	/**
	 * Returns the minute part after the colon, so "9:05" gives 5; text without a colon makes the
	 * [1] index throw ArrayIndexOutOfBoundsException.
	 */
	private static int parseMinute(String string) {
		return Integer.parseInt(string.split(":")[1]);
	}

	/**
	 * Formats 24-hour "H:mm" text with the minutes padded to two digits and the hour left
	 * unpadded, such as 9:05 or 14:30, the same shape the picker callback writes.
	 */
	private static String formatTime(Calendar calendar) {
		String strTime = calendar
				.get(Calendar.HOUR_OF_DAY) + ":";

		if (calendar.get(Calendar.MINUTE) < 10) {
			strTime += "0";
		}

		strTime += calendar.get(Calendar.MINUTE);

		return strTime;
	}
	// ===========================================================
	// Init Views
	// ===========================================================

	private void initViews(final boolean isEditMode) {

		this.tvBookmark = (TextView) findViewById(R.id.lblBookmarkLinked);

		this.tvTitle = (TextView) findViewById(R.id.txtTitleActivity);

		this.txtName = (EditText) findViewById(R.id.txtName);

		this.radioType = (RadioGroup) findViewById(R.id.radioType);

		// Selecting the before-departure option shows the offset row; any other selection hides
		// it.
		this.radioType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.typeBefore)
							layoutTimeBefore.setVisibility(View.VISIBLE);
						else
							layoutTimeBefore.setVisibility(View.GONE);
					}
				});

		// Opens a 24-hour TimePickerDialog seeded from the current label, so the label must always
		// hold parseable "H:mm" text.
		View.OnClickListener timeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = parseHour(lblTime.getText().toString());
				int minute = parseMinute(lblTime.getText().toString());

				TimePickerDialog dlg = new android.app.TimePickerDialog(
						ReminderActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timePicker,
									int hour, int minute) {

								String strMinute = "";

								// Pads the minutes the same way formatTime does, so parseHour and
								// parseMinute can read the label the next time.
								if (minute < 10) {
									strMinute += "0";
								}
								strMinute += minute;

								lblTime.setText(hour + ":" + strMinute);
							}

						}, hour, minute, true);

				// Only the dialog title depends on the reminder type; the chosen time goes to the
				// same label either way.
				if (ReminderActivity.this.radioType.getCheckedRadioButtonId() == R.id.typeSpecific)
					dlg.setTitle(context.getText(R.string.select_specific_time));
				else
					dlg.setTitle(context
							.getText(R.string.select_before_departure_time));

				dlg.show();
			}
		};
		// The time row gets the picker listener through the layoutTimeBefore field, which is
		// reassigned further down to the offset row.
		layoutTimeBefore = (LinearLayout) findViewById(R.id.layoutTime);
		layoutTimeBefore.setOnClickListener(timeClickListener);

		this.lblTime = (TextView) findViewById(R.id.lblTimeValue);

		// Opens a small dialog for the offset in minutes. Minus stops at 1, plus has no upper
		// bound, and OK raises anything below 1 (blank text parses as 0) to 1 before writing the
		// label.
		View.OnClickListener timeBeforeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View minutesBeforeView = layoutInflater
						.inflate(R.layout.reminder_activity_time_before, null);

				final Button btnMinus = (Button) minutesBeforeView
						.findViewById(R.id.btnMinus);
				final Button btnPlus = (Button) minutesBeforeView
						.findViewById(R.id.btnPlus);
				final EditText txtValue = (EditText) minutesBeforeView
						.findViewById(R.id.txtMinutesBefore);

				String strValue = ReminderActivity.this.lblTimeBefore.getText()
						.toString();

				// Sanity
				strValue = strValue.split(" ")[0];
				// Only the text before the first space is put in the field; anything after it is
				// dropped.
				txtValue.setText(strValue);

				btnMinus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int nValue = parseIntOrZero(txtValue.getText().toString()
								.split(" ")[0]);

						// Bigger than 1?
						if (nValue > 1)
							nValue--;

						txtValue.setText("" + nValue);
					}
				});

				btnPlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int nValue = parseIntOrZero(txtValue.getText().toString()
								.split(" ")[0]);
						txtValue.setText("" + (nValue + 1));
					}
				});

				// Cancel leaves the label untouched; only OK copies the edited value back.
				new AlertDialog.Builder(
						ReminderActivity.this.context).setTitle(
						ReminderActivity.this.context
								.getText(R.string.be_reminded))
						.setMessage(
								ReminderActivity.this.context
										.getText(R.string.how_long_before_departure))
						.setView(minutesBeforeView)

						.setPositiveButton(
								ReminderActivity.this.context
										.getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										int nValue = parseIntOrZero(txtValue
												.getText().toString()
												.split(" ")[0]);

										// At least 1
										if (nValue < 1)
											nValue = 1;

										ReminderActivity.this.lblTimeBefore
												.setText("" + nValue);
									}
								})

						.setNegativeButton(
								ReminderActivity.this.context
										.getText(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Do nothing!
									}
								}).show();
			}
		};
		// The offset row starts hidden until the before-departure option is selected.
		layoutTimeBefore = (LinearLayout) findViewById(R.id.layoutTimeBefore);
		layoutTimeBefore.setVisibility(View.GONE);
		layoutTimeBefore.setOnClickListener(timeBeforeClickListener);

		this.lblTimeBefore = (TextView) findViewById(R.id.lblTimeBeforeValue);

		this.chkMonday = (CheckBox) findViewById(R.id.chk_monday);
		this.chkTuesday = (CheckBox) findViewById(R.id.chk_tuesday);
		this.chkWednesday = (CheckBox) findViewById(R.id.chk_wednesday);
		this.chkThursday = (CheckBox) findViewById(R.id.chk_thursday);
		this.chkFriday = (CheckBox) findViewById(R.id.chk_friday);
		this.chkSaturday = (CheckBox) findViewById(R.id.chk_saturday);
		this.chkSunday = (CheckBox) findViewById(R.id.chk_sunday);

		this.chkVibration = (CheckBox) findViewById(R.id.chkVibrate);
		this.chkSound = (CheckBox) findViewById(R.id.chkSound);

		this.chkEnable = (CheckBox) findViewById(R.id.chkEnable);

		this.btnCancel = this.findViewById(R.id.btn_cancel);
		// Create mode shows Cancel and hides Delete, and edit mode does the opposite, so Delete's
		// handler can rely on mReminder being set.
		this.btnCancel.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.btnDelete = this.findViewById(R.id.btn_delete);
		this.btnDelete.setBackgroundResource(ThemeManager.getDiscardIcon());
		this.btnDelete.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		this.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

						// We delete
						case DialogInterface.BUTTON_POSITIVE:
							// The alarm is cancelled before the row is deleted, while the reminder
							// object still holds its id and settings.
							mReminder.cancelAlarm(context, false);

							BookmarkDbHelper dbHelper = new BookmarkDbHelper(
									context);
							dbHelper.deleteReminder(mReminder.getReminderId());

							// The deleted id is returned under KEY_REMINDER_ACTIVITY_ID_TO_DELETE
							// so the list screen can drop that row.
							Intent returnIntent = new Intent();
							returnIntent
									.putExtra(
											KEY_REMINDER_ACTIVITY_ID_TO_DELETE,
											mReminder.getReminderId());

							setResult(RESULT_OK, returnIntent);

							AnalyticsLogger.logEventForContext(context, "ui_action", "reminder", "reminder_deleted", null);

							finish();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getText(R.string.btn_delete));
				builder.setMessage(context.getText(R.string.are_you_sure))
				.setPositiveButton(context.getText(R.string.btn_yes), listener)
				.setNegativeButton(context.getText(R.string.btn_no), listener)
				.show();

			}
		});

		this.btnSave = (Button) findViewById(R.id.btn_save);
		this.btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A blank or whitespace-only name blocks the save and keeps the screen open.
				if (txtName.getText().toString().trim().length() == 0) {
					Toast.makeText(context,
							context.getText(R.string.please_choose_name),
							Toast.LENGTH_SHORT).show();

				} else {

					// Each save builds a new Reminder from the form, so only the fields set here
					// are written; in edit mode it takes over the old reminder's id.
					Reminder tempReminder = new Reminder(mBookmark.getId());

					tempReminder.setTitle(txtName.getText().toString());

					tempReminder.setTime(lblTime.getText().toString());

					tempReminder.setWeekDays(getDaysMask());

					if (radioType.getCheckedRadioButtonId() == R.id.typeSpecific) {
						tempReminder
								.setTimingMode(TimingMode.ON_SPECIFIC_TIME);
						tempReminder.setOffsetMinutes(0);
					} else {
						tempReminder
								.setTimingMode(TimingMode.BEFORE_DEPARTURE);
						// Parses the offset label directly; the offset dialog only ever writes
						// values of 1 or more.
						tempReminder.setOffsetMinutes(Integer
								.parseInt(lblTimeBefore.getText().toString()));
					}

					// The alert flags are summed, vibrate plus sound when both boxes are checked,
					// then mapped back through AlertMode.fromValue; with neither box checked the
					// value is 0.
					short nValueAlert = 0;

					if (chkVibration.isChecked())
						nValueAlert += AlertMode.VIBRATE.getValue();

					if (chkSound.isChecked())
						nValueAlert += (AlertMode.SOUND.getValue());

					tempReminder.setAlertMode(AlertMode.fromValue(nValueAlert));

					tempReminder.setEnabled(chkEnable.isChecked());

					BookmarkDbHelper dbHelper = new BookmarkDbHelper(context);
					if (mReminder != null) {
						// The old reminder's alarm is cancelled before its row is overwritten; a
						// new alarm is scheduled below only if the edited reminder is enabled.
						mReminder.cancelAlarm(context, false);
						tempReminder.setReminderId(mReminder.getReminderId());
						dbHelper.updateReminder(tempReminder, null);

					} else {
						dbHelper.insertReminder(tempReminder, null);
					}

					if (tempReminder.isEnabled())
						tempReminder.scheduleAlarm(context, true);

					// Returns the saved reminder's id under KEY_REMINDER_ACTIVITY_ID_TO_EDIT so
					// the calling list can refresh that row.
					Intent returnIntent = new Intent();
					returnIntent.putExtra(KEY_REMINDER_ACTIVITY_ID_TO_EDIT,
							tempReminder.getReminderId());

					setResult(RESULT_OK, returnIntent);

					// mReminder still holds the original here, so a null value means this save
					// created the reminder.
					AnalyticsLogger.logEventForContext(context, "ui_action", "reminder", mReminder == null ? "reminder_created" : "reminder_edited", null);

					Toast
							.makeText(
									context,
									context.getText(R.string.reminderWarningStaminaModeToast),
									Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	// ===========================================================
	// Constants
	// ===========================================================

	public final static String KEY_REMINDER_ACTIVITY_ID = "ReminderActivity.KEY_REMINDER_ACTIVITY_ID";

	/**
	 * Extra key for the bookmark id, used when no reminder id is given.
	 */
	final public static String KEY_REMINDER_ACTIVITY_BOOKMARK_ID = "ReminderActivity.KEY_REMINDER_ACTIVITY_BOOKMARK_ID";

	/**
	 * Result extra key for the id of a reminder this screen deleted.
	 */
	final public static String KEY_REMINDER_ACTIVITY_ID_TO_DELETE = "ReminderActivity.KEY_REMINDER_ACTIVITY_ID_TO_DELETE";

	/**
	 * Result extra key for the id of the reminder this screen saved.
	 */
	final public static String KEY_REMINDER_ACTIVITY_ID_TO_EDIT = "ReminderActivity.KEY_REMINDER_ACTIVITY_ID_TO_EDIT";
}
