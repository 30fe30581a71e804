/*
 * Holds the six event filter flags and applies them to an EventQuery. The nested Request reads the
 * flags from the current project's preferences in the database, so callers run it through a
 * database session and then call apply on each query. Without a project the Request yields
 * DEFAULT.
 */
package org.daldaren.event.view;

import org.daldaren.Daldaren;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.common.request.UniqueRead;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.view.preference.EventPrefs;

/**
 * Filter preferences applied to event queries.
 */
public record EventFilterPreferences(boolean hideInfoEvents, boolean hideWarningEvents, boolean hideReturnEvents,
        boolean showHiddenEvents, boolean showOnlyMilestones, boolean showOnlyActiveEvents) {

    /**
     * All flags false, so applying DEFAULT passes every flag as false.
     */
    public static final EventFilterPreferences DEFAULT = new EventFilterPreferences(false, false, false, false, false,
            false);

    public EventQuery apply(EventQuery query) {
        // Each flag is set through the query's own methods in a chain, and the query returned by
        // the last call is the result.
        return query.hideInfoEvents(this.hideInfoEvents)
                .hideWarningEvents(this.hideWarningEvents)
                .hideReturnEvents(this.hideReturnEvents)
                .showHiddenEvents(this.showHiddenEvents)
                .showOnlyMilestones(this.showOnlyMilestones)
                .showOnlyActiveEvents(this.showOnlyActiveEvents);
    }

    /**
     * Database read that gathers each flag from EventPrefs for the project resource.
     */
    public static class Request extends UniqueRead<EventFilterPreferences> {
        @Override
        public EventFilterPreferences perform(ReadGraph graph) throws DatabaseException {
            Resource project = Daldaren.getProjectResource();
            // With no active project there are no stored preferences to read, so the unfiltered
            // DEFAULT is returned.
            if (project == null)
                return DEFAULT;
            return new EventFilterPreferences(EventPrefs.hideInfoEvents(graph, project),
                    EventPrefs.hideWarningEvents(graph, project), EventPrefs.hideReturnEvents(graph, project),
                    EventPrefs.showHiddenEvents(graph, project), EventPrefs.showOnlyMilestones(graph, project),
                    EventPrefs.showOnlyActiveEvents(graph, project));
        }
    }

}
