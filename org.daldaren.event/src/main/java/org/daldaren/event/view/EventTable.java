/*
 * Shows the events of an EventStore in a NatTable grid with row selection, click sorting and a row
 * header. Store notifications and query changes go through scheduleRefresh to a delayed background
 * job. That job calls the model's reload and then posts the UI update to the display thread: row
 * header width, structural refresh, restoring the remembered selection, redraw and listener calls.
 * Selection-layer events keep selectedIds current, except while a reload restores the selection,
 * and reach JFace listeners through the inner SelectionProvider. dispose unhooks the store
 * listener, stops the theme tracker and cancels the job, after which refreshes are ignored.
 */
package org.daldaren.event.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.command.StructuralRefreshCommand;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.grid.cell.AlternatingRowConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultColumnHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultCornerDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultRowHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultRowHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.CompositeLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.LayerUtil;
import org.eclipse.nebula.widgets.nattable.layer.cell.AggregateConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.reorder.ColumnReorderLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectRowsCommand;
import org.eclipse.nebula.widgets.nattable.selection.config.DefaultSelectionLayerConfiguration;
import org.eclipse.nebula.widgets.nattable.selection.config.RowOnlySelectionBindings;
import org.eclipse.nebula.widgets.nattable.selection.config.RowOnlySelectionConfiguration;
import org.eclipse.nebula.widgets.nattable.selection.event.ISelectionEvent;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.sort.config.SingleClickSortConfiguration;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventColumn;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.EventStoreException;
import org.daldaren.event.db.EventStoreListener;
import org.daldaren.event.view.theme.EventTableTheme;
import org.daldaren.event.view.theme.EventTableThemeTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event table: the NAT table widget with all the configuration, the data
 * model tracking an {@link EventStore}, selection handling and state
 * persistence.
 */
public class EventTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventTable.class);

    /** Grace period for new-event notifications, collapsing bursts into one reload. */
    private static final long REFRESH_DELAY_MS = 400L;

    /**
     * Shared empty array that means no remembered selection; length checks against it skip all
     * selection restoring.
     */
    private static final long[] NO_IDS = new long[0];
    /**
     * Passed as the row to move into the viewport in SelectRowsCommand; -1 names no row, so
     * restoring a selection never scrolls the table.
     */
    private static final int NO_VIEWPORT_MOVE = -1;

    /** Horizontal space around the row numbers, and the width of one digit. */
    private static final int ROW_HEADER_PADDING = 12;
    /**
     * Row header width is 12 plus 8 per digit: 1234 rows give 4 digits and 44 pixels, and anything
     * under 100 rows still gets 2 digits, so 28 pixels.
     */
    private static final int ROW_HEADER_DIGIT_WIDTH = 8;

    /* Keys appended to the table's prefix in the saved state. */
    private static final String KEY_SORT_COLUMN = ".sortColumn";
    /**
     * With the prefix "events" these become "events.sortColumn" and "events.sortAscending".
     */
    private static final String KEY_SORT_ASCENDING = ".sortAscending";

    private final EventTableModel model;
    private final EventBodyDataProvider bodyDataProvider;
    private final EventSortModel sortModel;
    private final EventIcons icons;
    private final NatTable natTable;
    private final Display display;

    private final SelectionLayer selectionLayer;
    private final DataLayer rowHeaderDataLayer;
    private final SelectionProvider selectionProvider = new SelectionProvider();
    private final EventTableConfiguration tableConfiguration;
    private final EventTableThemeTracker themeTracker;

    /**
     * Both arguments are ignored; any change reported by the store only asks for a delayed reload.
     */
    private final EventStoreListener storeListener = (eventStore, modificationCounter) -> scheduleRefresh();
    private final Job refreshJob;

    /** Told right after the rows were re-fetched. */
    private Runnable reloadListener;

    /** The selection to restore when the rows are re-fetched under the user. */
    private long[] selectedIds = NO_IDS;
    /**
     * True on the UI thread while a reload restores the selection, so the selection events that
     * restoring causes do not overwrite selectedIds.
     */
    private boolean restoringSelection;
    /**
     * Volatile because the job thread reads it in reload while dispose writes it on the UI thread.
     */
    private volatile boolean disposed;

    /**
     * The query is set on the model before the data providers are built, the layer stack is built
     * bottom up, and the store listener and first refresh come last, once the job exists.
     */
    public EventTable(Composite parent, EventStore store, EventQuery initialQuery) {
        model = new EventTableModel(store);
        model.setQuery(initialQuery);
        bodyDataProvider = new EventBodyDataProvider(model);
        sortModel = new EventSortModel(initialQuery, this::setQuery);

        DataLayer bodyDataLayer = new DataLayer(bodyDataProvider);
        // Initial column widths by column index
        for (EventColumns column : EventColumns.all())
            bodyDataLayer.setColumnWidthByPosition(column.ordinal(), column.defaultWidth());
        // Both accumulators add to the same label stack, so a cell gets its column and event style
        // labels plus the alternating row label.
        AggregateConfigLabelAccumulator labelAccumulator = new AggregateConfigLabelAccumulator();
        labelAccumulator.add(new EventLabelAccumulator());
        labelAccumulator.add(new AlternatingRowConfigLabelAccumulator(bodyDataLayer));
        bodyDataLayer.setConfigLabelAccumulator(labelAccumulator);

        ColumnReorderLayer reorderLayer = new ColumnReorderLayer(bodyDataLayer);
        ColumnHideShowLayer hideShowLayer = new ColumnHideShowLayer(reorderLayer);
        // The false flag leaves out the default configuration, so the one added next, with its
        // bindings changed, is the one that applies.
        selectionLayer = new SelectionLayer(hideShowLayer, false);
        selectionLayer.addConfiguration(new DefaultSelectionLayerConfiguration() {
            @Override
            protected void addSelectionUIBindings() {
                // Row-only bindings stand in for the cell-selection bindings, so clicks and keys
                // select whole rows.
                addConfiguration(new RowOnlySelectionBindings());
            }

            @Override
            protected void addSearchUIBindings() {
                // No search bindings
            }
        });
        selectionLayer.addConfiguration(new RowOnlySelectionConfiguration());
        ViewportLayer viewportLayer = new ViewportLayer(selectionLayer);

        IDataProvider columnHeaderDataProvider = new DefaultColumnHeaderDataProvider(headerLabels());
        DataLayer columnHeaderDataLayer = new DataLayer(columnHeaderDataProvider);
        // Given no selection layer, so header clicks do not select columns and the header does not
        // follow the body's selection.
        ColumnHeaderLayer columnHeaderLayer = new ColumnHeaderLayer(columnHeaderDataLayer, viewportLayer,
                new SelectionLayer[0], true);
        // The default sort configuration is off and the single-click one is added instead;
        // sortModel turns each sort change into a new query through setQuery.
        SortHeaderLayer<Event> sortHeaderLayer = new SortHeaderLayer<>(columnHeaderLayer, sortModel, false);
        sortHeaderLayer.addConfiguration(new SingleClickSortConfiguration());

        IDataProvider rowHeaderDataProvider = new DefaultRowHeaderDataProvider(bodyDataProvider);
        rowHeaderDataLayer = new DefaultRowHeaderDataLayer(rowHeaderDataProvider);
        RowHeaderLayer rowHeaderLayer = new RowHeaderLayer(rowHeaderDataLayer, viewportLayer, selectionLayer);
        DataLayer cornerDataLayer = new DataLayer(
                new DefaultCornerDataProvider(columnHeaderDataProvider, rowHeaderDataProvider));
        CornerLayer cornerLayer = new CornerLayer(cornerDataLayer, rowHeaderLayer, sortHeaderLayer);
        // Two by two grid: corner and column header in the top row, row header and body below.
        CompositeLayer compositeLayer = new CompositeLayer(2, 2);
        compositeLayer.setChildLayer(GridRegion.CORNER, cornerLayer, 0, 0);
        compositeLayer.setChildLayer(GridRegion.COLUMN_HEADER, sortHeaderLayer, 1, 0);
        compositeLayer.setChildLayer(GridRegion.ROW_HEADER, rowHeaderLayer, 0, 1);
        compositeLayer.setChildLayer(GridRegion.BODY, viewportLayer, 1, 1);

        // Auto-configuration is off, so configure must be called after the table configuration has
        // been added.
        natTable = new NatTable(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED,
                compositeLayer, false);
        display = natTable.getDisplay();

        // The callback lets icons redraw the table, for example once an image has become
        // available.
        icons = new EventIcons(natTable, this::repaint);
        themeTracker = new EventTableThemeTracker(display, this::themeChanged);
        tableConfiguration = new EventTableConfiguration(model, icons, themeTracker.getTheme());
        natTable.addConfiguration(tableConfiguration);
        natTable.configure();
        // The theme is applied after configure so its styling lands on the configured registry.
        natTable.setTheme(themeTracker.getTheme().createConfiguration());
        new EventTableTooltip(natTable);
        // Sizes the row header for the row count the model has at this point; each reload sizes it
        // again.
        updateRowHeaderWidth();

        selectionLayer.addLayerListener(event -> {
            if (event instanceof ISelectionEvent) {
                if (!restoringSelection)
                    selectedIds = selectedEventIds();
                // Posted to the display queue, so listeners are told after the current event
                // processing has finished.
                display.asyncExec(selectionProvider::fireSelectionChanged);
            }
        });
        natTable.addMouseListener(new SelectOnRightClick());

        refreshJob = new Job("Refresh Events") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return reload();
            }
        };
        // A system job, kept out of the progress views; SHORT priority lets it run ahead of longer
        // background work.
        refreshJob.setSystem(true);
        refreshJob.setPriority(Job.SHORT);

        store.addListener(storeListener);
        // Disposing the widget also disposes this table, so the store listener is removed even
        // when dispose is never called directly.
        natTable.addDisposeListener(e -> dispose());
        scheduleRefresh();
    }

    /** Keep the row header wide enough for the last row number. */
    private void updateRowHeaderWidth() {
        // With 0 rows Math.max(1, 0) gives "1", one digit, raised to 2, so the width is 12 + 2 * 8
        // = 28.
        int digits = Math.max(2, Integer.toString(Math.max(1, bodyDataProvider.getRowCount())).length());
        int width = ROW_HEADER_PADDING + digits * ROW_HEADER_DIGIT_WIDTH;
        // Only set when the width differs, so reloads that keep the digit count leave the layer
        // alone.
        if (rowHeaderDataLayer.getColumnWidthByPosition(0) != width)
            rowHeaderDataLayer.setColumnWidthByPosition(0, width);
    }

    private static String[] headerLabels() {
        List<EventColumns> columns = EventColumns.all();
        String[] labels = new String[columns.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = columns.get(i).header();
        return labels;
    }

    public NatTable getControl() {
        return natTable;
    }

    public EventTableModel getModel() {
        return model;
    }

    public EventStore getStore() {
        return model.getStore();
    }

    public ISelectionProvider getSelectionProvider() {
        return selectionProvider;
    }

    public SelectionLayer getSelectionLayer() {
        return selectionLayer;
    }

    public EventQuery getQuery() {
        return model.getQuery();
    }

    /**
     * The event cache is re-fetched in the background after the query changes.
     *
     * @param query The new query. Unchanged queries are accepted without doing
     *     anything.
     */
    public void setQuery(EventQuery query) {
        if (model.setQuery(query)) {
            sortModel.setQuery(query);
            scheduleRefresh();
        }
    }

    /**
     * Re-fetches the events after a short grace period, so that bursts of
     * notifications cause only one reload.
     */
    public void scheduleRefresh() {
        if (disposed)
            return;
        // A waiting run is dropped and the 400 ms wait starts again, so notifications less than
        // 400 ms apart keep pushing the reload back until they pause.
        refreshJob.cancel(); // Join multiple consecutive notifications into one refresh
        refreshJob.schedule(REFRESH_DELAY_MS);
    }

    /**
     * Runs on the job thread: only model.reload happens there, and every widget change is posted
     * to the display thread.
     */
    private IStatus reload() {
        if (disposed)
            return Status.CANCEL_STATUS;

        try {
            model.reload();
        } catch (EventStoreException e) {
            LOGGER.error("Failed to reload events from {}", model.getStore().getFile(), e);
            // Cancel rather than an error status; the model was not reloaded, so the table keeps
            // its previous rows.
            return Status.CANCEL_STATUS;
        }

        // A table disposed between the reload and this runnable is skipped.
        display.asyncExec(() -> {
            if (natTable.isDisposed())
                return;
            bodyDataProvider.updateTimeFormat();
            updateRowHeaderWidth();
            // The structural refresh changes the selection and fires selection events; the flag
            // stops those events from replacing the remembered IDs, and the finally block clears
            // it even if a command throws.
            restoringSelection = true;
            try {
                natTable.doCommand(new StructuralRefreshCommand());
                restoreSelection();
            } finally {
                restoringSelection = false;
            }
            natTable.redraw();
            // Fired once after restoring, since the events behind the same rows may have changed
            // even when the selection kept its IDs.
            selectionProvider.fireSelectionChanged();
            if (reloadListener != null)
                reloadListener.run();
        });
        return Status.OK_STATUS;
    }

    /** Told when the events were re-fetched. */
    public void setReloadListener(Runnable listener) {
        reloadListener = listener;
    }

    /** Redraws the table unless it has been disposed. */
    private void repaint() {
        if (!natTable.isDisposed())
            natTable.redraw();
    }

    /**
     * Both the base theme and the table's own registry entries depend on the colors, so both are
     * rebuilt before redrawing.
     */
    private void themeChanged(EventTableTheme theme) {
        if (natTable.isDisposed())
            return;
        // The base styling depends on the theme colors
        natTable.setTheme(theme.createConfiguration());
        tableConfiguration.setTheme(theme);
        tableConfiguration.configureRegistry(natTable.getConfigRegistry());
        natTable.redraw();
    }

    /** The events fully selected in the table, in the table's display order. */
    private long[] selectedEventIds() {
        // Selection positions go to row indexes through the selection layer, and indexes go to
        // event IDs through the model.
        int[] rows = selectionLayer.getFullySelectedRowPositions();
        if (rows.length == 0)
            return NO_IDS;
        long[] result = new long[rows.length];
        for (int i = 0; i < rows.length; i++)
            result[i] = model.getIdAt(selectionLayer.getRowIndexByPosition(rows[i]));
        return result;
    }

    /**
     * Puts the remembered events that exist in the current view back into the
     * selection, without moving the viewport.
     */
    private void restoreSelection() {
        if (selectedIds.length == 0)
            return;
        // The rows come back as row indexes and are used as selection-layer positions; the layers
        // below only reorder or hide columns, so the two agree.
        int[] rows = model.rowsOf(selectedIds);
        if (rows.length == 0)
            return; // None of the events in the current view
        // The first row replaces the whole selection; the rest are added as with Ctrl held, so
        // rows [5, 9, 12] select 5 alone and then add 9 and 12.
        selectionLayer.doCommand(
                new SelectRowsCommand(selectionLayer, 0, new int[] { rows[0]}, false, false, NO_VIEWPORT_MOVE));
        if (rows.length > 1) {
            selectionLayer.doCommand(new SelectRowsCommand(selectionLayer, 0,
                    Arrays.copyOfRange(rows, 1, rows.length), false, true, NO_VIEWPORT_MOVE));
        }
    }

    /**
     * @return The events fully selected in the table, in the table's display
     *     order.
     */
    public List<Event> getSelectedEvents() {
        int[] rows = selectionLayer.getFullySelectedRowPositions();
        if (rows.length == 0)
            return List.of();
        int[] indexes = new int[rows.length];
        for (int i = 0; i < rows.length; i++)
            indexes[i] = selectionLayer.getRowIndexByPosition(rows[i]);
        // Indexes are passed in display order, so the list follows the table's order, not the
        // order of selection.
        return model.getEvents(indexes);
    }

    /**
     * Saves the column layout, hidden columns, widths and the sort order.
     *
     * @param properties The state to save into.
     * @param prefix A prefix making the keys unique for the instance.
     */
    public void saveState(Properties properties, String prefix) {
        // NatTable saves its layer state, including column order, hidden columns and widths, under
        // the prefix; the sort order comes from the current query.
        natTable.saveState(prefix, properties);
        EventQuery query = model.getQuery();
        properties.setProperty(prefix + KEY_SORT_COLUMN, query.getSortColumn().name());
        properties.setProperty(prefix + KEY_SORT_ASCENDING, Boolean.toString(query.isAscending()));
    }

    /**
     * Restores the column layout and the sort order.
     *
     * @param properties The saved state.
     * @param prefix The prefix saved with {@link #saveState}.
     */
    public void loadState(Properties properties, String prefix) {
        try {
            // A broken or incompatible saved layout is logged and the default layout kept, and the
            // sort order is still restored.
            natTable.loadState(prefix, properties);
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to restore the layout of the Events table, using defaults", e);
        }
        String columnName = properties.getProperty(prefix + KEY_SORT_COLUMN);
        if (columnName != null) {
            try {
                EventColumn column = EventColumn.valueOf(columnName);
                // Any value except exactly "false", including a missing key, means ascending.
                boolean ascending = !"false".equals(properties.getProperty(prefix + KEY_SORT_ASCENDING));
                // Goes through setQuery, so a restored sort that matches the current query causes
                // no reload.
                setQuery(model.getQuery().sort(column, ascending));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Ignoring unknown Events table sort column {}", columnName);
            }
        }
    }

    public void setFocus() {
        if (!natTable.isDisposed())
            natTable.setFocus();
    }

    /**
     * Can be reached both directly and through the dispose listener; the flag makes the second
     * call do nothing.
     */
    public void dispose() {
        if (disposed)
            return;
        disposed = true;
        model.getStore().removeListener(storeListener);
        themeTracker.dispose();
        refreshJob.cancel();
    }

    /**
     * Selects the row under the cursor when the right button is pressed on a
     * row not in the selection.
     */
    private class SelectOnRightClick extends MouseAdapter {

        @Override
        public void mouseDown(MouseEvent e) {
            // SWT numbers the right mouse button 3.
            if (e.button != 3)
                return;
            int columnPosition = natTable.getColumnPositionByX(e.x);
            int rowPosition = natTable.getRowPositionByY(e.y);
            // Row position 0 is the column header row of the grid, and negative positions mean the
            // cursor is outside all cells.
            if (columnPosition < 0 || rowPosition <= 0)
                return; // Off a cell, or on the column header
            // Column 0 is the row header; select the row anyway
            if (columnPosition == 0)
                columnPosition = 1;
            // The grid position includes the header row, so it is converted to the selection
            // layer's positions before comparing.
            int selectionRow = LayerUtil.convertRowPosition(natTable, rowPosition, selectionLayer);
            for (int selected : selectionLayer.getFullySelectedRowPositions()) {
                if (selected == selectionRow)
                    return; // Already selected, preserve the selection for the actions
            }
            // Issued on the table in grid coordinates; without Shift or Ctrl it replaces the
            // selection with this one row.
            natTable.doCommand(new SelectRowsCommand(natTable, columnPosition, rowPosition, false, false));
        }
    }

    /** Adds the column and event style labels used for configuring the body cells. */
    private class EventLabelAccumulator implements IConfigLabelAccumulator {

        @Override
        public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
            // The accumulator is attached to the body data layer, where positions equal indexes,
            // so the column position is looked up as an index.
            EventColumns column = EventColumns.byIndex(columnPosition);
            if (column != null)
                configLabels.addLabel(EventTableConfiguration.columnLabel(column));
            // Rows the model returns no event for get no style label, only the column and
            // alternating labels.
            Event event = model.getEvent(rowPosition);
            if (event != null)
                configLabels.addLabel(EventTableConfiguration.styleLabel(event));
        }
    }

    /** Exposes the selected events as a structured selection. */
    private class SelectionProvider implements ISelectionProvider {

        /**
         * Only used on the UI thread, from the selection-layer listener and the reload runnable.
         */
        private final List<ISelectionChangedListener> listeners = new ArrayList<>();

        @Override
        public void addSelectionChangedListener(ISelectionChangedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            listeners.remove(listener);
        }

        @Override
        public ISelection getSelection() {
            // Built fresh on each call from the table's current selection.
            return new StructuredSelection(getSelectedEvents());
        }

        @Override
        public void setSelection(ISelection selection) {
            // Selecting from the outside is not supported
        }

        void fireSelectionChanged() {
            // Skipped when no one listens, and after disposal, because getSelection reads the
            // selection layer of the table.
            if (listeners.isEmpty() || natTable.isDisposed())
                return;
            SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
            // Iterates a copy, so a listener may remove itself while being notified.
            for (ISelectionChangedListener listener : new ArrayList<>(listeners))
                listener.selectionChanged(event);
        }
    }
}
