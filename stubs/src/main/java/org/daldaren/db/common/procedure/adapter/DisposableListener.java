/*
 * Stand-in for the platform's disposable listener: once disposed, it hears nothing more.
 */
package org.daldaren.db.common.procedure.adapter;

public abstract class DisposableListener<T> extends ProcedureAdapter<T> {

    private volatile boolean disposed;

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
