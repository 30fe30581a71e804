/*
 * Checks how EventQuery filters, searches and sorts the events of a real EventStore, using a fresh
 * database file in a JUnit temporary folder for every test. Each test inserts one batch built with
 * the shared EventStoreTest.event helper, then reads it back through count, queryIds, getEvents or
 * forEach and compares the result with values worked out by hand. The tags helper and the
 * tag-sorted byTag query turn matches into ordered lists, so the assertions do not depend on
 * insertion or storage order.
 */
package org.daldaren.event.db;

import static org.daldaren.event.db.EventStoreTest.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventQueryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EventStore store;

    @Before
    public void open() throws Exception {
        // The TemporaryFolder rule wraps the @Before and @After methods, so each test starts with
        // an empty store and the folder is deleted only after close has run.
        store = EventStore.open(tmp.getRoot().toPath().resolve("events.db"));
    }

    @After
    public void close() {
        store.close();
    }

    /** The tags of the matching events in the query's order. */
    private List<String> tags(EventQuery query) throws EventStoreException {
        List<String> tags = new ArrayList<>();
        // List.add on an ArrayList always returns true, and that value is the callback's answer,
        // so iteration runs over every match; a false answer stops it, as the last test shows.
        store.forEach(query, e -> tags.add(e.tag()));
        return tags;
    }

    private static EventQuery byTag() {
        // Ascending tag order makes the expected lists below deterministic.
        return EventQuery.DEFAULT.sort(EventColumn.TAG, true);
    }

    @Test
    public void flagFiltersAndSeverityClasses() throws Exception {
        // Twelve events: one hidden, one started/return pair on source p ordinal 3, one with
        // noReturn, and severities on both sides of 600, 700 and 800 to find the class boundaries.
        store.insert(List.of(
                event("s", 1, 1).tag("hidden").hidden(true).milestone(true),
                event("s", 2, 2).tag("milestone").milestone(true),
                event("p", 3, 3).tag("started"),
                event("p", 3, 4).tag("return").returnEvent(true),
                event("q", 4, 5).tag("active"),
                event("r", 5, 6).tag("noReturn").noReturn(true),
                event("t", 6, 7).tag("info599").severity(599),
                event("t", 7, 8).tag("info600").severity(600),
                event("t", 8, 9).tag("info699").severity(699),
                event("t", 9, 10).tag("warning700").severity(700),
                event("t", 10, 11).tag("warning799").severity(799),
                event("t", 11, 12).tag("error800").severity(800)));

        // The default query leaves out the hidden event, so 11 of 12 are counted; showHiddenEvents
        // brings it back.
        assertEquals(11, store.count(EventQuery.DEFAULT));
        assertEquals(12, store.count(EventQuery.DEFAULT.showHiddenEvents(true)));
        // showOnlyMilestones still drops the hidden milestone unless hidden events are shown as
        // well.
        assertEquals(List.of("milestone"), tags(byTag().showOnlyMilestones(true)));
        assertEquals(List.of("hidden", "milestone"), tags(byTag().showOnlyMilestones(true).showHiddenEvents(true)));
        // Only the one return event goes, 11 - 1 = 10.
        assertEquals(10, store.count(EventQuery.DEFAULT.hideReturnEvents(true)));
        // Active leaves out the returned started event, the return event itself and the noReturn
        // event: 11 - 3 = 8.
        assertEquals(List.of("active", "error800", "info599", "info600", "info699", "milestone", "warning700", "warning799"),
                tags(byTag().showOnlyActiveEvents(true)));
        // Hiding info and warning events together drops severities 600 through 799, while 599 and
        // 800 stay.
        assertEquals(List.of("active", "error800", "info599", "milestone"),
                tags(byTag().showOnlyActiveEvents(true).hideInfoEvents(true).hideWarningEvents(true)));
    }

    @Test
    public void textFilterMatchesTagMessageAndSourceWithWildcardsTakenLiterally() throws Exception {
        // Tags hold the SQL LIKE wildcards % and _ and a backslash, and there is a null message
        // and a null source name, to show that these characters match literally and that nulls do
        // not break the search.
        store.insert(List.of(
                event("Pump 1", 1, 1).tag("50%").message("x"),
                event("s", 2, 2).tag("50x").message("Hello World"),
                event("s", 3, 3).tag("a_b").message(null),
                event("s", 4, 4).tag("axb"),
                event("s", 5, 5).tag("c\\d"),
                event("s", 6, 6).tag("cd").sourceName(null)));

        // '0%' finds only '50%' and not '50x', so % is no wildcard; in the same way '_' below does
        // not match the x in 'axb'.
        assertEquals(List.of("50%"), tags(byTag().textFilter("0%")));
        assertEquals(List.of("a_b"), tags(byTag().textFilter("a_")));
        // A trailing backslash matches itself.
        assertEquals(List.of("c\\d"), tags(byTag().textFilter("c\\")));
        // The filter is trimmed, ignores case and searches the message: '  world ' finds 'Hello
        // World'.
        assertEquals(List.of("50x"), tags(byTag().textFilter("  world ")));
        // Source names are searched too, again ignoring case.
        assertEquals(List.of("50%"), tags(byTag().textFilter("PUMP")));
        // A blank filter is dropped: getTextFilter reads null and all six events count.
        assertEquals(6, store.count(byTag().textFilter(" ")));
        assertNull(byTag().textFilter(" ").getTextFilter());
    }

    @Test
    public void sortsByEveryColumnBothWaysWithIdAsTieBreak() throws Exception {
        // Five events with a null ordinal, a null tag, two types of equal severity and a return
        // event give every column ties and nulls to order.
        store.insert(List.of(
                event("b", 2, 5).tag("t2").message("m1").type("http://x/B", "B", 100).typeNumber(3),
                event("a", null, 5).tag("t1").message("m3").type("http://x/A", "A", 100),
                event("a", 1, 1).tag("t1").message("m2").type("http://x/C", "C", 50).typeNumber(1).milestone(true)
                        .milestoneLabel("1"),
                event("c", null, 2).tag(null).message("m1").severity(900),
                event("b", 2, 9).tag("t3").message("m0").returnEvent(true)));

        // Positions 0 to 5 of the id list cover all five events.
        Map<Long, Event> events = store.getEvents(store.queryIds(EventQuery.DEFAULT), 0, 5);
        // Reference sort keys per column. A null ordinal becomes Integer.MAX_VALUE, so it sorts
        // after all ordinals when ascending, while other nulls sort first. TYPE orders by
        // severity, then by type id: the severity 50 type comes before both severity 100 types,
        // which then order by id as long as ids stay below 1000.
        Map<EventColumn, Function<Event, Comparable<?>>> keys = Map.ofEntries(
                Map.entry(EventColumn.ID, Event::id),
                Map.entry(EventColumn.ORDINAL, e -> e.ordinal() == null ? Integer.MAX_VALUE : e.ordinal()),
                Map.entry(EventColumn.TIME, Event::time),
                Map.entry(EventColumn.TYPE, e -> e.severity() * 1000 + e.typeId()),
                Map.entry(EventColumn.TYPE_NUMBER, Event::typeNumber),
                Map.entry(EventColumn.SEVERITY, Event::severity),
                Map.entry(EventColumn.SOURCE_NAME, Event::sourceName),
                Map.entry(EventColumn.TAG, Event::tag),
                Map.entry(EventColumn.MESSAGE, Event::message),
                Map.entry(EventColumn.MILESTONE, Event::milestoneLabel),
                Map.entry(EventColumn.RETURNED, Event::returnedBy),
                Map.entry(EventColumn.RETURN_TIME, Event::returnTime));
        // Fails when an EventColumn is added without a reference key here.
        assertEquals(EventColumn.values().length, keys.size());
        for (EventColumn column : EventColumn.values()) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Comparator<Event> ascending = Comparator.comparing((Function) keys.get(column),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            // Ties fall back to ascending id.
            ascending = ascending.thenComparingLong(Event::id);
            for (boolean up : new boolean[] { true, false }) {
                // reversed() also reverses the id tie-break, so a descending sort expects ties in
                // descending id.
                Comparator<Event> order = up ? ascending : ascending.reversed();
                long[] expected = events.values().stream().sorted(order).mapToLong(Event::id).toArray();
                assertArrayEquals(column + (up ? " ASC" : " DESC"), expected,
                        store.queryIds(EventQuery.DEFAULT.sort(column, up)));
            }
        }
    }

    @Test
    public void readsCountsIdsEventsAndStopsWhenTold() throws Exception {
        // 1500 events at times 0 to 1499, with milestones at i = 0, 500 and 1000.
        List<EventBuilder> batch = new ArrayList<>();
        for (int i = 0; i < 1500; i++)
            batch.add(event("s", i, i).milestone(i % 500 == 0));
        store.insert(batch);

        EventQuery query = EventQuery.DEFAULT.sort(EventColumn.TIME, false);
        long[] ids = store.queryIds(query);
        assertEquals(1500, ids.length);
        assertEquals(1500, store.count(query));
        // Descending time puts time 1499 first; the delta 0 demands an exact match.
        assertEquals(1499, store.getEvent(ids[0]).time(), 0);
        // An unknown id yields null rather than an exception.
        assertNull(store.getEvent(99999));
        // getEvents takes a half-open range of positions in ids, so 10 to 13 returns exactly three
        // events keyed by id, and 5 to 5 returns none.
        Map<Long, Event> some = store.getEvents(ids, 10, 13);
        assertEquals(Arrays.stream(ids, 10, 13).boxed().collect(Collectors.toSet()), some.keySet());
        assertEquals(0, store.getEvents(ids, 5, 5).size());

        List<Double> seen = new ArrayList<>();
        store.forEach(query, e -> {
            seen.add(e.time());
            // Once three times are seen the callback returns false and stops the iteration, so
            // only the first three in query order arrive.
            return seen.size() < 3;
        });
        assertEquals(List.of(1499.0, 1498.0, 1497.0), seen);
        // getMilestones orders by ascending time, whatever the descending sort of the query.
        assertEquals(List.of(0.0, 500.0, 1000.0), store.getMilestones().stream().map(Event::time).toList());
    }
}
