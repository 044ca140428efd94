/*
 * Opens one SQLite file and hands out cursors and compiled statements over it, turning the host
 * library's runtime failures into the checked SQLiteException so callers must handle them.
 */
package org.telegram.SQLite;

/**
 * A connection to one database file over the host's SQLite (android.database.sqlite). The file is
 * created when it does not exist.
 */
public class SQLiteDatabase {

    final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(String fileName) throws SQLiteException {
        try {
            database = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(fileName, null);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Runs a query whose args are bound to its ? parameters in order.
     */
    public SQLiteCursor queryFinalized(String sql, Object... args) throws SQLiteException {
        // Every argument is bound as text through String.valueOf, so 42L is bound as "42".
        final String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        try {
            return new SQLiteCursor(database.rawQuery(sql, values));
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * The statement is compiled once here; binding and stepping happen on the returned
     * SQLitePreparedStatement, which the caller must dispose.
     */
    public SQLitePreparedStatement executeFast(String sql) throws SQLiteException {
        try {
            return new SQLitePreparedStatement(database.compileStatement(sql));
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Pairs with commitTransaction, or with close, which rolls it back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void commitTransaction() {
        // Marking the transaction successful before ending it is what makes it commit;
        // endTransaction alone rolls it back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * A transaction that this thread began and did not commit is rolled back first.
     */
    public void close() {
        if (database.inTransaction()) {
            database.endTransaction();
        }
        database.close();
    }
}
