/*
 * Exercises the season screens of the MHSC activity (league table, fixtures, squad) and the player
 * page against a stub server whose data rows the tests read too. Each test opens a screen by
 * drawer child or by an intent naming the fragment's class, waits until its list holds the
 * expected row count, then checks every row against values derived from the same stub rows:
 * points, goal difference, shortened names, scores and colours. Refresh tests publish extra rows
 * to the stub, click the refresh menu item and wait for the list to grow. Stopping the server
 * afterwards shows what the app kept in its cache. Idling and waiting go through the shared AppRun
 * helpers.
 */
package ixvaria.MHSC.app;

import static ixvaria.MHSC.app.AppRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import ixvaria.MHSC.app.youtube.PlayFullScreenVideo;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import stubserver.StubServer;

/** The Saison screens (table, fixtures, squad) and the player page, as MHSC joins them. */
@RunWith(RobolectricTestRunner.class)
public class SeasonTest {

	/**
	 * Assigned by every test before the helpers below read it.
	 */
	private MHSC activity;

	@After
	public void reset() throws Exception {
		AppRun.reset();
	}

	private static Intent screen(String name) {
		// The "class" extra names the fragment the activity opens in its content area; a launch
		// with "MHSC_classement" shows the table.
		return new Intent(Intent.ACTION_MAIN).putExtra("class", name);
	}

	private ListView list(int id) {
		return AppRun.list(activity, id);
	}

	private ListView loaded(final int id, final int rows) throws Exception {
		return AppRun.loaded(activity, id, rows);
	}

	private static HashMap<?, ?> item(ListView list, int row) {
		// Offsets by the header views, so row 0 is the first data row and row -1 the header;
		// adapter items are HashMap rows.
		return (HashMap<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + row);
	}

	private static View row(ListView list, int row) {
		// Builds a fresh row from the adapter with no recycled view, so rows off screen can be
		// checked as well.
		return list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
	}

	private static CharSequence text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText();
	}

	/** Taps a row on screen (scrolled to it first). */
	private static void tap(ListView list, int row) throws Exception {
		final int position = list.getHeaderViewsCount() + row;
		// Scrolls first because performItemClick needs a child view and only visible rows have
		// one.
		list.setSelection(position);
		// Layout after the scroll is posted, so the row may not exist until the looper runs.
		AppRun.idleUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		// The child index is the position minus the first visible one; position 12 with first
		// visible 8 gives child 4.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
	}

	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.Content);
	}

	/** A name as the lists cut it: 13 characters and a dot past the given length. */
	private static String cut(String name, int length) {
		// Names no longer than length stay whole; longer ones always become their first 13
		// characters and a dot. With length 14, a 15-character name gives 13 characters and a dot,
		// while a 14-character one stays whole.
		return name.length() > length ? name.substring(0, 13) + "." : name;
	}

	private static String team(String id) throws IOException {
		// Team rows hold the id in column 0 and the name in column 2; null when no row has the id.
		for (String[] team : StubServer.rows("live_teams.txt"))
			if (team[0].equals(id)) return team[2];
		return null;
	}

	/** Goals of the home and away sides, from the match's events. */
	private static int[] goals(String match) throws IOException {
		// Index 1 counts home goals and index 2 away goals, index 0 is never read. Event column 2
		// holds the kind and column 3 the side, and only "but" and "penalty" count. Two "but" for
		// side 1 and one "penalty" for side 2 give {0, 2, 1}.
		int[] goals = new int[3];
		for (String[] event : StubServer.rows("live_events.txt"))
			if (event[0].equals(match) && (event[2].equals("but") || event[2].equals("penalty"))) goals[Integer.parseInt(event[3])]++;
		return goals;
	}

	@Test
	public void tableShowsEveryTeamIsRefreshedAndKeptForTheNextStart() throws Exception {
		List<String[]> teams = StubServer.rows("live_teams.txt");
		activity = AppRun.start().get();
		AppRun.tapDrawerChild(activity, 3, 0);
		// Waits until the list holds one row per team in the stub file.
		ListView list = loaded(R.id.classement_listview, teams.size());
		assertTrue(content() instanceof MHSC_classement);

		// Starts at the maximum so the first row passes; each later row's points must not exceed
		// the row above.
		int points = Integer.MAX_VALUE;
		for (int i = 0; i < teams.size(); i++) {
			View row = row(list, i);
			String[] team = null;
			// Rows are matched by shortened name, since the table sorts teams and row i need not
			// be stub row i.
			for (String[] t : teams) if (cut(t[2], 13).equals(text(row, R.id.equipe).toString())) team = t;
			int won = Integer.parseInt(team[3]), drawn = Integer.parseInt(team[4]), lost = Integer.parseInt(team[5]);
			// Columns 3, 4 and 5 give wins, draws and losses; columns 6 and 7 give the difference.
			int diff = Integer.parseInt(team[6]) - Integer.parseInt(team[7]);
			assertEquals(String.valueOf(i + 1), text(row, R.id.numero).toString());
			// Three points a win and one a draw: 10 won and 5 drawn give 35.
			assertEquals(String.valueOf(3 * won + drawn), text(row, R.id.points).toString());
			assertEquals(String.valueOf(won + drawn + lost), text(row, R.id.joues).toString());
			// Joining both sides checks the three counts at once.
			assertEquals(team[3] + team[4] + team[5], text(row, R.id.gagnes).toString() + text(row, R.id.nuls) + text(row, R.id.perdus));
			// A positive difference gets a plus sign: 5 shows "+5", 0 shows "0", -3 shows "-3".
			assertEquals(diff > 0 ? "+" + diff : String.valueOf(diff), text(row, R.id.diff).toString());
			assertTrue(3 * won + drawn <= points);
			points = 3 * won + drawn;
			assertTrue(new File((String) item(list, i).get("image")).exists());
			assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
			int colour = ((ColorDrawable) row.findViewById(R.id.numero).getBackground()).getColor();
			// Only the row named Montpellier has the #0040FF background on its rank cell.
			if (team[2].equals("Montpellier")) assertEquals(Color.parseColor("#0040FF"), colour);
			else assertTrue(colour != Color.parseColor("#0040FF"));
		}

		// After the refresh the table is expected to hold one row more, for this team with zero
		// counts.
		AppRun.publish("live_teams.txt", "921\t500106\tAjaccio\t0\t0\t0\t0\t0");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// The list is looked up again on each check rather than holding the old view.
		AppRun.idleUntil(() -> rows(list(R.id.classement_listview)) == teams.size() + 1);

		// With the server down, the relaunched screen can fill its list only from what the app
		// kept.
		StubServer.stop();
		activity = AppRun.launch(screen("MHSC_classement")).get();
		ListView again = loaded(R.id.classement_listview, teams.size() + 1);
		// The added team has no points, so it sorts last.
		assertEquals("Ajaccio", text(row(again, teams.size()), R.id.equipe).toString());
	}

	@Test
	public void tappingATeamOpensItsLiveMatches() throws Exception {
		activity = AppRun.start(screen("MHSC_classement")).get();
		// The stub table is expected to give 20 rows.
		ListView list = loaded(R.id.classement_listview, 20);
		// The header row holds no team: a tap there stays on the table
		tap(list, -1);
		assertTrue(content() instanceof MHSC_classement);
		int montpellier = 0;
		while (!"Montpellier".equals(item(list, montpellier).get("equipe"))) montpellier++;
		tap(list, montpellier);
		// The fragment swap is not immediate, so the test waits for it.
		AppRun.idleUntil(() -> content() instanceof MHSC_live);
		// The team id is passed as a fragment argument; it is the same id the fixtures test uses
		// to find this team's side.
		assertEquals("906", content().getArguments().getString("id_team"));
	}

	@Test
	public void fixturesShowEveryMatchColouredScrolledAndRefreshed() throws Exception {
		List<String[]> matches = StubServer.rows("live_matches.txt");
		activity = AppRun.start(screen("MHSC_calendrier")).get();
		ListView list = loaded(R.id.calendrier_listview, matches.size());

		int played = 0;
		for (int i = 0; i < matches.size(); i++) {
			String[] match = matches.get(i);
			View row = row(list, i);
			// Fixture names are shortened at 14 characters, where the table uses 13.
			assertEquals(cut(team(match[3]), 14), text(row, R.id.domicile).toString());
			assertEquals(cut(team(match[4]), 14), text(row, R.id.exterieur).toString());
			assertEquals(match[5], text(row, R.id.ligue).toString());
			// Both badge paths in the item must point to downloaded files.
			assertTrue(new File((String) item(list, i).get("img_dom")).exists());
			assertTrue(new File((String) item(list, i).get("img_ext")).exists());
			if (match[2].contains(":")) {
				// Column 1 holds days from today and column 2 the time; an offset of -7 with
				// "20:00" gives the date a week ago, " à ", then "20:00".
				assertEquals(LocalDate.now().plusDays(Integer.parseInt(match[1])).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " à " + match[2], text(row, R.id.date).toString());
				assertEquals(match[2], text(row, R.id.heure).toString());
			}
			Spanned score = (Spanned) text(row, R.id.score);
			ForegroundColorSpan[] colour = score.getSpans(0, score.length(), ForegroundColorSpan.class);
			// A negative day offset marks a played match; only those show a score.
			if (Integer.parseInt(match[1]) < 0) {
				played++;
				int[] goals = goals(match[0]);
				assertEquals(goals[1] + " - " + goals[2], score.toString().trim());
				// The margin is home minus away when id 906 plays at home, else reversed; losing 1
				// - 2 at home gives -1, a red score.
				int montpellier = match[3].equals("906") ? goals[1] - goals[2] : goals[2] - goals[1];
				// A draw carries no colour span; a win is #1C6B1D, a loss #C00303.
				if (montpellier == 0) assertEquals(0, colour.length);
				else assertEquals(Color.parseColor(montpellier > 0 ? "#1C6B1D" : "#C00303"), colour[0].getForegroundColor());
			} else {
				// An unplayed match shows no digit at all.
				assertFalse(score.toString().matches(".*\\d.*"));
			}
		}
		// The list is expected to scroll so the position two before the count of played matches
		// comes first; 30 played gives 28.
		final int last = played - 2;
		AppRun.idleUntil(() -> list(R.id.calendrier_listview).getFirstVisiblePosition() == last);

		// Gives the last fixture a video link, then waits after a refresh until its item carries
		// that link.
		AppRun.publish("fixtures.txt", matches.get(matches.size() - 1)[0] + "\thttps://youtu.be/Nx2mHsCpSg1");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> "https://youtu.be/Nx2mHsCpSg1".equals(item(list(R.id.calendrier_listview), matches.size() - 1).get("video")));
	}

	@Test
	public void aMatchVideoPlaysInTheYouTubePlayerAndBackReturnsToTheFixtures() throws Exception {
		List<String[]> fixtures = StubServer.rows("fixtures.txt");
		int withVideo = 0;
		while (fixtures.get(withVideo)[1].isEmpty()) withVideo++;
		String url = fixtures.get(withVideo)[1];
		activity = AppRun.start(screen("MHSC_calendrier")).get();
		ListView list = loaded(R.id.calendrier_listview, fixtures.size());

		assertEquals(url, text(row(list, withVideo), R.id.video).toString());
		tap(list, withVideo);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping a fixture with a video opens a menu with a single entry.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		assertEquals("Vidéo", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);

		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayFullScreenVideo.class.getName(), video.getComponent().getClassName());
		// The id extra is the text after the last '/' of the link; a link ending "/abc" gives
		// "abc".
		assertEquals(url.substring(url.lastIndexOf('/') + 1), video.getStringExtra("id"));

		// The player is built separately because a started activity is only recorded, not run.
		PlayFullScreenVideo player = Robolectric.buildActivity(PlayFullScreenVideo.class, video).setup().get();
		player.onBackPressed();
		// Back from the player starts MHSC again, which must return to the fixtures.
		Intent back = shadowOf(player).getNextStartedActivity();
		assertEquals(MHSC.class.getName(), back.getComponent().getClassName());
		activity = AppRun.launch(back).get();
		loaded(R.id.calendrier_listview, fixtures.size());
		assertTrue(content() instanceof MHSC_calendrier);
	}

	/** A player known by one name, whose photo is a png. */
	private static final String RUAN = "ruan\t3\t\tRuan\tDéfenseur\t05/06/1993\tRecife\t1,83 m\t79 kg\tBrésilienne\t2014\t2\t1\t0\t0\t1\t95\tpng";

	@Test
	public void squadShowsEveryPlayerAndIsRefreshed() throws Exception {
		List<String[]> players = StubServer.rows("club_players.txt");
		activity = AppRun.start().get();
		// Group 3 child 2 opens the squad, where child 0 opens the table.
		AppRun.tapDrawerChild(activity, 3, 2);
		ListView list = loaded(R.id.effectif_listview, players.size());
		assertTrue(content() instanceof MHSC_effectif);

		String images = activity.getApplicationInfo().dataDir + "/cache/effectif/images/";
		for (int i = 0; i < players.size(); i++) {
			String[] player = players.get(i);
			View row = row(list, i);
			assertEquals(player[1], text(row, R.id.numero).toString());
			assertEquals(player[2], text(row, R.id.prenom).toString());
			assertEquals(player[3].toUpperCase(), text(row, R.id.nom).toString());
			// The photo name is TextToID of column 0, a dash and the shirt number in column 1,
			// always with .jpg.
			String photo = images + new MHSC_fonctions().TextToID(player[0]) + "-" + player[1] + ".jpg";
			assertEquals(new File(photo).getAbsolutePath(), item(list, i).get("photo"));
			assertTrue(new File(photo).exists());
		}

		// Both published rows are expected as two new rows, after the old ones in published order.
		AppRun.publish("club_players.txt", "arnaud-vidal\t30\tArnaud\tVidal\tGardien\t02/02/1996\tMontpellier\t1,85 m\t80 kg\tFrançaise\t2014\t0\t0\t0\t0\t0\t0");
		AppRun.publish("club_players.txt", RUAN);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> rows(list(R.id.effectif_listview)) == players.size() + 2);
		assertEquals("VIDAL", item(list(R.id.effectif_listview), players.size()).get("nom"));
		// Known by one name, his photo a png
		HashMap<?, ?> ruan = item(list(R.id.effectif_listview), players.size() + 1);
		assertEquals("", ruan.get("prenom"));
		assertEquals("RUAN", ruan.get("nom"));
		// The photo path ends in .jpg even for the player whose row marks a png photo.
		assertEquals(new File(images + new MHSC_fonctions().TextToID("ruan") + "-3.jpg").getAbsolutePath(), ruan.get("photo"));
	}

	@Test
	public void playerPageShowsTheCachedPhotoSharesResizesGoesBackAndIsKept() throws Exception {
		String[] player = StubServer.rows("club_players.txt").get(0);
		AppRun.publish("club_players.txt", RUAN);
		// The controller is kept so the test can pause, stop, start and resume the activity.
		ActivityController<MHSC> app = AppRun.start(screen("MHSC_effectif"));
		activity = app.get();
		ListView list = loaded(R.id.effectif_listview, 10);
		// The cache name of the first player's page and photo.
		String id = new MHSC_fonctions().TextToID(player[0]) + "-" + player[1];
		String cache = activity.getApplicationInfo().dataDir + "/cache/effectif/biographie/";
		// An empty file kept for the player is read from the site again
		new File(cache).mkdirs();
		new File(cache + id + ".txt").createNewFile();
		// The user leaves the app while the page loads, the load ends, the user comes back
		CountDownLatch held = new CountDownLatch(1);
		// A task on the serial AsyncTask executor holds back the page's own tasks until the latch
		// opens, so the activity can be stopped while they wait; the 60-second timeout bounds the
		// block.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		tap(list, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The activity is paused and stopped before the page's tasks are released.
		app.pause().stop();
		held.countDown();
		// Waits for the page's two tasks in turn, so their results arrive while the activity is
		// stopped.
		AppRun.awaitTask(content(), "LaunchTask");
		AppRun.awaitTask(content(), "ReadBioTask");
		shadowOf(Looper.getMainLooper()).idle();
		// Coming back must still show the page filled in.
		app.start().resume();
		AppRun.idleUntil(() -> shown(R.id.web_presentation).length() > 0);
		checkPlayerPage(player, cache + "images/" + id + ".jpg");
		assertTrue(new File(cache + id + ".txt").exists());

		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Built from the first name, the upper-cased last name and the id in column 0.
		assertEquals("Découvrez la biographie et la fiche technique de " + player[2] + " " + player[3].toUpperCase() + " sur www.mhscfoot.com/joueur/" + player[0]
				+ " via @MontpellierHSC pour Android.", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.action_police);
		// One tap on the font action stores 4; the biography text is then 20 scaled pixels,
		// checked within 0.01.
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("font_size", 3));
		assertEquals(20 * activity.getResources().getDisplayMetrics().scaledDensity, ((TextView) activity.findViewById(R.id.biographie)).getTextSize(), 0.01);

		activity.onBackPressed();
		AppRun.idleUntil(() -> content() instanceof MHSC_effectif && rows(list(R.id.effectif_listview)) >= 10);
		// The page of a player whose photo is a png
		String[] ruan = RUAN.split("\t");
		// The published row is the last one in the stub file, hence its index is the size minus
		// one.
		tap(list(R.id.effectif_listview), StubServer.rows("club_players.txt").size() - 1);
		AppRun.idleUntil(() -> shown(R.id.web_presentation).length() > 0);
		checkPlayerPage(ruan, cache + "images/" + new MHSC_fonctions().TextToID(ruan[0]) + "-" + ruan[1] + ".jpg");
		activity.onBackPressed();
		AppRun.idleUntil(() -> content() instanceof MHSC_effectif && rows(list(R.id.effectif_listview)) >= 10);
		// With the server down, the first player's page must come from the cache written before.
		StubServer.stop();
		tap(list(R.id.effectif_listview), 0);
		AppRun.idleUntil(() -> shown(R.id.web_presentation).length() > 0);
		checkPlayerPage(player, cache + "images/" + id + ".jpg");
	}

	private void checkPlayerPage(String[] player, String photo) {
		assertEquals(player[1], shown(R.id.numero_joueur).toString());
		assertEquals(player[2], shown(R.id.prenom_joueur).toString());
		assertEquals(player[3].toUpperCase(), shown(R.id.nom_joueur).toString());
		// Whitespace is collapsed so line breaks in the text don't break the match; column 4 is
		// the position and column 9 the nationality.
		String presentation = shown(R.id.web_presentation).toString().replaceAll("\\s+", " ");
		assertTrue(presentation, presentation.contains("Poste : " + player[4]) && presentation.contains("Nationalité : " + player[9]));
		String stats = shown(R.id.biographie).toString().replaceAll("\\s+", " ");
		// Column 11 holds matches played and column 13 goals.
		assertTrue(stats, stats.contains("Matchs joués : " + player[11]) && stats.contains("Buts : " + player[13]));
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_joueur)).getDrawable();
		// The photo is checked by the path its bitmap was decoded from: the page's cached image.
		assertEquals(new File(photo).getAbsolutePath(), shadowOf(picture.getBitmap()).getCreatedFromPath());
	}

	/** A text of the screen in R.id.Content. */
	private CharSequence shown(int id) {
		return text(activity.findViewById(R.id.Content), id);
	}

	@Test
	public void withoutTheServerEachScreenShowsTheNoConnectionPanelAndRetries() throws Exception {
		// Starting then stopping leaves the server down for the first launches.
		StubServer.start();
		StubServer.stop();
		int[] lists = { R.id.classement_listview, R.id.calendrier_listview, R.id.effectif_listview };
		String[] screens = { "MHSC_classement", "MHSC_calendrier", "MHSC_effectif" };
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(manager);
		// The connected network is kept so it can be put back after each offline launch.
		NetworkInfo connected = manager.getActiveNetworkInfo();
		for (int i = 0; i < screens.length; i++) {
			// These screens show their panel only when the phone has no network
			network.setActiveNetworkInfo(null);
			activity = AppRun.launch(screen(screens[i])).get();
			AppRun.idleUntil(() -> activity.findViewById(R.id.No_Connexion).getVisibility() == View.VISIBLE);
			// With network and server back, a tap on the panel retries the load.
			network.setActiveNetworkInfo(connected);
			StubServer.start();
			activity.findViewById(R.id.No_Connexion).performClick();
			loaded(lists[i], 10);
			assertEquals(View.VISIBLE, activity.findViewById(lists[i]).getVisibility());
			// Stopped again before the next screen, so every screen starts without the server.
			StubServer.stop();
		}

		// The player page, not kept yet: its panel shows whatever the network says
		tap(list(R.id.effectif_listview), 0);
		AppRun.idleUntil(() -> activity.findViewById(R.id.No_Connexion).getVisibility() == View.VISIBLE);
		StubServer.start();
		activity.findViewById(R.id.No_Connexion).performClick();
		AppRun.idleUntil(() -> shown(R.id.web_presentation).length() > 0);
		// After the retry the page's scroll view is visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Scroll_News).getVisibility());
	}
}
