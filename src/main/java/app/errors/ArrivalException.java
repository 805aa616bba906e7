/*
 * An unchecked exception that carries a failed download's message, an extra detail text and the
 * numeric error type, which callers collect and inspect.
 */
package app.errors;

/**
 * A failed departure download. The error type follows ArrivalsFetcher.errorType: 1 client
 * internet error, 2 server internet error, 3 CTS error.
 */
public class ArrivalException extends RuntimeException {

	public final String detail;
	public final int errorType;

	public ArrivalException(String message, String detail, int errorType) {
		super(message);
		this.detail = detail;
		this.errorType = errorType;
	}

}
