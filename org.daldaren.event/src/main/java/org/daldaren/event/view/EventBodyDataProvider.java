/*
 * Supplies the text of each Events table body cell, given a column index and a row index. The
 * column is found through EventColumns.byIndex and the row's event through the shared
 * EventTableModel. Each column is then turned into a string with the EventFormat helpers. The
 * timestamp-versus-seconds choice is cached at construction and re-read only when
 * updateTimeFormat() is called, so each cell is rendered without a preference lookup.
 */
package org.daldaren.event.view;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventType;
import org.daldaren.event.util.EventFormat;

public class EventBodyDataProvider implements IDataProvider {

    private final EventTableModel model;

    /**
     * Cached so that rendering many cells does not query the preference store each time; stale
     * until updateTimeFormat() is called.
     */
    private boolean useTimeFormat;

    public EventBodyDataProvider(EventTableModel model) {
        this.model = model;
        this.useTimeFormat = EventFormat.useTimeFormat();
    }

    public EventTableModel getModel() {
        return model;
    }

    /** Call this when the time format preference has changed. */
    public void updateTimeFormat() {
        useTimeFormat = EventFormat.useTimeFormat();
    }

    @Override
    public int getColumnCount() {
        return EventColumns.count();
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        EventColumns column = EventColumns.byIndex(columnIndex);
        // Out-of-range column indexes yield an empty cell instead of an exception.
        if (column == null)
            return "";
        Event event = model.getEvent(rowIndex);
        // A row for which the model returns no event also renders as an empty cell, which keeps
        // the overload below free of null checks.
        if (event == null)
            return "";
        return getDataValue(column, event);
    }

    /**
     * @param column a table column
     * @param event a table row; not <code>null</code>
     * @return a {@link String} value in the table cell. The cell gets the empty {@link String} for <code>null</code> values.
     */
    public String getDataValue(EventColumns column, Event event) {
        switch (column) {
            case TIMESTAMP: return EventFormat.formatTime(event.time(), useTimeFormat);
            // The ordinal may be null, which yields an empty cell rather than "null".
            case INDEX: return event.ordinal() != null ? String.valueOf(event.ordinal()) : "";
            case EVENT_TYPE: {
                // The event type is looked up through the model; it may be null, which
                // formatEventType handles by falling back to the type number or "".
                EventType type = model.getEventType(event);
                return EventFormat.formatEventType(event, type);
            }
            case MESSAGE: return event.displayMessage();
            // MILESTONE and RETURNED cells carry no text from this provider.
            case MILESTONE: return "";
            case RETURNED: return "";
            // Only events with a return time get a value, formatted in the same style as
            // TIMESTAMP, so 12.5 shows as "12.50" when seconds are in use.
            case RETURN_TIME: return event.returnTime() != null ? EventFormat.formatTime(event.returnTime().doubleValue(), useTimeFormat) : "";
            case TAG: return EventFormat.nullToEmpty(event.tag());
            case SOURCE_NAME: return EventFormat.nullToEmpty(event.sourceName());
            default: return "";
        }
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        // The table is read-only; any attempt to edit a cell fails.
        throw new UnsupportedOperationException("The Events table is not editable");
    }

}
