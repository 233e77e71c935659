// Stand-in for the in-app billing helper (no store here): one purchase of a product.
package ixvaria.MHSC.billing;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
