package org.daldaren.event.db.source;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry and central access point of available {@link IEventSource event sources}.
 *
 */
public final class EventSources {

    @FunctionalInterface
    public static interface Listener {
        public void sourcesChanged();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(EventSources.class);

    private static final EventSources INSTANCE = new EventSources();

    /**
     * Copy-on-write lists let lookups and listener notification iterate without locking while
     * other threads register or unregister sources.
     */
    private final CopyOnWriteArrayList<IEventSource> sources = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private EventSources() {
    }

    public static EventSources getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an event source. An existing source with the same id is
     * replaced.
     *
     * @param source event source
     */
    public void register(IEventSource source) {
        // Replace and add run as one step, so two threads registering the same id at once leave
        // only one of the sources in the list.
        synchronized (sources) {
            IEventSource previous = findById(source.getId());
            if (previous != null)
                sources.remove(previous);
            sources.add(source);
        }
        LOGGER.debug("Registered event source {}", source);
        // Listeners are notified on the registering thread after the list has changed, so they see
        // the new source.
        fireSourcesChanged();
    }

    /**
     * Unregisters an event source.
     *
     * @param source event source to unregister
     */
    public void unregister(IEventSource source) {
        if (sources.remove(source)) {
            LOGGER.debug("Unregistered event source {}", source);
            fireSourcesChanged();
        }
    }

    /**
     * Unregisters an event source by id.
     *
     * @param id event source id to unregister
     * @return the source that was unregistered, or {@code null} if not
     * registered
     */
    public IEventSource unregister(String id) {
        IEventSource source = findById(id);
        if (source != null)
            unregister(source);
        return source;
    }

    /**
     * @return registered event sources
     */
    public List<IEventSource> getSources() {
        // The copy is sorted by descending priority, then by name ignoring case; the registry
        // order itself is left untouched.
        List<IEventSource> result = new ArrayList<>(sources);
        result.sort(Comparator.comparingInt(IEventSource::getPriority).reversed()
                .thenComparing(IEventSource::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * @param id event source id
     * @return the registered source with the given id, or {@code null} if no
     * such source is registered
     */
    public IEventSource findById(String id) {
        for (IEventSource source : sources) {
            // A registered source with a null id throws here. A null argument returns null rather
            // than throwing.
            if (source.getId().equals(id))
                return source;
        }
        return null;
    }

    /**
     * @param contextUri context URI
     * @return the source that belongs to the given context URI, or
     * {@code null}
     */
    public IEventSource findByContextUri(String contextUri) {
        if (contextUri == null)
            return null;

        // Sources are searched in priority order, so when several share a context URI the
        // highest-priority one wins.
        for (IEventSource source : getSources()) {
            if (contextUri.equals(source.getContextUri()))
                return source;
        }
        return null;
    }

    /**
     * @return the default event source (first in priority order), or
     * {@code null} if none available
     */
    public IEventSource getDefaultSource() {
        List<IEventSource> sources = getSources();
        // With sources of priority 5 and 0, the priority 5 source is the default; ties go to the
        // alphabetically first name.
        return sources.isEmpty() ? null : sources.get(0);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void fireSourcesChanged() {
        for (Listener listener : listeners) {
            // A failing listener is logged and skipped so the remaining listeners are still
            // notified.
            try {
                listener.sourcesChanged();
            } catch (Exception e) {
                LOGGER.error("Event source listener {} failed", listener, e);
            }
        }
    }

}
