/*
 * Shows the club's video list in a pull-to-refresh list, filled page by page from the Dailymotion
 * user videos API, with an optional banner ad below it. The Launch task runs first: it restores
 * the list saved in preferences and binds it, or fetches the first page through GetVideos when it
 * holds two rows or fewer. A pull or the refresh action runs Refresh, which reloads page one and
 * reports how many videos are new, and scrolling near the end runs GetMoreVideos, which appends
 * the next page. Each fetch writes per-video files under the app data directory, and VideosList
 * reads a viewed marker from the same tree. Background work and the UI thread share the flags
 * running, paused, stop_before, loading_more_videos and video_limit, which the lifecycle callbacks
 * set.
 */
package ixvaria.MHSC.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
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
 * Video list screen for MHSC TV. Every UI update from a background task is skipped unless running
 * or paused is set (a further page is still notified to the adapter that holds it); a result that
 * arrives while the fragment is stopped sets stop_before instead, and onResume shows it later.
 */
public class MHSC_tv extends Fragment {

	/**
	 * Rows bound by the adapter, each a map with the keys titre, id, views, date, duration and
	 * img. GetVideos replaces the whole list, GetMoreVideos appends to it on the UI thread, and
	 * Launch fills it from the serialized copy saved under List_Videos.
	 */
	public ArrayList<HashMap<String, String>> listitem_videos= new ArrayList<HashMap<String, String>>();
	private ListView list;
	/**
	 * Requests kept so onDestroy can abort them: httpget fetches the first page and httpget_more
	 * fetches each further page.
	 */
	private HttpGet httpget;
	private HttpGet httpget_more;
	/**
	 * Adapter that is bound, or is waiting in stop_before to be bound. It stays null until a first
	 * list is built, and GetVideos' network error path uses that to choose between the full
	 * no-connection screen and a crouton.
	 */
	private VideosList Videos_Schedule;
	private Refresh RefreshTask;
	private Launch LaunchTask;
	private GetMoreVideos GetMoreVideosTask;
	private AdView adView;
	private LinearLayout layout;
	/**
	 * Set once a banner has loaded. Only then does a configuration change rebuild the banner.
	 */
	private boolean shown;
	/**
	 * Action bar progress item returned by showActionBarProgress and passed back to
	 * hideActionBarProgress.
	 */
	private MenuItem item;
	private Activity context;
	private View footer;
	private Menu activity_menu;
	/**
	 * True while a page is being fetched. The scroll listener starts no further page while it is
	 * set, and onCreateOptionsMenu shows the progress item again when the menu is rebuilt
	 * mid-load.
	 */
	private boolean loading_more_videos;
	private MHSC_fonctions functions;
	private SharedPreferences preferences;
	private SharedPreferences preferences_notifs;
	/**
	 * App data directory, the root of the cache/videos folders for images, title files, id files
	 * and viewed markers. It stays null if the package lookup fails.
	 */
	private String path;
	private static final String PREFERENCE_NAME_NOTIFS="NOTIFICATIONS";
	/**
	 * refresh asks Launch to start a pull refresh after binding the saved list. tv_refresh marks
	 * that GetVideos displayed a list, so onResume completes the pull indicator. launch_playlists
	 * is cleared after the first trip to the playlists screen. no_internet_connexion_show keeps
	 * GetMoreVideos from repeating the offline crouton until a fetch succeeds.
	 */
	private boolean refresh,tv_refresh,running,paused,launch_playlists,no_internet_connexion_show,stop_before;
	/**
	 * Last page appended to the list. It is reset to 1 after each full reload, and the next page
	 * requested is page + 1.
	 */
	private int page;
	/**
	 * Set when the API reports no further videos or page 95 has been reached. It stops the scroll
	 * listener and leads GetMoreVideos to remove the footer.
	 */
	private boolean video_limit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.ogcnicetv, container, false);
		return rootView;
	}


	/**
	 * Rebuilds the banner only after one has been shown. The old view is destroyed, a new
	 * SMART_BANNER view replaces it in the hidden layout, and a fresh request is made, so the
	 * smart size is measured against the new screen width. The layout becomes visible again only
	 * when the new ad loads.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (shown)
		{				
			layout.setVisibility(View.GONE);	            
			adView.destroy();
			adView = new AdView(context);	
			adView.setAdUnitId(functions.getAdMobID());	
			adView.setAdSize(AdSize.SMART_BANNER);	
			layout.removeAllViews();
			layout.addView(adView);	            	

			adView.setAdListener(new AdListener() {	
				@Override	
				public void onAdLoaded() {										
					layout.setVisibility(View.VISIBLE);	
					shown=true;				
				}	

				@Override	
				public void onAdFailedToLoad(int errorCode) {	
					if (layout!=null)
						context.runOnUiThread(new Runnable() {	
							@Override	
							public void run() {	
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so the tasks can show the progress item and reveal the playlists action
		// later.
		activity_menu=menu;
		getActivity().getMenuInflater().inflate(R.menu.ogcnice_tv, menu);
		System.out.println("Inflate");
		if (loading_more_videos)
			item = functions.showActionBarProgress(item,context,activity_menu);

		// The playlists action stays hidden until a list has been displayed; GetVideos, Launch and
		// GetMoreVideos make it visible.
		if (activity_menu!=null)
			activity_menu.findItem(R.id.action_playlists).setVisible(false);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

		case R.id.action_refresh:
			// setRefreshing puts the list into its refreshing state and calls the refresh listener
			// set in onActivityCreated, so this runs Refresh exactly as a pull gesture does.
			PullToRefreshListView pullToRefreshListView = (PullToRefreshListView)(context).findViewById(R.id.ogcnicetv_listview_playlists_videos);
			pullToRefreshListView.setRefreshing();
			return true;

		case R.id.action_playlists:
			MHSC_tv_playlists fragment = new MHSC_tv_playlists();
			Bundle bundle = new Bundle(); 
			// Only the first trip to the playlists screen passes refresh = "true" in its
			// arguments; the flag then stays cleared for this fragment's lifetime.
			if (launch_playlists)
			{
				bundle.putString("refresh", String.valueOf(launch_playlists));
				launch_playlists=false;
			}
			fragment.setArguments(bundle);
			// The replacement gets no back stack entry, so this fragment is removed and its
			// onDestroy cancels the running tasks and requests.
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.Content, fragment, "tv_playlists").commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);      					
		context=getActivity();
		functions=new MHSC_fonctions(); 	
		// Flags start as if the fragment were visible, so the tasks launched below may update
		// views at once.
		running=true;
		refresh=false;
		launch_playlists=true;
		tv_refresh=false;
		paused=false;
		shown=false;
		video_limit=false;
		stop_before=false;
		no_internet_connexion_show=false;
		page=1;
		setHasOptionsMenu(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);						
		try {
			// On a failed lookup only the stack trace is printed, and path remains null for the
			// file operations that follow.
			path=context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Opening this screen clears the pending video notification count and description in the
		// NOTIFICATIONS preferences; MODE_MULTI_PROCESS makes the file reload when another process
		// has written it.
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences_notifs.edit();
		editor.putInt("notifications_videos_count", 0);
		editor.putString("notifications_videos_desc", null);
		editor.commit();


		// When the arguments carry launch_video = "true", the player activity opens at once for
		// video_id while the list still loads behind it.
		Bundle extras = getArguments();
		if(extras !=null)
			if (extras.getString("launch_video")!=null)
				if (extras.getString("launch_video").equals("true"))
				{
					Intent intent = new Intent(context, MHSC_play_video.class);
					intent.putExtra("id", extras.getString("video_id"));
					startActivity(intent);		            
				}

		list = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Both flags are cleared before the player opens, so results that arrive meanwhile
				// set stop_before, and onResume binds them on return.
				running=false;
				paused=false;
				// Rows are the maps from listitem_videos, so the id key names the video to play.
				HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(position);
				Intent intent = new Intent(context, MHSC_play_video.class);
				intent.putExtra( "id" , map.get("id")) ;
				startActivity(intent);
			}
		});

		RelativeLayout No_Connexion_Layout = (RelativeLayout)context.findViewById(R.id.No_Connexion);
		// Tapping the no-connection screen retries through a fresh Launch task.
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("Click");
				LaunchTask = (Launch) new Launch().execute();								
			}
		});

		// The loading footer is added here as a non-selectable row. GetVideos and the scroll
		// listener add it back after it was removed at the end of the list or after a failed page.
		footer = context.getLayoutInflater().inflate(R.drawable.listview_footer, list, false);
		list.addFooterView(footer, null, false);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Worked example: with firstVisibleItem 6, 8 rows visible and 16 in total, 6 + 8 = 14
			// reaches 16 − 2 and a page load starts. Zero values, as when the first row is at the
			// top, start nothing.
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page when the end of the list is nearly reached
				if (firstVisibleItem!=0 && visibleItemCount!=0 && totalItemCount!=0)
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 2)
						if (!loading_more_videos && !video_limit)
						{
							if (list.getFooterViewsCount() < 1) 
								list.addFooterView(footer, null, false);
							// An earlier GetMoreVideos task is cancelled first, so only the newest
							// one passes its isCancelled checks when updating views.
							if (GetMoreVideosTask != null)
								GetMoreVideosTask.cancel(true);													
							GetMoreVideosTask = (GetMoreVideos) new GetMoreVideos().execute(list);			
						}
			}
		});
		PullToRefreshListView pullToRefreshView = (PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists_videos);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView){
				RefreshTask = (Refresh) new Refresh().execute();
			}
		});
		// The ad request is not made here; Launch's onPostExecute makes it after the list is in
		// place.
		LaunchTask = (Launch) new Launch().execute();		
		// With remove_ads set, no banner is created and adView and layout stay null, which the
		// null checks in the lifecycle methods and in Launch allow for.
		if (!preferences_notifs.getBoolean("remove_ads", false)) 
		{
			adView = new AdView(context);	
			adView.setAdUnitId(functions.getAdMobID());	
			adView.setAdSize(AdSize.SMART_BANNER);	
			layout = (LinearLayout) context.findViewById(R.id.adLayout); 
			layout.addView(adView);	            	

			adView.setAdListener(new AdListener() {	
				@Override	
				public void onAdLoaded() {										
					layout.setVisibility(View.VISIBLE);	
					shown=true;	

					// Records tv_show_ads_count = 1 once a banner has loaded on this screen.
					SharedPreferences.Editor editor = preferences_notifs.edit();  													
					editor.putInt("tv_show_ads_count",1);							
					editor.commit();			
				}	

				@Override	
				public void onAdFailedToLoad(int errorCode) {	
					if (layout!=null)
						context.runOnUiThread(new Runnable() {	
							@Override	
							public void run() {	
								layout.setVisibility(View.GONE);	
							}	            		
						});	
					System.out.println("Ad Error = "+errorCode);	
				}	
			});					

		}
	}

	@Override	
	public void onResume() {	
		super.onResume();	
		if (adView!=null)	
			adView.resume();		
		context.runOnUiThread(new Runnable() {	
			@Override	
			public void run() {	

				
				// After GetVideos displayed a list, only the pull indicator is completed.
				// Otherwise, when a list was built while stopped, it is bound here and the
				// progress and no-connection screens are hidden.
				if (tv_refresh)
				{
					((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).onRefreshComplete();						

				}
				else if (!running && stop_before)
				{
					// The list was loaded while the fragment was stopped: show it now
					View List = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos));	            		
					context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);							
					context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);		  
					List.setVisibility(View.VISIBLE);	
					((PullToRefreshBase<ListView>)List).getRefreshableView().setAdapter(Videos_Schedule);						
					loading_more_videos=false;
					((PullToRefreshBase<ListView>)List).onRefreshComplete();
					stop_before=false;
				}
				if (item!=null)
					functions.hideActionBarProgress(item);	
				// Both flags are set after the deferred work, so tasks that finish later update
				// views directly.
				running=true;
				paused=false;
				System.out.println("On Resume Videos");	               
			}	        
		});	


		// Each resume sends a screen view named MHSC TV through the analytics tracker.
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		v3EasyTracker.set("&cd","MHSC TV");
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}	

	@Override	
	public void onPause() {	
		super.onPause();	
		// A paused fragment may still be visible, so tasks keep updating views: they test running
		// || paused.
		paused=true;
		if (adView!=null) 	
			adView.pause();		
		System.out.println("On Pause Videos");	
	}	

	@Override
	public void onStart()
	{
		super.onStart();
		paused=false;
		System.out.println("On Start Videos");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// After onStop both flags are false, so task results set stop_before instead of touching
		// views.
		running=false;
		paused=false;
		System.out.println("On Stop Videos");
	}

	@Override	
	public void onDestroy() {	
		// Aborting the requests makes a blocked execute call end early. The tasks are cancelled so
		// their UI steps are skipped through isCancelled.
		Crouton.cancelAllCroutons();
		if (httpget!=null)
			if (!httpget.isAborted())
				httpget.abort();		
		if (httpget_more!=null)
			if (!httpget_more.isAborted())
				httpget_more.abort();		

		if (LaunchTask!=null)
			LaunchTask.cancel(true);
		if (RefreshTask!=null)
			RefreshTask.cancel(true);								
		if (GetMoreVideosTask!=null)
			GetMoreVideosTask.cancel(true);			
		if (adView!=null)	 
			adView.destroy();				
		running=false;	
		paused=false;
		super.onDestroy();	
	}

	/**
	 * Fetches the first page of 15 videos on the calling background thread, rebuilds
	 * listitem_videos and the adapter, writes the per-video files, then saves the list and updates
	 * views on the UI thread. check "1" (from Refresh) compares against the row shown to count new
	 * videos; check "0" (from Launch) skips that. Network and JSON errors are reported on the UI
	 * thread and are not thrown.
	 */
	@SuppressWarnings("unchecked")
	public void GetVideos(final String check) {	

		try
		{
			// Once the list had reached its end the footer was removed; a reload adds it back and
			// clears video_limit, so scrolling can load pages again.
			if (video_limit)
			{
				final ListView List = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();
				context.runOnUiThread(new Runnable() {
					public void run() {
						List.addFooterView(footer, null, false);
					}
				});
			}
			loading_more_videos=true;
			video_limit=false; 	
			tv_refresh=false;
			// Sets the JVM-wide http.agent property before each request.
			System.setProperty("http.agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
			HttpClient httpclient = new DefaultHttpClient();	 
			httpget = new HttpGet("https://api.dailymotion.com/user/MHSCofficiel/videos?fields=thumbnail_large_url,title,created_time,duration,rating,views_total,id&limit=15");		
			CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();

			BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_SESSION_ID");
			cookie.setDomain("www.mhscfoot.com");
			cookie.setPath("/");
			cookieStore.addCookie(cookie);

			BasicClientCookie cookie_hl = new BasicClientCookie("hl", "fr");
			cookie_hl.setDomain("www.mhscfoot.com");
			cookie_hl.setPath("/");
			cookieStore.addCookie(cookie_hl);

			((AbstractHttpClient) httpclient).setCookieStore(cookieStore);

			HttpParams httpParameters = new BasicHttpParams();
			// Connection and read each time out after 30000 ms (30 seconds). A timeout surfaces as
			// an IOException and follows the offline path below.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);						
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpget.setParams(httpParameters);

			HttpResponse response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// The whole body is read line by line into one string before parsing, through a reader
			// buffer of 8 characters.
			BufferedReader reader=new BufferedReader(new InputStreamReader(is),8);
			StringBuilder sb=new StringBuilder();
			String line=null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");						  }

			JSONObject jObject = new JSONObject(sb.toString());
			no_internet_connexion_show=false;
			int id_first_object_list=0;
			String id_first_object=null;
			// On a refresh with live views, the id of the map at list position 1 is kept as the
			// previously shown first video. When views are not live, or that position holds no
			// map, "0" is used.
			if (Integer.parseInt(check)==1)
			{							
				if (running || paused)
				{
					HashMap<String, String> map = (HashMap<String, String>) ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView().getItemAtPosition(1);
					if (map!=null)
						id_first_object=map.get("id");
					else
						id_first_object="0";
				}
				else
					id_first_object="0";

			}
			else
				id_first_object="0";
			// The page fills a new list: the adapter shown keeps its own until the new adapter
			// replaces it on the UI thread.
			listitem_videos = new ArrayList<HashMap<String, String>>();
			JSONArray videos_list = jObject.getJSONArray("list");
			for(int videos_id = 0; videos_id < videos_list.length(); videos_id++){
				JSONObject c = videos_list.getJSONObject(videos_id);
				String titre = c.getString("title");			
				Calendar cal = Calendar.getInstance();
				// created_time is in seconds, so multiplying by 1000 gives the milliseconds Date
				// expects. The zero-based Calendar month is passed to ReplaceMonth as a string.
				cal.setTime(new Date(c.getLong("created_time")*1000));
				String date=String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+" "+functions.ReplaceMonth(String.valueOf(cal.get(Calendar.MONTH)))+" "+cal.get(Calendar.YEAR);
				String id = c.getString("id");
				// The position of the previously first video gives the number of new videos
				if (id.equals(id_first_object))
				{
					id_first_object_list=videos_id;
				}
				String views = c.getString("views_total");
				views=views+" vues";
				String duration = c.getString("duration");
				// Worked example: duration "125" gives 2 minutes and 5 seconds, and the
				// single-digit seconds get a leading zero, giving "2:05". A duration of "600"
				// gives "10:00".
				int minutes=Integer.parseInt(duration)/60;
				int secondes = Integer.parseInt(duration)-(minutes*60);				
				if (String.valueOf(secondes).length()==1)
					duration=minutes + ":0"+secondes;
				else
					duration=minutes + ":"+secondes;
				String photo = c.getString("thumbnail_large_url");	
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("titre", titre);
				map.put("id", id);
				map.put("views", views);
				map.put("date", date);
				map.put("duration", duration);
				// On first sight the thumbnail is downloaded to cache/videos/images/<id>.jpg and
				// the helper's return value is stored as img. Later fetches store the cached
				// file's absolute path.
				if (!new File(path+"/cache/videos/images/"+id+".jpg").exists())
					map.put("img", String.valueOf(functions.loadImageFromWebOperations(photo,path+"/cache/videos/images/"+id+".jpg")));
				else if (new File(path+"/cache/videos/images/"+id+".jpg").exists())
					map.put("img", String.valueOf(new File(path+"/cache/videos/images/"+id+".jpg").getAbsolutePath()));
				else
					map.put("img", String.valueOf(R.drawable.logo_list));
				listitem_videos.add(map);	
				// Title files are numbered from the end of the page: with 15 videos, index 0
				// writes title/15.txt and index 14 writes title/1.txt. Each file is replaced with
				// the fields joined by #SEPARATOR#.
				int numero_video=videos_list.length()-videos_id;
				File File_Notifications_Title=new File(path+"/cache/videos/title/"+numero_video+".txt");
				File File_Notifications_Id=new File(path+"/cache/videos/ids/"+id+".txt");
				// Marks this video id as already known
				File_Notifications_Id.createNewFile();
				FileOutputStream File_Id_Output = new FileOutputStream(File_Notifications_Id);
				File_Id_Output.write("test".getBytes());
				File_Id_Output.close();
				if (File_Notifications_Title.exists())
					File_Notifications_Title.delete();
				File_Notifications_Title.createNewFile(); 
				FileOutputStream File_Output = new FileOutputStream(File_Notifications_Title);
				File_Output.write((titre+"#SEPARATOR#"+id+"#SEPARATOR#"+views+"#SEPARATOR#"+date+"#SEPARATOR#"+duration+"#SEPARATOR#"+photo).getBytes());
				File_Output.close();
			}							
			final int id_first_object_list_final=id_first_object_list;
			final String id_first_object_final=id_first_object;
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The adapter is built even when views are not live, and the list is stored
					// serialized as List_Videos so the next Launch can show it without a fetch.
					Videos_Schedule = new VideosList(context.getBaseContext(), listitem_videos,R.drawable.listview_item_videos,new String[] {"titre","id","views","date","duration","img"}, new int[] {R.id.titre,R.id.id,R.id.views,R.id.date,R.id.duration,R.id.img});
					SharedPreferences.Editor editor = preferences_notifs.edit();

					try {
						editor.putString("List_Videos", functions.serialize(listitem_videos));
					} catch (IOException e) {
						e.printStackTrace();
					}
					editor.commit();						
					// When stopped, binding waits for onResume through stop_before; the views,
					// page and counters below stay untouched until then.
					if (!running && !paused)
						stop_before=true;
					else
					{
						ListView List = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();		
						List.setAdapter(Videos_Schedule);
						if (activity_menu!=null)
							activity_menu.findItem(R.id.action_playlists).setVisible(true);
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);							
						context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.ogcnicetv_listview_playlists_videos).setVisibility(View.VISIBLE);
						loading_more_videos=false;
						System.out.println("TV refreshed");
						// A full reload restarts paging, so the next scroll requests page 2.
						page=1;
						tv_refresh=true;
						if (Integer.parseInt(check)==1)
						{      	
							// Worked example: if the old first id is found at index 3 of the new
							// page, the toast says there are 3 new videos. Index 1 gives the
							// singular message, and index 0, or no match, gives the no-new-videos
							// message.
							if (id_first_object_final!="0")
							{
								if ((id_first_object_list_final)>1)
								{
									Toast Display = Toast.makeText(context, "Il y a "+(id_first_object_list_final)+" nouvelles vidéos", Toast.LENGTH_LONG);
									Display.show();
								}
								else if ((id_first_object_list_final)==1)
								{

									Toast Display = Toast.makeText(context, "Il y a 1 nouvelle vidéo", Toast.LENGTH_LONG);
									Display.show();
								}
								else
								{
									Toast Display = Toast.makeText(context, "Il n'y a pas de nouvelles vidéos", Toast.LENGTH_LONG);
									Display.show();
								}									
							}
						}
						// The playlists tip is shown on the first display, then every fifth time
						int SHOW_TV_COUNT_INT = preferences.getInt("show_tv_count", 0);				
						boolean playlist_tv_checked = preferences.getBoolean("playlist_checked", false);
						// Trace of show_tv_count: the stored value cycles 0, 1, 2, 3, 4 and back
						// to 0. While playlist_checked is false, the tip is posted twice at 0, and
						// the two long toasts show one after the other.
						if (SHOW_TV_COUNT_INT==0)
						{
							if (!playlist_tv_checked)
								for (int i=0;i<2;i++)
								{
									context.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(context, "ASTUCE : Vous pouvez accéder aux playlists de MHSC TV en cliquant sur l'icône en haut à droite.", Toast.LENGTH_LONG).show();							
										}
									});
								}
							SHOW_TV_COUNT_INT=1;															

						}
						else
						{
							SHOW_TV_COUNT_INT=SHOW_TV_COUNT_INT+1;
							if (SHOW_TV_COUNT_INT==5)
								SHOW_TV_COUNT_INT=0;
						}
						preferences.edit().putInt("show_tv_count", SHOW_TV_COUNT_INT).commit();	
						stop_before=false;
					}
				}
			});

			// Returns with video_limit still false while the API reports has_more and page is
			// below 95. Otherwise it marks the end of the list for the scroll listener.
			if (jObject.getBoolean("has_more") && page < 95)
				return;
			video_limit=true;	        
			return;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			// Clearing the loading flag lets the scroll listener try again.
			loading_more_videos=false;
			e1.printStackTrace();
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (running || paused)						
					{
						ListView List = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();	           
						if (List.getFooterViewsCount() > 0)
							List.removeFooterView(footer);
						// With no adapter yet, the full no-connection screen replaces the list and
						// hides the playlists action. With a list already shown, only a crouton
						// appears, and the flag keeps GetMoreVideos from showing its own.
						if (Videos_Schedule==null)
						{
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);							
							context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
							context.findViewById(R.id.ogcnicetv_listview_playlists_videos).setVisibility(View.INVISIBLE);
							if (activity_menu!=null)
								activity_menu.findItem(R.id.action_playlists).setVisible(false);
						}
						else
						{
							functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
							no_internet_connexion_show=true;
						}
					}
				}
			});
			e1.printStackTrace();
		} catch (JSONException e1) {
			loading_more_videos=false;
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (running || paused) 
					{
						ListView List = ((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).getRefreshableView();	           
						if (List.getFooterViewsCount() > 0)
							List.removeFooterView(footer);
						functions.Error("MHSC TV",context);
					}
				}
			});
			e1.printStackTrace();
		}			
	}

	/**
	 * Runs at start and on each retry from the no-connection screen. It shows the action bar
	 * progress, restores the saved list, then either binds it or fetches the first page with
	 * GetVideos("0"). onPostExecute hides the progress and requests the banner ad.
	 */
	private class Launch extends AsyncTask<String, Integer, Long> {
		@SuppressWarnings("unchecked")
		@Override
		protected Long doInBackground(String... Params)
		{	
			System.out.println("Launch");
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (!isCancelled() && (running || paused))
						if (activity_menu!=null)
							item = functions.showActionBarProgress(item,context,activity_menu);	           
				}
			});	


			// Restore the list saved at the last refresh
			try {
				if (preferences_notifs!=null)
					if (listitem_videos!=null)
					{
						String Object = functions.serialize(listitem_videos);
						if (Object!=null)
						{
							// The default value is the serialization of the current rows, so with
							// nothing saved the deserialized result has the same rows as before.
							String videos_prefs = preferences_notifs.getString("List_Videos", Object);
							if (videos_prefs!=null)
							{
								listitem_videos=(ArrayList<HashMap<String, String>>) functions.deserialize(videos_prefs);								
							}
						}
					}
			} catch (IOException e) {
				e.printStackTrace();
			}

			Bundle extras = getArguments();			
			// Worked example: a saved list of 15 rows builds the adapter here. With 2 or fewer
			// rows Videos_Schedule is left as it was, so on a first launch it stays null and the
			// first page is fetched.
			if (listitem_videos!=null)
				if (listitem_videos.size()>2) 
				{
					Videos_Schedule = new VideosList(context.getBaseContext(), listitem_videos,R.drawable.listview_item_videos,new String[] {"titre","id","views","date","duration","img"}, new int[] {R.id.titre,R.id.id,R.id.views,R.id.date,R.id.duration,R.id.img});
					// A refresh = "true" argument is consumed once by removing it from the
					// arguments, and leads to a pull refresh after the saved list is bound.
					if(extras !=null) 
						if (extras.getString("refresh")!=null) 
							if (extras.getString("refresh").equals("true"))
							{
								extras.remove("refresh");
								refresh=true;	
							}
				}

			// The progress screen shows only when nothing can be bound yet and the first page must
			// be fetched.
			if (Videos_Schedule==null)
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled() && (running || paused))
						{
							context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);							
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);								
						}
					}
				});					

			if (Videos_Schedule==null)
				GetVideos("0");
			else
			{
				// The saved adapter is bound directly. When the fragment is not live, stop_before
				// defers the binding to onResume.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled() && (running || paused))
						{
							list.setAdapter(Videos_Schedule);
							if (activity_menu!=null)
								activity_menu.findItem(R.id.action_playlists).setVisible(true);
							// setRefreshing runs Refresh through the listener. loading_more_videos
							// is left for GetVideos to clear when that reload ends.
							if (refresh)
							{
								((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).setRefreshing();
								refresh=false;
							}
							else
								loading_more_videos=false;	
						}
						else
							stop_before=true;
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result){

			if (!isCancelled() && (running || paused))
			{
				// The banner is requested only here, after the list is shown, and only when a
				// banner exists and remove_ads is not set.
				context.findViewById(R.id.Layout_Progress).setVisibility(View.GONE);  
				if (item!=null)
					functions.hideActionBarProgress(item);				
				if (layout!=null) 
				{
					if (adView!=null) 	
					{
						if (!preferences_notifs.getBoolean("remove_ads", false)) 
						{
							AdRequest adRequest = new AdRequest.Builder().build();	
							adView.loadAd(adRequest);
						}
					}
				}

			}

		}              
	}

	/**
	 * Reloads page one with check "1" so that new videos are counted. onPostExecute ends the pull
	 * indicator and hides the action bar progress when the fragment is still live.
	 */
	private class Refresh extends AsyncTask<String, Integer, Long> {
		@Override
		protected Long doInBackground(String... Params)
		{	
			System.out.println("Refresh");
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isCancelled() && (running || paused))
						if (activity_menu!=null)
							item = functions.showActionBarProgress(item,context,activity_menu);	       
				}
			});	
			GetVideos("1");	
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (!isCancelled()  && (running || paused))
			{
				System.out.println("Refresh End");
				((PullToRefreshListView)context.findViewById(R.id.ogcnicetv_listview_playlists_videos)).onRefreshComplete();
				if (item!=null)
					functions.hideActionBarProgress(item);	       
			}
		}
	}

	/**
	 * Fetches page + 1 on a background thread and appends its rows to the bound list on the UI
	 * thread. It ends with a crouton when the last page is reached; errors remove the footer.
	 */
	private class GetMoreVideos extends AsyncTask<ListView, Integer, Long> {
		@Override
		protected Long doInBackground(final ListView... params)
		{			
			try
			{					
				loading_more_videos=true;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled() && (running || paused))
							if (activity_menu!=null)
								item = functions.showActionBarProgress(item,context,activity_menu);                
					}
				});		      

				// Worked example: with page 1 this requests page=2. page itself becomes 2 only on
				// the UI thread, after a non-empty page has been appended.
				int new_current_page = page + 1;		
				System.setProperty("http.agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

				HttpClient httpclient = new DefaultHttpClient();	 
				httpget_more = new HttpGet("https://api.dailymotion.com/user/MHSCofficiel/videos?fields=thumbnail_large_url,title,created_time,duration,rating,views_total,id&limit=15&page="+new_current_page);		
				CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();

				BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_SESSION_ID");
				cookie.setDomain("www.mhscfoot.com");
				cookie.setPath("/");
				cookieStore.addCookie(cookie);

				BasicClientCookie cookie_hl = new BasicClientCookie("hl", "fr");
				cookie_hl.setDomain("www.mhscfoot.com");
				cookie_hl.setPath("/");
				cookieStore.addCookie(cookie_hl);

				((AbstractHttpClient) httpclient).setCookieStore(cookieStore);

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);						
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
				httpget_more.setParams(httpParameters);

				HttpResponse response = httpclient.execute(httpget_more);

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader=new BufferedReader(new InputStreamReader(is),8);
				StringBuilder sb=new StringBuilder();
				String line=null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				JSONObject jObject = new JSONObject(sb.toString());       
				System.out.println("HAS MORE == "+jObject.getBoolean("has_more"));

				no_internet_connexion_show=false;

				// The page's videos are gathered in listitem_more and appended on the UI thread to
				// listitem_videos, the list the adapter holds; notifyDataSetChanged then shows them.
				final ArrayList<HashMap<String, String>> listitem_more = new ArrayList<HashMap<String, String>>();
				JSONArray videos_list = jObject.getJSONArray("list");
				for(int videos_id = 0; videos_id < videos_list.length(); videos_id++){
					JSONObject c = videos_list.getJSONObject(videos_id);
					String titre = c.getString("title");			
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(c.getLong("created_time")*1000));
					String date=String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+" "+functions.ReplaceMonth(String.valueOf(cal.get(Calendar.MONTH)))+" "+cal.get(Calendar.YEAR);
					String id = c.getString("id");
					String views = c.getString("views_total");
					views=views+" vues";
					String duration = c.getString("duration");
					int minutes=Integer.parseInt(duration)/60;
					int secondes = Integer.parseInt(duration)-(minutes*60);				
					if (String.valueOf(secondes).length()==1)
						duration=minutes + ":0"+secondes;
					else
						duration=minutes + ":"+secondes;
					String photo = c.getString("thumbnail_large_url");	
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("titre", titre);
					map.put("id", id);
					map.put("views", views);
					map.put("date", date);
					map.put("duration", duration);
					if (!new File(path+"/cache/videos/images/"+id+".jpg").exists())
						map.put("img", String.valueOf(functions.loadImageFromWebOperations(photo,path+"/cache/videos/images/"+id+".jpg")));
					else if (new File(path+"/cache/videos/images/"+id+".jpg").exists())
						map.put("img", String.valueOf(new File(path+"/cache/videos/images/"+id+".jpg").getAbsolutePath()));
					else
						map.put("img", String.valueOf(R.drawable.logo_list));

					// Appended videos get empty id files only; title files are written by
					// GetVideos alone.
					File Notification_File = new File(path+"/cache/videos/ids/"+id+".txt");
					if (!Notification_File.exists())
						Notification_File.createNewFile();
					listitem_more.add(map);			
				}					
				// An empty page appends nothing and leaves page unchanged.
				if (videos_list.length()>0)
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							page=page+1;	
							// The adapter is told of its new rows even while stopped.
							listitem_videos.addAll(listitem_more);
							Videos_Schedule.notifyDataSetChanged();
							if (!isCancelled() && (running || paused))
							{	
								if (activity_menu!=null)
									activity_menu.findItem(R.id.action_playlists).setVisible(true);
								loading_more_videos=false;																
							}
							else
								loading_more_videos=false;
						}
					});							
				// Same end test as in GetVideos: has_more must be true and page below 95 for
				// scrolling to continue.
				if (jObject.getBoolean("has_more") && page < 95)
					return null;
				else
					video_limit=true;
				// Reached only at the end of the list: a crouton tells the user that all videos
				// are displayed.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (running || paused)
							functions.ShowCrouton(context, "Toutes les vidéos sont affichées.");
					}
				});
				return null;
			} catch (UnsupportedEncodingException e) {
				loading_more_videos=false;
				e.printStackTrace();
			} catch (IOException e) {
				loading_more_videos=false;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (running || paused) 
						{
							// Removing the footer after a failed page leaves no loading row.
							// video_limit is unchanged, so scrolling again re-adds the footer and
							// retries.
							if (params[0].getFooterViewsCount() > 0)
								params[0].removeFooterView(footer);	            	     
							if (!no_internet_connexion_show)
							{
								functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
								no_internet_connexion_show=true;
							}
						}
					}
				});
				e.printStackTrace();
			} catch (JSONException e) {
				loading_more_videos=false;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (running || paused) 
						{
							if (params[0].getFooterViewsCount() > 0)
								params[0].removeFooterView(footer);	            	     
							functions.Error("MHSC TV",context);
						}
					}
				});
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (!isCancelled() && (running || paused))	 {
				PullToRefreshBase<ListView> view = (PullToRefreshBase<ListView>)context.findViewById(R.id.ogcnicetv_listview_playlists_videos);	     					        	        	         
				// At the end of the list the footer is removed for good, until a reload in
				// GetVideos adds it back.
				if (video_limit)
					if (view.getRefreshableView().getFooterViewsCount() > 0)
						view.getRefreshableView().removeFooterView(footer);
				view.onRefreshComplete();
				if (item!=null)
					functions.hideActionBarProgress(item);	
			}
		}              
	}

	/**
	 * SimpleAdapter that binds each row map to the row views through the given keys and ids.
	 * getView only adjusts the title style afterwards.
	 */
	public class VideosList extends SimpleAdapter {

		public VideosList(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			// The id is read back from the bound R.id.id text, so the row layout must contain that
			// view and the id key must stay mapped to it.
			final String id = (String) ((TextView) view.findViewById(R.id.id)).getText();
			// Titles of videos not yet watched are shown in bold
			if (new File(path+"/cache/videos/viewed/"+id+".txt").exists())
				((TextView) view.findViewById(R.id.titre)).setTypeface(null, Typeface.NORMAL);
			else
				((TextView) view.findViewById(R.id.titre)).setTypeface(null, Typeface.BOLD);

			return view;
		
		}
	}

}
