/*
 * Stand-in for the platform's entry point: holds the database session that the application
 * opened on the graph file it was given, and the project resource that the file names.
 */
package org.daldaren;

import org.daldaren.db.Resource;
import org.daldaren.db.Session;

public final class Daldaren {

    private static volatile Session session;

    private Daldaren() {
    }

    /** Makes the given session the current one; null leaves no session current. */
    public static void setSession(Session newSession) {
        session = newSession;
    }

    /** @return the current session, or null when none is open */
    public static Session peekSession() {
        return session;
    }

    /** @return the current session; fails when none is open */
    public static Session getSession() {
        Session current = session;
        if (current == null)
            throw new IllegalStateException("No database session is open");
        return current;
    }

    /** @return the project resource of the current session, or null */
    public static Resource getProjectResource() {
        Session current = session;
        return current != null ? current.getGraph().getProject() : null;
    }
}
