/*
 * Stand-in for the platform's script function of three parameters.
 */
package org.daldaren.scl.runtime.function;

@FunctionalInterface
public interface Function {

    Object apply(Object p0, Object p1, Object p2);
}
