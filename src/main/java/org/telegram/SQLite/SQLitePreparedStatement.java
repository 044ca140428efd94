/*
 * Binds values to a compiled statement and runs it with step; stepThis returns the statement so
 * create, run and dispose can be chained in one expression.
 */
package org.telegram.SQLite;

import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;

import org.telegram.tgnet.NativeByteBuffer;

/**
 * A compiled statement; parameters are counted from 1, and one that is not bound stays NULL.
 */
public class SQLitePreparedStatement {

    private final SQLiteStatement statement;

    SQLitePreparedStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindInteger(int index, int value) {
        // Android binds only 64-bit integers, so the int is widened.
        statement.bindLong(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    /**
     * Binds a copy of the bytes written into the buffer, so the buffer may be reused at once.
     */
    public void bindByteBuffer(int index, NativeByteBuffer value) {
        // Only bytes 0 up to position are bound: a buffer of 1024 bytes with 20 written binds 20.
        // The buffer must have a backing array, as the NativeByteBuffer(int) and (byte[])
        // constructors give it.
        statement.bindBlob(index, Arrays.copyOf(value.buffer.array(), value.buffer.position()));
    }

    public void step() throws SQLiteException {
        try {
            statement.execute();
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public SQLitePreparedStatement stepThis() throws SQLiteException {
        step();
        return this;
    }

    public void dispose() {
        statement.close();
    }
}
