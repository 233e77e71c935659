// Stand-in for the YouTube Android Player API (not served): a view whose player always initializes
// and shows the id of the loaded video as text (nothing is played).
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final TextView text;

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// Succeeds within this call, where the library first connects to the YouTube app.
		listener.onInitializationSuccess(this, new Player(), false);
	}

	private class Player implements YouTubePlayer {

		private boolean showFullscreenButton = true;
		private boolean fullscreen;
		private String videoId;

		public void setShowFullscreenButton(boolean show) {
			showFullscreenButton = show;
		}

		public void setFullscreen(boolean fullscreen) {
			this.fullscreen = fullscreen;
		}

		public void loadVideo(String videoId) {
			this.videoId = videoId;
			// Nothing plays; the library's player would load the video.
			text.setText(videoId);
		}
	}
}
