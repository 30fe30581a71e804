/*
 * Stand-in for the platform's read request: computes a result from the graph.
 */
package org.daldaren.db.common.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

public abstract class UniqueRead<T> {

    public abstract T perform(ReadGraph graph) throws DatabaseException;
}
