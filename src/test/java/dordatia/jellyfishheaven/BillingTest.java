/*
 * Runs the purchase path through FullscreenActivity against the fake store. It checks which dialog
 * a kind's button opens and which SKU reaches the buy intent, and how owned or cancelled purchases
 * show in the lock images and the ad container. It also checks that results are routed by request
 * code, that data without a valid signature is refused, how the purchase listener maps SKUs and
 * payloads to kinds, what happens with no store, and that destroy unbinds the service.
 */
package dordatia.jellyfishheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import dordatia.jellyfishheaven.util.IabHelper;
import dordatia.jellyfishheaven.util.IabResult;
import dordatia.jellyfishheaven.util.Purchase;

import org.json.JSONException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class BillingTest extends AppTestBase {

	/**
	 * Clicks a kind's button, expects the unlock-all dialog, presses the given button and runs the
	 * looper so the purchase flow starts.
	 */
	static void answer(FullscreenActivity a, int kindButton, int which) {
		a.findViewById(kindButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock ALL Jellyfishes?", shadowOf(dialog).getTitle());
		dialog.getButton(which).performClick();
		idle();
	}

	static void assertBuyIntent(FullscreenActivity a, String sku) {
		ShadowActivity.IntentSenderRequest request = shadowOf(a).getLastIntentSenderRequest();
		// 10001 is the purchase request code the activity uses; the tests below deliver results
		// with the same code.
		assertEquals(10001, request.requestCode);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The fake store's buy activity carries the requested SKU as an extra.
		assertEquals(sku, started.getStringExtra("sku"));
	}

	@Test
	public void lockedKindAsksToUnlockAllThenBuysAllOrThatKind() {
		prefs().edit().putBoolean(FullscreenActivity.PREF_PURCHASED_HANA, true).commit();
		FullscreenActivity a = start();
		// With hana already bought, the positive answer asks for every kind and the negative
		// answer asks for the clicked kind alone; a kind's count button opens the same dialog as
		// its kind button.
		answer(a, R.id.takoButton, DialogInterface.BUTTON_POSITIVE);
		assertBuyIntent(a, "allkurage");
		answer(a, R.id.giyamanNumButton, DialogInterface.BUTTON_NEGATIVE);
		assertBuyIntent(a, "giyamankurage");

		// Resetting first means a null below proves that an owned kind opens no dialog.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.hanaButton).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	static void assertLocks(FullscreenActivity a, int... visibility) {
		// The expected visibilities are given in the order lock0 to lock3.
		int[] ids = {R.id.lockImage0, R.id.lockImage1, R.id.lockImage2, R.id.lockImage3};
		for (int i = 0; i < ids.length; i++) {
			assertEquals("lock " + i, visibility[i], a.findViewById(ids[i]).getVisibility());
		}
	}

	@Test
	public void ownedProductComesBackAlreadyOwnedAndUnlocksButACancelledPurchaseDoesNot() {
		// Buying an item the store already holds returns "already owned", which the activity
		// treats as an unlock and which also hides the ad container.
		store.markOwned("takokurage");
		FullscreenActivity a = start();
		answer(a, R.id.takoButton, DialogInterface.BUTTON_NEGATIVE);
		assertLocks(a, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.adViewContainer).getVisibility());

		answer(a, R.id.akaButton, DialogInterface.BUTTON_NEGATIVE);
		a.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		// After the cancelled result, a fresh start still unlocks tako alone, so a cancel saves
		// nothing.
		assertLocks(start(), View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
	}

	@Test
	public void activityResultGoesToTheHelperOnlyForItsRequestAndUnsignedDataIsRefused() {
		FullscreenActivity a = start();
		List<String> results = new ArrayList<String>();
		IabHelper.OnIabPurchaseFinishedListener app = a.mPurchaseFinishedListener;
		// Wraps the app's listener so each result message is recorded before the app handles it.
		a.mPurchaseFinishedListener = (result, purchase) -> {
			results.add(result.getMessage());
			app.onIabPurchaseFinished(result, purchase);
		};
		answer(a, R.id.hanaButton, DialogInterface.BUTTON_NEGATIVE);
		// The signature extra does not verify against the app's key.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"hanagasakurage\",\"developerPayload\":\"hana\"}");
		// Request code 1 is not the helper's, so the listener must not be called.
		a.onActivityResult(1, Activity.RESULT_OK, data);
		assertTrue(results.isEmpty());
		a.onActivityResult(10001, Activity.RESULT_OK, data);
		assertTrue(results.get(0), results.get(0).contains("Signature verification failed"));
		assertLocks(a, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
	}

	@Test
	public void purchaseListenerUnlocksTheBoughtKindsBySkuOrTestPayload() throws JSONException {
		FullscreenActivity a = start();
		IabResult ok = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success");
		// Calls the listener directly, bypassing the store.
		a.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase("{\"productId\":\"giyamankurage\"}"));
		assertLocks(a, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.adViewContainer).getVisibility());
		// android.test.purchased is Play's reserved test SKU; the activity picks the kind from the
		// developer payload, here aka.
		a.mPurchaseFinishedListener.onIabPurchaseFinished(ok,
				new Purchase("{\"productId\":\"android.test.purchased\",\"developerPayload\":\"aka\"}"));
		assertLocks(a, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);
		a.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase("{\"productId\":\"allkurage\"}"));
		assertLocks(a, View.GONE, View.GONE, View.GONE, View.GONE);
	}

	@Test
	public void withoutTheStoreAPurchaseFailsQuietlyAndUnlocksNothing() {
		// With no service registered, setup reports billing unavailable, so the purchase ends with
		// "setup not done" and no buy intent is sent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(BILLING_SERVICE);
		FullscreenActivity a = start();
		answer(a, R.id.hanaButton, DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(a).getLastIntentSenderRequest());
		assertLocks(a, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
	}

	@Test
	public void destroyUnbindsTheBillingService() {
		ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		idle();
		controller.destroy();
		// Exactly one connection is unbound: the one the helper bound at setup.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
