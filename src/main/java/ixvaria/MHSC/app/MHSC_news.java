/*
 * Shows a pull-to-refresh list of news articles scraped from a web site's articles page, with the
 * newest article shown as a large header above the list. At start, Launch restores the list last
 * saved in the NOTIFICATIONS preferences; when there is none, it calls GetNews, which downloads
 * and parses the first page, caches titles and images under the app data directory, saves the list
 * and installs the adapter. A pull or the menu refresh button runs GetNews again through Refresh,
 * and scrolling to the end runs GetMoreNews to append the next page. The running and paused flags,
 * set by the lifecycle callbacks, gate the UI changes the background tasks post, and stop_before
 * marks a load that ended while the fragment was hidden so onResume can rebuild the header and
 * list. Tapping a row or the header replaces this fragment with MHSC_read_news for that article's
 * link, and a banner ad is added unless ads were removed.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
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

public class MHSC_news extends Fragment {
	/**
	 * Inner ListView of the pull-to-refresh view; the header, the loading footer and the adapter
	 * are attached to it.
	 */
	private ListView list;
	/**
	 * The hosting activity, set in onActivityCreated and used for every view lookup and
	 * runOnUiThread call.
	 */
	private Activity context;
	/**
	 * Rows backing the adapter, one map per article with keys img, titre, categorie, date, link
	 * and id; the first article is removed from it once it has been put into the header.
	 */
	private ArrayList<HashMap<String, String>> listItem;
	/**
	 * Adapter over listItem; while it is null no list has been shown yet, and load errors then
	 * take the full-screen message instead of a small notice.
	 */
	private ClearListNews News_Schedule;
	private Menu activity_menu;
	/**
	 * Action bar progress item returned by showActionBarProgress and later passed to
	 * hideActionBarProgress.
	 */
	private MenuItem item;
	private Launch LaunchTask;
	/**
	 * running is true from creation or resume until stop, destroy or a row click; paused is true
	 * between onPause and the next onStart or onResume. Background tasks touch the UI only while
	 * one of them is true. loading_more_news blocks a new scroll-triggered load while a load is in
	 * progress.
	 */
	private boolean running, paused, loading_more_news, shown, header_added;
	private GetMoreNews GetMoreNewsTask;
	private Refresh RefreshTask;
	/**
	 * refresh asks Launch to start a pull refresh after showing the cached list; news_refresh is
	 * set once a GetNews run has installed its adapter and is cleared when the next run starts.
	 */
	private boolean refresh, news_refresh;
	/**
	 * Last result page appended by GetMoreNews; GetNews resets it to 0, so the next scroll load
	 * asks for page 1.
	 */
	private int page;
	/**
	 * Application data directory; news caches live under path/cache/news/title, content and
	 * images.
	 */
	private String path;
	private SharedPreferences preferences, preferences_notifs;
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
	/**
	 * Summary text of the first article and the link opened when the header is tapped.
	 */
	private String header_desc, link_header;
	/**
	 * Container of the banner ad; it stays null when ads are removed, and the ad code checks for
	 * that.
	 */
	private LinearLayout layout;
	private AdView adView;
	private boolean no_internet_connexion_show;
	private View footer, header;
	/**
	 * Set when Launch or GetNews finished while the fragment was neither running nor paused, so
	 * onResume must rebuild the header and the adapter itself.
	 */
	private boolean stop_before;
	/**
	 * Kept so onDestroy can abort requests that are still waiting on the network.
	 */
	private HttpGet httpget, httpget_more;
	private MHSC_fonctions functions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.news, container, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// shown is only set after an ad loads, so layout is already set here. The old AdView is
		// destroyed and replaced by a new one sized for the new configuration.
		if (shown == true) {
			// The layout is hidden until the new banner reports a loaded ad.
			layout.setVisibility(View.GONE);

			adView.destroy();
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout.removeAllViews();
			// Add the AdView to it
			layout.addView(adView);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
					shown = true;
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if (layout != null) {
						context.runOnUiThread(new Runnable() {

							@Override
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
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so background tasks can add the action bar progress item once the menu exists.
		activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.news, menu);
		System.out.println("Inflate");
		// The menu can be created after a load has started; the progress item is shown again in
		// that case.
		if (loading_more_news == true) {
			item = functions.showActionBarProgress(item, context, activity_menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// On appuie sur refresh du menu
		case R.id.action_refresh:

			// On affiche le cercle bleu
			PullToRefreshListView pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
			// setRefreshing shows the pull indicator, and the library then calls the onRefresh
			// listener set in onActivityCreated, which starts a Refresh task.
			pullListviewView.setRefreshing();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("InlinedApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("On Create News");

		super.onActivityCreated(savedInstanceState);
		
		// The activity is stored before any task starts, because every task posts its UI work
		// through it.
		context = getActivity();
		functions = new MHSC_fonctions();

		// On initialise certaines variables
		running = true;
		refresh = false;
		news_refresh = false;
		no_internet_connexion_show = false;
		paused = false;
		shown = false;
		page = 0;
		stop_before = false;
		header_added = false;

		// On déclare la liste
		listItem = new ArrayList<HashMap<String, String>>();

		// On initialise l'action bar
		setHasOptionsMenu(true);

		// Failure leaves path null, and every cache file name then starts with "null".
		try {
			// Chemin de l'application
			path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The layout's view is a pull-to-refresh wrapper; the plain ListView inside it receives
		// the header, footer and adapter.
		list = (ListView) ((IPullToRefresh<?>) context.findViewById(R.id.news_listview)).getRefreshableView();
		RelativeLayout No_Connexion_Layout;

		// On met en place le footer de la liste
		footer = context.getLayoutInflater().inflate(R.drawable.listview_footer, list, false);

		// On met en place le header de la liste
		header = context.getLayoutInflater().inflate(R.drawable.news_first_article, list, false);

		// Quand on click dans la liste, on lance la fonction ReadNews()
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// A row click leaves this fragment, so running and paused are cleared first, and
			// background tasks still running then skip their UI updates.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				running = false;
				paused = false;

				// Header rows report id -1 through the ListView's header-wrapping adapter, so the
				// top article is opened with link_header instead of a row map.
				if (id == -1) {
					ReadNews(position, true);
				} else {
					ReadNews(position, false);
				}
			}
		});

		// Listener du refresh
		PullToRefreshListView pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
		pullListviewView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull starts a new Refresh task, which reloads the first page through
				// GetNews.
				RefreshTask = (Refresh) new Refresh().execute();
			}
		});

		No_Connexion_Layout = (RelativeLayout) context.findViewById(R.id.No_Connexion);
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				System.out.println("Click");
				// Tapping the no-connection screen retries the whole start sequence.
				LaunchTask = (Launch) new Launch().execute();
			}
		});

		// On met le footer de base
		list.addFooterView(footer, null, false);

		// Scroll de la liste
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			// Loads more only after the list has been scrolled and the last visible row reaches
			// the total, for example first 5 + visible 6 >= total 11, and only while no load is
			// running. The footer counts in the total.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Quand on atteint la fin de la liste
				if (firstVisibleItem != 0 && visibleItemCount != 0 && totalItemCount != 0 && (firstVisibleItem + visibleItemCount >= totalItemCount) && loading_more_news == false) {

					// Si il n'y a pas encore de footer
					if (list.getFooterViewsCount() < 1) {
						// On ajoute le footer
						list.addFooterView(footer, null, false);
					}

					// On lance le chargement pour charger d'autres news
					if (GetMoreNewsTask != null) {
						// The older task is cancelled so its isCancelled checks skip UI work; only
						// the newest task is kept in GetMoreNewsTask.
						GetMoreNewsTask.cancel(true);
					}
					GetMoreNewsTask = (GetMoreNews) new GetMoreNews().execute(list);
				}
			}
		});

		// The NOTIFICATIONS file holds the notification counters, the saved article list, the
		// header summary and the remove_ads flag.
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);

		// Opening the news screen resets the pending news notification count, summary and ids.
		SharedPreferences.Editor editor = preferences_notifs.edit();
		// On met le nombre de nouvelles notifications à 0
		editor.putInt("notifications_news_count", 0);
		// On met la description de la dernière article à null
		editor.putString("notifications_news_desc", null);
		// On met les id des dernières notifications à null
		editor.putString("notifications_news_ids", null);
		// commit writes synchronously, so Launch reads the file after these resets.
		editor.commit();

		// On lance la fonction Launch() (once preferences_notifs is set: it reads the cached list)
		LaunchTask = (Launch) new Launch().execute();

		// With remove_ads set, neither adView nor layout is created, and the later ad code skips
		// on null.
		if (!(preferences_notifs.getBoolean("remove_ads", false))) {
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			// Search for your LinearLayout already in your View
			layout = (LinearLayout) context.findViewById(R.id.adLayout);
			// Add the AdView to it
			layout.addView(adView);
			// The request itself is made in Launch.onPostExecute; that callback runs on the UI
			// thread after this method returns, so adView and layout exist by then.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
					shown = true;

					// Records that an ad was shown.
					SharedPreferences.Editor editor = preferences_notifs.edit();
					// On indique qu'une pub a été affichée
					editor.putInt("news_show_ads_count", 1);
					editor.commit();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if (layout != null) {
						context.runOnUiThread(new Runnable() {

							@Override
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

	/**
	 * Restores the saved list if there is one and builds the header and adapter from it; otherwise
	 * it shows the central spinner and loads the first page through GetNews, all from the
	 * background thread.
	 */
	private class Launch extends AsyncTask<String, Integer, Long> {

		@SuppressLint("InlinedApi")
		protected Long doInBackground(String... params) {
			// activity_menu stays null until onCreateOptionsMenu runs; in that case no spinner is
			// shown here.
			context.runOnUiThread(new Runnable() {

				public void run() {
					if (!isCancelled() && (running == true || paused == true) && activity_menu != null) {
						// On affiche le cercle de chargement dans l'action bar
						item = functions.showActionBarProgress(item, context, activity_menu);
					}
				}
			});
			System.out.println("Launch");

			try {
				if (preferences_notifs != null && listItem != null) {
					String Object = functions.serialize(listItem);

					if (Object != null) {
						// When "List_News" is absent, the default is the serialization of the
						// current list, so deserializing it gives the same rows back (empty on a
						// first start).
						String news_prefs = preferences_notifs.getString("List_News", Object);
						if (news_prefs != null) {
							// On déserialize la liste physique
							listItem = (ArrayList<HashMap<String, String>>) functions.deserialize(news_prefs);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// On récupère les données envoyées par la news
			Bundle extras = getArguments();

			// A saved list is used only when it has more than two rows; with zero, one or two rows
			// a fresh load is made.
			if (listItem != null && listItem.size() > 2) {
				// On lance la première fois du notifications à true
				SharedPreferences.Editor editor = preferences_notifs.edit();
				// Marks that the news list has been loaded at least once.
				editor.putBoolean("launched", true);
				editor.commit();

				// On charge la liste
				News_Schedule = new ClearListNews(context.getBaseContext(), listItem, R.drawable.listview_item_news, new String[] { "img", "titre", "categorie", "date", "link", "id" }, new int[] { R.id.img, R.id.titre, R.id.categorie, R.id.date, R.id.link, R.id.id_news });

				// Si il y a quelque chose dans les données envoyées par les
				// notifications
				if (extras != null && extras.getString("refresh") != null && extras.getString("refresh").equals("true")) {
					// On enlève le extra texte
					extras.remove("refresh");

					// On rafraichit
					refresh = true;
				}
			}

			// No adapter means nothing usable was cached, so the first page is fetched right away
			// on this thread.
			if (News_Schedule == null) {
				context.runOnUiThread(new Runnable() {

					public void run() {
						if (!isCancelled() && (running == true || paused == true)) {
							// On affiche le cercle de chargement au milieu de
							// l'écran
							context.findViewById(R.id.Layout_Progress).setVisibility(View.VISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						}
					}
				});
				// GetNews posts its own UI changes and clears the spinner state on success or
				// failure.
				GetNews("launch");
			} else {
				// The header and adapter must be set on the UI thread; if the fragment is hidden
				// by then, stop_before defers the work to onResume.
				context.runOnUiThread(new Runnable() {

					public void run() {
						if (!isCancelled() && (running == true || paused == true)) {
							HashMap<String, String> item;
							String title, categorie, header_desc, link, id;
							// Row 0 is the newest article and becomes the header; header_desc here
							// is a local read back from the saved summary, not the field.
							item = listItem.get(0);
							
							for (int i = 0; i < listItem.size(); i++) {
								System.out.println("LIST ITEM = " + listItem.get(i).get("img"));
							}

							title = item.get("titre");
							categorie = item.get("categorie");
							header_desc = preferences_notifs.getString("header_desc", "");
							link = item.get("link");
							link_header = link;
							id = item.get("id");

							((TextView) header.findViewById(R.id.titre)).setText(Html.fromHtml(title));
							((TextView) header.findViewById(R.id.categorie)).setText(Html.fromHtml(categorie));
							((TextView) header.findViewById(R.id.description)).setText(Html.fromHtml(header_desc));
							((TextView) header.findViewById(R.id.link)).setText(Html.fromHtml(link));
							((TextView) header.findViewById(R.id.id_news)).setText(Html.fromHtml(id));
							ImageView image = (ImageView) header.findViewById(R.id.image);

							// A cached content file for the id marks the article as read, so its
							// title is shown normal, otherwise bold.
							if (new File(path + "/cache/news/content/" + id + ".txt").exists()) {
								((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.NORMAL);
							} else {
								((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.BOLD);
							}

							// Affichage de l'image
							if (new File(path + "/cache/news/images/" + id + "-hd.jpg").exists()) {
								// Prefers the large -hd picture, then the normal-size one, then
								// the app logo.
								Bitmap myBitmap = BitmapFactory.decodeFile(new File(path + "/cache/news/images/" + id + "-hd.jpg").getAbsolutePath());
								((ImageView) header.findViewById(R.id.image)).setImageBitmap(myBitmap);
							} else {
								if (new File(path + "/cache/news/images/" + id + ".jpg").exists()) {
									Bitmap myBitmap = BitmapFactory.decodeFile(new File(path + "/cache/news/images/" + id + ".jpg").getAbsolutePath());
									((ImageView) header.findViewById(R.id.image)).setImageBitmap(myBitmap);
								} else {
									((ImageView) header.findViewById(R.id.image)).setImageResource(R.drawable.logo_list);
								}
							}

							DisplayMetrics metrics = new DisplayMetrics();
							context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

							// Width is the screen width minus 26 dp and height is that width times
							// 0.56285714285; for example a 1080 px screen with dpToPx returning 78
							// gives 1002 px wide and (int)(1002 × 0.56285714285) = 563 px high.
							image.getLayoutParams().width = metrics.widthPixels - (functions.dpToPx(context, 26));
							image.getLayoutParams().height = (int) ((metrics.widthPixels - (functions.dpToPx(context, 26))) * 0.56285714285);

							// Added before setAdapter below, since older ListView versions need
							// header views before an adapter is set.
							list.addHeaderView(header);
							header_added = true;

							// The adapter wraps this same list object, so removing row 0 keeps the
							// header article out of the rows.
							listItem.remove(0);

							if (running == true || paused == true) {
								list.setAdapter(News_Schedule);
							}

							// Rafraichissement par les notifications
							if (refresh == true) {
								// On définit le nouveau refresh
								PullToRefreshListView pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
								// A refresh asked for by a notification's "refresh" argument
								// starts once the cached list is on screen.
								pullListviewView.setRefreshing();

								refresh = false;
							} else {
								// Without a pending refresh, scroll loading is allowed right away.
								loading_more_news = false;
							}
						} else {
							// Fragment is hidden: onResume rebuilds the header and list from
							// listItem.
							stop_before = true;
						}
					}
				});
			}
			return null;
		}

		/**
		 * Hides the central and action bar spinners and requests a banner ad when the ad view
		 * exists.
		 */
		protected void onPostExecute(Long result) {
			if (!isCancelled() && (running == true || paused == true)) {
				System.out.println("Launch End");
				context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
				if (item != null) {
					functions.hideActionBarProgress(item);
				}

				// Pour des AdMob
				if (layout != null && adView != null && !(preferences_notifs.getBoolean("remove_ads", false))) {
					// Initiate an AdRequest
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}
			}
		}
	}

	/**
	 * Reloads the first page in the background for a pull or menu refresh; GetNews("refresh") also
	 * counts new articles for a toast.
	 */
	private class Refresh extends AsyncTask<String, Integer, Long> {

		protected Long doInBackground(String... params) {
			System.out.println("Refresh");
			context.runOnUiThread(new Runnable() {

				public void run() {
					if (!isCancelled() && (running == true || paused == true) && activity_menu != null) {
						// On affiche le cercle de chargement dans l'action bar
						item = functions.showActionBarProgress(item, context, activity_menu);
					}
				}
			});
			GetNews("refresh");
			return null;
		}

		protected void onPostExecute(Long result) {
			if (!isCancelled() && (running == true || paused == true)) {
				System.out.println("Refresh End");
				PullToRefreshListView pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
				// Ends the pull indicator started by the pull or by setRefreshing.
				pullListviewView.onRefreshComplete();

				if (item != null) {
					functions.hideActionBarProgress(item);
				}
			}
		}
	}
	
	/**
	 * Fetches the next result page, parses up to ten articles, caches their titles and pictures
	 * and appends them to the shown list; on failure it removes the footer and shows a notice.
	 */
	private class GetMoreNews extends AsyncTask<ListView, Integer, Long> {
		protected Long doInBackground(final ListView... params) {
			try {
				// Set before any network work so onScroll does not start another load meanwhile.
				loading_more_news = true;
				
				context.runOnUiThread(new Runnable() {

					public void run() {
						if (!isCancelled() && (running == true || paused == true) && activity_menu != null) {
							// On affiche le cercle de chargement dans l'action bar
							item = functions.showActionBarProgress(item, context, activity_menu);
						}
					}
				});

				// For example after GetNews page is 0, so page=1 is requested; page itself only
				// advances once the new rows are appended.
				int page_link = page + 1;

				// Sets the process-wide http.agent system property before the request.
				System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

				// Code source de la page web récupérée
 				String inputLine;
				StringBuilder Builder = new StringBuilder();
				String[] separator;
				HttpClient httpclient;
				ArrayList<HashMap<String, String>> listItem2;

				httpclient = new DefaultHttpClient();

				String url = "http://www.mhscfoot.com/articles?tid=All&field_saison_tid=107&field_rencontre_assoc_target_id=&field_joueur_assoc_target_id=&combine=&page=" + page_link;
				httpget_more = new HttpGet(url);
				
				// On initialise les cookies
				CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();
				// Session and language cookies are scoped to the site's domain and root path and
				// sent with the request.
				BasicClientCookie cookie_session_id = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER");
				cookie_session_id.setDomain("www.mhscfoot.com");
				cookie_session_id.setPath("/");
				cookieStore.addCookie(cookie_session_id);
				BasicClientCookie cookie_lang = new BasicClientCookie("hl", "fr");
				cookie_lang.setDomain("www.mhscfoot.com");
				cookie_lang.setPath("/");
				cookieStore.addCookie(cookie_lang);
				((AbstractHttpClient) httpclient).setCookieStore(cookieStore);
				
				// 30000 ms gives a 30 s limit for connecting and 30 s for each socket read; expiry
				// raises an IOException handled below.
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

				// A successful connection re-enables the offline message for a later failure.
				no_internet_connexion_show = false;

				// Ten slots per field; parsing stops once i reaches 10, so at most ten articles
				// come from one page.
				String[] values = new String[10];
				String[] categories = new String[10];
				String[] dates = new String[10];
				String[] photos = new String[10];
				String[] id = new String[10];
				String[] links = new String[10];
				String[] display = new String[10];

				boolean get_title = false;
				boolean get_date = false;
				boolean error_server = false;
				boolean start = true;

				int i = 0;
				int x = 0;

				while ((inputLine = reader.readLine()) != null) {
					Builder.append(inputLine);
				}
				// The page is joined without line breaks and split at each ">", and the loop puts
				// the ">" back, so each piece ends with one tag; text between tags sits at the
				// start of the next piece, for example "Titre</span>".
				separator = Builder.toString().split(">");

				// The loop also ends when an error page sets t to the array length.
				for (int t = 0; t < separator.length && i < values.length; t++) {
					String line = separator[t] + ">";

					// An "Erreur 500" page title stops parsing and marks a server error for the
					// message shown below.
					if (line.indexOf("Erreur 500</title>") != -1) {
						start = false;
						error_server = true;
						t = separator.length;
					}

					if (start == true) {
						// SI jamais il y a erreur 500, le site est saturé
						// On cherche les photos
						if (line.indexOf("<img typeof=\"foaf:Image\"") != -1 && line.indexOf("width=\"118\"") != -1) {
							photos[i] = line.replaceAll("<img typeof=\"foaf:Image\" src=\"", "");
							photos[i] = photos[i].replaceAll(" ", "");
							photos[i] = photos[i].split("\"")[0];
							if (photos[i].indexOf("itok=") != -1) {
								photos[i] = photos[i].split("itok=")[0];
								photos[i] = photos[i].substring(0, photos[i].length() - 1);
							}
							System.out.println(photos[i]);
						}

						// The date is read in two steps: the opening span sets a flag and the next
						// piece holding "</span>" carries the text.
						if (line.indexOf("<span class=\"actu-item-date\">") != -1) {
							get_date = true;
						} else {
							if (get_date == true && line.indexOf("</span>") != -1) {
								dates[i] = line.replaceAll("</span>", "");
								get_date = false;

								// A date like "12 mars - Match" is split on "-" into date "12 mars
								// " and category " Match"; without a "-" the category is
								// "Article".
								if (dates[i].indexOf("-") != -1) {
									categories[i] = dates[i].split("-")[1];
									dates[i] = dates[i].split("-")[0];
								} else {
									categories[i] = "Article";
								}

								// A missing picture is stored as the string "null", which later
								// selects the logo; otherwise the thumbnail size in the URL is
								// swapped for the larger one.
								if (photos[i] == null) {
									photos[i] = "null";
								} else {
									photos[i] = photos[i].replaceAll("118x78", "657x358");
								}
								// The closing date span completes the current article; fields seen
								// after it go into the next slot.
								i++;
							}
						}

						if (line.indexOf("<a href=\"/articles/") != -1 && line.indexOf("class=\"actu-item clearfix\"") != -1) {
							// Takes the href value between the first quote and the last "\"
							// class"; its tail after the "/articles/" prefix is passed to TextToID
							// to get the article id.
							links[i] = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\" class"));

							String link = links[i].substring(links[i].indexOf("/articles/") + 11, links[i].length());
							id[i] = functions.TextToID(link);
						}

						// The title uses the same two-step span reading as the date.
						if (line.indexOf("<span class=\"actu-item-titre\">") != -1) {
							get_title = true;
						} else {
							if (get_title == true && line.indexOf("</span>") != -1) {
								values[i] = line.replaceAll("</span>", "");
								get_title = false;
							}
						}
					}
				}

				if (is != null) {
					is.close();
				}

				// When ValidNews rejects the arrays, the counts are logged and an error is shown
				// instead of new rows.
				if (functions.ValidNews(values, categories, dates, photos, id, links) == false) {
					System.out.println(functions.length(values));
					System.out.println(functions.length(categories));
					System.out.println(functions.length(dates));
					System.out.println(functions.length(photos));
					System.out.println(functions.length(id));
					System.out.println(functions.length(links));

					// Copied into a final local so the UI runnable can read it.
					final boolean check_error_server = error_server;
					// On fait apparaitre l'erreur
					context.runOnUiThread(new Runnable() {

						public void run() {
							if (check_error_server == true) {
								functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés.");
							} else {
								// SI le prog s'arrête pendant la tentative de
								// connexion, pas de msg
								ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo Network = conMgr.getActiveNetworkInfo();
								// The offline notice is shown only once until a later successful
								// connection clears no_internet_connexion_show.
								if (running == true) {
									if (Network != null && Network.isConnected()) {
										// On indique qu'il y a eu une
										// erreur de
										// communication avec le site
										functions.Error("actualités", context);
									} else {
										// Pour éviter le spam de msg
										if (no_internet_connexion_show == false) {
											functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
											no_internet_connexion_show = true;
										}
									}
								}
							}

							// Removing the footer and clearing the flag lets a later scroll try
							// again.
							if (list.getFooterViewsCount() > 0) {
								list.removeFooterView(footer);
							}
							loading_more_news = false;
						}
					});
				} else {
					// The new rows are gathered in listItem2 and appended on the UI thread to
					// listItem, the list the adapter holds; notifyDataSetChanged then shows them.
					listItem2 = new ArrayList<HashMap<String, String>>();

					// One row is built for each parsed article; the img value is a cached file
					// path, the result of loadImageFromWebOperations, or the logo resource id as
					// text, since SimpleAdapter treats a numeric string as a resource id and other
					// strings as a URI.
					for (int b = 0; b < functions.length(values); b++) {
						HashMap<String, String> map = new HashMap<String, String>();

						// SI l'html est bien décrypté
						map.put("titre", String.valueOf(Html.fromHtml(values[b])));
						map.put("categorie", String.valueOf(Html.fromHtml(categories[b])));
						map.put("date", String.valueOf(Html.fromHtml(dates[b])));
						map.put("link", String.valueOf(Html.fromHtml(links[b])));
						map.put("id", String.valueOf(Html.fromHtml(id[b])));

						// S'il n'y a pas encore cet article dans le dossier des
						// articles
						if (!new File(path + "/cache/news/title/" + id[b] + ".txt").exists()) {
							// Sauvegarde de son titre
							File title_news = new File(path + "/cache/news/title/" + id[b] + ".txt");
							// The title cache file holds title, category, date and link joined by
							// "#SEPARATOR#"; GetNews counts these files on refresh to report new
							// articles.
							title_news.createNewFile();
							FileOutputStream fos = new FileOutputStream(title_news);
							fos.write((values[b] + "#SEPARATOR#" + categories[b] + "#SEPARATOR#" + dates[b] + "#SEPARATOR#" + links[b]).getBytes());
							fos.close();
						}

						// S'il n'y a pas encore la photo dans le dossier du
						// cache
						if (!new File(path + "/cache/news/images/" + id[b] + ".jpg").exists() && (photos[b] != null && !photos[b].equals("null"))) {
							// The picture is downloaded only when it is not cached yet and the URL
							// is known.
							map.put("img", String.valueOf(functions.loadImageFromWebOperations(photos[b], path + "/cache/news/images/" + id[b] + ".jpg")));
						} else {
							// Si l'url de la photo n'est pas nulle
							if (photos[b] != null && !photos[b].equals("null")) {
								if (new File(path + "/cache/news/images/" + id[b] + ".jpg").exists()) {
									map.put("img", String.valueOf(new File(path + "/cache/news/images/" + id[b] + ".jpg").getAbsolutePath()));
								} else {
									// On met l'image depuis le local
									map.put("img", String.valueOf(R.drawable.logo_list));
								}
							} else {
								// On met l'image depuis le local
								map.put("img", String.valueOf(R.drawable.logo_list));
							}
						}

						// On vérifie que nos résultats ne soient pas déjà
						// contenu
						boolean add = true;
						// display holds the ids already kept from this page, so a repeated id is
						// skipped; for example ids 512, 513, 512 keep only the first two rows.
						for (int z = 0; z < display.length; z++) {
							if (display[z] != null) {
								if (Integer.parseInt(display[z]) == (Integer.parseInt(id[b]))) {
									add = false;
								}
							}
						}
						if (add == true) {
							listItem2.add(map);
							display[x] = id[b];
							x++;
						}
					}
					// The adapter's list is changed on the UI thread, where the adapter reads it.
					context.runOnUiThread(new Runnable() {

						public void run() {
							// page advances even when the fragment is hidden, so the next load
							// still asks for the following page.
							page = page + 1;
							listItem.addAll(listItem2);

							if (!isCancelled() && (running == true || paused == true)) {
								News_Schedule.notifyDataSetChanged();

								loading_more_news = false;
							} else {
								loading_more_news = false;
								if (list.getFooterViewsCount() > 0) {
									list.removeFooterView(footer);
								}
							}
						}
					});
				}
			} catch (final UnsupportedEncodingException e) {
				// UnsupportedEncodingException is an IOException subclass, so it is caught before
				// the general network case.
				loading_more_news = false;
				e.printStackTrace();
				context.runOnUiThread(new Runnable() {

					public void run() {
						if (running == true || paused == true) {
							if (list.getFooterViewsCount() > 0) {
								list.removeFooterView(footer);
							}
						}
					}
				});
			} catch (final IOException e) {
				// Network or read failures, including time-outs and aborted requests, end up here.
				loading_more_news = false;
				// Erreur de communication avec la page
				context.runOnUiThread(new Runnable() {

					public void run() {
						if (running == true || paused == true) {
							if (list.getFooterViewsCount() > 0) {
								list.removeFooterView(footer);
							}
							if (no_internet_connexion_show == false) {
								functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
								no_internet_connexion_show = true;
							}
						}
					}
				});
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Ends any pull indicator and hides the action bar spinner.
		 */
		protected void onPostExecute(Long result) {
			if (!isCancelled() && (running == true || paused == true)) {
				// On indique que la fonction est terminée
				PullToRefreshListView pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
				pullListviewView.onRefreshComplete();
				
				if (item != null) {
					// On supprime le cercle bleu dans l'action bar
					functions.hideActionBarProgress(item);
				}
			}
		}
	}

	/**
	 * SimpleAdapter whose rows show the title bold for unread articles and normal for read ones,
	 * judged by the cached content file.
	 */
	public class ClearListNews extends SimpleAdapter {
		public ClearListNews(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Rows are built only while the fragment is running or paused; otherwise null is
			// returned.
			if (running == true || paused == true) {
				view = super.getView(position, convertView, parent);

				// On récupère le id de la news
				String id = (String) ((TextView) view.findViewById(R.id.id_news)).getText();

				TextView title = (TextView) view.findViewById(R.id.titre);

				// Si l'article n'est pas présent dans le dossiers des articles
				if (new File(path + "/cache/news/content/" + id + ".txt").exists()) {
					title.setTypeface(null, Typeface.NORMAL);
				} else {
					title.setTypeface(null, Typeface.BOLD);
				}
			}
			// The id shown in the row's hidden id_news view names the content file checked above.
			return view;
		}
	}

	/**
	 * Runs on a background thread for Launch ("launch") and Refresh ("refresh"); it downloads and
	 * parses the first page, caches titles and pictures, saves the list and summary to preferences
	 * and then rebuilds header and list on the UI thread.
	 */
	public void GetNews(String params) {
		try {
			System.out.println("Get News");
			// Blocks scroll loading until the new list is installed; news_refresh is set again
			// only once this run installs its adapter.
			loading_more_news = true;
			news_refresh = false;

			System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

			// Code source de la page web récupérée
			String inputLine;
			StringBuilder Builder = new StringBuilder();
			String[] separator;
			HttpClient httpclient;

			// On prend l'html de la page MHSC
			httpclient = new DefaultHttpClient();

			httpget = new HttpGet("http://www.mhscfoot.com/articles");
			// On initialise les cookies
			CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();
			BasicClientCookie cookie_session_id = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER");
			cookie_session_id.setDomain("www.mhscfoot.com");
			cookie_session_id.setPath("/");
			cookieStore.addCookie(cookie_session_id);
			BasicClientCookie cookie_lang = new BasicClientCookie("hl", "fr");
			cookie_lang.setDomain("www.mhscfoot.com");
			cookie_lang.setPath("/");
			cookieStore.addCookie(cookie_lang);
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

			/*
			 * Début du parsing du code source
			 */

			no_internet_connexion_show = false;

			String[] values = new String[10];
			String[] categories = new String[10];
			String[] dates = new String[10];
			String[] photos = new String[10];
			String[] id = new String[10];
			String[] links = new String[10];
			String[] display = new String[10];

			boolean get_title = false;
			boolean get_date = false;
			boolean get_desc = false;
			boolean error_server = false;
			boolean start = true;

			int i = 0;
			int x = 0;

			// Stays 0 unless this is a visible refresh; 0 later means no "new articles" toast is
			// shown.
			int start_length = 0;

			// On compte le nombres de notifications que l'on aura à afficher
			if (params.toString().equals("refresh") && (running == true || paused == true)) {
				// Number of cached title files before the load; each new article adds one file.
				start_length = functions.listFiles(path + "/cache/news/title").length;
			}

			// The summary condition below matches only while header_desc is null, so only the
			// first article's summary is taken.
			header_desc = null;

			while ((inputLine = reader.readLine()) != null) {
				Builder.append(inputLine);
			}
			separator = Builder.toString().split(">");

			// Same tag-by-tag scan as GetMoreNews, with extra handling for the first article,
			// which also has a summary.
			for (int t = 0; t < separator.length && i < values.length; t++) {
				String line = separator[t] + ">";

				// S'il trouve une erreur 500 dans le code source
				if (line.indexOf("Erreur 500</title>") != -1) {
					start = false;
					error_server = true;
					t = separator.length;
				}

				if (start == true) {
					// On cherche la description de la première news
					// Ici on cherche la première news <span
					// class="actu-item-res">
					if (line.indexOf("<span class=\"actu-item-res\">") != -1 && header_desc == null) {
						// Starts reading the first article's summary; later summary spans are
						// ignored.
						get_desc = true;
					} else {
						// Là on cherche la fin spécifique car une première
						// fois on l'aura capturé avant
						if (get_desc == true && line.indexOf("</span>") != -1) {
							// The summary closes the first article: i moves from 0 to 1 here,
							// while later articles advance i when their date closes.
							header_desc = line.replaceAll("</span>", "");
							get_desc = false;
							if (i == 0) {
								i++;
							}
						}
					}

					// On cherche les photos
					if (line.indexOf("<img typeof=\"foaf:Image\"") != -1 && line.indexOf("width=\"118\"") != -1) {
						photos[i] = line.replaceAll("<img typeof=\"foaf:Image\" src=\"", "");
						photos[i] = photos[i].replaceAll(" ", "");
						photos[i] = photos[i].split("\"")[0];
						if (photos[i].indexOf("itok=") != -1) {
							photos[i] = photos[i].split("itok=")[0];
							photos[i] = photos[i].substring(0, photos[i].length() - 1);
						}
						System.out.println(photos[i]);
					}

					if (line.indexOf("<span class=\"actu-item-date\">") != -1) {
						get_date = true;
					} else {
						if (get_date == true && line.indexOf("</span>") != -1) {
							dates[i] = line.replaceAll("</span>", "");
							get_date = false;

							// La première news à une ligne supplémentaire
							// entre la date
							// et la catégorie
							if (i == 0) {
								// The first article gets the fixed category "A la une" and keeps
								// its date text whole; later dates are split on "-" as in
								// GetMoreNews.
								categories[i] = "A la une";
							} else {
								if (dates[i].indexOf("-") != -1) {
									categories[i] = dates[i].split("-")[1];
									dates[i] = dates[i].split("-")[0];
								} else {
									categories[i] = "Article";
								}
							}

							// A missing picture becomes the string "null"; otherwise the thumbnail
							// size in the URL is swapped for the larger one.
							if (photos[i] == null) {
								photos[i] = "null";
							} else {
								photos[i] = photos[i].replaceAll("118x78", "657x358");
							}
							// Article 0 does not advance on its date, only on its summary.
							if (i != 0) {
								i++;
							}
						}
					}

					// Takes the href value and turns its tail after "/articles/" into the article
					// id with TextToID.
					if (line.indexOf("<a href=\"/articles/") != -1 && line.indexOf("class=\"actu-item clearfix\"") != -1) {
						links[i] = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\" class"));
						String link = links[i].substring(links[i].indexOf("/articles/") + 11, links[i].length());
						id[i] = functions.TextToID(link);
					}

					if (line.indexOf("<span class=\"actu-item-titre\">") != -1) {
						get_title = true;
					} else {
						if (get_title == true && line.indexOf("</span>") != -1) {
							values[i] = line.replaceAll("</span>", "");
							get_title = false;
						}
					}
				}
			}

			if (is != null) {
				is.close();
			}

			// With no adapter yet the error fills the screen; with a list already shown only a
			// small notice appears.
			if (functions.ValidNews(values, categories, dates, photos, id, links) == false) {
				System.out.println(functions.length(values));
				System.out.println(functions.length(categories));
				System.out.println(functions.length(dates));
				System.out.println(functions.length(photos));
				System.out.println(functions.length(id));
				System.out.println(functions.length(links));

				final boolean check_error_server = error_server;
				// On fait apparaitre l'erreur
				context.runOnUiThread(new Runnable() {

					public void run() {
						if (check_error_server == true) {
							if (News_Schedule == null) {
								context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
								context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
								((TextView) context.findViewById(R.id.text2)).setText("Les serveurs sont surchargés");
								context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE);
							} else {
								// On affiche ça en petit
								functions.ShowCrouton(context, "Les serveurs du site MHSCfoot.com sont surchargés.");
							}
						} else {
							// SI le prog s'arrête pendant la tentative de
							// connexion, pas de msg
							ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo Network = conMgr.getActiveNetworkInfo();
							// Unlike GetMoreNews, a paused fragment still gets the message.
							if (running == true || paused == true) {
								if (Network != null && Network.isConnected()) {
									// On indique qu'il y a eu une
									// erreur de
									// communication avec le site
									functions.Error("actualités", context);
								} else {
									if (News_Schedule == null) {
										context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
										context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
										context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE);
									} else {
										functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
										no_internet_connexion_show = true;
									}
								}
							}
						}

						if (list.getFooterViewsCount() > 0) {
							list.removeFooterView(footer);
						}
						loading_more_news = false;
					}
				});
			} else {
				// Final so the UI runnable can install it as the new list.
				final ArrayList<HashMap<String, String>> listItem2 = new ArrayList<HashMap<String, String>>();

				for (int b = 0; b < functions.length(values); b++) {
					HashMap<String, String> map = new HashMap<String, String>();

					// SI l'html est bien décrypté
					map.put("titre", String.valueOf(Html.fromHtml(values[b])));
					map.put("categorie", String.valueOf(Html.fromHtml(categories[b])));
					map.put("date", String.valueOf(Html.fromHtml(dates[b])));
					map.put("link", String.valueOf(Html.fromHtml(links[b])));
					map.put("id", String.valueOf(Html.fromHtml(id[b])));

					// Title files are written only for unknown ids, so their count grows by one
					// per new article.
					if (!new File(path + "/cache/news/title/" + id[b] + ".txt").exists()) {
						// Sauvegarde de son titre
						File title_news = new File(path + "/cache/news/title/" + id[b] + ".txt");
						title_news.createNewFile();
						FileOutputStream fos = new FileOutputStream(title_news);
						fos.write((values[b] + "#SEPARATOR#" + categories[b] + "#SEPARATOR#" + dates[b] + "#SEPARATOR#" + links[b]).getBytes());
						fos.close();
					}

					System.out.println(photos[b]);

					// S'il n'y a pas encore la photo
					if (!new File(path + "/cache/news/images/" + id[b] + ".jpg").exists() && (photos[b] != null && !photos[b].equals("null"))) {
						// For article 0 the picture is saved as the -hd file used by the header;
						// other articles use the normal name.
						String url_image_hd = photos[0];
						if (b == 0) {
							map.put("img", String.valueOf(functions.loadImageFromWebOperations(url_image_hd, path + "/cache/news/images/" + id[b] + "-hd.jpg")));
						} else {
							map.put("img", String.valueOf(functions.loadImageFromWebOperations(photos[b], path + "/cache/news/images/" + id[b] + ".jpg")));
						}
					} else {
						// Si l'url de la photo n'est pas nulle
						if (photos[b] != null && !photos[b].equals("null")) {
							// For article 0 the -hd file is preferred, then the normal one, then
							// the logo.
							if (b == 0) {
								if (new File(path + "/cache/news/images/" + id[b] + "-hd.jpg").exists()) {
									map.put("img", String.valueOf(new File(path + "/cache/news/images/" + id[b] + "-hd.jpg").getAbsolutePath()));
								} else {
									if (new File(path + "/cache/news/images/" + id[b] + ".jpg").exists()) {
										map.put("img", String.valueOf(new File(path + "/cache/news/images/" + id[b] + ".jpg").getAbsolutePath()));
									} else {
										// On met l'image depuis le local
										map.put("img", String.valueOf(R.drawable.logo_list));
									}
								}
							} else {
								if (new File(path + "/cache/news/images/" + id[b] + ".jpg").exists()) {
									map.put("img", String.valueOf(new File(path + "/cache/news/images/" + id[b] + ".jpg").getAbsolutePath()));
								} else {
									// On met l'image depuis le local
									map.put("img", String.valueOf(R.drawable.logo_list));
								}
							}
						} else {
							// On met l'image depuis le local
							map.put("img", String.valueOf(R.drawable.logo_list));
						}
					}

					// On vérifie que nos résultats ne soient pas déjà
					// contenu
					boolean add = true;
					// Skips ids already kept from this page, as in GetMoreNews.
					for (int z = 0; z < display.length; z++) {
						if (display[z] != null) {
							if (Integer.parseInt(display[z]) == (Integer.parseInt(id[b]))) {
								add = false;
							}
						}
					}
					if (add == true) {
						listItem2.add(map);
						display[x] = id[b];
						x++;
					}
				}
				// The header's large picture, when not on disk yet, is downloaded here, off the UI
				// thread. Both the -hd file and the normal-size file are written for the header
				// article, so the restore paths in Launch and onResume find either one.
				final String image_hd = new File(path + "/cache/news/images/" + id[0] + "-hd.jpg").exists() || photos[0] == null || photos[0].equals("null") ? null : functions.loadImageFromWebOperations(photos[0], path + "/cache/news/images/" + id[0] + "-hd.jpg");
				if (image_hd != null) {
					functions.loadImageFromWebOperations(photos[0], path + "/cache/news/images/" + id[0] + ".jpg");
				}
				final int first_length = start_length;
				context.runOnUiThread(new Runnable() {
					@SuppressLint("InlinedApi")
					public void run() {
						// The list now holds page 0 again, so scroll loading restarts at page 1.
						page = 0;

						// The adapter built next wraps this object, so rows appended later by
						// GetMoreNews reach it.
						listItem = listItem2;

						News_Schedule = new ClearListNews(context.getBaseContext(), listItem, R.drawable.listview_item_news, new String[] { "img", "titre", "categorie", "date", "link", "id" }, new int[] { R.id.img, R.id.titre, R.id.categorie, R.id.date, R.id.link, R.id.id_news });

						SharedPreferences.Editor editor = preferences_notifs.edit();

						// On enregistre la liste physique avec les données
						try {
							// Serialized while the header article is still row 0; Launch and
							// onResume rely on that when they take row 0 as the header.
							editor.putString("List_News", functions.serialize(listItem));
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The rows carry no summary, so it is saved separately and read back by
						// Launch and onResume.
						editor.putString("header_desc", header_desc);

						editor.commit();

						// If the fragment is hidden now, stop_before makes onResume rebuild the
						// header and list from listItem.
						if (running == true || paused == true) {
							ListView List;
							PullToRefreshListView pullListviewView;

							pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
							List = pullListviewView.getRefreshableView();

							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
							context.findViewById(R.id.news_listview).setVisibility(View.VISIBLE);

							// On insère les données dans le header
							((TextView) header.findViewById(R.id.titre)).setText(Html.fromHtml(values[0]));
							((TextView) header.findViewById(R.id.categorie)).setText(Html.fromHtml(categories[0]));
							((TextView) header.findViewById(R.id.description)).setText(Html.fromHtml(header_desc));
							((TextView) header.findViewById(R.id.link)).setText(Html.fromHtml(links[0]));
							// Kept for ReadNews when the header is tapped.
							link_header = links[0];
							((TextView) header.findViewById(R.id.id_news)).setText(Html.fromHtml(id[0]));
							ImageView image = (ImageView) header.findViewById(R.id.image);

							// Si l'article n'est pas présent dans le dossiers
							// des articles
							if (new File(path + "/cache/news/content/" + id[0] + ".txt").exists()) {
								((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.NORMAL);
							} else {
								((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.BOLD);
							}

							// Affichage de l'image
							if (new File(path + "/cache/news/images/" + id[0] + "-hd.jpg").exists()) {
								Bitmap myBitmap = BitmapFactory.decodeFile(new File(path + "/cache/news/images/" + id[0] + "-hd.jpg").getAbsolutePath());
								((ImageView) header.findViewById(R.id.image)).setImageBitmap(myBitmap);
							} else {
								if (photos[0] != null && !photos[0].equals("null")) {
									// The download in the background failed: image_hd is then
									// no picture's path, and the logo is shown.
									Bitmap myBitmap = BitmapFactory.decodeFile(image_hd);
									if (myBitmap == null) {
										((ImageView) header.findViewById(R.id.image)).setImageResource(R.drawable.logo_list);
									} else {
										((ImageView) header.findViewById(R.id.image)).setImageBitmap(myBitmap);
									}
								} else {
									// On met l'image depuis le local
									((ImageView) header.findViewById(R.id.image)).setImageResource(R.drawable.logo_list);
								}
							}

							DisplayMetrics metrics = new DisplayMetrics();
							context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

							image.getLayoutParams().width = metrics.widthPixels - (functions.dpToPx(context, 26));
							image.getLayoutParams().height = (int) ((metrics.widthPixels - (functions.dpToPx(context, 26))) * 0.56285714285);

							// A refresh reuses the header already in the list; adding it again
							// would show it twice.
							if (header_added == false) {
								header_added = true;
								list.addHeaderView(header);
							}

							// On supprime la première ligne qui correspond au
							// header
							listItem.remove(0);

							// On met en place la liste des news
							if (running == true || paused == true) {
								// news_refresh tells onResume that this run installed its adapter.
								List.setAdapter(News_Schedule);
								news_refresh = true;
								loading_more_news = false;
							}

							// Si c'était un refresh, alors on montre le nombre
							// d'articles actualisés
							if (params.toString().equals("refresh")) {
								// 0 means this was not a visible refresh or no titles were cached
								// before, so no count is shown.
								if (first_length != 0) {
									// On compte le nombre de notifications
									int end_length = functions.listFiles(path + "/cache/news/title").length;
									// For example 40 title files before and 42 after gives "Il y a
									// 2 nouveaux articles"; 0 gives the "no new articles" toast.
									int Number = end_length - first_length;

									Toast Display;

									if (Number > 1) {
										Display = Toast.makeText(context, "Il y a " + Number + " nouveaux articles", Toast.LENGTH_LONG);
										Display.show();
									} else {
										if (Number == 1) {
											Display = Toast.makeText(context, "Il y a 1 nouvel article", Toast.LENGTH_LONG);
											Display.show();
										} else {
											Display = Toast.makeText(context, "Il n'y a pas de nouveaux articles", Toast.LENGTH_LONG);
											Display.show();
										}
									}
								}
							}

							// Toutes les 20 lancements, on affiche un petit
							// tips
							int count = preferences.getInt("show_news_count", 0);

							// A local read of the same NOTIFICATIONS file, hiding the field inside
							// this block.
							SharedPreferences preferences_notifs = context.getSharedPreferences("NOTIFICATIONS", Context.MODE_MULTI_PROCESS);
							boolean news = preferences_notifs.getBoolean("notifications_news", true);

							count = count + 1;

							// show_news_count counts successful loads shown on screen; on the 20th
							// it resets to 0, and if news notifications are off the tip toast is
							// posted twice.
							if (count == 20) {
								if (!news) {
									for (int i = 0; i < 2; i++) {
										context.runOnUiThread(new Runnable() {

											public void run() {
												Toast.makeText(context, "ASTUCE : Vous pouvez activer les notifications pour les nouveaux articles à la une dans les réglages de l'application.", Toast.LENGTH_LONG).show();
											}
										});
									}
								}

								count = 0;
							}

							// The counter is saved after each load so it survives restarts.
							preferences.edit().putInt("show_news_count", count).commit();

							// Toutes les 30 lancements, on affiche un petit
							// tips
							int count_ads = preferences.getInt("show_remove_ads_count", 0);

							boolean remove_ads = preferences_notifs.getBoolean("remove_ads", false);

							count_ads = count_ads + 1;

							// Same pattern with a 30-load cycle for the remove-ads tip, skipped
							// when ads are already removed.
							if (count_ads == 30) {
								if (!remove_ads) {
									for (int i = 0; i < 2; i++) {
										context.runOnUiThread(new Runnable() {

											public void run() {
												Toast.makeText(context, "ASTUCE : Dans les réglages, vous pouvez désactiver les pubs pour 1\u20AC.", Toast.LENGTH_LONG).show();
											}
										});
									}
								}

								count_ads = 0;
							}

							preferences.edit().putInt("show_remove_ads_count", count_ads).commit();

							// This load completed on screen, so onResume has nothing to rebuild.
							stop_before = false;
						} else {
							stop_before = true;
						}
					}
				});
			}
		// Si on arrive pas à se connecter au site MHSC
		} catch (final UnsupportedEncodingException e) {
			// Failures before the list exists show the no-connection screen, which can be tapped
			// to retry Launch; with a list shown only a notice appears.
			loading_more_news = false;
			// Erreur de communication avec la page
			context.runOnUiThread(new Runnable() {

				public void run() {
					if (running == true || paused == true) {
						ListView List;
						PullToRefreshListView pullListviewView;

						pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
						List = pullListviewView.getRefreshableView();

						if (List.getFooterViewsCount() > 0) {
							List.removeFooterView(footer);
						}
						if (News_Schedule == null) {
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
							context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE);
						} else {
							functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
							no_internet_connexion_show = true;
						}
					}
				}
			});
			e.printStackTrace();
		} catch (final IOException e) {
			// Time-outs, aborted requests and other read failures are handled like the encoding
			// case.
			loading_more_news = false;
			// Erreur de communication avec la page
			context.runOnUiThread(new Runnable() {

				public void run() {
					if (running == true || paused == true) {
						ListView List;
						PullToRefreshListView pullListviewView;

						pullListviewView = (PullToRefreshListView) context.findViewById(R.id.news_listview);
						List = pullListviewView.getRefreshableView();

						if (List.getFooterViewsCount() > 0) {
							List.removeFooterView(footer);
						}
						if (News_Schedule == null) {
							context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion).setVisibility(View.VISIBLE);
							context.findViewById(R.id.news_listview).setVisibility(View.INVISIBLE);
						} else {
							functions.ShowCrouton(context, "Vous n'êtes pas connecté à internet.");
							no_internet_connexion_show = true;
						}
					}
				}
			});
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the article reader for a tapped row or for the header, passing the article link as the
	 * "link" argument.
	 */
	public void ReadNews(int position, boolean header) {
		Fragment read_news = new MHSC_read_news();

		String link;
		if (header == true) {
			link = link_header;
		} else {
			// getItemAtPosition goes through the list's header-wrapping adapter, so position
			// counts header rows and yields the row's map.
			link = (String) ((HashMap<?, ?>) list.getItemAtPosition(position)).get("link");
		}

		Bundle bundle_news = new Bundle();
		bundle_news.putString("link", link);
		read_news.setArguments(bundle_news);

		// Replaces the content container with the reader, tagged "read_news"; this fragment's
		// views are then destroyed.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.Content, read_news, "read_news").commit();
	}

	public void onResume() {
		super.onResume();
		// Resumes the banner paused in onPause.
		if (adView != null) {
			adView.resume();
		}
		// A refresh that finished while hidden only needs its indicator closed; a load that
		// finished while stopped is applied here instead.
		context.runOnUiThread(new Runnable() {

			public void run() {
				// Si on rafraichissait avant que l'application soit stoppée pendant avec le fragment visible
				if (news_refresh == true) {
					// On indique que la fonction est terminée
					((PullToRefreshBase<?>) context.findViewById(R.id.news_listview)).onRefreshComplete();
				} else {
					// Maintenant qu'on a fini avec running, on récupère les tableaux
					if (!running && stop_before) {
						// Reached only when coming back from onStop with stop_before set, because
						// running is set true only further down; rows and header summary come from
						// listItem and the saved preferences.
						View List;
						HashMap<String, String> item;
						String title, categorie, header_desc, link, id;

						List = (View) context.findViewById(R.id.news_listview);
						System.out.println("We are HERE");

						// Hides the spinner and error screens and shows the list.
						context.findViewById(R.id.Layout_Progress).setVisibility(View.INVISIBLE);
						context.findViewById(R.id.No_Connexion).setVisibility(View.INVISIBLE);
						List.setVisibility(View.VISIBLE);

						// On insère les données dans le header
						item = listItem.get(0);
						title = item.get("titre");
						categorie = item.get("categorie");
						header_desc = preferences_notifs.getString("header_desc", "");
						link = item.get("link");
						link_header = link;
						id = item.get("id");

						((TextView) header.findViewById(R.id.titre)).setText(Html.fromHtml(title));
						((TextView) header.findViewById(R.id.categorie)).setText(Html.fromHtml(categorie));
						((TextView) header.findViewById(R.id.description)).setText(Html.fromHtml(header_desc));
						((TextView) header.findViewById(R.id.link)).setText(Html.fromHtml(link));
						((TextView) header.findViewById(R.id.id_news)).setText(Html.fromHtml(id));
						ImageView image = (ImageView) header.findViewById(R.id.image);

						// Si l'article n'est pas présent dans le dossiers des articles
						// On vérifie que ça soit un article non lu
						if (new File(path + "/cache/news/content/" + id + ".txt").exists()) {
							((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.NORMAL);
						} else {
							((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.BOLD);
						}

						// Affichage de l'image
						if (new File(path + "/cache/news/images/" + id + "-hd.jpg").exists()) {
							Bitmap myBitmap = BitmapFactory.decodeFile(new File(path + "/cache/news/images/" + id + "-hd.jpg").getAbsolutePath());
							((ImageView) header.findViewById(R.id.image)).setImageBitmap(myBitmap);
						} else {
							if (new File(path + "/cache/news/images/" + id + ".jpg").exists()) {
								Bitmap myBitmap = BitmapFactory.decodeFile(new File(path + "/cache/news/images/" + id + ".jpg").getAbsolutePath());
								((ImageView) header.findViewById(R.id.image)).setImageBitmap(myBitmap);
							} else {
								((ImageView) header.findViewById(R.id.image)).setImageResource(R.drawable.logo_list);
							}
						}

						DisplayMetrics metrics = new DisplayMetrics();
						context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

						image.getLayoutParams().width = metrics.widthPixels - (functions.dpToPx(context, 26));
						image.getLayoutParams().height = (int) ((metrics.widthPixels - (functions.dpToPx(context, 26))) * 0.56285714285);

						// Added once only, as in GetNews.
						if (header_added == false) {
							list.addHeaderView(header);
							header_added = true;
						}

						// listItem still starts with the header article here, since the deferred
						// UI work that removes it never ran.
						listItem.remove(0);

						((ListView) ((PullToRefreshBase<?>) List).getRefreshableView()).setAdapter(News_Schedule);

						// On indique que la fonction est terminée
						((PullToRefreshBase<?>) List).onRefreshComplete();

						// The deferred load is now applied, so scroll loading may start and the
						// flag is cleared.
						loading_more_news = false;
						stop_before = false;
					}
				}

				// Hides a spinner left from a task whose end was skipped while hidden.
				if (item != null) {
					functions.hideActionBarProgress(item);
				}

				// Set after the stop_before check above, which relies on running still being
				// false.
				running = true;
				paused = false;
				System.out.println("On Resume News");
				
				// The header article may have been read while hidden, so its title weight is
				// checked again against the content file.
				if (header_added == true) {
					// Si l'article n'est pas présent dans le dossiers des articles
					if (new File(path + "/cache/news/content/" + ((TextView) header.findViewById(R.id.id_news)).getText() + ".txt").exists()) {
						((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.NORMAL);
					} else {
						((TextView) header.findViewById(R.id.titre)).setTypeface(null, Typeface.BOLD);
					}
				}
			}
		});														

		// Pour GAnalytics
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		// Sends an app view hit with the "News" screen name for analytics.
		v3EasyTracker.set("&cd", "News");
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}

	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		// UI updates from tasks are still allowed while paused; only onStop blocks them.
		paused = true;
		System.out.println("On Pause News");
	}

	public void onStart() {
		super.onStart();
		// Leaving the paused state here; running is only set again in onResume.
		paused = false;
		System.out.println("On Start News");
	}

	public void onStop() {
		super.onStop();
		// From here until onResume, tasks record stop_before instead of touching the UI.
		running = false;
		paused = false;
		System.out.println("On Stop News");
	}

	public void onDestroy() {
		// On cache la notification
		Crouton.cancelAllCroutons();

		// Aborting unblocks a task still waiting on the network, which then fails with an
		// IOException.
		if (httpget != null && !httpget.isAborted()) {
			httpget.abort();
		}

		if (httpget_more != null && !httpget_more.isAborted()) {
			httpget_more.abort();
		}
		
		// Cancelled tasks see isCancelled in their checks and skip their UI work.
		if (LaunchTask != null) {
			LaunchTask.cancel(true);
		}
		if (RefreshTask != null) {
			RefreshTask.cancel(true);
		}
		if (GetMoreNewsTask != null) {
			GetMoreNewsTask.cancel(true);
		}
		if (adView != null) {
			adView.destroy();
		}

		// On met ces conditions pour si l'application de stop entre temps
		// (onStop)
		running = false;
		// Cleared before super.onDestroy so runnables still queued skip their UI updates.
		paused = false;
		System.out.println("On Destroy News");

		super.onDestroy();
	}
}
