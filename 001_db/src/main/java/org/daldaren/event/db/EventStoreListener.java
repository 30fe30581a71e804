package org.daldaren.event.db;

/**
 * Notified whenever the contents of an {@link EventStore} change.
 */
@FunctionalInterface
public interface EventStoreListener {

	/**
	 * @param store   the modified store
	 * @param eventId id of the affected event
	 */
	void storeChanged(EventStore store, long eventId);
}
