/*
 * Tests EventWriter, which queues event builders, writes them to the store in the background or on
 * flush, trims the store to a maximum count and hands each written batch to its listeners. The
 * written list is a CopyOnWriteArrayList because listeners may be called from the writer's
 * background thread.
 */
package org.daldaren.event.db.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventBuilder;
import org.daldaren.event.db.EventStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EventStore store;
    private final List<Event> written = new CopyOnWriteArrayList<>();

    @Before
    public void open() throws Exception {
        store = EventStore.open(tmp.getRoot().toPath().resolve("events.db"));
    }

    @After
    public void close() {
        store.close();
    }

    private EventWriter writer(long maxEvents) {
        EventWriter writer = new EventWriter(store, maxEvents);
        writer.addListener(written::addAll);
        return writer;
    }

    private static EventBuilder event(int i) {
        return new EventBuilder().sourceName("s").ordinal(i).time(i).message("event " + i);
    }

    @Test
    public void flushWritesTrimsToMaxEventsAndTellsListeners() throws Exception {
        // A limit of 3 against 5 queued events forces a trim of 2 on flush.
        try (EventWriter writer = writer(3)) {
            for (int i = 0; i < 5; i++)
                writer.queue(event(i));
            // Queuing does not write at once, so the store is still empty here.
            assertEquals(0, store.size());
            writer.flush();
            assertEquals(5, written.size());
            assertEquals(3, store.size());
            assertEquals(2, store.getDiscardedEventCount());
            // A second flush with nothing queued passes no new events to listeners.
            writer.flush();
            assertEquals(5, written.size());
        }
    }

    @Test
    public void queuedEventsAreWrittenInTheBackground() throws Exception {
        // A limit of 0 turns trimming off, as with EventStore.trim(0), so nothing is discarded.
        try (EventWriter writer = writer(0)) {
            for (int i = 0; i < 600; i++)
                writer.queue(event(i));
            // Polls for up to 10 seconds, since the test has no signal for when the background
            // write completes.
            long deadline = System.currentTimeMillis() + 10_000;
            while (store.size() < 600 && System.currentTimeMillis() < deadline)
                Thread.sleep(50);
            assertEquals(600, store.size());
            assertEquals(0, store.getDiscardedEventCount());
        }
    }

    @Test
    public void disposeFlushesAndLaterEventsAreIgnored() throws Exception {
        EventWriter writer = writer(0);
        writer.queue(event(1));
        // dispose writes the queued event before it returns; after that, queue, flush and a second
        // dispose change nothing.
        writer.dispose();
        assertEquals(1, store.size());
        writer.queue(event(2));
        writer.flush();
        writer.dispose();
        assertEquals(1, store.size());
        assertEquals(1, written.size());
    }

    @Test
    public void disposeWaitsForTheBackgroundWriteInProgress() throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        EventWriter writer = new EventWriter(store, 0);
        writer.addListener(events -> {
            // Signals that a background write has reached the listener, then holds the write for
            // 500 ms.
            writing.countDown();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            written.addAll(events);
        });
        writer.queue(event(1));
        assertTrue(writing.await(10, TimeUnit.SECONDS));
        // dispose has to wait for the write in progress, so the listener has already added the
        // event when dispose returns.
        writer.dispose();
        assertEquals(1, written.size());
    }
}
