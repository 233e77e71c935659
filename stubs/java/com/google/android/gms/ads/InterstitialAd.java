// Stand-in for Google Mobile Ads (old play-services-ads API, not served): a full-screen ad that never loads; every request answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	// La réponse "pas de pub" arrive plus tard sur le thread principal, au listener en place
	// à ce moment-là (l'appli pose le listener après loadAd)
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		// Always false in this stub, unlike the library, which returns true once an ad has loaded.
		return false;
	}

	// Rien de chargé, donc rien à montrer
	public void show() {
	}
}
