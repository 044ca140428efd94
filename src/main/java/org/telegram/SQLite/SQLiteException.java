/*
 * Checked wrapper for SQLite failures; its message is the cause's message, so logs show SQLite's
 * own text.
 */
package org.telegram.SQLite;

/**
 * A database call that failed: a statement that does not compile or a step that SQLite refuses.
 */
public class SQLiteException extends Exception {

    public SQLiteException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
