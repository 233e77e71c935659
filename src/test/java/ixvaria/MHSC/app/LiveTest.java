/*
 * Drives the live-match screen against StubServer's live feed, opening MHSC from the drawer or
 * from the intent a match notification sends. LiveScores.minute sets the match minute the feed
 * reports, and the After method clears it along with the server data. held and stepUntil control
 * when the screen's loads run, so a test can stop after the header update and before the tabs.
 */
package ixvaria.MHSC.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.LiveScores;
import stubserver.StubServer;

/**
 * The live-match screen against the stand-in feed (today: Saint-Étienne - Montpellier, yesterday
 * Montpellier - Marseille, in a week Montpellier - Monaco; stubs/data/live_*.txt). Robolectric's TabHost
 * takes the tabs once only (a second load re-adds their titles and throws), so each screen loads once:
 * the previous match is followed up to its header, then the screen is stopped before its tabs come.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	private MHSC activity;
	private ActivityController<MHSC> live;

	@After
	public void reset() throws Exception {
		// The field is static, so it must be cleared here or the next test would see this test's
		// minute.
		LiveScores.minute = null;
		AppRun.reset();
	}

	/** What the match notification sends. */
	private static Intent notification(String team) {
		// class names the screen to open, and id_team the club whose match is shown.
		return new Intent(RuntimeEnvironment.getApplication(), MHSC.class).putExtra("class", "MHSC_live").putExtra("id_team", team);
	}

	interface Opening {
		void open() throws Exception;
	}

	/**
	 * Opens the screen with its loads held until its window and menu are up: Robolectric attaches the
	 * window (and so makes the menu) some time after the resume, where a phone does it at once, long
	 * before the feed answers.
	 */
	private static void held(Opening opening) throws Exception {
		// A task queued first on the serial executor blocks every later AsyncTask until the latch
		// opens or 60 seconds pass.
		final CountDownLatch up = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				up.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		opening.open();
		// 100 ms of looper clock lets the window and menu attach before the loads are released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		up.countDown();
	}

	/** Opens MHSC as the match notification does. */
	private void fromNotification(String team) throws Exception {
		// The lambda stores the controller in live, which the test needs later to pause, stop and
		// destroy the screen.
		held(() -> live = AppRun.start(notification(team)));
		activity = live.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void headerShows(final String home, final String away) throws Exception {
		// Checks both visibility and the away name, so the wait also works when the header already
		// showed an earlier match.
		AppRun.idleUntil(() -> activity.findViewById(R.id.match_today).getVisibility() == View.VISIBLE && text(R.id.equipe_ext).equals(away));
		assertEquals(home, text(R.id.equipe_dom));
	}

	private static String day(int fromToday) {
		// Same dd/MM/yyyy form as the screen's date text; fromToday -1 gives yesterday.
		return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	private int logoWidth(int id) {
		// Throws until a bitmap drawable is set, which idleUntil counts as not yet.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	private static ViewGroup tab(TabHost tabs, String tag) {
		// The tab's content is read through the shadow of its TabSpec, since TabHost has no getter
		// for a spec by tag.
		return (ViewGroup) shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentView();
	}

	private static String row(ViewGroup tab, int row, int id) {
		return ((TextView) tab.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Runs the main looper's due messages one at a time until the condition holds. */
	private static void stepUntil(Callable<Boolean> condition) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 1500 steps. When nothing is due, it sleeps 20 ms so the worker threads can post;
		// otherwise it runs exactly one message, so it stops right after the change it waits for.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			if (looper.isIdle()) Thread.sleep(20);
			else looper.runOneTask();
		}
		assertTrue(condition.call());
	}

	@Test
	public void todaysMatchWithItsTabsFromTheDrawer() throws Exception {
		// At minute 80 the feed reports the match in progress, and the clock shows 80'.
		LiveScores.minute = 80;
		activity = AppRun.start().get();
		held(() -> AppRun.tapDrawerRow(activity, 4));
		headerShows("Saint-Étienne", "Montpellier");
		assertEquals("1 - 2", text(R.id.score));
		assertEquals("80'", text(R.id.temps));
		assertTrue(text(R.id.date).startsWith(day(0)));
		// The logos arrive after the header texts, so they get their own wait.
		AppRun.idleUntil(() -> logoWidth(R.id.equipe_d_id1) == 128 && logoWidth(R.id.equipe_e_id2) == 128);

		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView title = (TextView) tabs.getChildAt(i).findViewById(R.id.tabsText);
			if (title != null) titles.add(title.getText().toString());
		}
		assertEquals("[Commentaires, Compos, Résumé, Cotes, Buts]", titles.toString());
		ViewGroup comments = tab(tabs, "Commentaires");
		assertEquals(12, comments.getChildCount());
		assertEquals("But de Ferrand ! Montpellier reprend l'avantage.", row(comments, 0, R.id.commentaire));
		assertEquals("Marchal", row(tab(tabs, "Compos"), 0, R.id.joueur2));
		// Row 8 of the summary is read through two views of the same row: the minute and the
		// scorer.
		assertEquals("74'", row(tab(tabs, "Résumé"), 8, R.id.minute_resume));
		assertEquals("Ferrand", row(tab(tabs, "Résumé"), 8, R.id.joueur2_resume));
		assertEquals("Saint-Étienne est favorite pour ce match !", ((TextView) tab(tabs, "Cotes").findViewById(R.id.favoris)).getText().toString());
		assertEquals(3, tab(tabs, "Buts").getChildCount());
	}

	@Test
	public void previousShowsYesterdaysMatchAndAClubWithoutMatchTodayItsNext() throws Exception {
		fromNotification("906");
		headerShows("Saint-Étienne", "Montpellier");
		// Stepping one message at a time stops as soon as the away name changes, before the tabs
		// for that match could be added a second time.
		shadowOf(activity).clickMenuItem(R.id.action_previous);
		stepUntil(() -> text(R.id.equipe_ext).equals("Marseille"));
		assertEquals("Montpellier", text(R.id.equipe_dom));
		assertEquals("2 - 1", text(R.id.score));
		assertEquals("fin", text(R.id.temps));
		assertEquals(day(-1) + " 21:00", text(R.id.date));
		// The fragment is kept before destroy so its fields can still be read afterwards.
		Object screen = activity.getSupportFragmentManager().findFragmentById(R.id.Content);
		live.pause().stop().destroy();
		// Runs whatever the stop and destroy posted, so any callback removal has already happened.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen left, its two-minute refresh is no longer waiting on the main thread
		assertFalse(ReflectionHelpers.<Handler>getField(screen, "MyHandler").hasCallbacks(ReflectionHelpers.<Runnable>getField(screen, "MyThread")));

		// A new activity for another club: its screen is fresh, so its tabs load only once.
		fromNotification("903");
		headerShows("Montpellier", "Monaco");
		// A match not yet played shows an empty score and its kick-off time as the clock, dated a
		// week ahead.
		assertEquals(" - ", text(R.id.score));
		assertEquals("20:00", text(R.id.temps));
		assertEquals(day(7) + " 20:00", text(R.id.date));
	}

	@Test
	public void shareTellsTheFinalScore() throws Exception {
		// At minute 100 the feed reports the match over, as the expected share text shows.
		LiveScores.minute = 100;
		fromNotification("906");
		headerShows("Saint-Étienne", "Montpellier");
		shadowOf(activity).clickMenuItem(R.id.action_share);
		// Sharing starts a chooser, and the intent actually sent is its EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("C'est terminé pour Saint-Étienne - Montpellier sur un score de 1 - 2 (via @MontpellierHSC pour Android).", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Match en Direct avec @MontpellierHSC sur Android", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void offlineThenADayWithoutMatch() throws Exception {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network info can be restored after the offline part.
		NetworkInfo online = network.getActiveNetworkInfo();
		// Both the network and the server are down, so the screen fails whether it checks
		// connectivity first or tries the request.
		shadowOf(network).setActiveNetworkInfo(null);
		StubServer.stop();
		// launch, not start, so StubServer stays down.
		activity = AppRun.launch(notification("920")).get();
		AppRun.idleUntil(() -> activity.findViewById(R.id.No_Connexion).getVisibility() == View.VISIBLE);
		assertEquals("Connexion impossible.\nTouchez pour réessayer.", text(R.id.text2));

		shadowOf(network).setActiveNetworkInfo(online);
		StubServer.start();
		// Tapping the no-connection area retries. With the network and server back, club 920 has
		// no match today: the same area now shows that message, and the match header stays hidden.
		activity.findViewById(R.id.No_Connexion).performClick();
		AppRun.idleUntil(() -> text(R.id.text2).equals("Aucun match aujourd'hui"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.No_Connexion).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.match_today).getVisibility());
	}
}
