/*
 * Defines the Events table columns in display order, each with a lookup key, header text, tooltip,
 * default pixel width and the EventColumn the query sorts by. The declaration order is the column
 * index: byIndex, count and EventSortModel all depend on the ALL list, which is built from
 * values().
 */
package org.daldaren.event.view;

import java.util.List;

import org.daldaren.event.db.EventColumn;

/**
 * The columns of the Events table: identity, display metadata, and the
 * {@link EventColumn} used when sorting by them.
 */
public enum EventColumns {

    /**
     * Declaration order fixes the table positions, INDEX at 0 through SOURCE_NAME at 8; reordering
     * constants changes which column each index refers to in the data and sort models.
     */
    INDEX("index", "#", "Event Index", 70, EventColumn.ORDINAL),
    TIMESTAMP("timestamp", "Time Stamp", "Time Stamp", 100, EventColumn.TIME),
    MILESTONE("milestone", "M", "Is Milestone?", 20, EventColumn.MILESTONE),
    EVENT_TYPE("eventType", "Type", "Event Type", 110, EventColumn.TYPE),
    RETURNED("returned", "R", "Has Event Returned?", 20, EventColumn.RETURNED),
    TAG("tag", "Tag", "Tag Name", 120, EventColumn.TAG),
    MESSAGE("message", "Message", "Message", 260, EventColumn.MESSAGE),
    RETURN_TIME("returnTime", "Return Time", "Return Event Time Stamp", 100, EventColumn.RETURN_TIME),
    SOURCE_NAME("sourceName", "Source", "Event Source Name", 150, EventColumn.SOURCE_NAME);

    /** The width of image column cells (milestone / returned). */
    static final int ICON_WIDTH = 20;

    /**
     * Matched by byKey, so keys must stay unique across constants for lookups to be unambiguous.
     */
    private final String key;
    private final String header;
    private final String tooltip;
    private final int defaultWidth;
    private final EventColumn sortColumn;

    private EventColumns(String key, String header, String tooltip, int defaultWidth, EventColumn sortColumn) {
        this.key = key;
        this.header = header;
        this.tooltip = tooltip;
        this.defaultWidth = defaultWidth;
        this.sortColumn = sortColumn;
    }

    /** @return the key identifying this column */
    public String key() {
        return key;
    }

    public String header() {
        return header;
    }

    public String tooltip() {
        return tooltip;
    }

    public int defaultWidth() {
        return defaultWidth;
    }

    /** @return the column the query is sorted by when sorting by this column */
    public EventColumn sortColumn() {
        return sortColumn;
    }

    /**
     * Built once from values(); List.of gives an immutable list, so all() can hand out the same
     * instance without copying.
     */
    private static final List<EventColumns> ALL = List.of(values());

    public static List<EventColumns> all() {
        return ALL;
    }

    public static int count() {
        return ALL.size();
    }

    /** @return the column at the given position, or <code>null</code> for an out-of-range position */
    public static EventColumns byIndex(int columnIndex) {
        // With nine columns, byIndex(8) gives SOURCE_NAME while byIndex(9) and byIndex(-1) give
        // null.
        return (columnIndex >= 0 && columnIndex < ALL.size()) ? ALL.get(columnIndex) : null;
    }

    public static EventColumns byKey(String key) {
        for (EventColumns column : ALL) {
            // Linear scan in column order. An unknown key, or a null key, since equals(null) is
            // false, falls through to null.
            if (column.key.equals(key))
                return column;
        }
        return null;
    }
}
