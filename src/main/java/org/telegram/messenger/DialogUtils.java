package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Tells a channel dialog by the class of its peer, not by its ids.
 */
public class DialogUtils {

    public static boolean isChannel(TLRPC.Dialog dialog) {
        return dialog.peer instanceof TLRPC.TL_peerChannel;
    }
}
