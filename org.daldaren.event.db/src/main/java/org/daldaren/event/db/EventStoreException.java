package org.daldaren.event.db;

/**
 * Thrown when an event store or event source operation fails.
 */
public class EventStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventStoreException(String message) {
		super(message);
	}

	public EventStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
