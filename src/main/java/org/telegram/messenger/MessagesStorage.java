/*
 * Owns one SQLite database and one background queue per account. The first getInstance for an
 * account opens or creates the file on the calling thread and creates the tables it uses; later
 * callers share that connection through getDatabase and post their database work to
 * getStorageQueue. The read helpers load users and chats by id, turning each stored blob back into
 * a TL object.
 */
package org.telegram.messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLiteException;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;

/**
 * The account's cache4.db: in the files directory for account 0, in "accountN/" inside it for account
 * N. Database work runs on the account's storage queue.
 */
public class MessagesStorage extends BaseController {

    private static final ConcurrentHashMap<Integer, MessagesStorage> instances = new ConcurrentHashMap<>();

    private final DispatchQueue storageQueue;
    private SQLiteDatabase database;

    public MessagesStorage(int account) {
        super(account);
        // Each account gets its own named queue, so work for two accounts runs on two threads.
        storageQueue = new DispatchQueue("storageQueue_" + account);
        // Opened in the constructor, so the first getInstance call for an account does this file
        // work on its own thread; for account 0 that is ApplicationLoader.onCreate.
        openDatabase();
    }

    public static MessagesStorage getInstance(int account) {
        return instances.computeIfAbsent(account, MessagesStorage::new);
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    public SQLiteDatabase getDatabase() {
        // Null when opening the file failed, since openDatabase logs the failure and leaves the
        // field unset.
        return database;
    }

    private void openDatabase() {
        File dir = ApplicationLoader.getFilesDirectory();
        if (currentAccount != 0) {
            // Account 3 uses account3/cache4.db inside the files directory; mkdirs creates the
            // folder on first use and does nothing when it exists.
            dir = new File(dir, "account" + currentAccount + "/");
            dir.mkdirs();
        }
        try {
            database = new SQLiteDatabase(new File(dir, "cache4.db").getPath());
            // the column order is the order that positional inserts bind
            final String[] tables = {
                    "favorite_messages(mid INTEGER, uid INTEGER, date INTEGER, date_added INTEGER, show INTEGER, data BLOB, PRIMARY KEY(mid, uid))",
                    "download_manager_messages(mid INTEGER, uid INTEGER, queue_id INTEGER, date INTEGER, data BLOB, PRIMARY KEY(mid, uid))",
                    "contact_changes(id INTEGER PRIMARY KEY, uid INTEGER, type INTEGER, show INTEGER, date INTEGER, old_data TEXT, new_data TEXT, photo BLOB)",
                    "users(uid INTEGER PRIMARY KEY, data BLOB)",
                    "chats(uid INTEGER PRIMARY KEY, data BLOB)",
                    "messages_v2(mid INTEGER, uid INTEGER, read_state INTEGER, send_state INTEGER, date INTEGER, data BLOB, replydata BLOB, media INTEGER, ttl INTEGER, mention INTEGER, imp INTEGER, forwards INTEGER, PRIMARY KEY(mid, uid))",
                    "randoms_v2(random_id INTEGER, mid INTEGER, uid INTEGER, PRIMARY KEY(random_id, mid, uid))"
            };
            for (String table : tables) {
                // IF NOT EXISTS leaves existing tables and their rows as they are, so this runs on
                // every open; a failure stops the loop and the later tables are not created.
                database.executeFast("CREATE TABLE IF NOT EXISTS " + table).stepThis().dispose();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Reads the stored users whose ids the comma-separated list names.
     */
    public void getUsersInternal(String usersToLoad, ArrayList<TLRPC.User> result) throws SQLiteException {
        for (NativeByteBuffer data : readObjects("users", usersToLoad)) {
            // The first int of each blob is the constructor id; a blob of another type gives null
            // and is skipped, and because exception is false, truncated data yields default field
            // values instead of throwing.
            final TLRPC.User user = TLRPC.User.TLdeserialize(data, data.readInt32(false), false);
            if (user != null) {
                result.add(user);
            }
        }
    }

    /**
     * Reads the stored chats whose ids the comma-separated list names.
     */
    public void getChatsInternal(String chatsToLoad, ArrayList<TLRPC.Chat> result) throws SQLiteException {
        for (NativeByteBuffer data : readObjects("chats", chatsToLoad)) {
            final TLRPC.Chat chat = TLRPC.Chat.TLdeserialize(data, data.readInt32(false), false);
            if (chat != null) {
                result.add(chat);
            }
        }
    }

    private ArrayList<NativeByteBuffer> readObjects(String table, String ids) throws SQLiteException {
        final String[] args = ids.split(",");
        // For "5,7,9" this gives "?,?,?" and the query WHERE uid IN(?,?,?), one parameter per id.
        final String params = ",?".repeat(args.length).substring(1);
        final ArrayList<NativeByteBuffer> result = new ArrayList<>();
        // Rows come in the order SQLite returns them, which the query does not tie to the order of
        // the list; ids with no row are left out.
        final SQLiteCursor cursor = database.queryFinalized("SELECT data FROM " + table + " WHERE uid IN(" + params + ")", (Object[]) args);
        while (cursor.next()) {
            final NativeByteBuffer data = cursor.byteBufferValue(0);
            // A NULL data column gives no buffer, and the row is skipped.
            if (data != null) {
                result.add(data);
            }
        }
        cursor.dispose();
        return result;
    }
}
