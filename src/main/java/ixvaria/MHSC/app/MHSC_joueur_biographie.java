/*
 * Shows one player's biography screen. The player's link, surname, first name and number arrive as
 * fragment arguments, and the biography, a details block and a photo come either from a cached
 * text file or from the player's web page. onActivityCreated starts a Launch task: with a valid
 * cache it fills the views and then, if still running, starts a ReadBio download to refresh them;
 * otherwise it starts ReadBio at once. ReadBio fetches the page, cuts out two HTML sections
 * between start and end markers, rewrites the cache file and photo, and updates the views on the
 * UI thread. The flags running, loaded and loading_bio are shared by the lifecycle callbacks and
 * both tasks to decide whether views may be touched, whether errors fill the screen or show as a
 * crouton, and whether the menu shows progress.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MHSC_joueur_biographie extends Fragment{

	/**
	 * Host activity, set in onActivityCreated; every view lookup goes through it rather than
	 * through the inflated root view.
	 */
	private Activity context;
	/**
	 * Link is a page path that is appended to the site host and also turned into the cache id;
	 * path is the app data directory under which the cache lives; photo_joueur_url is filled while
	 * ReadBio parses the page.
	 */
	private String Link, Nom, Prenom, Numero, photo_joueur_url, path;
    private MHSC_fonctions functions;
    /**
     * Kept so that onDestroy can cancel them; Launch, Refresh and ReadBio's starters all overwrite
     * ReadBioTask with the newest task.
     */
    private ReadBio ReadBioTask; private Launch LaunchTask;
    /**
     * Held in a field so that onDestroy can abort a request that is still blocking ReadBio's
     * background thread.
     */
    private HttpGet httpget;
    /**
     * running is false between onStop and onStart and after onDestroy, and posted UI work checks
     * it first; loaded becomes true only when Launch shows cached content, after which failures
     * show as croutons; shown records that a banner has loaded; loading_bio marks a ReadBio in
     * progress.
     */
    private boolean running, loaded, shown, loading_bio;
    private AdView adView;
    private LinearLayout layout;
    private SharedPreferences preferences_notifs;
    /**
     * Size step from 1 to 5; the text size is 5 times this value in sp, so the default of 3 gives
     * 15sp.
     */
    private int font_size;
    private SharedPreferences preferences; 
    /**
     * Separate preference file holding the remove_ads flag and the bio_show_ads_count counter.
     */
    private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
    /**
     * Progress action item returned by showActionBarProgress, passed back to hideActionBarProgress
     * to remove it.
     */
    private MenuItem item;
    /**
     * Null until onCreateOptionsMenu runs, which is why every menu change below checks it first.
     */
    private Menu activity_menu;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View rootView = inflater.inflate(R.layout.biographie_joueur, container, false);
        return rootView;
    }     
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Only acts once a banner has loaded. A SMART_BANNER's size depends on the screen width,
    	// so after a rotation the old view is destroyed, a new one is built and requested, and the
    	// layout stays hidden until that one loads.
    	if(shown){
	    	layout.setVisibility(TextView.GONE);
	    	adView.destroy();
	    	adView = new AdView(context);
		    adView.setAdUnitId(functions.getAdMobID());
		    adView.setAdSize(AdSize.SMART_BANNER);
			layout.removeAllViews();
			layout.addView(adView);
			// Same listener as in onActivityCreated, except that a load here does not reset the ad
			// counter.
			adView.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			    	layout.setVisibility(TextView.VISIBLE);
			    	shown = true;
			    }
			    @Override
				public void onAdFailedToLoad(int errorCode) {
			    	if(layout != null){
						// Visibility changes are posted to the UI thread.
						context.runOnUiThread(new Runnable() {
			            	public void run() {
			                    layout.setVisibility(TextView.GONE);
			                }
			            });
					}
			        System.out.println("Ad Error = " + errorCode);
				}
			});
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
    	}
    	super.onConfigurationChanged(newConfig);
    }
	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		activity_menu = menu;
 		getActivity().getMenuInflater().inflate(R.menu.biographie_joueur, menu);
 		// If a download is already running when the menu is built, the progress item replaces
 		// refresh; otherwise refresh stays hidden until a load fails.
 		if(loading_bio){
 			item = functions.showActionBarProgress(item, context, activity_menu);
 		}
 		else if(activity_menu != null){
 			activity_menu.findItem(R.id.action_refresh).setVisible(false);
 		}
 		// Font and share stay hidden until content is on screen; the tasks make them visible after
 		// a successful display.
 		if(activity_menu != null){
 			activity_menu.findItem(R.id.action_police).setVisible(false);
 		}
 		if(activity_menu != null){
 			activity_menu.findItem(R.id.action_share).setVisible(false);
 		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    int item_id = item.getItemId();
	    if(item_id == R.id.action_refresh){
	    	Refresh(); 
	    } 
	    else if(item_id == R.id.action_share){
	    	Share();
	    }
	    else if(item_id == R.id.action_police){
	    	// Mode 0 moves to the next font size; see FontSize.
	    	FontSize(0);
	    }
	    else{
	    	return super.onOptionsItemSelected(item);
	    }
	    return true;
	}     
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onActivityCreated(Bundle savedInstanceState) {  
		super.onActivityCreated(savedInstanceState);   
		// Fields are set up here rather than in onCreateView, since they need the attached
		// activity.
		context = getActivity();   	   
		functions = new MHSC_fonctions();   
		running = true;
		loaded = false;
		shown = false;
		loading_bio = false;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Font step read from the default preferences, 3 when none is stored yet.
		font_size = preferences.getInt("font_size", 3);
		setHasOptionsMenu(true);
		try {
			// App data directory; every cache file and cached photo path is built on it.
			path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}   
		
		Bundle extras = getArguments(); 
		// Cleared first so that a fragment created without arguments keeps all four as null.
		Link = null; Nom = null; Prenom = null; Numero = null;
		if (extras != null) {   
			Link = extras.getString("link");
			Nom = extras.getString("nom");
			Prenom = extras.getString("prenom");
			Numero = extras.getString("numero");
		} 
		
		// Launch decides on its background thread between cache and network, so no disk read
		// happens on the UI thread here.
		LaunchTask = (Launch) new Launch().execute(); 
		// Tapping the no-connection panel retries the download.
		RelativeLayout No_Connexion_Layout = (RelativeLayout)context.findViewById(R.id.No_Connexion);
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Refresh();
			}
		});
		

	    // MODE_MULTI_PROCESS makes the file be reread when other processes have changed it.
	    preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
	    // With remove_ads set, no banner is built and adView and layout stay null, so the later ad
	    // code skips itself.
	    if(!preferences_notifs.getBoolean("remove_ads", false)){
		    adView = new AdView(context);
		    adView.setAdUnitId(functions.getAdMobID());
		    adView.setAdSize(AdSize.SMART_BANNER);
		    layout = (LinearLayout) context.findViewById(R.id.adLayout);
		    layout.addView(adView);
		    // A loaded banner resets the counter to 1, so Launch requests the next banner only
		    // after further screen openings.
		    adView.setAdListener(new AdListener() {
		    	@Override
		        public void onAdLoaded() {
		        	layout.setVisibility(TextView.VISIBLE);
					shown = true;
					SharedPreferences.Editor editor = preferences_notifs.edit();
					editor.putInt("bio_show_ads_count",1);
					editor.commit();
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					if(layout != null){
						context.runOnUiThread(new Runnable() {
			            	public void run() {
			                    layout.setVisibility(TextView.GONE);
			                }
			            });
					}
			        System.out.println("Ad Error = " + errorCode);
				}
			});
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		// adView is null when ads are removed.
		if(adView !=null){
			adView.resume();
		}
	    
		// Records an analytics screen view under the name set in the &cd parameter.
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		v3EasyTracker.set("&cd", "Joueur Biographie");
		v3EasyTracker.send(MapBuilder
		    .createAppView()
		    .build()
		);
	}	
	public void Refresh() {
		// Each call starts a new download of the current Link; only the newest task is kept for
		// onDestroy to cancel.
		ReadBioTask = (ReadBio) new ReadBio().execute(Link); 
	}	
	private void Share(){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// Html.fromHtml turns any HTML entities in the names into plain characters before they go
		// into the shared text.
		String shareBody = "Découvrez la biographie et la fiche technique de " + Html.fromHtml(Prenom) + " " + Html.fromHtml(Nom)+ " sur www.mhscfoot.com"  + Link + " via @MontpellierHSC pour Android.";
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Effectif Montpellier HSC");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Partager via"));      
	}
	@Override
	public void onPause() {
		// Banner paused before the fragment itself is paused.
		if(adView !=null){
			adView.pause();
		}
		super.onPause();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Back from a stop with the progress still shown and no load running: the load ended
		// while stopped and was not shown, so it is done again.
		if(!running && !loading_bio && context.findViewById(R.id.Layout_Progress).getVisibility() == View.VISIBLE){
			Refresh();
		}
		running = true;
	}
	@Override
	public void onStop() {
		super.onStop();
		// While stopped, finished loads do not update views. onStart calls Refresh on the next
		// start if one left the progress shown.
		running = false;
	}
	@Override
	public void onDestroy() {
		// Teardown order: croutons are cleared, the pending request is aborted so ReadBio's
		// blocking call ends with an IOException, both tasks are cancelled, and running is cleared
		// so that any UI work already posted does nothing.
		Crouton.cancelAllCroutons();
		if(httpget != null && !httpget.isAborted()){
			httpget.abort();
		}
		if(ReadBioTask != null){
			ReadBioTask.cancel(true);
		}
		if(LaunchTask != null){
			LaunchTask.cancel(true);
		}
		running = false;
		if(adView !=null){
			adView.destroy();
		}
		super.onDestroy(); 
	} 
	public void FontSize(int mode){
		// Reread from preferences so that the step starts from the stored value. Any mode other
		// than 0 only reapplies it; mode 0 steps it, and 6 wraps to 1. From 3 (15sp), taps give 4
		// (20sp), 5 (25sp), then 1 (5sp) and 2 (10sp).
		font_size = preferences.getInt("font_size", 3);
		if(mode == 0){
			font_size ++;
		}
		if(font_size >= 6){
			font_size = 1;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("font_size", font_size);
		editor.commit();  
		((TextView)context.findViewById(R.id.web_presentation)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 5*font_size); 
		((TextView)context.findViewById(R.id.biographie)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 5*font_size);
	} 
	
    /**
     * Cache loader. Its params are unused and its result is always null; the work that matters is
     * posted to the UI thread or handed to ReadBio.
     */
    private class Launch extends AsyncTask<String, Integer, Long> {
		@Override
        protected Long doInBackground(String... params){

	    	// The cache id is the link without /joueur/, passed through TextToID; a link
	    	// /joueur/abc gives abc before that step, and the file is named id-Numero.txt.
	    	String id = Link.replaceAll("/joueur/", "");
    		id = functions.TextToID(id);
			if(!new File(path + "/cache/effectif/biographie/" + id + "-" + Numero + ".txt").exists()){
	        	ReadBioTask = (ReadBio) new ReadBio().execute(Link); 
			}
			else{
				// Cache file: biography#SEPARATOR#presentation#SEPARATOR#photo id
				String line = null;
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(path + "/cache/effectif/biographie/" + id + "-" + Numero + ".txt"));
					line = br.readLine();
				} catch (IOException e) {e.printStackTrace();} 
				// The cache holds a single line, so only the first line is read. Three fields are
				// expected, and any other count, an empty or unreadable file too, deletes the
				// file and refetches.
				final String[] array = (line == null ? "" : line).split("#SEPARATOR#");
				// Closed after parsing; br stays null when the FileReader could not be opened.
				try {if(br != null) br.close();} catch (IOException e) {e.printStackTrace();}
				
				if(array.length != 3){
					new File(path + "/cache/effectif/biographie/" + id + "-" + Numero + ".txt").delete();
					ReadBioTask = (ReadBio) new ReadBio().execute(Link);
				}
				else{
					// The check runs inside the runnable because the fragment may stop or the task
					// may be cancelled between posting and running.
					context.runOnUiThread(new Runnable() {
			        	public void run() {
			        		
			        		if(!isCancelled() && running){
								// #LINE# markers written by ReadBio turn back into newlines;
								// Html.fromHtml treats those as spaces, so visible breaks come
								// from the stored br tags.
								String biographie = array[0].replaceAll("#LINE#", "\n");
								String presentation = array[1].replaceAll("#LINE#", "\n");
								String image = array[2];
		
								((TextView)context.findViewById(R.id.numero_joueur)).setText(Html.fromHtml(Numero));
								((TextView)context.findViewById(R.id.nom_joueur)).setText(Html.fromHtml(Nom));
								((TextView)context.findViewById(R.id.prenom_joueur)).setText(Html.fromHtml(Prenom));
								((TextView)context.findViewById(R.id.biographie)).setText(Html.fromHtml(biographie));
								((TextView)context.findViewById(R.id.web_presentation)).setText(Html.fromHtml(presentation));
								
								// The third field is the photo id the file was saved under;
								// without that file the default crest is shown.
								if(new File(path + "/cache/effectif/biographie/images/" + image + ".jpg").exists()){
						    		Bitmap myBitmap = BitmapFactory.decodeFile(new File(path + "/cache/effectif/biographie/images/" + image + ".jpg").getAbsolutePath());
						    		((ImageView)context.findViewById(R.id.photo_joueur)).setImageBitmap(myBitmap);
						    	}
						    	else{
						    		((ImageView)context.findViewById(R.id.photo_joueur)).setImageResource(R.drawable.club_defaut_fiche);
						    	}
								
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.Scroll_News).setVisibility(View.VISIBLE);
								context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
								
								// Content is on screen, so refresh is hidden and font and share
								// are offered.
								if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_refresh).setVisible(false);
						 		}
						 		if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_police).setVisible(true);
						 		}
						 		if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_share).setVisible(true);
						 		}

						 		// Mode 1 applies the stored size without stepping it.
						 		FontSize(1);
							
								// Set before the refresh so that ReadBio keeps the cached content
								// visible and reports its failures as croutons instead of the
								// full-screen panel.
								loaded = true;
								ReadBioTask = (ReadBio) new ReadBio().execute(Link); 
							}
			        	}
					});
				}
			}
			
			return null;
		}
    	@Override
    	protected void onPostExecute(Long result) {
    		// onPostExecute can run before the runnable posted above, since doInBackground returns
    		// right after posting it.
    		if(!isCancelled() && running){
    			System.out.println("Launch End");

    			if(item != null){
 	   	    		functions.hideActionBarProgress(item);
 	   	    	}
    			
    			// The ad is only requested once the counter has reached 3
    			if(layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads", false)){
					// Worked example: a loaded banner sets the counter to 1; the next opening
					// stores 2, the next stores 3, and the one after that requests a banner. If
					// that request fails, the counter stays at 3 and every later opening requests
					// again. Values above 3 are clamped to 3.
					int count = preferences_notifs.getInt("bio_show_ads_count", 1);
					if(count > 3){
						count = 3;
					}
					if(count == 3){
						AdRequest adRequest = new AdRequest.Builder().build();
						adView.loadAd(adRequest);
					}
					else{
						count ++;
						SharedPreferences.Editor editor = preferences_notifs.edit();
						editor.putInt("bio_show_ads_count",count);
						editor.commit();
					}
				}
    		}
    	}
    }
    
    
    /**
     * Downloads and parses the player page whose path is params[0], stores the result in the
     * cache, and shows it or an error state. Every view change is posted to the UI thread.
     */
    private class ReadBio extends AsyncTask<String, Integer, Long> {
		@SuppressLint("NewApi")
		protected Long doInBackground(String... params) {
			try {
				// Set on the background thread; cleared by onPostExecute, by the catch blocks and
				// by a successful display.
				loading_bio = true;
				
				context.runOnUiThread(new Runnable() {
	            	public void run() {
	            		
	            		if(!isCancelled() && running){
		            		
					    	if(activity_menu != null){
					 			activity_menu.findItem(R.id.action_refresh).setVisible(true);
					 			item = functions.showActionBarProgress(item, context, activity_menu);
					 		}
	            			
							// The full-screen progress appears only when nothing has been shown
							// yet; over cached content only the action-bar progress is shown.
							if(!loaded){
								context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
								context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE); 
								context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
							}  
            			}
	            	}
	            });
				
	        	StringBuilder presentation = new StringBuilder();
				StringBuilder biographie = new StringBuilder();
				
				// Sets the process-wide http.agent system property to a desktop browser string.
				System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
				HttpClient httpclient = new DefaultHttpClient();
				
				// The absolute URL is the site host followed by the page path; the request is
				// stored so that onDestroy can abort it.
				httpget = new HttpGet("http://www.mhscfoot.com" + params[0]);
				// Two cookies are added for the site's domain and root path: a PHPSESSID session
				// cookie with a fixed value, and hl set to fr.
				CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();
		    	BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_PHPSESSID");
		   	    cookie.setDomain("www.mhscfoot.com");
		   	    cookie.setPath("/");
		   	    cookieStore.addCookie(cookie);
		   	    BasicClientCookie cookie2 = new BasicClientCookie("hl", "fr");
		   	    cookie2.setDomain("www.mhscfoot.com");
		   	    cookie2.setPath("/");
		   	    cookieStore.addCookie(cookie2);
		   	    ((AbstractHttpClient) httpclient).setCookieStore(cookieStore);
		   	    
		   	    HttpParams httpParameters = new BasicHttpParams();
		   	    // Connection and read timeouts of 30 seconds each; a timeout throws an
		   	    // IOException, which the handler at the end treats as being offline.
		   	    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		   	    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		   	    httpget.setParams(httpParameters);
		   	    
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				
				// The reader buffer holds 8 characters.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is),8);
				boolean start_presentation = false, finish_presentation = false, start_biographie = false, finish_biographie = false, error_server = false, get_image = false;
				String line;
				StringBuilder Builder = new StringBuilder();
				// Lines are joined without separators, so the whole page is one string in memory
				// and markers split over several lines are joined again.
				while ((line = reader.readLine()) != null) {
	        		Builder.append(line);
	        	}
	            // Splitting on '>' and adding it back yields one tag per chunk, together with any
	            // text before it: <td>Age</td> becomes <td> and Age</td>. Every marker tested
	            // below ends in '>', so each fits in a single chunk.
	            String[] array = Builder.toString().split(">");
	            for(int x = 0; x< array.length; x++){
	            	line = array[x] + ">";
	            	
	            	// An error page stops the scan at once by moving x past the last chunk.
	            	if(line.indexOf("Erreur 500</title>") != -1){
			        	error_server = true;
			        	x = array.length;
			    	}
	            	
	            	// After the photo frame opens, the first later chunk containing img src
	            	// supplies the URL, and then the search stops.
	            	if(line.indexOf("<div id=\"cadre-photo-joueur\">") != -1){
						get_image = true;
					}
					else if(get_image && line.indexOf("img src") != -1){
						// Takes the text from just after src=" up to and including ".jpg", or up to
						// the closing quote for a photo of another type.
						photo_joueur_url = line.substring(line.indexOf("src=\"") + 5, line.indexOf(".jpg") != -1 ? line.indexOf(".jpg") + 4 : line.indexOf("\"", line.indexOf("src=\"") + 5));
						get_image = false;
					}
	            	
	            	// The details section opens at the fj-detail div or at the cumulative stats
	            	// tbody, and closes at the right-hand column div; the closing chunk is not
	            	// kept because the flag is cleared first.
	            	if(line.indexOf("<div class=\"fj-detail\">") != -1 || line.indexOf("<tbody id=\"px-linked-stats-cumulees\">") != -1){
	            		start_presentation = true;
	    		    }
	    			if(line.indexOf("<div class=\"column-right\">") != -1){
	    				start_presentation = false;
	    				finish_presentation = true;
	    			}
	            	if(start_presentation){
	    		    	
	            		// Inside the details, the opening div is removed, every closing div
	            		// becomes a line break, tabs are removed, and chunks that are blank or
	            		// only a line break are skipped.
	            		line = line.replaceAll("<div class=\"fj-detail\">", "");
	    		    	line = line.replaceAll("</div>","<br />");
	    		    	line = line.replaceAll("	","");
	    		    	if(!line.replaceAll(" ","").equals("") && !line.equals("<br />")){
	    		    		System.out.println("LINE = " + line);
	    		    		presentation.append(line + "\n");
	    		    	}
	    		    }
	    			
	            	// The biography is the first stat table, up to its first </table>; the closing
	            	// chunk is not kept because the flag is cleared before the append.
	            	if(line.indexOf("<table class=\"fj-stat tab-stat-0\">") != -1){
	            		start_biographie = true;
	    		    }
	    			if(start_biographie && line.indexOf("</table>") != -1){
	    				start_biographie = false;
	    				finish_biographie = true;
	    			}
	            	if(start_biographie){
		    		    	
	            		// Each table row ends in a line break, and a cell whose text ends in s or
	            		// u before </td> gets a colon: Poids</td> becomes Poids : </td>.
	            		line = line.replaceAll("</tr>", "</tr><br />");
	            		line = line.replaceAll("s</td>","s : </td>");
	            		line = line.replaceAll("u</td>","u : </td>");
	            		// Chunks that mention table, Général or Infos are dropped, which also
	            		// removes the table's opening tag.
	            		if(line.indexOf("table") == -1 && line.indexOf("Général") == -1 && line.indexOf("Infos") == -1){
	            			biographie.append(line + "\n");
	            		}
		    		    
		    		}
				}

	            // Final copy so that the runnables below can read it.
	            final boolean check_error_server = error_server;
				is.close();
				
				// An empty section means failure. A server error gives the overload message;
				// otherwise the active network decides between an unreadable-page message and the
				// offline state. Before any content is shown these fill the no-connection panel;
				// afterwards they appear as croutons.
				if(biographie.length() == 0 || presentation.length() == 0){
		            context.runOnUiThread(new Runnable() {
			        	@SuppressLint("NewApi")
						public void run() {
			        		
			        		if(check_error_server){
			        			if(!loaded){
			        				context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
									context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
									((TextView)context.findViewById(R.id.text2)).setText("Les serveurs sont surchargés");
									context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE);
			        			} 
			        			else{
			        				functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés.");
			        			}
			        		}else{
			        		
				    			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				        		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				        		if(activeNetwork != null && activeNetwork.isConnected()){
				        			if(!loaded){
						            	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
										context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
										((TextView)context.findViewById(R.id.text2)).setText("Impossible de lire la biographie");
										context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE);
				        			}
				        			else{
				        				functions.ShowCrouton(context, "Impossible de lire la biographie.");
				        			}
				        		}
				        		else{
				        			if(!loaded){
				        				context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
										context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE);
				        				context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
				        				
							    		if(item != null){
							 	   	    		functions.hideActionBarProgress(item);
							 	   	    	}
							    		
				        				if(activity_menu != null){
								 			activity_menu.findItem(R.id.action_police).setVisible(false);
								 		}
								 		if(activity_menu != null){
								 			activity_menu.findItem(R.id.action_share).setVisible(false);
								 		}
				        			}
				        			else{
				        				functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
				        			}
				        			if(activity_menu != null){
							 			activity_menu.findItem(R.id.action_refresh).setVisible(true);
							 		}
				        		}
				        		
			        		}
			        	}
					});
				}
				else{
					// Both sections also need their closing marker; otherwise the same error
					// handling as above runs.
					if(finish_presentation && finish_biographie){
						// Same id as in Launch, so the file written here is the one Launch reads.
						String ID = Link.replaceAll("/joueur/", "");
				    	ID = functions.TextToID(ID);
				    	
			        	String id_photo = ID + "-" + Numero;
			        	
			        	// Any old cache file is deleted and an empty one created, so the write
			        	// below replaces it entirely.
			        	if(new File(path + "/cache/effectif/biographie/" + ID + "-" + Numero + ".txt").exists()){
			        		new File(path + "/cache/effectif/biographie/" + ID + "-" + Numero + ".txt").delete();
			    		}
			    		File content_bio = new File(path + "/cache/effectif/biographie/" + ID + "-" + Numero + ".txt");
			    		content_bio.createNewFile();

			    		FileOutputStream fos = new FileOutputStream(content_bio);
			    		// One line in the layout Launch expects: newlines become #LINE# and the
			    		// three fields are joined by #SEPARATOR#, the last being the photo id. The
			    		// bytes use the platform's default charset.
			    		fos.write((biographie.toString().replaceAll("\n", "#LINE#") + "#SEPARATOR#" + presentation.toString().replaceAll("\n", "#LINE#") + "#SEPARATOR#" + id_photo).getBytes());
			    		fos.close();
				    	
			        	// The photo is downloaded only when no cached copy exists and a URL was
			        	// found, with the text null also counting as none, so a saved photo is
			        	// never downloaded again.
			        	if(!new File(path + "/cache/effectif/biographie/images/" + id_photo + ".jpg").exists() && photo_joueur_url != null && !photo_joueur_url.equals("null")){
	        				functions.loadImageFromWebOperations(photo_joueur_url, path + "/cache/effectif/biographie/images/" + id_photo + ".jpg");
	            		}
			        	
						context.runOnUiThread(new Runnable() {
			            	public void run() {
			            		
			            		if(!isCancelled() && running){
			            		
								((TextView)context.findViewById(R.id.numero_joueur)).setText(Html.fromHtml(Numero));
								((TextView)context.findViewById(R.id.nom_joueur)).setText(Html.fromHtml(Nom));
								((TextView)context.findViewById(R.id.prenom_joueur)).setText(Html.fromHtml(Prenom));
								

								// The cached photo is looked up under id_photo, the name it was saved
								// under. If that file is absent, the URL is loaded directly with the
								// default crest as placeholder.
								if(new File(path + "/cache/effectif/biographie/images/" + id_photo + ".jpg").exists()){
						    		Bitmap myBitmap = BitmapFactory.decodeFile(new File(path + "/cache/effectif/biographie/images/" + id_photo + ".jpg").getAbsolutePath());
						    		((ImageView)context.findViewById(R.id.photo_joueur)).setImageBitmap(myBitmap);
						    	}
						    	else if(photo_joueur_url != null && !photo_joueur_url.equals("null")){
						    		UrlImageViewHelper.setUrlDrawable((ImageView) context.findViewById(R.id.photo_joueur), photo_joueur_url, R.drawable.club_defaut_fiche);
						    	}
						    	else{
						    		((ImageView)context.findViewById(R.id.photo_joueur)).setImageResource(R.drawable.club_defaut_fiche);
						    	}
								((TextView)context.findViewById(R.id.biographie)).setText(Html.fromHtml(biographie.toString()));
								((TextView)context.findViewById(R.id.web_presentation)).setText(Html.fromHtml(presentation.toString()));
			
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.Scroll_News).setVisibility(View.VISIBLE);
								context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
								
								if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_refresh).setVisible(false);
						 		}
						 		if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_police).setVisible(true);
						 		}
						 		if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_share).setVisible(true);
						 		}
						 		
								FontSize(1);
								
								// Cleared here on the UI thread as well as in onPostExecute.
								loading_bio  =false;
			            	}
			            }
					});		
					}
					else{
						// Same branches and messages as the empty-section case.
						context.runOnUiThread(new Runnable() {
				        	@SuppressLint("NewApi")
							public void run() {
				        		
				        		if(check_error_server){
				        			if(!loaded){
				        				context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
										context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
										((TextView)context.findViewById(R.id.text2)).setText("Les serveurs sont surchargés");
										context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE);
				        			} 
				        			else{
				        				functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés.");
				        			}
				        		}
				        		else{
				        		
					    			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					        		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					        		if(activeNetwork != null && activeNetwork.isConnected()){
					        			if(!loaded){
							            	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
											context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
											((TextView)context.findViewById(R.id.text2)).setText("Impossible de lire la biographie");
											context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE);
					        			}
					        			else{
					        				functions.ShowCrouton(context, "Impossible de lire la biographie.");
					        			}
					        		}
					        		else{
					        			if(!loaded){
					        				context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
											context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE);
					        				context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
					        				
								    		if(item != null){
								 	   	    		functions.hideActionBarProgress(item);
								 	   	    	}
								    		
					        				if(activity_menu != null){
									 			activity_menu.findItem(R.id.action_police).setVisible(false);
									 		}
									 		if(activity_menu != null){
									 			activity_menu.findItem(R.id.action_share).setVisible(false);
									 		}
					        			}
					        			else{
					        				functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
					        			}
					        			if(activity_menu != null){
								 			activity_menu.findItem(R.id.action_refresh).setVisible(true);
								 		}
					        		}
				        		}
				        	}
						});
					}
				}
			} catch (UnsupportedEncodingException e) {
				// UnsupportedEncodingException is a subclass of IOException, so it must be caught
				// first; here it is only logged.
				e.printStackTrace();
				loading_bio = false;
			} 
			catch (IOException e) {
				// Network failures, timeouts and aborted requests all arrive here and are shown as
				// the offline state. This runnable checks only running, not cancellation.
				loading_bio = false;
				context.runOnUiThread(new Runnable() {
		        	public void run() {
		        		
		        		if(running){
		        			if(!loaded){
		        				context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.Scroll_News).setVisibility(View.INVISIBLE);
		        				context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
		        				
					    		if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_police).setVisible(false);
						 		}
						 		if(activity_menu != null){
						 			activity_menu.findItem(R.id.action_share).setVisible(false);
						 		}
		        			}
		        			else{
		        				functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
		        			}
						    if(activity_menu != null){
					 			activity_menu.findItem(R.id.action_refresh).setVisible(true);
					 		}
	        				if(item != null){
					    		functions.hideActionBarProgress(item);
					    	}
		        		}
		        		
		        		
		        	}
				});
			}

			return null;
		}

		protected void onPostExecute(Long result) {
			// AsyncTask skips onPostExecute for a cancelled task, so after cancel the flag is
			// cleared only by the paths inside doInBackground.
			loading_bio = false;
		}
	}
    
}
