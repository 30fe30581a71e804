package org.daldaren.event.db.write;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventBuilder;
import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.EventStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles event insertion.
 *
 */
public class EventWriter implements AutoCloseable {

    @FunctionalInterface
    public static interface EventWriteListener {
        public void eventsWritten(List<Event> events);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(EventWriter.class);

    /**
     * Each tick runs this long after the previous tick finishes, so a slow write delays the next
     * check instead of overlapping it.
     */
    private static final long FLUSH_PERIOD_MS = 1_000L;
    private static final long MIN_QUEUE_QUIET_TIME = 1_000L;
    private static final long MIN_WRITE_QUIET_TIME = 1_000L;
    private static final int MAX_QUEUE_SIZE = 500;

    private final EventStore store;
    private volatile long maxEvents;
    private final List<EventBuilder> queue = new ArrayList<>();
    private final ScheduledExecutorService executor;
    private final AtomicBoolean disposed = new AtomicBoolean();
    private final List<EventWriteListener> listeners = new ArrayList<>();

    /**
     * MIN_VALUE marks "never happened". flushIfDue replaces it before subtracting, so the
     * difference cannot overflow.
     */
    private volatile long lastQueueTime = Long.MIN_VALUE;
    private volatile long lastWriteTime = Long.MIN_VALUE;
    private ScheduledFuture<?> flushTask;

    /**
     * Creates a new writer backed by a dedicated thread, periodically
     * committing queued events to the store.
     *
     * @param store target store to write to
     * @param maxEvents maximum limit for the number of events which trimming
     * won't cross
     */
    public EventWriter(EventStore store, long maxEvents) {
        this.store = store;
        this.maxEvents = maxEvents;
        // The single daemon thread serializes background writes and does not keep the JVM alive.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Event Writer (" + store.getFile().getFileName() + ")");
            t.setDaemon(true);
            return t;
        });
        flushTask = executor.scheduleWithFixedDelay(this::flushIfDue,
                FLUSH_PERIOD_MS, FLUSH_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public EventStore getStore() {
        return store;
    }

    public long getMaxEvents() {
        return maxEvents;
    }

    public void setMaxEvents(long maxEvents) {
        this.maxEvents = maxEvents;
    }

    /**
     * Queues an event for writing. The event is committed to disk in bulk; never on the
     * calling thread. Safe to call on any thread, including the calling
     * thread. Has no effect after {@link #dispose()}.
     *
     * @param event the event to write
     */
    public void queue(EventBuilder event) {
        if (disposed.get()) {
            LOGGER.warn("Ignoring event queued to a disposed event writer for {}", store.getFile());
            return;
        }

        // Appending and stamping the time happen under the same lock, so a flush never sees the
        // event without its timestamp.
        synchronized (queue) {
            queue.add(event);
            lastQueueTime = System.currentTimeMillis();
        }
    }

    /**
     * Immediately writes any queued events to the store on the calling thread,
     * and fires change events. Typically used to force an immediate commit
     * before reads.
     * <p>
     * After all pending events have been written, the store is trimmed based on
     * {@link #getMaxEvents()} (unless {@code maxEvents <= 0}).
     * </p>
     */
    public synchronized void flush() {
        // Draining first releases the queue lock before the slow insert, so producers are not
        // blocked while writing. Flushes run one at a time, so a flush that starts while another
        // is writing returns only after that write.
        List<EventBuilder> batch = drain();
        if (!batch.isEmpty())
            write(batch);
    }

    private void flushIfDue() {
        try {
            int size;
            synchronized (queue) {
                size = queue.size();
            }
            if (size == 0)
                return;

            long now = System.currentTimeMillis();
            // Before the first write the clock starts at the first non-empty tick, so a busy queue
            // is forced out no more than about one period later.
            if (lastWriteTime == Long.MIN_VALUE)
                lastWriteTime = now;
            // A batch is written once the queue has been idle for 1 s, the last write is at least
            // 1 s old, or 500 events are waiting.
            boolean queueQuiet = (now - lastQueueTime) >= MIN_QUEUE_QUIET_TIME;
            boolean writeDue = (now - lastWriteTime) >= MIN_WRITE_QUIET_TIME;
            boolean queueFull = size >= MAX_QUEUE_SIZE;
            if (queueQuiet || writeDue || queueFull) {
                flush();
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected failure while flushing events to {}", store.getFile(), e);
        }
    }

    private List<EventBuilder> drain() {
        synchronized (queue) {
            if (queue.isEmpty())
                return List.of();
            List<EventBuilder> batch = new ArrayList<>(queue);
            queue.clear();
            return batch;
        }
    }

    private void write(List<EventBuilder> batch) {
        try {
            List<Event> written = store.insert(batch);
            // Trimming and listeners run only after a successful insert. On failure the drained
            // batch is logged and dropped, not requeued.
            lastWriteTime = System.currentTimeMillis();
            // Zero or a negative maxEvents turns trimming off.
            if (maxEvents > 0L)
                store.trim(maxEvents);
            fireEventsWritten(written);
        } catch (EventStoreException e) {
            LOGGER.error("Failed to write {} events to {}", batch.size(), store.getFile(), e);
        }
    }

    public void addListener(EventWriteListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(EventWriteListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private void fireEventsWritten(List<Event> events) {
        EventWriteListener[] ls;
        synchronized (listeners) {
            if (listeners.isEmpty())
                return;
            // Listeners are snapshotted so callbacks run outside the lock and may add or remove
            // listeners.
            ls = listeners.toArray(new EventWriteListener[listeners.size()]);
        }
        for (EventWriteListener l : ls) {
            try {
                l.eventsWritten(events);
            } catch (Exception e) {
                LOGGER.error("Event write listener {} failed", l, e);
            }
        }
    }

    /**
     * Flushes remaining events to the store and disposes the writer.
     * <p>
     * The writer thread is shut down and events queued after this call are ignored.
     * </p>
     */
    public void dispose() {
        // compareAndSet makes dispose run only once, even when it is called concurrently or again
        // through close.
        if (!disposed.compareAndSet(false, true))
            return;

        if (flushTask != null) {
            // Cancel without interrupt, so a write already in progress on the writer thread can
            // finish; the final flush below waits for it.
            flushTask.cancel(false);
            flushTask = null;
        }

        try {
            // The final flush runs on the caller's thread; shutdown in finally stops the executor
            // even when flush throws.
            flush();
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void close() {
        dispose();
    }

}
