/*
 * Base for YouTube player screens that deals with a failed player start. A recoverable error opens
 * the library's repair dialog under RECOVERY_DIALOG_REQUEST. When that dialog's activity returns,
 * the subclass's provider is initialized again with this activity as listener, so a second failure
 * comes back here. Other errors end with a toast.
 */
package ixvaria.MHSC.app.youtube;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Activité YouTube qui propose de réparer le lecteur quand son initialisation échoue.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	/**
	 * The value only has to match the check in onActivityResult.
	 */
	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, "Impossible de lancer le lecteur YouTube (" + errorReason + ").", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked, so the retry runs whatever result code the dialog
		// returned, a cancel included.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Le lecteur a peut-être été réparé : nouvelle tentative
			getYouTubePlayerProvider().initialize(DeveloperKey.DEVELOPER_KEY, this);
		}
	}

	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
