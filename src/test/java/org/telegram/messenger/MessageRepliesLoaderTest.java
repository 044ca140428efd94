/*
 * Tests MessageRepliesLoader.loadReplies against the cache database of one account. Each test
 * registers channels and dialogs with MessagesController, writes rows straight into messages_v2
 * and its side tables, then loads a page and inspects the channelMessagesLoaded notification that
 * comes back. start must run first, because it fixes the account every helper uses and begins
 * recording. load passes classGuid 77, drains the storage queue and the main looper, and expects
 * exactly one notification per call. The cases cover date order, keeping channels by mode and
 * dialog lists, paging, reply targets, stored row state and a failing query.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;

/**
 * Each test uses an account of its own, so that it gets its own storage and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRepliesLoaderTest {

    /**
     * Set by start and read by every helper, so all writes and loads of one test go to the same
     * account.
     */
    private int account;
    /**
     * Live list filled by TestUtils.record; each entry is the notification id followed by its
     * arguments.
     */
    private ArrayList<Object[]> posted;

    private void start(int account) {
        this.account = account;
        // Makes user 1 the account's own user, so a stored message whose from_id is user 1 counts
        // as one the account sent (see the attachPath check in appliesStoredStateOfEachRow).
        UserConfig.getInstance(account).clientUserId = 1;
        posted = TestUtils.record(account, NotificationCenter.channelMessagesLoaded);
    }

    /**
     * A channel that the account has a dialog with; megagroup, creator and admin as the flags say.
     */
    private void channel(long id, boolean megagroup, boolean creator, boolean admin) throws Exception {
        final TLRPC.Chat chat = new TLRPC.Chat();
        chat.id = id;
        chat.megagroup = megagroup;
        chat.creator = creator;
        // Admin is modelled only as non-null admin_rights; no rights inside are set.
        chat.admin_rights = admin ? new TLRPC.TL_chatAdminRights() : null;
        MessagesController.getInstance(account).putChats(new ArrayList<>(Collections.singletonList(chat)), false);
        final TLRPC.Dialog dialog = new TLRPC.Dialog();
        // Channel dialogs use the negated id, e.g. channel 100 gets dialog -100, the same uid that
        // store writes.
        dialog.id = -id;
        dialog.peer = peer(0, id);
        MessagesController.getInstance(account).dialogs.add(dialog);
    }

    private static TLRPC.Peer peer(long userId, long channelId) {
        // The peer kind follows userId alone: peer(9, 0) gives a TL_peerUser, while peer(0, 300)
        // gives a TL_peerChannel with channel_id 300.
        final TLRPC.Peer peer = userId != 0 ? new TLRPC.TL_peerUser() : new TLRPC.TL_peerChannel();
        peer.user_id = userId;
        peer.channel_id = channelId;
        return peer;
    }

    private static TLRPC.Message message(long channelId, int replyToId, long replyToRandomId) {
        final TLRPC.Message message = new TLRPC.TL_message();
        message.peer_id = peer(0, channelId);
        // With both ids zero, reply_to stays unset, so message(100, 0, 0) is a plain message and
        // not a reply.
        if (replyToId != 0 || replyToRandomId != 0) {
            message.reply_to = new TLRPC.MessageReplyHeader();
            message.reply_to.reply_to_msg_id = replyToId;
            message.reply_to.reply_to_random_id = replyToRandomId;
        }
        return message;
    }

    /**
     * Stores the message as the app does: read_state 1, send_state 0, no views, no flags in imp.
     */
    private void store(int mid, int date, TLRPC.Message message) throws Exception {
        store(mid, date, message, 1, 0, 0, 0);
    }

    private void store(int mid, int date, TLRPC.Message message, int readState, int sendState, int mention, int imp) throws Exception {
        // uid is the negated channel id. The fixed 40 and 4 come back as views and forwards only
        // for a message with flag 0x400 set, as appliesStoredStateOfEachRow checks.
        TestUtils.execute(account, "INSERT INTO messages_v2 (mid, uid, read_state, send_state, date, data, media, mention, imp, forwards) VALUES(?, ?, ?, ?, ?, ?, 40, ?, ?, 4)",
                mid, -message.peer_id.channel_id, readState, sendState, date, message, mention, imp);
    }

    /**
     * Loads a page and gives the notification's arguments: classGuid, the MessageObjects, endReached.
     */
    private Object[] load(int offset, int limit, int mode) throws Exception {
        // Cleared so that the size check below counts only what this load posts.
        posted.clear();
        MessageRepliesLoader.forAccount(account).loadReplies(offset, limit, mode, 77);
        // loadReplies is expected to answer from the storage queue by way of the UI thread, so
        // nothing is recorded until both have run.
        TestUtils.waitForStorage(account);
        assertEquals(1, posted.size());
        // Index 0 is the notification id, so index 1 is the classGuid, which must echo the 77
        // passed in.
        assertEquals(77, posted.get(0)[1]);
        // Keeps indexes 1 to 3 and drops the id, so page[1] is the MessageObject list and page[2]
        // is endReached.
        return Arrays.copyOfRange(posted.get(0), 1, 4);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<TLRPC.Message> messages(Object[] page) {
        final ArrayList<TLRPC.Message> result = new ArrayList<>();
        for (MessageObject object : (ArrayList<MessageObject>) page[1]) {
            result.add(object.messageOwner);
        }
        return result;
    }

    private static String channels(Object[] page) {
        final StringBuilder text = new StringBuilder();
        for (TLRPC.Message message : messages(page)) {
            text.append(message.peer_id.channel_id).append(' ');
        }
        // trim drops the trailing space, e.g. "100 200 100 " becomes "100 200 100"; an empty page
        // gives "".
        return text.toString().trim();
    }

    @Test
    public void loadsNewestChannelMessagesWithTheirUsersAndChats() throws Exception {
        start(31);
        channel(100, false, false, false);
        channel(200, false, false, false);
        final TLRPC.User author = new TLRPC.User();
        author.id = 9;
        // users and chats rows hold a serialized object under its id, which the loader must fetch
        // for the authors it sees.
        TestUtils.execute(31, "INSERT INTO users VALUES(9, ?)", author);
        final TLRPC.Chat signer = new TLRPC.Chat();
        signer.id = 300;
        TestUtils.execute(31, "INSERT INTO chats VALUES(300, ?)", signer);
        final TLRPC.Message byUser = message(200, 0, 0);
        byUser.from_id = peer(9, 0);
        final TLRPC.Message byChannel = message(100, 0, 0);
        byChannel.from_id = peer(0, 300);
        store(1, 10, message(100, 0, 0));
        // Two rows share mid 1 but differ by uid (-100 and -200), so the page must be ordered by
        // date and not by mid.
        store(1, 20, byUser);
        store(2, 30, byChannel);
        final boolean[] known = new boolean[1];
        // Added after start's recorder, this observer checks at delivery time that user 9 and chat
        // 300 were already put into MessagesController.
        NotificationCenter.getInstance(31).addObserver((id, acc, args) -> known[0] = MessagesController.getInstance(31).getUser(9) != null
                && MessagesController.getInstance(31).getChat(300) != null, NotificationCenter.channelMessagesLoaded);

        final Object[] page = load(0, 10, 0);
        assertEquals("100 200 100", channels(page));
        assertEquals(Arrays.asList(30, 20, 10), Arrays.asList(messages(page).get(0).date, messages(page).get(1).date, messages(page).get(2).date));
        // Three rows against a limit of 10 leave nothing more to load, so endReached is true.
        assertEquals(true, page[2]);
        assertTrue(known[0]);
        final MessageObject object = ((ArrayList<MessageObject>) page[1]).get(1);
        // The second item is byUser (date 20), whose fromUser must resolve to user 9.
        assertEquals(Arrays.asList(2, true, true, 9L), Arrays.asList(object.displayType, object.feedItem, object.compactView, object.fromUser.id));
    }

    @Test
    public void keepsChannelsByMode() throws Exception {
        start(32);
        channel(100, false, true, false);
        channel(200, false, false, true);
        channel(300, false, false, false);
        store(1, 10, message(100, 0, 0));
        store(1, 20, message(200, 0, 0));
        store(1, 30, message(300, 0, 0));
        // Mode 1 keeps the channels where the account is creator (100) or admin (200), newest
        // first; mode 2 keeps only the rest (300); mode 0 keeps all.
        assertEquals("200 100", channels(load(0, 10, 1)));
        assertEquals("300", channels(load(0, 10, 2)));
        assertEquals("300 200 100", channels(load(0, 10, 0)));
    }

    @Test
    public void leavesOutMutedHiddenMegagroupAndFilteredDialogs() throws Exception {
        start(33);
        // Channels 100 to 500, each with one row dated by its id. Only 300 is a megagroup.
        for (long id = 100; id <= 500; id += 100) {
            channel(id, id == 300, false, false);
            store(1, (int) id, message(id, 0, 0));
        }
        // A user dialog among the dialogs must be skipped without breaking the load.
        final TLRPC.Dialog user = new TLRPC.Dialog();
        user.id = 5;
        user.peer = peer(5, 0);
        MessagesController.getInstance(33).dialogs.add(user);
        TestUtils.setList(33, "muted_dialogs", -100);
        TestUtils.setList(33, "hidden_dialogs", -200);
        // 300 drops out as a megagroup, 100 as muted and 200 as hidden, which leaves 500 and 400.
        assertEquals("500 400", channels(load(0, 10, 0)));

        final DialogFilterController.DialogFilter filter = new DialogFilterController.DialogFilter();
        filter.dialogIds.add(-400L);
        MessagesController.getInstance(33).currentFilter = filter;
        // With a current filter, only dialogs in its list are kept.
        assertEquals("400", channels(load(0, 10, 0)));
        filter.type = -1;
        // With type -1 the same list is expected to exclude instead: 400 drops out and 500 comes
        // back.
        assertEquals("500", channels(load(0, 10, 0)));
    }

    @Test
    public void pagesByLimit() throws Exception {
        start(34);
        channel(100, false, false, false);
        for (int mid = 1; mid <= 3; mid++) {
            // Rows with mids 1 to 3 dated 10, 20 and 30, so newest first means mids 3, 2, 1.
            store(mid, mid * 10, message(100, 0, 0));
        }
        Object[] page = load(0, 2, 0);
        // Message ids are never set by message(), so ids 3 and 2 must come from the mid column. A
        // full page of 2 leaves endReached false.
        assertEquals(Arrays.asList(3, 2, false), Arrays.asList(messages(page).get(0).id, messages(page).get(1).id, page[2]));
        page = load(2, 2, 0);
        // Offset 2 skips mids 3 and 2. The single row left is fewer than the limit, so endReached
        // is true.
        assertEquals(Arrays.asList(1, 1, true), Arrays.asList(messages(page).size(), messages(page).get(0).id, page[2]));
    }

    @Test
    public void attachesReplyTargetsByStoredCopyIdAndRandomId() throws Exception {
        start(35);
        channel(100, false, false, false);
        store(1, 1, message(100, 0, 0));
        store(2, 2, message(100, 0, 0));
        // Maps random id 55 to mid 2 in dialog -100.
        TestUtils.execute(35, "INSERT INTO randoms_v2 VALUES(55, 2, -100)");
        store(10, 10, message(100, 1, 0));
        store(11, 11, message(100, 0, 55));
        store(12, 12, message(100, 0, 66));
        final TLRPC.Message copy = message(100, 0, 0);
        copy.id = 999;
        // A reply to id 999, which has no row; its target comes only from the copy stored in
        // replydata below.
        store(13, 13, message(100, 999, 0));
        TestUtils.execute(35, "UPDATE messages_v2 SET replydata = ? WHERE mid = 13", copy);

        // Limit 4 takes mids 13, 12, 11 and 10, so the targets mid 1 and mid 2 do not appear on
        // the page themselves.
        final ArrayList<TLRPC.Message> page = messages(load(0, 4, 0));
        assertEquals(999, page.get(0).replyMessage.id);
        assertNull(page.get(1).replyMessage);
        // Random id 66 has no randoms_v2 row, so no target is found and the random id is expected
        // to be reset to 0.
        assertEquals(0L, page.get(1).reply_to.reply_to_random_id);
        // Random id 55 resolves to mid 2, which is also written back as reply_to_msg_id.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(page.get(2).replyMessage.id, page.get(2).reply_to.reply_to_msg_id));
        // The target found for mid 10 is expected to carry the row's dialog, -100.
        assertEquals(Arrays.asList(1, -100L), Arrays.asList(page.get(3).replyMessage.id, page.get(3).replyMessage.dialog_id));
    }

    @Test
    public void appliesStoredStateOfEachRow() throws Exception {
        start(36);
        channel(100, false, false, false);
        final TLRPC.Message counted = message(100, 0, 0);
        counted.flags = 0x400;
        counted.stickerVerified = 5;
        // mid 4: flag 0x400, unread (read_state 0), send_state 1, mentioned, imp 0.
        store(4, 40, counted, 0, 1, 1, 0);
        final TLRPC.Message uncounted = message(100, 0, 0);
        uncounted.views = 7;
        // mid 3: no flag, read (read_state 3), send_state 3, imp 1.
        store(3, 30, uncounted, 3, 3, 0, 1);
        store(2, 20, message(100, 0, 0), 1, 2, 0, 2);
        // A negative mid, whose send_state 1 is expected to survive, unlike mid 4's.
        store(-1, 10, message(100, 0, 0), 1, 1, 0, 3);
        final TLRPC.Message sent = message(100, 0, 0);
        sent.from_id = peer(1, 0);
        // The 12 extra bytes leave room to write the path string after the message.
        final NativeByteBuffer data = new NativeByteBuffer(sent.getObjectSize() + 12);
        sent.serializeToStream(data);
        data.writeString("/tmp/a");
        // copyOf cuts the array at the write position, so the blob holds only the message and the
        // path that follows it.
        TestUtils.execute(36, "UPDATE messages_v2 SET data = ? WHERE mid = 2", Arrays.copyOf(data.buffer.array(), data.buffer.position()));

        final ArrayList<TLRPC.Message> page = messages(load(0, 10, 0));
        final TLRPC.Message first = page.get(0);
        // mid 4 takes views and forwards from the fixed columns, send_state drops to 0, it keeps
        // its stickerVerified of 5, and read_state 0 marks it unread and media-unread.
        assertEquals(Arrays.asList(40, 4, 0, true, 5, true, true), Arrays.asList(first.views, first.forwards, first.send_state, first.mentioned,
                first.stickerVerified, first.unread, first.media_unread));
        final TLRPC.Message second = page.get(1);
        // mid 3 keeps its own views of 7 and its send_state of 3; imp 1 leaves stickerVerified 0.
        assertEquals(Arrays.asList(7, 0, 3, false, 0, false, false), Arrays.asList(second.views, second.forwards, second.send_state, second.mentioned,
                second.stickerVerified, second.unread, second.media_unread));
        // mid 2 was sent by the account, so the path after its message is read as attachPath; imp
        // 2 gives stickerVerified 2.
        assertEquals(Arrays.asList(0, 2, "/tmp/a"), Arrays.asList(page.get(2).send_state, page.get(2).stickerVerified, page.get(2).attachPath));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(page.get(3).send_state, page.get(3).stickerVerified));
    }

    @Test
    public void deliversEmptyPageWhenQueryFails() throws Exception {
        start(37);
        channel(100, false, false, false);
        store(1, 10, message(100, 0, 0));
        // With the table gone, the query fails inside the loader.
        TestUtils.execute(37, "DROP TABLE messages_v2");
        final Object[] page = load(0, 10, 0);
        // A failed query must still post exactly one notification, with an empty list and
        // endReached false.
        assertEquals(Arrays.asList(0, false), Arrays.asList(messages(page).size(), page[2]));
    }
}
