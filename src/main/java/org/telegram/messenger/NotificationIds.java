/*
 * Draws eight ids from NotificationCenter's counter as this class is initialized.
 */
package org.telegram.messenger;

/**
 * Notification ids of the contact changes, taken from NotificationCenter's count so that no id is
 * used twice.
 */
public class NotificationIds {

    /**
     * Reading totalEvents first initializes NotificationCenter, so channelMessagesLoaded takes 1
     * and these take the next values in declaration order, 2 through 9 when no other class has
     * drawn in between.
     */
    public static final int contactChangesLoaded = NotificationCenter.totalEvents++;
    public static final int contactChangesGroupsLoaded = NotificationCenter.totalEvents++;
    public static final int contactChangeAdded = NotificationCenter.totalEvents++;
    public static final int contactChangeDeleted = NotificationCenter.totalEvents++;
    public static final int contactChangesUpdated = NotificationCenter.totalEvents++;
    public static final int contactChangesUnreadCount = NotificationCenter.totalEvents++;
    public static final int contactChangesRead = NotificationCenter.totalEvents++;
    public static final int contactChangesDeleted = NotificationCenter.totalEvents++;
}
