package org.telegram.messenger;

import org.telegram.SQLite.SQLiteCursor;

/**
 * Reads the next free row id of a table in an account's cache database, logging and returning 0 on
 * any failure.
 */
public class DatabaseVersions {

    /**
     * The id that the next insert into the table will get: one more than its largest rowid, 1 when
     * it is empty; 0 when it can't be read.
     */
    public static int getNextId(String table, int account) {
        try {
            // A table whose largest rowid is 41 gives 42. Table names can't be bound as
            // parameters, so the name is part of the SQL text.
            final SQLiteCursor cursor = MessagesStorage.getInstance(account).getDatabase().queryFinalized("SELECT IFNULL(MAX(rowid), 0) + 1 FROM " + table);
            final int id = cursor.next() ? cursor.intValue(0) : 0;
            cursor.dispose();
            return id;
        } catch (Exception e) {
            FileLog.e(e);
            return 0;
        }
    }
}
