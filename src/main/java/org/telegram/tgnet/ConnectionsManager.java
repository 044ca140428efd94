package org.telegram.tgnet;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each account a clock in seconds, corrected by the server's offset.
 */
public class ConnectionsManager {

    private static final ConcurrentHashMap<Integer, ConnectionsManager> instances = new ConcurrentHashMap<>();

    /**
     * Server time minus device time in seconds; 0 until the server's time is known.
     */
    public volatile int timeDifference;

    public static ConnectionsManager getInstance(int account) {
        return instances.computeIfAbsent(account, a -> new ConnectionsManager());
    }

    public int getCurrentTime() {
        // Device time 1000 s with a difference of 5 gives 1005; volatile lets other threads see a
        // new difference.
        return (int) (System.currentTimeMillis() / 1000) + timeDifference;
    }
}
