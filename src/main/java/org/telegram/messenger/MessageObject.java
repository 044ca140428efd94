/*
 * Wraps a stored message with the author and channel looked up from maps that the caller supplies,
 * plus display flags; static helpers set a message's read flags and derive its dialog id.
 */
package org.telegram.messenger;

import androidx.collection.LongSparseArray;

import org.telegram.tgnet.TLRPC;

/**
 * A message as the app shows it, with its author and channel.
 */
public class MessageObject {

    public final int currentAccount;
    public final TLRPC.Message messageOwner;
    public final TLRPC.User fromUser;
    public final TLRPC.Chat chat;
    public int displayType;
    public boolean feedItem;
    public boolean compactView;

    public MessageObject(int accountNum, TLRPC.Message message, LongSparseArray<TLRPC.User> users, LongSparseArray<TLRPC.Chat> chats, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = accountNum;
        messageOwner = message;
        // Looked up by from_id.user_id only, so an author that is a channel peer is looked up
        // under 0.
        fromUser = message.from_id != null ? users.get(message.from_id.user_id) : null;
        // Looked up by peer_id.channel_id, which is 0 for a user peer.
        chat = message.peer_id != null ? chats.get(message.peer_id.channel_id) : null;
    }

    public void setDisplayType(int type) {
        displayType = type;
    }

    public void setFeedItem(boolean value) {
        feedItem = value;
    }

    public void setCompactView(boolean value) {
        compactView = value;
    }

    /**
     * Bit 1 of the stored read state marks the message read, bit 2 its media seen.
     */
    public static void applyReadState(TLRPC.Message message, int readState) {
        // A set bit clears the flag: read state 1 gives unread false and media_unread true, 3
        // clears both, 0 sets both.
        message.unread = (readState & 1) == 0;
        message.media_unread = (readState & 2) == 0;
    }

    /**
     * A channel's dialog id is the negated channel id, a user's is the user id.
     */
    public static long getDialogId(TLRPC.Message message) {
        // Derived once and cached in dialog_id, where 0 means not yet derived: channel 1234 gives
        // -1234, user 5 gives 5; without peer_id the result stays 0.
        if (message.dialog_id == 0 && message.peer_id != null) {
            message.dialog_id = message.peer_id.channel_id != 0 ? -message.peer_id.channel_id : message.peer_id.user_id;
        }
        return message.dialog_id;
    }

    /**
     * Fills what a message read from storage lacks before it is shown.
     */
    public static void prepareMessage(TLRPC.Message message) {
        getDialogId(message);
    }
}
