/*
 * Stand-in for the platform's database session: runs read requests on the graph off the caller's
 * thread, one at a time, and reports each result to its procedure.
 */
package org.daldaren.db;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.daldaren.db.common.procedure.adapter.DisposableListener;
import org.daldaren.db.common.procedure.adapter.ProcedureAdapter;
import org.daldaren.db.common.request.UniqueRead;

public class Session {

    private final ReadGraph graph;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Database Session");
        thread.setDaemon(true);
        return thread;
    });

    public Session(ReadGraph graph) {
        this.graph = graph;
    }

    public ReadGraph getGraph() {
        return graph;
    }

    public <T> void asyncRequest(UniqueRead<T> request, ProcedureAdapter<T> procedure) {
        executor.execute(() -> {
            T result;
            try {
                result = request.perform(graph);
            } catch (Throwable t) {
                if (!isDisposed(procedure))
                    procedure.exception(t);
                return;
            }
            if (!isDisposed(procedure))
                procedure.execute(result);
        });
    }

    private static boolean isDisposed(ProcedureAdapter<?> procedure) {
        return procedure instanceof DisposableListener && ((DisposableListener<?>) procedure).isDisposed();
    }
}
