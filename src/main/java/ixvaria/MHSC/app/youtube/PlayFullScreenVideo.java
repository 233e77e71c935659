/*
 * Plays one YouTube video full screen, taking its id from the "id" intent extra. onCreate starts
 * initializing the player view with the developer key and this activity as listener, and
 * onInitializationSuccess then loads the stored id. Back navigation reads the same extras to
 * decide whether to reopen MHSC on a given tab or use the default behaviour.
 */
package ixvaria.MHSC.app.youtube;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ixvaria.MHSC.app.MHSC;
import ixvaria.MHSC.app.R;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Activity playing the YouTube video given by the "id" extra in full screen.
 */
public class PlayFullScreenVideo extends YouTubeFailureRecoveryActivity {

	private YouTubePlayerView playerView;
	/**
	 * Video id read in onCreate before initialization starts, so it is set by the time loadVideo
	 * uses it.
	 */
	private String video;
	private Context context;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		video = extras.getString("id");
		
		setContentView(R.layout.fullscreen_video);
		
		playerView = findViewById(R.id.player);
		playerView.initialize(DeveloperKey.DEVELOPER_KEY, this);
		context=this;
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

		// Hiding the button leaves the user no on-screen control to leave the full screen mode set
		// next.
		player.setShowFullscreenButton(false);
		player.setFullscreen(true);
		player.loadVideo(video);
	}

	
	@Override
	public void onBackPressed(){
		System.out.println("Back Pressed");
		Bundle extras = getIntent().getExtras();
    	
        // Return to the screen the video was opened from, if known
        if(extras!=null){
        	// When opened from a notification, this starts MHSC on its MHSC_tv tab and finishes,
        	// rather than returning to whatever lay below.
        	if( extras.getString("notif")!= null && extras.getString("notif").equals("true") ){
        		Intent i = new Intent(context, MHSC.class);
        		i.putExtra("refresh", "true");
        		i.putExtra("launched", "true");
        		i.putExtra("class", "MHSC_tv"); 
        		startActivity(i);
        		finish();
        	}else if(extras.getString("calendrier")!= null && extras.getString("calendrier").equals("true") ){
        		Intent i = new Intent(context, MHSC.class);
        		i.putExtra("refresh", "true");
        		i.putExtra("launched", "true");
        		i.putExtra("class", "MHSC_calendrier"); 
        		startActivity(i);
        		finish();
        	}else if(extras.getString("null")!= null && extras.getString("null").equals("true") ){
        		super.onBackPressed();
        	}else{
        		super.onBackPressed();
        	}
        }else{
        	super.onBackPressed();
        }

	}
	
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return playerView;
	}

	
}
