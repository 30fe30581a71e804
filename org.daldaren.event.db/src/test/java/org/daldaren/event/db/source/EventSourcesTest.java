/*
 * Tests the EventSources registry, a process-wide singleton, through EventStoreSource entries
 * backed by real stores: ordering by priority, replacement by id, lookup, listener notification
 * and the writability rule. Because the singleton outlives each test, @After unregisters every
 * source.
 */
package org.daldaren.event.db.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.event.db.EventStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventSourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final EventSources sources = EventSources.getInstance();

    @After
    public void unregisterAll() {
        for (IEventSource source : sources.getSources())
            sources.unregister(source);
    }

    /**
     * A read-only open needs the file to exist, so a writable open creates it first and closes it.
     */
    private EventStore store(String name, boolean readOnly) throws Exception {
        EventStore.open(tmp.getRoot().toPath().resolve(name)).close();
        return EventStore.open(tmp.getRoot().toPath().resolve(name), readOnly);
    }

    @Test
    public void registryOrdersReplacesFindsAndTellsListeners() throws Exception {
        EventStore store = store("a.db", false);
        AtomicInteger told = new AtomicInteger();
        EventSources.Listener listener = told::incrementAndGet;
        sources.addListener(listener);
        sources.register(new EventStoreSource("b", "beta", store));
        sources.register(new EventStoreSource("a", "Alpha", store).contextUri("http://x/Model"));
        sources.register(new EventStoreSource("c", "gamma", store, 5));
        // Priority 5 puts c first; a and b share the default priority and come in the order a, b.
        // The default source is the first in this order.
        assertEquals(List.of("c", "a", "b"), sources.getSources().stream().map(IEventSource::getId).toList());
        assertEquals("c", sources.getDefaultSource().getId());

        EventStoreSource replacement = new EventStoreSource("c", "Zeta", store, -1).contextUri("http://x/Model");
        // Registering an existing id replaces the entry, and priority -1 moves it to the end.
        sources.register(replacement);
        assertEquals(List.of("a", "b", "c"), sources.getSources().stream().map(IEventSource::getId).toList());
        assertSame(replacement, sources.findById("c"));
        // a and the replacement share the context URI, and the one earlier in the order, a, is
        // found.
        assertEquals("a", sources.findByContextUri("http://x/Model").getId());
        assertNull(sources.findByContextUri("http://x/None"));
        assertNull(sources.findById("none"));

        assertSame(replacement, sources.unregister("c"));
        assertNull(sources.unregister("c"));
        // Four registrations and one successful unregister make 5; unregistering a missing id
        // tells no one.
        assertEquals(5, told.get());
        sources.removeListener(listener);
        sources.unregister(sources.findById("a"));
        // After removeListener, further changes are not counted.
        assertEquals(5, told.get());
        store.close();
    }

    @Test
    public void storeSourceIsWritableOnlyWithAWritableStore() throws Exception {
        EventStore writable = store("w.db", false);
        EventStore readOnly = store("r.db", true);
        assertTrue(new EventStoreSource("w", "w", writable).isWritable());
        assertFalse(new EventStoreSource("r", "r", readOnly).isWritable());
        // An implementation with only the three required methods gets the defaults: no store means
        // not writable, and the priority is 0.
        IEventSource none = new IEventSource() {
            public String getId() { return "n"; }
            public String getName() { return "n"; }
            public EventStore getStore() { return null; }
        };
        assertFalse(none.isWritable());
        assertEquals(0, none.getPriority());
        writable.close();
        readOnly.close();
    }
}
