/*
 * Shows one news article or short dispatch inside a fragment. On each resume a background task
 * takes the link from the arguments and either reads a cached copy from the app data directory or
 * downloads the page, scraping the title, date, category, photo and body out of its HTML.
 * Downloaded articles are written to that cache, then shown in a WebView and three TextViews. The
 * lifecycle callbacks keep the running, paused and loading_news flags, which decide whether the
 * task's UI posts are applied and whether the menu shows progress. A banner ad is built once,
 * rebuilt on configuration changes and requested again after each load.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

@SuppressLint("InlinedApi")
public class MHSC_read_news extends Fragment {

	/**
	 * Activity captured in onActivityCreated; every view lookup and UI-thread post goes through
	 * it, so nothing that uses it may run before that callback.
	 */
	private Activity context;
	/**
	 * Request of the current download, kept in a field so onDestroy can abort it while it is still
	 * in flight.
	 */
	private HttpGet httpget;

	private WebView text;

	/**
	 * Relative article path from the "link" argument; it is prefixed with the host to build the
	 * request and reused by Refresh, Share and the image links.
	 */
	private String Link;
	/**
	 * Title scraped from the page or read from the cache; Share passes it through Html.fromHtml,
	 * so it must be set by a successful load first.
	 */
	private String titre;
	/**
	 * Date and category are filled by the scraper from the single time element of the page.
	 */
	private String date;
	private String categorie;
	/**
	 * Path of the article photo; besides building the image link, it stops the body copy from
	 * adding the piece that holds the photo a second time.
	 */
	private String link_photo;
	/**
	 * Either "news" or "24h"; it selects the cache subdirectory, the marker used to cut the id out
	 * of the link, the notification keys that are reset and the analytics screen name.
	 */
	private String TYPE;
	/**
	 * HTML last handed to the WebView, kept so FontSize can reload it when the size wraps around.
	 */
	private String content;
	/**
	 * App data directory; cache entries live at path/cache/TYPE/content/<id>.txt.
	 */
	private String path;
	/**
	 * Ad container; it stays null when ads are removed, which onConfigurationChanged and
	 * onPostExecute test before touching the ad.
	 */
	private LinearLayout layout;
	private MHSC_fonctions functions;
	private AdView adView;
	/**
	 * Font level from 1 to 5, stored under "font_size" with 3 as the default.
	 */
	private int font_size;
	/**
	 * Menu item handed to showActionBarProgress and replaced by its return value; the failure
	 * paths pass it to hideActionBarProgress.
	 */
	private MenuItem item;
	/**
	 * Latest task started; onDestroy cancels only this one, because Refresh and the cache retry
	 * overwrite it.
	 */
	private ReadNews ReadNewsTask;
	/**
	 * Menu saved when it is built; it can still be null while a load runs, hence the null checks
	 * before every findItem.
	 */
	private Menu activity_menu;

	/**
	 * Cleared when the arguments carry "no_save", so downloaded articles are then shown but not
	 * cached.
	 */
	private boolean save;
	/**
	 * True from onStart until onStop; posted UI updates run only while running or paused is true.
	 */
	private boolean running;
	/**
	 * Set by onPause and cleared by onStart and onStop, so a paused but not yet stopped fragment
	 * still receives updates.
	 */
	private boolean paused;
	/**
	 * Set while a task works, so that a menu created mid-load shows the progress item instead of
	 * refresh.
	 */
	private boolean loading_news;

	private SharedPreferences preferences;
	// Préférence pour la gestion des notifications
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";

	/**
	 * The layout is inflated without attaching it; the fragment manager adds the view to the
	 * container itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_content, container, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A null layout means ads were never created, so there is nothing to rebuild.
		if (layout == null) {
			super.onConfigurationChanged(newConfig);
			return;
		}
		// The container is hidden until the new ad arrives, and the old AdView is destroyed before
		// a new SMART_BANNER view replaces it for the new configuration.
		layout.setVisibility(View.GONE);
		adView.destroy();
		adView = new AdView(context);
		adView.setAdUnitId(functions.getAdMobID());
		adView.setAdSize(AdSize.SMART_BANNER);
		layout.removeAllViews();
		layout.addView(adView);
		adView.setAdListener(new AdListener() {

			public void onAdLoaded() {
				layout.setVisibility(View.VISIBLE);
			}

			public void onAdFailedToLoad(int error) {
				if (layout != null) {
					// The visibility change is posted to the UI thread.
					context.runOnUiThread(new Runnable() {
						public void run() {
							layout.setVisibility(View.GONE);
						}
					});
				}
				System.out.println("Ad Error = " + error);
			}
		});
		// Unlike the first ad, which waits for onPostExecute, the rebuilt view requests an ad at
		// once.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so the background task can show progress and switch menu items once it finishes.
		activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.read_news, menu);
		System.out.println("Inflate");
		// During a load the refresh slot shows progress; otherwise refresh is hidden, and the
		// failure paths show it again.
		if (loading_news == true) {
			item = functions.showActionBarProgress(item, context, activity_menu);
		} else if (activity_menu != null) {
			activity_menu.findItem(R.id.action_refresh).setVisible(false);
		}
		// Font and share stay hidden until a load succeeds, because both need loaded content and a
		// title.
		if (activity_menu!= null) activity_menu.findItem(R.id.action_police).setVisible(false);
		if (activity_menu!= null) activity_menu.findItem(R.id.action_share).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not handled here fall through to the superclass result.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_police:
			// Mode 0 moves the font one step up, wrapping from 5 back to 1.
			FontSize(0);
			break;
		case R.id.action_share:
			Share();
			break;
		case R.id.action_refresh:
			Refresh();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Everything the task needs is set here, before onResume starts it.
		context = getActivity();
		functions = new MHSC_fonctions();
		// Defaults for a normal article; onResume may switch save off and TYPE to "24h" from the
		// arguments.
		save = true;
		running = true;
		paused = false;
		loading_news = false;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored font level is read again in FontSize, so this value is only a starting point.
		font_size = preferences.getInt("font_size", 3);
		TYPE = "news";
		setHasOptionsMenu(true);
		text = (WebView) context.findViewById(R.id.content_text);
		try {
			// The data directory roots the cache; if the lookup fails, path stays null and the
			// cache paths start with "null".
			path = context
					.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		RelativeLayout No_Connexion_Layout = (RelativeLayout) context
				.findViewById(R.id.No_Connexion);
		// Tapping the no-connection panel retries the same link.
		No_Connexion_Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Refresh();
			}
		});
		// Mode 4 is the value of Context.MODE_MULTI_PROCESS, the mode onResume uses on the same
		// file. With "remove_ads" set, adView and layout stay null.
		if(!context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, 4).getBoolean("remove_ads", false)) {
			adView = new AdView(context);
			adView.setAdUnitId(functions.getAdMobID());
			adView.setAdSize(AdSize.SMART_BANNER);
			layout = (LinearLayout) context.findViewById(R.id.adLayout);
			layout.addView(adView);
			adView.setAdListener(new AdListener() {

				public void onAdLoaded() {
					layout.setVisibility(View.VISIBLE);
				}

				public void onAdFailedToLoad(int error) {
					if (layout != null) {
						context.runOnUiThread(new Runnable() {
							public void run() {
								layout.setVisibility(View.GONE);
							}
						});
					}
					System.out.println("Ad Error = " + error);
				}
			});
		}
	}

	@Override
	public void onResume() {
		// The ad resumes before the load, and its next request happens in onPostExecute.
		super.onResume();
		if (adView != null)
			adView.resume();
		// Link is rebuilt from the arguments each time, and a new task starts on every resume, so
		// coming back to the fragment reloads the article.
		Link = null;
		Bundle extras = getArguments();
		if (extras != null) {
			Link = extras.getString("link");
			if (extras.getString("no_save") != null)
				save = false;
			// The "24h" flag switches to dispatch mode, which changes the cache folder and the id
			// marker used by the task.
			if (extras.getBoolean("24h") == true)
				TYPE = "24h";
		}
		System.out.println("Link ===== " + Link);
		// The link is passed as the only task parameter; a null link fails inside the task as soon
		// as it is cut.
		ReadNewsTask = (ReadNews) new ReadNews()
				.execute(new String[] { Link });
		// Suppression des préférences associées au type d'actualité : 24h+, news
		SharedPreferences preferences_notifs = context.getSharedPreferences(
				PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences_notifs.edit();
		// Opening an item clears its notification state for this TYPE; opening a dispatch, for
		// instance, sets notifications_24h_count to 0 and removes its description and ids.
		editor.putInt("notifications_" + TYPE + "_count", 0);
		editor.putString("notifications_" + TYPE + "_desc", null);
		editor.putString("notifications_" + TYPE + "_ids", null);
		// commit writes synchronously, so the cleared keys are on disk before the tracker call.
		editor.commit();
		// Sends a screen view named "Lire news" or "Lire 24h".
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		v3EasyTracker.set("&cd", "Lire " + TYPE);
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}

	public void Refresh() {
		// The previous task is not cancelled; its reference is only replaced.
		ReadNewsTask = (ReadNews) new ReadNews()
				.execute(new String[] { Link });
	}

	private void Share() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// Html.fromHtml turns the scraped title into plain text, so a title such as "A &amp; B" is
		// shared as 'A & B'.
		String shareBody = "'"
				+ Html.fromHtml(titre)
				+ "' sur www.mhscfoot.com"
				+ this.Link
				+ " via @MontpellierHSC pour Android.";
		sharingIntent
				.putExtra(Intent.EXTRA_SUBJECT, "Actualité Montpellier HSC");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		// A chooser lets the user pick the app that receives the text.
		startActivity(Intent.createChooser(sharingIntent, "Partager via"));
	}

	public void onPause() {
		// The ad pauses, but running stays true, so loads finishing while paused still update the
		// views.
		if (adView != null)
			adView.pause();
		super.onPause();
		paused = true;
	}

	public void onStart() {
		super.onStart();
		// Both flags are reset so posts from a task started in onResume are applied.
		running = true;
		paused = false;
	}

	/**
	 * Clears running as well as paused, so callbacks from loads that finish while stopped are
	 * skipped; onStart sets running again.
	 */
	public void onStop() {
		// Clears running as well as paused, so callbacks from loads that finish while stopped are
		// skipped; onStart sets running again.
		super.onStop();
		running = false;
		paused = false;
	}

	public void onDestroy() {
		// Aborting the request makes a blocked read in the task fail, and its IOException path
		// only touches views while running or paused.
		if (httpget != null) {
			if (!httpget.isAborted())
				httpget.abort();
		}
		// Cancelling sets isCancelled, which the success runnables check before touching views.
		if (ReadNewsTask != null)
			ReadNewsTask.cancel(true);
		if (adView != null)
			adView.destroy();
		running = false;
		paused = false;
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	public void FontSize(int mode) {
		// The level is reread from preferences so it matches the value saved by earlier calls.
		font_size = preferences.getInt("font_size", 3);
		if (mode == 0)
			font_size++;
		// Example: stored 5 with mode 0 becomes 6, wraps to 1, and the page is reloaded from
		// content before the smaller size is applied.
		if (font_size >= 6) {
			font_size = 1;
			text.loadDataWithBaseURL(
					"http://www.mhscfoot.com",
					content,
					"text/html",
					"UTF-8",
					"nothing");
		}
		// The new level is saved before it is applied, so later loads use it.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("font_size", font_size);
		editor.commit();
		WebView mWebView = (WebView) context.findViewById(R.id.content_text);
		WebSettings webSettings = mWebView.getSettings();
		WebSettings.TextSize textSize = null;
		int titleSize = 0;
		int metaSize = 0;
		// Each level maps to a WebView text size plus sp sizes for the title and the meta lines.
		// Level 1 gives SMALLEST, 10 and 6; level 3 gives NORMAL, 20 and 14; each step adds 5 to
		// the title and 4 to the meta.
		if (font_size == 1) {
			textSize = WebSettings.TextSize.SMALLEST;
			titleSize = 10;
			metaSize = 6;
		}
		if (font_size == 2) {
			textSize = WebSettings.TextSize.SMALLER;
			titleSize = 15;
			metaSize = 10;
		}
		if (font_size == 3) {
			textSize = WebSettings.TextSize.NORMAL;
			titleSize = 20;
			metaSize = 14;
		}
		if (font_size == 4) {
			textSize = WebSettings.TextSize.LARGER;
			titleSize = 25;
			metaSize = 18;
		}
		if (font_size == 5) {
			textSize = WebSettings.TextSize.LARGEST;
			titleSize = 30;
			metaSize = 22;
		}
		webSettings.setTextSize(textSize);
		((TextView) context.findViewById(R.id.categorie)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, metaSize);
		((TextView) context.findViewById(R.id.date)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, metaSize);
		((TextView) context.findViewById(R.id.content_titre)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, titleSize);
		// SDK is a string and is parsed to compare the API level; TEXT_AUTOSIZING exists only from
		// API 19, and older versions get SINGLE_COLUMN.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 19) {
			System.out.println("Here");
			webSettings
					.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			webSettings
					.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		}
	}

	/**
	 * Does the whole load in doInBackground and posts its UI changes itself through runOnUiThread.
	 * The result is always null, and onPostExecute only clears loading_news and asks for a new ad.
	 */
	@SuppressWarnings("deprecation")
	private class ReadNews extends AsyncTask<String, Integer, Long> {

		protected Long doInBackground(String... Link) {
			try {
				// Set before the post, so a menu built while this load runs shows the progress
				// item.
				loading_news = true;
				context.runOnUiThread(new Runnable() {

					@SuppressLint("NewApi")
					public void run() {
						// Skipped once the task is cancelled or the fragment has stopped.
						if (!isCancelled()
								&& (running == true || paused == true)) {
							if (activity_menu != null) {
								item = functions.showActionBarProgress(item,
										context, activity_menu);
							}
							// The old content and any error panel are hidden while the progress
							// layout is shown.
							context.findViewById(R.id.LinearLayoutContent)
									.setVisibility(View.INVISIBLE);
							context.findViewById(R.id.Layout_Progress)
									.setVisibility(View.VISIBLE);
							context.findViewById(R.id.Scroll_News)
									.setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion)
									.setVisibility(View.INVISIBLE);
						}
					}
				});
				// sb starts with the page head: the site stylesheets, black text and an img rule
				// that keeps images within the screen width. The scraped body is appended after
				// it.
				StringBuilder sb = new StringBuilder();

				sb.append("<html>")
						.append("<head><link type=\"text/css\" rel=\"stylesheet\" href=\"http://www.mhscfoot.com/sites/default/files/css/css_ogjvJnfni1_P_WxvXAHlUOgCs860b3ip9DNMapcIGeM.css\" media=\"all\" />"
								+ "<link type=\"text/css\" rel=\"stylesheet\" href=\"http://www.mhscfoot.com/sites/default/files/css/css_dQUmkOHGvhdsk3fw1ClcAv2fBIdCRpG6DXJhEQw3_TE.css\" media=\"all\" />"
								+ "<link type=\"text/css\" rel=\"stylesheet\" href=\"http://www.mhscfoot.com/sites/default/files/css/css_-pAkddOUT0JHpvddbR_PrFkPtA_EpnelYEPNa3ZRckg.css\" media=\"all\" />"
								+ "<link type=\"text/css\" rel=\"stylesheet\" href=\"http://www.mhscfoot.com/sites/default/files/css/css_jFSRbls_BAwcFuBzEoeKjI_ItbkIqG37pl9A1tJLUaw.css\" media=\"all\" />"
								+ "<link type=\"text/css\" rel=\"stylesheet\" href=\"http://www.mhscfoot.com/sites/default/files/css/css_R5H0ir5CATWVSLnkyb5PvmdkM8Sq6cIqpRhl6cP2ilk.css\" media=\"all\" />"
								+ "<style>body { color: #000000; } img{max-width:100%;height:auto !important;width:auto !important;}</style>");
				String id;
				// The cache id is built by TextToID from the part of the link that follows the
				// type's marker, at a fixed offset.
				if (TYPE.equals("news"))
					id = functions.TextToID(Link[0].substring(
							Link[0].indexOf("/articles/") + 11,
							Link[0].length()));
				else
					id = functions.TextToID(Link[0].substring(
							Link[0].indexOf("/depeches/") + 11,
							Link[0].length()));
				// Cache : titre#SEPARATOR#contenu#SEPARATOR#date#SEPARATOR#catégorie
				File check_file = new File(path + "/cache/" + TYPE
						+ "/content/" + id + ".txt");
				// An existing cache file means no network request is made; Refresh therefore shows
				// the cached copy again.
				if (!check_file.exists()) {
					HttpResponse response;
					// A desktop browser user agent is set as a system property before the client
					// is built.
					System.setProperty(
							"http.agent",
							"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
					HttpClient httpclient = new DefaultHttpClient();
					httpget = new HttpGet("http://www.mhscfoot.com" + Link[0]);
					CookieStore cookieStore = ((AbstractHttpClient) httpclient)
							.getCookieStore();
					// Two cookies scoped to the site root are put in the client's store before the
					// request.
					BasicClientCookie cookie = new BasicClientCookie(
							"PHPSESSID", "YOUR_PHPSESSID");
					cookie.setDomain("www.mhscfoot.com");
					cookie.setPath("/");
					cookieStore.addCookie(cookie);
					cookie = new BasicClientCookie("hl", "fr");
					cookie.setDomain("www.mhscfoot.com");
					cookie.setPath("/");
					cookieStore.addCookie(cookie);
					((AbstractHttpClient) httpclient)
							.setCookieStore(cookieStore);
					HttpParams httpParameters = new BasicHttpParams();
					// Both the connect and the read timeouts are 30 seconds; an expiry arrives as
					// an IOException and takes the no-connection path.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							30 * 1000);
					HttpConnectionParams.setSoTimeout(httpParameters,
							30 * 1000);
					httpget.setParams(httpParameters);
					response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();

					// Lines are joined with no newline, so the page becomes one string before it
					// is cut into tags.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is), 8);
					String line = null;
					boolean start_article = false;
					boolean finish_article = false;
					boolean get_titre = false;
					boolean get_date = false;
					boolean get_photo = false;
					boolean error_server = false;
					StringBuilder Builder = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						Builder.append(line);
					}

					// Splitting on '>' and adding it back makes each piece end at one tag. For
					// example, '<h1 class="titre-article">Title</h1>' gives '<h1
					// class="titre-article">' and 'Title</h1>', and the second piece yields the
					// title "Title".
					final String[] split = Builder.toString().split(">");

					for (int i = 0; i < split.length; i++) {
						line = split[i] + ">";
						if (line
								.indexOf("<div class=\"field-items\">") != -1) {
							// The body is copied from the field-items div onward.
							start_article = true;
						}
						if (line.indexOf("Erreur 500</title>") != -1) {
							error_server = true;
							// On a server error page the index jumps to the end, so the loop stops
							// after this piece.
							i = split.length;
						}
						// After a field-item even div, the next piece inside the article that
						// contains img and is not the feed icon is taken as the photo.
						if (line
								.indexOf("<div class=\"field-item even\"") != -1) {
							get_photo = true;
						} else if (get_photo == true
								&& line.indexOf("img") != -1
								&& line.indexOf("/misc/feed.png") == -1
								&& start_article == true) {
							String photo = line;
							get_photo = false;
							if (photo != null) {
								// The src value is cut out between 'src="' and the next quote.
								link_photo = photo.substring(
										photo.indexOf("src=\"") + 5,
										photo.length());
								link_photo = link_photo.substring(0,
										link_photo.indexOf("\""));
								sb.append("<a style='-webkit-tap-highlight-color: rgba(0, 0, 0, 0);' href=\"MHSC_show_image://http://www.mhscfoot.com"
										+ link_photo
										+ "\">"
										+ photo
										+ "</a><br />\n");
							}
						}

						// The date is the piece after the pubdate time tag that holds </time>.
						if (line.indexOf("<time pubdate ") != -1) {
							get_date = true;
						} else if (get_date == true
								&& line.indexOf("</time>") != -1) {
							date = line.replaceAll("</time>", "");
							get_date = false;
							// Example: "Le jour 5 mois à 20h00" splits on "à"; categorie becomes
							// "20h00" with spaces removed, and date drops "Le " and the first
							// word, giving " 5 mois " in lower case. Without "à", the category is
							// "Article".
							if (date.indexOf("à") != -1) {
								String[] split_date = date.split("à");
								categorie = split_date[1].replaceAll(" ", "");
								date = split_date[0].replaceAll("Le ", "");
								date = date.substring(date.indexOf(" "),
										date.length()).toLowerCase();
							} else
								categorie = "Article";
						}

						// The title is the text of the piece that follows the titre-article
						// heading tag.
						if (line.indexOf("<h1 class=\"titre-article\">") != -1) {
							get_titre = true;
						} else if (get_titre == true
								&& line.indexOf("</h1>") != -1) {
							titre = line.replaceAll("</h1>", "");
							get_titre = false;
						}
						// The article end stops copying and marks the page as complete; only
						// complete pages are cached and shown.
						if (line.indexOf("</article>") != -1) {
							System.out.println("STOP ARTICLE");
							start_article = false;
							finish_article = true;
						}
						// Every piece inside the article is copied unless it holds the photo path,
						// which the photo link already covers.
						if (start_article == true
								&& (link_photo == null || line
										.indexOf(link_photo) == -1))
							sb.append(line + "\n");
					}
					// A copy of the flag is needed because error_server is changed in the loop,
					// and the runnables can only capture a variable that is never reassigned.
					boolean check_error_server = error_server;

					is.close();

					// No title or an empty body is a failure. A 500 page shows the overload
					// message, a live connection shows "Impossible de lire l'article", and no
					// network shows the plain no-connection panel with refresh restored.
					if (titre == null || sb.length() == 0) {
						System.out.println("Error");
						context.runOnUiThread(new Runnable() {
							@SuppressLint("NewApi")
							public void run() {
								if (check_error_server == true) {
									context.findViewById(R.id.Layout_Progress)
											.setVisibility(View.INVISIBLE);
									context.findViewById(R.id.No_Connexion)
											.setVisibility(View.VISIBLE);
									((TextView) context
											.findViewById(R.id.text2))
											.setText("Les serveurs du site mhscfoot.com sont surchargés.");
									context.findViewById(R.id.Scroll_News)
											.setVisibility(View.INVISIBLE);
								} else {
									ConnectivityManager Manageur = (ConnectivityManager) context
											.getSystemService(Context.CONNECTIVITY_SERVICE);
									NetworkInfo Network = Manageur
											.getActiveNetworkInfo();
									if (Network != null
											&& Network.isConnected()) {
										context.findViewById(
												R.id.Layout_Progress)
												.setVisibility(View.INVISIBLE);
										context.findViewById(R.id.No_Connexion)
												.setVisibility(View.VISIBLE);
										((TextView) context
												.findViewById(R.id.text2))
												.setText("Impossible de lire l'article");
										context.findViewById(R.id.Scroll_News)
												.setVisibility(View.INVISIBLE);
									} else {
										context.findViewById(
												R.id.Layout_Progress)
												.setVisibility(View.INVISIBLE);
										context.findViewById(R.id.Scroll_News)
												.setVisibility(View.INVISIBLE);
										context.findViewById(R.id.No_Connexion)
												.setVisibility(View.VISIBLE);
										if (activity_menu != null) {
											activity_menu.findItem(
													R.id.action_refresh)
													.setVisible(true);
										}
										if (item != null) {
											functions
													.hideActionBarProgress(item);
										}
										if (activity_menu != null) {
											activity_menu.findItem(
													R.id.action_police)
													.setVisible(false);
										}
										if (activity_menu != null) {
											activity_menu.findItem(
													R.id.action_share)
													.setVisible(false);
										}
									}
								}
							}
						});
					} else {
						if (finish_article == true) {
							// The cache is written only in save mode and only if the file is still
							// missing.
							if (!check_file.exists() && save == true) {
								File content_news = new File(path + "/cache/"
										+ TYPE + "/content/" + id + ".txt");
								content_news.createNewFile();
								FileOutputStream fos = new FileOutputStream(
										content_news);
								// Fields are joined by #SEPARATOR# in the order title, body, date,
								// category, and body newlines become #LINE#, so the entry fits on
								// the one line that the cache reader reads.
								fos.write((titre
										+ "#SEPARATOR#"
										+ sb.toString().replaceAll("\n",
												"#LINE#") + "#SEPARATOR#"
										+ date + "#SEPARATOR#" + categorie)
										.getBytes());
								fos.close();
							}
							context.runOnUiThread(new Runnable() {
								public void run() {
									if (!isCancelled()
											&& (running == true || paused == true)) {
										((TextView) context
												.findViewById(R.id.categorie))
												.setText(Html.fromHtml(categorie));
										((TextView) context
												.findViewById(R.id.date))
												.setText(Html.fromHtml(date));
										((TextView) context
												.findViewById(R.id.content_titre))
												.setText(Html.fromHtml(titre));
										// The client routes link taps, and content keeps the
										// styled HTML for later font reloads.
										text.setWebViewClient(new VideoWebViewClient());
										content = functions.CSSContent(sb
												.toString());
										text.getSettings().setUserAgentString(
												"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
										text.loadDataWithBaseURL(
												"http://www.mhscfoot.com",
												content, "text/html",
												"UTF-8", "nothing");
										// Mode 1 reapplies the stored size without stepping it.
										FontSize(1);
										context.findViewById(
												R.id.Layout_Progress)
												.setVisibility(View.INVISIBLE);
										context.findViewById(
												R.id.LinearLayoutContent)
												.setVisibility(View.VISIBLE);
										context.findViewById(R.id.Scroll_News)
												.setVisibility(View.VISIBLE);
										context.findViewById(R.id.No_Connexion)
												.setVisibility(View.INVISIBLE);
										if (activity_menu != null) {
											activity_menu.findItem(
													R.id.action_refresh)
													.setVisible(false);
										}
										if (activity_menu != null) {
											activity_menu.findItem(
													R.id.action_police)
													.setVisible(true);
										}
										if (activity_menu != null) {
											activity_menu.findItem(
													R.id.action_share)
													.setVisible(true);
										}
										// Cleared here so a menu rebuilt afterwards shows refresh
										// hidden rather than progress.
										loading_news = false;
									}
								}
							});
							return null;
						} else {
							// A page that never reached </article> is handled like the failure
							// above, with a shorter overload text.
							context.runOnUiThread(new Runnable() {
								@SuppressLint("NewApi")
								public void run() {
									if (check_error_server == true) {
										context.findViewById(
												R.id.Layout_Progress)
												.setVisibility(View.INVISIBLE);
										context.findViewById(R.id.No_Connexion)
												.setVisibility(View.VISIBLE);
										((TextView) context
												.findViewById(R.id.text2))
												.setText("Les serveurs sont surchargés");
										context.findViewById(R.id.Scroll_News)
												.setVisibility(View.INVISIBLE);
									} else {
										ConnectivityManager Manageur = (ConnectivityManager) context
												.getSystemService(Context.CONNECTIVITY_SERVICE);
										NetworkInfo Network = Manageur
												.getActiveNetworkInfo();
										if (Network != null
												&& Network.isConnected()) {
											context.findViewById(
													R.id.Layout_Progress)
													.setVisibility(
															View.INVISIBLE);
											context.findViewById(
													R.id.No_Connexion)
													.setVisibility(
															View.VISIBLE);
											((TextView) context
													.findViewById(R.id.text2))
													.setText("Impossible de lire l'article");
											context.findViewById(
													R.id.Scroll_News)
													.setVisibility(
															View.INVISIBLE);
										} else {
											context.findViewById(
													R.id.Layout_Progress)
													.setVisibility(
															View.INVISIBLE);
											context.findViewById(
													R.id.Scroll_News)
													.setVisibility(
															View.INVISIBLE);
											context.findViewById(
													R.id.No_Connexion)
													.setVisibility(
															View.VISIBLE);
											if (activity_menu != null) {
												activity_menu
														.findItem(
																R.id.action_refresh)
														.setVisible(true);
											}
											if (item != null) {
												functions
														.hideActionBarProgress(item);
											}
											if (activity_menu != null) {
												activity_menu.findItem(
														R.id.action_police)
														.setVisible(false);
											}
											if (activity_menu != null) {
												activity_menu
														.findItem(R.id.action_share)
														.setVisible(false);
											}
										}
									}
								}
							});
							return null;
						}
					}
				} else {
					// Only the first line of the cache file is read, which is why the writer
					// removes newlines.
					BufferedReader br = new BufferedReader(new FileReader(
							path + "/cache/" + TYPE + "/content/" + id
									+ ".txt"));
					String line = br.readLine();
					// An empty file gives a null line, which is treated as "" and splits into a
					// single field.
					final String[] array = (line == null ? "" : line).split("#SEPARATOR#");
					// An entry that does not split into exactly four fields (an empty file gives
					// one) is deleted and a fresh task is started, which will then take the
					// network path. This task itself just closes the reader.
					if (array.length != 4) {
						new File(path + "/cache/" + TYPE + "/content/" + id
								+ ".txt").delete();
						ReadNewsTask = (ReadNews) new ReadNews()
								.execute(new String[] { Link[0] });
					} else {
						// Cached fields are read by position: 0 title, 1 body, 2 date, 3 category.
						context.runOnUiThread(new Runnable() {
							public void run() {
								if (!isCancelled()
										&& (running == true || paused == true)) {
									if (array[3] == null && categorie != null) {
										((TextView) context
												.findViewById(R.id.categorie))
												.setText(Html
														.fromHtml(categorie));
									} else if (array[3] == null) {
										((TextView) context
												.findViewById(R.id.categorie))
												.setText(Html.fromHtml("--"));
									} else {
										((TextView) context
												.findViewById(R.id.categorie))
												.setText(Html.fromHtml(array[3]));
									}
									if (array[2] == null && date != null) {
										((TextView) context
												.findViewById(R.id.date))
												.setText(Html.fromHtml(date));
									} else if (array[2] == null) {
										((TextView) context
												.findViewById(R.id.date))
												.setText(Html.fromHtml("--"));
									} else {
										((TextView) context
												.findViewById(R.id.date))
												.setText(Html.fromHtml(array[2]));
									}
									if (array[0] == null && titre != null) {
										((TextView) context
												.findViewById(R.id.content_titre))
												.setText(Html.fromHtml(titre));
									} else if (array[0] == null) {
										((TextView) context
												.findViewById(R.id.content_titre))
												.setText(Html.fromHtml("--"));
									} else {
										((TextView) context
												.findViewById(R.id.content_titre))
												.setText(Html.fromHtml(array[0]));
										// The cached title is copied into titre so Share has a
										// title without a download.
										titre = array[0];
									}
									// The #LINE# markers are turned back into newlines before the
									// body is styled and loaded.
									content = functions.CSSContent(array[1]
											.replaceAll("#LINE#", "\n"));
									text.setWebViewClient(new VideoWebViewClient());
									
									text.loadDataWithBaseURL(
											"http://www.mhscfoot.com",
											content, "text/html", "UTF-8",
											"nothing");
									// The stored font size is applied as in the network path; the
									// cache path does not set a user agent on the WebView.
									FontSize(1);
									context.findViewById(R.id.Layout_Progress)
											.setVisibility(View.INVISIBLE);
									context.findViewById(R.id.Scroll_News)
											.setVisibility(View.VISIBLE);
									context.findViewById(
											R.id.LinearLayoutContent)
											.setVisibility(View.VISIBLE);
									context.findViewById(R.id.No_Connexion)
											.setVisibility(View.INVISIBLE);
									if (activity_menu != null) {
										activity_menu.findItem(
												R.id.action_refresh)
												.setVisible(false);
									}
									if (activity_menu != null) {
										activity_menu.findItem(
												R.id.action_police).setVisible(
												true);
									}
									if (activity_menu != null) {
										activity_menu.findItem(
												R.id.action_share).setVisible(
												true);
									}
									loading_news = false;
								}
							}
						});
					}
					// The reader is closed on both branches, including after a retry task has been
					// started.
					br.close();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				loading_news = false;
			} catch (IOException e) {
				loading_news = false;
				context.runOnUiThread(new Runnable() {
					public void run() {
						if (running == true || paused == true) {
							context.findViewById(R.id.Layout_Progress)
									.setVisibility(View.INVISIBLE);
							context.findViewById(R.id.Scroll_News)
									.setVisibility(View.INVISIBLE);
							context.findViewById(R.id.No_Connexion)
									.setVisibility(View.VISIBLE);
							if (activity_menu != null) {
								activity_menu.findItem(R.id.action_refresh)
										.setVisible(true);
							}
							if (item != null) {
								functions.hideActionBarProgress(item);
							}
							if (activity_menu != null) {
								activity_menu.findItem(R.id.action_police)
										.setVisible(false);
							}
							if (activity_menu != null) {
								activity_menu.findItem(R.id.action_share)
										.setVisible(false);
							}
						}
					}
				});
			}
			return null;
		}

		/**
		 * Runs on the UI thread after every load, including the cache retry, and clears
		 * loading_news even where a runnable did not.
		 */
		protected void onPostExecute(final Long result) {
			loading_news = false;
			if (layout != null && adView != null) {
				// A fresh ad is requested after each load unless ads were removed since the view
				// was built.
				if(!context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, 4).getBoolean("remove_ads", false)) {
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}
			}
		}
	}
	/**
	 * Every link tapped in the article lands here, and returning true keeps the WebView from
	 * navigating by itself.
	 */
	private class VideoWebViewClient extends WebViewClient {

		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String URL) {
	          // Links with the video marker pass the part after
	          // "read_dailymotion_video_android_android:" to the video launcher in functions.
	          if(URL.indexOf("read_dailymotion_video_android_android")!=-1) {
	                  functions.LaunchVideoDailymotion(URL.split("read_dailymotion_video_android_android:")[1], context, null);
	          }
	          else if(URL.indexOf("MHSC_show_image://")!=-1) {
		          // Image links open the gallery on one photo; id is the full image URL after the
		          // scheme, and id_news comes from Link minus its first character and its last
		          // seven.
		          Intent gallery = new Intent(context, MHSC_galerie_photo.class);
		          gallery.putExtra("id", URL.split("MHSC_show_image://")[1]);
		          gallery.putExtra("single_photo", true);
		          gallery.putExtra("id_news", functions.TextToID(Link.substring(1, Link.length() - 7)));
			      startActivity(gallery);
			  }
	          else {
	              if (!URL.startsWith("http://") && !URL.startsWith("https://"))
	                     URL = "http://" + URL;
	             Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
	             startActivity(i);
	          }
	          return true;
	      }
  }
}
