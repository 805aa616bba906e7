package app.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.quanora.faststras.R;
import com.quanora.faststras.Reminder.ReminderAlarmReceiver;

import app.bookmarks.BookmarkDbHelper;
import app.schedule.ui.ShowcaseHelper;

import java.util.Calendar;
import java.util.List;

/**
 * Stores information about alarm properties such as execution time and advance 
 * time (offset), repeat days, etc. in addition to some methods to manipulate 
 * alarms (e.g. schedule an alarm, cancel an alarm)
 *
 */
public class Reminder {
	
	/**
	 * These int values are the stored form. fromValue maps any other value to null instead of
	 * throwing.
	 */
	public enum TimingMode {
		ON_SPECIFIC_TIME(0), 
		BEFORE_DEPARTURE(1);
		
		private final int value;
		
		private TimingMode(int value) {
			this.value = value;
		}
		
		public static TimingMode fromValue(int value) {
			switch(value) {
			case 0: return ON_SPECIFIC_TIME;
			case 1: return BEFORE_DEPARTURE;
			}
			
			return null;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Same scheme as TimingMode: values 0 to 3, anything else maps to null.
	 */
	public enum AlertMode {
		SILENT(0),
		VIBRATE(1),
		SOUND(2),
		VIBRATESOUND(3);

		private final int value;
		
		private AlertMode(int value) {
			this.value = value;
		}
		
		public static AlertMode fromValue(int value) {
			switch(value) {
			case 0: return SILENT;
			case 1: return VIBRATE;
			case 2: return SOUND;
			case 3: return VIBRATESOUND;
			}
			
			return null;
		}
		
		public int getValue() {
			return value;
		}
	}
	private int reminderId;
	/**
	 * Bit mask with the bit for each Calendar.DAY_OF_WEEK value: Sunday (1) is 2, Monday 4,
	 * Saturday 128. 0 means a one-off reminder.
	 */
	private Short weekDays; 
	private Uri soundUri;
	private int offsetMinutes;
	private TimingMode timingMode;
	private AlertMode alertMode;
	/**
	 * time is "hh:mm"; parseHour and parseMinute split it on ':'.
	 */
	private String time, title;
	private Calendar startDate,endDate;
	private final int scheduleId;
	private boolean enabled;

	public Reminder(int scheduleId) {
		this.scheduleId = scheduleId;
	}
	
	/**
	 * A null start or end date leaves that field null.
	 */
	public Reminder(int reminderId, int scheduleId, String title, String time, short weekDays, Long startDate, 
			Long endDate, int offsetMinutes, TimingMode timingMode, AlertMode alertMode, Uri soundUri,
			boolean enabled) {
		
		this.reminderId = reminderId;
		this.scheduleId = scheduleId;
		this.title = title;
		this.time = time;
		this.weekDays =weekDays;
		
		if(startDate!=null) {
			this.startDate = Calendar.getInstance();
			this.startDate.setTimeInMillis(startDate);
		}
		if(endDate!=null) {
			this.endDate = Calendar.getInstance();
			this.endDate.setTimeInMillis(endDate);
		}
		
		this.offsetMinutes = offsetMinutes;
		this.timingMode = timingMode;
		this.alertMode = alertMode;
		this.soundUri = soundUri;
		this.enabled = enabled;
	}
	
	/**
	 * Reschedules all enabled alarms
	 * @return the number of alarms rescheduled
	 */
	public static int rescheduleAll(Context context) {
		// Each enabled reminder is armed for its next run from now. Disabled ones are neither
		// armed nor counted.
		BookmarkDbHelper dbHelper = new BookmarkDbHelper(context);
		List<Reminder> reminders = dbHelper.getAllReminders(null);
		
		Reminder reminder;
		int nReminders = 0;
		
		for(int i=0; i< reminders.size(); i++) {
			reminder = reminders.get(i);
			
			if(reminder.isEnabled()) {
				reminder.scheduleAlarm(context, false);
				nReminders ++;
			}
		}
		
		return nReminders;
	}
	
	 /**
	  * Cancel reminders for the specified bookmark id
	  * @param context
	  * @param bookmarkId the bookmark id
	  * @return the number of enabled reminders cancelled for the specified bookmark id
	  */
	 public static int cancelAlarmsFor(Context context, int bookmarkId) {
		 BookmarkDbHelper dbHelper = new BookmarkDbHelper(context);
		 List<Reminder> reminders = dbHelper.getRemindersForBookmark(bookmarkId, false, null);
		 
		 Reminder reminder;
		 int nReminders = 0;
		 for(int i=0; i<reminders.size(); i++) {
			 reminder = reminders.get(i);
			 
			 if(reminder.isEnabled()) {
				 reminder.cancelAlarm(context, false);
				 nReminders++;
			 }
		 }
		 
		 return nReminders;
	 }
	 
	/**
	 * True when time is within the next 20 minutes (1,200,000 ms). Past times give false.
	 * Otherwise it moves the passed calendar 20 minutes earlier, which changes the caller's alarm
	 * time.
	 */
	private boolean isDueSoon(Calendar time) {
		Calendar calendar = Calendar.getInstance();
			
		long m = time.getTimeInMillis() - calendar.getTimeInMillis();
		
		if(m < 0) return false;
		else if (m < 1200000) return true;
		else {
			time.add(Calendar.MINUTE, -20); //Replace time value with 20 offset minutes earlier
			return false;
		}
	}
	
	/**
	 * Determines the next DAY OF WEEK
	 * @param day
	 * @return day of the week
	 */
	private static int nextDayOfWeek(int day) {
		// Wraps Saturday to Sunday: (7+1)%8 is 0, which is bumped to 1. Monday (2) gives 3.
		int nextDay = (day+1)%(Calendar.SATURDAY+1); 
		return nextDay==0 ? ++nextDay : nextDay;
	}
	
	/**
	 * Finds the next day available
	 * 
	 * @return offset in days to the next day, 1 if repeat day is not enabled, -1 
	 * in case of an error
	 */
	private int findNextDayOffset() {
		// Counts from tomorrow: 1 is tomorrow, 7 the same weekday next week. This is how a mask
		// holding only today is found.
		int nDaysToRun = 1;
		
		short weekDays = getWeekDays();
		
		int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int runDay = nextDayOfWeek(currentDayOfWeek); //We don't want to process today..
		
		// This is not a repeating reminder, next running day must be tomorrow.
		if(weekDays==0){ 
			nDaysToRun = 1;
		} else {
			for(; nDaysToRun <= 7; nDaysToRun++, runDay = nextDayOfWeek(runDay)) {
				if(isDayEnabled(runDay, weekDays)) break;
			}
			// Reached only when no bit for days 1 to 7 is set in a non-zero mask.
			if(nDaysToRun > 7) return -1;
		}
		
		return nDaysToRun;
	}

	/**
	 * Get the hours part from the time property
	 *
	 * @return hours given the time property in the format hh:mm
	 */
	private int parseHour() {
		return Integer.parseInt(time.split(":")[0]);
	}

	/**
	 * Get the minutes part from the time property
	 *
	 * @return minutes given the time property, ignoring hours
	 */
	private int parseMinute() {
		// A time without ':' throws ArrayIndexOutOfBoundsException here.
		return Integer.parseInt(time.split(":")[1]);
	}

	/**
	 * Moves the given calendar to the next day the reminder runs on.
	 * @return the given calendar
	 */
	private Calendar advanceToRunDay(Calendar time, boolean tomorrow, boolean retry) {
		if(isRepeating()) {
			boolean todayRunning = false;
			// Today counts only on the first pass from today. The tomorrow and retry passes look
			// from tomorrow on.
			if(!retry && !tomorrow) todayRunning = isTodayEnabled();
			
			if(retry || !todayRunning) {
				int nDaysToRun = findNextDayOffset();
				
				if(tomorrow) --nDaysToRun; // The calendar already points to tomorrow
				
				if(nDaysToRun == -1) {
					Log.e("Reminder.getNextRunDate", "GET NEXT RUNNING DAY ERROR");
				}
				else time.add(Calendar.DATE, nDaysToRun);
			}
		} else {
			// A one-off reminder moves to tomorrow only on the retry pass.
			if(retry) time.add(Calendar.DATE, 1);
		}
		
		return time;
	}
	
	/**
	 * Check whether the day is enabled or not for the specified day property
	 *
	 * @param day the day of the week
	 * @param days
	 * @return true if the day is repeated
	 */
	public static boolean isDayEnabled(int day, int days) {
		// Monday (2) tests bit value 4, so a mask of 6 enables Sunday and Monday.
		int w = (int) Math.pow(2, day);
		return (days & w) == w;
	}
	
	/**
	 * Gets the Date field for time property
	 * @param tomorrow time should use tomorrow's date instead of today's
	 * @return a calendar object with date set to the time field with or without an
	 *         offset of 1 day
	 */
	private Calendar buildTargetCalendar(boolean tomorrow) {
		// Today's date with the given hour and minute. Milliseconds keep the current value.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, parseHour());
		calendar.set(Calendar.MINUTE, parseMinute());
		calendar.set(Calendar.SECOND, 0);

		// 08:30 with offset 10 gives 08:20. 00:05 with offset 10 gives 23:55 on the previous day.
		if(getTimingMode() == TimingMode.BEFORE_DEPARTURE)
			calendar.add(Calendar.MINUTE, -(getOffsetMinutes()));

		if(tomorrow) calendar.add(Calendar.DATE, 1);
		return calendar;
	}
	
	/**
	 * Compute the next run date for the reminder
	 * @param tomorrow if true then the first next run date from tomorrow will be calculated,
	 *                 otherwise the next run date will be calculated first from today and if this
	 *                 fails then next the will be calculated for tomorrow. 
	 * @return the next run date for the reminder, null if it is disabled
	 */
	private Calendar computeNextRunDate(boolean tomorrow) {
		// Callers treat null as "fire now".
		if(isEnabled() == false) return null;
		
		Calendar curr = Calendar.getInstance();
		Calendar time = buildTargetCalendar(tomorrow);
		time = advanceToRunDay(time, tomorrow, false);
		
		//Determines if reminder has passed for the current day
        if(curr.compareTo(time) > 0) {
			// A target that has already passed still fires now if it was less than offsetMinutes
			// ago. Target 08:20, offset 10, now 08:25: 08:15 is before 08:20, so now is returned.
			// At 08:40 it moves to the next run day instead.
			Calendar offsetInterval = Calendar.getInstance();
			offsetInterval.add(Calendar.MINUTE, -(getOffsetMinutes()));
			
			return offsetInterval.compareTo(time) < 0 ? curr : advanceToRunDay(time, tomorrow, true);
		}
		
		return time;
	}
	
	/**
	 * Check for enabled day of week for the reminder
	 * @return true if the day of the week of today is enabled false otherwise
	 */
	private boolean isTodayEnabled() {
		short days = getWeekDays();
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

		return isDayEnabled(day, days);
	}
	
	/**
	 * Today's date. Seconds and milliseconds keep the current values.
	 */
	public Calendar getTimeOfDay() {
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Calendar.HOUR_OF_DAY, parseHour());
		calendar.set(Calendar.MINUTE, parseMinute());
		
		return calendar ;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setOffsetMinutes(int offsetMinutes) {
		this.offsetMinutes = offsetMinutes;
	}
	
	public void setWeekDays(Short weekdays) {
		this.weekDays = weekdays;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public void setTimingMode(TimingMode timingMode) {
		this.timingMode = timingMode;
	}
	
	public void setAlertMode(AlertMode alertMode) {
		this.alertMode = alertMode;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getOffsetMinutes() {
		return offsetMinutes;
	}
	
	public Calendar getStartDate() {
		return startDate;
	}
	
	public Calendar getEndDate() {
		return endDate;
	}
	public Short getWeekDays() {
		return weekDays;
	}
	
	public String getTime() {
		return time;
	}
	
	public TimingMode getTimingMode() {
		return timingMode;
	}
	
	public AlertMode getAlertMode() {
		return alertMode;
	}
	
	public int getScheduleId() {
		return scheduleId;
	}
	
	public int getReminderId() {
		return reminderId;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isRepeating() {
		return weekDays != 0;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setReminderId(int reminderId) {
		this.reminderId = reminderId;
	}

	/**
	 * Arms alarm supposed to trigger this reminder.
	 * @param context
	 * @param toast if toast is set to true then the user will be told the alarm was turned on
	 */
	public void scheduleAlarm(Context context, boolean toast) {
		// First attempt, next run counted from today, offset applied.
		scheduleAlarmDetailed(context, toast, false, null, 1, false);
	}
	
	/**
	 * Arms alarm supposed to trigger this reminder. If tomorrow set to true, the alarm will be armed for tomorrow
	 * @param context
	 * @param toast if toast is set to true then the user will be told the alarm was turned on
	 */
	public void scheduleAlarmFlagged(Context context, boolean toast, boolean tomorrow) {
		scheduleAlarmDetailed(context, toast, tomorrow, null, 1, false);
	}
	
	/**
	 * Schedule alarm supposed to trigger this reminder.
	 * @param context
	 * @param toast		if true then the user will be showed a toast
	 * @param tomorrow	if true then the alarm will be armed for tomorrow
	 * @param alarCal	if not null then alarCal will be used as the time at which the alarm
	 * 					will be armed. In this case tomorrow will not be considered
	 * @param nAttempt	the current attempt number
	 * @param bypassWarnEarly if true the offset is not subtracted from alarCal
	 */
	public void scheduleAlarmDetailed(Context context, boolean toast, boolean tomorrow,
                                      Calendar alarCal, int nAttempt, boolean bypassWarnEarly) {
		// Prevent scheduling when toggle switch has been turned off
		if(!isEnabled()) return;

		// ignoreOffset means the alarm is armed for the current instant. finalAlarm is passed on
		// to the receiver.
		boolean ignoreOffset;
		boolean finalAlarm;
		
		if(alarCal == null) {
			alarCal = computeNextRunDate(tomorrow);
			if(alarCal == null) {
				alarCal = Calendar.getInstance();
				ignoreOffset = true;
			} else {
				ignoreOffset = false;
			}
	
			ShowcaseHelper.trackEvent(context, "next run date: " + alarCal.getTime().toString(), 0);
			
			// Within 20 minutes the alarm fires now. Otherwise isDueSoon has already moved alarCal
			// 20 minutes earlier.
			if(getTimingMode() == TimingMode.BEFORE_DEPARTURE) {
				ignoreOffset = isDueSoon(alarCal);
			}
			finalAlarm = false;
		} else { //If the time and date properties are not null then use them instead of the real reminder date
			Calendar tmpCal = Calendar.getInstance();
			// An explicit time already in the past schedules nothing.
			if(alarCal.getTimeInMillis() - tmpCal.getTimeInMillis() < 0) return;
			if (!bypassWarnEarly) {
				// Subtracts in place, changing the caller's Calendar. Departure 09:00, offset 10,
				// now 08:30: the time becomes 08:50, 20 minutes away, so the alarm rings at 08:45
				// and is not final. At now 08:47 only 3 minutes remain, so it rings at 08:50 as
				// the final alarm.
				alarCal.add(Calendar.MINUTE, -(getOffsetMinutes()));
				long m = alarCal.getTimeInMillis() - tmpCal.getTimeInMillis();
				if (m < 0) {
					ShowcaseHelper.trackEvent(context, "Pas assez de temps pour \u00eatre en avance :( mais GO ! ", 1);
					alarCal = tmpCal;
					ignoreOffset = true;
					finalAlarm = true;
				} else if (m >= 5*60*1000) { // More than 5 minutes left: ring 5 minutes earlier
					alarCal.add(Calendar.MINUTE, -5);
					ignoreOffset = false;
					finalAlarm = false;
				} else {
					ignoreOffset = false;
					finalAlarm = true;
				}
			} else {
				ignoreOffset = false;
				finalAlarm = false;
			}
		}
		
		// Construct the Intent that points to the ReminderAlarmReceiver class when the time triggers
		Intent intent = new Intent(context, ReminderAlarmReceiver.class);
		// The keys are literal strings and must match what the receiver reads. The attempt count
		// is passed on incremented.
		intent.putExtra("ReminderAlarmReceiver.KEY_REMINDER_ID", getReminderId()); // Add reminder id in the name extra
		intent.putExtra("ReminderAlarmReceiver.KEY_N_ATTEMPT", nAttempt+1);
		intent.putExtra("ReminderAlarmReceiver.KEY_FINAL_ALARM", finalAlarm);
		
		// The action and the request code both carry the reminder id, giving one PendingIntent per
		// reminder. cancelAlarm rebuilds the same pair to match it.
		intent.setAction("reminder." + getReminderId());
		
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this reminder, so
		// rescheduling overrides the previous alarm.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, getReminderId(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT | 2);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		
		long t;
		// Fire-now cases and times already past are armed at the current instant.
		if (ignoreOffset || alarCal.compareTo(Calendar.getInstance()) < 0) {
			t = System.currentTimeMillis();
		} else {
			t = alarCal.getTimeInMillis();
		}
        alarmManager.set(AlarmManager.RTC_WAKEUP, 100+t, pIntent);
        
        if(toast) Toast.makeText(context, context.getString(R.string.alarm_turned_on, getTitle()), Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Cancel the reminder alarm
	 * @param context
	 * @param toast if toast is set to true then the user will be told the alarm was turned off
	 */
	public void cancelAlarm(Context context, boolean toast) {
		Intent intent = new Intent(context, ReminderAlarmReceiver.class);
		intent.setAction("reminder." + getReminderId());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getReminderId(), 
				intent, 2);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Cancels both the PendingIntent and the alarm. It matches only because the action and
		// request code equal those used when scheduling.
		pendingIntent.cancel();
		alarmManager.cancel(pendingIntent);
		if(toast) Toast.makeText(context, context.getString(R.string.alarm_turned_off, getTitle()), Toast.LENGTH_SHORT).show();
    }
	
	public Uri getSoundUri() {
		return soundUri;
	}
}
