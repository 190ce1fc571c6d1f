/*
 * Unchecked exception the resource helpers use to report I/O, directory, free-space and locking
 * failures, wrapping either a message or a cause.
 */
package ac.mm.android.util.resource.impl;

public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = -2606572248142356147L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(Throwable throwable) {
		super(throwable);
	}
	
}
