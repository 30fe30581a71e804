/*
 * Checks the text EventBodyDataProvider gives each cell of an EventTableModel loaded from a store,
 * in the default and the 'Seconds' time format, and the style labels that EventTableConfiguration
 * derives from event flags. The time format is read from the instance preferences of
 * org.daldaren.charts, which @After resets.
 */
package org.daldaren.event.view;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventBuilder;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.db.EventStore;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventBodyDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final IEclipsePreferences charts = InstanceScope.INSTANCE.getNode("org.daldaren.charts");

    @After
    public void resetTimeFormat() {
        charts.remove("chart.timeformat");
    }

    @Test
    public void cellTextsInBothTimeFormats() throws Exception {
        try (EventStore store = EventStore.open(tmp.getRoot().toPath().resolve("events.db"))) {
            // Time 3725.5 is 1 h 2 min 5.5 s, shown as 1:02:05.500; the return at 3730.25 becomes
            // the started event's return time, 1:02:10.250.
            List<Event> events = store.insert(List.of(
                    new EventBuilder().ordinal(7).time(3725.5).sourceName("Pump 1").tag("start").label("Started")
                            .type("http://x/Start", "Start", 600).typeNumber(42),
                    new EventBuilder().ordinal(7).time(3730.25).sourceName("Pump 1").returnEvent(true),
                    new EventBuilder().time(1).typeNumber(5)));
            EventTableModel model = new EventTableModel(store);
            model.setQuery(EventQuery.DEFAULT);
            model.reload();
            EventBodyDataProvider provider = new EventBodyDataProvider(model);
            assertEquals(3, provider.getRowCount());
            assertEquals(EventColumns.count(), provider.getColumnCount());

            Event started = store.getEvent(events.get(0).id());
            // Expected texts indexed by each column's ordinal; the type column joins the type
            // number and the label as '42: Start'.
            String[] expected = { "7", "1:02:05.500", "", "42: Start", "", "start", "Started", "1:02:10.250", "Pump 1" };
            for (EventColumns column : EventColumns.all())
                assertEquals(column.name(), expected[column.ordinal()], provider.getDataValue(column, started));
            Event untyped = store.getEvent(events.get(2).id());
            // Without a type, only the type number shows.
            assertEquals("5", provider.getDataValue(EventColumns.EVENT_TYPE, untyped));
            assertEquals("", provider.getDataValue(EventColumns.INDEX, untyped));
            assertEquals("", provider.getDataValue(EventColumns.RETURN_TIME, untyped));
            // A column index past SOURCE_NAME, and row 3, one past the last of three rows, both
            // give empty text rather than an exception.
            assertEquals("", provider.getDataValue(EventColumns.SOURCE_NAME.ordinal() + 1, 0));
            assertEquals("", provider.getDataValue(0, 3));

            // Changing the preference alone leaves the text unchanged until updateTimeFormat is
            // called.
            charts.put("chart.timeformat", "Seconds");
            assertEquals("1:02:05.500", provider.getDataValue(EventColumns.TIMESTAMP, started));
            provider.updateTimeFormat();
            // The 'Seconds' format shows grouped seconds with two decimals: 3725.5 becomes
            // 3,725.50.
            assertEquals("3,725.50", provider.getDataValue(EventColumns.TIMESTAMP, started));
            assertEquals("3,730.25", provider.getDataValue(EventColumns.RETURN_TIME, started));
        }
    }

    @Test
    public void styleLabelsTellMilestoneHiddenAndReturnStatus() {
        // One builder is reused, so each line adds to the flags already set: milestone gives 1,
        // adding hidden gives 3, adding return event gives 7.
        EventBuilder event = new EventBuilder();
        assertEquals("event-style-0", EventTableConfiguration.styleLabel(event.build()));
        assertEquals("event-style-1", EventTableConfiguration.styleLabel(event.milestone(true).build()));
        assertEquals("event-style-3", EventTableConfiguration.styleLabel(event.hidden(true).build()));
        assertEquals("event-style-7", EventTableConfiguration.styleLabel(event.returnEvent(true).build()));
        // Being returned also yields 4, the same as a return event, while noReturn alone leaves 0.
        assertEquals("event-style-4", EventTableConfiguration.styleLabel(new EventBuilder().returnedBy(3).build()));
        assertEquals("event-style-0", EventTableConfiguration.styleLabel(new EventBuilder().noReturn(true).build()));
    }
}
