/*
 * Keeps an events table in step with the Eclipse UI theme. The constructor reads the current theme
 * and subscribes to the theme engine's change topic when an event broker exists. Each change
 * notice queues a check on the display thread, which recomputes the theme and calls the listener
 * only when it differs. dispose must be called when the table goes away, to unsubscribe and to
 * stop checks that are still queued.
 */
package org.daldaren.event.view.theme;

import java.util.function.Consumer;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTableThemeTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventTableThemeTracker.class);

    private final Display display;
    private final Consumer<EventTableTheme> listener;
    private final IEventBroker broker;
    private final EventHandler handler;
    /**
     * Changed only inside display-thread runnables after construction, so the listener and
     * getTheme see it change in order.
     */
    private EventTableTheme theme;
    /**
     * Set by dispose; queued runnables check it so the listener is not called after dispose.
     */
    private boolean disposed;

    public EventTableThemeTracker(Display display, Consumer<EventTableTheme> listener) {
        this.display = display;
        this.listener = listener;
        // Taken at construction, so getTheme has a value even when no broker exists.
        this.theme = EventTableTheme.current();
        this.broker = broker();
        // The handler exists only when there is a broker to subscribe it to.
        this.handler = (this.broker != null) ? event -> themeChanged() : null;
        if (this.broker != null) {
            this.broker.subscribe(IThemeEngine.Events.THEME_CHANGED, handler);
        }
    }

    private static IEventBroker broker() {
        try {
            if (!PlatformUI.isWorkbenchRunning()) return null;
            return PlatformUI.getWorkbench().getService(IEventBroker.class);
        } catch (RuntimeException e) {
            LOGGER.warn("No event broker available, the Events table will not follow theme changes", e);
            return null;
        }
    }

    public EventTableTheme getTheme() {
        return theme;
    }

    private void themeChanged() {
        // The broker can call the handler on a non-UI thread, so the check is moved onto the
        // display thread.
        display.asyncExec(() -> {
            if (disposed || display.isDisposed()) return;
            EventTableTheme current = EventTableTheme.current();
            // Notices that do not change light into dark or back are dropped, so the listener is
            // not called again for the same theme.
            if (current == theme) return;
            theme = current;
            listener.accept(current);
        });
    }

    public void dispose() {
        // A second call does nothing, so dispose may be called more than once.
        if (disposed) return;
        disposed = true;
        if (broker != null && handler != null) {
            broker.unsubscribe(handler);
        }
    }

}
