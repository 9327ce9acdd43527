/*
 * Reads one purchase's JSON: productId is required and throws when absent, while developerPayload
 * is optional and becomes an empty string when missing.
 */
package dordatia.jellyfishheaven.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, read from the store's purchase data (JSON). */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
