/*
 * Registers NatTable cell styles and painters for the event table. The static helpers build the
 * label strings that cells must carry for these registrations to apply: a style label from a bit
 * mask of an event's milestone, hidden and return flags, and a column label from a column key.
 * configureStyles registers one style for each of the eight possible masks, so every label
 * styleLabel can produce has a match. configurePainters registers a padded text painter as the
 * default, plus icon painters for three columns. The icon painters are inner classes that read the
 * row's event through the shared model and pick images from the icons.
 */
package org.daldaren.event.view;

import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ImagePainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.CellPainterDecorator;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.PaddingDecorator;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.ui.util.CellEdgeEnum;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventType;
import org.daldaren.event.view.theme.EventTableTheme;

public class EventTableConfiguration extends AbstractRegistryConfiguration {

    public static final String COLUMN_LABEL_PREFIX = "event-column-";
    public static final String STYLE_LABEL_PREFIX = "event-style-";

    /**
     * Each flag is a distinct power of two, so any combination gives a unique mask from 0 to 7.
     */
    public static final int STYLE_MILESTONE = 1;
    public static final int STYLE_HIDDEN = 1 << 1;
    public static final int STYLE_RETURN = 1 << 2;

    private final EventTableModel model;
    private final EventIcons icons;
    private EventTableTheme theme;

    public EventTableConfiguration(EventTableModel model, EventIcons icons, EventTableTheme theme) {
        this.model = model;
        this.icons = icons;
        this.theme = theme;
    }

    /**
     * The theme is read only inside configureRegistry, where its dimmed foreground is fixed into
     * the registered styles, so a new theme shows only after configureRegistry runs again.
     */
    public void setTheme(EventTableTheme theme) {
        this.theme = theme;
    }

    /**
     * The flags are OR-ed into the mask. For example, a hidden milestone that was returned gives
     * 1|2|4 = 7 and the label "event-style-7". A return event and a returned event set the same
     * flag.
     */
    public static String styleLabel(Event e) {
        int style = 0;
        if (e.isMilestone())
            style |= STYLE_MILESTONE;
        if (e.isHidden())
            style |= STYLE_HIDDEN;
        if (e.isReturnEvent() || e.isReturned())
            style |= STYLE_RETURN;
        return STYLE_LABEL_PREFIX + style;
    }

    public static String columnLabel(EventColumns column) {
        return COLUMN_LABEL_PREFIX + column.key();
    }

    @Override
    public void configureRegistry(IConfigRegistry configRegistry) {
        configureStyles(configRegistry);
        configurePainters(configRegistry);
    }

    private void configureStyles(IConfigRegistry configRegistry) {
        FontData[] baseFontData = GUIHelper.DEFAULT_FONT.getFontData();
        Color returnForeground = GUIHelper.getColor(theme.dimmedForeground());

        // The bound 1 << 3 covers all masks up to the highest flag, 4. A new flag would need a
        // larger bound, or its labels would have no registered style.
        for (int mask = 0; mask < (1 << 3); ++mask) {
            int swtStyle = SWT.NORMAL;
            if ((mask & STYLE_MILESTONE) != 0)
                swtStyle |= SWT.BOLD;
            if ((mask & STYLE_HIDDEN) != 0)
                swtStyle |= SWT.ITALIC;
            Style style = new Style();
            // Masks without the milestone or hidden bit keep the default font, so mask 4 changes
            // only the colour and mask 0 registers an empty style.
            if (swtStyle != SWT.NORMAL)
                style.setAttributeValue(CellStyleAttributes.FONT, font(baseFontData, swtStyle));
            if ((mask & STYLE_RETURN) != 0)
                style.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, returnForeground);
            configRegistry.registerConfigAttribute(
                CellConfigAttributes.CELL_STYLE, style, DisplayMode.NORMAL, STYLE_LABEL_PREFIX + mask);
        }

        // The milestone and returned columns hold only icons, so they are centered. One Style
        // instance is registered under both labels.
        Style centered = new Style();
        centered.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, HorizontalAlignmentEnum.CENTER);
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE, centered, DisplayMode.NORMAL, columnLabel(EventColumns.MILESTONE));
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE, centered, DisplayMode.NORMAL, columnLabel(EventColumns.RETURNED));
    }

    /**
     * Each base FontData is copied with its name and height but the given style, so mask 3 gets
     * BOLD|ITALIC in the default font's face and size.
     */
    private static Font font(FontData[] baseFontData, int swtStyle) {
        FontData[] data = new FontData[baseFontData.length];
        for (int i = 0; i < baseFontData.length; ++i) {
            FontData fd = baseFontData[i];
            data[i] = new FontData(fd.getName(), fd.getHeight(), swtStyle);
        }
        return GUIHelper.getFont(data);
    }

    private void configurePainters(IConfigRegistry configRegistry) {
        // Pad the default painter with horizontal padding for all columns. The painter does not
        // resize cells to their text: the plain composite layer hands resize commands to the
        // headers first, so the body rows never grew and every paint asked again.
        ICellPainter text = new PaddingDecorator(new TextPainter(false, true, 2, false), 0, 2, 0, 2);
        // With no label given, this painter is the fallback for every cell that has no more
        // specific painter registered.
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_PAINTER, text, DisplayMode.NORMAL);

        // Add icons to the text painter for those columns that need them.
        ICellPainter eventTypeCellPainter = new CellPainterDecorator(text, CellEdgeEnum.LEFT, 2, new EventTypeImagePainter());
        configRegistry.registerConfigAttribute(
                CellConfigAttributes.CELL_PAINTER, eventTypeCellPainter, DisplayMode.NORMAL,
                columnLabel(EventColumns.EVENT_TYPE));

        // Milestone and return columns only get the icon, no text.
        configRegistry.registerConfigAttribute(
                CellConfigAttributes.CELL_PAINTER, new MilestoneImagePainter(), DisplayMode.NORMAL,
                columnLabel(EventColumns.MILESTONE));
        configRegistry.registerConfigAttribute(
                CellConfigAttributes.CELL_PAINTER, new ReturnStatusImagePainter(), DisplayMode.NORMAL,
                columnLabel(EventColumns.RETURNED));
    }

    /**
     * Base for the icon painters. The image is chosen per cell: the cell's row index is mapped to
     * an event through the model, and a row with no event yields a null image.
     */
    private abstract class EventImagePainter extends ImagePainter {
        EventImagePainter() {
            super(null, true);
        }
        @Override
        protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
            Event event = model.getEvent(cell.getRowIndex());
            return event != null ? getImage(event) : null;
        }
        protected abstract Image getImage(Event e);
    }

    private class EventTypeImagePainter extends EventImagePainter {
        @Override
        protected Image getImage(Event event) {
            // The type is looked up through the model's store, so an event with no known type gets
            // no icon.
            EventType type = model.getEventType(event);
            return type != null ? icons.getEventTypeIcon(type.uri()) : null;
        }
    }

    private class MilestoneImagePainter extends EventImagePainter {
        @Override
        protected Image getImage(Event event) {
            // Non-milestone rows get no image. A milestone icon also depends on whether the event
            // is the store's baseline and whether it is hidden.
            if (!event.isMilestone())
                return null;
            return icons.getMilestoneIcon(
                    event.milestoneLabel(), model.isBaseline(event), event.isHidden());
        }
    }

    private class ReturnStatusImagePainter extends EventImagePainter {
        @Override
        protected Image getImage(Event event) {
            // Called for every event, so icons alone decides what to show for each mix of the
            // three return flags.
            return icons.getReturnIcon(event.isNoReturn(), event.isReturned(), event.isReturnEvent());
        }
    }

}
