/*
 * Wraps an Android Cursor so callers read rows by column index; each getter passes straight
 * through, and byteBufferValue turns a blob into a NativeByteBuffer that TL objects can be read
 * from.
 */
package org.telegram.SQLite;

import android.database.Cursor;

import org.telegram.tgnet.NativeByteBuffer;

/**
 * The rows of a query, read one at a time with next(); columns are counted from 0.
 */
public class SQLiteCursor {

    private final Cursor cursor;

    SQLiteCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Must return true before any value is read, since the cursor starts before the first row; it
     * returns false once the rows run out.
     */
    public boolean next() {
        return cursor.moveToNext();
    }

    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    public int intValue(int column) {
        return cursor.getInt(column);
    }

    public long longValue(int column) {
        return cursor.getLong(column);
    }

    public String stringValue(int column) {
        return cursor.getString(column);
    }

    /**
     * The column's bytes, ready to be read from the start, or null when the column is NULL.
     */
    public NativeByteBuffer byteBufferValue(int column) {
        return cursor.isNull(column) ? null : new NativeByteBuffer(cursor.getBlob(column));
    }

    public void dispose() {
        cursor.close();
    }
}
