/*
 * Keeps the application context in a static field for code that has none, and opens account 0's
 * storage at startup.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * The application that the manifest names. Android creates it when the app starts.
 */
public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before MessagesStorage is created, since opening its database reads the files
        // directory through this field.
        applicationContext = getApplicationContext();
        MessagesStorage.getInstance(0);
    }

    public static File getFilesDirectory() {
        return applicationContext.getFilesDir();
    }
}
