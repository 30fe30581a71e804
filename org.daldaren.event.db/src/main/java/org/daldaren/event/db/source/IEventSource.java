package org.daldaren.event.db.source;

import org.daldaren.event.db.EventStore;

/**
 * A source of event data: one readable/writable local event store.
 */
public interface IEventSource {

    /**
     * @return unique id for this source, used as {@link EventSources registry}
     * key
     */
    public String getId();

    /**
     * @return human-readable name
     */
    public String getName();

    /**
     * @return the event store accessed through this source, {@code null} when
     * no such store is currently open/available
     */
    public EventStore getStore();

    /**
     * A source is writable when it has a non-{@code null} {@link #getStore()
     * event store} that is writable i.e. {@link EventStore#isReadOnly()} is not
     * true.
     *
     * @return whether events can be written to this source
     */
    public default boolean isWritable() {
        EventStore store = getStore();
        // A source without an open store is treated as read-only instead of failing.
        return (store != null && !store.isReadOnly());
    }

    /**
     * Sources will be sorted based on priority.
     *
     * @return higher priority is first, default is {@code 0}
     */
    default int getPriority() {
        // Higher values sort first, so negative priorities place a source after the defaults.
        return 0;
    }

    /**
     * Context URI associated with this source.
     *
     * @return context URI or {@code null}
     */
    default String getContextUri() {
        return null;
    }

}
