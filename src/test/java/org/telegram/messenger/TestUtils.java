/*
 * Tests pass an account index to every helper, which then works only through that account's
 * MessagesStorage, NotificationCenter or preference files, so tests on different accounts share no
 * state. execute writes synchronously on the calling thread, while the code under test answers on
 * the storage queue and then the main looper; waitForStorage drains both. record should be called
 * before the action whose notifications it is meant to see.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLObject;

/**
 * Drives the app's storage queue and UI thread, writes rows as the rest of the app would, and records
 * notifications.
 */
class TestUtils {

    /**
     * Waits until the account's storage queue has run what was posted, then runs what it posted to
     * the UI thread.
     */
    static void waitForStorage(int account) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        MessagesStorage.getInstance(account).getStorageQueue().postRunnable(latch::countDown);
        // The ten-second bound makes a stuck storage queue fail the test instead of hanging it.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Robolectric holds main-looper tasks until idled, so without this line record would never
        // see a notification posted back from storage.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs sql on the account's cache4.db with the values bound in order: a TLObject as its blob, a
     * byte[] as a blob, null left unbound.
     */
    static void execute(int account, String sql, Object... values) throws Exception {
        final SQLitePreparedStatement statement = MessagesStorage.getInstance(account).getDatabase().executeFast(sql);
        // Statement parameters are 1-based, so values[0] binds to parameter 1.
        for (int i = 0; i < values.length; i++) {
            final Object value = values[i];
            // A value of any type not matched below, a Boolean for example, binds nothing, just as
            // null does.
            if (value instanceof Integer) {
                statement.bindInteger(i + 1, (Integer) value);
            } else if (value instanceof Long) {
                statement.bindLong(i + 1, (Long) value);
            } else if (value instanceof String) {
                statement.bindString(i + 1, (String) value);
            } else if (value instanceof TLObject) {
                // The buffer is sized exactly to the object's serialized length.
                final NativeByteBuffer data = new NativeByteBuffer(((TLObject) value).getObjectSize());
                ((TLObject) value).serializeToStream(data);
                statement.bindByteBuffer(i + 1, data);
            } else if (value instanceof byte[]) {
                final NativeByteBuffer data = new NativeByteBuffer(((byte[]) value).length);
                data.writeBytes((byte[]) value);
                statement.bindByteBuffer(i + 1, data);
            }
        }
        // The statement runs once and is disposed at once, so nothing stays open between calls.
        statement.stepThis().dispose();
    }

    /**
     * Sets one of the account's lists that the app keeps (blocked_users, muted_dialogs, ...) to the ids.
     */
    static void setList(int account, String list, long... ids) {
        final HashSet<String> set = new HashSet<>();
        for (long id : ids) {
            // Ids are stored as decimal strings, e.g. -100 becomes "-100".
            set.add(String.valueOf(id));
        }
        // The preference file name joins list and account, e.g. "muted_dialogs33". commit writes
        // before returning, so a load that follows sees the list.
        ApplicationLoader.applicationContext.getSharedPreferences(list + account, Context.MODE_PRIVATE).edit().putStringSet("ids", set).commit();
    }

    /**
     * The arguments of each notification of the given ids that the account posts, in order; the id
     * comes first.
     */
    static ArrayList<Object[]> record(int account, int... ids) {
        final ArrayList<Object[]> posted = new ArrayList<>();
        // One observer serves all ids, so entry[0] tells the ids apart. It is never removed, so it
        // records for the rest of the run.
        final NotificationCenter.NotificationCenterDelegate observer = (id, acc, args) -> {
            final Object[] entry = new Object[args.length + 1];
            entry[0] = id;
            System.arraycopy(args, 0, entry, 1, args.length);
            posted.add(entry);
        };
        for (int id : ids) {
            NotificationCenter.getInstance(account).addObserver(observer, id);
        }
        return posted;
    }
}
