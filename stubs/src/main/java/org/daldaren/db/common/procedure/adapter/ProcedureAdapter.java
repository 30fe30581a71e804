/*
 * Stand-in for the platform's procedure: told the result of an asynchronous read, or its failure.
 */
package org.daldaren.db.common.procedure.adapter;

public class ProcedureAdapter<T> {

    public void execute(T result) {
    }

    public void exception(Throwable t) {
    }
}
