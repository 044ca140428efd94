/*
 * Holds each account's contacts in a concurrent map and builds display names from first and last
 * names.
 */
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.TLRPC;

public class ContactsController {

    private static final ConcurrentHashMap<Integer, ContactsController> instances = new ConcurrentHashMap<>();

    /**
     * The account's contacts by user id.
     */
    public final ConcurrentHashMap<Long, TLRPC.TL_contact> contactsMap = new ConcurrentHashMap<>();

    public static ContactsController getInstance(int account) {
        // Instances carry no account number; the map key alone ties one to its account.
        return instances.computeIfAbsent(account, a -> new ContactsController());
    }

    /**
     * The non-empty ones of the two names, joined by a space; null counts as empty.
     */
    public static String formatName(String firstName, String lastName) {
        final String first = firstName != null ? firstName : "";
        final String last = lastName != null ? lastName : "";
        // Both present gives "Ann Lee"; ("Ann", null) gives "Ann"; both empty or null gives an
        // empty string.
        return first.isEmpty() || last.isEmpty() ? first + last : first + " " + last;
    }
}
