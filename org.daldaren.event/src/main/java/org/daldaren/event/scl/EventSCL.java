/*
 * Exposes the configured event sources to scripts as plain values: their ids, display names and
 * event counts. Each lookup by id goes through one shared helper, which asks the EventSources
 * singleton and throws EventStoreException when no source has that id, so the name and count
 * queries never return a result for an unknown id.
 */
package org.daldaren.event.scl;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.EventStoreException;
import org.daldaren.event.db.source.EventSources;
import org.daldaren.event.db.source.IEventSource;

/**
 * Script library for accessing {@link IEventSource}s using SCL.
 */
public final class EventSCL {

    private EventSCL() {
    }

    /**
     * @return the ids of all configured {@link IEventSource}s
     */
    public static List<String> eventSourceIds() {
        // Reads the source list fresh on every call, so the returned ids reflect the configuration
        // at the time of the call, in the list's own order.
        List<IEventSource> sources = EventSources.getInstance().getSources();
        // Presized to the source count; the loop adds exactly one id per source.
        List<String> ids = new ArrayList<>(sources.size());
        for (IEventSource source : sources)
            ids.add(source.getId());
        return ids;
    }

    /**
     * @param id the {@link IEventSource} id
     * @return the display name of the event source
     * @throws EventStoreException if an event source with such id is not configured
     */
    public static String eventSourceName(String id) throws EventStoreException {
        return require(id).getName();
    }

    /**
     * @param id the {@link IEventSource} id
     * @return the number of events in the event store of the source
     * @throws EventStoreException if an event source with such id is not configured
     */
    public static int eventCount(String id) throws EventStoreException {
        EventStore store = require(id).getStore();
        // A source without a store counts as empty. The store size is clamped to the int range, so
        // a size of 3,000,000,000 yields 2147483647 rather than overflowing to a negative number.
        return (store == null) ? 0 : (int) Math.min(store.size(), Integer.MAX_VALUE);
    }

    /**
     * Shared lookup for the public id-based methods; a missing source becomes a checked
     * EventStoreException naming the id instead of a null result.
     */
    private static IEventSource require(String id) throws EventStoreException {
        IEventSource source = EventSources.getInstance().findById(id);
        if (source == null)
            throw new EventStoreException("There is no event source with id " + id);
        return source;
    }
}
