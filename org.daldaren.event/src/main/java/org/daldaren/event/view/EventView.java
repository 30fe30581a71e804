/*
 * Eclipse view that shows the events of one event source, chosen in a read-only combo, in an
 * EventTable, and narrows them with a search text plus filter preferences read through the
 * database session. Changes to the source list and to the preferences can come from outside the UI
 * thread, so both are sent through Display.asyncExec before they touch widgets. A table is rebuilt
 * only when the selected source's store changes; its text filter and column state carry over to
 * the new table. The selected source id and the table's column state are written to the memento in
 * saveState and read back in init. The view's selection is the table's selected events, published
 * through an inner provider that is also used for the context menu.
 */
package org.daldaren.event.view;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.daldaren.Daldaren;
import org.daldaren.db.Session;
import org.daldaren.db.common.procedure.adapter.DisposableListener;
import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.source.EventSources;
import org.daldaren.event.db.source.IEventSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View that shows the events of one of the sources managed by the
 * {@link EventSources} service. The shown source is chosen with a source
 * selector and the events can be filtered with a text filter.
 */
public class EventView extends ViewPart {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventView.class);

    private static final String MEMENTO_TABLE_STATE = "tableState";
    private static final String MEMENTO_SOURCE_ID = "sourceId";
    /**
     * Key prefix under which column state is saved and loaded; it is the same for every source, so
     * all sources share one column layout.
     */
    private static final String TABLE_STATE_PREFIX = "events";

    /** Minimum and maximum width of the source selector, in characters. */
    private static final int SOURCE_COMBO_MIN_CHARS = 20;
    private static final int SOURCE_COMBO_MAX_CHARS = 45;

    private Composite body;
    private Combo sourceCombo;
    private Text filterText;
    private Label headerLabel;
    private Composite tableArea;
    private EventTable table;
    private MenuManager menuManager;

    /**
     * Snapshot from the last sourcesChanged call, in the same order as the combo items, so a combo
     * index maps straight to an entry here.
     */
    private List<IEventSource> sources = List.of();
    /**
     * The selection is kept as an id rather than an index so it survives reordering of sources and
     * restoring from the memento; null when no source is present.
     */
    private String selectedSourceId;

    /**
     * Applied on top of the current query whenever a table is created or its query is set;
     * replaced when the preference request delivers a result.
     */
    private EventFilterPreferences filterPreferences = EventFilterPreferences.DEFAULT;

    /**
     * Filled from the memento in init and refreshed from the live table in saveState; it is loaded
     * into each newly created table.
     */
    private Properties tableState = new Properties();

    /**
     * Held in a field so dispose removes the same listener instance that createPartControl added.
     */
    private final EventSources.Listener sourceListener = this::sourcesChangedAsync;
    private final ViewSelectionProvider selectionProvider = new ViewSelectionProvider();

    /**
     * Stays null when no session exists, in which case the DEFAULT preferences remain in use.
     */
    private DisposableListener<EventFilterPreferences> preferenceListener;

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        // The memento is null when the view has no saved state, for example on its first opening.
        if (memento != null) {
            selectedSourceId = memento.getString(MEMENTO_SOURCE_ID);
            String state = memento.getString(MEMENTO_TABLE_STATE);
            if (state != null) {
                try {
                    tableState.load(new StringReader(state));
                } catch (IOException e) {
                    // A failed restore is only logged; the view still opens, using whatever
                    // tableState holds.
                    LOGGER.warn("Failed to restore the state of the Events view", e);
                }
            }
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        body = new Composite(parent, SWT.NONE);
        // Three columns hold the source label, the combo and the filter text; the header label and
        // the table area span all three.
        GridLayoutFactory.fillDefaults().numColumns(3).spacing(4, 2).margins(2, 2).applyTo(body);

        Label sourceLabel = new Label(body, SWT.NONE);
        sourceLabel.setText("Source:");
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(sourceLabel);

        sourceCombo = new Combo(body, SWT.DROP_DOWN | SWT.READ_ONLY);
        sourceCombo.setToolTipText("Selects which event source is shown");
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).applyTo(sourceCombo);
        // Must follow the layout data assignment above, since updateSourceComboWidth returns early
        // when the combo has no GridData.
        updateSourceComboWidth();
        sourceCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int index = sourceCombo.getSelectionIndex();
                // The index is -1 when nothing is selected, and the range check keeps it from
                // pointing past a shorter source list.
                if (index >= 0 && index < sources.size()) {
                    selectedSourceId = sources.get(index).getId();
                    showSelectedSource();
                }
            }
        });

        filterText = new Text(body, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        filterText.setMessage("Filter by tag, message or source");
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(filterText);
        // Every edit of the filter text re-queries the shown table at once.
        filterText.addModifyListener(e -> applyQuery());

        headerLabel = new Label(body, SWT.NONE);
        headerLabel.setText("");
        // Excluded and hidden until updateHeader has a discarded count to show, so it takes no
        // space until then.
        GridDataFactory.fillDefaults().span(3, 1).grab(true, false).exclude(true).applyTo(headerLabel);
        headerLabel.setVisible(false);

        tableArea = new Composite(body, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(tableArea);
        GridDataFactory.fillDefaults().span(3, 1).grab(true, true).applyTo(tableArea);

        menuManager = new MenuManager("#PopupMenu", "org.daldaren.event.view.popup");
        // The menu is emptied before each showing so that contributions registered under the popup
        // id are rebuilt for the current selection.
        menuManager.setRemoveAllWhenShown(true);
        getSite().registerContextMenu("org.daldaren.event.view.popup", menuManager, selectionProvider);
        getSite().setSelectionProvider(selectionProvider);

        // The listener is added before the first sourcesChanged call, so a change made in between
        // still schedules a refresh.
        EventSources.getInstance().addListener(sourceListener);
        trackFilterPreferences();
        sourcesChanged();
    }

    private void trackFilterPreferences() {
        Session session = Daldaren.peekSession();
        if (session == null)
            return;
        // The Display is captured here because the listener's callbacks may come from a thread
        // without UI access.
        Display display = body.getDisplay();
        preferenceListener = new DisposableListener<>() {
            @Override
            public void execute(EventFilterPreferences result) {
                display.asyncExec(() -> {
                    // The result may arrive after the view has closed; a disposed body means the
                    // update is dropped.
                    if (body.isDisposed())
                        return;
                    filterPreferences = result;
                    applyQuery();
                });
            }

            @Override
            public void exception(Throwable t) {
                LOGGER.error("Failed to read Events view filter preferences", t);
            }
        };
        session.asyncRequest(new EventFilterPreferences.Request(), preferenceListener);
    }

    private void sourcesChangedAsync() {
        // Copied into a local so the disposal check and the queued lambda see the same widget;
        // body is null before createPartControl has run.
        Composite b = body;
        if (b == null || b.isDisposed())
            return;
        b.getDisplay().asyncExec(() -> {
            if (!b.isDisposed())
                sourcesChanged();
        });
    }

    /**
     * Example: with sources [A, B, C] and selectedSourceId of B, the combo selects index 1; if the
     * saved id is X, index 0 (A) is chosen and stored; with no sources the id becomes null and
     * showSelectedSource drops the table.
     */
    private void sourcesChanged() {
        sources = EventSources.getInstance().getSources();

        String[] names = new String[sources.size()];
        int selection = -1;
        for (int i = 0; i < sources.size(); i++) {
            IEventSource source = sources.get(i);
            names[i] = source.getName();
            if (source.getId().equals(selectedSourceId))
                selection = i;
        }

        sourceCombo.setItems(names);
        if (selection < 0 && !sources.isEmpty())
            selection = 0; // the selected source is not present so fall back to the first source
        if (selection >= 0) {
            sourceCombo.select(selection);
            selectedSourceId = sources.get(selection).getId();
        } else {
            selectedSourceId = null;
        }
        // With zero or one source there is nothing to choose, so the combo is disabled.
        sourceCombo.setEnabled(sources.size() > 1);
        updateSourceComboWidth();

        showSelectedSource();
    }

    /**
     * Sets the width hint of the source combo to the width of its contents
     * without the combo trim, clamped between {@link #SOURCE_COMBO_MIN_CHARS}
     * and {@link #SOURCE_COMBO_MAX_CHARS} characters.
     */
    private void updateSourceComboWidth() {
        if (sourceCombo == null || sourceCombo.isDisposed())
            return;
        GridData data = (GridData) sourceCombo.getLayoutData();
        if (data == null)
            return;
        int charWidth;
        GC gc = new GC(sourceCombo);
        try {
            gc.setFont(sourceCombo.getFont());
            charWidth = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
        } finally {
            gc.dispose();
        }
        // Asking for a zero content width returns only the combo's trim, which is subtracted from
        // the preferred size to get the width of the items themselves.
        int trim = sourceCombo.computeSize(0, SWT.DEFAULT).x;
        int preferred = Math.max(0, sourceCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x - trim);
        // Example: with an average character width of 7 the bounds are 140 and 315; a content
        // width of 400 gives 315 and one of 80 gives 140.
        int width = Math.max(
                SOURCE_COMBO_MIN_CHARS * charWidth,
                Math.min(SOURCE_COMBO_MAX_CHARS * charWidth, preferred));
        if (data.widthHint != width) {
            data.widthHint = width;
            // The relayout runs only when the hint actually changes, which avoids a layout on
            // every source update.
            body.layout(true);
        }
    }

    /**
     * Linear lookup by id in the current snapshot; returns null when the id is unset or no longer
     * among the sources.
     */
    private IEventSource getSelectedSource() {
        if (selectedSourceId == null)
            return null;
        for (IEventSource source : sources) {
            if (source.getId().equals(selectedSourceId))
                return source;
        }
        return null;
    }

    private void showSelectedSource() {
        EventStore store = null;
        IEventSource source = getSelectedSource();
        if (source != null)
            store = source.getStore();

        // Same store (including none on both sides) means the existing table stays, keeping its
        // scroll position and selection; only the header is refreshed.
        if (table != null && table.getStore() == store) {
            updateHeader();
            return;
        }

        // Read before the old table is disposed, so the new table inherits its query with the
        // current filter text.
        EventQuery query = currentQuery();

        if (table != null) {
            table.dispose();
            // The control is disposed as well so it no longer occupies tableArea before a new one
            // is added.
            table.getControl().dispose();
            table = null;
        }

        // A missing or closed store leaves the table area empty and table null.
        if (store != null && store.isOpen()) {
            table = new EventTable(tableArea, store, filterPreferences.apply(query));
            GridDataFactory.fillDefaults().grab(true, true).applyTo(table.getControl());
            // The saved column state is applied to every table created, so switching sources keeps
            // the user's column layout under the same prefix. An empty state is not loaded, since
            // loading clears the default column widths.
            if (!tableState.isEmpty())
                table.loadState(tableState, TABLE_STATE_PREFIX);
            table.setReloadListener(this::tableReloaded);
            // Forwards each table selection change so listeners on the view's provider are
            // notified.
            table.getSelectionProvider().addSelectionChangedListener(event -> selectionProvider.fireSelectionChanged());
            table.getControl().setMenu(menuManager.createContextMenu(table.getControl()));
        }
        tableArea.layout();
        updateHeader();
        // Listeners are told even without a new table, since the selection now belongs to a
        // different table or to none.
        selectionProvider.fireSelectionChanged();
    }

    private void tableReloaded() {
        // A reload can be reported after the view has been disposed, when the header label is
        // gone.
        if (body.isDisposed())
            return;
        updateHeader();
    }

    private EventQuery currentQuery() {
        EventQuery query = table != null ? table.getQuery() : EventQuery.DEFAULT;
        // The filter text overrides the query's text filter; filterText is null before
        // createPartControl, which leaves no text filter.
        return query.textFilter(filterText != null ? filterText.getText() : null);
    }

    private void applyQuery() {
        // Without a table nothing is queried; the filter text is picked up by currentQuery when
        // the next table is created.
        if (table == null)
            return;
        table.setQuery(filterPreferences.apply(currentQuery()));
        updateHeader();
    }

    private void updateHeader() {
        // Example: a count of 250 shows "250 events in chronological order have been automatically
        // discarded from the event log"; a count of 0, or no table, hides the label.
        long discarded = table != null ? table.getModel().getDiscardedEventCount() : 0;
        boolean show = discarded > 0;
        if (show)
            headerLabel.setText(discarded
                    + " events in chronological order have been automatically discarded from the event log");
        // Visibility and exclusion are toggled together and relayout happens only on a change, so
        // hiding the label also frees its row.
        if (headerLabel.getVisible() != show) {
            headerLabel.setVisible(show);
            ((GridData) headerLabel.getLayoutData()).exclude = !show;
            body.layout();
        }
    }

    /** Events currently selected in the view. */
    public List<Event> getSelectedEvents() {
        return table != null ? table.getSelectedEvents() : List.of();
    }

    /** Store of the shown table, or {@code null} if no table is shown. */
    public EventStore getStore() {
        return table != null ? table.getStore() : null;
    }

    /** Baseline id of the shown table's model, or 0 if no table is shown. */
    public long getBaselineId() {
        return table != null ? table.getModel().getBaselineId() : 0;
    }

    /** Context URI of the currently selected source, or {@code null}. */
    public String getContextUri() {
        IEventSource source = getSelectedSource();
        return source != null ? source.getContextUri() : null;
    }

    /** Name of the currently selected source, or {@code null}. */
    public String getSourceName() {
        IEventSource source = getSelectedSource();
        return source != null ? source.getName() : null;
    }

    /** Query of the shown table, or the default query if no table is shown. */
    public EventQuery getQuery() {
        return table != null ? table.getQuery() : EventQuery.DEFAULT;
    }

    /** Whether events can be written into the currently selected source. */
    public boolean isWritable() {
        IEventSource source = getSelectedSource();
        // False when no source is selected as well as when the selected source reports it is not
        // writable.
        if (source != null && source.isWritable())
            return true;
        return false;
    }

    /** Schedules a refresh of the shown table. */
    public void refresh() {
        if (table != null)
            table.scheduleRefresh();
    }

    @Override
    public void saveState(IMemento memento) {
        super.saveState(memento);
        if (selectedSourceId != null)
            memento.putString(MEMENTO_SOURCE_ID, selectedSourceId);
        // The state is re-read from the live table so the latest column layout is saved; without a
        // table the state loaded in init is written back unchanged.
        if (table != null) {
            tableState = new Properties();
            table.saveState(tableState, TABLE_STATE_PREFIX);
        }
        StringWriter writer = new StringWriter();
        try {
            // Serialised in Properties text form, which init reads back with Properties.load.
            tableState.store(writer, null);
            memento.putString(MEMENTO_TABLE_STATE, writer.toString());
        } catch (IOException e) {
            LOGGER.warn("Failed to save the state of the Events view", e);
        }
    }

    @Override
    public void setFocus() {
        // Focus goes to the table when one is shown, otherwise to the source combo if it still
        // exists.
        if (table != null)
            table.setFocus();
        else if (sourceCombo != null && !sourceCombo.isDisposed())
            sourceCombo.setFocus();
    }

    @Override
    public void dispose() {
        EventSources.getInstance().removeListener(sourceListener);
        if (preferenceListener != null) {
            // Disposing the listener stops further preference results from being delivered to this
            // view.
            preferenceListener.dispose();
            preferenceListener = null;
        }
        if (table != null) {
            table.dispose();
            table = null;
        }
        if (menuManager != null) {
            menuManager.dispose();
            menuManager = null;
        }
        super.dispose();
    }

    /**
     * Selection provider delegating to the events selected in the table.
     */
    private class ViewSelectionProvider implements ISelectionProvider {

        /**
         * A copy-on-write list lets listeners add or remove themselves while fireSelectionChanged
         * is iterating.
         */
        private final List<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<>();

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
            // Built fresh from the table on each call, so it always reflects the table currently
            // shown, or is empty without one.
            return new StructuredSelection(getSelectedEvents());
        }

        @Override
        public void setSelection(ISelection selection) {
            // The table selection is not controlled from outside the view
        }

        void fireSelectionChanged() {
            // Skips building the selection when nobody is listening.
            if (listeners.isEmpty())
                return;
            SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
            for (ISelectionChangedListener listener : listeners)
                listener.selectionChanged(event);
        }
    }
}
