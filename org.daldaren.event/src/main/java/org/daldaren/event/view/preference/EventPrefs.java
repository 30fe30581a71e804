/*
 * Reads the Events view filter preferences of a project from the platform database. Each flag is
 * a literal value related to the project resource by its own relation; a flag that is not set, or
 * whose relation is not in the database, reads as false.
 */
package org.daldaren.event.view.preference;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;

public final class EventPrefs {

    /** The relations of the flags are this prefix followed by the flag's name. */
    public static final String RELATION_PREFIX = "http://www.daldaren.org/EventPreferences-1.0/";

    private EventPrefs() {
    }

    public static boolean hideInfoEvents(ReadGraph graph, Resource project) {
        return flag(graph, project, "hideInfoEvents");
    }

    public static boolean hideWarningEvents(ReadGraph graph, Resource project) {
        return flag(graph, project, "hideWarningEvents");
    }

    public static boolean hideReturnEvents(ReadGraph graph, Resource project) {
        return flag(graph, project, "hideReturnEvents");
    }

    public static boolean showHiddenEvents(ReadGraph graph, Resource project) {
        return flag(graph, project, "showHiddenEvents");
    }

    public static boolean showOnlyMilestones(ReadGraph graph, Resource project) {
        return flag(graph, project, "showOnlyMilestones");
    }

    public static boolean showOnlyActiveEvents(ReadGraph graph, Resource project) {
        return flag(graph, project, "showOnlyActiveEvents");
    }

    private static boolean flag(ReadGraph graph, Resource project, String name) {
        Resource relation = graph.getPossibleResource(RELATION_PREFIX + name);
        return relation != null && Boolean.parseBoolean(graph.getPossibleRelatedValue(project, relation));
    }
}
