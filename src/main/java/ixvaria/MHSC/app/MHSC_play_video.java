/*
 * Plays one video, chosen by the "id" extra, in an embedded web video view. Before handing the id
 * to the player, onCreate checks that extras exist, that the id is present and that there is an
 * active connection. Each failure shows its own message and closes the screen through Error. Pause
 * and resume are passed to the player on Honeycomb and later, and back presses go to the player.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import ixvaria.MHSC.app.dailymotion.DMWebVideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class MHSC_play_video extends Activity{
	
	/**
	 * Static, so the last id stays set for the whole process, across instances.
	 */
	private static String id = null;
	
	private DMWebVideoView mVideoView;
	
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("on Create Play video");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_video);
		
		Bundle extras = getIntent().getExtras();
		context = this;
		
		if (extras != null){
			id = extras.getString("id");
			
			if (id != null){
				
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo Network = cm.getActiveNetworkInfo();
				
				// The player is looked up and started only when a network is connected.
				if (Network != null && Network.isConnected()){
					mVideoView = (DMWebVideoView) findViewById(R.id.dailymotion_player);
					mVideoView.setVideoId(id, 1);
				}
					
				else
					Error("Aucune connexion internet");
			}
			
			else
				Error("Une erreur est survenue");
		}
		
		else
			Error("Impossible de lire la vidéo");
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled by the player, which is given this activity.
		mVideoView.handleBackPress(this);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		// Only runs on Honeycomb and later, which is why NewApi is suppressed here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mVideoView.onPause();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mVideoView.onResume();
		
		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", "Play Video");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Shows a long toast and then calls Activity's own back handling through super. This skips the
	 * override that passes back presses to the player, which error paths need because mVideoView
	 * was never set there.
	 */
	public void Error(String error){
		Toast Display = Toast.makeText(context, error, Toast.LENGTH_LONG);
		Display.show();
		super.onBackPressed();
	}
}
