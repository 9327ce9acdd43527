package dordatia.jellyfishheaven;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {

	// Analytics property of the app (placeholder)
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER,
	}

	private static Context context;
	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}

	// True when the Amazon Appstore installed the app
	public static boolean isAmazonApp() {
		return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}

	// The store's product id of a product: on Google Play the name itself
	public static String getSku(String name) {
		return name;
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
