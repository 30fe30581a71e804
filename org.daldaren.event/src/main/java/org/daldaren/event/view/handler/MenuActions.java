/*
 * Builds the event view's context menu anew each time it opens, from the events selected at that
 * moment. Counts of hidden and milestone events decide which Hide, Unhide, Mark and Unmark actions
 * appear, and a single selection adds baseline, clipboard and source actions. Flag and baseline
 * changes appear only when the view is writable. They all go through EventActions.modify, so a
 * click only schedules a background job.
 */
package org.daldaren.event.view.handler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.daldaren.event.Activator;
import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventFlags;
import org.daldaren.event.view.EventView;
import org.daldaren.utils.ui.workbench.WorkbenchUtils;

/**
 * The list of actions shown in the event view ({@link EventView}) context menu.
 */
public class MenuActions extends CompoundContributionItem {

    @Override
    protected IContributionItem[] getContributionItems() {
        // Actions are added in the order they will appear in the menu.
        List<IAction> actions = new ArrayList<>();
        EventView view = EventActions.findView();
        if (view == null)
            return new IContributionItem[0];
        List<Event> events = view.getSelectedEvents();
        // With no selection the menu gets no items at all.
        if (events.isEmpty())
            return new IContributionItem[0];
        boolean writable = view.isWritable();

        // Example: three events selected, one hidden and none milestones gives hidden 1, so both
        // Hide and Unhide are offered, and milestones 0, so only Mark as Milestone is offered.
        int hidden = 0;
        int milestones = 0;
        for (Event e : events) {
            if (e.isHidden())
                hidden++;
            if (e.isMilestone())
                milestones++;
        }
        boolean allHidden = hidden == events.size();
        boolean allMilestones = milestones == events.size();
        // Set only for a single selection; the clipboard, baseline and source actions depend on
        // it.
        Event singleEvent = (events.size() == 1) ? events.get(0) : null;

        if (singleEvent != null && singleEvent.sourceName() != null && ! singleEvent.sourceName().isEmpty()) {
            // The menu label is the source name itself.
            actions.add(new ToClipboardAction(singleEvent.sourceName()));
        }
        if (writable) {
            // The ids are taken now, so an action changes the events that were selected when the
            // menu opened, even if the selection changes later.
            List<Long> ids = events.stream().map(Event::id).toList();
            // Hide & unhide
            if (!allHidden) {
                // Hide and Unhide both write the HIDDEN flag and differ only in the set value.
                actions.add(flagAction("Hide", Activator.HIDE_ICON, view, ids, EventFlags.HIDDEN, true));
            }
            if (hidden > 0) {
                actions.add(flagAction("Unhide", Activator.UNHIDE_ICON, view, ids, EventFlags.HIDDEN, false));
            }
            // Milestones & unmark milestone
            if (!allMilestones) {
                // Milestone actions go through milestoneAction, which writes the MILESTONE flag and
                // also keeps the baseline and labels consistent.
                actions.add(milestoneAction("Mark as Milestone", Activator.MARK_MILESTONE_ICON, view, ids, true));
            }
            if (milestones > 0) {
                actions.add(milestoneAction("Unmark Milestone", Activator.UNMARK_MILESTONE_ICON, view, ids, false));
            }
            if (singleEvent != null) {
                // Without a store, Set Baseline is always offered; modify then schedules nothing.
                boolean baseline = (view.getStore() != null) && singleEvent.id() == view.getBaselineId();
                if (baseline) {
                    actions.add(removeBaselineAction(view));
                } else {
                    actions.add(setBaselineAction(view, singleEvent));
                }
            }
        }
        if (singleEvent != null && singleEvent.sourceName() != null && ! singleEvent.sourceName().isEmpty()) {
            actions.add(new ShowEventSourceAction(view, singleEvent.sourceName()));
        }

        // Return the array of IContributionItem that populate the cascading sub menu
        IContributionItem[] items = new IContributionItem[actions.size()];
        // Each action is wrapped so the compound item can place it in the menu.
        for (int i = 0; i < items.length; i++)
            items[i] = new ActionContributionItem(actions.get(i));
        return items;
    }

    // Modification of a flag of the given events
    private static IAction flagAction(String name, ImageDescriptor icon, EventView view, List<Long> events, int flag, boolean set) {
        // The lambda defers the work until the menu item is clicked; only then is the job
        // scheduled.
        return new SimpleAction(name, icon, () ->
            EventActions.modify(name, view, store -> store.setFlag(events, flag, set)));
    }

    // Single or multiple milestone modification
    private static IAction milestoneAction(String name, ImageDescriptor icon, EventView view, List<Long> events, boolean set) {
        return new SimpleAction(name, icon, () ->
            EventActions.modify(name, view, store -> {
                // All selected events get the flag, including those that already had it.
                store.setFlag(events, EventFlags.MILESTONE, set);
                // An unmarked milestone can no longer be the baseline
                if (!set && events.contains(store.getBaseline())) {
                    // Writes the same 0 that Remove Baseline writes.
                    store.setBaseline(0L);
                }
                // Runs last so the labels reflect the flags and the baseline after both have
                // changed.
                store.correctMilestoneLabels();
            }));
    }

    // Mark an event as a milestone and as the baseline
    private static IAction setBaselineAction(EventView view, Event event) {
        return new SimpleAction("Set Baseline", Activator.SET_BASELINE_ICON, () ->
            EventActions.modify("Set Baseline", view, store -> {
                // The event is made a milestone and relabelled before it becomes the baseline,
                // which keeps the rule that the baseline is a milestone.
                store.setFlag(List.of(event.id()), EventFlags.MILESTONE, true);
                store.correctMilestoneLabels();
                store.setBaseline(event.id());
            }));
    }

    // Stop marking the baseline
    private static IAction removeBaselineAction(EventView view) {
        return new SimpleAction("Remove Baseline", Activator.REMOVE_BASELINE_ICON, () ->
            EventActions.modify("Remove Baseline", view, store -> {
                store.setBaseline(0L);
            }));
    }

    // A menu action which handles an event
    private static class SimpleAction extends Action {

        /**
         * Performs the work of the action; usually it only schedules a job through
         * EventActions.modify.
         */
        private final Runnable runnable;

        SimpleAction(String text, ImageDescriptor image, Runnable runnable) {
            super(text, image);
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }

    }

    // A special case for action which copies some text to the clipboard,
    // which also provides some feedback for the user
    private static class ToClipboardAction extends Action {

        private final String text;

        ToClipboardAction(String text) {
            super(text, Activator.CLIPBOARD_ICON);
            this.text = text;
        }

        @Override
        public void run() {
            // A new Clipboard is made for each copy and disposed in finally, so its system
            // resources are released even if setContents throws.
            Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
            try {
                clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
            } finally {
                clipboard.dispose();
            }

            // Show feedback in the status line of the active part
            IWorkbenchPart part = WorkbenchUtils.getActiveWorkbenchPart();
            if (part != null) {
                IStatusLineManager status = WorkbenchUtils.getStatusLine(part);
                if (status != null) {
                    // Clears any error message first, since the status line shows an error message
                    // in place of a normal one.
                    status.setErrorMessage(null);
                    status.setMessage("Copied '" + text + "' to clipboard");
                }
            }
        }

    }

}
