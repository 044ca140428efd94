/*
 * Routes notifications for one account from posters to the observers registered for each id;
 * delivery is a direct call on the posting thread.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each posted notification of an account to the observers of its id, on the posting thread.
 */
public class NotificationCenter {

    /**
     * A running counter from which each event id takes the next value, so ids start at 1 and never
     * repeat.
     */
    static int totalEvents = 1;

    /**
     * Takes 1 and leaves the counter at 2 when this class is initialized.
     */
    public static final int channelMessagesLoaded = totalEvents++;

    private static final ConcurrentHashMap<Integer, NotificationCenter> instances = new ConcurrentHashMap<>();

    private final int currentAccount;
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    public NotificationCenter(int account) {
        currentAccount = account;
    }

    public static NotificationCenter getInstance(int account) {
        return instances.computeIfAbsent(account, NotificationCenter::new);
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        // An observer added twice for one id is kept once, so it is told once per post.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void postNotificationName(int id, Object... args) {
        final ArrayList<NotificationCenterDelegate> list = observers.get(id);
        // With no observers for the id, the post does nothing.
        if (list != null) {
            // a copy, so that an observer may add another while it is told
            for (NotificationCenterDelegate observer : new ArrayList<>(list)) {
                observer.didReceivedNotification(id, currentAccount, args);
            }
        }
    }
}
