/*
 * Stand-in for the platform application that loads the Events plug-in. It opens the event store
 * files named on its command line, registers an event source for each, loads the graph file and
 * runs the workbench; the stores are closed at exit. Arguments:
 *
 *   -graph FILE           the graph file of the database session (else the graph is empty)
 *   -store FILE           an event store, created if missing
 *   -readOnlyStore FILE   an event store opened read-only
 *   -context URI          the context URI of the store named before it
 */
package org.daldaren.application;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.daldaren.Daldaren;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Session;
import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.EventStoreException;
import org.daldaren.event.db.source.EventSources;
import org.daldaren.event.db.source.EventStoreSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application implements IApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);

    private final List<EventStoreSource> sources = new ArrayList<>();

    @Override
    public Object start(IApplicationContext context) throws Exception {
        open((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, new ApplicationAdvisor());
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            for (EventStoreSource source : sources) {
                EventSources.getInstance().unregister(source);
                source.getStore().close();
            }
            Daldaren.setSession(null);
            display.dispose();
        }
    }

    private void open(String[] args) throws IOException {
        EventStoreSource last = null;
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "-graph" -> Daldaren.setSession(new Session(ReadGraph.load(Path.of(args[++i]))));
                case "-store", "-readOnlyStore" -> last = openStore(Path.of(args[i + 1]), args[i++].equals("-readOnlyStore"));
                case "-context" -> {
                    if (last != null)
                        last.contextUri(args[i + 1]);
                    i++;
                }
                default -> {
                    // arguments of the workbench
                }
            }
        }
        if (Daldaren.peekSession() == null)
            Daldaren.setSession(new Session(new ReadGraph(Path.of("").toAbsolutePath())));
        for (EventStoreSource source : sources)
            EventSources.getInstance().register(source);
    }

    private EventStoreSource openStore(Path file, boolean readOnly) {
        try {
            EventStore store = EventStore.open(file, readOnly);
            String name = store.getMetadata(EventStore.META_NAME);
            if (name == null)
                name = file.getFileName().toString();
            EventStoreSource source = new EventStoreSource(name, name, store);
            sources.add(source);
            return source;
        } catch (EventStoreException e) {
            LOGGER.error("Cannot open the event store {}", file, e);
            return null;
        }
    }

    @Override
    public void stop() {
        if (!PlatformUI.isWorkbenchRunning())
            return;
        Display display = PlatformUI.getWorkbench().getDisplay();
        display.syncExec(() -> {
            if (!display.isDisposed())
                PlatformUI.getWorkbench().close();
        });
    }
}
