// Stand-in for Facebook's ad service (not served as a jar): logs what it is told.
package com.facebook.ads;

import android.util.Log;

public final class AdSettings {
	public static void addTestDevice(String deviceIdHash) {
		Log.i("AdSettings", "addTestDevice " + deviceIdHash);
	}
}
