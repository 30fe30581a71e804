/*
 * Stand-in for the platform's default actions: opening a resource in its editor is not rebuilt;
 * the log says which resource would be opened.
 */
package org.daldaren.ui.workbench.action;

import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultActions {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultActions.class);

    private DefaultActions() {
    }

    public static void asyncPerformDefaultAction(Session session, Resource input, boolean alternate, boolean activate, boolean hide) {
        LOGGER.info("Opening {} with its default action", input);
    }
}
