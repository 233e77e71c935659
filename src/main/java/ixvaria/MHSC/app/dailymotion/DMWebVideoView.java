/*
 * Plays a Dailymotion video by loading the site's embed page for an id into this WebView. Every
 * constructor runs init before anything else, so the settings are in place before setVideoId loads
 * a page. handleBackPress ends the same lifecycle by unloading the page, then closing the activity
 * that holds the view.
 */
package ixvaria.MHSC.app.dailymotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView qui lit une vidéo dans le lecteur intégré (embed) de Dailymotion.
 */
public class DMWebVideoView extends WebView {

	private static final String EMBED_URL = "http://www.dailymotion.com/embed/video/";

	public DMWebVideoView(Context context) {
		super(context);
		init();
	}

	public DMWebVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DMWebVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	private void init() {
		// The embed page runs its player in script, so without JavaScript nothing would play.
		getSettings().setJavaScriptEnabled(true);
		// Lecture automatique (autoPlay=1) sans toucher l'écran, possible depuis l'API 17
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) getSettings().setMediaPlaybackRequiresUserGesture(false);
		// A plain WebViewClient makes the view load followed links itself instead of passing them
		// to a browser app.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	/** autoPlay : 1 lance la lecture tout de suite, 0 non. */
	public void setVideoId(String id, int autoPlay) {
		// Example: id x1a2b with autoPlay 1 loads EMBED_URL followed by
		// x1a2b?html=1&fullscreen=0&autoPlay=1. The id is appended as given, without escaping.
		loadUrl(EMBED_URL + id + "?html=1&fullscreen=0&autoPlay=" + autoPlay);
	}

	/** Retour : la vidéo est arrêtée et l'activité fermée. */
	public void handleBackPress(Activity activity) {
		// Replacing the page with about:blank unloads the player, so playback stops before the
		// activity goes away.
		loadUrl("about:blank");
		activity.finish();
	}
}
