/*
 * Shows live data for one team's match: it downloads the team's match list for the team id passed
 * in the fragment arguments, picks today's match or the nearest earlier or later one, then
 * downloads that match's details and rebuilds a TabHost with comments, line-ups, events, odds and
 * goals tabs. onActivityCreated prepares the tab views through the Launch task, and onResume
 * starts a timer that runs Refresh every `time` milliseconds. Refresh, Change and the menu all go
 * through GetLive, which does the network and XML work off the UI thread and posts every view
 * update back with runOnUiThread. The shared fields score, temps, id and type, and the running and
 * paused flags, tie these steps together, and each posted update is skipped once both flags are
 * false. A banner ad is added unless the remove_ads preference is set.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import ixvaria.MHSC.fonctions.MHSC_fonctions;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fragment for the live match screen; every view is looked up through the activity's findViewById,
 * so the ids used below are searched in the activity's whole current view hierarchy.
 */
@SuppressLint("InlinedApi")
public class MHSC_live extends Fragment {
	/**
	 * Banner created only when remove_ads is false and null otherwise, which is why each lifecycle
	 * method checks it before use.
	 */
	private AdView adView;
	
	/**
	 * Name of the preference file holding remove_ads and the live_show_ads_count counter that
	 * paces ad requests.
	 */
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
	private SharedPreferences preferences_notifs;
	
	/**
	 * Timer object: its run() first executes once on a new thread, then posts itself to MyHandler,
	 * so later ticks run on the thread that created MyHandler; interrupt() only sets the flag each
	 * tick checks.
	 */
	private Thread MyThread;
	/**
	 * Copied from GetLive's params: true while a previous match is on screen, which makes timer
	 * ticks skip the refresh.
	 */
	private boolean stop_thread;
	/**
	 * Created on the main thread in onActivityCreated; it carries the delayed timer ticks.
	 */
	private Handler MyHandler;
	
	private Activity context;
	private MHSC_fonctions functions;
	
	private TabHost mTabHost;
	private TabHost.TabSpec Resume;
	private TabHost.TabSpec No_Infos;
	private TabHost.TabSpec Compos;
	private TabHost.TabSpec Buts;
	private TabHost.TabSpec Commentaires;
	private TabHost.TabContentFactory Resume_TabFactory;
	private View Resume_Title;
	private View Resume_View;
	private TabHost.TabContentFactory NoInfos_TabFactory;
	private View NoInfos_Title;
	private View NoInfos_View;
	private TabHost.TabContentFactory Commentaires_TabFactory;
	private View Commentaires_Title;
	private View Commentaires_View;
	private TabHost.TabContentFactory Compos_TabFactory;
	private View Compos_Title;
	private View Compos_View;	
	private TabHost.TabContentFactory Buts_TabFactory;
	private View Buts_Title;
	private View Buts_View;
	private LinearLayout Layout_Resume;
	private LinearLayout Layout_No_Infos;
	private LinearLayout Layout_Commentaires;
	private LinearLayout Layout_Compos;
	private LinearLayout Layout_Buts;
	private LinearLayout Layout_Cotes;
	
	/**
	 * Set when any comment carries the goal image; decides whether the Buts tab is built, and
	 * reset at the start of every GetLive.
	 */
	private boolean buts;
	
	private TabHost.TabSpec Cotes;
	private TabHost.TabContentFactory Cotes_TabFactory;
	private View Cotes_Title;
	private View Cotes_View;
	
	private LinearLayout Commentaires_LinearLayout;
	private LinearLayout Compos_LinearLayout;
	private LinearLayout Resume_LinearLayout;
	private LinearLayout Buts_LinearLayout;
	
	private TextView cote1;
	private TextView cote2;
	private TextView coten;
	private TextView cote1_title;
	private TextView cote2_title;
	private TextView coten_title;
	private TextView favoris;
	
	private MatchEnDirectList Compositions_Schedule;
	private MatchEnDirectList Commentaires_Schedule;
	private MatchEnDirectList Resume_Schedule;
	private MatchEnDirectList Buts_Schedule;
	/**
	 * Direction of the match on screen: false for today's or the next match, true for a previous
	 * one; passed to Refresh so manual and timed refreshes reload the same kind of match, and set
	 * on the UI thread once a match is drawn.
	 */
	private boolean type;
	/**
	 * Fields of the selected match element; null until a match is chosen, then read by Share and
	 * by the header update.
	 */
	private String id;
	private String score;
	private String temps;
	private String equipe_d;
	private String equipe_e;
	/**
	 * True once a date scan picked a date; guards the scans so later dates cannot overwrite the
	 * choice.
	 */
	private boolean found;
	/**
	 * True once a match element has supplied the match fields.
	 */
	private boolean match_today;
	
	private String id_team;
	/**
	 * Delay in milliseconds between timer ticks: 120000 (two minutes) by default and for
	 * unfinished matches, 1200000 (twenty minutes) once the status reads finished.
	 */
	private int time;
	
	/**
	 * paused is true from onPause until the next onStart or onResume; background work and posted
	 * UI updates proceed while it or running is true, so a paused fragment keeps updating but a
	 * stopped one does not.
	 */
	private boolean paused;
	/**
	 * True from onStart or onResume until onStop or onDestroy.
	 */
	private boolean running;
	/**
	 * True once a banner has loaded; onConfigurationChanged only rebuilds the banner in that case.
	 */
	private boolean shown;
	/**
	 * True once a match has been drawn; afterwards refreshes skip the full-screen progress and
	 * network errors show a short message instead of the no-connection layout.
	 */
	private boolean live_loaded;
	
	/**
	 * Action bar item turned into a progress indicator by the helper; kept so the task that showed
	 * it can restore it.
	 */
	private MenuItem item;
	/**
	 * Menu captured in onCreateOptionsMenu; null until the menu exists, which the progress calls
	 * check.
	 */
	private Menu activity_menu;
	
	/**
	 * Tasks are kept so onDestroy can cancel them.
	 */
	private Launch LaunchTask;
	private Refresh RefreshTask;
	private Change ChangeTask;
	
	/**
	 * Most recent request, replaced by each of GetLive's up to three downloads, so onDestroy can
	 * abort the one in flight.
	 */
	private HttpGet httpget;
	
	/**
	 * Ad container; only assigned when ads are enabled.
	 */
	private LinearLayout layout;
	
	/**
	 * After a configuration change a loaded banner is destroyed and replaced by a fresh
	 * SMART_BANNER, so an ad is requested again for the new screen size; the container stays
	 * hidden until the new ad loads, and nothing is requested when no ad was shown.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(shown) {
			layout.setVisibility(View.GONE);
			adView.destroy();
			// Create an ad.
	        adView = new AdView(context);
	        adView.setAdUnitId(functions.getAdMobID());
	        adView.setAdSize(AdSize.SMART_BANNER);

	        // The old banner view is removed before the new one is added so the container only
	        // ever holds one banner.
	        layout.removeAllViews();
	        layout.addView(adView);
	        adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
					shown = true;
				}
				
				@Override
			    public void onAdFailedToLoad(int error) {
					// Hiding goes through runOnUiThread so it runs on the UI thread whichever
					// thread delivers the callback.
					if(layout != null) {
				        context.runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
								layout.setVisibility(View.GONE);
			                }
						});
					}
					
					System.out.println("Ad Error = "+error);
			    };
			});
	        AdRequest adRequest = new AdRequest.Builder().build();

	        // Start loading the ad in the background.
	        adView.loadAd(adRequest);
		}
	    super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        return inflater.inflate(R.layout.live, container, false);
    }
    
    /**
     * Share, previous and next start hidden; GetLive and Change reveal them once a match is shown,
     * using the menu captured here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	activity_menu = menu;
    	getActivity().getMenuInflater().inflate(R.menu.live, menu);
    	
    	menu.findItem(R.id.action_share).setVisible(false);
    	menu.findItem(R.id.action_previous).setVisible(false);
    	menu.findItem(R.id.action_next).setVisible(false);
    }
    
    /**
     * Refresh reloads in the current direction; previous and next run Change with true or false,
     * which GetLive treats as "search earlier dates" or "use today or search later dates".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        boolean res;
        if(item_id == R.id.action_refresh) {
	    RefreshTask = (Refresh) new Refresh().execute(type);
	    res = true;
        }
        else {
            if(item_id == R.id.action_previous) {
            ChangeTask = (Change) new Change().execute(true);
            res = true;
            }
            else {
                    if(item_id == R.id.action_next) {
                    	ChangeTask = (Change) new Change().execute(false);
                    	res = true;
                    }
                    else {
                            if(item_id == R.id.action_share) {
                            	Share();
                            	res = true;
                            }
                            else
                                    res = super.onOptionsItemSelected(item);
                        }
            	}
    	}
    	
    	return res;
    }
    
 	/**
 	 * Sets the starting state (running, not paused, next-match direction, two-minute interval),
 	 * inflates one title and one content view per tab, starts Launch to wire them into tab specs
 	 * and adds the banner when ads are enabled; the first data load waits for the timer started in
 	 * onResume.
 	 */
 	@Override
 	public void onActivityCreated(Bundle savedInstanceState) {
 		super.onActivityCreated(savedInstanceState);
 		
        context = getActivity();
        
 		running = true;
 		time = 120000;
 		stop_thread = false;
 		live_loaded = false;
 		paused = false;
 		shown = false;
 		
 		type = false;
 		
	 	PreferenceManager.getDefaultSharedPreferences(context);
		// The team id is required in the arguments; every request in GetLive is built from it.
		id_team = getArguments().getString("id_team");
		
		MyHandler = new Handler();
		
		setHasOptionsMenu(true);
		
		mTabHost = (TabHost) context.findViewById(android.R.id.tabhost);
		// TabHost.setup() must run before tab specs are added to a TabHost found by id.
		mTabHost.setup();
        
        functions = new MHSC_fonctions();
        
		System.out.println("TABHOST == "+mTabHost);
		
		// Every tab gets a title view from the same tabs layout plus its own content view; these
		// are built once and reused each time GetLive clears and re-adds the tabs.
		Resume_Title = LayoutInflater.from(context).inflate(R.drawable.tabs, null);
		Resume_View = LayoutInflater.from(context).inflate(R.drawable.linearlayout_resume, null);
        
		NoInfos_Title = LayoutInflater.from(context).inflate(R.drawable.tabs, null);
		NoInfos_View = LayoutInflater.from(context).inflate(R.drawable.no_informations, null);
		
		Compos_Title = LayoutInflater.from(context).inflate(R.drawable.tabs, null);
		Compos_View = LayoutInflater.from(context).inflate(R.drawable.linearlayout_compositions, null);
		
		Buts_Title = LayoutInflater.from(context).inflate(R.drawable.tabs, null);
		Buts_View = LayoutInflater.from(context).inflate(R.drawable.linearlayout_buts, null);
		
		Cotes_Title = LayoutInflater.from(context).inflate(R.drawable.tabs, null);
		Cotes_View = LayoutInflater.from(context).inflate(R.drawable.layout_cotes, null);
		
		
		Commentaires_Title = LayoutInflater.from(context).inflate(R.drawable.tabs, null);
		Commentaires_View = LayoutInflater.from(context).inflate(R.drawable.linearlayout_commentaires, null);

		// Launch fills in the title texts, sizes and tab specs that GetLive later adds.
		LaunchTask = (Launch) new Launch().execute();
		
		final ScrollView Scroll = (ScrollView) context.findViewById(R.id.Scroll);
		
		final RelativeLayout No_Connexion_Layout = (RelativeLayout) context.findViewById(R.id.No_Connexion);
		// Tapping the no-connection screen retries in the current direction.
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefreshTask = (Refresh) new Refresh().execute(type);
			}
		});
		
		// Switching tabs scrolls the shared scroll view back to the top.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				Scroll.scrollTo(0, 0);
			}
		});
		
        // The same preference file also stores the ad counter used by Launch and by the ad
        // listener below.
        preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
   		// The banner is created here but not loaded; Launch's onPostExecute decides whether to
   		// request an ad.
   		if(!preferences_notifs.getBoolean("remove_ads", false)) {
	        // Create an ad.
	        adView = new AdView(context);
	        adView.setAdUnitId(functions.getAdMobID());
	        adView.setAdSize(AdSize.SMART_BANNER);
	  		
	        layout = (LinearLayout) context.findViewById(R.id.adLayout);
	        layout.addView(adView);
	        adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
					shown = true;
					
					// A loaded ad resets the counter to 1, so the next two launches skip the ad
					// request.
					SharedPreferences.Editor editor = preferences_notifs.edit();
					editor.putInt("live_show_ads_count", 1);
					editor.commit();
				}
				
				@Override
			    public void onAdFailedToLoad(int error) {
					 if(layout != null) {
					        context.runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
									layout.setVisibility(View.GONE);
				                }
							});
					 }
				    System.out.println("Ad Error = "+error);
			    };
			});
   		}
 	}
 	
 	/**
 	 * Builds the share text from the current match fields: no score (null, empty or " - ") gives
 	 * an invitation, including the kickoff time when temps holds one, with colons turned into h so
 	 * 20:45 reads 20h45; a status of fin or terminé gives the final score; any other status gives
 	 * the current score. A chooser lets the user pick the target app.
 	 */
 	public void Share() {
 		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
 		sharingIntent.setType("text/plain");

		String shareBody;
 		
		if(score == null || score.equals(" - ") || score.equals("")) {
	 		if(temps != null && !temps.equals("")) {
				shareBody = "Suivez "+equipe_d+" - "+equipe_e+" en direct à partir de "+(temps.replaceAll(":", "h"))+" sur l'application Android de l'@MontpellierHSC.";
			}
	 		else {
	 			shareBody = "Suivez "+equipe_d+" - "+equipe_e+" en direct sur l'application Android de @MontpellierHSC.";
	 		}
		}
		else {
			if(temps.toLowerCase().equals("fin") || temps.toLowerCase().equals("terminé")) {
				shareBody = "C'est terminé pour "+equipe_d+" - "+equipe_e+" sur un score de "+score+" (via @MontpellierHSC pour Android).";
			}
			else {
				shareBody = "Suivez "+equipe_d+" - "+equipe_e+" ("+score+") en direct sur l'application Android de l'@MontpellierHSC.";
			}
		}

 		
 		
 		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Match en Direct avec @MontpellierHSC sur Android");
 		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
 		startActivity(Intent.createChooser(sharingIntent, "Partager via"));
 	}
 	
	/**
	 * Stops any previous timer and its pending tick, then starts a new one whose first tick runs
	 * at once on the new thread. Each tick starts a Refresh only when the timer is not
	 * interrupted, stop_thread is false and the fragment is running or paused, and it always
	 * reschedules itself with the current time value, so interval changes made by GetLive apply
	 * from the next tick.
	 */
	public void StartTimer() {
		stop_thread = false;
		
		System.out.println("Start Timer");
		
		if (MyThread != null) {
		    MyThread.interrupt();
		}
		
		// Ticks are posted with the thread object as the Runnable, so this must run before
		// MyThread is reassigned to drop the old timer's next tick.
		if(MyHandler != null)
			MyHandler.removeCallbacks(MyThread);
		
		MyThread = new Thread() {
	        @Override
	        public void run() {
	        	System.out.println("Timer boucle");
	            if (!MyThread.isInterrupted() && stop_thread == false && (running || paused)) {
	            	System.out.println("Timer boucle ok");
	            	RefreshTask = (Refresh) new Refresh().execute(type);
	            }
        		else if(stop_thread) {
        	        System.out.println("stop_thread");	
        		}
	            else {
	            	System.out.println("Thread interrupted statuts : "+MyThread.isInterrupted());	
	            }

	            // Rescheduling is unconditional; the checks above only decide whether this tick
	            // does any work.
	            MyHandler.postDelayed(this, time);
	        }
	    };
	    
		MyThread.start();
	}
	
	/**
	 * Pauses the ad and flags the timer as interrupted; paused stays true so work already in
	 * flight may still update the views.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(adView != null) {
			adView.pause();
		}
		if (MyThread != null) {
		    MyThread.interrupt();
		}
		paused = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		running = true;
		paused = false;
	}
	
	/**
	 * Restarts the timer, which refreshes immediately, resumes the ad and reports a screen view to
	 * Google Analytics under the name Match en Direct.
	 */
	@Override
	public void onResume() {
		System.out.println("Resume");	
	    paused = false;
		super.onResume();
		running = true;
	    System.out.println("On Resume Start Timer");
	    StartTimer();
	    
	    if(adView != null) {
	    	adView.resume();
	    }
		
		Tracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.set("&cd", "Match en Direct");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (MyThread != null) {
			MyThread.interrupt();
		}
		// The timer's next run is dropped; onResume starts it again.
		if(MyHandler != null)
			MyHandler.removeCallbacks(MyThread);
		// Clearing both flags makes every later posted UI update and the remaining parsing
		// sections in GetLive skip their work.
		paused = false;
		running = false;
	}
	
	/**
	 * Aborts the request in flight, cancels the three tasks and the timer, clears the flags and
	 * destroys the banner before the fragment is torn down; pending croutons are cancelled so no
	 * message outlives the screen.
	 */
	@Override
	public void onDestroy() {
		Crouton.cancelAllCroutons();
		if(httpget != null && !httpget.isAborted())
			httpget.abort();
		if(LaunchTask != null)
			LaunchTask.cancel(true);
		if(ChangeTask != null)
			ChangeTask.cancel(true);
		if(RefreshTask != null)
			RefreshTask.cancel(true);
		if(MyThread != null) {
			MyThread.interrupt();
		}
		paused = false;
		running = false;
		if(adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Shows the action bar progress on the UI thread, then runs InitializeTabs and returns null.
	 * onPostExecute restores the menu item and paces the banner: the stored counter (default 1,
	 * clamped at 3) is incremented on each launch and an ad is requested only when it reads 3.
	 * From a fresh counter the first two launches move it to 2 then 3, the third loads the ad, and
	 * onAdLoaded sets it back to 1.
	 */
	private class Launch extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... ii) {	        
        	context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        // The check runs when the posted Runnable executes, so a task cancelled or a
			        // fragment stopped in between leaves the menu alone.
			        if(!isCancelled() && (running || paused) && activity_menu != null)
			        	item = functions.showActionBarProgress(item, context, activity_menu);
				}
			});			        	       
	    	InitializeTabs();
			
	    	return null;	    		 
        }
        
        @Override
        protected void onPostExecute(Long result) {
        	if(!isCancelled() && (running || paused)) {
	        	System.out.println("Launch End");
		        if(item != null)
					functions.hideActionBarProgress(item);
		        
				// Ads are checked again because remove_ads may have changed since
				// onActivityCreated.
				if(layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads", false)) {
					int count = preferences_notifs.getInt("live_show_ads_count", 1);
					
					if(count > 3)
						count = 3;
					
					if(count == 3) {
	            		 AdRequest adRequest = new AdRequest.Builder().build();
	            		 adView.loadAd(adRequest);
					}
					else {
						count++;
						SharedPreferences.Editor editor = preferences_notifs.edit();
						editor.putInt("live_show_ads_count", count);
						editor.commit();
					}
				}
        	}
        }
	}
	
	/**
	 * Reloads the match in the direction given as its single argument, normally the current type.
	 * The full-screen progress and the hiding of the no-connection view happen only before the
	 * first successful load; later refreshes show only the action bar progress. GetLive runs
	 * synchronously inside doInBackground, so onPostExecute runs after GetLive has finished.
	 */
	private class Refresh extends AsyncTask<Boolean, Integer, Long> {
        @Override
        protected Long doInBackground(Boolean... ii) {
                System.out.println("Refresh");

                context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
				        if(!isCancelled() && (running || paused)) {
					        if(activity_menu != null)
					        	item = functions.showActionBarProgress(item, context, activity_menu);
					        
					        if(!live_loaded) {
						        context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
						        context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
					        }
				        }
					}
				});
				
                GetLive(ii[0], id_team);
                return null;
        }
        
        @Override
        protected void onPostExecute(Long result) {
        	if(!isCancelled() && (running || paused)) {
	        	System.out.println("Refresh End");
		        
		        context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
		        
		        if(item != null)
					functions.hideActionBarProgress(item);
        	}
        }
	}
	
	/**
	 * Moves to the previous (argument true) or next (false) match. Before loading it hides the
	 * button that was pressed, the share item and the match header and shows the progress; after
	 * GetLive it shows the opposite button. Example: pressing previous hides previous, loads the
	 * latest earlier match and then shows next, which leads back to today's or the next match.
	 */
	private class Change extends AsyncTask<Boolean, Integer, Long> {
        @Override
        protected Long doInBackground(Boolean... ii) {
			
            context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!isCancelled() && (running || paused)) {
						if(ii[0])
							activity_menu.findItem(R.id.action_previous).setVisible(false);
						else
							activity_menu.findItem(R.id.action_next).setVisible(false);
						
				        if(activity_menu != null)
				        	item = functions.showActionBarProgress(item, context, activity_menu);
				        
				        context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
				        context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
				        context.findViewById(R.id.match_today).setVisibility(View.INVISIBLE);
				        activity_menu.findItem(R.id.action_share).setVisible(false);
					}
				}
			});              	
        	
        	GetLive(ii[0], id_team);
        	
        	context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!isCancelled() && (running || paused)) {
						if(ii[0])
							activity_menu.findItem(R.id.action_next).setVisible(true);
						else
							activity_menu.findItem(R.id.action_previous).setVisible(true);
						
				        if(activity_menu != null)
				        	item = functions.showActionBarProgress(item, context, activity_menu);
				        
						activity_menu.findItem(R.id.action_share).setVisible(true);
				        context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				        context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
				        context.findViewById(R.id.match_today).setVisibility(View.VISIBLE);
					}
				}
			});          	
        	
	        return null;	        
        }
        
        @Override
        protected void onPostExecute(Long result) {	        
        	if(!isCancelled() && (running || paused)) {
	        	if(item != null)
					functions.hideActionBarProgress(item);
	        	
	            context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
	            context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
	            context.findViewById(R.id.match_today).setVisibility(View.VISIBLE);
	            activity_menu.findItem(R.id.action_share).setVisible(true);
        	}
        }
	}
    
    /**
     * Prepares the six tabs without adding them: sets each title text and size, finds the
     * containers GetLive later fills and creates a tab spec whose content factory returns the
     * prebuilt view. All titles are 25 dp high; widths differ per label. GetLive decides which
     * specs are added.
     */
    public void InitializeTabs() {
		Resources r = getResources();
		
		/* Résumé */
		
		((TextView) Resume_Title.findViewById(R.id.tabsText)).setText("Résumé");
		
		Layout_Resume = (LinearLayout) Resume_Title.findViewById(R.id.tabsLayout);
		// Sizes are given in dp and converted to pixels for the screen density; the cast
		// truncates, so 60 dp at density 1.5 is 90 px and 42 dp at density 1.33 is 55 px.
		Layout_Resume.setLayoutParams(new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,r.getDisplayMetrics())));
		
		Resume_LinearLayout = (LinearLayout) Resume_View.findViewById(R.id.resume);
		
		// The factory returns the same view instance each time the tab is re-added after
		// clearAllTabs, so the rows GetLive puts in the container survive the rebuild.
		Resume_TabFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return Resume_View;
			}
		};
		
		Resume = mTabHost.newTabSpec("Résumé");
		Resume.setIndicator(Resume_Title);
		Resume.setContent(Resume_TabFactory);
		
		/* Informations */
		
		((TextView) NoInfos_Title.findViewById(R.id.tabsText)).setText("Informations");
		
		Layout_No_Infos = (LinearLayout) NoInfos_Title.findViewById(R.id.tabsLayout);
		// This tab is only added when a match has no data in any other section.
		Layout_No_Infos.setLayoutParams(new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,90,r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,r.getDisplayMetrics())));
		
		NoInfos_TabFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return NoInfos_View;
			}
		};
		
		No_Infos = mTabHost.newTabSpec("Informations");
		No_Infos.setIndicator(NoInfos_Title);
		No_Infos.setContent(NoInfos_TabFactory);
		
		/* Commentaires */
		
		((TextView) Commentaires_Title.findViewById(R.id.tabsText)).setText("Commentaires");
		
		Layout_Commentaires = (LinearLayout) Commentaires_Title.findViewById(R.id.tabsLayout);
		Layout_Commentaires.setLayoutParams(new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,95,r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,r.getDisplayMetrics())));
		
		Commentaires_LinearLayout = (LinearLayout) Commentaires_View.findViewById(R.id.commentaires);
		
		Commentaires_TabFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return Commentaires_View;
			}
		};
		
		Commentaires = mTabHost.newTabSpec("Commentaires");
		Commentaires.setIndicator(Commentaires_Title);
		Commentaires.setContent(Commentaires_TabFactory);
		
		/* Compos */
		
		((TextView) Compos_Title.findViewById(R.id.tabsText)).setText("Compos");
		
		Layout_Compos = (LinearLayout) Compos_Title.findViewById(R.id.tabsLayout);
		Layout_Compos.setLayoutParams(new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,r.getDisplayMetrics())));
		
		Compos_LinearLayout = (LinearLayout) Compos_View.findViewById(R.id.compositions);
		
		Compos_TabFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return Compos_View;
			}
		};
		
		Compos = mTabHost.newTabSpec("Compos");
		Compos.setIndicator(Compos_Title);
		Compos.setContent(Compos_TabFactory);
		
		/* Buts */
		
		((TextView) Buts_Title.findViewById(R.id.tabsText)).setText("Buts");
		
		Layout_Buts = (LinearLayout) Buts_Title.findViewById(R.id.tabsLayout);
		Layout_Buts.setLayoutParams(new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,42,r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,r.getDisplayMetrics())));
		
		Buts_TabFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return Buts_View;
			}
		};
		
		Buts_LinearLayout = (LinearLayout) Buts_View.findViewById(R.id.buts);
		
		Buts = mTabHost.newTabSpec("Buts");
		Buts.setIndicator(Buts_Title);
		Buts.setContent(Buts_TabFactory);
		
		/* Cotes */
		
		((TextView) Cotes_Title.findViewById(R.id.tabsText)).setText("Cotes");
		
		Layout_Cotes = (LinearLayout) Cotes_Title.findViewById(R.id.tabsLayout);
		Layout_Cotes.setLayoutParams(new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,45,r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,r.getDisplayMetrics())));
		
		Cotes_TabFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return Cotes_View;
			}
		};
		
		// The odds views are found once here and written later from GetLive's UI posts.
		cote1 = (TextView) Cotes_View.findViewById(R.id.cote1);
		coten = (TextView) Cotes_View.findViewById(R.id.coten);
		cote2 = (TextView) Cotes_View.findViewById(R.id.cote2);
		cote1_title = (TextView) Cotes_View.findViewById(R.id.cote1_title);
		coten_title = (TextView) Cotes_View.findViewById(R.id.coten_title);
		cote2_title = (TextView) Cotes_View.findViewById(R.id.cote2_title);
		
		favoris = (TextView) Cotes_View.findViewById(R.id.favoris);
		
		Cotes = mTabHost.newTabSpec("Cotes");
		Cotes.setIndicator(Cotes_Title);
		Cotes.setContent(Cotes_TabFactory);

		System.out.println("Ok Ok");   	
    }

/**
 * Runs on a background thread. It downloads the team's match list and chooses a match: with params
 * false the first listed match is used when there is one; otherwise the date elements are scanned
 * for the next date after today (params false) or the latest before today (params true), skipping
 * dates whose flag_selection is 1, and a second request fetches that date's list. A third request
 * loads the chosen match, whose sections become row maps here and are drawn in UI posts.
 */
@SuppressLint("SimpleDateFormat")
public void GetLive(boolean params, String id_equipe) {
	try {
		// Sets the process-wide http.agent system property before the requests.
		System.setProperty("http.agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
		 
		HttpClient httpclient = new DefaultHttpClient();
		httpget = new HttpGet("http://android.matchendirect.fr/liste_match.php?f_liste_id_equipe="+id_equipe);
		
		// Connect and read timeouts of 30000 ms (30 seconds) each bound this request; the later
		// requests use the same values.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		httpget.setParams(httpParameters);
		
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		
		InputStream is = entity.getContent();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		doc.getDocumentElement().normalize();
		
		// All selection state is reset before parsing so a previous result cannot leak into this
		// one; stop_thread follows the direction, so timed refreshes stop while a previous match
		// is shown.
		match_today = false;
		found = false;
		buts = false;
		id = null;
		score = null;
		temps = null;

		equipe_d = null;
		equipe_e = null;
		
		stop_thread = params;

		String date = null;

		NodeList MatchNodeList = doc.getElementsByTagName("match");

		// With params false the first match element wins outright; the date scans only run when
		// the list has no match element or a previous match is requested.
		if(MatchNodeList.getLength() > 0 && params == false) {
			Element element = (Element) MatchNodeList.item(0);

			String equipe_dom = element.getAttribute("eq1");
			String equipe_ext = element.getAttribute("eq2");

			match_today = true;
			id = element.getAttribute("id");
			score = element.getAttribute("score");
			temps = element.getAttribute("status");

			equipe_e = equipe_ext;
			equipe_d = equipe_dom;
		}
		else {					
			if(params == true) {
				System.out.println("Timer cancel params == true");
				// A past match is being requested, so the timer is flagged to stop.
				if(MyThread != null) {
					MyThread.interrupt();	
				}
				
				NodeList MatchDate = doc.getElementsByTagName("date");
				// Dates are walked from last to first and found blocks later hits, so the chosen
				// date is the last earlier-than-today date in document order.
				for (int i=MatchDate.getLength() - 1; i >= 0 ; i--) {
					Element element = (Element) MatchDate.item(i);
					String date_match = element.getAttribute("date");
					
	        			Calendar c = Calendar.getInstance();
	        			SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
	        			String current_date = dfDate_day.format(c.getTime());
	        			
	        			// Removing the dashes from yyyy-MM-dd values gives eight-digit numbers
	        			// whose numeric order matches calendar order, which makes the Integer
	        			// comparison valid; the strict comparisons leave today out in both
	        			// directions.
	        			date_match = date_match.replaceAll("-", "");
	        			current_date = current_date.replaceAll("-", "");
	        			
	        			if(current_date.length() != 0 && date_match.length() != 0) {
		        			if(Integer.parseInt(date_match) < Integer.parseInt(current_date) && found == false) {
		        				if(element.getAttribute("flag_selection").equals("1") == false) {
				        			System.out.println("Found");
				        			found = true;
				        			date = element.getAttribute("date");
		        				}
		        			}
	        			}
	        	}
			}
			else {
				NodeList MatchDate = doc.getElementsByTagName("date");
				// Walked from first to last, so the chosen date is the first later-than-today date
				// in document order.
				for (int i=0; i < MatchDate.getLength() ; i++) {
					Element element = (Element) MatchDate.item(i);
					String date_match = element.getAttribute("date");
					
        			Calendar c = Calendar.getInstance();
        			SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
        			String current_date = dfDate_day.format(c.getTime());
        			
        			date_match = date_match.replaceAll("-", "");
        			current_date = current_date.replaceAll("-", "");
        			
        			if(current_date.length() != 0 && date_match.length() != 0) {
	        			if(Integer.parseInt(date_match) > Integer.parseInt(current_date) && found == false) {
	        				if(element.getAttribute("flag_selection").equals("1") == false) {
			        			System.out.println("Found1");
	        					System.out.println(element.getAttribute("flag_selection"));
			        			found = true;
			        			date = element.getAttribute("date");
	        				}
	        			}
        			}
	        	}
			}
		}      


		// Nothing was found: the timer is flagged to stop and the no-connection layout is reused
		// with a "no match today" text instead of the match header.
		if (match_today == false && found == false && date == null && id == null) {
			System.out.println("Timer cancel no match");					
			if(MyThread != null) {
				MyThread.interrupt();	
			}
			System.out.println("Timer purge no match");

			context.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
			        if((running || paused)) {		
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);		
						((TextView) context.findViewById(R.id.text2)).setText("Aucun match aujourd'hui");
						context.findViewById(R.id.match_today).setVisibility(View.INVISIBLE);
			        }
	            }
			});
		}
		else {

			/*
			 * DEUXIEME FORMALITE
			 */

			 if(date != null) {
				 // Second request: the team's list for the chosen date, whose first match element
				 // supplies id, score, status and team names as in the direct case.
				 HttpClient httpclient1 = new DefaultHttpClient();
					httpget = new HttpGet("http://android.matchendirect.fr/liste_match.php?f_liste_id_equipe="+id_equipe+"&f_date="+date);
	    
					HttpParams httpParameters1 = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters1, 30000);
					HttpConnectionParams.setSoTimeout(httpParameters1, 30000);
					httpget.setParams(httpParameters1);
	    	        
					InputStream is1 = httpclient1.execute(httpget).getEntity().getContent();
	    
					DocumentBuilder db1 = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					doc = db1.parse(is1);
					doc.getDocumentElement().normalize();
	    
					NodeList MatchNodeListDate = doc.getElementsByTagName("match");
						Element element = (Element) MatchNodeListDate.item(0);
	    
						String equipe_dom = element.getAttribute("eq1");
						String equipe_ext = element.getAttribute("eq2");
	    
						match_today = true;
						id = element.getAttribute("id");
						score = element.getAttribute("score");
						temps = element.getAttribute("status");
						
						equipe_e = equipe_ext;
						equipe_d = equipe_dom;
			 }
			 else {
    	    			Calendar c = Calendar.getInstance();
    	    			SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
    	    			dfDate_day.format(c.getTime());
			 }

			// Shows the same empty state as above when no match id was obtained.
			if(id == null) {
				System.out.println("Cancel id == null");	
				if(MyThread != null) {
					MyThread.interrupt();	
				}

				System.out.println("Purge id == null");

				context.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		    	        if((running || paused)) {
			
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);		
							((TextView) context.findViewById(R.id.text2)).setText("Aucun match aujourd'hui");
							context.findViewById(R.id.match_today).setVisibility(View.INVISIBLE);
		    	        }
		            }
		        });
			}			
			else {
				// Interval choice for today's or the next match: a status of fin or terminé, in
				// any case, means polling every 1200000 ms (twenty minutes), any other status
				// every 120000 ms (two minutes); for a past match the timer is flagged to stop
				// instead. The new value applies at the timer's next reschedule.
				if(!params && (temps.toLowerCase().equals("fin") || temps.toLowerCase().equals("terminé"))) {
					System.out.println("Change time 1");
					time = 1200000;
				}
				else {
					if(!params) {
						System.out.println("Change time 2");
						time = 120000;
					}
					else if(params) {
						System.out.println("Interrupt");	
						if(MyThread != null) {
							MyThread.interrupt();	
						}
					}
				}

				// Third request: the details of the chosen match, looked up by its id.
				HttpClient httpclient1 = new DefaultHttpClient();
				httpget = new HttpGet("http://android.matchendirect.fr/match.php?f_id_match="+id);    

				HttpParams httpParameters1 = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters1, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters1, 30000);
				httpget.setParams(httpParameters1);

				InputStream is1 = httpclient1.execute(httpget).getEntity().getContent();

				DocumentBuilder db_match_live = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc_match_live = db_match_live.parse(is1);
				doc_match_live.getDocumentElement().normalize();

				final Element match_details = (Element) doc_match_live.getElementsByTagName("match").item(0);

				// Logo ids for the two clubs; UrlImageViewHelper loads the images from them and
				// shows the default club drawable until they arrive.
				final String equipe_d_id1 = match_details.getAttribute("id_img1");	
				final String equipe_e_id2 = match_details.getAttribute("id_img2");

				final ImageView equipe_d_id1_view = (ImageView) context.findViewById(R.id.equipe_d_id1);
				final ImageView equipe_e_id2_view = (ImageView) context.findViewById(R.id.equipe_e_id2);
				
	            // Header update: score, status, team names, match date and logos, after which the
	            // header is shown and the progress and no-connection views are hidden.
	            context.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	        	        if((running || paused)) {
	        	        	TextView score_view = (TextView) context.findViewById(R.id.score);
		    				score_view.setText(score);
		    	    		
		    				TextView temps_view = (TextView) context.findViewById(R.id.temps);
		    				temps_view.setText(temps);
		    			
		    				TextView equipe_domicile = (TextView) context.findViewById(R.id.equipe_dom);
		    				equipe_domicile.setText(equipe_d);
		    		
		    				TextView equipe_exterieure = (TextView) context.findViewById(R.id.equipe_ext);
		    				equipe_exterieure.setText(equipe_e);
		    	
		    				TextView date_view = (TextView) context.findViewById(R.id.date);
		    				String date = match_details.getAttribute("date");
		    				date_view.setText(date);
		    	
		    				UrlImageViewHelper.setUrlDrawable(equipe_d_id1_view, "http://android.matchendirect.fr/image/logo/club/128/"+equipe_d_id1+".png", R.drawable.club_defaut_fiche);
		    				UrlImageViewHelper.setUrlDrawable(equipe_e_id2_view, "http://android.matchendirect.fr/image/logo/club/128/"+equipe_e_id2+".png", R.drawable.club_defaut_fiche);
		    				
		    				context.findViewById(R.id.match_today).setVisibility(View.VISIBLE);
			    	        context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
		    				context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);	
	        	        }
	        	        
	    	        }
	            });

				// These counts decide both which lists are built here and which tabs are added at
				// the end; for line-ups only composition1 is counted.
				final int length_commentaires = doc_match_live.getElementsByTagName("commentaires").getLength();
				final int length_compos = doc_match_live.getElementsByTagName("composition1").getLength();
				final int length_resume = doc_match_live.getElementsByTagName("evenements").getLength();   			
				final int length_cotes = doc_match_live.getElementsByTagName("cotes").getLength();

				// The row lists are final so the closing UI Runnable can read them; they are
				// filled here on the background thread before that Runnable is posted.
				final ArrayList<HashMap<String, String>> ListItem_Commentaires = new ArrayList<HashMap<String, String>>();
				final ArrayList<HashMap<String, String>> ListItem_Resume = new ArrayList<HashMap<String, String>>();   			
				final ArrayList<HashMap<String, String>> ListItem_Compos = new ArrayList<HashMap<String, String>>();
				final ArrayList<HashMap<String, String>> ListItem_Buts = new ArrayList<HashMap<String, String>>();

				// Each section's parsing is skipped once the fragment is stopped; whether its tab
				// is added still follows the counts.
				if (length_commentaires > 0 && (running || paused)) {
					NodeList CommentairesList = doc_match_live.getElementsByTagName("commentaire");

					for (int i=0; i < CommentairesList.getLength() ; i++) {
						HashMap<String, String> map = new HashMap<String, String>();

						Element element = (Element) CommentairesList.item(i);

						String commentaire = element.getAttribute("texte");
						String minute = element.getAttribute("minute");
						String image = element.getAttribute("identifiant_image");

						// Html.fromHtml turns markup and entities into plain text; the minute gets
						// a trailing apostrophe, so 45 becomes 45'.
						map.put("commentaire", String.valueOf(Html.fromHtml(commentaire)));
						map.put("minute", String.valueOf(Html.fromHtml(minute+"'")));
						
						// Stays 0 when the image name matches none of the cases below.
						int icon = 0;

						// Image names map to comment icons; any name containing rouge gets the red
						// card icon, and a but comment also sets the goal flag that enables the
						// Buts tab.
						if(image.equals("occasion"))
							icon = R.drawable.comm_occasion;
						else if(image.equals("remplacement"))
							icon = R.drawable.comm_remplacement;
						else if(image.equals("but")) {
							icon = R.drawable.comm_but;
							buts = true;
						}
						else if(image.equals("sifflet"))
							icon = R.drawable.comm_sifflet;
						else if(image.equals("carton-jaune"))
							icon = R.drawable.comm_cartonjaune;
						else if(image.equals("carton-rouge") || image.indexOf("rouge") != -1)
							icon = R.drawable.comm_cartonrouge;

						map.put("image", String.valueOf(icon));

						// Comments containing the text tested here, in any case, are left out of
						// the list but still count toward the goal flag above.
						if(commentaire.toLowerCase().indexOf("betclic") == -1) {
							ListItem_Commentaires.add(map);
						}
					}

					 
				}        	

				// Line-ups are paired row by row: each row holds the player at the same index from
				// composition1 and composition2, and the row count is the longer list's length.
				if (length_compos > 0 && (running || paused)) {
					NodeList compo1 = doc_match_live.getElementsByTagName("composition1");
					Element e_compo1 = (Element) compo1.item(0);
  
					NodeList n_compo1 = e_compo1.getElementsByTagName("joueur");
					int l_compo1 = n_compo1.getLength();
  
					NodeList compo2 = doc_match_live.getElementsByTagName("composition2");
					Element e_compo2 = (Element) compo2.item(0);
  
					NodeList n_compo2 = e_compo2.getElementsByTagName("joueur");
					int l_compo2 = n_compo2.getLength();

					int final_length = 0;

					// final_length is the larger of the two counts; 11 and 14 players give 14
					// rows.
					if (l_compo2 > l_compo1)
						final_length = l_compo2;
					else if (l_compo2 < l_compo1 || l_compo2 == l_compo1)
						final_length = l_compo1;

                    for (int i = 0; i < final_length ; i++) {
                    	HashMap<String, String> map = new HashMap<String, String>();

                    	String joueur1 = null;
                    	String joueur2 = null;

                    	String numero1 = null;
                    	String numero2 = null;

                    	boolean titulaire = false;

                    	int flag_titulaire = 0;

                    	// While i is within both lists each side is read if it exists, and the
                    	// starter flag comes from the second team when both exist. With 11 and 14
                    	// players, at i = 11 only composition2's player is read (11 < 14), the
                    	// left side stays empty and that player's flag picks the icon; from i = 12
                    	// the branch below takes over.
                    	if (i <= l_compo1 && i <= l_compo2) {
                    		if (i < l_compo1) {
	                    		Element element1 = (Element) n_compo1.item(i);
	                    		joueur1 = element1.getAttribute("joueur");
	                    		numero1 = element1.getAttribute("numero");
	                    		flag_titulaire = Integer.parseInt(element1.getAttribute("flag_titulaire"));
                    		}

                    		if (i < l_compo2) {
	                    		Element element2 = (Element) n_compo2.item(i);
	                    		joueur2 = element2.getAttribute("joueur");
	                    		numero2 = element2.getAttribute("numero");
	                    		flag_titulaire = Integer.parseInt(element2.getAttribute("flag_titulaire"));
                    		}

	                    	if (flag_titulaire == 1)
	                    		titulaire = true;
	                    	else
	                    		titulaire = false;
                    	}
                    	else if (i > l_compo1) {
                    		// Past the end of composition1 only the second team's player is shown;
                    		// titulaire stays false, so the row gets the substitute icon.
                    		Element element2 = (Element) n_compo2.item(i);
                    		joueur1 = "";
                    		joueur2 = element2.getAttribute("joueur");
                    		numero1 = "";
                    		numero2 = element2.getAttribute("numero");
                    		}
                    	else if (i > l_compo2) {
                    		// Past the end of composition2 only the first team's player is shown,
                    		// again with the substitute icon.
                    		Element element1 = (Element) n_compo1.item(i);
                    		joueur2 = "";
                    		joueur1 = element1.getAttribute("joueur");
                    		numero2 = "";
                    		numero1 = element1.getAttribute("numero");
                    	}
                    	
                    	// Missing sides become empty strings so Html.fromHtml and the adapter
                    	// always receive text.
                    	if (joueur1 == null)
                    		joueur1 = "";
                    	if (joueur2 == null)
                    		joueur2 = "";

                    	if (numero1 == null)
                    		numero1 = "";
                    	if (numero2 == null)
                    		numero2 = "";

                    	map.put("joueur1", String.valueOf(Html.fromHtml(joueur1)));
                    	map.put("joueur2", String.valueOf(Html.fromHtml(joueur2)));

                    	map.put("numero1", String.valueOf(Html.fromHtml(numero1)));
                    	map.put("numero2", String.valueOf(Html.fromHtml(numero2)));
                    	if (titulaire == true) {
                    		map.put("img", String.valueOf(R.drawable.compo_titulaire));	 
                    	} 
                    	else {
                    		map.put("img", String.valueOf(R.drawable.compo_remplacant));      	 
                    	}

                    	ListItem_Compos.add(map);
                    }    
				}

				// Each evenement becomes a row with the player and icon in the second column when
				// num_eq is 2 and in the first column otherwise; the other column gets an empty
				// name and image 0.
				if (length_resume > 0 && (running || paused)) {
					NodeList evenements = doc_match_live.getElementsByTagName("evenement");

                    for(int i = 0; i < evenements.getLength() ;i++){
                    	HashMap<String, String> map = new HashMap<String, String>();
                    	Element evenements_e = (Element) evenements.item(i);

                    	int flag_type = Integer.parseInt(evenements_e.getAttribute("flag_type"));
                    	int minute = Integer.parseInt(evenements_e.getAttribute("minute"));
                    	String joueur = evenements_e.getAttribute("joueur");
                    	int num_equip = Integer.parseInt(evenements_e.getAttribute("num_eq"));

                    	int image = 0;
                    	// flag_type values map to drawables: 1, 2 and 7 to but, 4 to jaune, 3 to
                    	// rouge, 5 to double_jaune, 8 to sortie and 9 to entree, the last two
                    	// chosen per team; any other value keeps image 0.
                    	if (flag_type == 1 || flag_type == 2 || flag_type == 7)
                    		image = R.drawable.but;
                    	else if (flag_type == 4)
                    		image = R.drawable.jaune; 
                    	else if (flag_type == 3)
                    		image = R.drawable.rouge;
                    	else if (flag_type == 8) {
                    		if (num_equip == 2)
                    			image = R.drawable.sortie_eq2;
                    		else
                    			image = R.drawable.sortie_eq1;
                    	}
                    	else if (flag_type == 9) {
                    		if (num_equip == 2)
                    			image = R.drawable.entree_eq2;
                    		else
                    			image = R.drawable.entree_eq1;
                    	}
                    	else if (flag_type == 5)
                    		image = R.drawable.double_jaune;

                    	map.put("minute_resume", String.valueOf(minute+"'"));

						if(num_equip == 2) {
							map.put("image1_resume", String.valueOf(0));
							map.put("joueur1_resume", String.valueOf(""));
							map.put("image2_resume", String.valueOf(image));
							map.put("joueur2_resume", String.valueOf(Html.fromHtml(joueur)));
						}
						else {
							map.put("image2_resume", String.valueOf(0));
							map.put("joueur2_resume", String.valueOf(""));
							map.put("image1_resume", String.valueOf(image));
							map.put("joueur1_resume", String.valueOf(Html.fromHtml(joueur)));
						}

                    	ListItem_Resume.add(map);		                		    

                    }
				}

				// The goals list rescans every comment and keeps only those with the but image,
				// formatting text and minute as in the comments tab but with a fixed goal icon and
				// without the text filter used there.
				if (buts && (running || paused)) {
					NodeList CommentairesList = doc_match_live.getElementsByTagName("commentaire");

					for (int i=0; i < CommentairesList.getLength() ; i++) {
						HashMap<String, String> map = new HashMap<String, String>();

						Element element = (Element) CommentairesList.item(i);

						String commentaire = element.getAttribute("texte");
						String minute = element.getAttribute("minute");
						String image = element.getAttribute("identifiant_image");

						map.put("commentaire_buts", String.valueOf(Html.fromHtml(commentaire)));
						map.put("minute_buts", String.valueOf(Html.fromHtml(minute+"'")));
						map.put("image_buts", String.valueOf(R.drawable.comm_but));

						if(image.equals("but")) {
							ListItem_Buts.add(map);
						}
					}					 
				}
				
				// The first cotes element supplies the three odds, shown under the titles 1, N and
				// 2.
				if (length_cotes > 0 && (running || paused)) {
					Element match_cotes = (Element) doc_match_live.getElementsByTagName("cotes").item(0);

					final String cote_d = match_cotes.getAttribute("cote1");	
					final String cote_n = match_cotes.getAttribute("coten");
					final String cote_e = match_cotes.getAttribute("cote2");
					
		            context.runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		        	        if((running || paused)) {
								cote1.setText(cote_d);
								coten.setText(cote_n); 
								cote2.setText(cote_e);
								
				                cote1_title.setText("1");
				                coten_title.setText("N");
				                cote2_title.setText("2");  
				                
				                // The team with the lower odds is named favourite: cote1 2.5 and
				                // cote2 1.8 name the away team, and equal odds name neither.
				                String text;
				                if(Float.parseFloat(cote_d) > Float.parseFloat(cote_e))
									text = equipe_e+" est favorite pour ce match !";
				                else if(Float.parseFloat(cote_d) < Float.parseFloat(cote_e))
									text = equipe_d+" est favorite pour ce match !";
				                else
				                	text = "Aucune des deux équipes n'est favorite.";
							    
				                favoris.setText(text);
		        	        }
					        
		    	        }
		            });				
				}

				// Final UI step: the tab host is cleared, then each section with data gets its
				// rows inflated into its prebuilt container and its spec re-added, in the order
				// comments, line-ups, summary, odds, goals; Informations is added only when all
				// five are empty. Rows are added to LinearLayouts one by one through the adapter
				// rather than through a ListView.
				context.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		    	        if((running || paused)) {
			   				mTabHost.setCurrentTab(0);
			   			
			   				mTabHost.clearAllTabs();
			      		
				      		if (length_commentaires > 0) {
					    			Commentaires_Schedule = new MatchEnDirectList(context.getBaseContext(), ListItem_Commentaires, R.drawable.linearlayout_item_commentaires,
							                new String[] {"commentaire", "minute", "image"},
							                new int[] {R.id.commentaire, R.id.minute, R.id.image});
					    			// Containers are emptied first so a refresh replaces the rows
					    			// instead of appending to them.
					    			Commentaires_LinearLayout.removeAllViews();
								for (int i = 0; i < Commentaires_Schedule.getCount(); i++){
									Commentaires_LinearLayout.addView(Commentaires_Schedule.getView(i, null, null));
								}
    	
								mTabHost.addTab(Commentaires);          			
				      		}
	
				      		if (length_compos > 0) {
					    			Compositions_Schedule = new MatchEnDirectList(context.getBaseContext(), ListItem_Compos, R.drawable.linearlayout_item_compositions,
												new String[] {"joueur1", "joueur2", "numero1", "numero2", "img"},
												new int[] {R.id.joueur1, R.id.joueur2, R.id.numero1, R.id.numero2, R.id.img});
					    			Compos_LinearLayout.removeAllViews();
								for (int i = 0; i < Compositions_Schedule.getCount(); i++){
									Compos_LinearLayout.addView(Compositions_Schedule.getView(i, null, null));   		    
								}
						
								mTabHost.addTab(Compos);
				      		}
	        		
				      		if (length_resume > 0) {
					    			Resume_Schedule = new MatchEnDirectList(context.getBaseContext(), ListItem_Resume, R.drawable.linearlayout_item_resume,
							                new String[] {"joueur1_resume", "joueur2_resume", "image1_resume", "image2_resume", "minute_resume"},
							                new int[] {R.id.joueur1_resume, R.id.joueur2_resume, R.id.image1_resume, R.id.image2_resume, R.id.minute_resume});
					    			Resume_LinearLayout.removeAllViews();
								for (int i = 0; i < Resume_Schedule.getCount(); i++){
									Resume_LinearLayout.addView(Resume_Schedule.getView(i, null, null));   		    
								}
						
								mTabHost.addTab(Resume);
				      		}  
				      		
				      		if (length_cotes > 0) {						
								mTabHost.addTab(Cotes);
				      		}   
				      		
				      		if (buts) {
					    			Buts_Schedule = new MatchEnDirectList(context.getBaseContext(), ListItem_Buts, R.drawable.linearlayout_item_buts,
							                new String[] {"commentaire_buts", "minute_buts", "image_buts"},
							                new int[] {R.id.commentaire_buts, R.id.minute_buts, R.id.image_buts});
					    			Buts_LinearLayout.removeAllViews();
								for (int i = 0; i < Buts_Schedule.getCount(); i++){
									Buts_LinearLayout.addView(Buts_Schedule.getView(i, null, null));
								}
								mTabHost.addTab(Buts);
				      		}  
				      		
				 
				      		if (length_commentaires == 0 && length_compos == 0 && length_resume == 0 && length_cotes == 0 && buts == false) {
				      			mTabHost.addTab(No_Infos);
				      		}
						      		
	        	        context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
	        	        context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
	        	        context.findViewById(R.id.match_today).setVisibility(View.VISIBLE);
	        	        
	        	        // Records the direction now on screen and reveals the button leading the
	        	        // other way plus share; live_loaded switches later refreshes to the
	        	        // quieter mode.
	        	        if(params) {
	        	        	type = true;
	        	        	activity_menu.findItem(R.id.action_next).setVisible(true);
	        	        }
	        	        else {
	        	        	type = false;
	        	        	activity_menu.findItem(R.id.action_previous).setVisible(true);
	        	        }
	        	        
	        	        activity_menu.findItem(R.id.action_share).setVisible(true);
	    	        	live_loaded = true;
		    	    }
		        }
			});
			}
		}  
	} catch(MalformedURLException e) { e.printStackTrace(); } catch(SAXException e) { e.printStackTrace(); } catch(IOException e) {
        // Network errors only produce feedback when the device has no connected network: before
        // the first load the no-connection layout replaces the progress, afterwards a crouton
        // message keeps the drawn match visible. Malformed URLs and XML parse errors are only
        // printed.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
    	        if((running || paused)) {
					ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	        NetworkInfo Network = conMgr.getActiveNetworkInfo();

		               if (Network == null || !Network.isConnected()) {
			    	        if(live_loaded)
			    	        	functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
			    	        else {
			    	        	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
			    	        	context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
			    	        	context.findViewById(R.id.match_today).setVisibility(View.INVISIBLE);
			    	        }
			      	   }
    	        }
	        }
		});
	} catch (ParserConfigurationException e) {
		e.printStackTrace();
	} 
}

/**
 * SimpleAdapter that stripes rows: even positions get the first background colour and odd
 * positions the second, so row 0 and row 1 always differ. Each row layout must contain a
 * LinearLayout with id layout. GetLive uses it only to build row views one at a time for the tab
 * containers.
 */
public class MatchEnDirectList extends SimpleAdapter {    	
     public MatchEnDirectList(Context context,
             List<HashMap<String, String>> resume, int resource,
             String[] from, int[] to) {
         super(context, resume, resource, from, to);
     }
     
     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         // The parent binds each key in from to the view id at the same index in to, so keys and
         // ids must be listed in matching order.
         View view = super.getView(position, convertView, parent);
         LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
         if (position % 2 == 0) { 
        		 layout.setBackgroundColor(Color.parseColor("#F7F7F7"));
         }
         else {
        		 layout.setBackgroundColor(Color.parseColor("#EEEEEE"));  
         }
         return view;
     }
}
    
}
