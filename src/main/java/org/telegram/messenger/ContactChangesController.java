/*
 * Records other users' profile changes into a local contact_changes SQLite table, and serves paged
 * reads, unread counts, read-marking and deletions over that table. The changes covered are phone,
 * name, username, photo, block state and peer settings, and they arrive as server updates.
 * processUpdate turns each update into a type code with old and new values, queueChange filters it
 * by user and settings, and insertChange then writes it on the storage queue. Every public request
 * method posts its database work onto that same storage queue, and each worker hops back to the UI
 * thread to post a NotificationCenter event. Callers therefore get results only through
 * notifications, never through return values. One controller exists per account number, kept in a
 * static map.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;

/**
 * Per-account controller; currentAccount from BaseController selects which user config, contacts
 * and storage every query and filter uses.
 */
public class ContactChangesController extends BaseController {
    /**
     * One row of contact_changes as read back: type holds one of the flag values listed at
     * queueChange, oldData and newData are the stored strings, and photo is set only when the row
     * carried a serialized photo blob.
     */
    public static class ContactChange {
        public int id;
        public long uid;
        public int type;
        public long date;
        public String oldData;
        public String newData;
        public PhotoLocations photo;

        public ContactChange(int id, long uid, int type, long date, String oldData, String newData, PhotoLocations photo) {
            this.id = id;
            this.uid = uid;
            this.type = type;
            this.date = date;
            this.oldData = oldData;
            this.newData = newData;
            this.photo = photo;
        }
    }

    /**
     * Big and small file locations plus data-center id, copied out of a UserProfilePhoto; the
     * private constructor means only this controller builds them, from a deserialized row or from
     * the photo being inserted.
     */
    public static class PhotoLocations {
        public TLRPC.FileLocation bigPhoto;
        public TLRPC.FileLocation smallPhoto;
        public int dcId;

        private PhotoLocations(TLRPC.FileLocation big, TLRPC.FileLocation small, int dc) {
            bigPhoto = big;
            smallPhoto = small;
            dcId = dc;
        }
    }

    /**
     * Keyed by account number; filled lazily by getInstance and emptied per account by
     * removeInstance.
     */
    private static volatile ConcurrentHashMap<Integer, ContactChangesController> instances = new ConcurrentHashMap<>();

    public ContactChangesController(int num) {
        super(num);
    }

    // type is a bit flag: 1 new photo, 2 photo removed, 4 phone, 8 name, 16 username,
    // 32 blocked, 64 unblocked, 128 peer settings
    private void queueChange(final long uid, final int type, final String oldData, final Object newData, final int date) {
        // The account's own user is never recorded, even when a caller skips the same check that
        // processUpdate performs.
        if (uid == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return;
        }
        // contactChangesTypes acts as a mask of enabled types. Example: mask 12 (4|8) keeps phone
        // and name changes, while a username change gives 12 & 16 = 0 and is dropped.
        if ((MessagesConfig.contactChangesTypes & type) == 0) {
            return;
        }

        // Filter 0 records everyone, 1 only users in the contacts map, 2 only mutual contacts, 3
        // only users known to ProfileSettingsController, and 4 nothing; any other value falls
        // through and records like 0.
        switch (MessagesConfig.contactChangesFilter) {
            case 0:
                break;
            case 1:
                if (ContactsController.getInstance(currentAccount).contactsMap.get(uid) == null) {
                    return;
                }
                break;
            case 2:
                if (!isMutualContact(uid)) {
                    return;
                }
                break;
            case 3:
                if (!ProfileSettingsController.getInstance(currentAccount).contains(uid)) {
                    return;
                }
                break;
            case 4:
                return;
        }

        // The insert runs on the storage queue, so it is ordered with every read and delete posted
        // there; the date is the one chosen by processUpdate.
        getMessagesStorage().getStorageQueue().postRunnable(() -> insertChange(uid, type, date, oldData, newData));
    }

    /**
     * Double-checked creation: the first lookup avoids locking, and the second lookup inside the
     * lock ensures two threads racing on the same number end up sharing one controller.
     */
    public static ContactChangesController getInstance(int num) {
        ContactChangesController controller = instances.get(num);
        if (controller == null) {
            synchronized (ContactChangesController.class) {
                controller = instances.get(num);
                if (controller == null) {
                    instances.put(num, controller = new ContactChangesController(num));
                }
            }
        }
        return controller;
    }

    /**
     * A user counts as mutual only if a contact entry exists and is flagged; non-contacts give
     * false.
     */
    private boolean isMutualContact(long uid) {
        TLRPC.TL_contact contact = ContactsController.getInstance(currentAccount).contactsMap.get(uid);
        return contact != null && contact.mutual;
    }

    /**
     * Handles phone, name, photo, block and peer-settings updates and ignores all others. Each
     * branch looks up the cached user and skips the own account, users not in the cache, and bots.
     * Any exception is logged, so a malformed update records nothing and does not propagate.
     */
    public void processUpdate(TLRPC.Update update) {
        try {
            // Default timestamp from the connection's synchronized clock; the photo branch may
            // replace it with the update's own date.
            int date = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
            if (update instanceof TLRPC.TL_updateUserPhone) {
                TLRPC.TL_updateUserPhone userPhone = (TLRPC.TL_updateUserPhone) update;
                TLRPC.User u = getMessagesController().getUser(userPhone.user_id);
                if (userPhone.user_id == UserConfig.getInstance(currentAccount).getClientUserId()
                        || u == null || u.bot) {
                    return;
                }
                // The old phone comes from the cached user before it is updated, and the new phone
                // comes from the update.
                queueChange(userPhone.user_id, 4, u.phone, userPhone.phone, date);
            } else if (update instanceof TLRPC.TL_updateUserName) {
                TLRPC.TL_updateUserName userName = (TLRPC.TL_updateUserName) update;
                TLRPC.User u = getMessagesController().getUser(userName.user_id);
                if (userName.user_id == UserConfig.getInstance(currentAccount).getClientUserId()
                        || u == null || u.bot) {
                    return;
                }
                // formatName with an empty second argument normalizes both usernames for
                // comparison. If they differ, a username change (16) is queued with a null old
                // username stored as "". Otherwise the update is recorded as a name change (8)
                // between the formatted first and last names.
                if (!ContactsController.formatName(u.username, "").equals(ContactsController.formatName(userName.username, ""))) {
                    queueChange(userName.user_id, 16, u.username != null ? u.username : "", userName.username, date);
                } else {
                    queueChange(userName.user_id, 8, ContactsController.formatName(u.first_name, u.last_name), ContactsController.formatName(userName.first_name, userName.last_name), date);
                }
            } else if (update instanceof TLRPC.TL_updateUserPhoto) {
                TLRPC.TL_updateUserPhoto userPhoto = (TLRPC.TL_updateUserPhoto) update;
                TLRPC.User u = getMessagesController().getUser(userPhoto.user_id);
                if (userPhoto.user_id == UserConfig.getInstance(currentAccount).getClientUserId()
                        || u == null || u.bot) {
                    return;
                }
                // A nonzero date on the update wins over the local clock, so a photo change is
                // stamped with the server's time for it.
                date = userPhoto.date != 0 ? userPhoto.date : date;
                // An empty photo is queued as removal with old_data "0" and the cached previous
                // photo as newData. The previous flag is also queued as removal, with old_data
                // "1". Anything else is a new photo. A photo object is passed only when both small
                // and big locations exist; otherwise it is null and no blob is stored.
                if (userPhoto.photo instanceof TLRPC.TL_userProfilePhotoEmpty) {
                    queueChange(userPhoto.user_id, 2, "0", u.photo != null && u.photo.photo_small != null && u.photo.photo_big != null ? u.photo : null, date);
                } else if (userPhoto.previous) {
                    queueChange(userPhoto.user_id, 2, "1", u.photo != null && u.photo.photo_small != null && u.photo.photo_big != null ? u.photo : null, date);
                } else {
                    queueChange(userPhoto.user_id, 1, null, userPhoto.photo != null && userPhoto.photo.photo_small != null && userPhoto.photo.photo_big != null ? userPhoto.photo : null, date);
                }
            } else if (update instanceof TLRPC.TL_updatePeerBlocked) {
                TLRPC.TL_updatePeerBlocked peerBlocked = (TLRPC.TL_updatePeerBlocked) update;
                // Only user peers are tracked; blocks of chats or channels are ignored.
                if (peerBlocked.peer_id instanceof TLRPC.TL_peerUser) {
                    TLRPC.User u = getMessagesController().getUser(peerBlocked.peer_id.user_id);
                    if (peerBlocked.peer_id.user_id == UserConfig.getInstance(currentAccount).getClientUserId()
                            || u == null || u.bot) {
                        return;
                    }
                    // blocked true queues 32, false queues 64, neither with old or new data.
                    if (peerBlocked.blocked) {
                        queueChange(peerBlocked.peer_id.user_id, 32, null, null, date);
                    } else {
                        queueChange(peerBlocked.peer_id.user_id, 64, null, null, date);
                    }
                }
            } else if (update instanceof TLRPC.TL_updatePeerSettings) {
                TLRPC.TL_updatePeerSettings peerSettings = (TLRPC.TL_updatePeerSettings) update;
                if (peerSettings.peer instanceof TLRPC.TL_peerUser) {
                    long uid = peerSettings.peer.user_id;
                    String newData;
                    // add_contact takes precedence and gives "1", block_contact gives "0", and
                    // settings with neither flag record nothing. The value is stored as oldData,
                    // with newData null.
                    if (peerSettings.settings.add_contact) {
                        newData = "1";
                    } else if (peerSettings.settings.block_contact) {
                        newData = "0";
                    } else {
                        return;
                    }

                    TLRPC.User u = getMessagesController().getUser(uid);
                    if (uid == UserConfig.getInstance(currentAccount).getClientUserId()
                            || u == null || u.bot) {
                        return;
                    }

                    queueChange(uid, 128, newData, null, date);
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Argument order here differs from loadChanges; the token comes back unchanged in the
     * notification so a listener can match replies to its requests.
     */
    public void requestChanges(final int offset, final int pageSize, final int type, final int token) {
        getMessagesStorage().getStorageQueue().postRunnable(() -> loadChanges(pageSize, type, offset, token));
    }

    /**
     * Reads one page of changes, newest first, limited to one type when type > 0. One row beyond
     * pageSize is fetched only to learn whether another page exists, and it is dropped before
     * posting. Example: pageSize 20 at offset 40 queries LIMIT 40,21. If 21 rows come back,
     * endReached becomes false and 20 rows are posted.
     */
    private void loadChanges(int pageSize, int type, int offset, int offsetToken) {
        final ArrayList<ContactChange> changes = new ArrayList<>();
        final ArrayList<Long> uids = new ArrayList<>();
        final ArrayList<TLRPC.User> users = new ArrayList<>();
        final int loaded = pageSize + 1;

        // true when no further page exists
        boolean endReached = false;
        try {
            SQLiteDatabase db = getMessagesStorage().getDatabase();
            // A type of 0 or less adds no WHERE clause, so all types are paged together.
            SQLiteCursor cursor = db.queryFinalized(String.format(Locale.US, ""
                    + "SELECT id, uid, type, date, old_data, new_data, photo FROM contact_changes "
                    + (type > 0 ? "WHERE type = " + type : "")
                    + " ORDER BY date DESC LIMIT %d,%d", offset, loaded));
            while (cursor.next()) {
                TLRPC.UserProfilePhoto photo;
                // Column 6 is the photo blob; its first int32 is the TL constructor id that
                // TLdeserialize dispatches on, and the buffer is recycled right after.
                NativeByteBuffer data = cursor.byteBufferValue(6);
                if (data != null) {
                    photo = TLRPC.UserProfilePhoto.TLdeserialize(data, data.readInt32(false), false);
                    data.reuse();
                } else {
                    photo = null;
                }
                PhotoLocations photoLocations = photo != null ? new PhotoLocations(photo.photo_big, photo.photo_small, photo.dc_id) : null;

                long uid = cursor.longValue(1);
                changes.add(new ContactChange(cursor.intValue(0), uid, cursor.intValue(2), cursor.intValue(3), cursor.stringValue(4), cursor.stringValue(5), photoLocations));
                // uids is deduplicated, so a user with many changes on the page is loaded from
                // storage once.
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }
            }
            cursor.dispose();

            if (!uids.isEmpty()) {
                // Users are read from local storage by a comma-joined id list, e.g. uids 5 and 9
                // give "5,9".
                getMessagesStorage().getUsersInternal(TextUtils.join(",", uids), users);
            }

            endReached = true;

            if (changes.size() > pageSize) {
                changes.remove(changes.size() - 1);
                endReached = false;
            }

            // Blocked users are removed after the page-size check. A page can therefore hold fewer
            // than pageSize rows while endReached still reflects the unfiltered row count. Iterating
            // backwards keeps indices valid while removing.
            for (int i = changes.size() - 1; i >= 0; --i) {
                if (BlockedUsers.getInstance(currentAccount).isBlocked(changes.get(i).uid)) {
                    changes.remove(i);
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            // Runs even after an exception, so listeners always get an answer for their token. On
            // failure endReached stays false and the lists hold whatever was read before the error.
            final boolean finalEndReached = endReached;
            AndroidUtils.runOnUIThread(() -> notifyContactsLoaded(users, changes, offsetToken, finalEndReached));
        }
    }

    private void notifyContactsLoaded(ArrayList<TLRPC.User> users, ArrayList<ContactChange> changes, int token, boolean endReached) {
        // Users are put into the cache before the event fires, so listeners can resolve each
        // change's uid to a user.
        getMessagesController().putUsers(users, true);
        // Payload is (changes, token, endReached); loadUserChanges posts the same notification id
        // with the uid prepended, so listeners must tell the two apart by their arguments.
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesLoaded, changes, token, endReached);
    }

    public void requestUserChanges(final long userId, final int offset, final int pageSize, final int type, final int token) {
        getMessagesStorage().getStorageQueue().postRunnable(() -> loadUserChanges(pageSize, type, userId, offset, token));
    }

    /**
     * Same paging as loadChanges restricted to one uid, with the same pageSize + 1 probe, but
     * without removing blocked users.
     */
    private void loadUserChanges(int pageSize, int type, long userId, int offset, int offsetToken) {
        final ArrayList<ContactChange> changes = new ArrayList<>();
        final ArrayList<Long> uids = new ArrayList<>();
        final ArrayList<TLRPC.User> users = new ArrayList<>();
        final int loaded = pageSize + 1;

        // true when no further page exists
        boolean endReached = false;
        try {
            SQLiteDatabase db = getMessagesStorage().getDatabase();
            // userId is formatted into the WHERE clause, and a positive type narrows it further
            // with AND.
            SQLiteCursor cursor = db.queryFinalized(String.format(Locale.US, ""
                    + "SELECT id, uid, type, date, old_data, new_data, photo FROM contact_changes WHERE uid = %d "
                    + (type > 0 ? "AND type = " + type : "")
                    + " ORDER BY date DESC LIMIT %d,%d", userId, offset, loaded));
            while (cursor.next()) {
                TLRPC.UserProfilePhoto photo;
                NativeByteBuffer data = cursor.byteBufferValue(6);
                if (data != null) {
                    photo = TLRPC.UserProfilePhoto.TLdeserialize(data, data.readInt32(false), false);
                    data.reuse();
                } else {
                    photo = null;
                }
                PhotoLocations photoLocations = photo != null ? new PhotoLocations(photo.photo_big, photo.photo_small, photo.dc_id) : null;

                long uid = cursor.longValue(1);
                changes.add(new ContactChange(cursor.intValue(0), uid, cursor.intValue(2), cursor.intValue(3), cursor.stringValue(4), cursor.stringValue(5), photoLocations));
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }
            }
            cursor.dispose();

            if (!uids.isEmpty()) {
                getMessagesStorage().getUsersInternal(TextUtils.join(",", uids), users);
            }

            // endReached is set only after every read succeeded; an exception before this leaves
            // it false.
            endReached = true;

            if (changes.size() > pageSize) {
                changes.remove(changes.size() - 1);
                endReached = false;
            }
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            final boolean finalEndReached = endReached;
            AndroidUtils.runOnUIThread(() -> notifyUserChangesLoaded(users, userId, changes, offsetToken, finalEndReached));
        }
    }

    private void notifyUserChangesLoaded(ArrayList<TLRPC.User> users, long uid, ArrayList<ContactChange> changes, int token, boolean endReached) {
        getMessagesController().putUsers(users, true);
        // The uid comes first so listeners can tell this reply from the all-users page.
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesLoaded, uid, changes, token, endReached);
    }

    /**
     * Per-user aggregate: changeCount is the number of rows, and showCount is the sum of the show
     * column. Because rows are inserted with show 1 and cleared to 0, showCount is the number of
     * unseen changes.
     */
    public static class UidSummary {
        public long uid;
        public int changeCount;
        public int showCount;

        public UidSummary(long u, int count, int show) {
            uid = u;
            changeCount = count;
            showCount = show;
        }
    }

    public void requestChangesByUser(final int offset, final int pageSize, final int token) {
        getMessagesStorage().getStorageQueue().postRunnable(() -> loadChangesByUser(pageSize, offset, token));
    }

    /**
     * Pages users rather than rows, using the same pageSize + 1 probe and posting that the other
     * loaders use. With contactChangesSortUnseenFirst set, users with more unseen rows come first
     * and ties go to the latest change. Example: A with 3 unseen rows last changed yesterday
     * precedes B with 0 unseen rows changed today; without the option B comes first.
     */
    private void loadChangesByUser(int pageSize, int offset, int token) {
        final ArrayList<UidSummary> changes = new ArrayList<>();
        final ArrayList<Long> uids = new ArrayList<>();
        final ArrayList<TLRPC.User> users = new ArrayList<>();
        final int loaded = pageSize + 1;

        // true when no further page exists
        boolean endReached = false;
        try {
            SQLiteDatabase db = getMessagesStorage().getDatabase();
            SQLiteCursor cursor = db.queryFinalized(String.format(Locale.US, ""
                    + "SELECT uid, COUNT(id), SUM(show) AS sum_show, MAX(date) AS max_date FROM contact_changes GROUP BY uid "
                    + "ORDER BY " + (MessagesConfig.contactChangesSortUnseenFirst ? "sum_show DESC," : "")
                    + " max_date DESC "
                    + "LIMIT %d,%d", offset, loaded));
            while (cursor.next()) {
                long uid = cursor.longValue(0);
                changes.add(new UidSummary(uid, cursor.intValue(1), cursor.intValue(2)));
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }
            }
            cursor.dispose();

            if (!uids.isEmpty()) {
                getMessagesStorage().getUsersInternal(TextUtils.join(",", uids), users);
            }

            endReached = true;

            if (changes.size() > pageSize) {
                changes.remove(changes.size() - 1);
                endReached = false;
            }

            // As in loadChanges, blocked users are removed after the page-size check, so a page
            // may be short while endReached is still computed from the unfiltered count.
            for (int i = changes.size() - 1; i >= 0; --i) {
                if (BlockedUsers.getInstance(currentAccount).isBlocked(changes.get(i).uid)) {
                    changes.remove(i);
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            final boolean finalEndReached = endReached;
            AndroidUtils.runOnUIThread(() -> notifyGroupsLoaded(users, changes, token, finalEndReached));
        }
    }

    private void notifyGroupsLoaded(ArrayList<TLRPC.User> users, ArrayList<UidSummary> groups, int token, boolean endReached) {
        getMessagesController().putUsers(users, true);
        // Groups use their own notification id, with payload (groups, token, endReached).
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesGroupsLoaded, groups, token, endReached);
    }

    /**
     * Runs on the storage queue. It skips rows already stored, inserts one row marked unseen, and
     * notifies the UI only when the insert went through.
     */
    private void insertChange(long uid, int type, int date, String oldData, Object newData) {
        // The id is taken before the insert and is what the notification reports as the new
        // change's id.
        int nextId = DatabaseVersions.getNextId("contact_changes", currentAccount);
        SQLiteDatabase db = getMessagesStorage().getDatabase();
        SQLiteCursor cursor = null;
        SQLitePreparedStatement statement = null;
        boolean inserted = false;
        PhotoLocations location = null;
        try {
            // Duplicate guard: a row with the same uid, type and date means the change is already
            // stored, so nothing is inserted and no notification is posted. Example: the same
            // update delivered twice within one second.
            cursor = db.queryFinalized(String.format(Locale.US,
                    "SELECT COUNT(id) FROM contact_changes WHERE uid = %d AND type = %d AND date = %d LIMIT 1", uid, type, date));
            boolean exists = cursor.next() && cursor.intValue(0) > 0;
            cursor.dispose();
            if (exists) {
                return;
            }

            statement = db.executeFast("INSERT INTO contact_changes (uid, type, show, date, old_data, new_data, photo) VALUES (?, ?, ?, ?, ?, ?, ?)");
            statement.bindLong(1, uid);
            statement.bindInteger(2, type);
            // show = 1 marks the row unseen; the unread count and showCount both count these rows.
            statement.bindInteger(3, 1);
            statement.bindInteger(4, date);
            // An unbound parameter is NULL in SQLite, so a null oldData leaves old_data empty.
            if (oldData != null) {
                statement.bindString(5, oldData);
            }
            // A String newData goes to new_data; a photo object goes to the photo blob instead,
            // leaving new_data NULL.
            if (newData instanceof String) {
                statement.bindString(6, (String) newData);
            }
            NativeByteBuffer data = null;
            if (newData instanceof TLRPC.UserProfilePhoto) {
                TLRPC.UserProfilePhoto p = (TLRPC.UserProfilePhoto) newData;
                // Locations are taken before serializing, so the notification carries them even if
                // serialization fails and no blob is stored.
                location = new PhotoLocations(p.photo_big, p.photo_small, p.dc_id);
                try {
                    // The buffer is sized by getObjectSize so it holds exactly the serialized
                    // photo.
                    data = new NativeByteBuffer(p.getObjectSize());
                    p.serializeToStream(data);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
            if (data != null) {
                statement.bindByteBuffer(7, data);
                data.reuse();
            }
            statement.step();
            // Set only after the step succeeds, so a failure anywhere above leaves it false and
            // suppresses the notification.
            inserted = true;
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.dispose();
            }
            if (statement != null) {
                statement.dispose();
            }
        }
        final PhotoLocations photoLocations = location;
        if (inserted) {
            AndroidUtils.runOnUIThread(() -> postChangeInserted(nextId, uid, type, date, oldData, newData, photoLocations));
        }
    }

    private void postChangeInserted(int id, long uid, int type, int date, String oldData, Object newData, PhotoLocations loc) {
        // Nulls become "" and date is widened to long to match ContactChange.date; a photo newData
        // is sent as "" alongside its locations.
        getNotificationCenter().postNotificationName(NotificationIds.contactChangeAdded, id, uid, type, (long) date, oldData != null ? oldData : "", newData instanceof String ? (String) newData : "", loc);
    }

    public void requestDeleteChange(final int id, final long uid) {
        getMessagesStorage().getStorageQueue().postRunnable(() -> deleteChange(id, uid));
    }

    /**
     * Deletes by id alone; uid is only forwarded to listeners. The finally block posts the
     * notification even when the delete fails.
     */
    private void deleteChange(int id, long uid) {
        SQLiteDatabase db = getMessagesStorage().getDatabase();
        try {
            db.executeFast(String.format(Locale.US, "DELETE FROM contact_changes WHERE id = %d", id)).stepThis().dispose();
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            AndroidUtils.runOnUIThread(() -> postChangeDeleted(id, uid));
        }
    }

    private void postChangeDeleted(int id, long uid) {
        // The specific event is posted first, then the general contactChangesUpdated event.
        getNotificationCenter().postNotificationName(NotificationIds.contactChangeDeleted, id, uid);
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesUpdated);
    }

    public void requestUnreadCount() {
        getMessagesStorage().getStorageQueue().postRunnable(() -> updateUnreadCount());
    }

    /**
     * Counts unseen rows in two steps: it collects distinct uids skipping blocked users, then
     * counts show = 1 rows among those uids. On error the count stays 0 and is still posted.
     */
    private void updateUnreadCount() {
        int count = 0;
        try {
            ArrayList<Long> uids = new ArrayList<>();
            SQLiteDatabase db = getMessagesStorage().getDatabase();
            SQLiteCursor cursor = db.queryFinalized("SELECT uid FROM contact_changes GROUP BY uid");
            while (cursor.next()) {
                long uid = cursor.longValue(0);
                if (BlockedUsers.getInstance(currentAccount).isBlocked(uid)) {
                    continue;
                }
                uids.add(uid);
            }
            cursor.dispose();

            cursor = db.queryFinalized("SELECT COUNT(id) FROM contact_changes WHERE show = 1 AND uid IN(" + TextUtils.join(",", uids) + ") LIMIT 1");
            if (cursor.next()) {
                count = cursor.intValue(0);
            }
            cursor.dispose();
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            final int finalCount = count;
            AndroidUtils.runOnUIThread(() -> postUnreadCount(finalCount));
        }
    }

    private void postUnreadCount(int count) {
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesUnreadCount, count);
    }

    public void requestClearUserShow(final long uid) {
        getMessagesStorage().getStorageQueue().postRunnable(() -> clearUserShowFlags(uid));
    }

    /**
     * Marks every change of one user as seen, regardless of type; listeners are notified even if
     * the update fails.
     */
    private void clearUserShowFlags(long uid) {
        SQLiteDatabase db = getMessagesStorage().getDatabase();
        try {
            db.executeFast(String.format(Locale.US, "UPDATE contact_changes SET show = 0 WHERE uid = %d", uid)).stepThis().dispose();
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            AndroidUtils.runOnUIThread(() -> postUserShowCleared());
        }
    }

    private void postUserShowCleared() {
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesRead);
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesUpdated);
    }

    public void requestClearShowFlags() {
        getMessagesStorage().getStorageQueue().postRunnable(() -> clearShowFlags());
    }

    /**
     * Only rows of non-blocked users are marked seen; blocked users' rows keep show = 1, which
     * matches updateUnreadCount leaving them out of the count.
     */
    private void clearShowFlags() {
        SQLiteDatabase db = getMessagesStorage().getDatabase();
        try {
            ArrayList<Long> uids = new ArrayList<>();
            SQLiteCursor cursor = db.queryFinalized("SELECT uid FROM contact_changes GROUP BY uid");
            while (cursor.next()) {
                long uid = cursor.longValue(0);
                if (BlockedUsers.getInstance(currentAccount).isBlocked(uid)) {
                    continue;
                }
                uids.add(uid);
            }
            cursor.dispose();

            db.executeFast("UPDATE contact_changes SET show = 0 WHERE uid IN(" + TextUtils.join(",", uids) + ")").stepThis().dispose();
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            AndroidUtils.runOnUIThread(() -> postShowCleared());
        }
    }

    private void postShowCleared() {
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesRead);
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesUpdated);
    }

    public void requestDeleteUserChanges(final long userId) {
        getMessagesStorage().getStorageQueue().postRunnable(() -> deleteUserChanges(userId));
    }

    /**
     * Removes every row for the uid; the notification carries the uid so listeners can drop that
     * user's entries.
     */
    private void deleteUserChanges(long uid) {
        SQLiteDatabase db = getMessagesStorage().getDatabase();
        try {
            db.executeFast(String.format(Locale.US, "DELETE FROM contact_changes WHERE uid = %d", uid)).stepThis().dispose();
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            AndroidUtils.runOnUIThread(() -> postUserChangesDeleted(uid));
        }
    }

    private void postUserChangesDeleted(long uid) {
        // The uid argument distinguishes this from the delete-all event, which posts
        // contactChangesDeleted with no arguments.
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesDeleted, uid);
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesUpdated);
    }

    public void requestDeleteAll() {
        getMessagesStorage().getStorageQueue().postRunnable(() -> deleteAllChanges());
    }

    private void deleteAllChanges() {
        SQLiteDatabase db = getMessagesStorage().getDatabase();
        try {
            // WHERE 1 matches every row, so the table is emptied for this account's database.
            db.executeFast("DELETE FROM contact_changes WHERE 1").stepThis().dispose();
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            AndroidUtils.runOnUIThread(() -> postAllChangesDeleted());
        }
    }

    private void postAllChangesDeleted() {
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesDeleted);
        getNotificationCenter().postNotificationName(NotificationIds.contactChangesUpdated);
    }

    /**
     * Uses the same lock as creation in getInstance, so removal never interleaves with creating a
     * controller; the next getInstance call for the account builds a fresh one.
     */
    public static void removeInstance(int account) {
        synchronized (ContactChangesController.class) {
            instances.remove(account);
        }
    }
}
