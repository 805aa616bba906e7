/*
 * Holds a line name, set once by the constructor and returned unchanged.
 */
package app.schedule;

public class Line {

	private String name;

	public Line(String name, int startTime) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
