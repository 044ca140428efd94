package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each account's signed-in user id, one instance per account made on first request.
 */
public class UserConfig {

    private static final ConcurrentHashMap<Integer, UserConfig> instances = new ConcurrentHashMap<>();

    /**
     * The signed-in user of the account.
     */
    public long clientUserId;

    public static UserConfig getInstance(int account) {
        return instances.computeIfAbsent(account, a -> new UserConfig());
    }

    public long getClientUserId() {
        return clientUserId;
    }
}
