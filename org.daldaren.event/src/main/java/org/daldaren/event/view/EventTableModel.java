/*
 * Gives row-indexed access to the events in an EventStore that match a query. reload runs the
 * current query to get the ordered ids of matching events, the baseline and the discarded count,
 * then swaps them in and drops cached pages under the lock. Events are read lazily in pages of 256
 * rows, kept in an access-ordered cache of at most 32 pages. getEvent reads from the store outside
 * the lock and drops the page if a reload replaced the ids meanwhile. setQuery only records the
 * query; it takes effect at the next reload.
 */
package org.daldaren.event.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.EventStoreException;
import org.daldaren.event.db.EventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTableModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventTableModel.class);

    /**
     * At most 32 pages of 256 rows are cached, so up to 8192 events are held.
     */
    private static final int PAGE_SIZE = 256;
    private static final int PAGE_CACHE = 32;
    private static final long[] NO_IDS = new long[0];
    private static final int[] NO_ROWS = new int[0];

    private final EventStore store;
    private EventQuery query = EventQuery.DEFAULT;

    /**
     * This array is only ever replaced, by reload, and never changed in place. getEvent compares
     * references to tell whether a reload happened.
     */
    private long[] ids = NO_IDS;
    /**
     * A value of 0 means no baseline, so isBaseline is then false for every event.
     */
    private long baseline = 0L;
    private long discardedEvents;

    /**
     * The true flag makes the map access-ordered, so a get refreshes a page and the least recently
     * used page is evicted when a 33rd is added.
     */
    @SuppressWarnings("serial")
    private final Map<Integer, Event[]> pages =
            new LinkedHashMap<Integer, Event[]>(PAGE_CACHE * 2, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Event[]> eldest) {
            if (size() > PAGE_CACHE)
                return true;
            else
                return false;
        }
    };

    public EventTableModel(EventStore store) {
        this.store = store;
    }

    public EventStore getStore() {
        return store;
    }

    public EventQuery getQuery() {
        return query;
    }

    // Return true if the query was changed, false if it was the same.
    public boolean setQuery(EventQuery query) {
        if (this.query.equals(query))
            return false;
        this.query = query;
        return true;
    }

    // Clear pages and reload events matching the query from the store.
    public void reload() throws EventStoreException {
        final long[] newIds;
        final long newBaseline;
        final long newDiscarded;

        // The store is queried outside the lock so readers are not blocked meanwhile. If a query
        // throws, the old ids, baseline and pages stay in place.
        newIds = store.queryIds(query);
        newBaseline = store.getBaseline();
        newDiscarded = store.getDiscardedEventCount();

        synchronized (this) {
            this.ids = newIds;
            this.baseline = newBaseline;
            this.discardedEvents = newDiscarded;
            this.pages.clear();
        }
    }

    public synchronized int getRowCount() {
        return this.ids.length;
    }

    public synchronized long getDiscardedEventCount() {
        return discardedEvents;
    }

    public synchronized long getBaselineId() {
        return baseline;
    }

    public synchronized boolean isBaseline(Event event) {
        if (event == null || baseline == 0L || baseline != event.id())
            return false;
        return true;
    }

    /**
     * A row out of range gives 0 instead of an exception.
     */
    public synchronized long getIdAt(int row) {
        if (row < 0 || row >= ids.length)
            return 0L;
        else
            return ids[row];
    }

    /**
     * Returns the ascending rows of those requested ids that are present, so the result may be
     * shorter than the request. For example, with ids [10,20,30] a request [30,10,99] gives [0,2].
     */
    public synchronized int[] rowsOf(long[] eventIds) {
        if (eventIds.length == 0 || ids.length == 0)
            return NO_ROWS;

        // Map requested IDs to their rows, -1 meaning not found yet.
        Map<Long, Integer> wanted = new HashMap<Long, Integer>(eventIds.length * 2);
        for (long id : eventIds)
            wanted.put(id, -1);

        // Scan ids for matching events.
        int found = 0;
        // The scan stops once every distinct requested id is found. The previous < 0 check keeps
        // only the first row when an id occurs twice in ids.
        for (int row = 0; row < ids.length && found < wanted.size(); ++row) {
            Integer previous = wanted.get(ids[row]);
            if (previous != null && previous < 0) {
                wanted.put(ids[row], row);
                ++found;
            }
        }

        if (found == 0)
            return NO_ROWS;

        // Collect all rows into an integer array and return it.
        int[] rows = new int[found];
        int i = 0;
        for (Integer row : wanted.values())
            if (row >= 0)
                rows[i++] = row;

        // The map's values come in no set order, so they are sorted.
        Arrays.sort(rows);
        return rows;
    }

    public Event getEvent(int row) {
        // Try to find the event at the given row in the cache,
        // or collect enough info about the page to read it.
        final int page;
        final int from;
        final int to;
        final long[] pageIds;
        synchronized (this) {
            if (row < 0 || row >= ids.length)
                return null;
            // For example, row 600 lies in page 2, rows 512 up to min(768, row count), at offset
            // 88.
            page = row / PAGE_SIZE;
            Event[] cached = pages.get(page);
            if (cached != null)
                return cached[row - page * PAGE_SIZE];
            from = page * PAGE_SIZE;
            to = Math.min(from + PAGE_SIZE, ids.length);
            // The array reference is kept so the page read and the later staleness check use the
            // same id set.
            pageIds = this.ids;
        }

        // Read entire page from the event store.
        // This is done even if only a single row is accessed
        // because that way we can fill the cache with a few
        // events around the accessed row and those neighboring
        // events might be accessed in the near future.
        Event[] events = readPage(pageIds, from, to);

        // Write page to cache.
        // If the ids have changed, the page should not be added since
        // it is for the wrong event set.
        synchronized (this) {
            if (pageIds == this.ids)
                pages.put(page, events);
        }

        int offset = row - from;
        return offset < events.length ? events[offset] : null;
    }

    /**
     * The page is sized to - from, and ids the store did not return stay null. If the store fails,
     * the error is logged and an all-null page is returned, which getEvent still caches. Those
     * rows then read as null until invalidatePages or reload.
     */
    private Event[] readPage(long[] pageIds, int from, int to) {
        Event[] events = new Event[to - from];
        try {
            Map<Long, Event> read = store.getEvents(pageIds, from, to);
            for (int i = 0; i < events.length; ++i)
                events[i] = read.get(pageIds[from + i]);
        } catch (EventStoreException e) {
            LOGGER.error("Failed to read events [{},{}) from {}", from, to, store.getFile(), e);
        }
        return events;
    }

    /**
     * Rows with no event are skipped, so the list may be shorter than rows, and its positions need
     * not match them.
     */
    public List<Event> getEvents(int[] rows) {
        List<Event> result = new ArrayList<Event>(rows.length);
        for (int row : rows) {
            Event event = getEvent(row);
            if (event != null)
                result.add(event);
        }
        return result;
    }

    public EventType getEventType(Event event) {
        return event != null ? store.getEventType(event.typeId()) : null;
    }

    /**
     * Keeps the row order and count but forces event contents to be read again from the store.
     */
    public synchronized void invalidatePages() {
        // Do not change ids, only remove cached pages.
        pages.clear();
    }

}
