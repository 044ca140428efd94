/*
 * Process-wide settings for recording contact changes, shared by every account.
 */
package org.telegram.messenger;

public class MessagesConfig {

    /**
     * The contact change types to record, a mask of ContactChangesController's type bits.
     */
    public static int contactChangesTypes = 1 | 2 | 4 | 8 | 16 | 32 | 64 | 128;
    /**
     * Whose changes to record: 0 everyone, 1 contacts, 2 mutual contacts, 3 users with profile
     * settings, 4 nobody.
     */
    public static int contactChangesFilter = 0;
    public static boolean contactChangesSortUnseenFirst = false;
}
