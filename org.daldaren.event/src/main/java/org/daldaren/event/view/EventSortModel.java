/*
 * Lets the NatTable sorting UI drive the sort column and direction of an EventQuery instead of
 * sorting rows in memory. The sorted column is derived on demand by matching the query's sort
 * column against EventColumns. A sort or clear builds a re-sorted query, keeps it as the current
 * one and pushes it to the sink, which runs the new query. No comparators are supplied, since
 * ordering comes from the query.
 */
package org.daldaren.event.view;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.sort.ISortModel;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.daldaren.event.db.EventQuery;

/**
 * Adapter exposing the sorting of an {@link EventQuery} as an {@link ISortModel}.
 * <p>
 * Sorting the table produces a re-sorted query that is passed to the query sink.
 */
public class EventSortModel implements ISortModel {

    private final Consumer<EventQuery> querySink;
    /**
     * Replaced on every sort, clear or setQuery; all sort state queries read from it.
     */
    private EventQuery query;

    /**
     * @param query the query viewed through the table
     * @param querySink receives the query sorted via {@link #sort} or {@link #clear()}
     */
    public EventSortModel(EventQuery query, Consumer<EventQuery> querySink) {
        this.query = query;
        this.querySink = querySink;
    }

    /** @param query the new view query, kept without sorting it */
    public void setQuery(EventQuery query) {
        // Does not call the sink, so this only updates what the sort indicators report.
        this.query = query;
    }

    /** @return the table column index of the query's sort column, <code>-1</code> if no column sorts by it */
    private int sortedColumnIndex() {
        List<EventColumns> columns = EventColumns.all();
        for (int i = 0; i < columns.size(); i++) {
            // The first column whose sort column is identical to the query's wins, so at most one
            // column is ever reported as sorted.
            if (columns.get(i).sortColumn() == query.getSortColumn())
                return i;
        }
        return -1;
    }

    @Override
    public List<Integer> getSortedColumnIndexes() {
        int index = sortedColumnIndex();
        // Either no column or exactly one; multi-column sorting is never reported.
        return (index < 0) ? Collections.emptyList() : Collections.singletonList(index);
    }

    @Override
    public boolean isColumnIndexSorted(int columnIndex) {
        if (sortedColumnIndex() == columnIndex)
            return true;
        return false;
    }

    @Override
    public SortDirectionEnum getSortDirection(int columnIndex) {
        if (!isColumnIndexSorted(columnIndex))
            return SortDirectionEnum.NONE;
        return query.isAscending() ? SortDirectionEnum.ASC : SortDirectionEnum.DESC;
    }

    @Override
    public int getSortOrder(int columnIndex) {
        // The single sorted column has sort order 0; every other column gets -1.
        return isColumnIndexSorted(columnIndex) ? 0 : -1;
    }

    @Override
    public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
        // Empty, because the rows are sorted by the query rather than compared in memory.
        return Collections.emptyList();
    }

    @Override
    public Comparator<?> getColumnComparator(int columnIndex) {
        return null;
    }

    @Override
    public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
        EventColumns column = EventColumns.byIndex(columnIndex);
        if (column == null)
            return;
        // NONE, or a null direction, restores the default sort column and direction instead of
        // sorting by the clicked column.
        if (sortDirection == null || sortDirection == SortDirectionEnum.NONE) {
            // Revert to the default query sorting
            query = query.sort(EventQuery.DEFAULT.getSortColumn(), EventQuery.DEFAULT.isAscending());
        }
        else {
            // The accumulate flag is not consulted, so a new sort always replaces the previous
            // one.
            query = query.sort(column.sortColumn(), sortDirection == SortDirectionEnum.ASC);
        }
        // The sink is called on every sort, even when the resulting sort equals the current one.
        querySink.accept(query);
    }

    /** Reverts to the default query sorting. */
    @Override
    public void clear() {
        query = query.sort(EventQuery.DEFAULT.getSortColumn(), EventQuery.DEFAULT.isAscending());
        // Like a NONE sort, this always pushes the default-sorted query to the sink.
        querySink.accept(query);
    }
}
