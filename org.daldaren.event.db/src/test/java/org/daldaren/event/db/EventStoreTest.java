/*
 * Exercises EventStore lifecycle and writes on a real database file: creation, read-only opening,
 * the schema version check, inserts with type interning and rollback, pairing of return events,
 * flags and milestone labels, listeners and the modification counter, delete, trim, metadata,
 * baseline and copying. Each test opens a store at a path whose parent folders do not exist yet
 * and closes it in @After. The static event helper is shared with EventQueryTest and gives every
 * event the tag 'tag' and a message built from its time, so time 1.0 gives 'm1.0'.
 */
package org.daldaren.event.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path file;
    private EventStore store;

    @Before
    public void open() throws Exception {
        // The a/b folders do not exist beforehand, so the first test also shows open creating
        // them.
        file = tmp.getRoot().toPath().resolve("a/b/events.db");
        store = EventStore.open(file);
    }

    @After
    public void close() {
        store.close();
    }

    static EventBuilder event(String source, Integer ordinal, double time) {
        return new EventBuilder().sourceName(source).ordinal(ordinal).time(time).tag("tag").message("m" + time);
    }

    /**
     * Reads the stored row again, so assertions see pairing or unpairing done after the event was
     * inserted.
     */
    private Event reread(Event event) throws EventStoreException {
        return store.getEvent(event.id());
    }

    @Test
    public void openCreatesTheFileAndReadOnlyOpenNeedsIt() throws Exception {
        assertTrue(Files.isRegularFile(file));
        assertEquals(0, store.size());
        // A read-only open needs an existing file and does not create one.
        assertThrows(EventStoreException.class, () -> EventStore.open(file.resolveSibling("missing.db"), true));

        store.insert(event("pump", 1, 1.0));
        // After close every call throws EventStoreException, as the size call shows.
        store.close();
        assertFalse(store.isOpen());
        assertThrows(EventStoreException.class, () -> store.size());
        // Read-only mode still reads the saved event but refuses inserts, flag changes and
        // baseline changes.
        store = EventStore.open(file, true);
        assertEquals(1, store.size());
        assertThrows(EventStoreException.class, () -> store.insert(event("pump", 2, 2.0)));
        assertThrows(EventStoreException.class, () -> store.setFlag(List.of(1L), EventFlags.HIDDEN, true));
        assertThrows(EventStoreException.class, () -> store.setBaseline(1));
    }

    @Test
    public void newerSchemaVersionIsRefused() throws Exception {
        store.close();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement s = c.createStatement()) {
            s.execute("PRAGMA user_version = " + (EventStore.SCHEMA_VERSION + 1));
        }
        // Both opening modes refuse a schema newer than SCHEMA_VERSION.
        assertThrows(EventStoreException.class, () -> EventStore.open(file, true));
        assertThrows(EventStoreException.class, () -> EventStore.open(file));
        // Gives the @After close an open store, since the first one was closed above.
        store = EventStore.open(file.resolveSibling("other.db"));
    }

    @Test
    public void insertReturnsIdsAndInternsTypeUris() throws Exception {
        // The first two events share a URI but differ in label and severity; the third has no
        // type.
        List<Event> events = store.insert(List.of(
                event("pump", 1, 1.0).type("http://x/Alarm", "Alarm", 700),
                event("pump", 2, 2.0).type("http://x/Alarm", "Other label", 600),
                event("pump", 3, 3.0)));
        assertEquals(3, events.size());
        assertTrue(events.get(0).id() > 0 && events.get(1).id() > events.get(0).id());
        // One URI gives one type id, and the first label and severity, Alarm and 700, win over the
        // second.
        assertEquals(events.get(0).typeId(), events.get(1).typeId());
        assertEquals(Event.NO_TYPE, events.get(2).typeId());
        EventType type = store.getEventType(events.get(0).typeId());
        assertEquals("Alarm", type.label());
        assertEquals(700, type.severity());
        assertEquals(1, store.getEventTypes().size());
        // NO_TYPE resolves to no type rather than to an entry.
        assertNull(store.getEventType(Event.NO_TYPE));
        // the interned type survives a reopen
        store.close();
        store = EventStore.open(file, true);
        assertEquals("http://x/Alarm", store.getEventType(events.get(0).typeId()).uri());
    }

    @Test
    public void aFailedBatchIsRolledBackWithItsNewTypes() throws Exception {
        // a NaN time is stored as NULL, which the NOT NULL time column refuses
        assertThrows(EventStoreException.class, () -> store.insert(List.of(
                event("pump", 1, 1.0).type("http://x/Alarm", "Alarm", 700), event("pump", 2, Double.NaN))));
        List<EventBuilder> batch = new ArrayList<>();
        batch.add(event("pump", 3, 3.0));
        // A null builder throws NullPointerException partway through the batch, and event 3 is not
        // kept either, as size 0 confirms.
        batch.add(null);
        assertThrows(NullPointerException.class, () -> store.insert(batch));
        assertEquals(0, store.size());
        // Both types intern cleanly after the failures and each id maps back to its own URI, so
        // nothing of the rolled-back Alarm type is left behind.
        Event info = store.insert(event("pump", 4, 4.0).type("http://x/Info", "Info", 200));
        Event alarm = store.insert(event("pump", 5, 5.0).type("http://x/Alarm", "Alarm", 700));
        assertEquals("http://x/Info", store.getEventType(info.typeId()).uri());
        assertEquals("http://x/Alarm", store.getEventType(alarm.typeId()).uri());
    }

    @Test
    public void returnEventsPairWithTheirStartedEvents() throws Exception {
        // Pairing matches source name and ordinal: pump 1 pairs inside the batch, valve 7 pairs
        // with a return from the next batch, and tank pairs with a null ordinal on both sides.
        List<Event> first = store.insert(List.of(
                event("pump", 1, 1.0),
                event("pump", 1, 2.0).returnEvent(true),
                event("valve", 7, 3.0),
                event("tank", null, 4.0)));
        List<Event> second = store.insert(List.of(
                event("valve", 7, 5.0).returnEvent(true),
                event("other", 7, 5.5).returnEvent(true),
                event("tank", null, 6.0).returnEvent(true)));

        Event pump = reread(first.get(0));
        assertEquals(first.get(1).id(), pump.returnedBy());
        assertEquals(2.0, pump.returnTime(), 0);
        assertEquals(pump.id(), reread(first.get(1)).returnOf());
        // the started event of the batch already tells its partner
        assertEquals(first.get(1).id(), first.get(0).returnedBy());

        Event valve = reread(first.get(2));
        assertEquals(second.get(0).id(), valve.returnedBy());
        assertEquals(5.0, valve.returnTime(), 0);
        assertEquals(valve.id(), second.get(0).returnOf());

        // The 'other' return has ordinal 7 but no started event of its own source, so it stays
        // unpaired.
        assertEquals(Event.NO_ID, second.get(1).returnOf());
        assertEquals(first.get(3).id(), second.get(2).returnOf());
        assertEquals(second.get(2).id(), reread(first.get(3)).returnedBy());
        assertTrue(reread(first.get(3)).isReturned());
    }

    @Test
    public void changesTellListenersAndCountModifications() throws Exception {
        List<Long> told = new ArrayList<>();
        // The listener receives the counter after each change. Insert, the two setFlag calls,
        // setMilestoneLabel, correctMilestoneLabels and shiftTime count one each, giving 1 to 6,
        // and clear makes 7.
        store.addListener((s, counter) -> told.add(counter));
        List<Event> events = store.insert(List.of(event("a", 1, 3.0), event("b", 2, 1.0), event("c", 3, 2.0)));
        long a = events.get(0).id(), b = events.get(1).id(), c = events.get(2).id();

        // The mask sets both bits on a and b; clearing HIDDEN on a leaves its MILESTONE bit.
        store.setFlag(List.of(a, b), EventFlags.HIDDEN | EventFlags.MILESTONE, true);
        store.setFlag(List.of(a), EventFlags.HIDDEN, false);
        assertEquals(EventFlags.MILESTONE, store.getEvent(a).flags());
        assertEquals(EventFlags.HIDDEN | EventFlags.MILESTONE, store.getEvent(b).flags());

        store.setMilestoneLabel(c, "stale");
        store.correctMilestoneLabels();
        // renumbered in time order; the label of a non-milestone is dropped
        assertEquals("1", store.getEvent(b).milestoneLabel());
        assertEquals("2", store.getEvent(a).milestoneLabel());
        assertNull(store.getEvent(c).milestoneLabel());
        // getMilestones lists b then a, the same time order that gave b the label '1' at time 1.0
        // and a the label '2' at 3.0.
        assertEquals(List.of(b, a), store.getMilestones().stream().map(Event::id).toList());

        // Adds 10 to event times: a moves from 3.0 to 13.0.
        store.shiftTime(10);
        assertEquals(13.0, store.getEvent(a).time(), 0);

        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), told);
        assertEquals(6, store.getModificationCounter());
        store.clear();
        assertEquals(0, store.size());
        assertEquals(7, store.getModificationCounter());
    }

    @Test
    public void deleteUnpairsPartnersAndDropsADeletedBaseline() throws Exception {
        // Two started/return pairs; the baseline is set to the first started event.
        List<Event> events = store.insert(List.of(
                event("pump", 1, 1.0), event("pump", 1, 2.0).returnEvent(true),
                event("valve", 2, 3.0), event("valve", 2, 4.0).returnEvent(true)));
        store.setBaseline(events.get(0).id());

        // Deletes pump's return and valve's started event, leaving one half of each pair.
        store.delete(List.of(events.get(1).id(), events.get(2).id()));
        Event started = reread(events.get(0));
        assertFalse(started.isReturned());
        assertNull(started.returnTime());
        assertEquals(Event.NO_ID, reread(events.get(3)).returnOf());
        // The baseline stays while its event exists and drops to 0 once that event is deleted.
        assertEquals(events.get(0).id(), store.getBaseline());

        store.delete(List.of(events.get(0).id()));
        assertEquals(0, store.getBaseline());
        assertEquals(1, store.size());
    }

    @Test
    public void trimDropsTheOldestAndAccumulatesTheDiscardedCount() throws Exception {
        // Ten events whose times fall from 100 to 91 as ids rise, then a return that pairs with s9
        // ordinal 9, for 11 events in all.
        List<EventBuilder> batch = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            batch.add(event("s" + i, i, 100 - i));
        List<Event> events = store.insert(batch);
        store.insert(List.of(event("s9", 9, 1000).returnEvent(true)));

        // trim(0) removes nothing, and a limit above the size, 20 against 11, changes nothing.
        assertEquals(0, store.trim(0));
        assertEquals(0, store.trim(20));
        // Trimming to 8 removes 11 - 8 = 3 events by lowest id, not by earliest time: events 0 to
        // 2 go although they carry the latest times, 100 to 98.
        assertEquals(3, store.trim(8));
        assertEquals(3, store.getDiscardedEventCount());
        assertNull(store.getEvent(events.get(2).id()));
        assertEquals(events.get(3).id(), store.queryIds(EventQuery.DEFAULT.sort(EventColumn.ID, true))[0]);

        // trimming away a started event leaves no dangling pairing reference
        assertEquals(7, store.trim(1));
        // Trimming to 1 removes 7 more, so the discarded total is 3 + 7 = 10; the one event left
        // is the return event, whose started partner is gone.
        assertEquals(10, store.getDiscardedEventCount());
        assertEquals(Event.NO_ID, store.getEvent(store.queryIds(EventQuery.DEFAULT)[0]).returnOf());

        store.clear();
        // clear also resets the discarded count.
        assertEquals(0, store.getDiscardedEventCount());
    }

    @Test
    public void metadataAndBaseline() throws Exception {
        assertNull(store.getMetadata(EventStore.META_NAME));
        // Setting a key again overwrites it; setting null removes it.
        store.setMetadata(EventStore.META_NAME, "Line 1");
        store.setMetadata(EventStore.META_NAME, "Line 2");
        assertEquals("Line 2", store.getMetadata(EventStore.META_NAME));
        store.setMetadata(EventStore.META_NAME, null);
        assertNull(store.getMetadata(EventStore.META_NAME));

        assertEquals(0, store.getBaseline());
        long counter = store.getModificationCounter();
        // setBaseline counts as a modification.
        store.setBaseline(42);
        assertEquals(42, store.getBaseline());
        assertEquals(counter + 1, store.getModificationCounter());
        // Baseline and discarded count are kept in metadata under these keys, and non-numeric text
        // reads as 0.
        store.setMetadata(EventStore.META_BASELINE, "junk");
        assertEquals(0, store.getBaseline());
        store.setMetadata(EventStore.META_DISCARDED_EVENTS, "junk");
        assertEquals(0, store.getDiscardedEventCount());
    }

    @Test
    public void copyToWritesAnIndependentStore() throws Exception {
        // The type 'T' with severity 0 checks that the copy carries the type table as well as the
        // events and the metadata.
        Event event = store.insert(event("pump", 1, 1.0).type("http://x/T", "T", 0));
        store.setMetadata(EventStore.META_NAME, "copied");
        Path target = tmp.getRoot().toPath().resolve("c/copy.db");
        Files.createDirectories(target.getParent());
        // The target already holds text, so copyTo has to overwrite an existing file.
        Files.writeString(target, "old");
        store.copyTo(target);
        // Clearing the source afterwards shows that the copy does not share its data.
        store.clear();
        try (EventStore copy = EventStore.open(target, true)) {
            assertEquals(1, copy.size());
            assertEquals("pump", copy.getEvent(event.id()).sourceName());
            assertEquals("T", copy.getEventType(event.typeId()).label());
            assertEquals("copied", copy.getMetadata(EventStore.META_NAME));
        }
    }
}
