/*
 * Checks the EventSCL script functions, which look up sources in the shared EventSources registry
 * and read their stores: source ids in priority order, names, event counts, and the error raised
 * for an unknown id.
 */
package org.daldaren.event.scl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.daldaren.event.db.EventBuilder;
import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.EventStoreException;
import org.daldaren.event.db.source.EventSources;
import org.daldaren.event.db.source.EventStoreSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventSCLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scriptFunctionsReadTheRegisteredSources() throws Exception {
        EventSources sources = EventSources.getInstance();
        try (EventStore a = EventStore.open(tmp.getRoot().toPath().resolve("a.db"));
                EventStore b = EventStore.open(tmp.getRoot().toPath().resolve("b.db"))) {
            a.insert(List.of(new EventBuilder().time(1), new EventBuilder().time(2)));
            sources.register(new EventStoreSource("a", "Line A", a));
            // Priority 1 places b before a in eventSourceIds.
            sources.register(new EventStoreSource("b", "Line B", b, 1));
            assertEquals(List.of("b", "a"), EventSCL.eventSourceIds());
            assertEquals("Line A", EventSCL.eventSourceName("a"));
            assertEquals(2, EventSCL.eventCount("a"));
            assertEquals(0, EventSCL.eventCount("b"));
            // An unknown id raises EventStoreException instead of returning null or 0.
            assertThrows(EventStoreException.class, () -> EventSCL.eventSourceName("none"));
            assertThrows(EventStoreException.class, () -> EventSCL.eventCount("none"));
        } finally {
            // The registry outlives the test, so both sources are removed even when an assertion
            // fails.
            sources.unregister("a");
            sources.unregister("b");
        }
    }
}
