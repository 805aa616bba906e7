package app.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanora.faststras.R;

import app.schedule.ui.TransitUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Trips group by destination<br>
 * e.g. Tram Masaryk
 * 	  - 8:15
 *    - 8:22
 *    - 8:28
 * 
 * Subclass of Trips as it needs some of its parameters to work properly<br>
 * E.g.: vehicle type, line ID, etc.
 */
public class DepartureSchedule extends Trip {
	
	/**
	 * Maximum number of departure times shown on one line of the timetable text
	 */
	private int maxItems = 99;
	
	/** The list of departure times */
	private final ArrayList<TimeOfDay> departures = new ArrayList<TimeOfDay>();
	
	/**
	 * The first trip's time is the first entry. A null note adds an entry without a calendar,
	 * which buildText treats as an empty list when it is the only one.
	 */
	public DepartureSchedule(Trip trip) {
		super(trip.getVehicleType(), trip.getDestination(), trip.getDepartureNote());
		
		departures.add(new TimeOfDay(trip.getDepartureNote()));
	}
	
	/**
	 * The list is new, but each copied time shares its Calendar with the source entry.
	 */
	public DepartureSchedule(DepartureSchedule o) {
		super(o.getVehicleType(), o.getDestination(), o.getDepartureNote());
		
		for(TimeOfDay timeOfDay : o.departures) {
			departures.add(new TimeOfDay(timeOfDay));
		}
	}
	
	/**
	 * Identifies the screen width in pixels
	 * @return the width of the screen in pixels
	 */
	@SuppressLint("NewApi")
	private int getScreenWidth(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
	
		int width;
		// Display.getSize exists only from API 13; older versions fall back to getWidth.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
		}else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		
		return width;
	}
	
	/**
	 * Measures the width of a {@link TextView}
	 * @param textview the {@link TextView} to be measured
	 * @return the full text width
	 */
	private int measureTextWidth(TextView textview, Context context) {
		// The width is capped at the screen width; the height is unconstrained.
		textview.measure(
				View.MeasureSpec.makeMeasureSpec(getScreenWidth(context), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		
		return textview.getMeasuredWidth();
	}

	/**
	 * Creates the timetable string
	 * @param indent text to be inserted to the left of each line of times 
	 * @param destination whether the destination name heads the text
	 * @param nextTime text inserted before the countdown of the first departure
	 * @param spaceBeforeNext text inserted between the countdown and the first departure
	 * @param separator the separator (e.g. a comma ',') between each time
	 * @param highlight whether the first departure is shown in bold
	 * @return the timetable text
	 */
	private String buildText(String indent, Boolean destination, String nextTime, 
			String spaceBeforeNext, String separator, Boolean highlight) {
		
		// Every countdown is computed against this single instant taken at the start.
		int times = 0;
		Calendar calendar = Calendar.getInstance();
		String result="";
		
		if(destination) result += getDestinationName() + "\n";
		
		// If list is empty, return only the destination name
		if (departures.size()==1 && departures.get(0).getCalendar()==null)
			return result;
		
		// The first line holds one time fewer than later lines, 98 then 99 with the default. The
		// limit grows by one only at the first wrap.
		int maxItems = this.maxItems-1;
		
		int line=0, printed = 0;
		result += indent;
		for(Iterator<TimeOfDay> i = departures.iterator(); i.hasNext(); ) {
			TimeOfDay timeOfDay = i.next();
			
			if(times < maxItems) {
				// Only the very first printed time gets the countdown and bold. Later lines begin
				// at the wrap with the departure that did not fit.
				if(times == 0 && line==0) {
					// A departure skipped as due leaves times at 0, so the next departure takes
					// the countdown.
					String countdown = TransitUtils.formatCountdown(timeOfDay, calendar, true);
					
					/* If the first time is due now, and there are other departures,
					 * continue; */
					if(countdown.compareTo("(0'00\")")==0 && departures.size()> 1)continue;
					
					// Single-digit minutes, after the opening bracket: pad to keep the alignment
					if(countdown.indexOf("'") == 2) spaceBeforeNext += "&nbsp;&nbsp;";
					
					// Bold opens before the countdown and closes after the time, so both are bold.
					result += nextTime;
					if(highlight) result += "<b>";
					result += countdown + spaceBeforeNext;
				} else if(times > 0) {
					result += separator;
				}
				result = result + timeOfDay.toString();
				
				if(times == 0 && line==0 && highlight) {
					result += "</b>";
				}
				
				times++;
				printed++;
				continue;
			}

			// Line is full: start a new one, which begins with the current departure
			result += separator;
				
			result += "\n" + indent + timeOfDay.toString();
			if(++line==1) maxItems++;
			times=1;
			printed++;
		}
		
		return result;
	}

	/**
	 * No sorting or duplicate check; times keep insertion order.
	 */
	public void addDeparture(TimeOfDay time) {
		departures.add(time);
	}
	
	/** Empties the departures list. */
	public void clearDepartures() {
		departures.clear();
	}
	
	/**
	 * Returns a list of all departure times
	 * @return the departure times
	 */
	public ArrayList<TimeOfDay> getDepartures() {
		// Returns the live list, so changes to it change this schedule.
		return departures;
	}
	
	/**
	 * Creates a view for the list of next departures
	 * @param context the context used to inflate the view
	 * @param color color of the destination and of the other departures
	 * @param currentTime departures up to this time are skipped
	 * @param infoColor color of the first departure
	 * @return the created view
	 */
	public LinearLayout createItemView(final Context context, int color, Calendar currentTime,
									   final int infoColor) {
		
		// Wraps the caller's Calendar itself rather than a copy of it.
		final TimeOfDay currentTimeOfDay = new TimeOfDay(currentTime);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		final LinearLayout layoutSingle = (LinearLayout) inflater.inflate(
				R.layout.schedules_popup_layout_item_destination_1st_departure_next_departures, null, false);
		
		final View parent = layoutSingle.findViewById(R.id.rl_parent);
		final TextView destTitleTextView = (TextView) layoutSingle.findViewById(R.id.txtTitleDestination);
		final TextView destFirstDepartureTextView = (TextView) layoutSingle.findViewById(R.id.txtTitleFirstDeparture);
		TextView destNextTodaysDepartures = (TextView) layoutSingle.findViewById(R.id.txtOtherDepartures);

		destTitleTextView.setText(getDestinationName());
		destTitleTextView.setTextColor(color);
		
		String depString="", expectedWait = "";
		String separator = ", ";
		boolean first = true;
		
		int i=0;
		// Looks for the first departure strictly after currentTime. i is kept so the next loop
		// resumes after it.
		for(; i < departures.size(); i++) {
			TimeOfDay timeOfDay = departures.get(i);
			
			if(timeOfDay.getCalendar() == null) continue; // Skip departures without a time
				
			if(currentTimeOfDay.compareTo(timeOfDay) < 0) {
				String countdown = TransitUtils.formatCountdown(timeOfDay, currentTime, true);
				
				/* Skip a departure due now when other departures follow */
				if(countdown.compareTo("(0'00\")")==0 && departures.size() > 1) continue;
				expectedWait = " [" + countdown + "] " + timeOfDay.toString();
				// Steps past the chosen departure, since break skips the loop increment.
				++i;
				break;
			}
		}
		
		// No future departure was found, so the first-departure view is hidden and the
		// no-information text is shown.
		if (expectedWait.length() == 0) {
			destFirstDepartureTextView.setVisibility(View.GONE);
			destNextTodaysDepartures.setText(context.getText(R.string.no_next_passes_information_found_single_direction));
			return layoutSingle;
		}

		// We skip the first next departure info since it already shown in a different TextView
		for( ; i<departures.size(); i++) {
			TimeOfDay timeOfDay = departures.get(i);
			if(first) {
				first = false;
			} else depString += separator;

			depString += timeOfDay.toString();
		}
		
		destFirstDepartureTextView.setText(expectedWait);
		destFirstDepartureTextView.setTextColor(infoColor);
		if(depString.length() > 0) {
			destNextTodaysDepartures.setText(depString);
			destNextTodaysDepartures.setTextColor(color);
		}else destNextTodaysDepartures.setVisibility(View.GONE);

		// Ellipsize the destination title when it overlaps the first departure
		destTitleTextView.post(new Runnable() {
			
			@Override
			public void run() {
				// Posted so the widths are read after layout. The first-departure text is measured
				// instead of read.
				int wLeft = measureTextWidth(destFirstDepartureTextView, context);
				int wTitle = destTitleTextView.getWidth();
				int wParent = parent.getWidth();
				
				if(wTitle + wLeft> wParent) { //check if there is enough space
					// Shrinks the title to the remaining space: parent 480 and departure 200 give
					// a title of 280.
					destTitleTextView.setWidth(wParent - wLeft);
					
					/** Required to ellipsize single line TextView */
					destTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					destTitleTextView.setHorizontallyScrolling(true);
				}
			}
		});
		
		return layoutSingle;
	}
	
	@Override
	public String toString() {
		// Two-space indent, destination heading, comma separator, first departure in bold.
		return buildText("  ", true, "", " ", ", ", true);
	}
}
