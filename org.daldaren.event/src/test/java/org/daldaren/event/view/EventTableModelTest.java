/*
 * Checks the paged table model over an event store of 600 rows sorted by ascending id. The model
 * reads rows lazily and caches them by page, so store changes show only after invalidatePages or
 * reload. A reload also picks up the new row count, the number of trimmed events and the baseline.
 * The Before method opens the store in a temporary folder and fills it, and the After method
 * closes it.
 */
package org.daldaren.event.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventColumn;
import org.daldaren.event.db.EventFlags;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.db.EventStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventTableModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EventStore store;
    private List<Event> events;
    private EventTableModel model;

    @Before
    public void open() throws Exception {
        store = EventStore.open(tmp.getRoot().toPath().resolve("events.db"));
        events = EventTableTest.insert(store, 600);
        model = new EventTableModel(store);
        // setQuery returns true only when the query differs from the current one, so the repeated
        // call returns false.
        assertTrue(model.setQuery(EventQuery.DEFAULT.sort(EventColumn.ID, true)));
        assertFalse(model.setQuery(EventQuery.DEFAULT.sort(EventColumn.ID, true)));
        model.reload();
    }

    @After
    public void close() {
        store.close();
    }

    @Test
    public void readsRowsPageByPage() throws Exception {
        assertEquals(600, model.getRowCount());
        assertEquals(events.get(0).id(), model.getEvent(0).id());
        assertEquals(events.get(255).id(), model.getEvent(255).id());
        assertEquals(events.get(256).id(), model.getEvent(256).id());
        assertEquals(events.get(599).id(), model.getEvent(599).id());
        // Out-of-range rows give a null event and id 0, and getEvents skips them while keeping the
        // order of the other indexes.
        assertNull(model.getEvent(600));
        assertNull(model.getEvent(-1));
        assertEquals(0, model.getIdAt(600));
        assertEquals(List.of(events.get(3), events.get(1)), model.getEvents(new int[] { 3, 600, 1 }));

        // cached pages keep their contents until they are invalidated or reloaded
        store.setFlag(List.of(events.get(0).id()), EventFlags.MILESTONE, true);
        // The page holding row 0 was cached before the flag changed, so the old value is still
        // returned.
        assertFalse(model.getEvent(0).isMilestone());
        model.invalidatePages();
        assertTrue(model.getEvent(0).isMilestone());

        store.setBaseline(events.get(0).id());
        // Trimming to 100 keeps the last 100 inserted events, 500 to 599; until the reload the
        // model still shows the old rows and the old baseline.
        store.trim(100);
        assertFalse(model.isBaseline(model.getEvent(0)));
        model.reload();
        assertEquals(100, model.getRowCount());
        assertEquals(500, model.getDiscardedEventCount());
        assertEquals(events.get(500).id(), model.getEvent(0).id());
        // The earlier baseline event was trimmed, so a new baseline is set on what is now row 0.
        store.setBaseline(events.get(500).id());
        model.reload();
        assertTrue(model.isBaseline(model.getEvent(0)));
        assertFalse(model.isBaseline(model.getEvent(1)));
    }

    @Test
    public void rowsOfGivesTheAscendingRowsOfThePresentIds() {
        long[] ids = { events.get(300).id(), events.get(10).id(), 99999, events.get(300).id() };
        // Duplicate ids collapse, unknown ids are dropped, and rows come back ascending whatever
        // the order of the ids.
        assertArrayEquals(new int[] { 10, 300 }, model.rowsOf(ids));
        assertArrayEquals(new int[0], model.rowsOf(new long[] { 99999 }));
        assertArrayEquals(new int[0], model.rowsOf(new long[0]));
    }
}
