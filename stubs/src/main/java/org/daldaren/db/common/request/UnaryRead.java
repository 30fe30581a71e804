/*
 * Stand-in for the platform's read request with one parameter.
 */
package org.daldaren.db.common.request;

public abstract class UnaryRead<P, R> extends UniqueRead<R> {

    protected final P parameter;

    public UnaryRead(P parameter) {
        this.parameter = parameter;
    }
}
