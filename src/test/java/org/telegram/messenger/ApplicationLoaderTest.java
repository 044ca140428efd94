/*
 * Checks that Robolectric starts the app through the application class from the manifest, and that
 * ApplicationLoader keeps that same object as its context. It also checks that account 0's
 * database file, cache4.db, already exists in the files directory once start-up is done.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    @Test
    public void startsFromManifestAndOpensAccountZeroStorage() {
        final Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof ApplicationLoader);
        assertSame(application, ApplicationLoader.applicationContext);
        assertEquals("org.telegram.messenger", application.getPackageName());
        assertTrue(new File(ApplicationLoader.getFilesDirectory(), "cache4.db").isFile());
    }
}
