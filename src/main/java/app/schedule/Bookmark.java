/*
 * Holds one saved stop together with its latest departures. The constructors split the ';'-joined
 * direction strings into lists, and toPrefString and fromPrefString turn the stored fields into
 * JSON and back. Departures arrive through updateArrivals, either from the screens or from
 * downloadSchedule on a worker thread, and downloadSchedule also sets updated to false when a
 * fetch fails. needsRefresh, buildSchedulesView and getDepartureScheduleAt then read routeGroups,
 * loaded, updated and lastUpdate. The hidden and selected direction lists are handed out live, so
 * callers change them in place.
 */
package app.schedule;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanora.faststras.R;

import adapters.ScheduleAdapter;
import app.errors.ArrivalException;
import arrivals.ArrivalsFetcher;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * A bookmarked stop: what is stored of it (name, code, type, number of departures, rank, hidden
 * and chosen directions, widget settings) and its last fetched departures.
 */
public class Bookmark {

	/** Separates the direction labels in their stored form. */
	private static final String DIRECTION_SEPARATOR = ";";

	/** Fetched data younger than this is shown again without a new fetch. */
	private static final long FRESH_MILLIS = 30 * 1000;

	/**
	 * Starts at -1 from the constructors that take no id; setId sets it later.
	 */
	private int id;
	private String stationName;
	private String stationCode;
	/** 0 tram and bus, 1 tram, 2 bus */
	private int stopType;
	private int nbDepartures;
	private int rank;
	/**
	 * Labels left out of the departure views. getDepartureScheduleAt skips them, and the widget
	 * also skips them when no direction is selected.
	 */
	private final ArrayList<String> hiddenDirections;
	/**
	 * Explicitly chosen labels. selectRouteDirection keeps them free of duplicates, and a
	 * non-empty list makes the widget show only these.
	 */
	private final ArrayList<String> selectedDirections;
	private final boolean widgetMode;
	private final boolean mergeDirections;
	private final String customTitle;
	/**
	 * Set by save and cleared by resetModified; within this class only isModified reads it.
	 */
	private boolean modified;

	/**
	 * Departures keyed by route and kept sorted by the TreeMap; setRouteGroups replaces the whole
	 * map rather than merging into it.
	 */
	private TreeMap<String, RouteGroup> routeGroups = new TreeMap<String, RouteGroup>();
	/**
	 * True after a successful fetch; reset clears it, so needsRefresh then asks for a new fetch.
	 */
	private boolean loaded;
	/**
	 * Starts true, so a bookmark that has never fetched shows the no-departures text in
	 * buildSchedulesView; false marks a failed fetch.
	 */
	private boolean updated = true;
	/**
	 * Time of the last successful fetch. It is null until one happens, which makes needsRefresh
	 * true and getLastUpdateDateTime return empty text.
	 */
	private Calendar lastUpdate;
	/** The text of the last failed fetch. */
	private String errorMessage;
	private final ArrayList<String> stops = new ArrayList<String>();

	/** The direction check boxes of the open dialog, by direction label. */
	public final HashMap<String, CheckBox> directionCheckBoxes = new HashMap<String, CheckBox>();

	/**
	 * A null or empty direction string gives an empty list, and a null custom title is stored as
	 * empty.
	 */
	public Bookmark(int id, String stationName, String stationCode, int stopType, int nbDepartures, int rank,
			String unchosenDirections, String chosenDirections, boolean widgetMode, boolean mergeDirections,
			String customTitle) {
		this.id = id;
		this.stationName = stationName;
		this.stationCode = stationCode;
		this.stopType = stopType;
		this.nbDepartures = nbDepartures;
		this.rank = rank;
		this.hiddenDirections = splitDirections(unchosenDirections);
		this.selectedDirections = splitDirections(chosenDirections);
		this.widgetMode = widgetMode;
		this.mergeDirections = mergeDirections;
		this.customTitle = customTitle == null ? "" : customTitle;
	}

	public Bookmark(String stationName, String stationCode, int stopType, int nbDepartures, int rank,
			String unchosenDirections, String chosenDirections, boolean widgetMode, boolean mergeDirections,
			String customTitle) {
		this(-1, stationName, stationCode, stopType, nbDepartures, rank, unchosenDirections, chosenDirections,
				widgetMode, mergeDirections, customTitle);
	}

	/**
	 * A new bookmark: its rank is unset (-1), so it is stored last.
	 */
	public Bookmark(String stationName, String stationCode, int stopType, int nbDepartures) {
		this(stationName, stationCode, stopType, nbDepartures, -1, "", "", false, false, "");
	}

	/**
	 * Splits on ';' and drops empty pieces, so "A;;B" gives [A, B]. A label containing ';' would
	 * come back split in two.
	 */
	private static ArrayList<String> splitDirections(String directions) {
		ArrayList<String> list = new ArrayList<String>();
		if (directions != null) {
			for (String label : directions.split(DIRECTION_SEPARATOR)) {
				if (label.length() > 0)
					list.add(label);
			}
		}
		return list;
	}

	/**
	 * The widget configure screen's stored form; fromPrefString reads it back.
	 */
	public String toPrefString() {
		// The checked JSONException is wrapped in an unchecked IllegalStateException, so callers
		// need no try block.
		try {
			JSONObject json = new JSONObject();
			json.put("stationName", stationName);
			json.put("stationCode", stationCode);
			json.put("stopType", stopType);
			json.put("nbDepartures", nbDepartures);
			json.put("rank", rank);
			json.put("unchosenDirections", getUnchosenDirections());
			json.put("chosenDirections", getChosenDirections());
			json.put("widgetMode", widgetMode);
			json.put("mergeDirections", mergeDirections);
			json.put("customTitle", customTitle);
			return json.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the bookmark, or null when the string is not one that toPrefString wrote
	 */
	public static Bookmark fromPrefString(String prefString) {
		// Every key must be present with the right type, or the whole read fails and null is
		// returned. The id is not part of the string, so the rebuilt bookmark has id -1.
		try {
			JSONObject json = new JSONObject(prefString);
			return new Bookmark(json.getString("stationName"), json.getString("stationCode"),
					json.getInt("stopType"), json.getInt("nbDepartures"), json.getInt("rank"),
					json.getString("unchosenDirections"), json.getString("chosenDirections"),
					json.getBoolean("widgetMode"), json.getBoolean("mergeDirections"),
					json.getString("customTitle"));
		} catch (Exception e) {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationCode() {
		return stationCode;
	}

	public void setStationCode(String stationCode) {
		this.stationCode = stationCode;
	}

	public int getStopType() {
		return stopType;
	}

	public void setStopType(int stopType) {
		this.stopType = stopType;
	}

	public int getNbDepartures() {
		return nbDepartures;
	}

	public void setNbDepartures(int nbDepartures) {
		this.nbDepartures = nbDepartures;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public boolean isWidgetMode() {
		return widgetMode;
	}

	public boolean isMergeDirections() {
		return mergeDirections;
	}

	/** Never null; empty when the bookmark has no custom title. */
	public String getCustomTitle() {
		return customTitle;
	}

	public List<String> getHiddenDirections() {
		return hiddenDirections;
	}

	/**
	 * Adds without a duplicate check, unlike selectRouteDirection, so a label can end up in the
	 * stored form twice.
	 */
	public void hideRouteDirection(String label) {
		hiddenDirections.add(label);
	}

	/**
	 * Replaces the hidden directions with the labels of the stored form; "" shows them all.
	 */
	public void setRouteDirection(String directions) {
		hiddenDirections.clear();
		hiddenDirections.addAll(splitDirections(directions));
	}

	public List<String> getSelectedDirections() {
		return selectedDirections;
	}

	public void selectRouteDirection(String label) {
		if (!selectedDirections.contains(label))
			selectedDirections.add(label);
	}

	public void clearSelectedRouteDirections() {
		selectedDirections.clear();
	}

	/** The hidden directions in their stored form. */
	public String getUnchosenDirections() {
		// Joined with ';', the form that splitDirections and the constructors read back.
		return TextUtils.join(DIRECTION_SEPARATOR, hiddenDirections);
	}

	/** The selected directions in their stored form. */
	public String getChosenDirections() {
		return TextUtils.join(DIRECTION_SEPARATOR, selectedDirections);
	}

	/** Marks the bookmark to be written when the edit mode ends. */
	public void save() {
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	public void resetModified() {
		modified = false;
	}

	public List<String> getStops() {
		return stops;
	}

	public void addStop(String stop) {
		stops.add(stop);
	}

	// ===========================================================
	// Fetched departures
	// ===========================================================

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isUpToDate() {
		return updated;
	}

	public TreeMap<String, RouteGroup> getRouteGroups() {
		return routeGroups;
	}

	public void setRouteGroups(TreeMap<String, RouteGroup> routeGroups, Context context) {
		this.routeGroups = routeGroups;
	}

	/**
	 * A successful fetch: the departures are up to date as of now.
	 */
	public void updateArrivals(Context context, TreeMap<String, RouteGroup> routeGroups, boolean hasData) {
		setRouteGroups(routeGroups, context);
		loaded = true;
		updated = true;
		// The moment from which needsRefresh measures freshness, and the time that
		// getLastUpdateDateTime shows.
		lastUpdate = Calendar.getInstance();
	}

	public boolean hasSchedules() {
		return routeGroups.size() > 0;
	}

	/**
	 * False only right after a successful fetch, whose departures can be shown again as they are.
	 */
	public boolean needsRefresh(Context context) {
		// Example: for a fetch at 12:00:00, a call at 12:00:20 measures 20000 ms, which is not
		// over 30000, so no refresh is due; at 12:00:31 it measures 31000 and a refresh is due.
		return !loaded || !updated || lastUpdate == null
				|| System.currentTimeMillis() - lastUpdate.getTimeInMillis() > FRESH_MILLIS;
	}

	/**
	 * Before a new dialog: its check boxes are built again, and the next request fetches again.
	 * The departures stay for the dialog to show.
	 */
	public void reset() {
		// Only loaded is cleared. routeGroups, updated and lastUpdate stay, so needsRefresh turns
		// true while the old departures remain available to show.
		loaded = false;
		directionCheckBoxes.clear();
	}

	public String getLastUpdateDateTime() {
		if (lastUpdate == null)
			return "";
		// Day first, 24-hour clock with seconds, formatted in the default time zone.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastUpdate.getTime());
	}

	public String getOutdatedMessage() {
		// Reports the time of the last good fetch, or ends with empty text when there has been
		// none.
		return "Horaires non actualis\u00e9s, derni\u00e8re mise \u00e0 jour : " + getLastUpdateDateTime();
	}

	/**
	 * The dialog's content: a route card per line (type 7 departures, 8 to 10 direction check
	 * boxes), or a plain message when there is none. Each direction label is added to stops when
	 * it is not null.
	 */
	public ScrollView buildSchedulesView(Context context, int type, boolean choosingDirections,
			boolean multipleDirections, ArrayList<String> stops) {
		ScrollView scrollView = new ScrollView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layout);

		// Emptied before the rebuild, so check boxes from an earlier dialog do not stay in the
		// map.
		directionCheckBoxes.clear();
		if (!hasSchedules()) {
			TextView message = new TextView(context);
			message.setPadding(20, 20, 20, 20);
			// After a failed fetch the screen has set the error text.
			message.setText(updated ? context.getString(R.string.no_schedules_found) : errorMessage);
			layout.addView(message);
			return scrollView;
		}

		// Each adapter position becomes one card; views are built directly with no view to reuse,
		// so null is passed as convertView.
		ScheduleAdapter adapter = new ScheduleAdapter(context, new int[] { R.layout.schedules_popup_layout_route },
				null, this, type, choosingDirections, multipleDirections);
		for (int i = 0; i < adapter.getCount(); i++) {
			// In type 7, a position whose hasContent is false gets no card.
			if (type == 7 && !adapter.hasContent(i))
				continue;
			layout.addView(adapter.getView(i, null, layout));
		}
		// Keys are appended without clearing the caller's list, so passing the same list twice
		// adds them twice.
		if (stops != null) {
			for (RouteGroup group : routeGroups.values())
				stops.addAll(group.getDirections().keySet());
		}
		return scrollView;
	}

	// ===========================================================
	// Download for the alarms and the widget
	// ===========================================================

	/**
	 * Fetches the departures on the calling thread, a worker of the alarm receiver or the widget
	 * service. Volley hands its answers to the main thread, so this synchronous download asks the
	 * SOAP service. Each failure is added to errors.
	 */
	public void downloadSchedule(Context context, List<ArrivalException> errors) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		try {
			// The current time, joined with ':', is the start time of the request. The fetcher
			// fills trips, and only a true result counts as success.
			if (ArrivalsFetcher.fetchSoapArrivals(context, stationCode, stopType, new TimeOfDay().format(":"),
					nbDepartures, trips)) {
				// Trips are grouped by route before they are stored; hasData is true when at least
				// one trip came back.
				updateArrivals(context, Trip.groupByRoute(trips), trips.size() > 0);
				return;
			}
		} catch (ArrivalException e) {
			errors.add(e);
		}
		// Reached on a false result or an exception. The old departures stay, but isUpToDate turns
		// false, which the widget shows as a warning.
		updated = false;
	}

	/** The fetched departures, or null when nothing came. */
	public TreeMap<String, RouteGroup> getSchedule() {
		return hasSchedules() ? routeGroups : null;
	}

	/** The next departures of the shown direction that leaves first. */
	public DepartureSchedule getDepartureSchedule() {
		return getDepartureScheduleAt(Calendar.getInstance());
	}

	/**
	 * The departures at or after the given time's whole minute of the shown direction that leaves
	 * first then, or null when none leaves then.
	 */
	public DepartureSchedule getDepartureScheduleAt(Calendar time) {
		// Cloned so the caller's Calendar keeps its seconds. Truncating to the minute means a
		// departure at 12:05 still counts when asked at 12:05:40.
		Calendar minute = (Calendar) time.clone();
		minute.set(Calendar.SECOND, 0);
		minute.set(Calendar.MILLISECOND, 0);
		DepartureSchedule first = null;
		for (RouteGroup group : routeGroups.values()) {
			for (Direction direction : group.getDirections().values()) {
				if (hiddenDirections.contains(direction.getLabel()))
					continue;
				// Built from the direction's schedule, then emptied and refilled with only the
				// departures still ahead.
				DepartureSchedule schedule = new DepartureSchedule(direction.getSchedule());
				schedule.clearDepartures();
				for (TimeOfDay departure : direction.getSchedule().getDepartures()) {
					// Departures without a calendar are skipped; one falling exactly on the
					// truncated minute is kept.
					if (departure.getCalendar() != null && !departure.getCalendar().before(minute))
						schedule.addDeparture(departure);
				}
				// The earliest first departure wins. Example: A first at 12:07 and B first at
				// 12:04 keeps B. On a tie, the direction met first stays.
				if (schedule.getDepartures().size() > 0 && (first == null
						|| schedule.getDepartures().get(0).compareTo(first.getDepartures().get(0)) < 0))
					first = schedule;
			}
		}
		return first;
	}
}
