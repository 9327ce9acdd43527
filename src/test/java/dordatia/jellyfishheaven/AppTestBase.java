/*
 * Base for the app's Robolectric tests. Before each test it registers LocalBillingService under
 * the Play Store's bind action and package, so that IabHelper finds and binds it, and it gives
 * every sound the same media info. Static helpers start the activity, read its preferences, run
 * the paused main looper and send synthetic taps.
 */
package dordatia.jellyfishheaven;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.LocalBillingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Does the host's part for the app: the store's billing service and the media info of the sounds. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final ComponentName BILLING_SERVICE =
			new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

	LocalBillingService store;

	@Before
	public void setUpHost() {
		Application app = RuntimeEnvironment.getApplication();
		store = new LocalBillingService(app);
		// Both registrations are needed: queryIntentServices must resolve the intent, and
		// bindService must hand back the store's binder.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(BILLING_SERVICE);
		shadowOf(app.getPackageManager()).addIntentFilterForService(BILLING_SERVICE, new IntentFilter(BILLING_ACTION));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BILLING_ACTION).setPackage("com.android.vending"), BILLING_SERVICE, store);
		// Every data source reports a 2000 ms duration and no preparation delay, so a track ends
		// two seconds after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	static FullscreenActivity start() {
		FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		// Runs posted work such as the billing service's connection callback, so setup has
		// finished when a test begins.
		idle();
		return activity;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(FullscreenActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		// Moves the paused looper's clock forward and runs any delayed work that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A finger down and up on the view, at the given offset from now. */
	static void touch(View view, long offset) {
		long t = SystemClock.uptimeMillis() + offset;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The up comes 10 ms after the down, at the same point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	static void singleTap(View view) {
		touch(view, 0);
		// 400 ms is past the default double-tap timeout, so the detector confirms a single tap.
		idleFor(400);
	}

	static void doubleTap(View view) {
		touch(view, 0);
		// The second tap comes 100 ms after the first, inside the timeout, so the detector reports
		// a double tap.
		touch(view, 100);
		idleFor(400);
	}
}
