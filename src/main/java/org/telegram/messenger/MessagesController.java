/*
 * Keeps each account's users and chats in concurrent maps keyed by id, together with the dialog
 * list and the filter it shows; it also answers from shared preferences whether a dialog is muted.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.TLRPC;

/**
 * The account's users, chats and dialogs in memory, as the rest of the app fills them.
 */
public class MessagesController extends BaseController {

    private static final ConcurrentHashMap<Integer, MessagesController> instances = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    public ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    /**
     * The dialog filter that the dialog list shows, or null for all dialogs.
     */
    public DialogFilterController.DialogFilter currentFilter;

    public MessagesController(int account) {
        super(account);
    }

    public static MessagesController getInstance(int account) {
        return instances.computeIfAbsent(account, MessagesController::new);
    }

    /**
     * Returns null for an id that putUsers has not stored.
     */
    public TLRPC.User getUser(long id) {
        return users.get(id);
    }

    /**
     * Returns null for an id that putChats has not stored.
     */
    public TLRPC.Chat getChat(long id) {
        return chats.get(id);
    }

    /**
     * Users read from the cache do not replace ones already held, which may be newer.
     */
    public void putUsers(ArrayList<TLRPC.User> list, boolean fromCache) {
        // From the cache, a user already held stays and the cached copy is dropped; otherwise the
        // new one replaces it. With user 5 already held, a cached user 5 is ignored, while a
        // non-cached one takes its place.
        for (TLRPC.User user : list) {
            if (fromCache) {
                users.putIfAbsent(user.id, user);
            } else {
                users.put(user.id, user);
            }
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> list, boolean fromCache) {
        for (TLRPC.Chat chat : list) {
            // Same rule as putUsers, keyed by chat id.
            if (fromCache) {
                chats.putIfAbsent(chat.id, chat);
            } else {
                chats.put(chat.id, chat);
            }
        }
    }

    /**
     * Whether the dialog is in the account's muted dialogs, which the app keeps in shared preferences
     * "muted_dialogs" + account.
     */
    public boolean isDialogMuted(long dialogId, boolean checkChatOnly) {
        return isListed("muted_dialogs", dialogId);
    }
}
