package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MHSC_24h extends Fragment {
	private HttpGet httpget; //Complete Information Link
	/**
	 * Set when results arrive while the views may not be touched. onResume then attaches
	 * News_Schedule and shows the list.
	 */
	private boolean stop_before; //News were loaded while stopped, the adapter has to be set on resume
	private boolean news_refresh; //Is the information have to be set
	/**
	 * running is true from creation or resume until stop, destroy or a row click. paused is true
	 * only between onPause and the next onStart or onStop. "running || paused" is the test for
	 * whether the views may be touched.
	 */
	private boolean running; //Is the activity running
	private boolean shown; //Is ADMOB launched
	private MHSC_fonctions functions; //Our functions
	private SharedPreferences preferences_notifs; //Préférences avec News recu Numéro, News sauvegardé Derniere et tableau ID
	private boolean paused; //Is the activity running
	private boolean refresh; //Refresh requested at launch
	private String path; //Application path
	private boolean loading_more_news; //Is it loading more news and updating the whole list
	private MenuItem item; //Action Bar option
	private Menu activity_menu; //Action Bar
	private SharedPreferences preferences; //Settings preferences
	private Activity context; //Activity Context
	private ListView list; //List News to Schedule
	private ClearListNews News_Schedule; //Start the adapter and schedule many news after
	private ArrayList<HashMap<String, String>> listItem; //News and informations for adapter
	private final static String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS"; //Notifications preferences name
	private Refresh RefreshTask; //Update News and pdate action bar progress
	private Launch LaunchTask; //Start first task and get news to schedule
    private AdView adView; //AdView
    private LinearLayout layout; //AdMob Layout

	public class ClearListNews extends SimpleAdapter { //Override SimpleAdapter to change typeface of non-read news
		
		public ClearListNews(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to); //Load resource
		}
		
		@Override
		public View getView (final int position, View convertView, ViewGroup parent) {
			View view = null;
			// Rows are built only while the views are usable; otherwise null is returned.
			if (running || paused) {
				view = super.getView(position, convertView, parent); //Get Views
				// Reads back the id placed in R.id.id_news through the "id" key of the adapter
				// mapping.
				final String id = (String)((TextView)view.findViewById(R.id.id_news)).getText(); //Get article ID
				final TextView title = (TextView)view.findViewById(R.id.titre); //Get article Views
				// An article counts as read once its content file "<id>.txt" exists under
				// cache/24h/content. Unread titles are shown in bold.
				if(new File(path + "/cache/24h/content/"+ id + ".txt").exists()) { title.setTypeface (null, Typeface.NORMAL); } else {title.setTypeface (null, Typeface.BOLD);} //Is the article read or not to change typeface style
			}
			return view; //Return the final listview item
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.news, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The banner is rebuilt only if an ad has already been shown. A smart banner is sized for
        // the current screen, so a new view is created and loaded after a configuration change.
        // The layout stays hidden until onAdLoaded.
        if(shown) {
            layout.setVisibility(View.GONE);
            adView.destroy();
            adView = new AdView(context);
            adView.setAdUnitId(functions.getAdMobID());
            adView.setAdSize(AdSize.SMART_BANNER);
            layout.removeAllViews();
            layout.addView(adView);

            adView.setAdListener(new AdListener () {
                @Override
                public void onAdLoaded() { //Display ADMOB ads
                    layout.setVisibility(View.VISIBLE);
                    shown = true; //Ads loaded
                }

                @Override
                public void	onAdFailedToLoad(int errorCode) {
                    if(layout != null) {
                        // The layout is hidden on the UI thread because it is a view change.
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                layout.setVisibility(View.GONE); //Hide ADMOB ads
                            }
                        });
                    }
                    System.out.println("Ad Error = "+errorCode); //Handle ADMOB Error
                }
            }); //Display ADMOB ads

            AdRequest adRequest = new AdRequest.Builder().build(); //Build AdRequest
            adView.loadAd(adRequest); //Load and show AdRequest
        }
        super.onConfigurationChanged(newConfig);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { //Action Bar
        activity_menu = menu;
        getActivity().getMenuInflater().inflate(R.menu.news, menu); //Load Menu Action Bar layout
        System.out.println("Inflate"); //Debug
        // Restores the action bar progress when the menu is rebuilt while a fetch is still
        // running.
        if(loading_more_news) item = functions.showActionBarProgress(item,context,activity_menu); //Show Action Bar and Layout ProgressBar
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_refresh) { //Force pull down Listview to refresh
            // Puts the pull-to-refresh view into its refreshing state instead of starting a task
            // directly.
            PullToRefreshBase<ListView> pull = (PullToRefreshBase<ListView>)context.findViewById(R.id.news_listview);
            pull.setRefreshing();
            result = true;
        }
        else result = super.onOptionsItemSelected(item); //Super call
        return result;
    }
	
	@SuppressLint("InlinedApi")
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("On Create News"); //Debug
        super.onActivityCreated(savedInstanceState);
        context = getActivity(); //Get Activity Context
		functions = new MHSC_fonctions(); //Create functions
		running = true; refresh = false; shown = false; news_refresh = false; paused = false; stop_before = false;
		listItem = new ArrayList<HashMap<String, String>>(); //Create empty news array list
        setHasOptionsMenu(true);

		try {
			path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir; //Get application path
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context); //Get settings preferences
		
		list = ((IPullToRefresh<ListView>)context.findViewById(R.id.news_listview)).getRefreshableView(); //Get the ListView inside PullToRefresh
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() { //Set on click event
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// running is cleared before the article opens. A fetch that ends later then defers
				// its adapter through stop_before instead of touching views that are being
				// replaced.
				running = false; paused = false;
				ReadNews(position); //Read News
			}
		}); //Set on Click Event

		PullToRefreshListView pullToRefreshView = (PullToRefreshListView)context.findViewById(R.id.news_listview); //Set pullToRefresh
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() { //Set On Refresh Event
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) { 
				// Each pull starts a new Refresh. RefreshTask keeps only the latest one, and
				// onDestroy cancels that one.
				RefreshTask = (Refresh) new Refresh().execute(); //Update Action and refresh
			}
		}); //Set on Refresh event
		
		//If not connected to the internet, click retry to launch the Async Task launch
		RelativeLayout No_Connexion_Layout = (RelativeLayout) context.findViewById(R.id.No_Connexion); //Set No connection with internet refresh button click
		// Retry runs the full Launch again, cache check included, not just a fetch.
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() { //On button retry click
			public void onClick(View v) { //Refresh after connexion internet problem
				System.out.println("Click");
				LaunchTask = (Launch) new Launch().execute(); //Update Action and refresh
			}					
		}); //On button retry click

        // Opening this screen clears the pending 24h notification count, description and id list.
        preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS); //Get notifications preferences
		SharedPreferences.Editor editor = preferences_notifs.edit(); //Start edit mode
        editor.putInt("notifications_24h_count", 0);
        editor.putString("notifications_24h_desc", null);
        editor.putString("notifications_24h_ids", null);
        editor.commit(); //Stop edit mode
        LaunchTask = (Launch) new Launch().execute(); //Update Action and refresh (reads preferences_notifs)

        if(!preferences_notifs.getBoolean("remove_ads", false)) { //If ads are not removed
            adView = new AdView(context);
            adView.setAdUnitId(functions.getAdMobID());
            adView.setAdSize(AdSize.SMART_BANNER);

            layout = (LinearLayout) context.findViewById(R.id.adLayout);
            layout.addView(adView);

            adView.setAdListener(new AdListener () {
                @Override
                public void onAdLoaded() { //Display ADMOB ads
                    layout.setVisibility(View.VISIBLE);
                    shown = true; //Ads loaded
                    SharedPreferences.Editor editor = preferences_notifs.edit(); //Start edit mode
                    // Records that an ad was shown on this screen.
                    editor.putInt("24h_show_ads_count", 1);
                    editor.commit(); //Stop edit mode
                }

                @Override
                public void	onAdFailedToLoad(int errorCode) {
                    if(layout != null) {
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                layout.setVisibility(View.GONE); //Hide ADMOB ads
                            }
                        });
                    }
                    System.out.println("Ad Error = "+errorCode); //Handle ADMOB Error
                }
            }); //Display ADMOB ads
        } //If ads are not removed
	}
	
	public void ReadNews(int position) {
		Fragment read_news = new MHSC_read_news(); //Create MHSC_read_news from Class
		String link = ((HashMap<String,String>) list.getItemAtPosition(position)).get("link"); //Get news link to send to MHSC_read_news
		Bundle bundle_news = new Bundle(); //Create bundle
		bundle_news.putString("link", link); //Add news link to bundle
		bundle_news.putBoolean("24h", true); //Mark as 24h news
		read_news.setArguments(bundle_news); //Add bundle to class
        // The article replaces this fragment under the tag "read_24h". The transaction is not
        // added to the back stack.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.Content, read_news, "read_24h").commit();
	}

    @Override
    public void onResume() {
           super.onResume();

        if(adView != null) adView.resume();

        // If news_refresh is set, GetNews already attached the adapter, so only the pull indicator
        // is closed here. Otherwise the results deferred by stop_before are shown now.
        context.runOnUiThread(new Runnable() { public void run() {
            if(news_refresh)  { //If refresh
                PullToRefreshBase<ListView> pull = (PullToRefreshBase<ListView>)context.findViewById(R.id.news_listview); //Get Reference
                pull.onRefreshComplete(); //Stop Refresh
            } else if(!running && stop_before) {
                View List = context.findViewById(R.id.news_listview); //Get ListView
                context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE); //Hide Progress layout
                context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE); //Hide No Connexion layout
                List.setVisibility(View.VISIBLE); //Show ListView
                ((ListView)((PullToRefreshBase<?>)List).getRefreshableView()).setAdapter(News_Schedule); //Schedule News
                ((PullToRefreshBase<?>)List).onRefreshComplete(); //Complete Pull To refresh
                loading_more_news = false; stop_before = false;
            }
            if(item != null) functions.hideActionBarProgress(item);
            running = true; paused = false;
            System.out.println("On Resume News"); //Debug
        }});

        Tracker v3EasyTracker = EasyTracker.getInstance(context);
        v3EasyTracker.set("&cd", "24h/24h");
        v3EasyTracker.send(MapBuilder.createAppView().build());
    }
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if(adView != null)  adView.pause();
        System.out.println("On Pause News");
    }
    @Override
    public void onStart() {
        super.onStart();
        paused = false;
        System.out.println("On Start News");
    }
    @Override
    public void onStop() {
        super.onStop();
        running = false; paused = false;
        System.out.println("On Stop News");
    }
    @Override
    public void onDestroy() {
        Crouton.cancelAllCroutons();
        // Aborting the request makes a blocked execute or read throw IOException, so GetNews ends
        // through its IOException branch. cancel(true) also interrupts both tasks.
        if(httpget != null && !httpget.isAborted()) httpget.abort();
        if(LaunchTask != null) LaunchTask.cancel(true);
        if(RefreshTask != null) RefreshTask.cancel(true);
        if(adView != null) adView.destroy();
        running = false; paused = false;
        System.out.println("On Destroy News");
        super.onDestroy();
    }
	
	public void GetNews(String params) { //const String URL  http://www.mhscfoot.com
		System.out.println("Get News");
		try { //If error try/catch called
			// loading_more_news is set before the network call. A menu created during the fetch
			// then shows the progress item in onCreateOptionsMenu.
			loading_more_news = true; news_refresh = false; //Init variables
            // This sets the http.agent system property for the whole process, not just this
            // request.
            System.setProperty("http.agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

			HttpClient httpclient = new DefaultHttpClient(); //Http Client to connect to website
			httpget = new HttpGet("http://www.mhscfoot.com/articles"); //Define URL

            CookieStore cookieStore = ((AbstractHttpClient)httpclient).getCookieStore(); //Get Cookie Store from Http Client
            BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_PHPSESSID"); //Create cookie with ID and value
            cookie.setDomain("www.mhscfoot.com"); //Set domain
            cookie.setPath("/"); //Set path
            cookieStore.addCookie(cookie); //Add cookie
            BasicClientCookie cookie2 = new BasicClientCookie("hl", "fr"); //Start create local cookie request
            cookie2.setDomain("www.mhscfoot.com"); //Define local cookie domain
            cookie2.setPath("/"); //Define local cookie path
            cookieStore.addCookie(cookie2); //Add local cookie
			((AbstractHttpClient)httpclient).setCookieStore(cookieStore); //Updating cookieStore to include new cookie

			HttpParams httpParameters= new BasicHttpParams(); //Start Create connexion parameters to manage time-out
			// 30000 ms is 30 seconds, for both connecting and waiting on the socket.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000); //Set 30 seconds connect timeout
			HttpConnectionParams.setSoTimeout(httpParameters, 30000); //Sent 30 seconds socket timeout
			httpget.setParams(httpParameters); //Give the time-outs to the request
			
			// execute blocks until the response headers arrive. GetNews is only called from the
			// doInBackground methods of Launch and Refresh.
			InputStream is = httpclient.execute(httpget).getEntity().getContent(); //Connect to the URL and get reader and get content             
			BufferedReader reader = new BufferedReader(new InputStreamReader(is),8); //Get reader

			int i = 0, x = 0, start_length = 0; //Init variables
			// All six arrays share the index i and have 30 slots, so only the page's first 30
			// titles are read. The rows are built from the filled slots only.
			String[] values = new String[30]; //Set Titles Array (Only Way)
            String[] categories = new String[30]; //Categories Array
            String[] dates = new String[30]; //Dates Array
            String[] photos = new String[30]; //Photos Array
			String[] id = new String[30]; //Final File ID Array
			String[] links = new String[30]; //Links Array
			String[] display = new String[30]; //Array to not re-display news

			// start_length is the number of cached title files before this fetch. It is taken only
			// on a refresh while the views are usable; 0 turns the new-article toast off.
			if(params.toString().equals("refresh") && (running || paused)) start_length = functions.listFiles(path + "/cache/24h/title").length; //Get old number of news precedently saved

            boolean get_title = false, get_date = false;
			boolean error_server = false;
			
			StringBuilder Builder = new StringBuilder();
			while(true) { //Read the whole page
				String line = reader.readLine();
				if(line == null) break;
				Builder.append(line);
			}

			// The page is cut on '>' and each piece gets its '>' back, so every piece is one tag
			// plus the text before it. For example, "<span class=\"fi-date\">abc</span>" becomes
			// "<span class=\"fi-date\">" and "abc</span>".
			String[] split = Builder.toString().split(">");
			boolean start = true;

			for(int t = 0; t < split.length && i < values.length; t++) {
				String line = split[t]+">";
				// An error page stops the parse: t is pushed to the end and start is cleared.
				// error_server then picks the "overloaded" message below.
				if(line.indexOf("Erreur 500</title>") != -1) {
					start = false;
					error_server = true;
					t = split.length;
				}
				if(start) { //Start command to define infos
                    if(line.indexOf("class=\"item-fi") != -1) { //Get String Link and ID
                        // The link is the text between the first double quote and the last "\"
                        // class" in the tag. For example, <a href="/x" class="item-fi"> gives
                        // "/x".
                        links[i] = line.substring(line.indexOf("\"")+1, line.lastIndexOf("\" class"));
                        // The offset 11 is one past the 10-character "/depeches/", so the
                        // character right after the marker is cut too. If the marker is missing,
                        // indexOf gives -1 and the cut starts at index 10.
                        String link = links[i].substring(links[i].indexOf("/depeches/")+11, links[i].length());
                        id[i] = functions.TextToID(link);
                    }
                    // The date text is the piece that closes the span after the opening tag.
                    // get_date carries over between pieces until "</span>" is seen.
                    if(line.indexOf("<span class=\"fi-date\">") != -1) {
                        get_date = true;
                    } else if(get_date && line.indexOf("</span>") != -1) {
                        get_date = false;
                        dates[i] = line.replaceAll("</span>","");
                    }
                    if(line.indexOf("<span class=\"field-content fi-title\">") != -1) {
                        get_title = true;
                    } else if(get_title && line.indexOf("</span>") != -1) {
                        get_title = false;
                        values[i] = line.replaceAll("</span>","");
                        photos[i] = "null";
                        categories[i] = "Dépêche";
                        // i moves on only when a title closes. So an item's link and date must
                        // appear before its title in the page, or they land in the slot of the
                        // next item.
                        i++;
                    }
				} //Start command to define infos
			}

			final boolean check_error_server = error_server;
			if(is != null) is.close(); //Close connection to the URL
			// If ValidNews rejects the arrays, no list is built. The message is "servers
			// overloaded" when an error page was seen, otherwise it depends on whether a network
			// is connected.
			if(!functions.ValidNews(values, categories, dates, photos, id, links)) { //Is Values correctly set to be sure there are no mistakes
				context.runOnUiThread(new Runnable() { public void run() {
					if(check_error_server) {
						// Without a list on screen, the full-screen retry layout is used. With
						// one, a crouton is shown over it.
						if(News_Schedule == null) { //If no news loaded before
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE); //Hide Layout ProgressBar
							context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE); //Show No Connexion Layout Refresh
							((TextView)context.findViewById(R.id.text2)).setText("Les serveurs sont surchargés"); //Change message
							context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE); //Hide ListView
						} else functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés."); //Else if news are loaded show new crouton
					} else {
						ConnectivityManager Connexion_Manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); //Get Connexion Manager
						NetworkInfo Network = Connexion_Manager.getActiveNetworkInfo(); //GET NetworkInfo
						if(running || paused) {
							if(Network != null && Network.isConnected()) functions.Error("actualités", context); //If connected to the internet
							else { //If not connected to the internet
								if(News_Schedule == null) { //If no news loaded before
									context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE); //Hide Layout ProgressBar
									context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE); //Show No Connexion Layout Refresh
									context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE); //Hide ListView
								} else functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet."); //Else if news loaded before show new crouton
							} //If not connected to the internet
						} //If activity is still attached
					} //Is not up to date or no internet connexion
					loading_more_news = false; //Refresh complete
				}}); //Error Data not set correctly
			} else { //Everything is correctly set
				final ArrayList<HashMap<String,String>> listItem2 = new ArrayList<HashMap<String,String>>(); //Create empty news array list
				// Every filled slot is turned into a row: ValidNews returning true means the titles
				// fill the first slots without a gap, up to all 30.
				for (int i2 = 0; i2 < functions.length(values); i2++) { //Passing the filled values which allow me to load all informations
					HashMap<String,String> map = new HashMap<String,String>(); //Create only one HashMap
					map.put("titre", String.valueOf(Html.fromHtml(values[i2]))); //Set String in ListView Layout
                    map.put("categorie", String.valueOf(Html.fromHtml(categories[i2]))); //Same here
                    map.put("date", String.valueOf(Html.fromHtml(dates[i2]))); //Same here
					map.put("link", String.valueOf(Html.fromHtml(links[i2])));
					map.put("id", String.valueOf(Html.fromHtml(id[i2]))); //Add ID from Array

                    // The title file is written once per id and never rewritten. It holds title,
                    // category, date and link joined by "#SEPARATOR#". The number of these files
                    // is what the new-article toast counts.
                    if(!new File(path + "/cache/24h/title/" + id[i2] + ".txt").exists()) { //If article title not saved yet
                        File title_news = new File(path + "/cache/24h/title/" + id[i2] + ".txt"); //Create file with title ID
                        title_news.createNewFile(); //Create txt file
                        FileOutputStream fos = new FileOutputStream(title_news); //Create FileOutputStream
                        fos.write((values[i2] + "#SEPARATOR#" + categories[i2] + "#SEPARATOR#" + dates[i2] + "#SEPARATOR#"+links[i2]).getBytes()); //Write content with separator
                        fos.close(); //Close writing with FileOutputStream
                    } //If article title not saved yet

                    // This parser sets every filled photo to "null" and leaves empty slots null.
                    // So with this page, rows always fall through to R.drawable.logo_list.
                    if (!(new File(path + "/cache/24h/images/" + id[i2] + ".jpg").exists()) && photos[i2] != null && !photos[i2].equals("null")) { //If not stored offline and not null img
                        String photo_url = photos[0];
                        // Only the first row uses the "-hd.jpg" file name. Later rows use
                        // "<id>.jpg", and the offline branch below checks the same two names in
                        // the same order.
                        if(i2 == 0) { //First news uses the HD image
                            map.put("img", String.valueOf(functions.loadImageFromWebOperations(photo_url, path + "/cache/24h/images/" + id[i2] + "-hd.jpg"))); //Load photo
                        } else map.put("img", String.valueOf(functions.loadImageFromWebOperations(photos[i2], path + "/cache/24h/images/" + id[i2] + ".jpg"))); //Load photo or empty
                    } else if (photos[i2] != null && !photos[i2].equals("null")) { //If stored offline
                        if(i2 == 0) { //First news uses the HD image
                            if(new File(path + "/cache/24h/images/" + id[i2] + "-hd.jpg").exists()) { //If image exists
                                map.put("img", String.valueOf(new File(path + "/cache/24h/images/" + id[i2] + "-hd.jpg").getAbsolutePath())); //Load photo from offline files to cache
                            } else  if(new File(path + "/cache/24h/images/" + id[i2] + ".jpg").exists()) { //If image exists
                                map.put("img", String.valueOf(new File(path + "/cache/24h/images/" + id[i2] + ".jpg").getAbsolutePath())); //Load photo from offline files to cache
                            } else map.put("img", String.valueOf(R.drawable.logo_list)); //No image stored
                        } else if(new File(path + "/cache/24h/images/" + id[i2] + ".jpg").exists()) { //If image exists
                            map.put("img", String.valueOf(new File(path + "/cache/24h/images/" + id[i2] + ".jpg").getAbsolutePath())); //Load photo from offline files to cache
                        } else  map.put("img", String.valueOf(R.drawable.logo_list));
                    } else map.put("img", String.valueOf(R.drawable.logo_list)); //No image stored

					boolean add = true;//Is not displayed yer
					// Duplicates are found by numeric value, so every id must parse as an int.
					// "007" and "7" count as the same article, and only the first one is kept.
					for (int ii = 0; ii < display.length; ii++) { if(display[ii] != null && Integer.parseInt(display[ii]) == Integer.parseInt(id[i2])) add = false;} //Not already added
					if(add) { listItem2.add(map); display[x] = id[i2]; x++; } //If is not already displayed add parse to news array and add new ID to display boolean list
				} //Passing the filled values

				final int first_length = start_length;
				context.runOnUiThread(new Runnable() { //Modification in UI
					@SuppressLint("InlinedApi")
					public void run() {
						listItem = listItem2; //Apply Match News
						// The from and to arrays pair by index. "id" must stay mapped to
						// R.id.id_news because getView reads the article id from that view.
						News_Schedule = new ClearListNews(context.getBaseContext(), listItem, R.drawable.listview_item_news, new String[] { "img", "titre", "categorie", "date", "link", "id"}, new int[ ] { R.id.img, R.id.titre, R.id.categorie, R.id.date, R.id.link, R.id.id_news }); //Schedule news
						SharedPreferences.Editor editor = preferences_notifs.edit(); //Start edit mode
						// The list is saved under "List_24h" so Launch can show it before any
						// network call. If serialization fails, the previous saved list stays.
						try { editor.putString("List_24h", functions.serialize(listItem)); } catch (IOException e) { e.printStackTrace(); }//Save the news list
						editor.commit(); //Stop edit mode
						// When results arrive after onStop, they are saved but not shown.
						// stop_before hands the adapter to onResume.
						if(!running && !paused) stop_before = true; //Save news and images even if not running or alive
						else {
							ListView List = ((IPullToRefresh<ListView>)context.findViewById(R.id.news_listview)).getRefreshableView(); //Get the ListView inside PullToRefresh
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE); //Hide Layout ProgressBar
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE); //Hide No Connexion Layout Refresh
							context.findViewById(R.id.news_listview).setVisibility(View.VISIBLE); //Show ListView
							List.setAdapter(News_Schedule); //If not already loaded or connected to the internet
							news_refresh = true; //Update is complete
							loading_more_news = false; //To avoid Showing Actionbar animation on non-existent listview view

							// The toast shows the growth in title files since the fetch began. For
							// example, 40 before and 43 after gives "Il y a 3 nouveaux flash
							// infos", and 40 after gives the "no new" message.
							if(params.toString().equals("refresh") && first_length != 0) { //Show number of new articles
								int end_length = functions.listFiles(path + "/cache/24h/title").length;
								int articles = end_length - first_length;
								if(articles > 1) { Toast Display = Toast.makeText(context, "Il y a " + articles + " nouveaux flash infos", Toast.LENGTH_LONG); Display.show(); } //Show number of new articles
								else if(articles == 1) { Toast Display = Toast.makeText(context, "Il y a 1 nouveau flash info", Toast.LENGTH_LONG); Display.show(); } //Show number of new articles
								else { Toast Display = Toast.makeText(context, "Il n'y a pas de nouveaux flash infos", Toast.LENGTH_LONG); Display.show(); } //Show number of new articles
							} //Show number of new articles
							
							int count = preferences.getInt("show_24h_count", 0); //Get the number of refresh
							SharedPreferences preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS); //Notifications preferences
							boolean news = preferences_notifs.getBoolean("notifications_24h", true); //If notifications are enabled
							// The counter is stored in the default preferences and goes back to 0
							// when it reaches 20. The hint appears only if "notifications_24h" is
							// false.
							if(++count == 20) { //Every 20 refreshes, remind how to enable notifications if they are disabled
								// The same toast is queued twice, so the hint stays up for two
								// LENGTH_LONG periods.
								if(!news) for(int i = 0; i < 2; i++) context.runOnUiThread(new Runnable() { public void run() { Toast.makeText(context, "ASTUCE : Vous pouvez activer les notifications pour les nouveaux flash infos dans les réglages de l'application.", Toast.LENGTH_LONG).show(); }}); //Run on UI Thread the message
								count = 0;
							} //Every 20 refreshes
							preferences.edit().putInt("show_24h_count", count).commit(); //Apply new count
							stop_before = false;
						} //If is activity is running
					} //To display everything
				}); //Modification in UI
			} //Everything is correctly set

		} catch (UnsupportedEncodingException e) { //Encoding error catch
			loading_more_news = false;
			context.runOnUiThread(new Runnable() { public void run() {
				if(running || paused) {
					if(News_Schedule == null) { //If no news loaded before
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE); //Hide Layout ProgressBar
						context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE); //Show No Connexion Layout Refresh
						context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE); //Hide ListView
					} else functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet."); //Else if news loaded before show new crouton
				}
			}});
			e.printStackTrace();
		} catch (IOException e) { //Connexion closed catch
			loading_more_news = false;
			context.runOnUiThread(new Runnable() { public void run() {
				if(running || paused) {
					if(News_Schedule == null) { //If no news loaded before
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE); //Hide Layout ProgressBar
						context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE); //Show No Connexion Layout Refresh
						context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE); //Hide ListView
					} else functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet."); //Else if news loaded before show new crouton
				}
			}});
			e.printStackTrace();
		} //Connexion closed latch
	}
	
	private class Launch extends AsyncTask<String, Integer, Long> {
		@SuppressLint("InlinedApi")
		protected Long doInBackground(String... urls) {
			context.runOnUiThread(new Runnable() { public void run() {
				// The progress item is shown only once the menu exists. Otherwise
				// onCreateOptionsMenu shows it while loading_more_news is set.
				if(!isCancelled() && (running || paused) && activity_menu != null) item = functions.showActionBarProgress(item,context,activity_menu); //Show looping progress to Action Bar
			}});
			
			System.out.println("Launch"); //Debug
			try {
				// preferences_notifs is assigned before this task is started. Were it null here,
				// the saved list would be skipped.
				if(preferences_notifs != null && listItem != null) {
					String Object = functions.serialize(listItem);
					if(Object != null) {
						// The default is the serialized current list, so with no saved entry
						// listItem gets back its own content.
						String news_prefs = preferences_notifs.getString("List_24h", Object); //Get the saved news as serializable
						if(news_prefs != null) listItem = (ArrayList<HashMap<String, String>>)functions.deserialize(news_prefs); //If news not null save to listItem
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			Bundle extras = getArguments(); //To Go to Refresh when activity start only

			// The cached list is used only when it holds more than 2 items. Otherwise
			// News_Schedule stays null and a fresh fetch runs.
			if(listItem != null && listItem.size() > 2) { //If Listitem exists and is correctly set
				SharedPreferences.Editor editor = preferences_notifs.edit(); //Start edit mode
				editor.putBoolean("launched", true); //New connexion
				editor.commit(); //Stop edit mode
				News_Schedule = new ClearListNews(context.getBaseContext(), listItem, R.drawable.listview_item_news, new String[] { "img", "titre", "categorie", "date", "link", "id"}, new int[ ] { R.id.img, R.id.titre, R.id.categorie, R.id.date, R.id.link, R.id.id_news }); //Create Schedule and add all new informations
				// The "refresh" argument is removed once used, so it starts only one refresh even
				// though the fragment keeps its arguments.
				if(extras != null && extras.getString("refresh") != null) if(extras.getString("refresh").equals("true")) { extras.remove("refresh"); refresh = true; } //If activity is news type #Update
			} //If Listitem exists and is correctly set

			if(News_Schedule == null) { //No cache basic
				context.runOnUiThread(new Runnable() { public void run() {
					if(!isCancelled() && (running || paused)) {
						context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE); //Show Layout ProgressBar
						context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE); //Hide No connexion Layout
					}
				}}); //If everything is correctly absolutely NOT set
				// GetNews runs on this background thread and blocks. onPostExecute therefore hides
				// the progress only after the fetch ends.
				GetNews("launch"); //Start GetNews on first launch
			} else { //All informations are correctly set -> #SpeedMatters
				context.runOnUiThread(new Runnable() { public void run() {
					if(!isCancelled() && (running || paused)) {
						list.setAdapter(News_Schedule); //Schedule News
						if(refresh) { //If activity is news type #Update
							IPullToRefresh<ListView> listpull = ((IPullToRefresh<ListView>)context.findViewById(R.id.news_listview)); //Get PullToRefresh
							listpull.setRefreshing(); //Start refresh
							refresh = false; //Refresh request handled
						} else loading_more_news = false; //No refresh #End refresh
					} else stop_before = true; //Set the adapter on resume if not running
				}}); //#Double Refresh
			} //All informations are setcorrectly set -> #SpeedMatters
			return null;
		}
		
		protected void onPostExecute(Long result) { //End everything at the end
			if(!isCancelled() && (running || paused)) { //If activity is alive
				System.out.println("Launch End"); //Debug
				context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE); //Hide Layout ProgressBar
				if(item != null) functions.hideActionBarProgress(item); //Hide looping progress to Action Bar

                // Ads are requested only once Launch has finished and the views are still usable.
                // This applies only when the "remove_ads" flag is not set.
                if(layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads", false)) { //If ads are not removed
                    AdRequest adRequest = new AdRequest.Builder().build(); //Build AdRequest
                    adView.loadAd(adRequest); //Load and show AdRequest
                }
			} //If activity is alive
		} //End everything at the end
	} //Launch task #Override Asynctask
	
	private class Refresh extends AsyncTask<String, Integer, Long> { //Refresh task News
		protected Long doInBackground(String... urls) {
			System.out.println("Refresh"); //Debug
			context.runOnUiThread(new Runnable() { public void run() {
				if(!isCancelled() && (running || paused) && activity_menu != null) item = functions.showActionBarProgress(item,context,activity_menu); //Show looping progress to Action Bar
			}});
			GetNews("refresh"); //Get News
			return null;
		} //Refresh any infos
		
		protected void onPostExecute(Long result) { //End everything at the end
			if(!isCancelled() && (running || paused)) { //If activity is alive
				System.out.println("Refresh End"); //Debug
				PullToRefreshBase<ListView> pull = (PullToRefreshBase<ListView>)context.findViewById(R.id.news_listview); //Get Reference
				// Closes the pull indicator only while the views are usable. Otherwise onResume
				// closes it through news_refresh.
				pull.onRefreshComplete(); //Set Refresh complete.
				if(item != null) functions.hideActionBarProgress(item); //Hide looping progress to Action Bar
			}
		} //End everything at the end
	} //Refresh any infos #Override Asynctask
}
