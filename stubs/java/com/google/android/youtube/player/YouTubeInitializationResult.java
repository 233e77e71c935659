// Stand-in for the YouTube Android Player API (not served): why a player could not be initialized.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {

	SUCCESS,
	SERVICE_MISSING,
	NETWORK_ERROR;

	// Le service manquant peut être installé par l'utilisateur
	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING;
	}

	// Simple fenêtre qui nomme l'erreur (il n'y a pas de service à installer)
	public Dialog getErrorDialog(Activity activity, int requestCode) {
		// Bare dialog; the library's offers to install or update YouTube.
		Dialog dialog = new Dialog(activity);
		dialog.setTitle(name());
		return dialog;
	}
}
