/*
 * Shows the videos of one playlist in a pull-to-refresh list, with paging and an optional ad
 * banner. When the activity is created, the Launch task reads a serialized copy of the list from
 * default preferences and, if one exists, shows it and starts a refresh. With no usable copy it
 * shows a progress panel and fetches the first page itself through GetVideos, the same method the
 * Refresh task calls on a pull or on the menu action. GetVideos parses 15 videos into row maps,
 * caches thumbnails and small text files under the app data directory, saves the list and installs
 * a new adapter. Scrolling near the bottom starts GetMoreVideos, which appends the next page to
 * the same list. The running, paused and stop_before flags decide whether a result is drawn at
 * once or kept until onResume.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment reading its playlist id ("id") and video count ("nbr") from its arguments, so it must
 * be created with those arguments set.
 */
@SuppressLint("InlinedApi")
public class MHSC_tv_playlists_videos extends Fragment
{
	
//		data
	
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
	
	/**
	 * Rows of the list, one map per video keyed titre, id, views, date, duration and img.
	 * GetVideos replaces it and Launch restores it from preferences, and each time the adapter is
	 * built on this exact list object, which is why GetMoreVideos can addAll to it and then call
	 * notifyDataSetChanged.
	 */
	public ArrayList<HashMap<String , String>> listitem_videos = new ArrayList<>();
	
//		ads
		
	private AdView adView;
	/**
	 * Ad container, looked up only when ads are not removed, so it stays null otherwise and the ad
	 * callbacks and Launch check it first.
	 */
	private LinearLayout layout;
	
//		task
	
	private Launch LaunchTask;
	/**
	 * Task references are kept so onDestroy can cancel them and so a new page load can cancel the
	 * one before it.
	 */
	private Refresh RefreshTask;
	private GetMoreVideos GetMoreVideosTask;
	
//		paths
	
	private String path;
	
//		http
	
	private HttpGet httpget;
	/**
	 * Kept as fields so onDestroy can abort a request that is still blocking a background thread.
	 */
	private HttpGet httpget_more;
	
//		contexts
	
	private View footer;
	/**
	 * Set in onActivityCreated and read from background threads, chiefly to post work with
	 * runOnUiThread and to find views.
	 */
	private Activity context;
	
//		preferences
	
	private SharedPreferences preferences_notifs;
	private SharedPreferences preferences;
	
//		services
	
	private MHSC_fonctions functions;
	
//		lists
	
	private ListView list;
	
//		menus
	
	private Menu activity_menu;
	/**
	 * Progress item returned by functions.showActionBarProgress and handed back to
	 * hideActionBarProgress; stays null until a task first shows it.
	 */
	private MenuItem item;
	
//		adapters
	
	private VideosList Videos_Schedule;
	
//		variables
	
	private int page;
	/**
	 * Page number of the last page appended; a full load resets it to 1 and each non-empty extra
	 * page adds 1.
	 */
	private String id_playlist;
	/**
	 * Video count of the playlist; only above 15, the size of one page, is the footer and scroll
	 * paging set up.
	 */
	long playlist_videos;
	/**
	 * True when a loaded list arrived while the fragment was stopped; onResume then installs
	 * Videos_Schedule and clears it.
	 */
	private boolean stop_before;
	/**
	 * True once GetVideos has drawn a fresh list, so onResume only has to stop the pull-to-refresh
	 * indicator.
	 */
	private boolean pl_v_load;
	/**
	 * Blocks the scroll listener from starting another page load while any load is in progress.
	 */
	private boolean loading_more_videos;
	/**
	 * Set when the server reports no more pages or the page cap is reached; stops further
	 * scroll-triggered loads.
	 */
	private boolean video_limit;
	/**
	 * True from creation or resume until onStop or a video click; together with paused it decides
	 * whether UI updates may run now.
	 */
	private boolean running;
	/**
	 * True between onPause and onStart or onResume, so "running || paused" still lets results be
	 * drawn while the fragment is only paused.
	 */
	private boolean paused;
	/**
	 * True once a banner has loaded; onConfigurationChanged rebuilds the banner only in that case.
	 */
	private boolean shown;
	/**
	 * Keeps the offline message from repeating on every failed page load; a successful response
	 * resets it.
	 */
	private boolean no_internet_connexion_show;
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Called when configuration changed
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// A new AdView is built after a configuration change so the smart banner is sized for the
		// new screen width; the container is hidden until the new ad reports it has loaded.
		if(shown) {
			layout.setVisibility(View.GONE);
			adView.destroy();
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout.removeAllViews();
			layout.addView(adView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded()
				{
					layout.setVisibility(View.VISIBLE);
					shown = true;
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					// Hiding runs through runOnUiThread so the view change is made on the UI
					// thread whatever thread the callback uses.
					if(layout != null) {
						context.runOnUiThread(new Runnable() {
							public void run()
							{
								layout.setVisibility(View.GONE);
							}
						});
					}
					System.out.println("Ad Error = " + errorCode);
				}
			});
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			
			adView.loadAd(adRequest);
		}
		super.onConfigurationChanged(newConfig);
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// On Create
	
	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
	{
		// Returns the view without attaching it; all lookups happen later in onActivityCreated
		// through the activity.
		return inflater.inflate(R.layout.ogcnicetv_playlists_videos , container , false);
	}
	
	// On Create Options Menu
	
	@Override
	public void onCreateOptionsMenu(Menu menu , MenuInflater inflater)
	{
		// The menu is kept so background tasks can show the progress item in it later.
		activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.tv_playlists , menu);
		System.out.println("Inflate");
		// If a page load is still running when the menu is rebuilt, the progress item is shown
		// again in the new menu.
		if(loading_more_videos) {
			item = functions.showActionBarProgress(item , context , activity_menu);
		}
	}
	
	// Options Item Selected
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean r = true;
		if(item.getItemId() == R.id.action_refresh) {
			// Calling setRefreshing shows the refresh header and goes through the refresh listener
			// set in onActivityCreated, so the menu action and a pull both reach the Refresh task.
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
			pullToRefreshView.setRefreshing();
			r = true;
		} else {
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// On Activity Created
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// These values must be set before the Launch task starts below, because its background
		// thread reads them.
		context = getActivity();
		functions = new MHSC_fonctions();
		
		running = true;
		id_playlist = getArguments().getString("id");
		playlist_videos = getArguments().getLong("nbr");
		pl_v_load = false;
		paused = false;
		stop_before = false;
		video_limit = false;
		shown = false;
		no_internet_connexion_show = false;
		
		// The first page is numbered 1; GetMoreVideos asks for page + 1.
		page = 1;
		
		setHasOptionsMenu(true);
		
		// path
		
		try { path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName() , 0).applicationInfo.dataDir; } catch(PackageManager.NameNotFoundException e1)
		{ e1.printStackTrace(); }
		
		// Preferences
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// List
		
		list = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();
		// Opening a video clears running at once, so results that come back while the player is in
		// front are held with stop_before instead of touching hidden views.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a , View v , int position , long id)
			{
				running = false;
				paused = false;
				HashMap<String , String> map = (HashMap<String , String>)list.getItemAtPosition(position);
				Intent intent = new Intent(context , MHSC_play_video.class);
				intent.putExtra("id" , map.get("id"));
				startActivity(intent);
			}
		});
		
		// Footer
		
		footer = context.getLayoutInflater().inflate(R.drawable.listview_footer , list , false);
		
		// Footer Management
		
		if(playlist_videos > 15) {
			list.addFooterView(footer , null , false);
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
                public void onScrollStateChanged(final AbsListView view , int scrollState)
				{ }

                @Override
				public void onScroll(final AbsListView view , final int firstVisibleItem , final int visibleItemCount , final int totalItemCount)
				{
					// Load when the last visible row is within two of the end: firstVisibleItem
					// 10, visibleItemCount 6, totalItemCount 18 gives 16 >= 16. The zero checks
					// skip the first callbacks before the list has rows, and totalItemCount counts
					// the header and footer too.
					final boolean loadMore = firstVisibleItem != 0 && visibleItemCount != 0 && totalItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2;
					if(loadMore && !loading_more_videos && !video_limit) {
						// A failed load removes the footer, so it is put back before the next
						// attempt.
						if(list.getFooterViewsCount() < 1) {
							list.addFooterView(footer , null , false);
						}
						if(GetMoreVideosTask != null) {
							GetMoreVideosTask.cancel(true);
						}
						GetMoreVideosTask = (GetMoreVideos)new GetMoreVideos().execute(list);
					}
                }
			});
		}
		
		// Pull to Refresh
		
		PullToRefreshListView pullToRefreshView = (PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
		// A pull starts the Refresh task, which reloads the first page through GetVideos.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				RefreshTask = (Refresh)new Refresh().execute();
			}
		});
		
		// No Connexion Layout OnClick
		
		RelativeLayout No_Connexion_Layout = (RelativeLayout)context.findViewById(R.id.No_Connexion);
		// The no-connection panel works as a retry button by starting Launch again.
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				System.out.println("Click");
				LaunchTask = (Launch)new Launch().execute();
			}
		});
		
		// Launch
		
		LaunchTask = (Launch)new Launch().execute();
		
		// ADs
		
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS , Context.MODE_MULTI_PROCESS);
		if(!preferences_notifs.getBoolean("remove_ads" , false)) {
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout = (LinearLayout)context.findViewById(R.id.adLayout);
			layout.addView(adView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded()
				{
					layout.setVisibility(View.VISIBLE);
					shown = true;
					SharedPreferences.Editor editor = preferences_notifs.edit();
					// After a banner has loaded the counter goes back to 1, so Launch waits again
					// before asking for the next ad.
					editor.putInt("tv_playlist_videos_show_ads_count" , 1);
					editor.commit();
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					if(layout != null) {
						context.runOnUiThread(new Runnable() {
							public void run()
							{
								layout.setVisibility(View.GONE);
							}
						});
					}
					System.out.println("Ad Error = " + errorCode);
				}
			});
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Resume
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(adView != null) {
			adView.resume();
		}
		
		// Already on the UI thread here, so this runs at once; it applies any result that arrived
		// while the fragment was stopped.
		context.runOnUiThread(new Runnable() {
			public void run()
			{
				// A refresh completed earlier, so only the pull-to-refresh indicator needs to be
				// stopped.
				if(pl_v_load) {
					PullToRefreshListView pullToRefreshView = (PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
					pullToRefreshView.onRefreshComplete();
				} else if(!running && stop_before) {
					View List = context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
					context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
					context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
					List.setVisibility(View.VISIBLE);
					((PullToRefreshListView)List).getRefreshableView().setAdapter(Videos_Schedule);
					loading_more_videos = false;
					PullToRefreshListView pullToRefreshView = (PullToRefreshListView)List;
					pullToRefreshView.onRefreshComplete();
					stop_before = false;
				}
				if(item != null) {
					functions.hideActionBarProgress(item);
				}
				// Resumed and no longer paused, so tasks may again update views directly.
				running = true;
				paused = false;
				System.out.println("On Resume PlayList Videos");
			}
		});
		
		// Google Analytics
		
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		
		// Sets the screen name on the tracker before sending the screen view.
		v3EasyTracker.set("&cd" , "MHSC TV Playlists Videos");
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Pause
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Paused still counts as visible for UI updates; only onStop hides results until resume.
		paused = true;
		if(adView != null) {
			adView.pause();
		}
		System.out.println("On Pause PlayList Videos");
	}
	
	// Start
	
	@Override
	public void onStart()
	{
		super.onStart();
		paused = false;
		System.out.println("On Start PlayList Videos");
	}
	
	// Stop
	
	@Override
	public void onStop()
	{
		super.onStop();
		// After a stop neither flag is set, so a result that arrives is stored with stop_before
		// and drawn in onResume.
		running = false;
		paused = false;
		System.out.println("On Stop PlayList Videos");
	}
	
	// Destroy
	
	@Override
	public void onDestroy()
	{
		Crouton.cancelAllCroutons();
		// Aborting the open requests stops their blocking execute calls, so the background threads
		// end instead of running on after the fragment is gone.
		if(httpget != null && !httpget.isAborted()) {
			httpget.abort();
		}
		if(httpget_more != null && !httpget_more.isAborted()) {
			httpget_more.abort();
		}
		if(LaunchTask != null) {
			LaunchTask.cancel(true);
		}
		if(RefreshTask != null) {
			RefreshTask.cancel(true);
		}
		if(GetMoreVideosTask != null) {
			GetMoreVideosTask.cancel(true);
		}
		running = false;
		paused = false;
		if(adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Get Videos
	
	public void GetVideos(String params)
	{
		try {
			// A refresh restarts paging. The footer removed when the limit was reached is added
			// back first, on the UI thread, for a playlist that pages at all.
			if(video_limit && playlist_videos > 15) {
				// Footer
				
				final ListView List = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();
				context.runOnUiThread(new Runnable() {
					public void run()
					{
						List.addFooterView(footer , null , false);
					}
				});
			}
			
			// Set before the request so scrolling cannot start a page load while the first page is
			// loading; video_limit is cleared because paging starts over.
			loading_more_videos = true;
			video_limit = false;
			pl_v_load = false;
			System.setProperty("http.agent" , "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
			HttpClient httpclient = new DefaultHttpClient();
			// Without a page parameter this asks for the first 15 videos with only the fields the
			// rows use.
			httpget = new HttpGet("https://api.dailymotion.com/playlist/" + id_playlist + "/videos?fields=thumbnail_large_url,title,created_time,duration,rating,views_total,id&limit=15");
			
			// Manage Cookies
			
			CookieStore cookieStore = ((AbstractHttpClient)httpclient).getCookieStore();
			
			// Both cookies are put in this client's store for the given domain and root path
			// before the request runs.
			BasicClientCookie cookie = new BasicClientCookie("PHPSESSID" , "PHPSESSID_PLACEHOLDER");
			cookie.setDomain("www.mhscfoot.com");
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			
			BasicClientCookie cookie1 = new BasicClientCookie("hl" , "fr");
			cookie1.setDomain("www.mhscfoot.com");
			cookie1.setPath("/");
			cookieStore.addCookie(cookie1);
			((AbstractHttpClient)httpclient).setCookieStore(cookieStore);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts of 30 seconds; a timeout ends as an IOException and takes
			// the offline branch below.
			HttpConnectionParams.setConnectionTimeout(httpParameters , 30000);
			HttpConnectionParams.setSoTimeout(httpParameters , 30000);
			httpget.setParams(httpParameters);
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			
			// The whole body is read line by line and rejoined with newlines before JSON parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is) , 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			JSONObject jObject = new JSONObject(sb.toString());
			
			// A parsed reply shows the connection works, so the next failure may show the offline
			// message again.
			no_internet_connexion_show = false;
			
			// List
			
			final ArrayList<HashMap<String , String>> listItems = new ArrayList<>();
			
			JSONArray videos_list = jObject.getJSONArray("list");
			for(int i = 0; i < videos_list.length(); i++) {
				JSONObject c = videos_list.getJSONObject(i);
				
				String title = c.getString("title");
				
				Calendar cal = Calendar.getInstance();
				// created_time is in seconds and Date needs milliseconds; Calendar.MONTH starts at
				// 0, so March is passed to ReplaceMonth as "2".
				cal.setTime(new Date(c.getLong("created_time") * 1000));
				String date = cal.get(Calendar.DAY_OF_MONTH) + " " + functions.ReplaceMonth(cal.get(Calendar.MONTH) + "") + " " + cal.get(Calendar.YEAR);
				
				String id = c.getString("id");
				
				String views = c.getString("views_total");
				views = views + " vues";
				
				String duration = c.getString("duration");
				// Seconds become m:ss; 125 gives 2 minutes and 5 seconds, and the single digit is
				// padded to "2:05", while 600 gives "10:00".
				int minutes = Integer.parseInt(duration) / 60;
				int secondes = Integer.parseInt(duration) - minutes * 60;
				if((String.valueOf(secondes)).length() == 1) {
					duration = minutes + ":0" + secondes;
				} else {
					duration = minutes + ":" + secondes;
				}
				
				String photo = c.getString("thumbnail_large_url");
				
				HashMap<String , String> map = new HashMap<>();
				map.put("titre" , title);
				map.put("id" , id);
				map.put("views" , views);
				map.put("date" , date);
				map.put("duration" , duration);
				// The thumbnail is downloaded only if it is not yet cached; a cached one is used
				// through its absolute path. SimpleAdapter reads an image string as a resource id
				// when it is a number and otherwise as a URI.
				if(!(new File(path + "/cache/videos/images/" + id + ".jpg")).exists()) {
					map.put("img" , functions.loadImageFromWebOperations(photo , path + "/cache/videos/images/" + id + ".jpg") + "");
				} else if((new File(path + "/cache/videos/images/" + id + ".jpg")).exists()) {
					File image = new File(path + "/cache/videos/images/" + id + ".jpg");
					map.put("img" , image.getAbsolutePath() + "");
				} else {
					map.put("img" , R.drawable.logo_list + "");
				}
				listItems.add(map);
				
				// Save Data
				
				int numero_video = videos_list.length() - i;
				File file = new File(path + "/cache/videos/title/" + numero_video + ".txt");
				File file2 = new File(path + "/cache/videos/ids/" + id + ".txt");
				// createNewFile throws IOException when the cache directory does not exist, so
				// that case also ends in the IOException branch.
				file2.createNewFile();
				FileOutputStream fos2 = new FileOutputStream(file2);
				fos2.write("test".getBytes());
				fos2.close();
				
				if(file.exists()) {
					file.delete();
				}
				
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write((title + "#SEPARATOR#" + id + "#SEPARATOR#" + views + "#SEPARATOR#" + date + "#SEPARATOR#" + duration + "#SEPARATOR#" + photo).getBytes());
				fos.close();
				
			}
			
			// List and adapter are swapped on the UI thread, and the list is saved under
			// List_Playlists_Videos_ plus the playlist id, the key Launch reads on the next start.
			context.runOnUiThread(new Runnable() {
				public void run()
				{
					listitem_videos = listItems;
					Videos_Schedule = new VideosList(context.getBaseContext() , listitem_videos , R.drawable.listview_item_videos , new String[] { "titre" , "id" , "views" , "date" , "duration" , "img" } , new int[] { R.id.titre , 
							R.id.id , R.id.views , R.id.date , R.id.duration , R.id.img });
					SharedPreferences.Editor editor = preferences.edit();
					try {
						editor.putString("List_Playlists_Videos_" + id_playlist , functions.serialize(listitem_videos));
					} catch(IOException e) {
						e.printStackTrace();
					}
					editor.commit();
					// Stopped: the adapter is only kept and stop_before is set, so onResume shows
					// it.
					if(!running && !paused) {
						stop_before = true;
					} else {
						System.out.println("TV PlayList Video refreshed");
						ListView List = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();
						pl_v_load = true;
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.ogcnicetv_listview_playlists_videos).setVisibility(View.VISIBLE);
						List.setAdapter(Videos_Schedule);
						loading_more_videos = false;
						// A full reload means the list holds only page 1 again, so paging restarts
						// from there.
						page = 1;
						stop_before = false;
					}
				}
			});
			// Paging ends when the server reports no more results or after 95 pages; with 15 per
			// page that caps the list at 1425 videos.
			if(!jObject.getBoolean("has_more") || page >= 95) {
				video_limit = true;
			}
		} catch(UnsupportedEncodingException e) {
			loading_more_videos = false;
			context.runOnUiThread(new Runnable() {
				public void run()
				{
					if(running || paused) {
						if(list.getFooterViewsCount() > 0) {
							list.removeFooterView(footer);
						}
					}
				}
			});
			e.printStackTrace();
		} catch(IOException e) {
			loading_more_videos = false;
			e.printStackTrace();
			context.runOnUiThread(new Runnable() {
				public void run()
				{
					if(running || paused) {
						if(list.getFooterViewsCount() > 0) {
							list.removeFooterView(footer);
						}
						if(Videos_Schedule == null) {
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
							context.findViewById(R.id.ogcnicetv_listview_playlists_videos).setVisibility(View.INVISIBLE);
						} else {
							functions.ShowCrouton(context , "Vous n'êtes pas connecté à internet.");
							no_internet_connexion_show = true;
						}
					}
				}
			});
		} catch(JSONException e) {
			loading_more_videos = false;
			context.runOnUiThread(new Runnable() {
				public void run()
				{
					if(running || paused) {
						ListView list = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();
						if(list.getFooterViewsCount() > 0) {
							list.removeFooterView(footer);
						}
						functions.Error("MHSC TV" , context);
					}
				}
			});
			e.printStackTrace();
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Get More Videos
	
	private class GetMoreVideos extends AsyncTask<ListView , Integer , Long>
	{
		@Override
		protected Long doInBackground(final ListView... params)
		{
			try {
				// Set on the worker thread before any network work so further scroll events do not
				// start a second load.
				loading_more_videos = true;
				
				context.runOnUiThread(new Runnable() {
					public void run()
					{
						if(!isCancelled() && (running || paused)) {
							if(activity_menu != null) {
								item = functions.showActionBarProgress(item , context , activity_menu);
							}
						}
					}
				});
				// page rises only after a non-empty page succeeds, so a failed or empty load asks
				// for the same page next time: with page 3 this requests page 4 until it is
				// appended.
				int current_page = page + 1;
				System.setProperty("http.agent" , "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
				HttpClient httpclient = new DefaultHttpClient();
				// Same fields and page size as GetVideos, plus the page number.
				httpget_more = new HttpGet("https://api.dailymotion.com/playlist/" + id_playlist + "/videos?fields=" + "thumbnail_large_url,title,created_time" + 
						",duration,rating,views_total,id" + "&limit=15" + "&page=" + current_page);
				
				// Manage Cookies
				
				CookieStore cookieStore = ((AbstractHttpClient)httpclient).getCookieStore();
				
				BasicClientCookie cookie = new BasicClientCookie("PHPSESSID" , "PHPSESSID_PLACEHOLDER");
				cookie.setDomain("www.mhscfoot.com");
				cookie.setPath("/");
				cookieStore.addCookie(cookie);
				
				BasicClientCookie cookie1 = new BasicClientCookie("hl" , "fr");
				cookie1.setDomain("www.mhscfoot.com");
				cookie1.setPath("/");
				cookieStore.addCookie(cookie1);
				((AbstractHttpClient)httpclient).setCookieStore(cookieStore);
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters , 30000);
				HttpConnectionParams.setSoTimeout(httpParameters , 30000);
				httpget_more.setParams(httpParameters);
				
				HttpResponse response = httpclient.execute(httpget_more);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(is) , 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				JSONObject jObject = new JSONObject(sb.toString());
				
				// A parsed reply resets the flag so a later failure shows the offline message once
				// more.
				no_internet_connexion_show = false;
				
				// List
				
				JSONArray videos_list = jObject.getJSONArray("list");
				// The page's videos are gathered here and appended on the UI thread to listitem_videos,
				// the adapter's data, and notifyDataSetChanged redraws the list.
				final ArrayList<HashMap<String , String>> listItems = new ArrayList<>();
				for(int i = 0; i < videos_list.length(); i++) {
					JSONObject c = videos_list.getJSONObject(i);
					
					String title = c.getString("title");
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(c.getLong("created_time") * 1000));
					String date = cal.get(Calendar.DAY_OF_MONTH) + " " + functions.ReplaceMonth(cal.get(Calendar.MONTH) + "") + " " + cal.get(Calendar.YEAR);
					
					String id = c.getString("id");
					
					String views = c.getString("views_total");
					views = views + " vues";
					
					String duration = c.getString("duration");
					int minutes = Integer.parseInt(duration) / 60;
					int secondes = Integer.parseInt(duration) - minutes * 60;
					if((String.valueOf(secondes)).length() == 1) {
						duration = minutes + ":0" + secondes;
					} else {
						duration = minutes + ":" + secondes;
					}
					
					String photo = c.getString("thumbnail_large_url");
					
					HashMap<String , String> map = new HashMap<>();
					map.put("titre" , title);
					map.put("id" , id);
					map.put("views" , views);
					map.put("date" , date);
					map.put("duration" , duration);
					
					if(!(new File(path + "/cache/videos/images/" + id + ".jpg")).exists()) {
						map.put("img" , functions.loadImageFromWebOperations(photo , path + "/cache/videos/images/" + id + ".jpg") + "");
					} else if((new File(path + "/cache/videos/images/" + id + ".jpg")).exists()) {
						File image = new File(path + "/cache/videos/images/" + id + ".jpg");
						map.put("img" , image.getAbsolutePath() + "");
					} else {
						map.put("img" , R.drawable.logo_list + "");
					}
					
					// Save Data
					
					File Notification_File = new File(path + "/cache/videos/ids/" + id + ".txt");
					if(!Notification_File.exists()) {
						Notification_File.createNewFile();
					}
					listItems.add(map);
				}
				// An empty page appends nothing and leaves page unchanged.
				if(videos_list.length() > 0) {
					context.runOnUiThread(new Runnable() {
						public void run()
						{
							// Runs on the UI thread, where the rows are appended and the adapter is
							// told of them, even while stopped.
							page += 1;
							listitem_videos.addAll(listItems);
							Videos_Schedule.notifyDataSetChanged();
							if(!isCancelled() && (running || paused)) {
								loading_more_videos = false;
							} else {
								loading_more_videos = false;
							}
						}
					});
				}
				// When paging ends a message says that all videos are shown; onPostExecute then
				// removes the footer.
				if(!jObject.getBoolean("has_more") || page >= 95) {
					video_limit = true;
					context.runOnUiThread(new Runnable() {
						public void run()
						{
							if(running || paused) {
								functions.ShowCrouton(context , "Toutes les vidéos sont affichées.");
							}
						}
					});
				}
			} catch(UnsupportedEncodingException e) {
				loading_more_videos = false;
				e.printStackTrace();
			} catch(IOException e) {
				// The footer is taken off the list given to the task; the scroll listener adds it
				// back before the next try. The offline message appears once until a reply
				// succeeds.
				loading_more_videos = false;
				context.runOnUiThread(new Runnable() {
					public void run()
					{
						if(running || paused) {
							if(params[0].getFooterViewsCount() > 0) {
								params[0].removeFooterView(footer);
							}
							if(!no_internet_connexion_show) {
								functions.ShowCrouton(context , "Vous n'êtes pas connecté à internet.");
								no_internet_connexion_show = true;
							}
						}
					}
				});
				e.printStackTrace();
			} catch(JSONException e) {
				// A reply that cannot be parsed removes the footer and shows an error dialog while
				// the fragment is visible.
				loading_more_videos = false;
				context.runOnUiThread(new Runnable() {
					public void run()
					{
						if(running || paused) {
							if(params[0].getFooterViewsCount() > 0) {
								params[0].removeFooterView(footer);
							}
							functions.Error("MHSC TV" , context);
						}
					}
				});
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * On the UI thread after the load: removes the footer once paging has ended, stops the
		 * refresh indicator and hides the progress item.
		 */
		@Override
		protected void onPostExecute(Long result)
		{
			if(!isCancelled() && (running || paused)) {
				PullToRefreshBase<ListView> view = (PullToRefreshBase<ListView>)context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
				if(video_limit && view.getRefreshableView().getFooterViewsCount() > 0) {
					view.getRefreshableView().removeFooterView(footer);
				}
				view.onRefreshComplete();
				if(item != null) {
					functions.hideActionBarProgress(item);
				}
			}
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Launch
	
	private class Launch extends AsyncTask<String , Integer , Long>
	{
		@Override
		protected Long doInBackground(String... params)
		{
			System.out.println("Launch");
			
			context.runOnUiThread(new Runnable() {
				public void run()
				{
					if(!isCancelled() && (running || paused)) {
						if(activity_menu != null) {
							item = functions.showActionBarProgress(item , context , activity_menu);
						}
					}
				}
			});
			
			try {
				// An empty list, serialized, is the default value, so with nothing saved the
				// deserialized result is an empty list rather than a failed lookup.
				if(preferences != null) {
					ArrayList<HashMap<String , String>> array = new ArrayList<>();
					if(array != null) {
						String serialized = functions.serialize(array);
						if(serialized != null) {
							String videos_prefs = preferences.getString("List_Playlists_Videos_" + id_playlist , serialized);
							if(videos_prefs != null) {
								listitem_videos = (ArrayList<HashMap<String , String>>)functions.deserialize(videos_prefs);
							}
						}
					}
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
			// Only a saved list of more than two rows is used; with two or fewer, Videos_Schedule
			// stays as it was and, if null, the first page is fetched on this thread.
			if(listitem_videos != null && listitem_videos.size() > 2) {
				Videos_Schedule = new VideosList(context.getBaseContext() , listitem_videos , R.drawable.listview_item_videos , new String[] { "titre" , "id" , "views" , "date" , "duration" , "img" } , new int[] { 
						R.id.titre , R.id.id , R.id.views , R.id.date , R.id.duration , R.id.img });
			}
			if(Videos_Schedule == null) {
				context.runOnUiThread(new Runnable() {
					public void run()
					{
						if(!isCancelled() && (running || paused)) {
							context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						}
					}
				});
				// GetVideos runs on this task's background thread, so onPostExecute comes only
				// after the first page has loaded or failed.
				GetVideos("0");
			} else {
				context.runOnUiThread(new Runnable() {
					public void run()
					{
						// Showing cached rows and then calling setRefreshing makes the list appear
						// at once while a Refresh task fetches current data.
						if(!isCancelled() && (running || paused)) {
							list.setAdapter(Videos_Schedule);
							PullToRefreshListView pullToRefreshView = (PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
							pullToRefreshView.setRefreshing();
						} else {
							// Stopped: the cached adapter is drawn later by onResume through
							// stop_before.
							stop_before = true;
							loading_more_videos = false;
						}
					}
				});
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			// Hides the progress panel and counts completed launches toward the next ad request.
			if(!isCancelled() && (running || paused)) {
				context.findViewById(R.id.Layout_Progress).setVisibility(View.GONE);
				if(item != null) {
					functions.hideActionBarProgress(item);
				}
				
				if(layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads" , false)) {
					// The counter starts at 1 and rises by one per launch up to 3: a fresh start
					// stores 2, then 3, and the third launch requests an ad. It is reset to 1 only
					// when an ad loads, so after a failed load every launch tries again.
					int count = preferences_notifs.getInt("tv_playlist_videos_show_ads_count" , 1);
					if(count > 3) {
						count = 3;
					}
					if(count == 3) {
						AdRequest adRequest = new AdRequest.Builder()
								.build();
						
						adView.loadAd(adRequest);
					} else {
						count++;
						SharedPreferences.Editor editor = preferences_notifs.edit();
						editor.putInt("tv_playlist_videos_show_ads_count" , count);
						editor.commit();
					}
				}
			}
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Refresh
	
	private class Refresh extends AsyncTask<String , Integer , Long>
	{
		@Override
		protected Long doInBackground(String... params)
		{
			System.out.println("Refresh");
			
			context.runOnUiThread(new Runnable() {
				public void run()
				{
					if(!isCancelled() && (running || paused)) {
						if(activity_menu != null) {
							item = functions.showActionBarProgress(item , context , activity_menu);
						}
					}
				}
			});
			GetVideos("1");
			return null;
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			// Needs running, not just paused; a refresh that ends while paused has its indicator
			// stopped in onResume through pl_v_load.
			if(!isCancelled() && running) {
				System.out.println("Refresh End");
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
				pullToRefreshView.onRefreshComplete();
				if(item != null) {
					functions.hideActionBarProgress(item);
				}
			}
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Videos List
	
	public class VideosList extends SimpleAdapter
	{
		public VideosList(Context context , List<HashMap<String , String>> items , int resource , String[] from , int[] to)
		{
			super(context , items , resource , from , to);
		}
		
		public View getView(int position , View convertView , ViewGroup parent)
		{
			// The base class binds every mapped field first, so the id text read below is the
			// current row's id.
			View view = super.getView(position , convertView , parent);
			TextView id_t = (TextView)view.findViewById(R.id.id);
			TextView titre_t = (TextView)view.findViewById(R.id.titre);
			
			String id = (String)id_t.getText();
			// Titles of videos not yet viewed are shown in bold
			if((new File(path + "/cache/videos/viewed/" + id + ".txt")).exists()) {
				// Rows are recycled, so the typeface is set in both branches; otherwise a reused
				// row would keep the previous row's weight.
				titre_t.setTypeface(null , Typeface.NORMAL);
			} else {
				titre_t.setTypeface(null , Typeface.BOLD);
			}
			return view;
		}
	}
	
}
