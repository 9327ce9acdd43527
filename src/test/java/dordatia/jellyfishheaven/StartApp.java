/*
 * Launches whichever activity the package manager names as the app's launcher under Robolectric,
 * prints the number readout and which lock images, store and banner are visible, then renders the
 * whole window into a PNG. The visibility flags all come from shows.
 */
package dordatia.jellyfishheaven;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, on Robolectric as its host, prints what the
 * screen shows and writes target/start.png. Not part of the test run: see README.md.
 */
public class StartApp extends AppTestBase {

	@Test
	public void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		idle();

		System.out.println("numbers (moon giyaman tako aka hana): " + FullscreenActivityTest.numbers((FullscreenActivity) activity));
		String[] locks = {"giyaman", "tako", "aka", "hana"};
		// Matched to locks by index, so both arrays must keep the same order and length.
		int[] lockIds = {R.id.lockImage0, R.id.lockImage1, R.id.lockImage2, R.id.lockImage3};
		for (int i = 0; i < locks.length; i++) {
			System.out.println(locks[i] + " locked: " + shows(activity, lockIds[i]));
		}
		System.out.println("store shows: " + shows(activity, R.id.storeScrollView));
		System.out.println("banner shows: " + shows(activity, R.id.adViewContainer));

		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Relative to the working directory; a missing target directory makes this throw.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
	}

	/**
	 * INVISIBLE and GONE both count as not shown; an id missing from the layout throws a
	 * NullPointerException.
	 */
	static boolean shows(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
