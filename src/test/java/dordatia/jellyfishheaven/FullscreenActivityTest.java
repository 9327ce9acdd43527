/*
 * Tests FullscreenActivity's startup and its menus against the fake host. It covers the
 * first-start defaults and asset unpacking, a retry after an unpack fails, opening and closing the
 * store panel with Back, the rating link with its web fallback, and the store callbacks that set
 * the lock images and show messages.
 */
package dordatia.jellyfishheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class FullscreenActivityTest extends AppTestBase {

	/**
	 * Reads the text of the five count buttons, mizu first and hana last, joined by single spaces.
	 */
	static String numbers(FullscreenActivity a) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.mizuNumButton, R.id.giyamanNumButton, R.id.takoNumButton, R.id.akaNumButton, R.id.hanaNumButton}) {
			s.append(((Button) a.findViewById(id)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void firstStartShowsEightMoonJellyfishLocksAndBannerAndUnpacksAssets() {
		FullscreenActivity a = start();
		assertFalse(a.getActionBar().isShowing());
		assertEquals("8 0 0 0 0", numbers(a));
		SharedPreferences prefs = prefs();
		// The first start saves a mizu count of 8 into the preferences.
		assertEquals(8, prefs.getInt(FullscreenActivity.PREF_MIZU_NUM, -1));
		for (int id : new int[] {R.id.lockImage0, R.id.lockImage1, R.id.lockImage2, R.id.lockImage3, R.id.adViewContainer}) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
		// Assets are unpacked into a "kurage" folder under the app's data directory.
		File folder = new File(a.getApplicationInfo().dataDir, "kurage");
		assertTrue(new File(folder, "mizu.png").isFile());

		// A second start of the same version keeps the saved counts and unpacks nothing
		prefs.edit().putInt(FullscreenActivity.PREF_MIZU_NUM, 5).putInt(FullscreenActivity.PREF_HANA_NUM, 3).commit();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		// The folder is deleted so that its absence after the restart shows nothing was unpacked
		// again.
		folder.delete();
		assertEquals("5 0 0 0 3", numbers(start()));
		assertFalse(folder.exists());
	}

	@Test
	public void anUnpackThatFailsIsTriedAgainOnTheNextStart() throws Exception {
		File blocker = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "kurage");
		blocker.getParentFile().mkdirs();
		// A plain file at the folder's path makes the unpack fail; the start must survive this and
		// leave the file in place.
		assertTrue(blocker.createNewFile());
		start();
		assertTrue(blocker.isFile());

		blocker.delete();
		start();
		// Once the path is free, the next start unpacks, so a failed unpack is not recorded as
		// done.
		assertTrue(new File(blocker, "mizu.png").isFile());
	}

	@Test
	public void plusOpensTheStoreAndBackClosesItThenLeaves() {
		FullscreenActivity a = start();
		a.findViewById(R.id.plusButton).performClick();
		assertEquals(View.VISIBLE, a.storeScrollView.getVisibility());
		// While the store panel is open, the GL view gets a half-transparent black background.
		assertEquals(Color.argb(128, 0, 0, 0), ((ColorDrawable) a.findViewById(R.id.glview).getBackground()).getColor());
		// Expects an analytics screen hit for the store view in the log under the "Tracker" tag.
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("screen=Store View")));

		a.onBackPressed();
		assertEquals(View.INVISIBLE, a.storeScrollView.getVisibility());
		// The first Back only closes the panel; the second finishes the activity.
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	static Intent rate(FullscreenActivity a) {
		a.findViewById(R.id.infoButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us!", shadowOf(dialog).getTitle());
		// The negative button of the "Rate us!" dialog is the one that opens the store page.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void loveItOpensTheMarketOrElseThePlayWebPage() {
		FullscreenActivity a = start();
		assertEquals("market://details?id=dordatia.jellyfishheaven", rate(a).getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dordatia.jellyfishheaven"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checkActivities on, starting an intent that nothing resolves throws
		// ActivityNotFoundException; the market link has no handler and the web link resolves to
		// the fake browser, so the activity must fall back to the web page.
		shadowOf(a.getApplication()).checkActivities(true);
		assertEquals(web.getDataString(), rate(a).getDataString());
	}

	@Test
	public void storeCallbacksSetTheLocksAndShowMessages() {
		FullscreenActivity a = start();
		// A lock is hidden only when both arguments are true; a later call with false shows it
		// again.
		a.setGiyamanKurageAvailbility(true, true);
		a.setTakoKurageAvailbility(true, true);
		a.setAkaKurageAvailbility(true, false);
		a.setHanaKurageAvailbility(false, true);
		BillingTest.assertLocks(a, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);
		a.setTakoKurageAvailbility(false, true);
		BillingTest.assertLocks(a, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);

		a.showMessage("Thank you!");
		assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
	}
}
