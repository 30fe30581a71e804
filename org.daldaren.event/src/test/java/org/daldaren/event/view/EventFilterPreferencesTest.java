/*
 * Checks that the filter preferences request reads event filter flags stored as literal values on
 * the current project, and that apply copies them into an event query. The session helper writes
 * its lines to a graph file in the temporary folder, loads it and makes it the current session.
 * The read helper turns the asynchronous request into a blocking call. The After method clears the
 * current session so that no test sees another test's graph.
 */
package org.daldaren.event.view;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.daldaren.Daldaren;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Session;
import org.daldaren.db.common.procedure.adapter.ProcedureAdapter;
import org.daldaren.event.db.EventQuery;
import org.daldaren.event.view.preference.EventPrefs;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventFilterPreferencesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeSession() {
        // The current session is static and outlives each test instance, so it must be cleared
        // here.
        Daldaren.setSession(null);
    }

    /** Opens a session on a graph file of the given lines. */
    static Session session(TemporaryFolder tmp, String... lines) throws Exception {
        // Each call overwrites the same graph.txt in the test's folder; EventIconsTest reuses this
        // helper and puts its PNG beside it, because ReadGraph resolves literal values relative to
        // the file's folder.
        Path file = tmp.getRoot().toPath().resolve("graph.txt");
        Files.write(file, List.of(lines));
        // ReadGraph.load throws IOException on an unknown directive or a line with too few fields,
        // which fails the test before any request runs.
        Session session = new Session(ReadGraph.load(file));
        Daldaren.setSession(session);
        return session;
    }

    private static EventFilterPreferences read(Session session) throws Exception {
        CompletableFuture<EventFilterPreferences> result = new CompletableFuture<>();
        // The adapter forwards either the single result or the failure into the future, so an
        // exception from the request resurfaces from get wrapped in an ExecutionException.
        session.asyncRequest(new EventFilterPreferences.Request(), new ProcedureAdapter<EventFilterPreferences>() {
            @Override
            public void execute(EventFilterPreferences preferences) {
                result.complete(preferences);
            }

            @Override
            public void exception(Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits at most ten seconds, so a request that never answers fails with a TimeoutException
        // instead of hanging.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void requestReadsTheProjectsFlagsAndApplyPutsThemInTheQuery() throws Exception {
        String project = "http://x/Project";
        // Only the project's properties count: showHiddenEvents is set on another resource, and
        // hideReturnEvents is stored as false.
        EventFilterPreferences preferences = read(session(tmp,
                "project " + project,
                "property " + project + " " + EventPrefs.RELATION_PREFIX + "hideInfoEvents true",
                "property " + project + " " + EventPrefs.RELATION_PREFIX + "showOnlyMilestones true",
                "property " + project + " " + EventPrefs.RELATION_PREFIX + "hideReturnEvents false",
                "property http://x/Other " + EventPrefs.RELATION_PREFIX + "showHiddenEvents true"));
        assertEquals(new EventFilterPreferences(true, false, false, false, true, false), preferences);

        // The input query already has a text filter and showHiddenEvents true; the expected result
        // keeps the text filter but not showHiddenEvents, so apply overwrites the flags it holds
        // and leaves the other query fields alone.
        EventQuery query = preferences.apply(EventQuery.DEFAULT.textFilter("pump").showHiddenEvents(true));
        assertEquals(EventQuery.DEFAULT.textFilter("pump").hideInfoEvents(true).showOnlyMilestones(true), query);
        // With the text filter removed, applying the defaults must reset the flags and give back
        // exactly EventQuery.DEFAULT.
        assertEquals(EventQuery.DEFAULT, EventFilterPreferences.DEFAULT.apply(query.textFilter(null)));
    }

    @Test
    public void withoutAProjectTheDefaultsApply() throws Exception {
        // The graph names a model but no project, so the request yields DEFAULT.
        assertEquals(EventFilterPreferences.DEFAULT, read(session(tmp, "model http://x/Model")));
    }
}
