/*
 * Drives ContactChangesController through server updates and storage requests, and checks what it
 * records and reports. Each test calls controller(n) first, which sets account, makes user 1 the
 * client user and starts recording the controller's notifications into posted. The process and
 * request helpers then clear posted, run updates or a request, wait for the storage queue and read
 * what was posted. Updates are checked through the contactChangeAdded payload, whose slots hold
 * the change id, uid, type, date, old data, new data and photo locations. Rows are also written
 * and counted directly in contact_changes.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.SQLite.SQLiteCursor;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * Each test uses an account of its own, so that it gets its own storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactChangesControllerTest {

    /**
     * The running test's account, set by controller and read by every helper below.
     */
    private int account;
    /**
     * Notifications recorded for that account, each stored as an array whose first item is the
     * notification id.
     */
    private ArrayList<Object[]> posted;

    /**
     * This must run before the other helpers, since they read account and posted.
     */
    private ContactChangesController controller(int account) {
        this.account = account;
        // Client user id 1 is why updates for uid 1 count as the user's own and are not recorded.
        UserConfig.getInstance(account).clientUserId = 1;
        posted = TestUtils.record(account, NotificationIds.contactChangesLoaded, NotificationIds.contactChangesGroupsLoaded,
                NotificationIds.contactChangeAdded, NotificationIds.contactChangeDeleted, NotificationIds.contactChangesUpdated,
                NotificationIds.contactChangesUnreadCount, NotificationIds.contactChangesRead, NotificationIds.contactChangesDeleted);
        return ContactChangesController.getInstance(account);
    }

    @After
    public void restoreSettings() {
        // MessagesConfig fields are static, so a setting one test changes would otherwise carry
        // into the next; 255 keeps every type bit from 1 to 128.
        MessagesConfig.contactChangesTypes = 255;
        MessagesConfig.contactChangesFilter = 0;
        MessagesConfig.contactChangesSortUnseenFirst = false;
    }

    /**
     * A user that the app knows, in memory and in storage.
     */
    private TLRPC.User user(long id, String username, boolean bot, TLRPC.UserProfilePhoto photo) throws Exception {
        final TLRPC.User user = new TLRPC.User();
        user.id = id;
        user.username = username;
        user.bot = bot;
        // The phone is "+" followed by the id, so user 2's phone is "+2", which becomes the old
        // data of the phone change traced below.
        user.phone = "+" + id;
        user.first_name = "Ann";
        user.last_name = "Lee";
        user.photo = photo;
        // The user is put both in memory and in the users table, so the controller finds it
        // whichever one it reads.
        MessagesController.getInstance(account).putUsers(new ArrayList<>(Collections.singletonList(user)), false);
        TestUtils.execute(account, "REPLACE INTO users VALUES(?, ?)", id, user);
        return user;
    }

    /**
     * The small location is always set, but the big one only when asked;
     * recordsNewRemovedAndPreviousPhoto shows that a photo without a big location gives a change
     * with no PhotoLocations.
     */
    private static TLRPC.UserProfilePhoto photo(long volume, boolean big) {
        final TLRPC.UserProfilePhoto photo = new TLRPC.TL_userProfilePhoto();
        photo.photo_small = new TLRPC.FileLocation();
        photo.photo_small.volume_id = volume;
        photo.photo_small.local_id = 1;
        if (big) {
            photo.photo_big = new TLRPC.FileLocation();
            photo.photo_big.volume_id = volume;
            photo.photo_big.local_id = 2;
        }
        photo.dc_id = 4;
        return photo;
    }

    private static TLRPC.Peer peer(long uid) {
        final TLRPC.Peer peer = new TLRPC.TL_peerUser();
        peer.user_id = uid;
        return peer;
    }

    private static TLRPC.Update phone(long uid, String phone) {
        final TLRPC.TL_updateUserPhone update = new TLRPC.TL_updateUserPhone();
        update.user_id = uid;
        update.phone = phone;
        return update;
    }

    private static TLRPC.Update name(long uid, String first, String last, String username) {
        final TLRPC.TL_updateUserName update = new TLRPC.TL_updateUserName();
        update.user_id = uid;
        update.first_name = first;
        update.last_name = last;
        update.username = username;
        return update;
    }

    private static TLRPC.Update photoUpdate(long uid, int date, TLRPC.UserProfilePhoto photo, boolean previous) {
        final TLRPC.TL_updateUserPhoto update = new TLRPC.TL_updateUserPhoto();
        update.user_id = uid;
        update.date = date;
        update.photo = photo;
        update.previous = previous;
        return update;
    }

    private static TLRPC.Update blocked(long uid, boolean blocked) {
        final TLRPC.TL_updatePeerBlocked update = new TLRPC.TL_updatePeerBlocked();
        update.peer_id = peer(uid);
        update.blocked = blocked;
        return update;
    }

    private static TLRPC.Update settings(long uid, boolean add, boolean block) {
        final TLRPC.TL_updatePeerSettings update = new TLRPC.TL_updatePeerSettings();
        update.peer = peer(uid);
        update.settings = new TLRPC.PeerSettings();
        update.settings.add_contact = add;
        update.settings.block_contact = block;
        return update;
    }

    /**
     * Processes the updates and gives the contactChangeAdded notifications that follow.
     */
    private ArrayList<Object[]> process(TLRPC.Update... updates) throws Exception {
        // Clearing first keeps notifications from earlier steps out of the result.
        posted.clear();
        for (TLRPC.Update update : updates) {
            ContactChangesController.getInstance(account).processUpdate(update);
        }
        // Waiting for the storage queue lets the writes, and the notifications they post, finish
        // before posted is read.
        TestUtils.waitForStorage(account);
        final ArrayList<Object[]> added = new ArrayList<>();
        for (Object[] entry : posted) {
            if ((int) entry[0] == NotificationIds.contactChangeAdded) {
                added.add(entry);
            }
        }
        return added;
    }

    private Object[] request(Runnable request) throws Exception {
        posted.clear();
        request.run();
        TestUtils.waitForStorage(account);
        // Only the first notification is returned; callers that expect a second one, such as
        // contactChangesUpdated, read posted directly.
        return posted.get(0);
    }

    private int count(String where) throws Exception {
        // The condition text is pasted into the SQL as the tests give it, and the cursor is
        // disposed after its one count is read.
        final SQLiteCursor cursor = MessagesStorage.getInstance(account).getDatabase().queryFinalized("SELECT COUNT(*) FROM contact_changes WHERE " + where);
        cursor.next();
        final int count = cursor.intValue(0);
        cursor.dispose();
        return count;
    }

    private void change(long uid, int type, int show, int date) throws Exception {
        // The table assigns the id, so rows get ids 1, 2 and so on in insert order; new_data is
        // "x" followed by the date.
        TestUtils.execute(account, "INSERT INTO contact_changes (uid, type, show, date, new_data) VALUES(?, ?, ?, ?, ?)", uid, type, show, date, "x" + date);
    }

    private static void assertChange(Object[] added, int id, long uid, int type, String oldData, String newData) {
        // Slots 0 to 3 are the notification id, change id, uid and type; slot 4, the date, is
        // skipped here; slots 5 and 6 are the old and new data.
        assertEquals(Arrays.asList(NotificationIds.contactChangeAdded, id, uid, type), Arrays.asList(added).subList(0, 4));
        assertEquals(Arrays.asList(oldData, newData), Arrays.asList(added).subList(5, 7));
    }

    private static void assertLocations(TLRPC.UserProfilePhoto photo, Object locations) {
        // Checks one field of each location and the dc id, so it needs a photo that has a big
        // location.
        final ContactChangesController.PhotoLocations loc = (ContactChangesController.PhotoLocations) locations;
        assertEquals(photo.photo_small.volume_id, loc.smallPhoto.volume_id);
        assertEquals(photo.photo_big.local_id, loc.bigPhoto.local_id);
        assertEquals(photo.dc_id, loc.dcId);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ContactChangesController.ContactChange> changes(Object[] loaded, int index) {
        return (ArrayList<ContactChangesController.ContactChange>) loaded[index];
    }

    @Test
    public void recordsEachKindOfUpdate() throws Exception {
        controller(21);
        user(2, "ann", false, photo(7, true));
        final TLRPC.UserProfilePhoto newPhoto = photo(8, true);
        // Change ids start at 1 in this fresh account and follow the order of the updates. The
        // types that come out are phone 4, name 8, new photo 1, block 32, unblock 64 and peer
        // settings 128.
        final ArrayList<Object[]> added = process(phone(2, "+200"), name(2, "Anna", "Lee", "ann"),
                photoUpdate(2, 500, newPhoto, false), blocked(2, true), blocked(2, false), settings(2, true, true));
        assertEquals(6, added.size());
        assertChange(added.get(0), 1, 2L, 4, "+2", "+200");
        assertChange(added.get(1), 2, 2L, 8, "Ann Lee", "Anna Lee");
        assertChange(added.get(2), 3, 2L, 1, "", "");
        // A photo change takes its date, 500, from the update rather than from the clock.
        assertEquals(500L, added.get(2)[4]);
        assertLocations(newPhoto, added.get(2)[7]);
        assertChange(added.get(3), 4, 2L, 32, "", "");
        assertChange(added.get(4), 5, 2L, 64, "", "");
        // With add_contact set, the old data is 1; with it clear it is 0, as the last check of the
        // bot test shows.
        assertChange(added.get(5), 6, 2L, 128, "1", "");

        // The arguments are uid 2, offset 0, limit 10, type 1 and request id 3, so only the photo
        // change comes back, with its locations read from storage.
        final Object[] loaded = request(() -> ContactChangesController.getInstance(21).requestUserChanges(2, 0, 10, 1, 3));
        final ContactChangesController.ContactChange change = changes(loaded, 2).get(0);
        assertEquals(3, change.id);
        assertEquals(500L, change.date);
        assertLocations(newPhoto, change.photo);
    }

    @Test
    public void pagesNewestFirstWithUsers() throws Exception {
        final ContactChangesController controller = controller(22);
        // These users are in storage only, so the observer below can tell whether loading put them
        // into memory before contactChangesLoaded was posted.
        TestUtils.execute(22, "INSERT INTO users VALUES(2, ?)", new TLRPC.User() {{ id = 2; }});
        TestUtils.execute(22, "INSERT INTO users VALUES(3, ?)", new TLRPC.User() {{ id = 3; }});
        // The rows get ids 1 to 4 at dates 100 to 400: uid 2 at 100 and 300, uid 3 at 200 and 400;
        // only id 1 has show 1.
        change(2, 4, 1, 100);
        change(3, 8, 0, 200);
        change(2, 8, 0, 300);
        change(3, 4, 0, 400);
        final boolean[] usersFirst = new boolean[1];
        NotificationCenter.getInstance(22).addObserver((id, acc, args) -> usersFirst[0] = MessagesController.getInstance(22).getUser(3) != null,
                NotificationIds.contactChangesLoaded);

        // The arguments are offset, limit, a type filter (0 keeps all) and a request id. The
        // payload holds the list at 1, the request id at 2, and at 3 whether the end was reached.
        Object[] loaded = request(() -> controller.requestChanges(0, 2, 0, 7));
        assertTrue(usersFirst[0]);
        // The flag is false because the page of 2 was full and more rows exist.
        assertEquals(Arrays.asList(7, false), Arrays.asList(loaded).subList(2, 4));
        assertEquals(Arrays.asList(400L, 300L), Arrays.asList(changes(loaded, 1).get(0).date, changes(loaded, 1).get(1).date));
        loaded = request(() -> controller.requestChanges(2, 2, 0, 8));
        // Offset 2 reaches the two oldest rows, and the flag now shows the end.
        assertEquals(Arrays.asList(200L, 100L, true), Arrays.asList(changes(loaded, 1).get(0).date, changes(loaded, 1).get(1).date, loaded[3]));
        loaded = request(() -> controller.requestChanges(0, 10, 4, 9));
        // Type 4 keeps only the phone rows, at dates 400 and 100.
        assertEquals(Arrays.asList(400L, 100L), Arrays.asList(changes(loaded, 1).get(0).date, changes(loaded, 1).get(1).date));

        // The per-user payload holds the uid at 1, the list at 2, the request id at 3 and the end
        // flag at 4. With limit 1 it returns uid 2's newest row, at 300, and another row is still
        // left.
        loaded = request(() -> controller.requestUserChanges(2, 0, 1, 0, 10));
        assertEquals(Arrays.asList(2L, 10, false), Arrays.asList(loaded[1], loaded[3], loaded[4]));
        assertEquals(300L, changes(loaded, 2).get(0).date);

        // Uid 3, whose newest row is at 400, comes before uid 2, whose newest is at 300. The
        // counts are all of a user's rows and those with show 1.
        loaded = request(() -> controller.requestChangesByUser(0, 10, 11));
        ArrayList<ContactChangesController.UidSummary> groups = (ArrayList<ContactChangesController.UidSummary>) loaded[1];
        assertEquals(Arrays.asList(3L, 2, 0, 2L, 2, 1, 11, true), Arrays.asList(groups.get(0).uid, groups.get(0).changeCount,
                groups.get(0).showCount, groups.get(1).uid, groups.get(1).changeCount, groups.get(1).showCount, loaded[2], loaded[3]));
        // With unseen first, uid 2, the only user with a show 1 row, moves ahead; limit 1 leaves
        // the end flag false.
        MessagesConfig.contactChangesSortUnseenFirst = true;
        loaded = request(() -> controller.requestChangesByUser(0, 1, 12));
        groups = (ArrayList<ContactChangesController.UidSummary>) loaded[1];
        assertEquals(Arrays.asList(2L, 1, false), Arrays.asList(groups.get(0).uid, groups.size(), loaded[3]));
    }

    @Test
    public void countsMarksSeenAndDeletes() throws Exception {
        final ContactChangesController controller = controller(23);
        // Uid 2 gets ids 1 and 2, uid 3 id 3 and uid 4 id 4, all unseen.
        change(2, 4, 1, 100);
        change(2, 8, 1, 200);
        change(3, 4, 1, 300);
        change(4, 4, 1, 400);
        TestUtils.setList(account, "blocked_users", 3);
        // The count of 3 is uid 2's two rows plus uid 4's one; uid 3, who is blocked, is left out.
        assertEquals(Arrays.asList(NotificationIds.contactChangesUnreadCount, 3), Arrays.asList(request(controller::requestUnreadCount)));

        // Clearing one user posts contactChangesRead and then contactChangesUpdated.
        request(() -> controller.requestClearUserShow(2));
        assertEquals(Arrays.asList(NotificationIds.contactChangesRead, NotificationIds.contactChangesUpdated), Arrays.asList(posted.get(0)[0], posted.get(1)[0]));
        assertEquals(1, count("show = 1 AND uid != 2 AND uid != 3"));
        request(controller::requestClearShowFlags);
        assertEquals(NotificationIds.contactChangesUpdated, posted.get(1)[0]);
        // Clearing all the flags still leaves blocked uid 3's row unseen.
        assertEquals(1, count("show = 1"));
        assertEquals(1, count("show = 1 AND uid = 3"));

        // Deleting takes a change id and a uid, and contactChangeDeleted carries both back.
        assertEquals(Arrays.asList(NotificationIds.contactChangeDeleted, 1, 2L), Arrays.asList(request(() -> controller.requestDeleteChange(1, 2))));
        assertEquals(NotificationIds.contactChangesUpdated, posted.get(1)[0]);
        assertEquals(0, count("id = 1"));
        assertEquals(Arrays.asList(NotificationIds.contactChangesDeleted, 3L), Arrays.asList(request(() -> controller.requestDeleteUserChanges(3))));
        // Once id 1 and uid 3's row are gone, ids 2 and 4 remain.
        assertEquals(Arrays.asList(0, 2), Arrays.asList(count("uid = 3"), count("1")));
        // The first notification of a delete-all carries only its id.
        assertEquals(1, request(controller::requestDeleteAll).length);
        assertEquals(NotificationIds.contactChangesUpdated, posted.get(1)[0]);
        assertEquals(0, count("1"));
    }

    @Test
    public void recordsNothingForOwnUserBotOrUnknownUser() throws Exception {
        controller(24);
        user(1, "me", false, null);
        user(5, "bot", true, null);
        // Uid 1 is the client user, 5 is a bot and 6 was never set up, so none of the five updates
        // records anything.
        for (long uid : new long[]{1, 5, 6}) {
            assertEquals(0, process(phone(uid, "+9"), name(uid, "A", "B", "x"), photoUpdate(uid, 500, photo(1, true), false),
                    blocked(uid, true), settings(uid, true, false)).size());
        }
        user(2, "ann", false, null);
        final TLRPC.TL_updatePeerBlocked channel = new TLRPC.TL_updatePeerBlocked();
        channel.peer_id = new TLRPC.TL_peerChannel();
        // A known user's id is put on a channel peer, so only the kind of peer keeps this block
        // from being recorded.
        channel.peer_id.user_id = 2;
        // blocks of a channel, and peer settings with neither flag, are not changes
        assertEquals(0, process(channel, settings(2, false, false)).size());
        assertEquals("0", process(settings(2, false, true)).get(0)[5]);
    }

    @Test
    public void keepsTypesOfMaskAndUsersOfFilter() throws Exception {
        controller(25);
        for (long uid = 2; uid <= 4; uid++) {
            user(uid, "u" + uid, false, null);
        }
        // Uid 2 becomes a mutual contact, uid 3 a plain contact, and uid 4 is no contact but is in
        // the profile_settings list.
        for (long uid = 2; uid <= 3; uid++) {
            final TLRPC.TL_contact contact = new TLRPC.TL_contact();
            contact.user_id = uid;
            contact.mutual = uid == 2;
            ContactsController.getInstance(25).contactsMap.put(uid, contact);
        }
        TestUtils.setList(25, "profile_settings", 4);

        // Clearing bit 4 drops the phone change, while the name change, type 8, is still recorded.
        MessagesConfig.contactChangesTypes = 255 & ~4;
        final ArrayList<Object[]> added = process(phone(2, "+20"), name(2, "Bo", "", "u2"));
        assertEquals(1, added.size());
        assertEquals(8, added.get(0)[3]);

        // Traced from the setup: filter 0 keeps all, 1 keeps the contacts, 2 the mutual contact, 3
        // the profile_settings user, 4 none of the three, and 5 all again.
        final long[][] kept = {{2, 3, 4}, {2, 3}, {2}, {4}, {}, {2, 3, 4}};
        for (int filter = 0; filter <= 5; filter++) {
            MessagesConfig.contactChangesFilter = filter;
            // photo updates carry their own date, so no round repeats another
            final ArrayList<Object[]> round = process(photoUpdate(2, 600 + filter, null, false), photoUpdate(3, 600 + filter, null, false),
                    photoUpdate(4, 600 + filter, null, false));
            final long[] uids = new long[round.size()];
            for (int i = 0; i < uids.length; i++) {
                uids[i] = (long) round.get(i)[2];
            }
            assertEquals("filter " + filter, Arrays.toString(kept[filter]), Arrays.toString(uids));
        }
    }

    @Test
    public void storesRepeatedUpdateOnce() throws Exception {
        controller(26);
        user(2, "ann", false, null);
        // The same uid, type and date twice gives one row and one notification; a new date gives a
        // second row, so the table ends with 2.
        assertEquals(1, process(photoUpdate(2, 500, null, false), photoUpdate(2, 500, null, false)).size());
        assertEquals(1, process(photoUpdate(2, 501, null, false)).size());
        assertEquals(2, count("uid = 2"));
    }

    @Test
    public void tellsUsernameChangeFromNameChange() throws Exception {
        controller(27);
        user(2, "ann", false, null);
        user(3, null, false, null);
        // Name updates carry no date here, so the time difference is changed between the batches
        // to keep their rows from sharing a date.
        ConnectionsManager.getInstance(27).timeDifference = 100;
        final ArrayList<Object[]> added = process(name(2, "Anna", "Lee", "ann2"), name(3, "Bob", null, "bob"));
        ConnectionsManager.getInstance(27).timeDifference = 200;
        added.addAll(process(name(2, "Ann", "Lee", "ann"), name(3, "Bob", "", null)));
        assertEquals(4, added.size());
        // A different username records type 16 with the old and new usernames; a null old username
        // shows as empty.
        assertChange(added.get(0), 1, 2L, 16, "ann", "ann2");
        assertChange(added.get(1), 2, 3L, 16, "", "bob");
        // The old data is still the set-up name, so the first batch did not change the user that
        // later updates are compared with. With usernames unchanged, these count as name changes
        // even when the name is the same, and a null or empty last name leaves just the first
        // name.
        assertChange(added.get(2), 3, 2L, 8, "Ann Lee", "Ann Lee");
        assertChange(added.get(3), 4, 3L, 8, "Ann Lee", "Bob");
    }

    @Test
    public void recordsNewRemovedAndPreviousPhoto() throws Exception {
        controller(28);
        final TLRPC.UserProfilePhoto old = photo(7, true);
        user(2, "ann", false, old);
        user(3, "bob", false, photo(9, false));
        // A removal (empty photo) and previous set to true both record type 2, with old data 0 and
        // 1, and the locations of the photo the user had. A new photo without a big location
        // records type 1 with no locations.
        final ArrayList<Object[]> added = process(photoUpdate(2, 500, new TLRPC.TL_userProfilePhotoEmpty(), false),
                photoUpdate(2, 501, photo(8, true), true), photoUpdate(2, 502, photo(8, false), false),
                photoUpdate(3, 503, new TLRPC.TL_userProfilePhotoEmpty(), false));
        assertChange(added.get(0), 1, 2L, 2, "0", "");
        assertLocations(old, added.get(0)[7]);
        assertChange(added.get(1), 2, 2L, 2, "1", "");
        assertLocations(old, added.get(1)[7]);
        assertChange(added.get(2), 3, 2L, 1, "", "");
        assertNull(added.get(2)[7]);
        // User 3's old photo has no big location, so its removal keeps no locations; only user 2's
        // two removals store a photo.
        assertChange(added.get(3), 4, 3L, 2, "0", "");
        assertNull(added.get(3)[7]);
        assertEquals(2, count("photo IS NOT NULL"));

        // Type 2 rows of uid 2 come newest first: the previous-photo row at 501, then the removal
        // at 500.
        final ArrayList<ContactChangesController.ContactChange> changes = changes(request(() -> ContactChangesController.getInstance(28).requestUserChanges(2, 0, 10, 2, 1)), 2);
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(changes.get(0).oldData, changes.get(1).oldData));
        assertLocations(old, changes.get(1).photo);
    }

    @Test
    public void leavesBlockedUsersOutOfListsButNotOutOfTheirOwn() throws Exception {
        final ContactChangesController controller = controller(29);
        change(2, 4, 1, 100);
        change(3, 4, 1, 200);
        TestUtils.setList(account, "blocked_users", 3);
        // Blocked uid 3 holds the newest row.
        Object[] loaded = request(() -> controller.requestChanges(0, 1, 0, 1));
        // the blocked user's row filled the page, so it is empty but another page exists
        assertEquals(Arrays.asList(0, false), Arrays.asList(changes(loaded, 1).size(), loaded[3]));
        // A larger page gets past the blocked row to uid 2's row.
        loaded = request(() -> controller.requestChanges(0, 10, 0, 2));
        assertEquals(Arrays.asList(1, 2L), Arrays.asList(changes(loaded, 1).size(), changes(loaded, 1).get(0).uid));
        // The grouped list leaves the blocked user out as well.
        loaded = request(() -> controller.requestChangesByUser(0, 10, 3));
        assertEquals(1, ((ArrayList<?>) loaded[1]).size());
        // Asking for the blocked user's own changes still returns its row.
        loaded = request(() -> controller.requestUserChanges(3, 0, 10, 0, 4));
        assertEquals(1, changes(loaded, 2).size());
    }
}
