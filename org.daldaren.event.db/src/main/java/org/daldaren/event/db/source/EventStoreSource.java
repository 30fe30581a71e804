package org.daldaren.event.db.source;

import java.util.Objects;

import org.daldaren.event.db.EventStore;

/**
 * Event source backed directly by a local {@link EventStore}.
 */
public class EventStoreSource implements IEventSource {

    private final String id;
    private final String name;
    private final EventStore store;
    private final int priority;
    /**
     * This is the only mutable field; it is set by the chaining call after construction and is not
     * synchronized.
     */
    private String contextUri;

    /**
     * Creates a local store-backed event source.
     *
     * @param id source id
     * @param name source name
     * @param store event store
     */
    public EventStoreSource(String id, String name, EventStore store) {
        // Priority 0 matches the interface default, so such sources sort by name alone among other
        // default sources.
        this(id, name, store, 0);
    }

    /**
     * Creates a local store-backed event source.
     *
     * @param id source id
     * @param name source name
     * @param store event store
     * @param priority sort priority, greater first
     */
    public EventStoreSource(String id, String name,
            EventStore store, int priority) {
        // Id and name must not be null because the registry compares ids and sorts by name.
        this.id = Objects.requireNonNull(id, "null event source id");
        this.name = Objects.requireNonNull(name, "null event source name");
        this.store = Objects.requireNonNull(store, "null event store");
        this.priority = priority;
    }

    /**
     * @param contextUri context URI
     * @return this source, for chaining
     */
    public EventStoreSource contextUri(String contextUri) {
        this.contextUri = contextUri;
        return this;
    }

    @Override
    public String getContextUri() {
        return contextUri;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EventStore getStore() {
        return store;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // Registry log messages use this text, for example "Local [local]".
        return name + " [" + id + "]";
    }

}
