package app.schedule;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Groups all destinations regardless of direction for the line
 * e.g.:
 * Tram 8
 *   - Chodov
 *   - Opera
 */
public class RouteGroup {
	
	/** Name of the route */
	private String routeName;
	
	/** The directions of the route keyed by label */
	private TreeMap<String, Direction> directions;
	
	/**
	 * Builds new Direction objects that hold the same DepartureSchedule instances as the source.
	 */
	public RouteGroup(RouteGroup route) {
		this.routeName = route.getRouteName();

		this.directions = new TreeMap<String, Direction>();
		
		for(Iterator<Direction> i = route.getDirections().values().iterator(); i.hasNext(); ) {
			Direction directionItem = i.next();
			addDirection(directionItem.getLabel(), directionItem.getSchedule());
		}
	}
	
	public RouteGroup(String name) {
		this.routeName = name;
		
		directions = new TreeMap<String, Direction>();
	}
	
	public void addDirection(String label, DepartureSchedule trips) {
		// An existing label is kept; a later schedule under the same label is ignored.
		if(directions.containsKey(label) == false) {
			directions.put(label, new Direction(label, trips));
		}
	}
	
	/**
	 * Get the directions for the current route
	 * @return list of route directions
	 */
	public TreeMap<String, Direction> getDirections() {
		return directions;
	}
	
	/**
	 * Get the route name for the current group
	 * @return route name (e.g. "Tram 6")
	 */
	public String getRouteName() {
		return routeName;
	}
	
	/**
	 * Get the route number for the current group
	 * @return route number (e.g. "6")
	 */
	public String getRouteNumber() {
		// Returns the second space-separated word, so "Tram 6" gives "6". A name without a space
		// throws ArrayIndexOutOfBoundsException.
		return routeName.split(" ")[1];
	}
}
