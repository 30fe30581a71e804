/*
 * Chooses between a light and a dark table theme from the active Eclipse UI theme. current() takes
 * the active theme's id and picks DARK when it contains "dark" in any case; a missing workbench,
 * theme engine, active theme or id gives LIGHT. Each constant creates a new NatTable configuration
 * and a new dimmed foreground color on every call, so callers own what they get.
 */
package org.daldaren.event.view.theme;

import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.nebula.widgets.nattable.style.theme.ThemeConfiguration;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selection of the NatTable theme based on the active theme of the Eclipse UI.
 */
public enum EventTableTheme {

    LIGHT {
        @Override
        public ThemeConfiguration createConfiguration() {
            // A new configuration on every call, never shared between tables.
            return new LightEventTableTheme();
        }
        @Override
        public RGB dimmedForeground() {
            return new RGB(160, 160, 160);
        }
    },

    DARK {
        @Override
        public ThemeConfiguration createConfiguration() {
            return new DarkEventTableTheme();
        }
        @Override
        public RGB dimmedForeground() {
            return new RGB(0x80, 0x80, 0x80);
        }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(EventTableTheme.class);

    public abstract ThemeConfiguration createConfiguration();
    public abstract RGB dimmedForeground();

    /**
     * @return The type of the event table theme to use in the event view.
     */
    public static EventTableTheme current() {
        ITheme theme = activeTheme();
        if (theme == null) return LIGHT;
        String id = theme.getId();
        // For example an id of "Theme.Dark" lowercases to contain "dark" and gives DARK; a null id
        // gives LIGHT.
        return (id != null && id.toLowerCase().contains("dark")) ? DARK : LIGHT;
    }

    private static ITheme activeTheme() {
        try {
            // Without a running workbench, as in headless runs, there is no theme, and current()
            // picks LIGHT.
            if (!PlatformUI.isWorkbenchRunning()) return null;
            IThemeEngine engine = PlatformUI.getWorkbench().getService(IThemeEngine.class);
            return engine != null ? engine.getActiveTheme() : null;
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to resolve the active Eclipse theme, using the light Events table theme", e);
            return null;
        }
    }

}
