/*
 * Shows a league standings table in a pull-to-refresh list, with a banner ad below it. On start,
 * the Launch task shows the last table saved in shared preferences; if no usable copy exists, it
 * downloads the table at once. A pull gesture or the refresh menu action runs the Refresh task,
 * and both tasks call GetClassement on their background thread. That method fetches and parses
 * XML, caches team logos on disk and saves the rows, then posts the new adapter to the UI thread.
 * The flags running, paused, stop_before and classement_load are shared between the lifecycle
 * callbacks and those posted runnables, so that views are only touched while the fragment is
 * visible.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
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
 * Fragment whose lifecycle callbacks set flags that the background tasks read before they touch
 * any view; a tap on a team row swaps this fragment for MHSC_live.
 */
@SuppressLint("InlinedApi") public class MHSC_classement extends Fragment{


	/**
	 * Kept so that onDestroy can cancel a refresh that is still running.
	 */
	private Refresh RefreshTask;
	private ListView list;
	/**
	 * The adapter for the table that is shown now; null means no table has been built yet, and the
	 * failure paths use this to choose between the no-connection screen and a short crouton
	 * message.
	 */
	private ClearListClassement Classement_Schedule;

	private Activity context;
	private Launch LaunchTask;
	private MHSC_fonctions functions;
	private SharedPreferences preferences;
	private SharedPreferences preferences_notifs;
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
    
	/**
	 * App data directory; logos are cached under cache/classement/images inside it.
	 */
	private String path;

	/**
	 * True while a fetch is in progress, so that a menu created late can still show the action-bar
	 * progress item.
	 */
	private boolean loading_classement;
	/**
	 * True from onActivityCreated or onResume until onStop, or until a team is tapped; together
	 * with paused it tells posted work whether the views may be updated.
	 */
	private boolean running;
	/**
	 * True between onPause and the next onStart or onResume, so a result that arrives while the
	 * fragment is only paused is still applied.
	 */
	private boolean paused;
	private boolean refresh;
	/**
	 * Set when a result arrived while the fragment was neither running nor paused; onResume then
	 * applies the stored adapter and clears this flag.
	 */
	private boolean stop_before;
	/**
	 * True once an ad has loaded; the ad is only rebuilt on configuration change after that.
	 */
	private boolean shown;
	/**
	 * True once a fetched table has been applied; onResume then only ends the refresh animation.
	 */
	private boolean classement_load;
	/**
	 * Kept in a field so that onDestroy can abort the request that is in flight.
	 */
	private HttpGet httpget;

	/**
	 * One-based rank of the highlighted team, read from the feed; 0 until it is found, so no row
	 * matches it.
	 */
	private int position_equipe;
	private MenuItem item;
	private Menu activity_menu;
	private AdView adView;
	private LinearLayout layout;

	@Override

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 

	{
		return inflater.inflate(R.layout.classement, container, false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A smart banner takes its size from the screen width, so after rotation the old view is
		// destroyed and a new one is built and loaded; the layout stays hidden until the new ad
		// loads.
		if(shown){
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
					shown = true;
	            }
				
				@Override
	            public void onAdFailedToLoad(int errorCode) {
					if(layout != null){
						context.runOnUiThread(new Runnable() {
							public void run() {
								layout.setVisibility(View.GONE);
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
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.classement, menu);
		System.out.println("Inflate");
		// The menu can be created after Launch has already skipped showing progress because
		// activity_menu was null, so the progress item is shown here if a fetch is still running.
		if(loading_classement){this.item = functions.showActionBarProgress(this.item, context, activity_menu);}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean r;
		// setRefreshing starts the same pull-to-refresh flow as a manual pull, so its listener
		// starts the Refresh task.
		if (item.getItemId() == R.id.action_refresh) {
			((PullToRefreshBase<ListView>)context.findViewById(R.id.classement_listview)).setRefreshing();
			r = true;
		}else{
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	@Override  
	public void onActivityCreated(Bundle create) 
	{
		super.onActivityCreated(create);

		context = getActivity();
		functions = new MHSC_fonctions();
		running = true;
		loading_classement = false;
		refresh = false;
		position_equipe = 0;
		stop_before = false;
		shown = false;
		paused = false;
		classement_load = false;

		try {
			// If the package lookup fails, path stays null and the cache paths below begin with
			// the text "null".
			path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		setHasOptionsMenu(true);
				preferences = PreferenceManager.getDefaultSharedPreferences(context);
				
				// The listener and header go on the inner ListView that the pull-to-refresh widget
				// wraps.
				list = ((IPullToRefresh<ListView>) context.findViewById(R.id.classement_listview)).getRefreshableView();
				View header= context.getLayoutInflater().inflate(R.drawable.listview_classement_header, list, false);
				list.addHeaderView(header);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> a, View v, int position, long id) 
					{
						if(list != null){
							// The header row holds no team, so a tap on it is left alone.
							if(list.getItemAtPosition(position) == null){
								return;
							}
							// Clearing running stops any background result from touching this
							// fragment's views once it is being replaced.
							running = false;
							paused = false;
							
							// Row maps come from GetClassement or from the saved list, and both
							// store the team id under the key "id".
							String id_team = (String) ((HashMap<String,Object>) list.getItemAtPosition(position)).get("id");
							
							if(id_team != null){
								Fragment OGCNice_live = new MHSC_live();
								Bundle bundle_live = new Bundle();
								bundle_live.putString("id_team", id_team);
								OGCNice_live.setArguments(bundle_live);
								
								getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.Content, OGCNice_live).commit();
							}
						}else{
							functions.ShowCrouton(context,"Une erreur est survenue");
						}
					}
				});

				RelativeLayout No_Connexion_Layout = (RelativeLayout) context.findViewById(R.id.No_Connexion);
				// A tap on the no-connection screen starts a fresh Launch, which reads the saved
				// table again before fetching.
				No_Connexion_Layout.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						System.out.println("Click");
						LaunchTask = (Launch) new Launch().execute();	
					}
				});

				PullToRefreshListView pullToRefreshView = (PullToRefreshListView) context.findViewById(R.id.classement_listview);
				pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						RefreshTask = (Refresh) new Refresh().execute();
					}
				});


		// Started before the ad is set up; onPostExecute checks layout and adView for null, so it
		// works in either order.
		LaunchTask = (Launch) new Launch().execute();
		
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
		// The AdView is only created here; the ad itself is requested by Launch.onPostExecute
		// according to a counter kept in the same preferences.
		if(!preferences_notifs.getBoolean("remove_ads", false)){
			//Create the ad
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
					// Resets the counter that Launch.onPostExecute counts up to 3 before it
					// requests another ad.
					editor.putInt("classement_show_ads_count", 1);
					editor.commit();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if(layout != null){
						context.runOnUiThread(new Runnable() {
							public void run() {
								layout.setVisibility(View.GONE);
							}
						});
					}
					System.out.println("Ad Error = " + errorCode);
				}

			});
			
		}
		
		
	}

	@Override 
	public void onResume(){ //Lorsque l'application reprend
		super.onResume();
		if(adView != null){
			adView.resume();
		}
		context.runOnUiThread(new Runnable() {
			public void run() {
				// When a fetched table was already applied, only the pull-to-refresh animation is
				// ended; otherwise a table that arrived while stopped is shown now.
				if(classement_load){
					((PullToRefreshBase<ListView>)context.findViewById(R.id.classement_listview)).onRefreshComplete();
				}else{
					if(!running && stop_before){
						View List = context.findViewById(R.id.classement_listview);
						
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						List.setVisibility(View.VISIBLE);
						((PullToRefreshBase<ListView>)List).getRefreshableView().setAdapter(Classement_Schedule);
						
						((PullToRefreshBase<ListView>)List).onRefreshComplete();
						loading_classement = false;
						stop_before = false;
					}
				}
				if(item != null){
					functions.hideActionBarProgress(item);
				}
				// Marks the fragment visible again, for background work that finishes later.
				running = true;
				paused = false;
				System.out.println("On Resume Classement");
			}
		});
		
		// Get tracker.
		Tracker v3EasyTracker = EasyTracker.getInstance(context);

		// Set screen name.
		v3EasyTracker.set("&cd", "Classement");

		// Send a screen view.
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}


	@Override
	public void onPause(){ // Lorsque l'application passe en arriere-plan
		super.onPause();
		if(adView != null){
			adView.pause();
		}
		paused = true;
	}

	@Override
	public void onStart(){ 
		super.onStart();
		paused = false;
	}

	@Override
	public void onStop(){  //Lorsque l'application n'est plus visible
		super.onStop();
		// Clears both flags so that background results arriving now set stop_before instead of
		// updating views.
		running = false;
		paused = false;
	}

	public void onDestroy(){ //Lorsque l'application est détruite
		Crouton.cancelAllCroutons();
		// Aborting the stored request ends a blocked execute call in GetClassement; the tasks are
		// also cancelled with interruption.
		if (httpget != null && !httpget.isAborted())
		{
			httpget.abort();
		}
		if(LaunchTask != null){
			LaunchTask.cancel(true);
		}
		if(RefreshTask != null){
			RefreshTask.cancel(true);
		}
		running = false;
		paused = false;
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on a task's background thread and blocks until the download and parse finish; every
	 * view change is posted to the UI thread. On failure it shows nothing unless the device
	 * reports no connection.
	 */
	public void GetClassement()
	{
		try 
		{
			loading_classement = true;
			classement_load = false;

			// Sets the user agent for the whole process through a system property, not only for
			// this request.
			System.setProperty("http.agent",  "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
			final ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
			HttpClient httpclient = new DefaultHttpClient();
			httpget = new HttpGet ("http://android.matchendirect.fr/liste_classement.php?f_id_pays=76");
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts of 30 s each; a timeout ends up in the IOException
			// handler.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			httpget.setParams(httpParameters);
			// Envoi de la requête
			HttpResponse response = httpclient.execute(httpget);

			// Récupération de l'entité
			HttpEntity entity = response.getEntity();

			InputStream is = entity.getContent();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			doc.getDocumentElement().normalize();

			// Only the first "comp" element is read; if the feed has none, item(0) is null and the
			// next line throws a NullPointerException, which none of the handlers below catch.
			NodeList ClassementNodeList = doc.getElementsByTagName("comp");

			Element classement_element = (Element) ClassementNodeList.item(0);
			NodeList Ligue1NodeList = classement_element.getElementsByTagName("equipe");

			for(int i= 0; i<Ligue1NodeList.getLength() ;i++)
			{
				Element element = (Element) Ligue1NodeList.item(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("numero", element.getAttribute("position"));
				String image = element.getAttribute("id_img");
				// The logo id comes from the feed, so the resolved file must stay inside the cache
				// folder; for example, an id with "../" segments resolves outside it, and the row
				// then gets no image.
				if(image != null && !image.equals("") && isInsideFolder(new File(path + "/cache/classement/images/"), new File(path + "/cache/classement/images/" + image + ".png"))){
					if(new File(path + "/cache/classement/images/" + image + ".png").exists()){
						map.put("image", "" + (new File(path + "/cache/classement/images/" + image + ".png")).getAbsolutePath());
					}else{
						// The value stored is whatever loadImageFromWebOperations returns, turned
						// into text.
						map.put("image", "" + functions.loadImageFromWebOperations("http://android.matchendirect.fr/image/logo/club/64/"+element.getAttribute("id_img") + ".png",path + "/cache/classement/images/" + element.getAttribute("id_img") + ".png"));
					}
				}
				String equipe = element.getAttribute("libelle");
				// The team whose label contains the fixed substring sets position_equipe, which
				// the adapter uses to highlight its row; parseInt throws on a non-numeric
				// position.
				if(equipe.toLowerCase().indexOf("montpellier") != -1){
					position_equipe = Integer.parseInt(element.getAttribute("position"));
				}
				// Long names are cut to 13 characters plus a dot; for example, a 20-character
				// label is shown as 14 characters.
				if(equipe.length() > 13){
					equipe = equipe.substring(0,13) + ".";
				}
				map.put("equipe", equipe);
				map.put("points", element.getAttribute("pts"));
				map.put("joues", element.getAttribute("j"));
				map.put("gagnes", element.getAttribute("g"));
				map.put("nuls", element.getAttribute("n"));
				map.put("perdus", element.getAttribute("p"));
				map.put("diff", element.getAttribute("diff"));
				map.put("id", element.getAttribute("id_eq"));

				// adding HashMap to ArrayList
				listItem.add(map);
			}

			context.runOnUiThread(new Runnable() {
				public void run() 
				{
					Classement_Schedule = new ClearListClassement(context.getBaseContext(), listItem, R.drawable.listview_item_classement,
											new String[] {"numero", "image", "equipe", "points", "joues", "gagnes", "nuls", "perdus", "diff", "id" },
											new int[] {R.id.numero, R.id.image, R.id.equipe, R.id.points, R.id.joues, R.id.gagnes, R.id.nuls, R.id.perdus, R.id.diff, R.id.id });

					// The rows are saved even when the fragment is not visible, so the next Launch
					// can show them without a download.
					SharedPreferences.Editor editor = preferences.edit();
					try {
						editor.putString("List_Classement",functions.serialize(listItem));
					} catch (IOException e) {
						e.printStackTrace();
					}
					editor.commit();
					
					// When not visible, the new adapter is kept in Classement_Schedule and
					// stop_before lets onResume show it later.
					if(running || paused)
					{
						System.out.println("Classement refreshed");
						classement_load = true;
						ListView List = ((IPullToRefresh<ListView>) context.findViewById(R.id.classement_listview)).getRefreshableView();
						List.setAdapter(Classement_Schedule);

						boolean show = preferences.getBoolean("show_classement_astuce", false);
						
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.classement_listview).setVisibility(View.VISIBLE);
										
						loading_classement = false;
						
						// The tip is shown once, flagged in preferences; it is queued twice in a
						// row with LENGTH_LONG to keep it on screen longer.
						if(!show){
							context.runOnUiThread(new Runnable() {
								public void run() {
									for(int i = 0; i<2; i++){
										Toast.makeText(context, "ASTUCE : En cliquant sur une équipe du classement, vous pouvez revivre ses derniers matchs et suivre les prochains.", Toast.LENGTH_LONG).show();
									}
								}
							});
							preferences.edit().putBoolean("show_classement_astuce", true).commit();
						}
						stop_before = false;
					}else{
						stop_before = true;
					}
				}
			});

		} 
		catch (MalformedURLException e) 
		{
			// The four handlers below do the same thing: clear the loading flag and, if the device
			// is offline, show either the no-connection screen when no table exists yet or a
			// crouton over the current table.
			loading_classement = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused)
					{
						ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo Network = manager.getActiveNetworkInfo();
						if (Network == null || !Network.isConnected())
						{
							if(Classement_Schedule == null){
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
								context.findViewById(R.id.classement_listview).setVisibility(View.INVISIBLE);
							}else{
								functions.ShowCrouton(context,"Vous n'êtes pas connecté à internet.");
							}
						}
					}
				}});		
			e.printStackTrace();
		}
		catch (ParserConfigurationException e) 
		{
			loading_classement = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused)
					{
						ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo Network = manager.getActiveNetworkInfo();
						if (Network == null || !Network.isConnected())
						{
							if(Classement_Schedule == null){
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
								context.findViewById(R.id.classement_listview).setVisibility(View.INVISIBLE);
							}else{
								functions.ShowCrouton(context,"Vous n'êtes pas connecté à internet.");
							}
						}
					}
				}});	
			e.printStackTrace();
		}
		catch (SAXException e) 
		{
			loading_classement = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused)
					{
						ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo Network = manager.getActiveNetworkInfo();
						if (Network == null || !Network.isConnected())
						{
							if(Classement_Schedule == null){
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
								context.findViewById(R.id.classement_listview).setVisibility(View.INVISIBLE);
							}else{
								functions.ShowCrouton(context,"Vous n'êtes pas connecté à internet.");
							}
						}
					}
				}});	
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			loading_classement = false;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(running || paused)
					{
						ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo Network = manager.getActiveNetworkInfo();
						if (Network == null || !Network.isConnected())
						{
							if(Classement_Schedule == null){
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
								context.findViewById(R.id.classement_listview).setVisibility(View.INVISIBLE);
							}else{
								functions.ShowCrouton(context,"Vous n'êtes pas connecté à internet.");
							}
						}
					}
				}});	
		}
	}
	 
	
	/**
	 * Compares canonical paths, and the trailing separator stops a sibling folder that shares the
	 * prefix from passing; any error in resolving a path counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Adapter that colors the rank cell and alternates the row background by row index; positions
	 * here start at 0 and do not count the list header.
	 */
	public class ClearListClassement extends SimpleAdapter 
	{

		public ClearListClassement(Context context,List<HashMap<String, String>> items, int resource, String[] from,	int[] to) {
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Rank equals position + 1, so for example position_equipe 5 highlights the row at
			// position 4; this check runs first and overrides the band colors below.
			if(position + 1 == position_equipe){
				TextView textView = (TextView) view.findViewById(R.id.numero);
				textView.setBackgroundColor(Color.parseColor("#0040FF"));
			}else{
				// Positions 0 to 3, the first four ranks, get one color, and positions 17 and
				// above, ranks 18 onward, get another.
				if(position <= 3){
					TextView textView = (TextView) view.findViewById(R.id.numero);
					textView.setBackgroundColor(Color.parseColor("#9ac100"));
				}else{
					if(position >= 17){
						TextView textView = (TextView) view.findViewById(R.id.numero);
						textView.setBackgroundColor(Color.parseColor("#de0000"));
					}else{
						TextView textView = (TextView) view.findViewById(R.id.numero);
						textView.setBackgroundColor(Color.parseColor("#355566"));
					}
				}
			}
			// Even and odd rows alternate between two backgrounds; both branches set a color
			// because views are reused.
			if((position)%2 == 0){
          		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout_classement);
          		layout.setBackgroundColor(Color.parseColor("#F7F7F7"));  
          	}else{
          		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout_classement);
          		layout.setBackgroundColor(Color.parseColor("#EEEEEE"));  
          	}
            return view;
        }
	}

	/**
	 * First load: shows the saved table if it has more than 2 rows, otherwise downloads the table
	 * on this background thread.
	 */
	private class Launch extends AsyncTask<String, Integer, Long> 
	{
		@SuppressWarnings("unchecked")
		@Override
		protected Long doInBackground(String... params) 
		{
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(!isCancelled() && (running || paused)){
						if(activity_menu != null){
							item = functions.showActionBarProgress(item, context, activity_menu);
						}
					}
				}});

			ArrayList<HashMap<String, String>> List = null;
			try 
			{
				if(preferences != null)
				{
					// The serialized empty list is the default for getString, so a missing
					// preference deserializes back to an empty list and leads to a download.
					List = new ArrayList<HashMap<String, String>>();

					if(List != null)
					{
						String Object = functions.serialize(List);
						if(Object != null){
							Object = preferences.getString("List_Classement",Object);
							if(Object != null){
								List = (ArrayList<HashMap<String, String>>) functions.deserialize(Object);
							}else{
								List = null;
							}
						}
					}
				}
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			// A "refresh" argument of "true" is used once, then removed, and makes the saved table
			// refresh from the network right away.
			Bundle extras = getArguments();
			if(List != null){
				if(List.size() > 2){
					Classement_Schedule = new ClearListClassement(context.getBaseContext(), List, R.drawable.listview_item_classement,
							new String[] {"numero", "image", "equipe", "points", "joues", "gagnes", "nuls", "perdus", "diff", "id" },
							new int[] {R.id.numero, R.id.image, R.id.equipe, R.id.points, R.id.joues, R.id.gagnes, R.id.nuls, R.id.perdus, R.id.diff, R.id.id });
					if(extras != null && extras.getString("refresh") != null && extras.getString("refresh").equals("true")){
						extras.remove("refresh");
						refresh = true;
					}
				}
			}
			if(Classement_Schedule == null){
				context.runOnUiThread(new Runnable() {
					public void run() 
					{
						if(!isCancelled() && (running || paused)){
							context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						}
					}
				});
				// Called on the background thread, so onPostExecute only runs after the download
				// has finished.
				GetClassement();
			}else{
				context.runOnUiThread(new Runnable() {
					public void run() 
					{
						if(!isCancelled() && (running || paused)){
							list.setAdapter(Classement_Schedule);
							if(refresh){
								((IPullToRefresh<ListView>) context.findViewById(R.id.classement_listview)).setRefreshing();
								refresh = false;
							}else{
								loading_classement = false;
							}
						}else{
							// The fragment was stopped before the saved table could be shown;
							// onResume shows it instead.
							stop_before = true;
						}
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) 
		{
			if(!isCancelled() && (running || paused))
			{
				context.findViewById(R.id.Layout_Progress).setVisibility(View.GONE);
				if(item != null){
					functions.hideActionBarProgress(item);
				}
				// Ad pacing: the counter goes 1, 2, 3 over successive launches and an ad is
				// requested at 3; onAdLoaded sets it back to 1, so a failed load keeps requesting
				// on every launch. A value above 3 is first clamped to 3.
				if(layout != null && adView != null){
					if(!preferences_notifs.getBoolean("remove_ads", false)){
						int count = preferences_notifs.getInt("classement_show_ads_count", 1);
						if(count > 3){
							count = 3;
						}
						if(count == 3){
							AdRequest adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);
						}else{
							count += 1;
							SharedPreferences.Editor editor = preferences_notifs.edit();
							editor.putInt("classement_show_ads_count", count);
							editor.commit();
						}
					}
				}
			}
		}

	}
	
	/**
	 * Run by the pull-to-refresh listener; it always fetches from the network and then ends the
	 * refresh animation if the fragment is still visible.
	 */
	private class Refresh extends AsyncTask<String, Integer, Long>{
		
		@Override
		protected Long doInBackground(String... params) 
		{
			System.out.println("Refresh");
			context.runOnUiThread(new Runnable() {
				public void run() 
				{
					if(!isCancelled() && (running || paused)){
						if(activity_menu != null){
							item = functions.showActionBarProgress(item, context, activity_menu);
						}
					}
				}
			});
			
			// Blocks until the fetch ends, so the refresh animation stays visible for the whole
			// download.
			GetClassement();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			if(!isCancelled() && (running || paused))
			{
				System.out.println("Refresh End");
				((PullToRefreshBase<ListView>)context.findViewById(R.id.classement_listview)).onRefreshComplete();
				if(item != null){
					functions.hideActionBarProgress(item);
				}
			}
		}
		
	}
	
}
