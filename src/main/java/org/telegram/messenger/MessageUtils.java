/*
 * Gathers the user and chat ids that a message's peer and author refer to.
 */
package org.telegram.messenger;

import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

public class MessageUtils {

    /**
     * Adds the ids of the users and chats that the message names, each once.
     */
    public static void collectUsersAndChats(TLRPC.Message message, ArrayList<Long> userIds, ArrayList<Long> chatIds) {
        for (TLRPC.Peer peer : new TLRPC.Peer[]{message.peer_id, message.from_id}) {
            if (peer == null) {
                continue;
            }
            // A peer with a channel id goes to chatIds, any other to userIds; peer channel 77 and
            // author user 5 add 77 and 5; id 0 adds nothing.
            final ArrayList<Long> ids = peer.channel_id != 0 ? chatIds : userIds;
            final long id = peer.channel_id != 0 ? peer.channel_id : peer.user_id;
            if (id != 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
    }
}
