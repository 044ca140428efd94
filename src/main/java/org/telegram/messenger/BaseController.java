/*
 * Base for per-account controllers: it holds the account number, reads the account's id lists from
 * shared preferences, and reaches the account's other singletons through their getInstance
 * methods.
 */
package org.telegram.messenger;

import android.content.Context;

import java.util.Collections;

/**
 * A part of the app that serves one account.
 */
public class BaseController {

    protected final int currentAccount;

    public BaseController(int account) {
        currentAccount = account;
    }

    /**
     * Whether the id is in one of the account's lists that the app keeps: the string set under key
     * "ids" in the shared preferences file named list + account number.
     */
    protected boolean isListed(String list, long id) {
        // The set is fetched on every call rather than kept here, so a change made through the
        // app's preferences shows on the next call; ids are compared as decimal strings, so -1234
        // looks for "-1234", and a missing set counts as empty.
        return ApplicationLoader.applicationContext.getSharedPreferences(list + currentAccount, Context.MODE_PRIVATE)
                .getStringSet("ids", Collections.emptySet()).contains(String.valueOf(id));
    }

    public final MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public final MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public final NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public final UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public final DialogsController getDialogsController() {
        return DialogsController.getInstance(currentAccount);
    }
}
