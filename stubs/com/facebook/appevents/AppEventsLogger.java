// Stand-in for Facebook's app-event service (not served as a jar): logs what it is told.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public final class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.i("AppEventsLogger", "deactivateApp " + context.getPackageName());
	}
}
