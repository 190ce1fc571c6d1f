/*
 * Unchecked exception that carries an integer status code alongside its message and cause.
 * getMessage returns only the message given to the constructor, so it is null when the
 * status-and-cause constructor is used.
 */
package ac.mm.android.exception;

public class MMAndroidException extends RuntimeException {
	private static final long serialVersionUID = 5112037422457987886L;
	
	public static final int SERVER_FAIL_STATUS_CODE = 500;
	private int statusCode;
	private String message;
	
	public MMAndroidException(int statusCode ,String message, Exception e) {
		super(message, e);
		this.statusCode = statusCode;
		this.message = message;
	}
	
	public MMAndroidException(int statusCode, Exception e) {
		this(statusCode, null, e);
	}
	
	public MMAndroidException(int statusCode, String message) {
		this(statusCode, message, null);
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	
}
