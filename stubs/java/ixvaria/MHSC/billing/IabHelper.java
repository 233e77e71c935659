// Stand-in for the in-app billing helper (no store here): answers UNPAID. Setup succeeds, the
// inventory holds no purchase and every purchase flow fails. Only a test's own call
// (recordPurchaseForTest) can put a purchase in the inventory.
package ixvaria.MHSC.billing;

import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	// Achats connus du magasin ; rempli seulement par les tests
	private static final Set<String> store = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// Pas de magasin, donc pas de clé à vérifier ni de service à joindre
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Reports success at once, without binding to the Play billing service as the real helper
		// does, which can also report billing unavailable.
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup OK"));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (store) {
			for (String sku : store)
				inventory.add(new Purchase(sku));
		}
		// Calls back within this call, where the real helper queries on a background thread.
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventaire OK"), inventory);
	}

	// Pas de magasin pour payer : l'achat échoue toujours, comme un achat annulé
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(IabResult.ANNULE, "Erreur : achat annulé"), null);
	}

	// Aucun écran d'achat n'est ouvert, donc aucun résultat d'activité n'est à nous
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	// Rien n'est tenu, rien à libérer
	public void dispose() {
	}

	// Pour les tests seulement : le magasin connaît désormais un achat de ce produit
	public static void recordPurchaseForTest(String sku) {
		synchronized (store) {
			store.add(sku);
		}
	}

	// Pour les tests seulement : le magasin oublie tous les achats
	public static void clearPurchasesForTest() {
		synchronized (store) {
			store.clear();
		}
	}
}
