/*
 * Stand-in for the platform's workbench advisor: one window with the Events perspective and a
 * status line; the workbench state is saved at exit and restored at start.
 */
package org.daldaren.application;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationAdvisor extends WorkbenchAdvisor {

    static final String PERSPECTIVE_ID = "org.daldaren.stubs.perspective";

    @Override
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        configurer.setSaveAndRestore(true);
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new WorkbenchWindowAdvisor(configurer) {
            @Override
            public void preWindowOpen() {
                configurer.setInitialSize(new Point(1100, 600));
                configurer.setTitle("Events");
                configurer.setShowCoolBar(false);
                configurer.setShowStatusLine(true);
            }
        };
    }

    /** The perspective that shows the Events view. */
    public static class Perspective implements IPerspectiveFactory {

        @Override
        public void createInitialLayout(IPageLayout layout) {
            layout.setEditorAreaVisible(false);
            layout.addView("org.daldaren.event.view", IPageLayout.LEFT, 1.0f, layout.getEditorArea());
        }
    }
}
