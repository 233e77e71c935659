/*
 * Controls a radio stream played by the MHSC_play_radio service. The buttons send PLAY, PAUSE or
 * STOP action intents to the service, and a broadcast receiver updates the status text and which
 * buttons are visible. At startup, if the service is already running, it is asked for its state.
 * Unless "remove_ads" is set, a banner ad is added and requested on every third visit, counted in
 * shared preferences, and rebuilt on configuration change. The receiver is registered in
 * onActivityCreated and unregistered in onDestroy.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixvaria.MHSC.app.services.MHSC_play_radio;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

@SuppressLint("InlinedApi")
public class MHSC_radio extends Fragment{
	
	/**
	 * Preferences file holding the remove_ads flag and the ad visit counter.
	 */
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";

	private MHSC_fonctions functions;
	
	private AdView adView;
	
	private SharedPreferences preferences_notifs;

	/**
	 * Set once a banner has loaded, and read by onConfigurationChanged to decide whether to
	 * rebuild it.
	 */
	private boolean shown;
	
	private LinearLayout layout;
	
	boolean playing, prepared, beeing_prepared;
	
	WifiManager.WifiLock wifiLock;
	
	ImageButton play, pause, stop;
	
	MediaPlayer media;
	
	TextView statut;
	
	private Activity context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.radio, container, false);
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A banner is rebuilt only if one was already shown, so the SMART_BANNER is re-sized for
		// the new width. The old banner is destroyed, and the layout stays hidden until the new
		// ad loads.
		if (shown){
			layout.setVisibility(View.GONE);
			adView.destroy();
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout.removeAllViews();
			layout.addView(adView);
			adView.setAdListener(new AdListener() {
				public void onAdLoaded(){
					layout.setVisibility(View.VISIBLE);
					shown = true;
				}
				
				public void onAdFailedToLoad(int errorCode){
					// The null check guards only the runOnUiThread call; the error print always
					// runs.
					if (layout != null)
					context.runOnUiThread(new Runnable(){
						public void run(){
						layout.setVisibility(View.GONE);
						}
					});
					System.out.println("Ad Error = "+errorCode);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// adView stays null when ads are removed.
		if (adView != null)
		adView.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
		adView.resume();
		
		Tracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "Radio");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onActivityCreated(Bundle state)
	{
		super.onActivityCreated(state);
		
		WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		
		statut = (TextView) getActivity().findViewById(R.id.textView2);
		play = (ImageButton) getActivity().findViewById(R.id.play);
		pause = (ImageButton) getActivity().findViewById(R.id.pause);
		stop = (ImageButton) getActivity().findViewById(R.id.stop);
		
		functions = new MHSC_fonctions();
		
		// Only Play starts out visible; the receiver changes the buttons later.
		pause.setVisibility(View.GONE);
		stop.setVisibility(View.GONE);
		
		playing = false;
		shown = false;
		prepared = false;
		beeing_prepared = false;

		context = getActivity();
		
		// Registered before the STATUT request below, so a status broadcast sent in reply is not
		// missed.
		getActivity().registerReceiver(receiver, new IntentFilter("ixvaria.MHSC.app.MHSC_radio"));
		
		play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Play();
			}
		});
		
		pause.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Pause();
			}
		});
		
		stop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Stop();
			}
		});
		
		// Ask the radio service for its current state if it is already running
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // STATUT is sent only if the service is already running, because startService would
        // otherwise start it just to ask for its state.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MHSC_play_radio.class.getName().equals(service.service.getClassName())) {
            	Intent intent = new Intent(getActivity(), MHSC_play_radio.class);
        		intent.setAction("STATUT");
        		getActivity().startService(intent);
            }
        }
		
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
		if (!preferences_notifs.getBoolean("remove_ads", false)){
		    adView = new AdView(context);
		    adView.setAdUnitId(functions.getAdMobID());
		    adView.setAdSize(AdSize.SMART_BANNER);
		    
		    layout = (LinearLayout) context.findViewById(R.id.adLayout);
		    layout.addView(adView);
		    adView.setAdListener(new AdListener() {
		    	public void onAdLoaded(){

		    		layout.setVisibility(View.VISIBLE);
		    		shown = true;
		    		SharedPreferences.Editor editor = preferences_notifs.edit();
		    		// Resets the visit counter after an ad is shown, so the next two visits skip
		    		// the request.
		    		editor.putInt("radio_show_ads_count", 1);
		    		editor.commit();
		    	}
		   	   
		    	public void onAdFailedToLoad(int errorCode){
		    		if (layout != null)
		        	context.runOnUiThread(new Runnable(){
		    				public void run(){
		        			layout.setVisibility(View.GONE);
		        			}
		        	});
		    		System.out.println("Ad Error = "+errorCode);
		    	}
		    });
		}
		// An ad is only requested once the counter has reached 3
		if (layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads", false)){
			// Traced from the default of 1: visit one saves 2, visit two saves 3, and visit three
			// loads an ad, which sets the counter back to 1 on success. If the load fails, the
			// counter stays at 3 and the next visit tries again. Values above 3 are clamped to 3.
			int count = preferences_notifs.getInt("radio_show_ads_count", 1);
			if (count > 3)
				count = 3;
			if (count == 3){
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			else{
				count++;
				SharedPreferences.Editor editor = preferences_notifs.edit();
	    		editor.putInt("radio_show_ads_count", count);
	    		editor.commit();
			}
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	System.out.println("Receive");
	    	
	    	// Handles two message kinds. Without "playing", the broadcast gives the status text
	    	// and raw visibility values directly. With "playing", fixed views are chosen from the
	    	// state flags.
	    	if (intent != null && intent.getExtras() != null){
	    		if (intent.getExtras().get("playing") == null){
	    			statut.setText(intent.getExtras().getString("statut"));
			    	// -1 means leave this button unchanged. A missing key reads as 0, which is
			    	// View.VISIBLE, so that button is shown.
			    	if (intent.getExtras().getInt("play") != -1)
			    		play.setVisibility(intent.getExtras().getInt("play"));
			    	if (intent.getExtras().getInt("pause") != -1)
			    		pause.setVisibility(intent.getExtras().getInt("pause"));
			    	if (intent.getExtras().getInt("stop") != -1)
			    		stop.setVisibility(intent.getExtras().getInt("stop"));
			    	// An empty status text stops the service.
			    	if (statut.getText().toString().equals("")){
			    		Intent intent_ = new Intent(getActivity(), MHSC_play_radio.class);
		        		getActivity().stopService(intent_);
			    	}
	    		}
	    		else{
	    			boolean Playing = intent.getExtras().getBoolean("playing");
	    			boolean Prepared = intent.getExtras().getBoolean("prepared");
	    			boolean Beeing_prepared = intent.getExtras().getBoolean("beeing_prepared");
	    			// Prepared takes precedence over being prepared; when neither flag is set, no
	    			// view changes.
	    			if (Prepared){
	    				if (Playing){
	    					statut.setText("En écoute");
	    					play.setVisibility(View.GONE);
	    					pause.setVisibility(View.VISIBLE);
	    					stop.setVisibility(View.VISIBLE);
	    				}
	    				else{
	    					statut.setText("Pause");
	    					play.setVisibility(View.VISIBLE);
	    					pause.setVisibility(View.GONE);
	    					stop.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			else if (Beeing_prepared){
	    				statut.setText("Chargement...");
	    				play.setVisibility(View.GONE);
	    				pause.setVisibility(View.VISIBLE);
	    				stop.setVisibility(View.GONE);
	    			}
	    		}
	    	}
	   }
	};
	
	@Override
	public void onDestroy(){
		// Pairs with the registration in onActivityCreated.
		getActivity().unregisterReceiver(receiver);
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Play, Pause and Stop only send an action to the service, which startService starts if
	 * needed; the views change only when the service broadcasts back.
	 */
	public void Play(){
        
    	System.out.println("PLAY");
        
    	Intent intent = new Intent(getActivity(), MHSC_play_radio.class);
		intent.setAction("PLAY");
		getActivity().startService(intent);
	}
	
	public void Pause(){
		Intent intent = new Intent(getActivity(), MHSC_play_radio.class);
		intent.setAction("PAUSE");
		getActivity().startService(intent);
	}
	
	public void Stop(){
		Intent intent = new Intent(getActivity(), MHSC_play_radio.class);
		intent.setAction("STOP");
		getActivity().startService(intent);
	}
}
