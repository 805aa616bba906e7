package app.schedule;

/**
 * Defines the route direction
 * 
 *
 */
public class Direction {

	/** Label of the direction; the destination follows its first space */
	private String label;
	
	/** Timetable associated with the direction */
	private DepartureSchedule schedule;

	public Direction(String label, DepartureSchedule schedule) {
		this.label = label;
		this.schedule = schedule;
	}
	
	/**
	 * Get the part of {@link Direction#label} after its first space.
	 * @return the direction
	 */
	public String getDestination() {
		// Without a space indexOf gives -1, so the whole label comes back; "Tram Opera" gives
		// "Opera".
		return label.substring(label.indexOf(' ')+1);
	}

	public String getLabel() {
		return label;
	}
	
	public DepartureSchedule getSchedule() {
		return schedule;
	}
}
