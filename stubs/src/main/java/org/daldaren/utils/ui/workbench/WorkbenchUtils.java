/*
 * Stand-in for the platform's workbench helpers: the active part, and the status line of a part.
 */
package org.daldaren.utils.ui.workbench;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class WorkbenchUtils {

    private WorkbenchUtils() {
    }

    /** @return the active part of the active page, or null */
    public static IWorkbenchPart getActiveWorkbenchPart() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window != null ? window.getActivePage() : null;
        return page != null ? page.getActivePart() : null;
    }

    /** @return the status line of a view's or an editor's site, or null */
    public static IStatusLineManager getStatusLine(IWorkbenchPart part) {
        IWorkbenchPartSite site = part.getSite();
        if (site instanceof IViewSite)
            return ((IViewSite) site).getActionBars().getStatusLineManager();
        if (site instanceof IEditorSite)
            return ((IEditorSite) site).getActionBars().getStatusLineManager();
        return null;
    }
}
