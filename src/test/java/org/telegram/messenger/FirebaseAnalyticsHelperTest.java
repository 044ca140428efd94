/*
 * Checks that FirebaseAnalyticsHelper passes an event and its bundle on to FirebaseAnalytics. It
 * does so by reading the lines that Robolectric's log shadow captured under that tag.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsHelperTest {

    @Test
    public void logsEventWithParams() {
        final Bundle params = new Bundle();
        params.putString("screen", "contact_changes");
        FirebaseAnalyticsHelper.getInstance().logEvent("open_screen", params);

        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, logs.size());
        // The event name is expected first, then each key=value pair, each part set off by one
        // space.
        assertEquals("open_screen screen=contact_changes", logs.get(0).msg);
    }
}
