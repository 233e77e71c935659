/*
 * Shows a Facebook page and a Twitter page in a two-page swipeable pager with a title indicator,
 * plus an optional banner ad. Each page holds a JavaScript-enabled WebView that is set up only the
 * first time its page is built. The lifecycle callbacks set the running and paused flags, and
 * these decide whether following a link shows the action-bar progress spinner. MyWebViewClient
 * records which sites have finished loading and asks CheckHide when to hide the spinner. Pressing
 * Back at the start of a page's history replaces this fragment with MHSC_news.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import ixvaria.MHSC.fonctions.MHSC_fonctions;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.TitlePageIndicator;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class MHSC_reseaux_sociaux extends Fragment {

	// Adapter that builds the two pages; created in onActivityCreated.
	private ViewPagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	private LinearLayout layout;
	private Activity context;
	// FBWebView and TwitterWebView are assigned once, on the first instantiation of their page;
	// until then they stay null, which Refresh checks.
	private WebView FBWebView, TwitterWebView, GoogleWebView;
	// Progress menu item returned by showActionBarProgress and passed back in on each later call;
	// hidden once CheckHide reports every created page loaded.
	private MenuItem item;
	// Captured in onCreateOptionsMenu, so it is null if the spinner is shown before the menu
	// exists.
	private Menu activity_menu;
	// Stays null when the remove_ads preference is set, hence the null checks in the lifecycle
	// methods.
	private AdView adView;
	private MHSC_fonctions functions;
	// facebook and twitter mean a page's web view was created; fb_load and twitter_load mean it
	// finished a load; shown means an ad has loaded.
	private boolean paused, fb_load, twitter_load, running, facebook, twitter, shown;
	private SharedPreferences preferences_notifs;
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// shown only becomes true after an ad loaded, so layout and adView exist here; the banner
		// is rebuilt so its smart size fits the new orientation.
		if(shown) {
			// Kept hidden until the new ad loads, so an empty banner never takes space.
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
					if(layout != null) {
						// Visibility is changed through runOnUiThread.
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layout.setVisibility(View.GONE);
							}
						});
					}
		            System.out.println("Ad Error = " + String.valueOf(errorCode));
		        }
		    });
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so the spinner can be placed in this menu later; the menu is inflated with the
		// activity's inflater.
		this.activity_menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.reseaux, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			Refresh();
		}
		return super.onOptionsItemSelected(item);
	}

	public void Refresh() {
		int id = awesomePager.getCurrentItem();
		// The spinner is shown before the reload; onPageFinished hides it. Page 0 is Facebook,
		// page 1 Twitter.
		item = functions.showActionBarProgress(item, context, activity_menu);
		if(id == 0 && FBWebView != null) {
			// Reloading the current URL keeps the user on whatever page they navigated to, not the
			// starting profile.
			FBWebView.loadUrl(FBWebView.getUrl());
		} else if(id == 1 && TwitterWebView != null) {
			TwitterWebView.loadUrl(TwitterWebView.getUrl());
		} 
		
		else if(id == 2 && GoogleWebView != null) {
			GoogleWebView.loadUrl(GoogleWebView.getUrl());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// running is set true here and in onActivityCreated, and only cleared in onStop and
		// onDestroy.
		running = true;
		paused = false;
		Tracker v3EasyTracker = EasyTracker.getInstance(context);
		// The screen name is set before sending so the app view is recorded as this screen.
		v3EasyTracker.set("&cd", "Reseaux Sociaux");
		v3EasyTracker.send(MapBuilder.
				createAppView().
				build());
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// With both flags false, links followed after the fragment stops do not show the spinner.
		running = false;
		paused = false;
	}

	@Override
	public void onDestroy() {
		running = false;
		paused = false;
		// Pending loads are stopped and the ad destroyed before the fragment itself is torn down.
		if(FBWebView != null) {
			FBWebView.stopLoading();
		}
		if(TwitterWebView != null) {
			TwitterWebView.stopLoading();
		}
		if(GoogleWebView != null) {
			GoogleWebView.stopLoading();
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reseaux, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called with the refresh action.
		setHasOptionsMenu(true);
		context = getActivity();
		functions = new MHSC_fonctions();
		twitter = false;
		facebook = false;
		running = true;
		paused = false;
		shown = false;
		fb_load = false;
		twitter_load = false;

		// The pager, the indicator and the ad layout are looked up in the activity's view, not in
		// this fragment's own view.
		awesomeAdapter = new ViewPagerAdapter(context);
		awesomePager = (ViewPager) context.findViewById(R.id.pager);
		final TitlePageIndicator indicator = (TitlePageIndicator) context.findViewById(R.id.indicator);
		awesomePager.setAdapter(awesomeAdapter);
		// Bind the indicator to the pager
		indicator.setViewPager(awesomePager);
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);

		// A user who bought ad removal gets no AdView, and layout stays null.
		if(!preferences_notifs.getBoolean("remove_ads", false)) {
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
					// After a successful load the counter restarts at 1, so the next two openings
					// show no ad.
					editor.putInt("RS_show_ads_count", 1);
					editor.commit();
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					if(layout != null) {
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layout.setVisibility(View.GONE);
							}
						});
					}
					System.out.println("Ad Error = " + String.valueOf(errorCode));
				}
			});
		}

		if(layout != null && adView != null && !preferences_notifs.getBoolean("remove_ads", false)) {
			// Ads are requested only when the stored count reaches 3. Trace: count 1 is stored as
			// 2 with no ad, 2 is stored as 3, then at 3 an ad is requested. If that ad loads, the
			// count resets to 1. If it fails, the count stays 3, so each later opening requests
			// again. Values above 3 are clamped to 3.
			int count = preferences_notifs.getInt("RS_show_ads_count", 1);

			if(count > 3){
				count = 3;
			}
			if(count == 3){
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			} else {
				count ++;
				SharedPreferences.Editor editor = preferences_notifs.edit();
				editor.putInt("RS_show_ads_count", count);
				editor.commit();
			}
		}
	}

	// SN tells which site this client serves, "facebook" or "twitter"; other values mark nothing
	// as loaded.
	private class MyWebViewClient extends WebViewClient {

		private String SN;

		public MyWebViewClient(String string) {
			this.SN = string;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps links inside this web view instead
			// of handing them to another app.
			view.loadUrl(url);
			if(running || paused) {
				item = functions.showActionBarProgress(item, context, activity_menu);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The load flags are never cleared, so once each created page has finished one load,
			// every later finish hides the spinner straight away.
			boolean check = false;
			if(SN.equals("facebook")) {
				fb_load = true;
			} else if(SN.equals("twitter")) {
				twitter_load = true;
			}
			check = CheckHide(facebook, twitter, fb_load, twitter_load);
			if(check && item != null) {
				functions.hideActionBarProgress(item);
			}
		}
	}

	public class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Its length sets getCount to 2, so only positions 0 and 1 are requested and getPageTitle
		 * stays in bounds.
		 */
		private final String[] titles = new String[]{"Facebook","Twitter"};

		private final Context context_pager;

		public ViewPagerAdapter(Context context) {
			this.context_pager = context;
		}

		@Override
		public String getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View layout = null;
			LayoutInflater mInflater;
			switch (position) {
			case 0:
				// The web view is created and loaded only once; a later instantiation of this
				// position only inflates a fresh copy of the layout, and FBWebView keeps the first
				// view.
				if(!facebook){
					System.out.println("Load Facebook");
					item = functions.showActionBarProgress(item, context, activity_menu);
					mInflater = (LayoutInflater) context_pager.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = mInflater.inflate(R.drawable.facebook, null);
					FBWebView = (WebView) layout.findViewById(R.id.facebook_webview);
					FBWebView.getSettings().setJavaScriptEnabled(true);
					FBWebView.requestFocusFromTouch();
					FBWebView.setWebViewClient(new MyWebViewClient("facebook"));
					FBWebView.setWebChromeClient(new WebChromeClient());
					FBWebView.loadUrl("https://fr-fr.facebook.com/MHSC");
					FBWebView.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// Back first walks the page history. At its start, GoBack replaces
							// this fragment with the news screen. The event is then not consumed,
							// because GoBack always returns false. Only the key's press acts, not
							// its release.
							boolean back = false;
							if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && FBWebView.canGoBack()) {
								//Do Navigation
								FBWebView.goBack();
								back = true;
							} else if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && FBWebView.canGoBack() == false){
								back = GoBack();
							}
							return back;
						}
					});
					// Marks the page as created, which makes CheckHide wait for Facebook's load
					// before hiding the spinner.
					facebook = true;
				} else {
					mInflater = (LayoutInflater) context_pager.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = mInflater.inflate(R.drawable.facebook, null);
				}
				break;
			case 1:
				if(!twitter){
					System.out.println("Load Twitter");
					item = functions.showActionBarProgress(item, context, activity_menu);
					mInflater = (LayoutInflater) context_pager.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = mInflater.inflate(R.drawable.twitter, null);
					TwitterWebView = (WebView) layout.findViewById(R.id.twitter_webview);
					TwitterWebView.getSettings().setJavaScriptEnabled(true);
					TwitterWebView.requestFocusFromTouch();
					TwitterWebView.setWebViewClient(new MyWebViewClient("twitter"));
					TwitterWebView.setWebChromeClient(new WebChromeClient());
					TwitterWebView.loadUrl("https://twitter.com/montpellierhsc");
					TwitterWebView.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// Works the same way as the Facebook listener, but walks the Twitter
							// web view's history.
							boolean back = false;
							if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && TwitterWebView.canGoBack()) {
								//Do Navigation
								TwitterWebView.goBack();
								back = true;
							} else if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && TwitterWebView.canGoBack() == false) {
								//Do App Navigation
								back = GoBack();
							}
							return back;
						}
					});
					// Marks the page as created, which makes CheckHide wait for Twitter's load
					// before hiding the spinner.
					twitter = true;
				} else {
					mInflater = (LayoutInflater) context_pager.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = mInflater.inflate(R.drawable.twitter, null);
				}
				break;

			default:
				break;
			}
			((ViewPager) container).addView(layout, 0);
			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key object.
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager that every item may have changed whenever the data set
			// changes.
			return POSITION_NONE;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	public boolean GoBack() {
		// The news fragment is told through its "refresh" argument, set to "false", not to
		// refresh.
		MHSC_news news = new MHSC_news();
		Bundle bundle = new Bundle();
		bundle.putString("refresh", String.valueOf("false"));
		news.setArguments(bundle); // data being sent to the news fragment
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Replaces the content container and tags the new fragment "MHSC_news".
		transaction.replace(R.id.Content, news, "MHSC_news");
		transaction.commit();
		// Returning false leaves the Back key event unconsumed.
		return false;
	}

	// True once every created page has loaded. With both pages created, Facebook loaded and
	// Twitter not, it returns false. With only Facebook created and loaded, it returns true. With
	// no page created, it returns false.
	public boolean CheckHide(boolean facebook, boolean twitter, boolean fb_load, boolean twitter_load) {
		boolean ok = false;
		boolean[] rs = new boolean[] {facebook, twitter};
		boolean[] load = new boolean[] {fb_load, twitter_load};
		// A page that was never created is skipped whatever its load flag says; a created but
		// unloaded page stops the check at once.
		for(int i=0; i<rs.length; i++) {
			if(rs[i]) {
				if(load[i]) {
					ok = true;
				} else {
					return false;
				}
			}
		}
		return ok;
	}
}
