/*
 * Checks that the sort model turns NatTable sort requests into sorted copies of its base query and
 * hands each copy to a sink, here a list that records them in order. The model also reports the
 * sort state back to the table: which column indexes are sorted, in which direction, and at which
 * position in the sort order.
 */
package org.daldaren.event.view;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.event.db.EventColumn;
import org.daldaren.event.db.EventQuery;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.junit.Test;

public class EventSortModelTest {

    private final List<EventQuery> sunk = new ArrayList<>();
    private final EventQuery filtered = EventQuery.DEFAULT.textFilter("pump");
    /**
     * The base query carries a text filter that every sunk query must keep.
     */
    private final EventSortModel model = new EventSortModel(filtered, sunk::add);

    @Test
    public void sortingAColumnSortsTheQueryByItsColumn() {
        int tag = EventColumns.TAG.ordinal();
        model.sort(tag, SortDirectionEnum.DESC, false);
        assertEquals(List.of(filtered.sort(EventColumn.TAG, false)), sunk);
        assertEquals(List.of(tag), model.getSortedColumnIndexes());
        assertEquals(SortDirectionEnum.DESC, model.getSortDirection(tag));
        assertEquals(0, model.getSortOrder(tag));
        // A column that is not sorted reports NONE and sort order -1.
        assertEquals(SortDirectionEnum.NONE, model.getSortDirection(EventColumns.INDEX.ordinal()));
        assertEquals(-1, model.getSortOrder(EventColumns.INDEX.ordinal()));

        model.sort(EventColumns.EVENT_TYPE.ordinal(), SortDirectionEnum.ASC, true);
        assertEquals(filtered.sort(EventColumn.TYPE, true), sunk.get(1));
        // An index past the known columns is ignored, and nothing new reaches the sink.
        model.sort(99, SortDirectionEnum.ASC, false);
        assertEquals(2, sunk.size());
    }

    @Test
    public void noneAndClearGoBackToTheDefaultSort() {
        // NONE sends the unsorted base query, and the model then reports the INDEX column as
        // sorted descending.
        model.sort(EventColumns.TAG.ordinal(), SortDirectionEnum.NONE, false);
        assertEquals(filtered, sunk.get(0));
        assertEquals(List.of(EventColumns.INDEX.ordinal()), model.getSortedColumnIndexes());
        assertEquals(SortDirectionEnum.DESC, model.getSortDirection(EventColumns.INDEX.ordinal()));

        // setQuery adds nothing to the sink, and a severity sort shows no sorted column; clear
        // then sends the base query once more.
        model.setQuery(filtered.sort(EventColumn.SEVERITY, true));
        assertEquals(List.of(), model.getSortedColumnIndexes());
        model.clear();
        assertEquals(List.of(filtered, filtered), sunk);
    }
}
