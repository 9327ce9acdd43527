package dordatia.jellyfishheaven.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases that the store says the user owns. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
