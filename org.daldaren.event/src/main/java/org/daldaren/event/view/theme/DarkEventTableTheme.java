/*
 * NatTable dark theme settings for the events table. The constructor sets inherited configuration
 * fields after the superclass has set its own, so these values replace the stock dark ones, and
 * NatTable applies them when the configuration is registered. Cells and column headers are
 * left-aligned in the default font. Even and odd rows alternate two dark grays. Header,
 * sort-header and selected-header states share one flat background, and selection is drawn in a
 * blue tone with white text.
 */
package org.daldaren.event.view.theme;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.theme.DarkNatTableThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.graphics.Color;

public class DarkEventTableTheme extends DarkNatTableThemeConfiguration {

    /**
     * Static, so the colors are fetched once when the class loads and shared by all instances.
     */
    private static final Color BACKGROUND = GUIHelper.getColor(47, 47, 47);
    /**
     * Slightly lighter than BACKGROUND; it is used for odd rows to give the table a striped look.
     */
    private static final Color ALTERNATE = GUIHelper.getColor(54, 54, 54);
    private static final Color FOREGROUND = GUIHelper.getColor(204, 204, 204);
    private static final Color HEADER_BACKGROUND = GUIHelper.getColor(62, 62, 62);
    private static final Color GRID_LINE = GUIHelper.getColor(70, 70, 70);
    private static final Color SELECTION = GUIHelper.getColor(38, 79, 120);

    public DarkEventTableTheme() {
        // Left alignment replaces the superclass setting for both cells and column headers.
        defaultHAlign = HorizontalAlignmentEnum.LEFT;
        cHeaderHAlign = HorizontalAlignmentEnum.LEFT;
        // The same default font is used in every state, so selecting a cell or header does not
        // change the font.
        defaultFont = GUIHelper.DEFAULT_FONT;
        cHeaderFont = GUIHelper.DEFAULT_FONT;
        cHeaderSelectionFont = GUIHelper.DEFAULT_FONT;
        defaultSelectionFont = GUIHelper.DEFAULT_FONT;

        defaultBgColor = BACKGROUND;
        defaultFgColor = FOREGROUND;
        evenRowBgColor = BACKGROUND;
        oddRowBgColor = ALTERNATE;

        cHeaderBgColor = HEADER_BACKGROUND;
        cHeaderFgColor = FOREGROUND;
        // Both gradient colors equal the header background, so the header is drawn flat instead of
        // shaded.
        cHeaderGradientBgColor = HEADER_BACKGROUND;
        cHeaderGradientFgColor = HEADER_BACKGROUND;
        cHeaderSelectionBgColor = HEADER_BACKGROUND;
        cHeaderSelectionFgColor = FOREGROUND;
        cHeaderSelectionGradientBgColor = HEADER_BACKGROUND;
        cHeaderSelectionGradientFgColor = HEADER_BACKGROUND;

        // Sort headers, selected or not, look the same as plain headers, so sorting does not
        // recolor a column.
        sortHeaderBgColor = HEADER_BACKGROUND;
        sortHeaderFgColor = FOREGROUND;
        sortHeaderGradientBgColor = HEADER_BACKGROUND;
        sortHeaderGradientFgColor = HEADER_BACKGROUND;
        selectedSortHeaderBgColor = HEADER_BACKGROUND;
        selectedSortHeaderFgColor = FOREGROUND;
        selectedSortHeaderGradientBgColor = HEADER_BACKGROUND;
        selectedSortHeaderGradientFgColor = HEADER_BACKGROUND;

        // The anchor cell uses the same colors as the rest of the selection, so it is not drawn
        // apart.
        defaultSelectionBgColor = SELECTION;
        defaultSelectionFgColor = GUIHelper.COLOR_WHITE;
        selectionAnchorSelectionBgColor = SELECTION;
        selectionAnchorSelectionFgColor = GUIHelper.COLOR_WHITE;

        gridLineColor = GRID_LINE;
        // Grid lines are also drawn between column headers, in the GRID_LINE color.
        renderColumnHeaderGridLines = true;
    }

}
