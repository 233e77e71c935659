/*
 * Shows the club's playlists from a remote JSON endpoint in a pull-to-refresh list, with an
 * optional banner ad. At start, Launch shows a cached serialized list from shared preferences, or
 * calls GetPlaylists when none is usable. Refresh reloads the first page through the same
 * GetPlaylists, which replaces the rows and saves them back to the cache. GetMorePlaylists appends
 * the next page when the list is scrolled near its end. These tasks share the lifecycle flags
 * running and paused, the loading flags, page and playlists_limit with the UI, and write them on
 * both background and UI threads.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the club's playlists, with a full reload on pull-to-refresh and more pages fetched on
 * scroll. Background results touch views only while running or paused is true, but a further page
 * is always notified to the adapter that holds it. Results that arrive after onStop are kept in
 * Playlists_Schedule and attached in onResume through stop_before.
 */
@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
public class MHSC_tv_playlists extends Fragment {
	// Rows bound by the adapter, one map per playlist with keys titre, id, nbr, date, image and
	// img. A full load swaps in a new list; a further page is appended to this same list.
	public ArrayList<HashMap<String, String>> listitem_playlists = new ArrayList<HashMap<String, String>>();
	// Stays null until a cached list of more than two rows or a first successful load exists. On a
	// network failure, null means the no-connection screen is shown; otherwise only a crouton
	// appears.
	private PlayListsList Playlists_Schedule;
	private ListView list;
	private Refresh RefreshTask;
	private Launch LaunchTask;
	private GetMorePlaylists GetMorePlaylistsTask;
	// Views are touched only when running or paused is true. running is cleared by onStop,
	// onDestroy and a row click. paused covers the gap after onPause and before onStop.
	private boolean running;
	private boolean paused;
	// Set by Launch when the fragment arguments carry refresh "true" and cached rows were used.
	// The UI step then starts a pull refresh and clears the flag.
	private boolean refresh;
	// Set when a full load attached its adapter while visible, so onResume only has to close the
	// pull indicator.
	private boolean playlist_load;
	private MHSC_fonctions functions;
	private Activity context;
	private Menu activity_menu;
	private MenuItem item;
	// True while any load is in flight; the scroll listener starts no further page while it is
	// set.
	private boolean loading_more_playlists;
	private boolean loading_playlists;
	// Set once a response reports no more pages or the page cap is hit; it blocks scroll loading
	// until the next full load clears it.
	private boolean playlists_limit;
	// Number of the last page shown. Each further page asks for page + 1, and it is reset to 1
	// when a full load attaches.
	private int page;
	private View footer;
	private HttpGet httpget;
	private HttpGet httpget_more;
	// Set when a result arrived while stopped. onResume then attaches Playlists_Schedule and
	// clears it.
	private boolean stop_before;
	private SharedPreferences preferences;
	// True once a banner has loaded; only then does a rotation rebuild it.
	private boolean shown;
	private LinearLayout layout;
	private AdView adView;
	private SharedPreferences preferences_notifs;
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
	// The app's data directory; thumbnails are cached under cache/videos/images named by playlist
	// id. It stays null if the package lookup fails.
	private String path;
	// Keeps a later page failure from stacking a second no-connection crouton. It is cleared by
	// any successful response.
	private boolean no_internet_connexion_show;

	// A chaque rotation.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A new AdView of the smart banner size is built and requested again after rotation,
		// because the banner width depends on the screen. The layout stays hidden until onAdLoaded
		// shows it.
		if (shown) {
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
					// The failure callback may not run on the UI thread, so hiding the layout is
					// posted to it.
					if (layout != null)
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layout.setVisibility(View.GONE);
							}

						});
					System.out.println("Ad Error = " + errorCode);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ogcnicetv_playlists, container, false);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so background tasks can later put a progress item into the action bar.
		activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.tv_playlists, menu);
		System.out.println("Inflate");
		// When the menu is inflated after a load has already started, the progress indicator is
		// shown at once so it is not missed.
		if (loading_playlists || loading_more_playlists)
			item = functions.showActionBarProgress(item, context, activity_menu);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rep = false;
		switch (item.getItemId()) {
		// Puts the list into its refreshing state, as a pull would; the list's refresh listener
		// then runs the reload.
		case R.id.action_refresh:
			((PullToRefreshBase<ListView>) context.findViewById(R.id.ogcnicetv_listview_playlists)).setRefreshing();
			rep = true;
			break;
		default:
			rep = super.onOptionsItemSelected(item);
			break;
		}
		return (rep);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lifecycle and loading flags are set before any task starts, since Launch reads them at
		// once from its background thread.
		context = getActivity();
		functions = new MHSC_fonctions();
		running = true;
		refresh = false;
		playlist_load = false;
		paused = false;
		shown = false;
		loading_playlists = false;
		stop_before = false;
		playlists_limit = false;
		no_internet_connexion_show = false;
		page = 1;
		try {
			// On a failed lookup path stays null, and thumbnail paths are then built from the text
			// "null".
			path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		setHasOptionsMenu(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		list = ((PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists)).getRefreshableView();
		// running and paused are cleared before the fragment is replaced, so late task results
		// leave its views alone. The video count comes back from the nbr text: "12 vidéos" splits
		// on the space to give 12.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> a, View v, int p, long id) {
				running = false;
				paused = false;
				HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(p);
				ReadPlaylist(map.get("id"), Integer.parseInt(map.get("nbr").split(" ")[0]));
			}
		});
		final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				RefreshTask = (Refresh) new Refresh().execute();
			}
		});
		RelativeLayout No_Connexion_Layout = (RelativeLayout) context.findViewById(R.id.No_Connexion);
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("Click");
				LaunchTask = (Launch) new Launch().execute();
			}
		});
		// The footer is a loading row added without data and not selectable; a full load puts it
		// back after the last page removed it.
		footer = context.getLayoutInflater().inflate(R.drawable.listview_footer, list, false);
		list.addFooterView(footer, null, false);
		// On scroll
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This fires when the last visible row reaches the row before the last one. For
				// example, 17 counted rows with 6 visible from index 10 gives 16 ≥ 16, so it
				// fires. firstVisibleItem != 0 keeps a list that fits on screen from paging.
				if (firstVisibleItem != 0 && visibleItemCount != 0 && totalItemCount != 0 && ((firstVisibleItem + visibleItemCount) >= totalItemCount - 1) && !loading_more_playlists && !playlists_limit) {
					System.out.println("Here");
					if (list.getFooterViewsCount() < 1) {
						list.addFooterView(footer, null, false);
					}
					// Any earlier page task is cancelled, so at most one is kept in
					// GetMorePlaylistsTask.
					if (GetMorePlaylistsTask != null)
						GetMorePlaylistsTask.cancel(true);
					GetMorePlaylistsTask = (GetMorePlaylists) new GetMorePlaylists().execute(list);
				}
			}
		});
		LaunchTask = (Launch) new Launch().execute();
		SharedPreferences.Editor editor = preferences.edit();
		// Records in the default preferences that the playlists screen has been opened.
		editor.putBoolean("playlist_checked", true);
		editor.commit();
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
		// The ad is only set up when ads are not turned off. Otherwise layout and adView stay
		// null, and every ad step checks for that.
		if (!preferences_notifs.getBoolean("remove_ads", false)) {
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout = (LinearLayout) context.findViewById(R.id.adLayout);
			layout.addView(adView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
					// Loading succeeded, so the launch counter read in Launch.onPostExecute
					// restarts at 1. The next ad request then waits for two more launches.
					shown = true;
					SharedPreferences.Editor editor = preferences_notifs.edit();
					editor.putInt("tv_playlists_show_ads_count", 1);
					editor.commit();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if (layout != null)
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layout.setVisibility(View.GONE);
							}

						});
					System.out.println("Ad Error = " + errorCode);
				}
			});
		}
	}

	// when playlists item is clicked.
	public void ReadPlaylist(String id, int nbr) {
		// Opens the playlist's videos in place of this fragment. The id and the video count go in
		// the arguments, the count as a long.
		Fragment PlayList_Videos = new MHSC_tv_playlists_videos();
		Bundle Bundle_PlayList_Videos = new Bundle();
		Bundle_PlayList_Videos.putString("id", String.valueOf(id));
		Bundle_PlayList_Videos.putLong("nbr", nbr);
		PlayList_Videos.setArguments(Bundle_PlayList_Videos);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.Content, PlayList_Videos, "tv_playlist_videos").commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		// Posted to the UI thread so it runs after any result runnables already queued. Those
		// runnables may have set playlist_load or stop_before.
		context.runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// A full load already attached while visible, so only the pull indicator is
				// closed.
				if (playlist_load) {
					((PullToRefreshBase<ListView>) context.findViewById(R.id.ogcnicetv_listview_playlists)).onRefreshComplete();
				} else if (!running && stop_before) {
					View List = context.findViewById(R.id.ogcnicetv_listview_playlists);
					context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
					context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
					List.setVisibility(View.VISIBLE);
					((PullToRefreshListView) List).getRefreshableView().setAdapter(Playlists_Schedule);
					loading_more_playlists = false;
					loading_playlists = false;
					((PullToRefreshListView) List).onRefreshComplete();
					stop_before = false;
				}
				if (item != null)
					functions.hideActionBarProgress(item);
				// Views may be touched again from here on.
				running = true;
				paused = false;
				System.out.println("On Resume PlayList");
			}
		});
		// Reports this screen as an app view to analytics under a fixed screen name.
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		v3EasyTracker.set("&cd", "MHSC TV Playlists");
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (adView != null)
			adView.pause();
		System.out.println("On Pause PlayList");
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
		System.out.println("On Start PlayList");
	}

	@Override
	public void onStop() {
		super.onStop();
		running = false;
		paused = false;
		System.out.println("On Stop PlayList");
	}

	@Override
	public void onDestroy() {
		Crouton.cancelAllCroutons();
		// Aborting the requests makes a blocked execute in a background task fail with an
		// IOException. That task then ends through its error path, which shows nothing because
		// running is false.
		if (httpget != null && !httpget.isAborted())
			httpget.abort();
		if (httpget_more != null && !httpget_more.isAborted())
			httpget_more.abort();
		if (LaunchTask != null)
			LaunchTask.cancel(true);
		if (RefreshTask != null)
			RefreshTask.cancel(true);
		if (GetMorePlaylistsTask != null)
			GetMorePlaylistsTask.cancel(true);
		if (adView != null)
			adView.destroy();
		running = false;
		paused = false;
		super.onDestroy();
	}

	// Runs on a background thread, called from Launch or Refresh, and blocks until the response is
	// read. Every view change is posted to the UI thread.
	public void GetPlaylists() {
		try {
			// The last page had removed the footer, so a new full load puts it back before paging
			// starts again.
			if (playlists_limit) {
				final ListView List = ((PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists)).getRefreshableView();
				context.runOnUiThread(new Runnable() {
					public void run() {
						List.addFooterView(footer, null, false);
					}
				});
			}
			loading_playlists = true;
			playlist_load = false;
			playlists_limit = false;
			// Paging stays blocked until this load is attached, so the scroll listener cannot page
			// on rows that are about to be replaced.
			loading_more_playlists = true;
			final String finalUrl = "https://api.dailymotion.com/user/MHSCofficiel/playlists?fields=name,id,videos_total,thumbnail_large_url,created_time&limit=15";
			System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpget = new HttpGet(finalUrl);
			CookieStore cookieStore = httpclient.getCookieStore();
			BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_SESSION_ID");
			cookie.setDomain("www.mhscfoot.com");
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			BasicClientCookie cookie1 = new BasicClientCookie("hl", "fr");
			cookie1.setDomain("www.mhscfoot.com");
			cookie1.setPath("/");
			cookieStore.addCookie(cookie1);
			httpclient.setCookieStore(cookieStore);
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 30 seconds; a timeout lands in the IOException
			// branch.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			httpget.setParams(httpParameters);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// An 8-character buffer; every line gets a newline back before the text is parsed as
			// one JSON object.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
				sb.append(line + "\n");
			no_internet_connexion_show = false;
			JSONObject jObject = new JSONObject(sb.toString());
			final JSONArray playlists_list = jObject.getJSONArray("list");
			// Afficher dans la liste des Play-Lists
			final ArrayList<HashMap<String, String>> listItem2 = new ArrayList<HashMap<String, String>>();
			// For each playlist, created_time is in seconds and is scaled to milliseconds for
			// Date. videos_total becomes "N vidéos" when above one, else "N vidéo". A non-numeric
			// count throws NumberFormatException, which none of these catch blocks handle.
			for (int i = 0; i < playlists_list.length(); i++) {
				JSONObject c = playlists_list.getJSONObject(i);
				String title = c.getString("name");
				String date = "Créée " + getFriendlyTime(new Date(c.getLong("created_time") * 1000L));
				String id = c.getString("id");
				String nbr = c.getString("videos_total");
				if (Integer.parseInt(nbr) > 1)
					nbr = nbr + " vidéos";
				else
					nbr = nbr + " vidéo";
				String photo = c.getString("thumbnail_large_url");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("titre", title);
				map.put("id", id);
				map.put("nbr", nbr);
				map.put("date", date);
				map.put("image", photo);
				// Any cached thumbnail is deleted and downloaded again, so every load refreshes
				// the images. img holds String.valueOf the loader's result.
				new File(path + "/cache/videos/images/" + id + ".jpg").delete();
				map.put("img", String.valueOf(functions.loadImageFromWebOperations(photo, path + "/cache/videos/images/" + id + ".jpg")));
				listItem2.add(map);
			}
			context.runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				public void run() {
					// The new rows and adapter are set on the UI thread so the ListView never sees
					// its data change off that thread.
					listitem_playlists = listItem2;
					Playlists_Schedule = new PlayListsList(context.getBaseContext(), listitem_playlists, R.drawable.listview_item_playlist, new String[] { "titre", "id", "nbr", "date", "img" },
							new int[] { R.id.titre, R.id.id, R.id.nbr, R.id.date, R.id.img });
					SharedPreferences.Editor editor = preferences.edit();
					try {
						// The rows are saved so the next Launch can show them before the network
						// answers. A failed serialize leaves the old cached value.
						editor.putString("List_Playlists", functions.serialize(listitem_playlists));
					} catch (IOException e) {
						e.printStackTrace();
					}
					editor.commit();
					// Stopped and not paused: the adapter is kept for onResume to attach.
					// Otherwise it is attached now and page goes back to 1.
					if (!running && !paused) {
						stop_before = true;
					} else {
						playlist_load = true;
						System.out.println("Tv Playlist refreshed");
						ListView List = ((PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists)).getRefreshableView();
						List.setAdapter(Playlists_Schedule);
						page = 1;
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.ogcnicetv_listview_playlists).setVisibility(View.VISIBLE);
						loading_playlists = false;
						loading_more_playlists = false;
						stop_before = false;
					}
				}
			});
			// Paging stops when the response has no more pages or page has reached 95. The footer
			// is then removed on the UI thread while the views are active.
			if (jObject.getBoolean("has_more") && page < 95) {

			} else {
				playlists_limit = true;
				final ListView List = ((PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists)).getRefreshableView();
				if (List.getFooterViewsCount() > 0) {
					context.runOnUiThread(new Runnable() {
						public void run() {
							if (running || paused)
								List.removeFooterView(footer);
						}
					});
				}
			}
		} catch (UnsupportedEncodingException e) {
			loading_playlists = false;
			loading_more_playlists = false;
			e.printStackTrace();
		} catch (IOException e) {
			loading_playlists = false;
			loading_more_playlists = false;
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (running || paused) {
						ListView list = ((PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists)).getRefreshableView();
						if (list.getFooterViewsCount() > 0) {
							list.removeFooterView(footer);
						}
						// With nothing shown yet, the no-connection layout replaces the list, and
						// a click on it starts Launch again. With rows already shown, a crouton
						// appears instead.
						if (Playlists_Schedule == null) {
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
							context.findViewById(R.id.ogcnicetv_listview_playlists).setVisibility(View.INVISIBLE);
						} else {
							functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
							no_internet_connexion_show = true;
						}
					}
				}
			});
			e.printStackTrace();
		} catch (JSONException e) {
			loading_playlists = false;
			loading_more_playlists = false;
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The footer is removed even while stopped; the error dialog is shown only
					// while views are active.
					ListView list = ((PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists)).getRefreshableView();
					if (list.getFooterViewsCount() > 0)
						list.removeFooterView(footer);
					if (running || paused)
						functions.Error("MHSC TV", context);
				}
			});
			e.printStackTrace();
		}
	}

	// to read date in a friendly format.
	public static String getFriendlyTime(Date dateTime) {
		StringBuffer sb = new StringBuffer();
		Calendar originCalendar = Calendar.getInstance();
		Date myDate = originCalendar.getTime();
		long timeGap = (myDate.getTime() - dateTime.getTime()) / 1000;

		long sec = timeGap;
		if (sec >= 60) {
			// Each unit keeps only its remainder, while timeGap carries the whole count up to the
			// next unit.
			sec = (sec % 60);
		}
		timeGap = timeGap / 60;
		long min = timeGap;
		if (min >= 60) {
			min = (min % 60);
		}
		timeGap = timeGap / 60;
		long hrs = timeGap;
		if (hrs >= 24) {
			hrs = (hrs % 24);
		}
		// Example: 400 days gives days 400 % 30 = 10 and months 400 / 30 = 13 → 1, with years 13 /
		// 12 = 1. The result is "il y a un an et un mois".
		timeGap = timeGap / 24;
		long days = timeGap;
		if (days >= 30) {
			days = (days % 30);
		}
		timeGap = timeGap / 30;
		long months = timeGap;
		if (months >= 12) {
			months = (months % 12);
		}
		timeGap = timeGap / 12;
		long years = timeGap;
		// Only the largest non-zero unit is named, except that years up to six also add the month
		// part.
		if (years > 0) {
			if (years == 1) {
				sb.append("il y a un an");
			} else {
				sb.append("il y a " + years + " ans");
			}
			if (years <= 6 && months > 0) {
				if (months == 1) {
					sb.append(" et un mois");
				} else {
					sb.append(" et " + months + " mois");
				}
			}
		} else {
			if (months > 0) {
				if (months == 1) {
					sb.append("il y a un mois");
				} else {
					sb.append("il y a " + months + " mois");
				}
			} else {
				if (days > 0) {
					if (days == 1) {
						sb.append("il y a un jour");
					} else {
						sb.append("il y a " + days + " jours");
					}
				} else {
					if (hrs > 0) {
						if (hrs == 1) {
							sb.append("il y a une heure");
						} else {
							sb.append("il y a " + hrs + " heures");
						}
					} else {
						if (min > 0) {
							if (min == 1) {
								sb.append("il y a une minute");
							} else {
								sb.append("il y a " + min + " minutes");
							}
						} else {
							// A date in the future gives a negative gap. Every "> 0" test then
							// fails, so it ends here as "il y a une seconde".
							if (sec <= 1) {
								sb.append("il y a une seconde");
							} else {
								sb.append("il y a " + sec + " secondes");
							}
						}
					}
				}
			}
		}
		return sb.toString();
	}

	// SimpleAdapter binding titre, id, nbr, date and img to the row's view ids in that order.
	public class PlayListsList extends SimpleAdapter {
		public PlayListsList(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}
	}

	private class Launch extends AsyncTask<String, Integer, Long> {
		@SuppressWarnings("unchecked")
		@Override
		protected Long doInBackground(final String... params) {
			System.out.println("Launch");
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isCancelled() && (running || paused) && activity_menu != null)
						item = functions.showActionBarProgress(item, context, activity_menu);
				}
			});
			String news_prefs = null, Object = null;
			ArrayList<HashMap<String, String>> List = null;
			try {
				if (preferences != null) {
					// The default for the preference is a serialized empty list, so the
					// deserialize step always gets a value even before anything was saved.
					ArrayList<HashMap<String, String>> empty_list = new ArrayList<HashMap<String, String>>();
					if (empty_list != null) {
						Object = functions.serialize(empty_list);
						if (Object != null) {
							news_prefs = preferences.getString("List_Playlists", Object);
							if (news_prefs != null) {
								List = (ArrayList<HashMap<String, String>>) functions.deserialize(news_prefs);
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bundle extras = getArguments();
			if (List != null) {
				// A cached list of two rows or fewer is ignored and a network load is made
				// instead.
				if (List.size() > 2) {
					listitem_playlists = List;
					Playlists_Schedule = new PlayListsList(context.getBaseContext(), listitem_playlists, R.drawable.listview_item_playlist, new String[] { "titre", "id", "nbr", "date", "img" }, new int[] { R.id.titre,
							R.id.id, R.id.nbr, R.id.date, R.id.img });
					if (extras != null) {
						if (extras.getString("refresh") != null) {
							if (extras.getString("refresh").equals("true")) {
								// The refresh argument is removed once used, so a later Launch on
								// the same arguments shows the cache without forcing a refresh.
								extras.remove("refresh");
								refresh = true;
							}
						}
					}
				}
			}
			if (Playlists_Schedule == null) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						if (!isCancelled() && (running || paused)) {
							context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						}
					}
				});
				// Called directly on this task's thread, so onPostExecute runs only after the
				// first load has finished or failed.
				GetPlaylists();
			} else {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled() && (running || paused)) {
							list.setAdapter(Playlists_Schedule);
							if (refresh) {
								((PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists)).setRefreshing();
								refresh = false;
							} else {
								loading_playlists = false;
								loading_more_playlists = false;
							}
						} else
							stop_before = true;
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (!isCancelled() && (running || paused)) {
				context.findViewById(R.id.Layout_Progress).setVisibility(View.GONE);
				if (item != null)
					functions.hideActionBarProgress(item);
				if (layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads", false)) {
					// The counter defaults to 1 and is clamped to 3, and it is raised by one on
					// each launch below 3. From 1, the third launch requests an ad. Loading one
					// resets the counter to 1.
					int count = 0;
					count = preferences_notifs.getInt("tv_playlists_show_ads_count", 1);
					if (count > 3)
						count = 3;
					if (count == 3) {
						AdRequest adRequest = new AdRequest.Builder().build();
						adView.loadAd(adRequest);
					} else {
						count++;
						SharedPreferences.Editor editor = preferences_notifs.edit();
						editor.putInt("tv_playlists_show_ads_count", count);
						editor.commit();
					}
				}
			}
		}
	}

	private class Refresh extends AsyncTask<String, Integer, Long> {
		@Override
		protected Long doInBackground(String... params) {
			System.out.println("Refresh");
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isCancelled() && (running || paused) && activity_menu != null)
						item = functions.showActionBarProgress(item, context, activity_menu);
				}
			});
			// GetPlaylists blocks this thread, so onPostExecute closes the pull indicator only
			// after the reload has ended.
			GetPlaylists();
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Long result) {
			if (!isCancelled() && (running || paused)) {
				System.out.println("Refresh End");
				((PullToRefreshBase<ListView>) context.findViewById(R.id.ogcnicetv_listview_playlists)).onRefreshComplete();
				if (item != null)
					functions.hideActionBarProgress(item);
			}
		}
	}

	private class GetMorePlaylists extends AsyncTask<ListView, Integer, Long> {
		@SuppressWarnings("resource")
		@Override
		protected Long doInBackground(final ListView... params) {
			try {
				// Set here as well as by the scroll listener, since this task can be running
				// before any check of the flag.
				loading_more_playlists = true;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled() && (running || paused) && activity_menu != null)
							item = functions.showActionBarProgress(item, context, activity_menu);
					}
				});
				// The page number only advances on the UI thread after a page with rows arrives. A
				// failed request therefore asks for the same page next time.
				final int current_page = page + 1;
				final String finalUrl = "https://api.dailymotion.com/user/MHSCofficiel/playlists?fields=name,id,videos_total,thumbnail_large_url,created_time&limit=15&page=" + current_page;
				System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
				DefaultHttpClient httpclient = new DefaultHttpClient();
				httpget_more = new HttpGet(finalUrl);
				CookieStore cookieStore = httpclient.getCookieStore();
				BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_SESSION_ID");
				cookie.setDomain("www.mhscfoot.com");
				cookie.setPath("/");
				cookieStore.addCookie(cookie);
				BasicClientCookie cookie1 = new BasicClientCookie("hl", "fr");
				cookie1.setDomain("www.mhscfoot.com");
				cookie1.setPath("/");
				cookieStore.addCookie(cookie1);
				httpclient.setCookieStore(cookieStore);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				httpget_more.setParams(httpParameters);
				HttpResponse response = httpclient.execute(httpget_more);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");
				JSONObject jObject = new JSONObject(sb.toString());
				System.out.println("HAS MORE == " + jObject.getBoolean("has_more"));
				no_internet_connexion_show = false;
				final JSONArray playlists_list = jObject.getJSONArray("list");
				// Afficher dans la liste des Play-Lists
				// The page's entries are gathered in listItem2 and appended on the UI thread to
				// listitem_playlists, the list the adapter holds; notifyDataSetChanged then shows them.
				final ArrayList<HashMap<String, String>> listItem2 = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < playlists_list.length(); i++) {
					JSONObject c = playlists_list.getJSONObject(i);
					String title = c.getString("name");
					String date = "Créée " + getFriendlyTime(new Date(c.getLong("created_time") * 1000L));
					String id = c.getString("id");
					String nbr = c.getString("videos_total");
					if (Integer.parseInt(nbr) > 1)
						nbr = nbr + " vidéos";
					else
						nbr = nbr + " vidéo";
					String photo = c.getString("thumbnail_large_url");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("titre", title);
					map.put("id", id);
					map.put("nbr", nbr);
					map.put("date", date);
					map.put("image", photo);
					new File(path + "/cache/videos/images/" + id + ".jpg").delete();
					map.put("img", String.valueOf(functions.loadImageFromWebOperations(photo, path + "/cache/videos/images/" + id + ".jpg")));
					listItem2.add(map);
				}
				// An empty page appends nothing and leaves page unchanged.
				if (playlists_list.length() > 0) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							page = page + 1;
							// The adapter is told of its new entries even while stopped.
							listitem_playlists.addAll(listItem2);
							Playlists_Schedule.notifyDataSetChanged();
							if (!isCancelled() && (running || paused)) {
								loading_more_playlists = false;
							} else
								loading_more_playlists = false;
						}
					});
				}
				// Same stop rule as a full load: the end is marked and the all-shown crouton
				// appears while views are active.
				if (jObject.getBoolean("has_more") && page < 95) {

				} else {
					playlists_limit = true;
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (running || paused) {
								functions.ShowCrouton(context, "Toutes les playlists sont affichées.");
							}
						}
					});
				}
			} catch (UnsupportedEncodingException e) {
				loading_more_playlists = false;
				e.printStackTrace();
			} catch (IOException e) {
				loading_more_playlists = false;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (running || paused) {
							// params[0] is the ListView passed by the scroll listener; its footer
							// is removed so the loading row does not stay after a failure.
							if (params[0].getFooterViewsCount() > 0) {
								params[0].removeFooterView(footer);
							}
							// Only the first failure in a row shows the no-connection crouton; a
							// successful response clears the flag again.
							if (!no_internet_connexion_show) {
								functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
								no_internet_connexion_show = true;
							}
						}
					}
				});
				e.printStackTrace();
			} catch (JSONException e) {
				loading_more_playlists = false;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (running || paused) {
							if (params[0].getFooterViewsCount() > 0) {
								params[0].removeFooterView(footer);
							}
							functions.Error("MHSC TV", context);
						}
					}
				});
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (!isCancelled() && (running || paused)) {
				PullToRefreshBase<ListView> view = (PullToRefreshListView) context.findViewById(R.id.ogcnicetv_listview_playlists);
				// Once the last page is reached, the loading footer is removed and the refresh and
				// action bar progress are cleared.
				if (playlists_limit && view.getRefreshableView().getFooterViewsCount() > 0) {
					view.getRefreshableView().removeFooterView(footer);
				}
				view.onRefreshComplete();
				if (item != null)
					functions.hideActionBarProgress(item);
			}
		}
	}
}
