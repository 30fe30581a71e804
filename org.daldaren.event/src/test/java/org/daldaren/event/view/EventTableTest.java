/*
 * Drives the full event table widget in a real shell over a store in a temporary folder. It checks
 * that the table shows events, sorts from header clicks, follows store inserts and trims, and
 * keeps the selected event across reloads. Reloads finish asynchronously and are observed through
 * a listener counter, so each step waits on the UI loop for the next count. The static helpers
 * waitUntil and insert are also used by EventIconsTest and EventTableModelTest.
 */
package org.daldaren.event.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventBuilder;
import org.daldaren.event.db.EventColumn;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.db.EventStore;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectRowsCommand;
import org.eclipse.nebula.widgets.nattable.sort.command.SortColumnCommand;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventTableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EventStore store;
    private Shell shell;

    @Before
    public void open() throws Exception {
        store = EventStore.open(tmp.getRoot().toPath().resolve("events.db"));
        shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
    }

    @After
    public void close() {
        shell.dispose();
        store.close();
    }

    /** Runs the UI event loop until the condition holds, at most ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        Display display = Display.getDefault();
        // The deadline bounds the whole wait, so a condition that never holds fails with "timed
        // out" instead of spinning forever.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            if (!display.readAndDispatch()) {
                // With no event pending, a 20 ms timer wakes the sleeping display so that the
                // condition is checked again even if nothing else posts an event.
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    static List<Event> insert(EventStore store, int count) throws Exception {
        List<EventBuilder> batch = new ArrayList<>();
        for (int i = 0; i < count; i++)
            batch.add(new EventBuilder().ordinal(i).time((i * 3) % 4).sourceName("s" + i % 3).tag("t" + i).message("m" + i));
        return store.insert(batch);
    }

    private static List<String> tags(EventTable table) {
        List<String> tags = new ArrayList<>();
        for (int row = 0; row < table.getModel().getRowCount(); row++)
            tags.add(table.getModel().getEvent(row).tag());
        return tags;
    }

    @Test
    public void showsTheStoreSortsByHeaderAndKeepsTheSelectionOverReloads() throws Exception {
        List<Event> events = insert(store, 4);
        EventTable table = new EventTable(shell, store, EventQuery.DEFAULT);
        AtomicInteger reloads = new AtomicInteger();
        table.setReloadListener(reloads::incrementAndGet);
        shell.setSize(1000, 400);
        shell.open();
        waitUntil(() -> reloads.get() == 1);
        // The default query lists the last inserted event first.
        assertEquals(List.of("t3", "t2", "t1", "t0"), tags(table));

        // a click on the Time Stamp header sorts by time, ascending
        int timeColumn = EventColumns.TIMESTAMP.ordinal() + 1;
        // The command takes the table's column position, which here is the EventColumns ordinal
        // plus one.
        table.getControl().doCommand(new SortColumnCommand(table.getControl(), timeColumn, false));
        assertEquals(EventQuery.DEFAULT.sort(EventColumn.TIME, true), table.getQuery());
        waitUntil(() -> reloads.get() == 2);
        // Ascending times 0, 1, 2, 3 belong to t0, t3, t2 and t1.
        assertEquals(List.of("t0", "t3", "t2", "t1"), tags(table));

        // Selects row position 1, which holds t3 after the time sort.
        table.getSelectionLayer().doCommand(new SelectRowsCommand(table.getSelectionLayer(), 0, 1, false, false));
        assertEquals(List.of(events.get(3).id()), table.getSelectedEvents().stream().map(Event::id).toList());
        // The new event has time 0, like t0, and is listed after it, so t3 moves down a row and
        // the selection must follow it.
        store.insert(new EventBuilder().ordinal(9).time(0).tag("new"));
        waitUntil(() -> reloads.get() == 3);
        assertEquals(List.of("t0", "new", "t3", "t2", "t1"), tags(table));
        assertEquals(List.of(events.get(3).id()), table.getSelectedEvents().stream().map(Event::id).toList());

        // Trimming to two leaves three of the five events discarded, which the model reports after
        // the reload.
        store.trim(2);
        waitUntil(() -> reloads.get() == 4);
        assertEquals(2, table.getModel().getRowCount());
        assertEquals(3, table.getModel().getDiscardedEventCount());
    }
}
