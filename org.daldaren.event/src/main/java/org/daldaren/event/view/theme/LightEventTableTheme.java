/*
 * NatTable light theme settings for the events table, built on the modern configuration. Cells and
 * column headers are left-aligned in the default font. Even rows are white and odd rows are a very
 * light gray. Selection uses the system list selection colors.
 */
package org.daldaren.event.view.theme;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.theme.ModernNatTableThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;

/**
 * A thin subclass of {@link ModernNatTableThemeConfiguration} that uses the default
 * system fonts for the cells.
 */
public class LightEventTableTheme extends ModernNatTableThemeConfiguration {

    public LightEventTableTheme() {
        defaultHAlign = HorizontalAlignmentEnum.LEFT;
        cHeaderHAlign = HorizontalAlignmentEnum.LEFT;
        defaultFont = GUIHelper.DEFAULT_FONT;
        cHeaderFont = GUIHelper.DEFAULT_FONT;
        cHeaderSelectionFont = GUIHelper.DEFAULT_FONT;
        defaultSelectionFont = GUIHelper.DEFAULT_FONT;

        evenRowBgColor = GUIHelper.COLOR_WHITE;
        // A very light gray against white even rows gives a faint stripe.
        oddRowBgColor = GUIHelper.getColor(0xF7, 0xF7, 0xF7);

        // The system list selection colors make table selection look like other lists on the
        // platform.
        defaultSelectionBgColor = GUIHelper.COLOR_LIST_SELECTION;
        defaultSelectionFgColor = GUIHelper.COLOR_LIST_SELECTION_TEXT;
        selectionAnchorSelectionBgColor = GUIHelper.COLOR_LIST_SELECTION;
        selectionAnchorSelectionFgColor = GUIHelper.COLOR_LIST_SELECTION_TEXT;

        // Grid lines are also drawn between column headers.
        renderColumnHeaderGridLines = true;
    }

}
