/*
 * Runs the main activity under Robolectric and checks its screens, the back key, the rating dialog
 * and the ad checks. Each test starts the app through AppRun, storing the instance in a field that
 * the helpers read. Results are then read back through Robolectric shadows: menus, web views,
 * toasts, dialogs and started intents. Tests share state through the default and NOTIFICATIONS
 * preference files, purchases recorded in IabHelper and the StubServer data. The @After method
 * clears the purchases and calls AppRun.reset so this state does not carry over into the next
 * test.
 */
package ixvaria.MHSC.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import ixvaria.MHSC.billing.IabHelper;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One day in milliseconds, 86,400,000; the L on the last factor makes the final product a
	 * long.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Replaced each time a test starts the app again, so content() always looks at the newest
	 * instance.
	 */
	private MHSC activity;

	@After
	public void reset() throws Exception {
		// A purchase left recorded would send later starts down the ad-free path that
		// adFreeCheckOnStart checks.
		IabHelper.clearPurchasesForTest();
		AppRun.reset();
	}

	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.Content);
	}

	private static SharedPreferences defaults() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static SharedPreferences notifs() {
		// The ad-removal flag is kept in this file, not in the default preferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences("NOTIFICATIONS", Context.MODE_MULTI_PROCESS);
	}

	@Test
	public void aboutShowsItsTextInTheBundledFontAndCyclesTheSize() throws Exception {
		activity = AppRun.start().get();
		// Row 10 is the last drawer group, the about entry.
		AppRun.tapDrawerRow(activity, 10);
		AppRun.idleUntil(() -> content() instanceof MHSC_about);
		WebView about = (WebView) activity.findViewById(R.id.about_me);
		String page = shadowOf(about).getLastLoadData().data;
		assertTrue(page.contains("Application réalisée par"));
		assertTrue(page.contains("src: url('file:///android_asset/fonts/roboto_thin.ttf')"));
		// open throws if the asset is missing, so this proves the font the page points to is
		// bundled.
		activity.getAssets().open("fonts/roboto_thin.ttf").close();

		// One press of the font action gives LARGER, and the third press lands on SMALLEST, so
		// repeated presses go round the sizes.
		shadowOf(activity).clickMenuItem(R.id.action_police);
		assertEquals(TextSize.LARGER, about.getSettings().getTextSize());
		shadowOf(activity).clickMenuItem(R.id.action_police);
		shadowOf(activity).clickMenuItem(R.id.action_police);
		assertEquals(TextSize.SMALLEST, about.getSettings().getTextSize());
	}

	@Test
	public void socialPagesShowFacebookAndTwitterRefreshTheShownOneAndBackGoesToTheNews() throws Exception {
		activity = AppRun.start().get();
		// Row 7 is the social networks entry; once the Twitter view exists, the pager and both
		// pages have been built.
		AppRun.tapDrawerRow(activity, 7);
		AppRun.idleUntil(() -> activity.findViewById(R.id.twitter_webview) != null);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("Facebook", pager.getAdapter().getPageTitle(0));
		assertEquals("Twitter", pager.getAdapter().getPageTitle(1));
		assertTrue(activity.findViewById(R.id.Content).findViewById(R.id.indicator) instanceof TitlePageIndicator);
		WebView facebook = (WebView) activity.findViewById(R.id.facebook_webview);
		WebView twitter = (WebView) activity.findViewById(R.id.twitter_webview);
		assertEquals("https://fr-fr.facebook.com/MHSC", shadowOf(facebook).getLastLoadedUrl());
		assertEquals("https://twitter.com/montpellierhsc", shadowOf(twitter).getLastLoadedUrl());

		// Les pages se chargent désormais ; on note celles qui se (re)chargent
		final List<String> loads = new ArrayList<String>();
		for (WebView page : new WebView[] { facebook, twitter }) {
			// Page-loaded callbacks fire before the listener is attached, so only loads after this
			// point are recorded.
			shadowOf(page).performSuccessfulPageLoadClientCallbacks();
			page.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Matching a single progress value records each load once, not once per
					// progress step.
					if (progress == 10) loads.add(view.getUrl());
				}
			});
		}
		// Hands the move to the media page to the app's client, as a tap on a link inside the page
		// would.
		shadowOf(twitter).getWebViewClient().shouldOverrideUrlLoading(twitter, "https://twitter.com/montpellierhsc/media");
		// Le WebView de Robolectric ne garde pas l'historique de ses chargements : on y met les deux pages, comme Android
		shadowOf(twitter).pushEntryToHistory("https://twitter.com/montpellierhsc");
		shadowOf(twitter).pushEntryToHistory("https://twitter.com/montpellierhsc/media");
		// Makes Twitter the shown page so that refresh applies to it.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		loads.clear();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> !loads.isEmpty());
		// Exactly one load, of the media address, shows that refresh reloads the shown page where
		// it now is and leaves Facebook alone.
		assertEquals("[https://twitter.com/montpellierhsc/media]", loads.toString());

		// Le WebView de Robolectric ne remet pas les touches à son OnKeyListener : on fait ce que fait
		// View.dispatchKeyEvent tant que la page est à l'écran, puis ce que fait Android d'une touche non gardée
		View.OnKeyListener onKey = ReflectionHelpers.getField(ReflectionHelpers.getField(twitter, "mListenerInfo"), "mOnKeyListener");
		// Une pression sur retour remonte d'une page ; la suivante, à la première page, ramène aux actualités
		for (int press = 0; press < 2; press++) {
			assertTrue(content() instanceof MHSC_reseaux_sociaux);
			// goBack calls equal the presses so far: 0 before the first press and 1 before the
			// second, which finds the first page and leaves the screen.
			assertEquals(press, shadowOf(twitter).getGoBackInvocations());
			for (KeyEvent key : new KeyEvent[] { new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK) }) {
				// The listener gets the key only while the view is attached; a key it does not
				// consume falls to the activity's own back handling.
				if (!(twitter.isAttachedToWindow() && onKey.onKey(twitter, key.getKeyCode(), key))) key.dispatch(activity, activity.getWindow().getDecorView().getKeyDispatcherState(), activity);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		AppRun.idleUntil(() -> content() instanceof MHSC_news);
		// Leaving the social screen must neither finish the activity nor show the press-again
		// toast.
		assertFalse(activity.isFinishing());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachKindOfSiteLinkOpensItsScreen() throws Exception {
		// Each site path paired with the simple class name of the fragment it must open; the path
		// is also the assertion message.
		String[][] links = {
				{ "/classement/ligue-1", "MHSC_classement" },
				{ "/effectif/2014-2015/premiere", "MHSC_effectif" },
				{ "/joueur/yohan-berthier", "MHSC_effectif" },
				{ "/calendrier-resultat/2014-2015", "MHSC_calendrier" },
				{ "/articles/equipe-pro", "MHSC_news" },
				{ "/depeche-rss", "MHSC_24h" },
				{ "/video/x2abc", "MHSC_tv" },
				{ "/galeries-photos", "MHSC_albums_photos" } };
		for (String[] link : links) {
			open(link[0]);
			AppRun.idleUntil(() -> content() != null);
			assertEquals(link[0], link[1], content().getClass().getSimpleName());
		}

		// The first row of each data file gives a path from column 0 and the title the reader must
		// show.
		List<String[]> articles = StubServer.rows("club_articles.txt");
		List<String[]> flashes = StubServer.rows("club_flash.txt");
		String[][] reads = { { "/articles/" + articles.get(0)[0], articles.get(0)[4], "news" },
				{ "/depeches/" + flashes.get(0)[0], flashes.get(0)[3], "24h" } };
		for (String[] read : reads) {
			open(read[0]);
			AppRun.idleUntil(() -> read[1].equals(((TextView) activity.findViewById(R.id.content_titre)).getText().toString()));
			assertTrue(content() instanceof MHSC_read_news);
			// File.list returns null for a missing directory, so this also requires the section's
			// content cache directory to exist.
			assertEquals(0, new File(activity.getApplicationInfo().dataDir + "/cache/" + read[2] + "/content").list().length);
		}
	}

	/** Ouvre un lien du site comme le téléphone le fait : MHSC_launch, puis MHSC avec ce qu'il demande. */
	private void open(String path) throws Exception {
		// The launch activity handles the link and starts the main activity, whose intent is taken
		// from the application shadow.
		Robolectric.buildActivity(MHSC_launch.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mhscfoot.com" + path))).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MHSC.class.getName(), next.getComponent().getClassName());
		activity = AppRun.start(next).get();
	}

	@Test
	public void backOnTheNewsAsksToPressAgainThenQuits() throws Exception {
		activity = AppRun.start().get();
		AppRun.idleUntil(() -> content() instanceof MHSC_news);
		activity.onBackPressed();
		assertEquals("Appuyez encore pour quitter", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After 2.1 seconds the first press no longer counts, so the next press warns again
		// instead of quitting.
		Thread.sleep(2100);
		int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		activity.onBackPressed();
		assertEquals(toasts + 1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ratingDialogComesAtTheFifthLaunchTwoDaysAfterTheFirst() throws Exception {
		// Three earlier launches, the first three days ago: this start makes four and shows
		// nothing, and the next makes five and asks for a rating.
		defaults().edit().putLong("launch_count", 3).putLong("date_first_launch", System.currentTimeMillis() - 3 * DAY).commit();
		activity = AppRun.start().get();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		activity = AppRun.start().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Merci de noter cette application pour soutenir le club.", shadowOf(dialog).getMessage().toString());
		assertEquals(5, defaults().getLong("launch_count", 0));

		// The neutral button pushes the first-launch date into the future, so the next start shows
		// no new dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(defaults().getLong("date_first_launch", 0) > System.currentTimeMillis());
		activity = AppRun.start().get();
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void interstitialIsAskedForOnceTheWaitIsOverAndTheNoFillIsRetried() throws Exception {
		activity = AppRun.start().get();
		// A plain first start already stores a display time, which later starts compare against
		// the wait.
		assertTrue(defaults().getLong("ad_last_display", 0) > 0);

		// One second beyond the GetTimeAd wait, so the next start is due to ask for an
		// interstitial.
		long old = System.currentTimeMillis() - new MHSC_fonctions().GetTimeAd() - 1000;
		defaults().edit().putLong("ad_last_display", old).commit();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The ad request and its failure are reported on standard output; the finally block
		// restores it even if the start throws.
		System.setOut(new PrintStream(printed, true));
		try {
			activity = AppRun.start().get();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Display Ad"));
		assertTrue(printed.toString().contains("ERROR = 3"));
		// The failed request leaves the stored time as it was, so a later start asks again.
		assertEquals(old, defaults().getLong("ad_last_display", 0));
	}

	@Test
	public void adFreeCheckOnStartFindsARecordedPurchaseAndStopsTheAds() throws Exception {
		IabHelper.recordPurchaseForTest(new MHSC_fonctions().getRemoveAdsBillingID());
		activity = AppRun.start().get();
		assertTrue(notifs().getBoolean("remove_ads", false));
		// 0 means no ad time was ever stored, unlike a plain start.
		assertEquals(0, defaults().getLong("ad_last_display", 0));
	}
}
