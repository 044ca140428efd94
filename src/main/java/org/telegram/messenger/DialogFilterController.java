/*
 * Holds the dialog filter type, which pairs a type with a list of dialog ids whose meaning the
 * type's sign decides.
 */
package org.telegram.messenger;

import java.util.ArrayList;

public class DialogFilterController {

    /**
     * A folder of dialogs: with a negative type, dialogIds are the dialogs it leaves out; otherwise
     * they are the dialogs it holds.
     */
    public static class DialogFilter {
        public int type;
        public ArrayList<Long> dialogIds = new ArrayList<>();
    }
}
