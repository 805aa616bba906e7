package app.schedule;

import java.util.Calendar;

/**
 * The calendar is null when built from three -1 values or a null string, and then compareTo and
 * the getters throw NullPointerException.
 */
public class TimeOfDay implements Comparable<TimeOfDay> {

	private final Calendar calendar;
	
	public TimeOfDay() {
		// -1 keeps the current instant.
		this(-1);
	}

	/**
	 * Creates a new {@link TimeOfDay} object for today's date and the given
	 * time. If all three values are -1, no calendar is set.
	 * @param hourOfDay set the {@link Calendar#HOUR_OF_DAY} field of Calendar
	 * @param minute set the {@link Calendar#MINUTE} field of Calendar
	 * @param second set the {@link Calendar#SECOND} field of Calendar
	 */
	public TimeOfDay(int hourOfDay, int minute, int second) {
		// Only all three at -1 yields no calendar; a single -1 goes to Calendar.set as it is.
		if ((hourOfDay == -1) && (minute == -1) && (second == -1)) {
			calendar = null;
			return;
		}
		
		calendar = Calendar.getInstance();
		
		// Consider it is next day if time is before 5am (give 5 hours of limit) and current
		// time is after 10am
		if ((hourOfDay >= 0) && (hourOfDay <= 4) && (calendar.get(Calendar.HOUR_OF_DAY) >=10) 
				&& (calendar.get(Calendar.HOUR_OF_DAY) <= 23)  ) {
			calendar.add(Calendar.DATE, 1);
		}
		
		// The date is moved first; milliseconds keep the current instant's value.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
	}

	/**
	 *
	 * @param date time in milliseconds of the {@link #calendar} property.
	 *               If the value is set to -1 the current time is kept.
	 */
	private TimeOfDay(long date) {
		calendar = Calendar.getInstance();
		if(date != -1) calendar.setTimeInMillis(date);
	}
	
	/**
	 * Constructor copier
	 * @param other the time to copy; its calendar instance is shared
	 */
	public TimeOfDay(TimeOfDay other) {
		calendar = other.calendar; //FIXME Deep copy
	}
	
	/**
	 * Parses a time string with format hh:mm:ss
	 * @param time the time string, or null for no time
	 */
	public TimeOfDay(String time) {
		this(time, ":");
	}
	

	/**
	 * Parses a time string split by the given separator, or creates an
	 * empty time if no time string is passed.
	 *
	 * @param time {@link String}-ified time.
	 * @param separator the separator the <b>hh:mm:ss</b> parts are split by
	 */
	private TimeOfDay(String time, String separator) {
		// A null string becomes the all -1 triple, which gives a time without a calendar.
		this(
				time == null ? //hh, mm, ss
						new String[] {"-1", "-1", "-1"} : time
						.split(separator)
		);
	}
	
	/**
	 * Creates a new {@link TimeOfDay} object from a {@link Calendar} object
	 * @param calendar the calendar to use
	 */
	public TimeOfDay(Calendar calendar) {
		this.calendar = calendar;
	}
	
	/**
	 * Needs at least three parts: "10:30" throws ArrayIndexOutOfBoundsException, and non-numeric
	 * parts throw NumberFormatException.
	 */
	private TimeOfDay(String[] t) {
		this(
				Integer.parseInt(t[0]),
				Integer.parseInt(t[1]),
				Integer.parseInt(t[2])
		);
	}


	@Override
	public int compareTo(TimeOfDay another) {
		return calendar.compareTo(another.calendar);
	}
	
	public Calendar getCalendar() {
		return calendar;
	}
	
	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}
	
	/**
	 * Hours and minutes are padded to two digits and seconds are dropped; 9:05 with "h" gives
	 * "09h05".
	 */
	public String format(String separator) {
		String hour = getHour() + "", minute = getMinute() + "";

		if(hour.length() == 1) hour = "0"+hour;
		if(minute.length() == 1) minute = "0"+minute;
		
		return hour + separator + minute;
	}
	
	@Override
	public String toString() {
		return format("h");
	}
}
