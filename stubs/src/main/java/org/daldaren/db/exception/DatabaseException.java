/*
 * Stand-in for the platform's database exception.
 */
package org.daldaren.db.exception;

public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }
}
