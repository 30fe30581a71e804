/*
 * Menu action that finds the database resource matching an event's source name and opens it with
 * its default action. The constructor takes the context URI from the event view and stays disabled
 * without one. run sends a ResolveEventSource read asynchronously, and the callback opens the
 * result or logs a failure. The read resolves the URI, moves up to its model when there is one,
 * and queries the dependency index by Name. When nothing matches, the action does nothing and
 * shows nothing.
 */
package org.daldaren.event.view.handler;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.daldaren.Daldaren;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.common.procedure.adapter.ProcedureAdapter;
import org.daldaren.db.common.request.UnaryRead;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.genericrelation.IndexQueries;
import org.daldaren.db.layer0.request.PossibleModel;
import org.daldaren.event.view.EventView;
import org.daldaren.operation.Layer0X;
import org.daldaren.scl.runtime.function.Function;
import org.daldaren.ui.workbench.action.DefaultActions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu action used to open the source of an event
 * (indicated by the {@code sourceName} property of the event)
 * in default editor.
 */
public class ShowEventSourceAction extends Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShowEventSourceAction.class);

    // Event source resolving query for the context which owns the list of events
    private static class ResolveEventSource extends UnaryRead<SourceRef, Resource> {

        ResolveEventSource(String contextUri, String sourceName) {
            super(new SourceRef(contextUri, sourceName));
        }

        @Override
        public Resource perform(ReadGraph graph) throws DatabaseException {
            // A URI that resolves to no resource gives null, so nothing is opened.
            Resource context = graph.getPossibleResource(parameter.contextUri());
            if (context == null) {
                return null;
            }

            // Search the model of the context, or the context itself if it has no model
            Resource model = graph.syncRequest(new PossibleModel(context));
            if (model == null) {
                model = context;
            }

            Layer0X L0X = Layer0X.getInstance(graph);
            // The index query is reached as an SCL Function adapted from the DependencyResources
            // relation, called with graph, root and query.
            Function dependencyResources = graph.adapt(L0X.DependencyResources, Function.class);

            // Query the dependency index for resources with the source name
            @SuppressWarnings("unchecked")
            List<Resource> indexed = (List<Resource>) dependencyResources.apply(graph, model, IndexQueries.quoteTerm("Name", parameter.sourceName()));
            // Only the first hit is used; an empty result means no source, and the order among
            // several hits comes from the index.
            return indexed.isEmpty() ? null : indexed.get(0);
        }

    }

    private final String contextUri;
    private final String sourceName;

    public ShowEventSourceAction(EventView view, String sourceName) {
        // The label shows the source name, so the user sees what will be opened.
        super("Show Event Source (" + sourceName + ")");
        this.contextUri = view.getContextUri();
        this.sourceName = sourceName;
        // Disabled when the view has no context URI, since the read would have no starting point.
        setEnabled(this.contextUri != null);
    }

    @Override
    public void run() {
        // Checked again in case run is called directly while the action is disabled.
        if (this.contextUri == null)
            return;

        Daldaren.getSession().asyncRequest(new ResolveEventSource(this.contextUri, this.sourceName), new ProcedureAdapter<Resource>() {
            @Override
            public void execute(Resource source) {
                // A null result is ignored without any message to the user.
                if (source != null)
                    DefaultActions.asyncPerformDefaultAction(Daldaren.getSession(), source, false, false, false);
            }

            @Override
            public void exception(Throwable t) {
                // Failures in the read are only logged, with both the source name and the context.
                LOGGER.error("Failed to resolve event source {} in {}", sourceName, contextUri, t);
            }
        });
    }


    /**
     * As a record it has equals and hashCode based on both values, which the request parameter
     * relies on.
     */
    private record SourceRef(String contextUri, String sourceName) {
    }

}
