/*
 * Wraps a FirebaseAnalytics instance for the application context behind a lazily created shared
 * object and forwards named events with their parameter bundle to it.
 */
package org.telegram.messenger;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsHelper {

	private static FirebaseAnalyticsHelper instance;

	private FirebaseAnalytics analytics;
	
	public FirebaseAnalyticsHelper () {
		analytics = FirebaseAnalytics.getInstance(ApplicationLoader.applicationContext);
	}
	
	/**
	 * Creates the shared helper on the first call and returns that same one afterwards.
	 */
	public static FirebaseAnalyticsHelper getInstance () {
		if (instance == null)
			instance = new FirebaseAnalyticsHelper();

		return instance;
	}
	
	public void logEvent (@NonNull @Size(min = 1L, max = 40L) String event, Bundle params) {
		analytics.logEvent(event, params);
	}
}
