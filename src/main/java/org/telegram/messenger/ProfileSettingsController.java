/*
 * One instance per account, made on first request, answering from the account's profile_settings
 * list whether a user id is on it.
 */
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The users that have profile settings of the account, as the app keeps them in shared preferences
 * "profile_settings" + account.
 */
public class ProfileSettingsController extends BaseController {

    private static final ConcurrentHashMap<Integer, ProfileSettingsController> instances = new ConcurrentHashMap<>();

    public ProfileSettingsController(int account) {
        super(account);
    }

    public static ProfileSettingsController getInstance(int account) {
        return instances.computeIfAbsent(account, ProfileSettingsController::new);
    }

    public boolean contains(long uid) {
        // The list is fetched on every call through isListed, so a change to it shows up on the
        // next check.
        return isListed("profile_settings", uid);
    }
}
