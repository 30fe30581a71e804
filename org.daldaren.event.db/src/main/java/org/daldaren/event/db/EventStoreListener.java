package org.daldaren.event.db;

/**
 * Notified whenever the contents of an {@link EventStore} change.
 */
@FunctionalInterface
public interface EventStoreListener {

	/**
	 * @param store               the modified store
	 * @param modificationCounter the store's modification counter after the change
	 */
	void storeChanged(EventStore store, long modificationCounter);
}
