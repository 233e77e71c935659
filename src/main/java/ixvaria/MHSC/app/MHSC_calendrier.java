/*
 * Shows a football match calendar in a pull-to-refresh list, with an optional ad banner under it.
 * On start, the Launch task restores the last list saved in shared preferences, or fetches a new
 * one. Pull-to-refresh and the refresh menu item run the Refresh task instead. Both tasks call
 * GetCalendrier on a worker thread, which downloads the JSON feed, builds one string map per
 * match, saves the list, and installs the adapter on the UI thread. The running, paused,
 * stop_before and calendrier_load flags let results that arrive while the fragment is stopped be
 * shown later by onResume.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.BufferedReader;
import java.io.File;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MHSC_calendrier extends Fragment {

	private ListView list;
	private SharedPreferences preferences;
	private SharedPreferences preferences_notifs;
	private HttpGet httpget;
	private MHSC_fonctions functions;
	/**
	 * True from onActivityCreated until onStop or onDestroy. Async callbacks touch views only
	 * while running or paused is true.
	 */
	private boolean running;
	private String path;
	/**
	 * Set when the "refresh" argument asks for a network refresh after the cached list is shown.
	 * Cleared once setRefreshing has been called.
	 */
	private boolean refresh;
	private boolean paused;
	/**
	 * Set by the row click listener just before openContextMenu. onCreateContextMenu uses it to
	 * tell a tap from a long press.
	 */
	private boolean click;
	/**
	 * Action bar progress item returned by functions.showActionBarProgress, and later passed back
	 * to hide it.
	 */
	private MenuItem item;
	private Menu activity_menu;
	/**
	 * True while GetCalendrier is fetching. onCreateOptionsMenu reads it to show progress again
	 * when the menu is built after a load has started.
	 */
	private boolean loading_calendrier;
	private ClearListCalendrier Calendrier_Schedule;
	private AdView adView;
	private Activity context;
	/**
	 * True once an ad has loaded. onConfigurationChanged rebuilds the banner only in that case.
	 */
	private boolean shown;
	/**
	 * The last context menu that was inflated. The click listener reads it to hide entries whose
	 * link is missing.
	 */
	private ContextMenu context_menu;
	private LinearLayout layout;
	private Refresh RefreshTask;
	private Launch LaunchTask;
	/**
	 * Set when a finished load could not be shown because the fragment was stopped. onResume then
	 * attaches the adapter.
	 */
	private boolean stop_before;
	/**
	 * Set when GetCalendrier has displayed a fresh list. onResume then only needs to end the pull
	 * indicator.
	 */
	private boolean calendrier_load;
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.calendrier, container, false);

	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
		// The banner is rebuilt for the new configuration. The layout stays hidden until the new
		// ad calls onAdLoaded.
		if (shown) {
			layout.setVisibility(View.GONE);
			adView.destroy();
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout.removeAllViews();
			layout.addView(adView);
			
			adView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
					shown = true;
				}
				@Override
				public void onAdFailedToLoad(int error) {
					  if(layout != null)
						  context.runOnUiThread(new Runnable() {public void run() {layout.setVisibility(View.GONE);}});
					  System.out.println("Ad Error = "+error);
				 }
		     });
			
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so that tasks started before or after this call can put the progress
		// item into it.
		activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.calendrier, menu);
		System.out.println("Inflate");
		if (loading_calendrier)
			item = functions.showActionBarProgress(item, context, activity_menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.action_refresh:
	    		// Starting the refresh indicator from code fires the OnRefreshListener. A menu tap
	    		// therefore starts the same Refresh task as a pull gesture.
	    		PullToRefreshBase<ListView> list_view =  (PullToRefreshBase<ListView>) context.findViewById(R.id.calendrier_listview);
				list_view.setRefreshing();
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	// Click listener permettant de déclencher l'AsynqTask
	@SuppressLint("InlinedApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		functions = new MHSC_fonctions();
		// Views are looked up through the activity, so this setup needs the activity layout to
		// already contain the calendar views.
		running = true;
		refresh = false;
		paused = false;
		loading_calendrier = false;
		click = false;
		shown = false;
		stop_before = false;
		calendrier_load = false;
		context = getActivity();
		setHasOptionsMenu(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The pull-to-refresh wrapper holds the real ListView. Row clicks and the context menu are
		// attached to that inner list.
		list = ((PullToRefreshListView) context.findViewById(R.id.calendrier_listview)).getRefreshableView();
		PullToRefreshListView pullToRefreshView = (PullToRefreshListView) context.findViewById(R.id.calendrier_listview);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		       RefreshTask = (Refresh) new Refresh().execute();
		    }
		});
		// Root of the app's private data directory. The logo cache lives under it, in
		// cache/calendrier/logos.
		try{ path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir; } catch (PackageManager.NameNotFoundException e1) { e1.printStackTrace(); }
		// A long press also creates a context menu, but onCreateContextMenu clears it unless click
		// was set.
		registerForContextMenu(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		    @Override 
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		    {
		    	HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(position);
		    	System.out.println("Click");
		    	// Missing links are stored as the literal string "null". GetCalendrier always
		    	// stores "null" for photos and cr, so in practice the video URL alone decides
		    	// whether a tap opens the menu.
		    	if(!map.get("photos").equals("null") || !map.get("video").equals("null") || !map.get("cr").equals("null"))
		    	{
		    		// click must be set before openContextMenu, and context_menu is read right
		    		// after it. This relies on onCreateContextMenu having already run by then.
		    		click = true;
		    		context.openContextMenu(v);
		    		if(map.get("photos").equals("null")) context_menu.findItem(R.id.photos).setVisible(false);
		    		if(map.get("video").equals("null")) context_menu.findItem(R.id.video).setVisible(false);
		    		if(map.get("cr").equals("null")) context_menu.findItem(R.id.cr).setVisible(false);
		    	}
		    } });
		final RelativeLayout No_Connexion_Layout = (RelativeLayout) context.findViewById(R.id.No_Connexion);
		// Tapping the no-connection panel retries the whole launch path: cached list first, then
		// the network.
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	System.out.println("Click");
		    	LaunchTask = (Launch) new Launch().execute();
		    }
			});
		LaunchTask = (Launch) new Launch().execute();
		// Separate preferences file that holds the remove_ads flag and the ad display counter.
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, context.MODE_MULTI_PROCESS);
		// When ads are removed, adView and layout stay null. Later code checks both before using
		// them.
		if(!preferences_notifs.getBoolean("remove_ads", false)){
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout = (LinearLayout) context.findViewById(R.id.adLayout);
			layout.addView(adView);
			// No ad is requested here. Launch.onPostExecute calls loadAd only once the counter
			// reaches 3.
			adView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
					shown = true;
					SharedPreferences.Editor editor = preferences_notifs.edit();
					// A successful ad load resets the counter, so the next loadAd comes after two
					// more launches.
					editor.putInt("cal_show_ads_count", 1);
					editor.commit();
				}
				@Override
				public void onAdFailedToLoad(int error) {
					  if(layout != null)
						  context.runOnUiThread(new Runnable() {public void run() {layout.setVisibility(View.GONE);}});
					  System.out.println("Ad Error = "+error);
				 }
		     });
		}
	}

	/**
	 * SimpleAdapter binds the map strings to the row views as plain text. The score string carries
	 * font markup, so getView renders it again as HTML to show the colour.
	 */
	public class ClearListCalendrier extends SimpleAdapter {

		public ClearListCalendrier(Context context,
				List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textview = (TextView) view.findViewById(R.id.score);
			// The cast to String holds because SimpleAdapter sets the raw string as the text.
			// Parsing that string turns the font tags into coloured spans.
			textview.setText(Html.fromHtml((String) textview.getText()));
		    return view;
		}

	}
	
	
    /******************************************************************************************************************
    **********************************************     AsynqTask     *************************************************
    ******************************************************************************************************************/

	private class Launch extends AsyncTask<String, Integer, Long> {

		/**
		 * Runs on a worker thread. It restores the saved list and either shows it or falls back to
		 * a synchronous GetCalendrier call on this same thread.
		 */
		@Override
		protected Long doInBackground(String... arg0) {
			System.out.println("Context == "+context);
			// Menu and view changes must happen on the UI thread, so they are posted. The
			// isCancelled and lifecycle checks skip them once the fragment is gone.
			context.runOnUiThread(new Runnable() { public void run() { if(!isCancelled() && (running || paused) && activity_menu != null)	item = functions.showActionBarProgress(item, context, activity_menu);}});
			ArrayList<HashMap<String, String>> List = null;
			// Get list from Preferences
			try {
				if (preferences != null) {
					// A serialized empty list is the default value, so deserialize always receives
					// a string even when nothing has been saved yet.
					ArrayList<HashMap<String, String>> empty_list = new ArrayList<HashMap<String, String>>();
					if (empty_list != null) {
						String Object;
						Object = functions.serialize(empty_list);
						if (Object != null) {
							String calendrier_prefs = preferences.getString("List_Calendrier", Object);
							if (calendrier_prefs != null)
								List = (ArrayList<HashMap<String, String>>) functions.deserialize(calendrier_prefs);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bundle extras = getArguments();
			// The cache is used only when it holds more than two matches. A saved list of 0, 1 or
			// 2 entries falls through to a network fetch.
			if(List != null && List.size() > 2)
			{
				Calendrier_Schedule = new ClearListCalendrier(
					context.getBaseContext(), 
					List, 
					R.drawable.listview_item_calendrier,
					new String[] { "domicile", "exterieur", "score", "date", "heure",
							"ligue", "video", "photos", "cr", "img_ext", "img_dom" }, 
					new int[] { R.id.domicile, R.id.exterieur, R.id.score, R.id.date, R.id.heure,
							R.id.ligue, R.id.video, R.id.photos, R.id.cr, R.id.img_ext, R.id.img_dom });
		    	// The argument is removed once it is read, so a later Launch on the same fragment
		    	// does not start a refresh again.
		    	if(extras != null && extras.getString("refresh") != null && extras.getString("refresh").equals("true")){
		    		extras.remove("refresh");
		    		refresh = true;
		    	}
			}
			// Still null when there is no usable cache and no earlier adapter. The spinner is
			// shown and the fetch runs right here.
			if (Calendrier_Schedule == null){
				context.runOnUiThread(new Runnable() { public void run() { if(!isCancelled() && (running || paused)){ context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);}}});
				GetCalendrier();
			}
			else
			{
				// If the fragment has stopped, stop_before is set instead, and onResume attaches
				// the adapter later. If a refresh was requested, setRefreshing starts the Refresh
				// task through the listener.
				context.runOnUiThread(new Runnable() { public void run() { if(!isCancelled() && (running || paused)){
				   list.setAdapter(Calendrier_Schedule);
				   if(refresh){
					   ((PullToRefreshListView) context.findViewById(R.id.calendrier_listview)).setRefreshing();
					   refresh = false;
				   }
				   else loading_calendrier=false;
				   // The selection is posted so it applies after the list has processed the new
				   // adapter. The position is the one GetCalendrier saved last.
				   list.post(new Runnable() { public void run() { list.setSelection((int) preferences.getLong("Calendrier_Position", 0)); } } ); 
				}
				else stop_before = true;}});

			}
			return null;
		}

		/**
		 * Counts launches between ad requests. Example: the stored value starts at 1 (the
		 * default), the first launch writes 2 and the second writes 3. The third launch reads 3
		 * and calls loadAd, and onAdLoaded resets the value to 1. Any stored value above 3 is
		 * clamped to 3.
		 */
		protected void onPostExecute(Long result) {
			
			// After onStop or cancellation the views may be gone, so nothing is touched.
			if (isCancelled() || (!running && !paused)) return;
			context.findViewById(R.id.Layout_Progress).setVisibility(View.GONE);
			if(item != null) functions.hideActionBarProgress(item);
			
			if(layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads", false)){
				int count = preferences_notifs.getInt("cal_show_ads_count", 1);
				if(count > 3) count = 3;
				if(count == 3){
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}
				else{
					count = count + 1;
					SharedPreferences.Editor editor = preferences_notifs.edit();
					editor.putInt("cal_show_ads_count", count);
					editor.commit();
				}
			}
		}

	}

	/**
	 * Fetches the calendar again for pull-to-refresh. Unlike Launch, it never reads the cache.
	 */
	private class Refresh extends AsyncTask<String, Integer, Long> {
		
		@Override
		protected Long doInBackground(String... arg0) {
			System.out.println("Refresh");
			context.runOnUiThread(new Runnable() { public void run() { if(!isCancelled() && (running || paused) && activity_menu != null)	item = functions.showActionBarProgress(item, context, activity_menu);}});
			GetCalendrier();
			return null;
		}

		protected void onPostExecute(Long result) {
			
			// Ends the pull indicator only while the fragment is still active. onResume also ends
			// it when calendrier_load is set.
			if (isCancelled() || (!running && !paused)) return;
			System.out.println("Refresh End");
			((PullToRefreshBase<ListView>) context.findViewById(R.id.calendrier_listview)).onRefreshComplete();
			if(item != null) functions.hideActionBarProgress(item);
		}

	}

	/**
	 * Passes the last path segment of the row's video URL as the video id. For example, "a/b/XYZ"
	 * gives "XYZ". A URL with no slash is passed whole, because lastIndexOf returns -1 and the
	 * substring starts at 0.
	 */
	public void GoToVideo(int position)
	{
		System.out.println(position);
		HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(position);
		String video_link = map.get("video");
		String subString = video_link.substring(video_link.lastIndexOf("/") + 1, video_link.length());
	    functions.LaunchVideoYouTube(subString, context, "calendrier");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	        // Only the video entry has an action. Photos and cr fall through to the default
	        // handling.
	        case R.id.video:
	        	GoToVideo(info.position);
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = context.getMenuInflater();
	    // A long press arrives with click false, so the inflated menu is cleared and closed. click
	    // is reset after every creation, so each tap must set it again.
	    inflater.inflate(R.drawable.context_menu_calendrier, menu);
	    context_menu = menu;
	    if(!click){
	    	menu.clear();
	    	menu.close();
	    }
	    click = false;
	    System.out.println("Menu created");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(adView != null) adView.resume();
		
		// Applies results that arrived while the fragment was stopped. calendrier_load means a
		// fresh list is already shown. stop_before means a list finished loading but was not
		// attached yet.
		context.runOnUiThread(new Runnable() {
			public void run() {
				if(calendrier_load)
					((PullToRefreshBase<ListView>) context.findViewById(R.id.calendrier_listview)).onRefreshComplete();
				else
					if(!running && stop_before)
					{
						View List = context.findViewById(R.id.calendrier_listview);
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				        context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
				        List.setVisibility(View.VISIBLE);
				        ((PullToRefreshBase<ListView>) List).getRefreshableView().setAdapter(Calendrier_Schedule);
				        ((PullToRefreshBase<ListView>) List).onRefreshComplete();
				        loading_calendrier = false;
				    	stop_before = false;
					}
				if (item !=null) functions.hideActionBarProgress(item);
				// running is set only after the pending-result check, because that check needs to
				// see the stopped state.
				running = true;
				paused = false;
				System.out.println("On Resume Calendrier");
			}
		});
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		// Sets the screen name for the tracked app view that is sent next.
		v3EasyTracker.set("&cd", "Calendrier");
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onPause() {
		if(adView != null) adView.pause();
		super.onPause();
		// running stays true while paused, so results that arrive between onPause and onStop still
		// update the views.
		paused = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Once running is false, a finished load sets stop_before instead of touching the views.
		running = false;
		paused = false;
	}

	@Override
	public void onDestroy() {
		Crouton.cancelAllCroutons();
		// Aborting the request makes a GetCalendrier call that is still running throw. The tasks
		// are then cancelled with interruption.
		if (httpget != null && !httpget.isAborted()) { httpget.abort(); }
		if (LaunchTask != null) LaunchTask.cancel(true);
		if (RefreshTask != null) RefreshTask.cancel(true);
		running = false;
		paused = false;
		if(adView != null) adView.destroy();
		super.onDestroy();
	}
	
	/******************************************************************************************************************
    **********************************************     AsynqTask     *************************************************
    ******************************************************************************************************************/

	
	private File logoFile(String id_logo) throws IOException {
		// Maps a team id to its cached logo file, or returns null when the canonical path leaves
		// the logos folder. For example, "42" gives logos/42.png, while an id like "../x" gives
		// null, and that logo is skipped.
		File base = new File(path + "/cache/calendrier/logos");
		File file = new File(path + "/cache/calendrier/logos/" + id_logo + ".png");
		if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
			return null;
		return file;
	}

	@SuppressLint("DefaultLocale")
	public void GetCalendrier() {
		try {
			loading_calendrier = true;
			calendrier_load = false;
			// This sets a JVM-wide system property, so it affects every later HTTP connection in
			// the process.
			System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
			HttpClient httpclient = new DefaultHttpClient();
			httpget = new HttpGet("http://www.thefanclub.com/lfpexports/get_calendar_by_tid/500099.ijson");
			// Cookie
			CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();
			BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_SESSION_ID");
			cookie.setDomain("www.mhscfoot.com");
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			BasicClientCookie cookie1 = new BasicClientCookie("hl", "fr");
			cookie1.setDomain("www.mhscfoot.com");
			cookie1.setPath("/");
			cookieStore.addCookie(cookie1);
			((AbstractHttpClient) httpclient).setCookieStore(cookieStore);
			// Delai de connexion
			HttpParams httpParameters = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000); // délai avant que la connexion soit coupée (30s)
			HttpConnectionParams.setSoTimeout(httpParameters, 30000); // délai avant que la connexion soit interrompue pendant le transfert
			HttpResponse httpresponse = httpclient.execute(httpget);
			HttpEntity httpentity = httpresponse.getEntity();
			InputStream is = httpentity.getContent();
			// Each line is read and joined with a newline, rebuilding the whole body before it is
			// parsed as one JSON object.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
				sb.append(line + "\n");
			JSONObject jObject = new JSONObject(sb.toString());
			final ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
			// Each element of the "flux" array is one match and becomes one row map.
			JSONArray calendrier = jObject.getJSONArray("flux");
			// Counts matches that have a numeric score. It later decides where the list scrolls.
			int position = 0;
			for (int a = 0; a < calendrier.length(); a++) {
				JSONObject c = calendrier.getJSONObject(a);
				HashMap<String, String> map = new HashMap<String, String>();
				String equipe_domicile = c.getString("match_t1_name");
				String equipe_exterieur = c.getString("match_t2_name");
				// Any name containing the club word is shortened to the plain club name. Names
				// longer than 14 characters are then cut to 13 characters plus ".". For example, a
				// 20-character name becomes 14 characters.
				if(equipe_domicile.toLowerCase().indexOf("montpellier") != -1) equipe_domicile = "Montpellier";
				if(equipe_exterieur.toLowerCase().indexOf("montpellier") != -1) equipe_exterieur = "Montpellier";
				// Equipe domicile
				if(equipe_domicile.length() > 14) equipe_domicile = equipe_domicile.substring(0, 13) + ".";
				// Equipe Exterieur
				if(equipe_exterieur.length() > 14) equipe_exterieur = equipe_exterieur.substring(0, 13) + ".";
				// Score
				String score_domicile = c.getString("match_s1");
				String score_exterieur = c.getString("match_s2");
				// For status "P" both scores are blanked, so the match is treated as unplayed.
				if(c.getString("match_statut").equals("P"))
				{
					score_domicile = "";
					score_exterieur = "";
				}
				String score = score_domicile+" - "+score_exterieur;
				// A score counts only if a digit remains after removing dashes. Tags are stripped
				// and the text is split on "-". For example, "2 - 1(4)" gives "2" and "1", with
				// the bracketed part dropped from the away score.
				if(score.replaceAll("-", "").matches(".*\\d.*"))
				{
					String[] match_score = score.replaceAll("\\<.*?>", "").split("-");
					if(match_score.length > 1)
					{
						score_domicile = match_score[0].replaceAll(" ", "");
						score_exterieur = match_score[1].replaceAll(" ", "");
						if(score_exterieur.indexOf("(") != -1) score_exterieur = score_exterieur.split("\\(")[0].replaceAll(" ", ""); 
					}
					else
					{
						score_domicile = "";
						score_exterieur = "";
					}
				}
				else
				{
					score_domicile = "";
					score_exterieur = "";
				}
				score = score_domicile+" - "+score_exterieur;
				// Same digit test on the cleaned score. A winning or losing score gets coloured
				// from the club's side, a draw stays uncoloured, and every scored match increments
				// position.
				if(score.replaceAll("-", "").matches(".*\\d.*"))
				{
					if(Integer.parseInt(score_domicile) > Integer.parseInt(score_exterieur)) // Si l'équipe de domicile a gagné
					{
						if(equipe_domicile.toLowerCase().replaceAll(" ", "").indexOf("montpellier") != -1) // Si Montpellier était l'équipe de domicile 
							score = "<font color='#1C6B1D'>"+score+"</font>"; // Vert
						else // Sinon
							score = "<font color='#C00303'>"+score+"</font>"; // Rouge
					}
					else if(Integer.parseInt(score_domicile) < Integer.parseInt(score_exterieur)) // Si l'équipe de domicile a perdu
					{
						if(equipe_domicile.toLowerCase().replaceAll(" ", "").indexOf("montpellier") != -1) // Si Montpellier était l'équipe de domicile 
							score = "<font color='#C00303'>"+score+"</font>"; // Rouge
						else // Sinon
							score = "<font color='#1C6B1D'>"+score+"</font>"; // Vert
					}
					position++;
				}
				// The HTML wrapper is stored as is. ClearListCalendrier renders it when the row is
				// drawn.
				score = "<html><body>"+score+"</body></html>";

				// Html.fromHtml decodes entities and tags, and String.valueOf keeps only the plain
				// text.
				map.put("domicile", String.valueOf(Html.fromHtml(equipe_domicile)));
				map.put("exterieur",String.valueOf(Html.fromHtml(equipe_exterieur)));
				map.put("score", String.valueOf(score));
				// Date
				String Heure = c.getString("match_time");
				String Date = c.getString("match_date");
				// A time of "00:00" is treated as unknown, so the date is shown alone.
				if (Heure.equals("00:00"))
					Date = String.valueOf(Html.fromHtml(Date));
				else
					Date = String.valueOf(Html.fromHtml(Date)
							+ " à " + Html.fromHtml(Heure));
				map.put("date", Date);
				map.put("heure", String.valueOf(Html.fromHtml(Heure)));
				map.put("ligue", String.valueOf(Html.fromHtml(c.getString("comp_name"))));
				String video = c.getString("match_video_url");
				// Stored as the string "null", which makes the click handler hide these menu
				// entries.
				map.put("cr", String.valueOf(Html.fromHtml("null")));
				map.put("video", String.valueOf(Html.fromHtml(video)));
				map.put("photos", String.valueOf(Html.fromHtml("null")));
				// Récupérer les logos des équipes
				String logo_clubs2 = c.getString("match_t2_logo");
				String logo_clubs1 = c.getString("match_t1_logo");
				// A logo already cached on disk is reused by path. Otherwise, the value returned
				// by loadImageFromWebOperations for that same path is stored.
				if (logo_clubs2 != null) {
					String id_logo = c.getString("match_t2_id");
					File logo = logoFile(id_logo);
					if (logo != null) {
						if(logo.exists())
							map.put("img_ext", String.valueOf(logo.getAbsolutePath()));
						else
							map.put("img_ext", String.valueOf(functions.loadImageFromWebOperations(logo_clubs2, path + "/cache/calendrier/logos/" + id_logo + ".png")));
					}
				}
				if (logo_clubs1 != null) {
					String id_logo = c.getString("match_t1_id");
					File logo = logoFile(id_logo);
					if (logo != null) {
						if(logo.exists())
							map.put("img_dom", String.valueOf(logo.getAbsolutePath()));
						else
							map.put("img_dom", String.valueOf(functions.loadImageFromWebOperations(logo_clubs1, path + "/cache/calendrier/logos/" + id_logo + ".png")));
					}
				}
				listItem.add(map);
			}
			// The list scrolls two rows before the count of scored matches. For example, 10 scored
			// matches give selection 8.
			final int final_position = position - 2;
			context.runOnUiThread(new Runnable() {
				public void run() {
					// The adapter and the saved list are written even when the fragment is
					// stopped, so the next Launch can show this data from the cache.
					Calendrier_Schedule = new ClearListCalendrier(
							context.getBaseContext(), 
							listItem, 
							R.drawable.listview_item_calendrier,
							new String[] { "domicile", "exterieur", "score", "date", "heure",
									"ligue", "video", "photos", "cr", "img_ext", "img_dom" }, 
							new int[] { R.id.domicile, R.id.exterieur, R.id.score, R.id.date, R.id.heure,
									R.id.ligue, R.id.video, R.id.photos, R.id.cr, R.id.img_ext, R.id.img_dom });
					SharedPreferences.Editor editor = preferences.edit();
					try {
						editor.putString("List_Calendrier", functions.serialize(listItem));
					} catch (IOException e) {
						e.printStackTrace();
					}
					editor.commit();
					// When stopped, the adapter stays in Calendrier_Schedule and stop_before asks
					// onResume to attach it.
					if(running || paused)
					{
						System.out.println("Calendrier refreshed");
						calendrier_load = true;	
						// The hint is shown only until the flag is saved, which happens on the
						// first successful visible load.
						boolean show = preferences.getBoolean("show_calendrier_astuce", false);
						if(!show)
						{
							context.runOnUiThread(new Runnable() {
								public void run() {
									for(int i=0;i<2;i++)
										Toast.makeText(context, "ASTUCE : "+"En cliquant sur un match terminé du calendrier, vous pouvez accéder directement au résumé vidéo du match.", Toast.LENGTH_LONG).show();
								}
							});
							preferences.edit().putBoolean("show_calendrier_astuce", true).commit();
						}
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				        context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
				        context.findViewById(R.id.calendrier_listview).setVisibility(View.VISIBLE);
				        ListView List = ((PullToRefreshListView) context.findViewById(R.id.calendrier_listview)).getRefreshableView();
				        // Saved so that Launch can restore the same scroll position when it shows
				        // the cached list.
				        preferences.edit().putLong("Calendrier_Position", final_position).commit();
						List.setAdapter(Calendrier_Schedule);
						loading_calendrier = false;	
						List.post(new Runnable() { public void run() { List.setSelection(final_position); } } ); 
				    	stop_before = false;
					}
					else
						stop_before = true;
				}
			});
		} catch (UnsupportedEncodingException e) {
			// The same handling is used for all three failures. With no active network, an empty
			// screen shows the retry panel, and an existing list gets a short message instead.
			// When the network is up, nothing is shown.
			loading_calendrier = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused)
					{
						ConnectivityManager connMgr = (ConnectivityManager)
					            context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo Network = connMgr.getActiveNetworkInfo();
				        if (Network == null || !Network.isConnected()) // Aucune connexion
				            if (Calendrier_Schedule == null){
				            	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				            	context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
				            	context.findViewById(R.id.calendrier_listview).setVisibility(View.INVISIBLE);
				            }
				            else
				            	functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
					}
				}
			});
			e.printStackTrace();
		} catch (IOException e) {
			// Covers I/O failures, including a request aborted in onDestroy.
			loading_calendrier = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused)
					{
						ConnectivityManager connMgr = (ConnectivityManager)
					            context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo Network = connMgr.getActiveNetworkInfo();
				        if (Network == null || !Network.isConnected()) // Aucune connexion
				            if (Calendrier_Schedule == null){
				            	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				            	context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
				            	context.findViewById(R.id.calendrier_listview).setVisibility(View.INVISIBLE);
				            }
				            else
				            	functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
					}
				}
			});
			e.printStackTrace();
		} catch ( JSONException e) {
			// Covers a body that is not the expected JSON, or a match missing one of the keys read
			// above.
			loading_calendrier = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused)
					{
						ConnectivityManager connMgr = (ConnectivityManager)
					            context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo Network = connMgr.getActiveNetworkInfo();
				        if (Network == null || !Network.isConnected()) // Aucune connexion
				            if (Calendrier_Schedule == null){
				            	context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				            	context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
				            	context.findViewById(R.id.calendrier_listview).setVisibility(View.INVISIBLE);
				            }
				            else
				            	functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
					}
				}
			});
			e.printStackTrace();
		}
	}
	
}
