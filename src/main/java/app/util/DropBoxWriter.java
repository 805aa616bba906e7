package app.util;

public class DropBoxWriter {

	/**
	 * Returns the reference, or throws NullPointerException with the message when it is null.
	 */
	public static <T> T checkNotNull(T reference, String message) {
		if (reference == null)
			throw new NullPointerException(message);
		return reference;
	}
}
