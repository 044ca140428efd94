/*
 * Loads pages of the newest locally stored messages from a chosen set of channel dialogs into one
 * feed. loadReplies picks the dialogs on the calling thread and hands the page query to the
 * storage queue. loadRepliesPage reads the messages and attaches reply targets, taken from stored
 * reply data, by random id, or by message id through groupByReplyId and loadReplyTargets, and
 * gathers the users and chats they mention. deliverResult wraps the messages as compact feed
 * MessageObjects and moves to the UI thread, where the users and chats are stored before
 * channelMessagesLoaded is posted for the caller's classGuid.
 */
package org.telegram.messenger;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteException;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC.Chat;
import org.telegram.tgnet.TLRPC.Dialog;
import org.telegram.tgnet.TLRPC.Message;
import org.telegram.tgnet.TLRPC.TL_messages_messages;
import org.telegram.tgnet.TLRPC.User;
import org.telegram.tgnet.TLRPC.messages_Messages;

public class MessageRepliesLoader extends BaseController {

	/**
	 * One loader per account number; forAccount fills this map and removeInstance drops an entry.
	 */
	private static volatile ConcurrentHashMap<Integer, MessageRepliesLoader> instances = new ConcurrentHashMap<>();

	public MessageRepliesLoader (final int accountNum) {
		super(accountNum);
	}

	/**
	 * The second lookup inside the lock stops two threads that both missed from each creating and
	 * storing a loader for the same account.
	 */
	public static MessageRepliesLoader forAccount (int account) {
		MessageRepliesLoader loader = instances.get(account);

		if (loader == null) {
			synchronized (MessageRepliesLoader.class) {
				loader = instances.get(account);

				if (loader == null)
					instances.put(account, (loader = new MessageRepliesLoader(account)));
			}
		}

		return loader;
	}

	public static void removeInstance (int account) {
		synchronized (MessageRepliesLoader.class) {
			instances.remove(account);
		}
	}

	/**
	 * Collects unmuted, visible, non-megagroup channel dialogs. With a current filter whose type
	 * is negative, dialogs listed in it are left out; with any other filter, only listed dialogs
	 * are kept. Mode 1 keeps channels the user created or has admin rights in, mode 2 keeps the
	 * rest, and other values keep all. offset and limit count messages, not dialogs.
	 */
	public void loadReplies (int offset, int limit, int mode, int classGuid) {
		final ArrayList<Long> channelDialogIds = new ArrayList<>();
		final DialogFilterController.DialogFilter filter = getMessagesController().currentFilter;
		Chat chat;

		for (final Dialog dialog : getMessagesController().dialogs) {
			if (!(DialogUtils.isChannel(dialog) && !getMessagesController().isDialogMuted(dialog.id, false) && !getDialogsController().isDialogHidden(dialog.id)) || filter != null && (filter.type < 0 ? filter.dialogIds.contains(dialog.id) : !filter.dialogIds.contains(dialog.id))) continue;

			chat = getMessagesController().getChat(-dialog.id);

			if (chat.megagroup) continue;

			if (mode == 1) {
				if (chat.admin_rights != null || chat.creator) {
					channelDialogIds.add(dialog.id);
				}
			} else if (mode == 2) {
				if (chat.admin_rights != null || chat.creator) {
					continue;
				}

				channelDialogIds.add(dialog.id);
			} else {
				channelDialogIds.add(dialog.id);
			}
		}

		// The finished dialog list is captured by the task, so the database work runs on the
		// storage queue instead of the caller's thread.
		getMessagesStorage().getStorageQueue().postRunnable(() -> loadRepliesPage(limit, channelDialogIds, offset, classGuid));
	}

	/**
	 * On success endReached is true when no row beyond limit came back. On any exception the lists
	 * are cleared and an empty page is delivered with endReached false, because the flag is set
	 * only after every query has finished.
	 */
	private void loadRepliesPage (final int limit, final ArrayList<Long> dialogsToSearch, final int startOffset, final int classGuid) {
		final long clientUserId = getUserConfig().clientUserId;
		final messages_Messages result = new TL_messages_messages();
		boolean endReached = false;

		try {
			final LongSparseArray<SparseArray<ArrayList<Message>>> messagesByReplyIdByDialogId = new LongSparseArray<>();
			final LongSparseArray<ArrayList<Integer>> messageIdsByDialogId = new LongSparseArray<>();
			final LongSparseArray<ArrayList<Message>> messagesByRandomId = new LongSparseArray<>();
			final ArrayList<Long> replyToRandomIds = new ArrayList<>();
			final ArrayList<Long> userIds = new ArrayList<>();
			NativeByteBuffer data;
			Message message;
			final ArrayList<Long> chatIds = new ArrayList<>();
			Message master;
			ArrayList<Message> arr;
			long rid;
			// one extra row tells whether more pages follow
			final SQLiteCursor cursor = getMessagesStorage().getDatabase().queryFinalized(String.format(Locale.US, "SELECT read_state, data, send_state, mid, date, replydata, media, ttl, mention, imp, forwards" + " FROM messages_v2" + " WHERE uid IN(" + TextUtils.join(",", dialogsToSearch) + ")" + " ORDER BY date DESC, mid DESC" + " LIMIT %d,%d", startOffset, limit + 1));

			while (cursor.next()) {
				data = cursor.byteBufferValue(1);

				if (data == null) continue;

				message = Message.TLdeserialize(data, data.readInt32(false), false);
				message.send_state = cursor.intValue(2);
				message.id = cursor.intValue(3);

				if (message.id > 0 && message.send_state != 0 && message.send_state != 3) {
					message.send_state = 0;
				}

				message.readAttachPath(data, clientUserId);
				data.reuse();
				MessageObject.applyReadState(message, cursor.intValue(0));
				message.date = cursor.intValue(4);

				if ((message.flags & 0x400) != 0) {
					message.views = cursor.intValue(6);
					message.forwards = cursor.intValue(10);
				}

				if (cursor.intValue(8) != 0) {
					message.mentioned = true;
				}

				final int imp = cursor.intValue(9);

				// Bit 1 wins over bit 2: imp 3 sets stickerVerified to 0, imp 2 alone sets it to
				// 2, and imp 0 keeps the deserialized value.
				if ((imp & 1) != 0) {
					message.stickerVerified = 0;
				} else if ((imp & 2) != 0) {
					message.stickerVerified = 2;
				}

				result.messages.add(message);
				MessageUtils.collectUsersAndChats(message, userIds, chatIds);

				// Messages that reply to nothing, or whose reply_to has both ids zero, need no
				// target lookup.
				if (message.reply_to == null || message.reply_to.reply_to_msg_id == 0 && message.reply_to.reply_to_random_id == 0L)
					continue;

				// A stored copy of the target in replydata is used first; only when that is NULL
				// or empty does the message fall through to a lookup by message id or random id.
				if (!cursor.isNull(5)) {
					data = cursor.byteBufferValue(5);

					if (data != null) {
						message.replyMessage = Message.TLdeserialize(data, data.readInt32(false), false);
						message.replyMessage.readAttachPath(data, clientUserId);
						data.reuse();

						if (message.replyMessage != null) {
							MessageUtils.collectUsersAndChats(message.replyMessage, userIds, chatIds);
						}
					}
				}

				if (message.replyMessage != null) continue;

				// A message id takes precedence; the random id is used only when reply_to_msg_id
				// is 0.
				if (message.reply_to.reply_to_msg_id != 0) {
					groupByReplyId(message, messagesByReplyIdByDialogId, messageIdsByDialogId);
				} else {
					arr = messagesByRandomId.get(message.reply_to.reply_to_random_id);

					if (arr == null) {
						arr = new ArrayList<>();
						messagesByRandomId.put(message.reply_to.reply_to_random_id, arr);
					}

					// replyToRandomIds holds each random id once for the IN list, while
					// messagesByRandomId keeps every message waiting on that id.
					if (!replyToRandomIds.contains(message.reply_to.reply_to_random_id)) {
						replyToRandomIds.add(message.reply_to.reply_to_random_id);
					}

					arr.add(message);
				}
			}

			cursor.dispose();

			if (!messagesByRandomId.isEmpty()) {
				// Resolves random ids to real message rows through randoms_v2, matching both mid
				// and dialog uid.
				final SQLiteCursor cursor1 = getMessagesStorage().getDatabase().queryFinalized(String.format(Locale.US, "SELECT m.data, m.mid, m.date, r.random_id FROM randoms_v2 as r INNER JOIN messages_v2 as m ON r.mid = m.mid AND r.uid = m.uid WHERE r.random_id IN(%s)", TextUtils.join(",", replyToRandomIds)));

				while (cursor1.next()) {
					data = cursor1.byteBufferValue(0);

					if (data == null) continue;

					message = Message.TLdeserialize(data, data.readInt32(false), false);
					message.readAttachPath(data, clientUserId);
					data.reuse();
					message.id = cursor1.intValue(1);
					message.date = cursor1.intValue(2);
					MessageUtils.collectUsersAndChats(message, userIds, chatIds);
					rid = cursor1.longValue(3);
					arr = messagesByRandomId.get(rid);
					// Removing each found id leaves messagesByRandomId holding only ids with no
					// matching row, which the loop below walks.
					messagesByRandomId.remove(rid);

					if (arr == null) continue;

					for (int i = 0; i < arr.size(); i++) {
						master = arr.get(i);
						master.replyMessage = message;

						if (master.reply_to != null) {
							// The reply is rewritten to point at the target's real message id.
							master.reply_to.reply_to_msg_id = message.id;
						}
					}
				}

				cursor1.dispose();

				for (int i = 0, size = messagesByRandomId.size(), j, sizeArr; i < size; i++) {
					arr = messagesByRandomId.valueAt(i);

					for (j = 0, sizeArr = arr.size(); j < sizeArr; j++) {
						master = arr.get(j);

						if (master.reply_to != null) {
							// Random ids whose target was not found are cleared, so these messages
							// keep no random-id reference.
							master.reply_to.reply_to_random_id = 0;
						}
					}
				}
			}

			// Replies by message id get their targets whether or not the page also holds replies by
			// random id.
			loadReplyTargets(messagesByReplyIdByDialogId, messageIdsByDialogId, userIds, chatIds);

			// Users and chats are loaded into result once, after every message and target has
			// added its ids.
			if (!userIds.isEmpty()) {
				getMessagesStorage().getUsersInternal(TextUtils.join(",", userIds), result.users);
			}

			if (!chatIds.isEmpty()) {
				getMessagesStorage().getChatsInternal(TextUtils.join(",", chatIds), result.chats);
			}

			// With limit 20 and offset 40 the query asks for LIMIT 40,21; if 21 messages were
			// built, the 21st is dropped and more pages remain, while 20 or fewer means the end
			// was reached.
			if (result.messages.size() > limit) {
				result.messages.remove(result.messages.size() - 1);
				endReached = false;
			} else {
				endReached = true;
			}
		} catch (Exception ex) {
			result.messages.clear();
			result.chats.clear();
			result.users.clear();

			FileLog.e(ex);
		} finally {
			deliverResult(result, classGuid, endReached);
		}
	}

	/**
	 * Files a message under its dialog and reply target id. A target id enters messageIds only
	 * when its list is first created, so it appears once per dialog: two messages in one dialog
	 * replying to message 7 give one list of two messages and messageIds [7].
	 */
	private static void groupByReplyId (final Message message, final LongSparseArray<SparseArray<ArrayList<Message>>> messagesByReplyIdByDialogId, final LongSparseArray<ArrayList<Integer>> messageIdsByDialogId) {
		final int replyId = message.reply_to.reply_to_msg_id;
		final long dialogId = MessageObject.getDialogId(message);
		SparseArray<ArrayList<Message>> messagesByReplyId = messagesByReplyIdByDialogId.get(dialogId);
		ArrayList<Integer> messageIds = messageIdsByDialogId.get(dialogId);

		if (messagesByReplyId == null) messagesByReplyIdByDialogId.put(dialogId, (messagesByReplyId = new SparseArray<>()));
		if (messageIds == null) messageIdsByDialogId.put(dialogId, (messageIds = new ArrayList<>()));

		ArrayList<Message> mList = messagesByReplyId.get(replyId);

		if (mList == null) {
			mList = new ArrayList<>();
			messagesByReplyId.put(replyId, mList);
			if (!messageIds.contains(replyId)) {
				messageIds.add(replyId);
			}
		}

		mList.add(message);
	}

	/**
	 * Runs one query per dialog for that dialog's distinct target ids, then points replyMessage of
	 * every waiting message at the loaded target. Targets with no stored row leave their waiting
	 * messages without replyMessage. SQLite errors propagate to loadRepliesPage, which then
	 * delivers an empty page.
	 */
	private void loadReplyTargets (final LongSparseArray<SparseArray<ArrayList<Message>>> messagesByReplyIdByDialogId, final LongSparseArray<ArrayList<Integer>> messageIdsByDialogId, final ArrayList<Long> userIds, final ArrayList<Long> chatIds) throws SQLiteException {
		if (messagesByReplyIdByDialogId.isEmpty()) return;

		for (int i = 0, size = messagesByReplyIdByDialogId.size(); i < size; i++) {
			final long dialogId = messagesByReplyIdByDialogId.keyAt(i);
			final SparseArray<ArrayList<Message>> messagesByReplyId = messagesByReplyIdByDialogId.valueAt(i);
			final ArrayList<Integer> messageIds = messageIdsByDialogId.get(dialogId);

			if (messageIds == null) continue;

			final String query = String.format(Locale.US, "SELECT data, mid, date, uid FROM messages_v2 WHERE mid IN(%s) AND uid = %d", TextUtils.join(",", messageIds), dialogId);
			final SQLiteCursor cursor = getMessagesStorage().getDatabase().queryFinalized(query);
			NativeByteBuffer data;
			Message master;

			while (cursor.next()) {
				data = cursor.byteBufferValue(0);

				if (data == null) continue;

				master = Message.TLdeserialize(data, data.readInt32(false), false);
				master.readAttachPath(data, getUserConfig().clientUserId);
				data.reuse();
				master.id = cursor.intValue(1);
				master.date = cursor.intValue(2);
				master.dialog_id = cursor.longValue(3);
				MessageUtils.collectUsersAndChats(master, userIds, chatIds);
				final ArrayList<Message> mList = messagesByReplyId.get(master.id);

				if (mList == null) continue;

				for (int k = 0, s = mList.size(); k < s; k++) {
					mList.get(k).replyMessage = master;
					MessageObject.prepareMessage(master);
				}
			}

			cursor.dispose();
		}
	}

	/**
	 * Builds id maps of users and chats so each MessageObject can resolve its peers, marks every
	 * object as a compact feed item with display type 2, and only then switches to the UI thread.
	 */
	private void deliverResult (final messages_Messages result, int classGuid, boolean endReached) {
		final LongSparseArray<User> users = new LongSparseArray<>();

		for (int i = 0; i < result.users.size(); i++) {
			User u = result.users.get(i);
			users.put(u.id, u);
		}

		final LongSparseArray<Chat> chats = new LongSparseArray<>();

		for (int i = 0; i < result.chats.size(); i++) {
			Chat c = result.chats.get(i);
			chats.put(c.id, c);
		}

		final ArrayList<MessageObject> arr = new ArrayList<>();

		for (int i = 0; i < result.messages.size(); i++) {
			final Message m = result.messages.get(i);
			final MessageObject messageObject = new MessageObject(currentAccount, m, users, chats, false, true);
			messageObject.setDisplayType(2);
			messageObject.setFeedItem(true);
			messageObject.setCompactView(true);
			arr.add(messageObject);
		}

		AndroidUtils.runOnUIThread(() -> notifyMessagesLoaded(result, classGuid, arr, endReached));
	}

	private void notifyMessagesLoaded (final messages_Messages result, int classGuid, ArrayList<MessageObject> arr, boolean endReached) {
		// Users and chats are stored before the notification so listeners can look up the peers of
		// the delivered messages.
		getMessagesController().putUsers(result.users, true);
		getMessagesController().putChats(result.chats, true);
		NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.channelMessagesLoaded, classGuid, arr, endReached);
	}
}
