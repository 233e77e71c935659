// Stand-in for the in-app billing helper (no store here): the purchases the user owns.
package ixvaria.MHSC.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the real Inventory, no SKU details.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	void add(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
