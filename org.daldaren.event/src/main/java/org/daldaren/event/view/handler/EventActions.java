/*
 * Locates the event view on the active workbench page and runs changes to its event store in
 * background jobs. findView feeds getSelectedEvents, and handlers pair it with modify. modify
 * reads the store from the view when it is called, wraps a StoreOperation in an Eclipse Job and
 * turns an EventStoreException into a logged ERROR status. Nothing here waits for the job, so
 * callers must not expect the change to be applied when modify returns.
 */
package org.daldaren.event.view.handler;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventStore;
import org.daldaren.event.db.EventStoreException;
import org.daldaren.event.view.EventView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a set of common methods which can be used by event handlers.
 */
public final class EventActions {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventActions.class);

    /**
     * Holds only static helpers, so no instances are made.
     */
    private EventActions() {}

    // Returns the event view of the active workbench page, otherwise null
    public static EventView findView() {
        // Can be null, for example when no workbench window is active; each null step below ends
        // in a null result.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null)
            return null;
        IWorkbenchPage page = window.getActivePage();
        if (page == null)
            return null;
        // findView returns null when the view is not open on this page, and that null passes
        // straight through.
        return (EventView) page.findView("org.daldaren.event.view");
    }

    // Get selected events from the event view table, if the event view is found
    public static List<Event> getSelectedEvents() {
        EventView view = findView();
        // Without a view the result is an empty immutable list, so callers can loop over it
        // without a null check.
        return (view != null) ? view.getSelectedEvents() : List.of();
    }

    /**
     * Runs an event store modification operation in a background job.
     *
     * @param name      Name of the job, used also in error messages
     * @param view      Event view used to find out the store
     * @param operation Operation to perform on the store
     */
    public static void modify(String name, EventView view, StoreOperation operation) {
        // With no view or no store, nothing is scheduled and the caller gets no signal.
        EventStore store = (view != null) ? view.getStore() : null;
        if (store == null) {
            return;
        }
        // The store is captured now, so the job works on this store even if the view switches
        // stores before the job runs.
        Job job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    operation.perform(store);
                } catch (EventStoreException e) {
                    // The store file is logged with the job name to show which store failed.
                    LOGGER.error("{} failed for event store {}", name, store.getFile(), e);
                    // Returning ERROR lets the job framework report the failure; any other
                    // exception from the operation is not caught here.
                    return new Status(IStatus.ERROR, "org.daldaren.event", name + " failed", e);
                }
                return Status.OK_STATUS;
            }
        };
        // Marks the job as a system job rather than a user job with a progress dialog.
        job.setUser(false);
        job.schedule();
    }

    /**
     * An operation performed on an event store.
     */
    @FunctionalInterface
    public interface StoreOperation {
        /**
         * Runs inside the job, off the UI thread; a thrown EventStoreException becomes the job's
         * error status.
         */
        void perform(EventStore store) throws EventStoreException;
    }

}
