package app.schedule;

/**
 * The {@link DisplayItem} class holds the common properties of an item.
 *
 */
public class DisplayItem {

	/**
	 * Plain public fields without checks; defaults are null, 0 and false.
	 */
	public String name;
	
	public String value;

	public int count;
	
	public boolean selected;
	
	public String description;
	
	public boolean enabled;
	
	
}
