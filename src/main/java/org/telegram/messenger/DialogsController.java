/*
 * One instance per account, made on first request, answering whether a dialog id is on the
 * account's hidden_dialogs list.
 */
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's hidden dialogs, as the app keeps them in shared preferences "hidden_dialogs" + account.
 */
public class DialogsController extends BaseController {

    private static final ConcurrentHashMap<Integer, DialogsController> instances = new ConcurrentHashMap<>();

    public DialogsController(int account) {
        super(account);
    }

    public static DialogsController getInstance(int account) {
        return instances.computeIfAbsent(account, DialogsController::new);
    }

    public boolean isDialogHidden(long dialogId) {
        // The id is looked up with its sign, so a channel's negative dialog id must be listed as
        // such.
        return isListed("hidden_dialogs", dialogId);
    }
}
