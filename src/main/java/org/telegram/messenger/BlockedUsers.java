/*
 * One instance per account, made on first request; isBlocked checks the account's blocked_users
 * list for a user id.
 */
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's blocked users, as the app keeps them in shared preferences "blocked_users" + account.
 */
public class BlockedUsers extends BaseController {

    private static final ConcurrentHashMap<Integer, BlockedUsers> instances = new ConcurrentHashMap<>();

    public BlockedUsers(int account) {
        super(account);
    }

    public static BlockedUsers getInstance(int account) {
        // computeIfAbsent makes concurrent first calls for one account share one instance.
        return instances.computeIfAbsent(account, BlockedUsers::new);
    }

    public boolean isBlocked(long uid) {
        return isListed("blocked_users", uid);
    }
}
