/*
 * Shows the club's squad as a pull-to-refresh list inside a fragment, built from a cached copy or
 * from the team web page. On start a Launch task reads the serialized list saved under
 * "List_Effectif" in the default preferences. If that list is too short, the task calls
 * GetEffectif on its background thread. GetEffectif downloads the page, parses the players, caches
 * their photos under the app's data directory and posts the new adapter to the UI thread. A pull
 * gesture or the refresh menu item runs a Refresh task that calls GetEffectif again. The flags
 * running, paused, stop_before and loading_effectif are shared between the lifecycle callbacks and
 * the tasks, and decide whether a finished result may touch the views now or must wait for
 * onResume.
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

@SuppressLint("InlinedApi") public class MHSC_effectif extends Fragment {
	
	/**
	 * Passes every argument straight to SimpleAdapter, so each key in from is bound to the view id
	 * at the same index in to.
	 */
	public class ClearListEffectif extends SimpleAdapter {

		public ClearListEffectif(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to)
		{
			super(context,items,resource,from,to);
		}
		
	}
	
	/**
	 * Holds the request that GetEffectif most recently issued, so that onDestroy can abort a
	 * download still in flight.
	 */
	private HttpGet httpget;
	/**
	 * Stays null until a list has been loaded from the cache or the network. The error paths use
	 * this to choose between the full-screen no-connection layout and a crouton message.
	 */
	private ClearListEffectif Effectif_Schedule;
	/**
	 * Set true once a fresh download has been put on screen; onResume then only has to close the
	 * pull-to-refresh indicator.
	 */
	private boolean effectif_load;
	/**
	 * running means the fragment is started and visible. paused still counts as able to update the
	 * UI in the tasks' checks. stop_before marks a result that arrived while neither was set.
	 * loading_effectif keeps the action-bar progress visible while a download runs.
	 */
	private boolean refresh,running,paused,loading_effectif,stop_before;
	private ListView list;
	private SharedPreferences preferences;
	/**
	 * Every view lookup goes through this activity rather than through the fragment's own view.
	 */
	private Activity context;
	private Launch LaunchTask;
	/**
	 * Ad container; it is assigned only when "remove_ads" is false, so it stays null otherwise.
	 */
	private LinearLayout layout;
	private AdView adView;
    /**
     * App data directory; downloaded photos are cached under path + "/cache/effectif/images/". It
     * stays null if the package lookup fails.
     */
    private String path;
	/**
	 * Becomes true only after an ad has loaded; onConfigurationChanged rebuilds the banner only in
	 * that case.
	 */
	private boolean shown;
	/**
	 * Separate preference store that holds "remove_ads" and the ad counter
	 * "effectif_show_ads_count".
	 */
	private SharedPreferences preferences_notifs ;
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
	/**
	 * Progress item returned by showActionBarProgress, kept so that hideActionBarProgress can
	 * remove it later.
	 */
	private MenuItem item;
	private MHSC_fonctions functions;
	private Menu activity_menu;
	private Refresh RefreshTask;
	
	/* LIFE CYCLE */
	
	@Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		// The menu is kept so the background tasks can put the progress item into it after
		// inflation.
		activity_menu = menu;        
		getActivity().getMenuInflater().inflate(R.menu.effectif, menu);
		System.out.println("Inflate");
		// If the menu is recreated while a download is running, the progress indicator is shown
		// again.
		if(loading_effectif)
			item = functions.showActionBarProgress(item, context, activity_menu);
    }
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		// A smart banner's size follows the screen width, so after a rotation a new AdView is
		// created and loaded. The container stays hidden until the listener reports a load.
		if(shown)
		{
			layout.setVisibility(View.GONE);
	        adView.destroy();
	        // Create an ad.
	        adView = new AdView(context);
	        adView.setAdUnitId(functions.getAdMobID());
	        adView.setAdSize(AdSize.SMART_BANNER);
	        // Add the ad to the view hierarchy.
	        layout.removeAllViews();
	        layout.addView(adView);
	        // Request an ad.
	        adView.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	            	layout.setVisibility(View.VISIBLE);
					shown = true;
					return;
	            }
	            @Override
		        public void onAdFailedToLoad(int errorCode) {
	            	// The failure callback posts the hide to the UI thread through the activity.
	            	if(layout!=null)
	            		context.runOnUiThread(new Runnable(){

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
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch (item.getItemId()) {
		
			// setRefreshing on the pull-to-refresh view calls its refresh listener, so the menu
			// item starts the same Refresh task as a pull gesture.
			case R.id.action_refresh:
				final PullToRefreshBase<ListView> effectif_refresh = (PullToRefreshBase<ListView>) context.findViewById(R.id.effectif_listview);
				effectif_refresh.setRefreshing();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all setup waits for onActivityCreated because views are found
        // through the activity.
        return inflater.inflate(R.layout.effectif, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		functions = new MHSC_fonctions();
		// All flags are reset before the first Launch task reads them.
		running = true;
		refresh = false;
		paused = false;
		loading_effectif = false;
		shown = false;
		stop_before = false;
		effectif_load = false;
		context = getActivity();
		setHasOptionsMenu(true);
		PullToRefreshListView pullToRefreshView; 
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The pull-to-refresh view wraps a plain ListView. Adapters and click listeners go on that
		// inner list.
		list = ((PullToRefreshListView)context.findViewById(R.id.effectif_listview)).getRefreshableView();
        pullToRefreshView = (PullToRefreshListView)context.findViewById(R.id.effectif_listview);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	    	@Override
	    	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	    	{
	    		// Each pull starts a new Refresh task. Only the latest reference is kept for
	    		// cancellation in onDestroy.
	    		RefreshTask = (Refresh) new Refresh().execute();
	    	}
    	});
        try {
			path = context.getApplicationContext().getPackageManager().getPackageInfo( context.getPackageName(), 0 ).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        registerForContextMenu(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	 @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing running before leaving for the biography means a download that finishes
				// afterwards sets stop_before instead of touching the list.
				running = false;
				paused = false;
				PlayerBiographie(position);
			}
        });
        // Tapping the no-connection screen retries by starting a fresh Launch task.
        RelativeLayout No_Connexion_Layout = (RelativeLayout) context.findViewById(R.id.No_Connexion);
        No_Connexion_Layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				System.out.println("Click");
				LaunchTask = (Launch) new Launch().execute();
			}
        	
        });
        LaunchTask = (Launch) new Launch().execute();
		// MODE_MULTI_PROCESS means changes to this store made by other processes are
		// reread.
		preferences_notifs = context.getSharedPreferences ( PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS );
        // The banner is created only when ads are not removed; the ad request itself is sent later
        // by Launch.onPostExecute.
        if(preferences_notifs.getBoolean("remove_ads", false) == false)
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
					shown = true;
					SharedPreferences.Editor editor = preferences_notifs.edit();
					// Resets the ad counter to 1 after a successful load, so the next ad request
					// waits for further launches.
					editor.putInt("effectif_show_ads_count", 1);
					editor.commit();
	            }
	            @Override
		        public void onAdFailedToLoad(int errorCode) {
	            	if(layout!=null)
	            		context.runOnUiThread(new Runnable(){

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
	
	/**
	 * Copies link, numero, nom and prenom from the clicked row's map into arguments. It then
	 * replaces the "Content" container with a biography fragment tagged "biographie", without
	 * adding to the back stack.
	 */
	public void PlayerBiographie(int position)
	{
		Fragment read_player = new MHSC_joueur_biographie();
		
		// Rows are the HashMaps built by GetEffectif or restored from the cache, so these four
		// keys are present.
		HashMap<String,String> map = (HashMap)list.getItemAtPosition(position); 
		String link = map.get("link");
		String numero = map.get("numero");
		String nom = map.get("nom");
		String prenom = map.get("prenom");
		
		Bundle bundle_joueur = new Bundle();
		bundle_joueur.putString("link", link);
		bundle_joueur.putString("numero", numero);
		bundle_joueur.putString("nom", nom);
		bundle_joueur.putString("prenom", prenom);
		
		read_player.setArguments(bundle_joueur);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.Content, read_player,"biographie").commit();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
        if(adView!=null)
        	adView.resume();
	    // onResume already runs on the UI thread, so runOnUiThread executes this block at once.
	    context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// A download was shown while the fragment was active; only the refresh indicator
				// still needs closing.
				if(effectif_load)
				{
					final PullToRefreshBase<ListView>  effectif_refresh = (PullToRefreshBase<ListView>) context.findViewById(R.id.effectif_listview);
					effectif_refresh.onRefreshComplete();
				}
				else if(running==false && stop_before)
				{
			        // A result arrived while the fragment was stopped (stop_before). The stored
			        // adapter is installed now and the loading flags are cleared.
			        View List = context.findViewById(R.id.effectif_listview);
					context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
					context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
					List.setVisibility(View.VISIBLE);
					ListView list = ((PullToRefreshBase<ListView>)List).getRefreshableView();
					list.setAdapter(Effectif_Schedule);
					((PullToRefreshBase<ListView>)List).onRefreshComplete();
					loading_effectif = false;
					stop_before = false;
				}
				
				if(item!=null)
					functions.hideActionBarProgress(item);
				
				// running is set only after the pending-result check above, because that check
				// relies on the value left by onStop.
				running = true;
				paused = false;
				System.out.println("On Resume Effectif");
			}
		});    
    	 // Sends an analytics screen view named "Effectif" on every resume.
    	 Tracker v3EasyTracker = EasyTracker.getInstance(context);
		 v3EasyTracker.set("&cd", "Effectif");
       	 v3EasyTracker.send(MapBuilder.createAppView().build()); 

	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
		if(adView!=null)
    		adView.pause();
        // The tasks' checks treat a paused fragment like a running one, so results may still
        // update the views while paused.
        paused = true;
    }
	
    @Override
    public void onStart()
    {
    	super.onStart();
    	paused = false;
    }
    
	@Override
	public void onStop()
	{
	    super.onStop();
	    // Once stopped, finishing tasks record stop_before instead of updating views; onResume
	    // replays the result.
	    running = false;
	    paused = false;
	}
	
	@Override
    public void onDestroy()
	{
		Crouton.cancelAllCroutons();
    	// Aborting the request makes a blocking execute or read in GetEffectif end with an
    	// IOException. Cancelling the tasks makes their UI callbacks skip their work.
    	if(httpget!=null&&httpget.isAborted()==false)
    		httpget.abort();
    	if(LaunchTask!=null)
    		LaunchTask.cancel(true);
    	if(RefreshTask!=null)
    		RefreshTask.cancel(true);
		running = false;
		paused = false;
		if(adView!=null)
    		adView.destroy();
    	super.onDestroy();
	}		
	
	/* FONCTIONS */
	@SuppressLint("DefaultLocale")
	public void GetEffectif()
	  {
	    // Runs on a task's background thread, blocking on the network. All view changes go through
	    // runOnUiThread, and success or each kind of failure ends in its own UI update.
	    try
	    {
	      // i is the slot of the player being parsed. It advances only when the player's photo is
	      // read, so the number, name and link written before that share the same slot.
	      int i = 0; 
	      boolean get_numero=false,get_image=false,get_link=false,get_name=false,error_server=false,start=true;
	      // Parallel arrays with 70 slots, one entry per player at the same index.
	      String link[] = new String[70],photo[] = new String[70],nom[] = new String[70],prenom[] = new String[70],numero[] = new String[70];
	      // Marks a download as running, so a recreated menu shows progress.
	      loading_effectif = true;
	      effectif_load = false; 
	      // Sets the process-wide "http.agent" system property before the request is built.
	      System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
	      HttpClient httpclient = new DefaultHttpClient();
	      httpget = new HttpGet("http://www.mhscfoot.com/effectif/2014-2015/premiere");
	      // Two cookies are added to the client's store for the site's domain at the root path, so
	      // they are sent with this request.
	      CookieStore cookieStore = ((AbstractHttpClient)httpclient).getCookieStore();
	      BasicClientCookie cookie = new BasicClientCookie("PHPSESSID","YOUR_PHPSESSID");
	      cookie.setDomain("www.mhscfoot.com");
	      cookie.setPath("/");
	      cookieStore.addCookie(cookie);
	      BasicClientCookie cookie1 = new BasicClientCookie("hl","fr");
	      cookie1.setDomain("www.mhscfoot.com");
	      cookie1.setPath("/");
	      cookieStore.addCookie(cookie1);
	      ((AbstractHttpClient)httpclient).setCookieStore(cookieStore);
	      final HttpParams httpParameters = new BasicHttpParams();
	      // 30000 ms limits for connecting and for each read. A timeout raises an IOException and
	      // ends in the catch block below.
	      HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	      HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	      httpget.setParams(httpParameters);
	      HttpResponse response = null;
	      response = httpclient.execute(httpget);
	      HttpEntity entity = response.getEntity();
	      final InputStream is = entity.getContent();
	      final BufferedReader reader = new BufferedReader(new InputStreamReader(is),8);
	      String line = null;
      	  StringBuilder Builder = new StringBuilder();
	      // readLine drops line breaks, so the whole page ends up as one string.
	      while ((line = reader.readLine()) != null)
	        {
	          Builder.append(line);
	        }
	      // Splitting on ">" leaves pieces that each end just before a tag closes, and line
	      // re-adds the ">". For example "Jean Dupont</a" becomes "Jean Dupont</a>".
	      String [] split = Builder.toString().split(">");
	      for(int i2=0;i2<split.length;i2++)
	    	  {
		          line = split[i2]+">";
		          // On the server's error page, parsing stops: start goes false and setting i2 to
		          // split.length ends the loop after this pass.
		          if(line.indexOf("Erreur 500</title>")!=-1)
		          {
		        	  start=false;
		        	  error_server=true;
		        	  i2=split.length;
		          }
		          if(start){
		          	// First state chain: the title div arms get_link, the next "<a href" piece
		          	// gives the link, and the following "</a>" piece gives the name.
		          	if(line.indexOf("<div class=\"boite-joueur-titre\">")!=-1)
		            { 
		          		get_link = true;
		            }
		          	else if(get_link&&line.indexOf("<a href")!=-1)
		          	{
		          		// 9 is the length of `<a href="`, and the link runs to the last quote. So
		          		// `<a href="/joueur/x">` yields "/joueur/x".
		          		link[i] = line.substring(line.indexOf("<a href=\"")+9,line.lastIndexOf("\""));
		          		get_name=true;
		          	}
		          	else if(get_name&&get_link&&line.indexOf("</a>")!=-1)
		          	{
		          		// Clears get_link so later anchors are ignored until the next title div;
		          		// get_name is left set.
		          		get_link = false;
		          		get_image = false;
		          		line = line.replaceAll("</a>", "");
		          		// The name is split at the first space. For example, "Jean Dupont</a>"
		          		// gives prenom "Jean" and nom "Dupont". A name with no space gives an empty
		          		// prenom and the whole name as nom.
		          		prenom[i] = Html.fromHtml(line.substring(0,Math.max(line.indexOf(" "),0))).toString();	          		
		          		nom[i] = Html.fromHtml(line.substring(line.indexOf(" ")+1,line.length())).toString();
		          	}
		          	// This second chain is a separate if, so the same piece is tested by both
		          	// chains. The number div arms get_numero, the next "</div>" piece gives the
		          	// number, and the number arms get_image for the photo.
		          	if(line.indexOf("<div class=\"boite-joueur-num\">")!=-1)
		              get_numero=true;
		          	else if(get_numero&&line.indexOf("</div>")!=-1)
		            {
		          		// The piece after the number div is like "7</div>", which becomes "7".
		          		numero[i] = line.replaceAll("</div>", "");
		          		get_numero = false;
		          		get_image = true;
		            }
		          	else if(get_image&&line.indexOf("<img")!=-1)
		      	  	{
		             get_image = false;
		      	  	 // The offset 10 is the length of `<img src="`. The +4 keeps ".jpg" in the
		      	  	 // URL. A photo of another type runs up to the closing quote.
		      	  	 photo[i] = line.substring(line.indexOf("<img src=\"")+10,line.lastIndexOf(".jpg")!=-1 ? line.lastIndexOf(".jpg")+4 : line.indexOf("\"",line.indexOf("<img src=\"")+10));
		         	 i++;
		          	}
		          }
	    	  }
	      is.close(); 
	      System.out.println(functions.length(nom));
	      System.out.println(functions.length(prenom));
	      System.out.println(functions.length(photo));
	      System.out.println(functions.length(numero));
	      System.out.println(functions.length(link));
    	  // Final copy so the Runnable below can read the server-error result.
    	  final boolean check_error_code = error_server;
	      // The list is built only when functions.ValidEffectif accepts the five arrays; otherwise
	      // the else branch decides which error to show.
	      if(functions.ValidEffectif(nom, prenom, photo, numero, link))
	      {
	    	  final ArrayList <HashMap<String, String>> listItem = new ArrayList <HashMap<String, String>>();
	    	  for(int b=0;b<functions.length(numero);b++)
	    	  {
	              HashMap < String, String > map = new HashMap < String, String > ();
	              System.out.println("numero = "+numero[b]);
		      	  System.out.println("prenom = "+prenom[b]);
		      	  System.out.println("nom = "+nom[b]);
		      	  System.out.println("link = "+link[b]);
	              map.put("numero" , String.valueOf(Html.fromHtml(numero[b])));
	              map.put("prenom" , String.valueOf(Html.fromHtml(prenom[b])));
	              // The last name is upper-cased before the HTML entities are decoded.
	              map.put("nom"    ,   String.valueOf(Html.fromHtml(nom[b].toUpperCase())));
	              map.put("link" , String.valueOf(link[b]));
	              // Cache file name: the link without "/joueur/", passed through TextToID, then
	              // "-" and the number. For example link "/joueur/abc" with numero "7" gives
	              // TextToID("abc") + "-7.jpg".
	              String id = link[b].replaceAll("/joueur/", "");
	              id = functions.TextToID(id) + "-" + numero[b];
	              // SimpleAdapter reads a string for an ImageView as a resource id if it parses as
	              // an integer, else as a URI. So "photo" holds either the result of
	              // loadImageFromWebOperations, a cached file path, or the logo drawable id.
	              if(!new File(path+"/cache/effectif/images/"+id+".jpg").exists() && photo[b] != null && !photo[b].equals("null"))
	              {
	          		map.put("photo" , String.valueOf(functions.loadImageFromWebOperations(photo[b],path+"/cache/effectif/images/"+id+".jpg")));
	              }
	              else if(photo[b] != null && !photo[b].equals("null"))
	              {
		          	if(new File(path+"/cache/effectif/images/"+id+".jpg").exists())
		          	{
			        	map.put("photo" , String.valueOf(new File(path+"/cache/effectif/images/"+id+".jpg").getAbsolutePath()));
		          	}
		            else
		            {
		            	map.put("photo" , String.valueOf(R.drawable.logo_list));
		            }
	              }
	              else
	              {
	            	map.put("photo" , String.valueOf(R.drawable.logo_list));
	              }
	              listItem.add(map);
	    	  }
	    	  // The adapter and the preference write run on the UI thread. The list is captured in
	    	  // a final local.
	    	  context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
	      	    	Effectif_Schedule = new ClearListEffectif(context.getBaseContext(), listItem, R.drawable.listview_item_effectif, 
	      	    			new String[]{"numero","prenom","nom","link","photo"},
	      	    			new int[]{R.id.numero, R.id.prenom, R.id.nom, R.id.link, R.id.photo});
	      	    	SharedPreferences.Editor editor = preferences.edit();
		            try {
						// Stored under "List_Effectif", the key Launch reads on the next start, so
						// the next launch can show this list without waiting for the network.
						editor.putString("List_Effectif", functions.serialize(listItem));
					} catch (IOException e) {
						e.printStackTrace();
					}
		            editor.commit();
		            // If the fragment is inactive, stop_before is set so onResume installs the
		            // adapter later.
		            if(running==true || paused == true){
						System.out.println("Effectif refreshed");
						effectif_load = true;
						// The tip is shown once, then the preference flag blocks it. The toast is
						// queued twice, so it stays on screen for two long durations.
						boolean show = preferences.getBoolean("show_effectif_astuce", false);
						if(show == false)
						{
		      	    	      context.runOnUiThread(new Runnable(){
	
								@Override
								public void run() {
									for (int i = 0; i < 2; i++) {
										Toast.makeText(context, "ASTUCE : En cliquant sur un joueur, vous pouvez accéder directement à sa biographie, ses news, photos, etc..", Toast.LENGTH_LONG).show();
									}	
								}
					    	
					    	 });
							preferences.edit().putBoolean("show_effectif_astuce", true).commit();
						}
	      	    		context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
	      	    		context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
	      	    		context.findViewById(R.id.effectif_listview).setVisibility(View.VISIBLE);
	      	    		ListView list = ((IPullToRefresh<ListView>)context.findViewById(R.id.effectif_listview)).getRefreshableView();
			            list.setAdapter(Effectif_Schedule);
	      	    	    loading_effectif = false;
			            stop_before = false;
		            }
		            else
		            {
		            	stop_before = true;
		            }
				}
			});
	      }
	      else
	      {
		      context.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// A server error shows the full-screen message only when no list is on
						// screen yet; otherwise a crouton appears over the existing list.
						if(check_error_code)
						{
			                if(Effectif_Schedule==null)
			                {
			          	      context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
			          	      context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
			          	      ((TextView)context.findViewById(R.id.text2)).setText("Les serveurs sont surchargés");
			          	      context.findViewById(R.id.effectif_listview).setVisibility(View.INVISIBLE);
			                }
			                else
			                {
			              	    functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés.");
			                }
						}
						else
						{
							// With no server error, a live connection means the page did not give
							// a valid list and functions.Error handles it. Without a connection
							// the offline screen or crouton is shown. Nothing is shown unless
							// running is set.
							ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netInfo = cm.getActiveNetworkInfo();
							if(running==true){
				                if(netInfo!=null&&netInfo.isConnected())
				            		functions.Error("Effectif",context);
				            	else
				                {
				                    if(Effectif_Schedule==null)
				                    {
				              	      context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				              	      context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
				              	      context.findViewById(R.id.effectif_listview).setVisibility(View.INVISIBLE);
				                    }
				                    else
				                    {
				                  	    functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
				                    }
				                }
				            }
						}
					}
				});
	      }
	    }
	    catch (final UnsupportedEncodingException e)
	    {
	    	// UnsupportedEncodingException extends IOException, so it must be caught first. Both
	    	// branches react only when the device reports no active connection.
	    	loading_effectif = false;
	        context.runOnUiThread(new Runnable(){

				@Override
				public void run() {
		      	  	if(running==true || paused == true){		      	  		
						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();
	
						if(netInfo == null || !netInfo.isConnected())
						{
		                    if(Effectif_Schedule==null)
		                    {
		              	      context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
		              	      context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
		              	      context.findViewById(R.id.effectif_listview).setVisibility(View.INVISIBLE);
		                    }
		                    else
		                    {
		                  	    functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
		                    }
						}
		      	  	}
				}
			   	 
	   	 });
	      e.printStackTrace();
	    }
	    catch (final IOException e)
	    {
	    	// Also reached for timeouts and for requests aborted by onDestroy; loading_effectif is
	    	// cleared here on the background thread.
	    	loading_effectif = false;
	    	context.runOnUiThread(new Runnable(){

				@Override
				public void run() {
		      	  	if(running==true || paused == true){		      	  		
						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();
	
						if(netInfo == null || !netInfo.isConnected())
						{
		                    if(Effectif_Schedule==null)
		                    {
		              	      context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
		              	      context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
		              	      context.findViewById(R.id.effectif_listview).setVisibility(View.INVISIBLE);
		    	    	 	}
		                    else
		                    {
		                  	    functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
		                    }
						}
		      	  	}
				}
			   	 
	    		 
	   	 });
	      
	      e.printStackTrace();
	    }
	  }
	
	/**
	 * First-load task: it shows progress, restores the cached list, and downloads only when no
	 * usable cache exists.
	 */
	private class Launch extends AsyncTask<String, Integer, Long> {
    	 
   	     protected Long doInBackground(String... urls) {
   	    	 context.runOnUiThread(new Runnable(){

				@Override
				public void run() {
   	    			if(!Launch.this.isCancelled())
   	    			{
			    		if(running==true || paused == true){
				          	if(activity_menu!=null){
				      			item = functions.showActionBarProgress(item, context, activity_menu);
				      	    }
			    		}
   	    			}
				}
			   	 
  	 	 });
   	 		ArrayList < HashMap < String, String > > List = null;
           	try {
           		if(preferences!=null)
            	{
                	// An empty list is serialized as the default value, so a missing
                	// "List_Effectif" deserializes to an empty list instead of failing.
                	ArrayList<HashMap<String, String>> List_Default_Effectif = new ArrayList<HashMap<String, String>>();
                	if(List_Default_Effectif!=null)
                	{
	                	String List_Default = functions.serialize(List_Default_Effectif);
	                	if(List_Default != null)
	                	{
		                	String Effectif = preferences.getString("List_Effectif", List_Default);
		                	if(Effectif!=null)
		                		List = (ArrayList < HashMap < String, String >>) functions.deserialize(Effectif);
	                	}
                	}
            	}  		   
			} catch (IOException e) {
				e.printStackTrace();
			}
           	Bundle extras = getArguments();
            // A cached list counts only with more than two rows. A "refresh" argument of "true" is
            // removed once read, so it triggers a single refresh.
            if (List != null && List.size()>2) {
	      	    	Effectif_Schedule = new ClearListEffectif(context.getBaseContext(), List, R.drawable.listview_item_effectif, 
	      	    			new String[]{"numero","prenom","nom","link","photo"},
	      	    			new int[]{R.id.numero, R.id.prenom, R.id.nom, R.id.link, R.id.photo});
	        	if(extras != null)
	        	{
	        		if(extras.getString("refresh")!= null)
	        		{
	            		if(extras.getString("refresh").equals("true"))
	            		{
            		        extras.remove("refresh");
	            			refresh = true;
	            		}
	        		}
	        	}
            }
            // Without a usable cache, the spinner layout is shown and the download runs
            // synchronously on this task's background thread.
            if(Effectif_Schedule==null){
   	    	 context.runOnUiThread(new Runnable(){

					@Override
					public void run() {
			    		if(!Launch.this.isCancelled() && (running==true || paused == true)){
			    			context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
		  	    	      	context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
			    		}
					}
				   	 
	   	 	 });
            	GetEffectif();
            }
            else
            {
       	    	 context.runOnUiThread(new Runnable(){

					@Override
					public void run() {
			    		if(!Launch.this.isCancelled() && (running==true || paused == true)){
			             // With a cached list, it is shown at once. If a refresh was requested,
			             // setRefreshing fires the listener, which starts a Refresh task to fetch
			             // fresh data.
			             list.setAdapter(Effectif_Schedule);
			             if(refresh){
		            		((IPullToRefresh)context.findViewById(R.id.effectif_listview)).setRefreshing();
			            	refresh = false;
			            }
			            else
			            {
			             loading_effectif = false;
			            }
			    		}
			    		else
			    			stop_before = true;;
					}
				   	 
   	 	 });
            }
            
            return null;
         }

              /**
               * Runs on the UI thread after the load and hides the spinner and progress item. The
               * ad counter starts at 1 by default and is raised by one per launch without an ad.
               * For example, launches store 2, then 3, and from the third launch on an ad is
               * requested until onAdLoaded resets the counter to 1.
               */
              protected void onPostExecute(Long result) {
            	  if(!this.isCancelled()){
		    		if(running==true || paused == true){
				  	          	 context.findViewById(R.id.Layout_Progress).setVisibility(View.GONE);
				    			if(item!=null) 
				    			{
				    				functions.hideActionBarProgress(item);
				    	        }
				    			if(layout!=null&&adView!=null)
				    			{
				    				boolean remove_ads = preferences_notifs.getBoolean("remove_ads", false);
									if(remove_ads==false)
									{
										int count =  preferences_notifs.getInt("effectif_show_ads_count", 1);
										// Caps stored values above 3, so any count of 3 or more
										// sends an ad request.
										if(count>3)
											count=3;
										if(count==3)
										{
											 AdRequest adRequest = new AdRequest.Builder().build();
									        adView.loadAd(adRequest);
										}
										else
										{
					                        count+=1;
					                        SharedPreferences.Editor editor = preferences_notifs.edit();
											editor.putInt("effectif_show_ads_count", count);
											editor.commit();
										}
									}
				    			}
		    		}
            	  }
              }
    }
	
	/**
	 * Re-downloads the list for a pull or menu refresh. onPostExecute then closes the pull
	 * indicator and hides the progress item.
	 */
	private class Refresh extends AsyncTask<String, Integer, Long> {
    	 
   	     protected Long doInBackground(String... urls) {
   	    	 System.out.println("Refresh");
   	    	 context.runOnUiThread(new Runnable(){

				@Override
				public void run() {
			    	 if(!Refresh.this.isCancelled()){
			    		if(running==true || paused == true){
				          	if(activity_menu!=null){
				      			item = functions.showActionBarProgress(item, context, activity_menu);
				      	    }
			    		}
			    	 }  
				}
			   	 
	   	 });
   	    	GetEffectif();
            return null;
         }

              /**
               * Skipped when the task was cancelled or the fragment is inactive; in that case
               * onResume closes the indicator if effectif_load is set.
               */
              protected void onPostExecute(Long result) {
    			if(!this.isCancelled()){
		    		if(running==true || paused == true){
		    			System.out.println("Refresh End");
		   	    	    ((PullToRefreshBase<ListView>)context.findViewById(R.id.effectif_listview)).onRefreshComplete();
		                if(item!=null) 
		                	functions.hideActionBarProgress(item);
		    		}
    			}
              }
    }
}
