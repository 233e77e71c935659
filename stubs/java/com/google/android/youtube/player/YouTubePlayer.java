// Stand-in for the YouTube Android Player API (not served): the player a Provider hands out.
package com.google.android.youtube.player;

/**
 * Far fewer methods than the library's YouTubePlayer.
 */
public interface YouTubePlayer {

	void setShowFullscreenButton(boolean show);

	void setFullscreen(boolean fullscreen);

	void loadVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}
}
