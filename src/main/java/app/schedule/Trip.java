package app.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Contains informations on how to board a vehicle.<br>
 * E.g.:
 * A line 22 vehicle to B/F Elsau departs from Tram stop at 9:40.
 */
public class Trip {
	
	/**
	 * Maps raw destination values to display names before trimming.
	 */
	private static final HashMap<String, String> stopAliases;
	static {
		stopAliases = new HashMap<String, String>();
		stopAliases.put("175", "B/F Elsau");
	}

	/**
	 * Transportation means used to make the current trip (tram, bus, metro,
	 * train, boat, etc.)
	 */
	private final String vehicleType;
	
	/** Vehicle destination .<br>
	 * It usually follows the format "7 destination" or "2 STR B-Ouest"
	 */
	private final String destination;
	
	/** Departure time ("10:30:00") */
	private final String departureNote;

	/**
	 * Empty strings keep getDestinationName and getLineNumber from failing.
	 */
	public Trip() {
		this.vehicleType = "";
		this.destination = "";
		this.departureNote = "";
	}

	public Trip(String vehicleType, String destination, String departureNote) {
		// The lookup uses the untrimmed value, so a key with surrounding spaces does not match.
		if(stopAliases.containsKey(destination)) { //Replace destination name with a human-readable form
					destination = stopAliases.get(destination);
		}
		this.vehicleType = vehicleType;
		this.destination = destination.trim();
		this.departureNote = departureNote;
	}

	/**
	 * Groups the trips passed by route name, each route holding its
	 * destinations.<br>
	 * 
	 * Note: By default, the keys will be sorted in ascending order.
	 * @param trips the trips to group
	 * @return the routes keyed by route name
	 */
	public static TreeMap<String, RouteGroup> groupByRoute(ArrayList<Trip> trips) {
		// Schedules come in destination order. Each is added under its full destination, which is
		// unique per schedule.
		TreeMap<String, DepartureSchedule> schedules = buildSchedules(trips);
		TreeMap<String, RouteGroup> result = new TreeMap<String, RouteGroup>();
		
		DepartureSchedule schedule;
		for(Iterator<DepartureSchedule> i = schedules.values().iterator(); i.hasNext(); ) {
			schedule = i.next();
			
			String routeName = schedule.getRouteName();
			if(result.containsKey(routeName) == false) 
				result.put(routeName, new RouteGroup(routeName));
			
			result.get(routeName).addDirection(schedule.getDestination(), schedule);
		}
		
		return result;
	}
	
	/**
	 * Groups all departure times for each destination in the trips list and stores
	 * the results in an map of DepartureSchedule objects.<br/>
	 * 
	 * Note: By default, the keys will be sorted in ascending order.
	 * @param trips the trips to group
	 * @return  all trips grouped by destination.
	 */
	private static TreeMap<String, DepartureSchedule> buildSchedules(ArrayList<Trip> trips) {
		// Keyed by the full destination string only, so trips that differ only in vehicle type
		// merge into one schedule.
		TreeMap<String, DepartureSchedule> results = new TreeMap<String, DepartureSchedule>();
		
		for(int i=0; i<trips.size(); i++) {
			Trip trip = trips.get(i);
			
			if(results.containsKey(trip.getDestination()) == false) {
				// The first trip of a destination fixes the schedule's vehicle type and note.
				// Later trips add only their time.
				results.put(trip.getDestination(), new DepartureSchedule(trip));
			} else {
				results.get(trip.getDestination()).addDeparture(new TimeOfDay(trip.getDepartureNote()));
			}
		}
		
		return results;
	}
	
	/**
	 * Get the trip destination name stripped of the line number
	 * <code>Bus unia</code><br>
	 * is returned from 8 Bus unia
	 * @return the destination name
	 */
	public String getDestinationName() {
		String destination = this.destination;
		
		if(!destination.isEmpty()) {
			// Splits at the first space only: "8 Bus unia" gives "Bus unia". With no space the
			// whole string is returned.
			int p = this.destination.indexOf(" ");
			
			if(p != -1) destination = this.destination.substring(p+1);
		}
		
		return destination;
	}
	
	/**
	 * Get the trip line number.<br>
	 * Bus lines by default are small letter<br>
	 * e.g. "8u"
	 * @return the line number for the trip.
	 */
	public String getLineNumber() {
		String lineNumber = this.destination;
		
		if(!lineNumber.isEmpty()) {
			int p = this.destination.indexOf(" ");
			
			if(p != -1) lineNumber = this.destination.substring(0, p);
			
			// Only bus lines starting with a digit are lower-cased: "8U" gives "8u", "L1" stays
			// "L1".
			if(getVehicleType().equalsIgnoreCase("Bus") && Character.isDigit(lineNumber.charAt(0)))
				lineNumber = lineNumber.toLowerCase();
		}
		
		return lineNumber;
	}
	
	public String getDestination() {
		return destination;
	}

	public String getDepartureNote() {
		return departureNote;
	}
	
	public String getVehicleType() {
		return vehicleType;
	}
	
	/**
	 * "Bus" with line "8u" gives "Bus 8u". RouteGroup.getRouteNumber splits on this space.
	 */
	public String getRouteName() {
		return getVehicleType() + " " +getLineNumber();
	}
	
	@Override
	public String toString() {
		String description = "Le " + vehicleType + " " + getLineNumber() + " " 
		+ "\u00e0 destination de " + getDestinationName();
		
		// A null departure note gives the "not passing" sentence.
		return (departureNote != null ? description + " partira \u00e0 " + departureNote 
				: description + " ne passe pas en ce moment...");
	}
}
