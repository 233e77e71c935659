/*
 * Shows a pull-to-refresh list of photo albums scraped from the HTML of a gallery site, and opens
 * the photo gallery activity for a tapped album. At start, Launch restores the list serialized
 * under "List_Albums" in the notification preferences; if that list is too short, it falls back to
 * GetAlbums, which fetches and parses the first page. Pulling the list or using the refresh action
 * runs Refresh, which calls GetAlbums again. Scrolling near the bottom runs GetMoreAlbums, which
 * fetches page+1 and appends it. Background tasks post every view change through
 * context.runOnUiThread and apply it only while running or paused; otherwise they set stop_before,
 * and onResume finishes the job. Text and thumbnails are cached per album id under the app data
 * directory, and the adapter bolds albums that have no content file.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ixvaria.MHSC.fonctions.MHSC_fonctions;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.IPullToRefresh;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

public class MHSC_albums_photos extends Fragment{
	
	/**
	 * Banner view; it stays null when "remove_ads" is set, and onConfigurationChanged replaces it
	 * with a new instance.
	 */
	private 	com.google.android.gms.ads.AdView adView;
	/**
	 * Task handles are kept so onDestroy can cancel whichever ones are still running.
	 */
	private 	Refresh RefreshTask;
	private 	Launch LaunchTask;
    /**
     * Adapter over listItem. While it is null, errors switch to the full-screen progress and
     * no-connection panels instead of croutons.
     */
    private 	ClearListAlbums Albums_Schedule;
    private 	ListView list;
    private 	MHSC_fonctions functions;
    /**
     * Hosting activity, set in onActivityCreated; every lookup of a view and every UI post from a
     * background task goes through it.
     */
    private 	Activity context;
    /**
     * True from onActivityCreated or onResume until onStop, onDestroy or an item click. Together
     * with paused, it decides whether a finishing task may touch views.
     */
    private boolean running;
    /**
     * Set once an ad has loaded; onConfigurationChanged rebuilds the banner only in that case.
     */
    private boolean shown;
    private boolean refresh;
    /**
     * Set when a load completes while the screen is neither running nor paused; onResume then
     * attaches the adapter and clears the flag.
     */
    private boolean stop_before;
    /**
     * Set after a successful full reload. onResume then only ends the pull-to-refresh animation.
     */
    private boolean albums_refresh;
    /**
     * Keeps the "not connected" crouton from repeating; it is cleared each time a response body is
     * received.
     */
    private boolean no_internet_connexion_show;
    /**
     * Set when a page yields fewer than 10 albums. It blocks scroll paging until GetAlbums clears
     * it.
     */
    private boolean albums_limit;
    private boolean paused;
    /**
     * Rows bound by the adapter, keyed "img", "titre", "photos", "date", "link" and "id".
     */
    private ArrayList<HashMap<String, String>> listItem;
    private SharedPreferences preferences;
    /**
     * Current first-page and next-page requests; onDestroy aborts both.
     */
    private HttpGet httpget, httpget_more;
    private LinearLayout layout;
    /**
     * App data directory; all cache files live under path + "/cache/albums/".
     */
    private String path;
    private int   IMAGE_SIZE;
    private View  footer;
    /**
     * True while any fetch is running. It blocks new scroll paging and makes a rebuilt menu show
     * the progress item again.
     */
    private boolean loading_more_albums;
    private MenuItem item;
    private Menu activity_menu;
    private GetMoreAlbums GetMoreAlbumsTask;
    private SharedPreferences preferences_notifs;
    /**
     * Multi-process preferences file that holds the cached list, the notification counters and the
     * "remove_ads" flag.
     */
    private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
    /**
     * Last page appended. It is reset to 0 by a full reload, and GetMoreAlbums requests page + 1.
     */
    private int page;

    /**
     * Only inflates the layout. onActivityCreated looks the views up through the activity, so the
     * views exist only after this has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.albums, container, false);
    	return v;
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	// The banner is rebuilt from scratch and kept hidden until the new view reports a loaded
    	// ad.
    	if(shown){
			layout.setVisibility(View.GONE);	//Banniere

			// The old view is destroyed before it is replaced, so it stops working once it leaves
			// the layout.
			adView.destroy();
			adView = new com.google.android.gms.ads.AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
			layout.removeAllViews();
			layout.addView(adView);

			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
			adView.setAdListener(new com.google.android.gms.ads.AdListener()
			{
			    public void onAdLoaded(){
			    	layout.setVisibility(View.VISIBLE);
			    	shown = true;
			    }
			    public void onAdFailedToLoad(int errorCode) {
			    	if(layout != null){
			    		// Hiding is posted to the UI thread rather than done directly inside the
			    		// callback.
			    		context.runOnUiThread(new Runnable() {
							public void run() {
								layout.setVisibility(View.GONE);
							}
						});
			    	}
					System.out.println("Ad Error = "+errorCode);
				}
			});
			adView.loadAd(adRequest);
    	}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so background tasks can attach the action bar progress item to it.
		activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.albums, menu);
		System.out.println("Inflate");
		// If a fetch is still running when the menu is rebuilt, the progress indicator is
		// restored.
		if(loading_more_albums){
			item = functions.showActionBarProgress(item, context, activity_menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		// Starts the pull-to-refresh widget in code, which fires its OnRefreshListener. The menu
		// action and the pull gesture therefore both run the same Refresh task.
		if(item.getItemId() == R.id.action_refresh){
			PullToRefreshBase<ListView> view = (PullToRefreshBase<ListView>) context.findViewById(R.id.albums_listview);
			view.setRefreshing();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("On Create Albums");
        super.onCreate(savedInstanceState);
        context = getActivity();
        functions = new MHSC_fonctions();
        // All state flags start cleared except running, so tasks started below may update the
        // views.
        running = true;
        refresh = false;
        stop_before = false;
        albums_refresh = false;
        paused = false;
        albums_limit = false;
        shown = false;
        no_internet_connexion_show = false;
        page = 0;
        listItem = new ArrayList<HashMap<String, String>>();
        setHasOptionsMenu(true); 
        try {
			// If the lookup throws, path stays null.
			path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // list is the inner ListView of the pull-to-refresh wrapper, and footer is the loading row
        // shown under the albums.
        list = ((IPullToRefresh<ListView>) context.findViewById(R.id.albums_listview)).getRefreshableView();
        footer = context.getLayoutInflater().inflate(R.drawable.listview_footer, list, false);
        
        IMAGE_SIZE = functions.dpToPx(context, 140);
        // Any dpToPx result below 100 is replaced by 200; for example, 70 becomes 200 while 105 is
        // kept.
        if(IMAGE_SIZE < 100) IMAGE_SIZE = 200;
        
        PullToRefreshListView pullToRefreshView = (PullToRefreshListView) context.findViewById(R.id.albums_listview);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    			RefreshTask = (Refresh) new Refresh().execute("");
            }
        });
        
        // The footer is added before any data arrives, so the first fetch shows the loading row.
        list.addFooterView(footer, null, false);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
	
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			    // Paging starts once the last visible row is within two of the end, counting
			    // header and footer. For example, first 8 + visible 5 = 13 >= 14 - 2. Because
			    // firstVisibleItem must be non-zero, a list still showing its top row never pages.
			    boolean loadMore = firstVisibleItem != 0 && visibleItemCount != 0 && totalItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2;
				
				// Blocked while any fetch runs or after the last page has been reached.
				if (loadMore && !loading_more_albums && !albums_limit) { //Load Next Page
			    	// Error paths remove the footer, so it is put back before the next page is
			    	// requested.
			    	if(list.getFooterViewsCount() < 1){
						list.addFooterView(footer, null, false);
			    	}
					if(GetMoreAlbumsTask != null) GetMoreAlbumsTask.cancel(true);
					GetMoreAlbumsTask = (GetMoreAlbums) new GetMoreAlbums().execute(list);
			  	}
			}
		});
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// running is cleared before the gallery opens, so a load that finishes behind it
		    	// sets stop_before instead of touching the views.
		    	running = false;
		    	paused = false;
		    	ReadAlbums(position);
		    }
		});
		RelativeLayout No_Connexion_Layout = ((RelativeLayout) context.findViewById(R.id.No_Connexion));
        No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 System.out.println("Click");
				 // Tapping the no-connection panel restarts the whole launch sequence, including
				 // the cache check.
				 LaunchTask = (Launch) new Launch().execute("");
			}
		});
        
        preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Activity.MODE_MULTI_PROCESS);
        // Opening this screen resets the album notification count, description and ids.
        SharedPreferences.Editor editor = preferences_notifs.edit();
		editor.putInt("notifications_albums_count", 0);
		editor.putString("notifications_albums_desc", null);
		editor.putString("notifications_albums_ids", null);
		editor.commit();
        LaunchTask = (Launch) new Launch().execute(""); // once preferences_notifs is set: it reads the cached list
        // The banner is built only when "remove_ads" is unset; otherwise adView and layout stay
        // null. The first ad request is made in Launch.onPostExecute.
        if(!preferences_notifs.getBoolean("remove_ads", false)){
	        adView = new com.google.android.gms.ads.AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
	        layout = (LinearLayout)context.findViewById(R.id.adLayout);
			layout.addView(adView);
		    
			adView.setAdListener(new com.google.android.gms.ads.AdListener()
			{
			    public void onAdLoaded(){
			    	layout.setVisibility(View.VISIBLE);	
			    	shown = true;
			    	// A successful load records photos_show_ads_count = 1 in the notification
			    	// preferences.
			    	SharedPreferences.Editor editor = preferences_notifs.edit();
					editor.putInt("photos_show_ads_count", 1);
					editor.commit();
			    }
			    public void onAdFailedToLoad(int errorCode) {
					if(layout != null){
						context.runOnUiThread(new Runnable() {
							public void run() {
								layout.setVisibility(View.GONE);
							}
						});
			    	}
					System.out.println("Ad Error = "+errorCode);
				}
			});
        }
    }

	/**
	 * Opens the gallery for the row at position, passing its id, link and photo count.
	 */
	public void ReadAlbums(int position) {
		if(list != null){
            @SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(position);	
    		Intent intent = new Intent(context /*Contexte de lancement*/, MHSC_galerie_photo.class);
			intent.putExtra("id", map.get("id"));
			intent.putExtra("link", map.get("link"));
			// The count is the first space-separated token of the "photos" text, e.g. "35 photos"
			// gives 35. A non-numeric token throws NumberFormatException.
			int nbr = Integer.parseInt(map.get("photos").split(" ")[0].replaceAll(" ", ""));
			intent.putExtra("nbr", nbr);
    		startActivity(intent); 
    	}else{
    		functions.ShowCrouton(context, "Une erreur est survenue");
    	}
	}
    
    @Override
    public void onResume() {
        super.onResume();
    	if(adView != null) adView.resume();
        // Work deferred while stopped is finished here. It either ends the refresh animation, or
        // shows the list with the adapter that was built while stopped.
        context.runOnUiThread(new Runnable() {
			public void run() {
				if(albums_refresh){
					PullToRefreshBase<ListView> List = (PullToRefreshBase<ListView>) context.findViewById(R.id.albums_listview);
					List.onRefreshComplete();
				}else if(!running && stop_before){
					View List = context.findViewById(R.id.albums_listview);
					context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
					context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
					List.setVisibility(View.VISIBLE);
					((IPullToRefresh<ListView>) List).getRefreshableView().setAdapter(Albums_Schedule);
					((PullToRefreshBase<ListView>) List).onRefreshComplete();
					loading_more_albums = false;
					stop_before = false;
				}
				if(item != null) functions.hideActionBarProgress(item);
				// From here on, finishing tasks may update the views directly again.
				running = true;
				paused  = false;
				System.out.println("On Resume Albums");
			}
		});
	    // Reports a screen view named "Albums Photo" to Analytics.
	    Tracker v3EasyTracker = EasyTracker.getInstance(context);
	    v3EasyTracker.set("&cd", "Albums Photo");
	    v3EasyTracker.send(MapBuilder.createAppView().build());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // paused keeps (running || paused) true between onPause and onStop, so task results still
        // reach the views.
        paused = true;
        if(adView != null) adView.pause();
        System.out.println("On Pause albums");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        paused = false;
		System.out.println("On Start albums");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Both flags are cleared, so tasks that finish now set stop_before and leave the views
        // alone.
        running = false;
		paused = false;
		System.out.println("On Stop albums");
    }
    
    @Override
    public void onDestroy() {
    	Crouton.cancelAllCroutons();
    	// Aborting the requests makes a blocked execute or read fail with an IOException. The
    	// catch blocks then see running and paused false and skip all view work.
    	if(httpget != null && !httpget.isAborted()) httpget.abort();
    	if(httpget_more != null && !httpget_more.isAborted()) httpget_more.abort();
    	if(LaunchTask != null) LaunchTask.cancel(true);
    	if(RefreshTask != null) RefreshTask.cancel(true);
    	if(GetMoreAlbumsTask != null) GetMoreAlbumsTask.cancel(true);
    	if(adView != null) adView.destroy();
		running = false;
		paused = false;
		System.out.println("On Destroy albums");
		super.onDestroy();
    }

    /**
     * Builds the list at start: it restores the cached rows if there are enough, and otherwise
     * runs a full fetch on its own background thread.
     */
    private class Launch extends AsyncTask<String, Integer, Long> {
    	@SuppressLint("InlinedApi")
		@Override
    	protected Long doInBackground(String... args) {
			System.out.println("Launch");
    		// doInBackground cannot touch views, so the progress item is posted to the UI thread.
    		context.runOnUiThread(new Runnable() {
				public void run() {
					if(!Launch.this.isCancelled() && (running || paused)){
						if(activity_menu != null) item = functions.showActionBarProgress(item, context, activity_menu);
					}
				}
			});
			try {
				if(preferences_notifs != null && listItem != null){
					String Object = functions.serialize(listItem);
					if(Object != null){
						// The default is the serialized current listItem. With nothing cached, the
						// deserialized result equals the current list, which is empty on a first
						// start.
						String albums_prefs = preferences_notifs.getString("List_Albums", Object);
						if(albums_prefs != null){
							listItem = (ArrayList<HashMap<String, String>>) functions.deserialize(albums_prefs);
						}
					}
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
	        Bundle extras = getArguments();
			// More than two cached rows are needed to use the cache; with 0 to 2 rows,
			// Albums_Schedule stays null and a fetch follows.
			if(listItem != null && listItem.size() > 2){
				SharedPreferences.Editor editor = preferences_notifs.edit();
				editor.putBoolean("launched", true);
				editor.commit();
				Albums_Schedule = new ClearListAlbums(context.getBaseContext(), listItem, R.drawable.listview_item_albums, new String[]{ "img", "titre", "photos", "date", "link", "id" },
		                new int[]{ R.id.img, R.id.titre, R.id.photos, R.id.date, R.id.link, R.id.id_album });
				if(extras != null){
					// An argument "refresh" = "true" asks for one automatic refresh after the
					// cache is shown. The key is removed so it fires only once for this bundle.
					if(extras.getString("refresh") != null && extras.getString("refresh").equals("true")){
						extras.remove("refresh");
						refresh = true;
					}
				}
			}
			// No adapter means there is nothing to show, so the full-screen progress appears and
			// the first page is fetched on this thread.
			if(Albums_Schedule == null){	//Si pas d'anciennes informations à afficher
				context.runOnUiThread(new Runnable() {
					public void run() {
						if(!Launch.this.isCancelled() && (running || paused)){
							context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);  
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						}
					}
				});
				// GetAlbums runs synchronously here, so onPostExecute follows the end of the
				// fetch.
				GetAlbums("launch");
			}else{
				context.runOnUiThread(new Runnable() {
					public void run() {
						if(!Launch.this.isCancelled() && (running || paused)){
							// Showing the cache is done entirely on the UI thread and only while
							// the screen is active; otherwise onResume attaches the adapter
							// through stop_before.
							list.setAdapter(Albums_Schedule);
							if(refresh){ //Si l'actualisation est demandé
								((IPullToRefresh<ListView>) context.findViewById(R.id.albums_listview)).setRefreshing();
								refresh = false;
							}else{
								loading_more_albums = false;
							}
						}else{
							stop_before = true;
						}
					}
				});
			}
			// Launch counter kept in the default preferences. For example, a stored 19 becomes 20:
			// the tip is queued twice if album notifications are off, and 0 is stored.
			int count = preferences.getInt("show_albums_count", 0);
			// This local shadows the field and reads the preference file again.
			SharedPreferences preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Activity.MODE_MULTI_PROCESS);
			boolean albums = preferences_notifs.getBoolean("notifications_albums", true);
			count++;
			if(count == 20){
				if(!albums){
					for (int i = 0; i < 2; i++) {
						context.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, "ASTUCE : Vous pouvez activer les notifications pour les nouveaux albums photos dans les réglages de l'application.", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				count = 0;
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("show_albums_count", count);
			editor.commit();
			return null;
		}
    	   
        @Override
        protected void onPostExecute(Long result) {    	
        	if(!Launch.this.isCancelled() && (running || paused)){
				System.out.println("Launch End");
        		// The full-screen progress is hidden whatever path the launch took.
        		context.findViewById(R.id.Layout_Progress).setVisibility(View.GONE);
                if(item != null) functions.hideActionBarProgress(item);
                if(layout != null){
                	// The first ad request is made only after the list has loaded, and only if a
                	// banner exists and ads are still enabled.
                	if(adView != null && !preferences_notifs.getBoolean("remove_ads", false)){
                    	com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                		adView.loadAd(adRequest);
                	}
                }
        	}
        }
    }
    
    /**
     * Runs a full reload for the pull gesture and the refresh action, then ends the pull
     * animation.
     */
    private class Refresh extends AsyncTask<String, Integer, Long> {  	
    	protected Long doInBackground(String... args) {
			System.out.println("Refresh");
    		context.runOnUiThread(new Runnable() {
				public void run() {
					if(!Refresh.this.isCancelled() && (running || paused)){
						if(activity_menu != null) item = functions.showActionBarProgress(item, context, activity_menu);
					}
				}
			});
    		// Passing "refresh" makes GetAlbums count new albums and toast the result.
    		GetAlbums("refresh");
    		return null;
    	}
       	
        @Override
        protected void onPostExecute(Long result) {
        	if(!Refresh.this.isCancelled() && (running || paused)){  	
        		System.out.println("Refresh End");
        		((PullToRefreshBase<ListView>) context.findViewById(R.id.albums_listview)).onRefreshComplete();
        		if(item != null) functions.hideActionBarProgress(item);
        	}
        }
    }
    
    /**
     * Fetches the next page and appends its albums to listItem; the parsing matches GetAlbums.
     */
    private class GetMoreAlbums extends AsyncTask<ListView, Integer, Long> {  	
    	protected Long doInBackground(ListView... args) {
    		
    		try {
    			// Set first, so onScroll cannot start a second page request while this one runs.
    			loading_more_albums = true;
	    		context.runOnUiThread(new Runnable() {
					public void run() {
						if(!GetMoreAlbums.this.isCancelled() && (running || paused)){
							item = functions.showActionBarProgress(item, context, activity_menu);
						}
					}
				});
	    		// After a full reload page is 0, so page 1 is requested; each append advances page
	    		// by one.
	    		int page_link = page + 1;
				// Sets the process-wide http.agent system property to a desktop browser string
				// before the request.
				System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
				HttpClient httpclient = new DefaultHttpClient();
				httpget_more = new HttpGet("http://www.mhscfoot.com/galeries-photos?field_saison_tid=107&field_rencontre_assoc_target_id=&field_joueur_assoc_target_id=&tid=All&page="+page_link);
				CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();
	
				// Two cookies are scoped to the site host and path "/": a fixed PHPSESSID and the
				// language cookie hl=fr.
				BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER");
	            cookie.setDomain("www.mhscfoot.com");
                cookie.setPath("/");
	            cookieStore.addCookie(cookie);
				
				BasicClientCookie cookie1 = new BasicClientCookie("hl", "fr");
	            cookie1.setDomain("www.mhscfoot.com");
                cookie1.setPath("/");
	            cookieStore.addCookie(cookie1);
				
	            ((AbstractHttpClient) httpclient).setCookieStore(cookieStore);
	            
	            // Both the connect and the read timeouts are 30000 ms; hitting either surfaces as
	            // an IOException in the catch below.
	            HttpParams httpParameters = new BasicHttpParams();
	            int timeoutConnection = 30000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            int timeoutSocket = 30000;
	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	            httpget_more.setParams(httpParameters);
	            
				HttpResponse response = httpclient.execute(httpget_more);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
				String line = null;
				// A response arrived, so a later connection loss may show its crouton again.
				no_internet_connexion_show = false;
				// i is the current album slot. Each page has room for 20 albums, and x counts the
				// rows kept after duplicates are removed.
				int i = 0;
				int b = 0;
				int x = 0;
				boolean get_title = false;
				boolean get_date = false;
				boolean start = true;
				boolean error_server = false;
				String[] values = new String[20];
				String[] nbr_photos = new String[20];
				String[] dates = new String[20];
				String[] photos = new String[20];
				String[] id = new String[20];
				String[] links = new String[20];
				String[] display = new String[20];
				StringBuilder Builder = new StringBuilder();
	
			    // Lines are joined without newlines, then split at '>', so each piece holds at
			    // most one tag end; the '>' is added back on each piece.
			    while ((line = reader.readLine()) != null) {
			        Builder.append(line);
			    }
			    
				String[] separate = Builder.toString().split(">");
	
		        for(int a = 0 ;a < separate.length; a++){
		        	String Ligne = separate[a]+">";
		        	// A 500 error page stops the parse. Setting a to the array length ends the
		        	// loop, and error_server picks the "overloaded" message later.
		        	if(Ligne.indexOf("Erreur 500</title>") != -1){
		        		start = false;
		        		error_server = true;
		        		a = separate.length;
		        	}
		        	if(start){
		        		// The href value runs from after href=" to the last quote in the piece.
		        		// The id is TextToID applied to the href with "/galeries-photos/" removed.
		        		if(Ligne.indexOf("<a class=\"mhsc-galerie-photo-link\"") != -1){
		        			links[i] = Ligne.substring(Ligne.indexOf("href=\"") + 6, Ligne.lastIndexOf("\""));
		        			id[i] = functions.TextToID(links[i].replaceAll("/galeries-photos/", ""));
		        		}
		        		if(Ligne.indexOf("<img typeof=\"foaf:Image\" src=\"http://www.mhscfoot.com/sites/default/files/styles/125x84/public/galerie-photos/") != -1){
		        			System.out.println(Ligne);
		        			// The thumbnail URL runs from after src=" to the quote before width.
		        			photos[i] = Ligne.substring(Ligne.indexOf("src=\"") + 5, Ligne.lastIndexOf("\" width"));
		        		}
		        		if(Ligne.indexOf("<span class=\"mhsc-galerie-photos-infos\">") != -1){
		        			get_date = true;
		        		}else if(get_date){
		        			if(Ligne.indexOf("</span>") != -1){
		        				dates[i] = Ligne.replaceAll("</span>", "").split("-")[0];
		            			get_date = false;
		            			nbr_photos[i] = Ligne.replaceAll("</span>", "").split("-")[1];
		        			}
		        		}
		        		if(Ligne.indexOf("<span class=\"field-content\">") != -1){
		        			get_title = true;
		        		}else if(get_title){
		        			values[i] = String.valueOf(Html.fromHtml((Ligne.replaceAll("</span>", ""))));
		        			get_title = false;
		        			i++;
		        		}
		        	}
		     	}
	    
	        	final boolean check_error_server = error_server;
	        	if(is != null) is.close();
	        	
	        	// ValidNews judges the parsed arrays. On failure, their lengths are printed and an
	        	// error is reported instead of rows being added.
	        	if(!functions.ValidNews(values, nbr_photos, dates, photos, id, links)){
	        		System.out.println(functions.length(values));
	        		System.out.println(functions.length(nbr_photos));
	        		System.out.println(functions.length(dates));
	        		System.out.println(functions.length(photos));
	        		System.out.println(functions.length(id));
	        		System.out.println(functions.length(links));
	        		
					context.runOnUiThread(new Runnable() {
						public void run() {
			    			// Message choice: a server error shows the overloaded crouton.
			    			// Otherwise, with no active network, the not-connected crouton appears
			    			// once; with a network, functions.Error is called. The last two happen
			    			// only while running.
			    			if(check_error_server){
			    				functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés.");
			        		}else{
				   				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				   				NetworkInfo Network = manager.getActiveNetworkInfo();
						        if(running){
			   			    		if ((Network == null || !Network.isConnected())){
			 						    if(!no_internet_connexion_show){
									        functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
						 				    no_internet_connexion_show = true;
							    		}
					    			}else{
					    				functions.Error("albums photos", context);
					    			}
			   			    	}
			    			}
					    	// The footer is removed and the flag cleared, so a later scroll can
					    	// retry the same page.
					    	if(list.getFooterViewsCount() > 0) list.removeFooterView(footer);
				    		loading_more_albums = false;
						}
					});
					System.out.println("Load more albums = false");
	        		return null;
	        	}

				// New albums are gathered in listItem2 and appended on the UI thread to listItem, the
				// list the adapter wraps; notifyDataSetChanged then shows them.
				final ArrayList<HashMap<String, String>> listItem2 = new ArrayList<HashMap<String, String>>();

	        	// Iterates up to functions.length(values) and skips slots without a title.
	        	for (b = 0; b < functions.length(values); b++) {
	    		    HashMap<String, String> map = new HashMap<String, String>();
	    		    if(values[b] != null){
		    			map.put("titre", String.valueOf(Html.fromHtml((values[b]))));
			    		map.put("photos", String.valueOf(Html.fromHtml(nbr_photos[b])));
			    		map.put("date", String.valueOf(Html.fromHtml(dates[b])));
			    		map.put("link", String.valueOf(Html.fromHtml(links[b])));
			    		map.put("id", String.valueOf(Html.fromHtml(id[b])));
	    		    	
			    		// The text cache is written once per id, as title, count, date and link
			    		// joined by "#SEPARATOR#"; an existing file is left unchanged. GetAlbums
			    		// counts these files to find new albums.
			    		if(!new File(path+"/cache/albums/title/"+id[b]+".txt").exists()){
							File title_album = new File(path+"/cache/albums/title/"+id[b]+".txt");
							title_album.createNewFile();
							FileOutputStream fos = new FileOutputStream(title_album);
							fos.write((values[b]+"#SEPARATOR#"+nbr_photos[b]+"#SEPARATOR#"+dates[b]+"#SEPARATOR#"+links[b]).getBytes());
							fos.close();
						}
						// "img" becomes the cached jpg path when one exists, or the logo resource
						// id when no thumbnail was found (null or "null"). Otherwise it is
						// whatever loadImageFromWebOperations returns for the download into the
						// cache path. SimpleAdapter treats a numeric string as a resource id and
						// anything else as a URI.
						if(new File(path+"/cache/albums/images/"+id[b]+".jpg").exists() || photos[b] == null || photos[b].equals("null")){
							if(photos[b] != null && !photos[b].equals("null")){
			    				if(new File(path+"/cache/albums/images/"+id[b]+".jpg").exists()){
			    					map.put("img", String.valueOf(new File(path+"/cache/albums/images/"+id[b]+".jpg").getAbsolutePath()));
			    				}else{
				    				map.put("img", String.valueOf(R.drawable.logo_list));
			    				}
							}else{
			    				map.put("img", String.valueOf(R.drawable.logo_list));
							}
						}else{
				    		map.put("img", String.valueOf(functions.loadImageFromWebOperations(photos[b], path+"/cache/albums/images/"+id[b]+".jpg")));
						}
			    		
		    		    boolean add = true;
		    		    // Ids are compared as integers against those kept earlier on this page, so
		    		    // a repeated id is dropped; ids already in listItem are not checked.
		    		    for (int z = 0; z < display.length; z++) {
		    		    	if(display[z] != null){	
					    		if(Integer.parseInt(display[z]) == Integer.parseInt(id[b])){
					    			add = false;
					    		}
		    		    	}
				    	}
				    	if(add){	
				    		listItem2.add(map);
				    		display[x] = id[b];
				    		x++;
				    	}
	    		    }
		    	}
	        	// Fewer than 10 albums on a page marks the end. For example, 7 albums set
	        	// albums_limit, show the "all albums shown" crouton, and onPostExecute removes the
	        	// footer.
	        	if(functions.length(values) < 10){
					albums_limit = true;
	    			context.runOnUiThread(new Runnable() {
	    				public void run() {
	    					if(running || paused)	functions.ShowCrouton(context, "Tous les albums sont affichés.");
	    				}
	    			});
	    		}
	    		     	
	    		System.out.println("Run On Ui Thread");
		    	context.runOnUiThread(new Runnable() {
					public void run() {		
							// page advances and the albums are appended even if the task was
							// cancelled or the screen stopped, so the next request asks for the
							// following page.
							page++;
							listItem.addAll(listItem2);
						// When the screen is inactive, the footer is still removed and the flag
						// cleared, so paging can resume after onResume.
						if(!GetMoreAlbums.this.isCancelled() && (running || paused)){
							Albums_Schedule.notifyDataSetChanged();
							loading_more_albums = false;
						}else{
					    	if(list.getFooterViewsCount() > 0) list.removeFooterView(footer);
				    		loading_more_albums = false;
						}
					}
				});
			} catch (UnsupportedEncodingException e) {	//Pas de connexion
				loading_more_albums = false;
				context.runOnUiThread(new Runnable() {
					public void run() {
						if(running || paused){
					    	if(list.getFooterViewsCount() > 0) list.removeFooterView(footer);
					    }
					}
				});
				e.printStackTrace();
			} catch (IOException e) {	//Pas de connexion
				loading_more_albums = false;
				context.runOnUiThread(new Runnable() {
					public void run() {
						if(running || paused){
					    	if(list.getFooterViewsCount() > 0) list.removeFooterView(footer);
							if(!no_internet_connexion_show){
						        functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
							    no_internet_connexion_show = true;
							}
					    }
					}
				});
				e.printStackTrace();
			}
			System.out.println("Load more albums = false");
			return null;
    	}
    
        @Override
        protected void onPostExecute(Long result) {
        	// Ends any pull animation and, on the last page, removes the footer from the wrapped
        	// list.
        	if(!GetMoreAlbums.this.isCancelled() && (running || paused)){
	        	PullToRefreshBase<ListView> view = (PullToRefreshBase<ListView>) context.findViewById(R.id.albums_listview);
	        	view.onRefreshComplete();
	        	if(albums_limit){
	            	if(view.getRefreshableView().getFooterViewsCount() > 0) view.getRefreshableView().removeFooterView(footer);
		        }
	        	if(item != null) functions.hideActionBarProgress(item);
	        }
            System.out.println("Load more albums = end");
        }
    }
    
    /**
     * Binds album rows through SimpleAdapter and marks which albums have a content cache file.
     */
    public class ClearListAlbums extends SimpleAdapter{
        
        public ClearListAlbums(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds every column first, so id_album already holds this row's id
            // when it is read back.
            View view =  super.getView(position, convertView, parent);
            TextView id_album = ((TextView) view.findViewById(R.id.id_album));
			String id = (String) id_album.getText();
            TextView title = ((TextView) view.findViewById(R.id.titre));
			// Titles are normal when path/cache/albums/content/<id>.txt exists and bold when it
			// does not.
			if(new File(path+"/cache/albums/content/"+id+".txt").exists()){
				title.setTypeface(null, Typeface.NORMAL); //Normal
        	}else{
				title.setTypeface(null, Typeface.BOLD); //Bold
			}
            return view;
        }
    }

    /**
     * Fetches and parses the first page, replaces listItem, the adapter and the cached
     * "List_Albums", and resets paging. It runs on the caller's background thread: Launch or
     * Refresh.
     */
    public void GetAlbums(final String params) {
    	System.out.println("Get Albums");
    	try {
	        // A previous last page removed the footer, so a full reload, which clears albums_limit,
	        // puts it back on the UI thread.
	        if(albums_limit){
				final ListView List = ((IPullToRefresh<ListView>) context.findViewById(R.id.albums_listview)).getRefreshableView();
				context.runOnUiThread(new Runnable() {
					public void run() {
						List.addFooterView(footer, null, false);
					}
				});
	        }	
    		// A reload counts as a running fetch for onScroll and clears the last-page and
    		// refresh-done flags before the request.
    		loading_more_albums = true;
    		albums_limit = false;
    		albums_refresh = false;
			System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
			HttpClient httpclient = new DefaultHttpClient();
			httpget = new HttpGet("http://www.mhscfoot.com/galeries-photos");
			CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();

			BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER");
            cookie.setDomain("www.mhscfoot.com");
            cookie.setPath("/");
            cookieStore.addCookie(cookie);
			
			BasicClientCookie cookie1 = new BasicClientCookie("hl", "fr");
            cookie1.setDomain("www.mhscfoot.com");
            cookie1.setPath("/");
            cookieStore.addCookie(cookie1);
			
            ((AbstractHttpClient) httpclient).setCookieStore(cookieStore);

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpget.setParams(httpParameters);
            
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
			String line = null;
			no_internet_connexion_show = false;
			int i = 0;
			int b = 0;
			int x = 0;
			int start_length = 0;
			boolean get_title = false;
			boolean get_date = false;
			boolean start = true;
			boolean error_serveur = false;
			String[] values = new String[20];
			String[] nbr_photos = new String[20];
			String[] dates = new String[20];
			String[] photos = new String[20];
			String[] id = new String[20];
			String[] links = new String[20];
			String[] display = new String[20];
			StringBuilder Builder = new StringBuilder();

			// For a refresh, the title cache files are counted before parsing. New albums add
			// files, so the count difference after the reload gives the number of new albums.
			if(params.toString().equals("refresh") && (running || paused)){
				start_length = functions.listFiles(path+"/cache/albums/title").length;
			}

		    while ((line = reader.readLine()) != null) {
		        Builder.append(line);
		    }

			String[] separate = Builder.toString().split(">");

		    for(int a = 0;a < separate.length; a++){
		        String Ligne = separate[a]+">";
		       	// A 500 error page ends parsing and selects the "servers overloaded" message.
		       	if(Ligne.indexOf("Erreur 500</title>") != -1){
			    	start = false;
			    	error_serveur = true;
		        	a = separate.length;
		        }
		        if(start){
		        	// The parse mirrors GetMoreAlbums: the link and id, thumbnail and infos of an
		        	// album fill slot i, and its title advances i.
		        	if(Ligne.indexOf("<a class=\"mhsc-galerie-photo-link\"") != -1){
		        		links[i] = Ligne.substring(Ligne.indexOf("href=\"") + 6, Ligne.lastIndexOf("\""));
		        		id[i] = functions.TextToID(links[i].replaceAll("/galeries-photos/", ""));
		        	}
		        	if(Ligne.indexOf("<img typeof=\"foaf:Image\" src=\"http://www.mhscfoot.com/sites/default/files/styles/125x84/public/galerie-photos/") != -1){
		        		System.out.println(Ligne);
		        		photos[i] = Ligne.substring(Ligne.indexOf("src=\"") + 5, Ligne.lastIndexOf("\" width"));
		        	}
		        	if(Ligne.indexOf("<span class=\"mhsc-galerie-photos-infos\">") != -1){
		        		get_date = true;
		        	}else if(get_date){
		        		if(Ligne.indexOf("</span>") != -1){
		        			dates[i] = Ligne.replaceAll("</span>", "").split("-")[0];
		        			get_date = false;
		        			nbr_photos[i] = Ligne.replaceAll("</span>", "").split("-")[1];
		        		}
		        	}
		        	if(Ligne.indexOf("<span class=\"field-content\">") != -1){
		        		get_title = true;
		        	}else if(get_title){
		        		values[i] = String.valueOf(Html.fromHtml((Ligne.replaceAll("</span>", ""))));
		        		get_title = false;
		        		i++;
		        	}
		        }
		    }

		    if(is != null) is.close();
		    final boolean check_error_serveur = error_serveur;
	
			if(!functions.ValidNews(values, nbr_photos, dates, photos, id, links)){
				System.out.println(functions.length(values));
				System.out.println(functions.length(nbr_photos));
				System.out.println(functions.length(dates));
				System.out.println(functions.length(photos));
				System.out.println(functions.length(id));
				System.out.println(functions.length(links));
				
				context.runOnUiThread(new Runnable() {
					public void run() {
						// With no adapter yet, errors replace the list with the full-screen panel,
						// and a server error also changes its text. Once a list is shown, a
						// crouton is used instead.
						if(check_error_serveur){
							if(Albums_Schedule == null){
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
						   		context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
						   		((TextView) context.findViewById(R.id.text2)).setText("Les serveurs sont surchargés");
						   		context.findViewById(R.id.albums_listview).setVisibility(View.INVISIBLE);
							}else{
								functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés.");
							}
						}else{
							ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo Network = manager.getActiveNetworkInfo();
							if(running){
		  						if ((Network == null || !Network.isConnected())){
	  								if(Albums_Schedule == null){
	  									context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
	  						   			context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
	  						   			context.findViewById(R.id.albums_listview).setVisibility(View.INVISIBLE);
	  								}else{
		  	    				        functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
	  									no_internet_connexion_show = true;
	  								}
  								}else{
				    					functions.Error("albums photos", context);
			    				}
			    			}
						}
				    	// The footer is removed and the flag cleared, so the screen does not stay
				    	// in a loading state after a failure.
				    	if(list.getFooterViewsCount() > 0) list.removeFooterView(footer);
			    		loading_more_albums = false;
					}
				});
				return;
			}
			
	
			// A fresh list that replaces listItem (GetMoreAlbums appends to it), so a refresh drops
			// pages loaded earlier.
			final ArrayList<HashMap<String, String>> listItem2 = new ArrayList<HashMap<String, String>>();
	
	        // Scans all 20 slots; only those with a title become rows.
	        for (b = 0; b < values.length; b++) {
	    		HashMap<String, String> map = new HashMap<String, String>();
	    		if(values[b] != null){
		    		map.put("titre", String.valueOf(Html.fromHtml((values[b]))));
		    		map.put("photos", String.valueOf(Html.fromHtml(nbr_photos[b])));
		    		map.put("date", String.valueOf(Html.fromHtml(dates[b])));
		    	    map.put("link", String.valueOf(Html.fromHtml(links[b])));
			    	map.put("id", String.valueOf(Html.fromHtml(id[b])));
			    	
					// The text cache is written once per id, as title, count, date and link joined
					// by "#SEPARATOR#". These files are what the refresh counts compare.
					if(!new File(path+"/cache/albums/title/"+id[b]+".txt").exists()){
						File title_album = new File(path+"/cache/albums/title/"+id[b]+".txt");
						title_album.createNewFile();
						FileOutputStream fos = new FileOutputStream(title_album);
						fos.write((values[b]+"#SEPARATOR#"+nbr_photos[b]+"#SEPARATOR#"+dates[b]+"#SEPARATOR#"+links[b]).getBytes());
						fos.close();
					}
					// The cached jpg path, the logo resource id when no thumbnail is known, or the
					// result of downloading the thumbnail into the cache.
					if(new File(path+"/cache/albums/images/"+id[b]+".jpg").exists() || photos[b] == null || photos[b].equals("null")){
						if(photos[b] != null && !photos[b].equals("null")){
							if(new File(path+"/cache/albums/images/"+id[b]+".jpg").exists()){
								map.put("img", String.valueOf(new File(path+"/cache/albums/images/"+id[b]+".jpg").getAbsolutePath()));
							}else{
			    				map.put("img", String.valueOf(R.drawable.logo_list));
							}
						}else{
			    			map.put("img", String.valueOf(R.drawable.logo_list));
						}
					}else{
			    		map.put("img", String.valueOf(functions.loadImageFromWebOperations(photos[b], path+"/cache/albums/images/"+id[b]+".jpg")));	
					}
			    	
		    		// Ids are compared as integers, so a second entry with the same id on the page
		    		// is dropped.
		    		boolean add = true;
		    		for (int z = 0; z < display.length; z++) {
		    			if(display[z] != null){	
							if(Integer.parseInt(display[z]) == Integer.parseInt(id[b])) add = false;
			    		}
		    		}
		    		if(add){
		    			listItem2.add(map);
		    			display[x] = id[b];
		    			x++;
		    		}
			    }
			}
			final int first_length = start_length;
	    	context.runOnUiThread(new Runnable() {
				public void run() {
					// page returns to 0, so the next scroll requests page 1 again.
					page = 0;
					listItem = listItem2;
		    		Albums_Schedule = new ClearListAlbums(context.getBaseContext(), listItem, R.drawable.listview_item_albums, new String[]{ "img", "titre", "photos", "date", "link", "id" },
		    	            new int[]{ R.id.img, R.id.titre, R.id.photos, R.id.date, R.id.link, R.id.id_album });
				    // The new list is saved as "List_Albums", which Launch restores on the next
				    // start. This happens even when the screen is inactive.
				    SharedPreferences.Editor editor = preferences_notifs.edit();
				    try {
						editor.putString("List_Albums", functions.serialize(listItem));
					} catch (IOException e) {
						e.printStackTrace();
					}
					editor.commit();
					if(running || paused){  	
						ListView List = ((IPullToRefresh<ListView>) context.findViewById(R.id.albums_listview)).getRefreshableView();
						System.out.println("ALBUMS FINALLY REFRESHED");
					   	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
					   	context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
					   	context.findViewById(R.id.albums_listview).setVisibility(View.VISIBLE);
					   	List.setAdapter(Albums_Schedule);
						loading_more_albums = false;
						// Tells onResume only to end the refresh animation.
						albums_refresh = true;
				
						// No toast is shown when the title cache was empty before the refresh. For
						// example, 40 files before and 43 after show "3 nouveaux albums"; an equal
						// count shows the "no new albums" message.
						if(params.toString().equals("refresh") && first_length != 0){
							int end_length = functions.listFiles(path+"/cache/albums/title").length;
							int difference = end_length - first_length;
							if(difference > 1){
								Toast Display = Toast.makeText(context, "Il y a " + difference + " nouveaux albums", Toast.LENGTH_LONG);
								Display.show();
							}else if(difference == 1){
								Toast Display = Toast.makeText(context, "Il y a 1 nouvel albums", Toast.LENGTH_LONG);
								Display.show();
							}else{
								Toast Display = Toast.makeText(context, "Il n'y a pas de nouveaux albums", Toast.LENGTH_LONG);
								Display.show();
							}
						}
					}else{
						// Stopped, e.g. an album was opened: onResume attaches the new adapter.
						stop_before = true;
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			// The flag is cleared on this background thread, so scroll paging can start again at
			// once.
			loading_more_albums = false;
			context.runOnUiThread(new Runnable() {
				public void run() {	
					if(running || paused){
						ListView list = ((IPullToRefresh<ListView>) context.findViewById(R.id.albums_listview)).getRefreshableView();;
					    if(list.getFooterViewsCount() > 0) list.removeFooterView(footer);
					  	// Before any list exists, the failure shows the full-screen no-connection
					  	// panel, which can be tapped to retry; afterwards a crouton appears and
					  	// the existing list stays.
					  	if(Albums_Schedule == null){
						   	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
					  		context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
					  		context.findViewById(R.id.albums_listview).setVisibility(View.INVISIBLE);
					   	}else{
      			   			functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
					    	no_internet_connexion_show = true;
					   
						}
					}
				}
			});
			e.printStackTrace();
		} catch (IOException e) {
			// Covers timeouts, lost connections and requests aborted in onDestroy; the UI reaction
			// matches the encoding case above.
			loading_more_albums = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused){	
						ListView list = ((IPullToRefresh<ListView>) context.findViewById(R.id.albums_listview)).getRefreshableView();;
				   		if(list.getFooterViewsCount() > 0) list.removeFooterView(footer);
					  	if(Albums_Schedule == null){
						   	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
					  		context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
					  		context.findViewById(R.id.albums_listview).setVisibility(View.INVISIBLE);
					   	}else{
				    		functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
					    	no_internet_connexion_show = true;
					   
						}
					}
				}
			});
			e.printStackTrace();
		}
    }
}
