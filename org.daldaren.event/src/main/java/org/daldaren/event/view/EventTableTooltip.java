/*
 * Supplies tooltips for the event table. A column header cell shows its column's tooltip, found by
 * column index. The milestone and returned icon cells show none, and other body cells fall back to
 * the default content tooltip.
 */
package org.daldaren.event.view;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.tooltip.NatTableContentTooltip;
import org.eclipse.swt.widgets.Event;

public class EventTableTooltip extends NatTableContentTooltip {

    public EventTableTooltip(NatTable natTable) {
        // Tooltips appear only over cells in the regions labelled COLUMN_HEADER and BODY.
        super(natTable, new String[] { GridRegion.COLUMN_HEADER, GridRegion.BODY });
    }

    @Override
    protected String getText(Event event) {
        int columnPosition = natTable.getColumnPositionByX(event.x);
        int rowPosition = natTable.getRowPositionByY(event.y);
        ILayerCell cell = natTable.getCellByPosition(columnPosition, rowPosition);
        // A point outside any cell gives no tooltip.
        if (cell == null)
            return null;
        LabelStack labels = cell.getConfigLabels();
        if (labels.hasLabel(GridRegion.COLUMN_HEADER)) {
            // The column index, not the visible position, identifies the column; an unknown index
            // gives no tooltip.
            EventColumns column = EventColumns.byIndex(cell.getColumnIndex());
            return column != null ? column.tooltip() : null;
        } else if (labels.hasLabel(EventTableConfiguration.columnLabel(EventColumns.MILESTONE)) ||
                   labels.hasLabel(EventTableConfiguration.columnLabel(EventColumns.RETURNED))) {
            return null; // Disable tooltips on icons
        } else {
            // Default to cell value contents.
            return super.getText(event);
        }
    }

}
