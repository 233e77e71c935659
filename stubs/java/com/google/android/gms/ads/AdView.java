// Stand-in for Google Mobile Ads (old play-services-ads API, not served): an empty banner view; every request answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdSize adSize;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	// Pas de serveur de pub : la réponse "pas de pub" arrive plus tard sur le thread principal,
	// au listener en place à ce moment-là
	public void loadAd(AdRequest request) {
		// Never fetches an ad and always posts a no-fill failure, while the library requests an ad
		// over the network.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	// Aucune pub affichée : rien à rafraîchir ni à suspendre
	public void resume() {
	}

	public void pause() {
	}

	// La bannière est libérée : plus aucun événement
	public void destroy() {
		listener = null;
	}
}
