// Stand-in for the Play Store's billing service: a local Binder that answers unpaid.
// Billing is supported; a product not owned gets a buy intent for the host's purchase
// screen, which never answers by itself; only markOwned, called by a test, makes a
// product owned. It cannot sign purchase data with the store's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class LocalBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final ArrayList<String> owned = new ArrayList<String>();

	public LocalBillingService(Context context) {
		this.context = context;
	}

	public void markOwned(String sku) {
		owned.add(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (owned.contains(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending")
				.putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchase,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : owned) {
			try {
				data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
						.put("purchaseState", 0).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			signatures.add("");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
