/*
 * Robolectric tests of the video screens: the main video list, the playlists and a playlist's
 * videos, with paging, refresh, the offline cache and the Dailymotion and YouTube players. Each
 * test starts the main activity with a class extra naming the screen. It then waits through AppRun
 * for a list to hold its first rows and compares them with rows read from the StubServer fixtures.
 * Paging is triggered by calling the list's scroll listener directly, and AppRun.publish adds
 * fixture rows so that a refresh has something new. AppRun.reset runs after each test.
 */
package ixvaria.MHSC.app;

import static ixvaria.MHSC.app.AppRun.item;
import static ixvaria.MHSC.app.AppRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;


import ixvaria.MHSC.app.dailymotion.DMWebVideoView;
import ixvaria.MHSC.app.youtube.PlayFullScreenVideo;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {

	/**
	 * Replaced whenever a test launches the app again, for example to read the cache or to open
	 * the fixtures.
	 */
	private MHSC activity;

	@After
	public void reset() throws Exception {
		AppRun.reset();
	}

	private static Intent tv() {
		// The class extra picks the screen the main activity shows.
		return new Intent(Intent.ACTION_MAIN).putExtra("class", "MHSC_tv");
	}

	private ListView loaded(int id, int rows) throws Exception {
		return AppRun.loaded(activity, id, rows);
	}

	private static void tap(ListView list, int row) {
		// Rows count from the first data row, so headers are skipped: with one header, row 0 is
		// position 1.
		int position = list.getHeaderViewsCount() + row;
		// A freshly built row view is passed, as a real tap would hand the clicked view to the
		// handler.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private static void scrollToEnd(ListView list) {
		int total = list.getAdapter().getCount();
		// Reports the last three items as visible, so first plus visible equals the total, the
		// bottom of the list. The total is the count of the list's adapter, headers and footers
		// included; for example, a total of 17 gives a first of 14.
		shadowOf(list).getOnScrollListener().onScroll(list, total - 3, 3, total);
	}

	private Fragment content() {
		// The fragment now in the content area, which is the screen being shown.
		return activity.getSupportFragmentManager().findFragmentById(R.id.Content);
	}

	@Test
	public void videosListFromNoConnectionThenRefreshAndCache() throws Exception {
		List<String[]> videos = StubServer.rows("video_videos.txt");
		// Started and then stopped, so the first load finds no server and shows the no-connection
		// view.
		StubServer.start();
		StubServer.stop();
		activity = AppRun.launch(tv()).get();
		AppRun.idleUntil(() -> activity.findViewById(R.id.No_Connexion).getVisibility() == View.VISIBLE);
		StubServer.start();
		// With the server back, tapping that view retries the load.
		activity.findViewById(R.id.No_Connexion).performClick();
		ListView list = loaded(R.id.ogcnicetv_listview_playlists_videos, 15);

		assertEquals(15, rows(list));
		// Fixture row 1 is expected first and row 0 second, so the list is not shown in fixture
		// order.
		String[] newest = videos.get(1);
		assertEquals(newest[1], item(list, 0, "titre"));
		assertEquals(newest[6] + " vues", item(list, 0, "views"));
		assertEquals("5:12", item(list, 0, "duration"));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday's date is shown as day, month name and year; Calendar months start at 0, and
		// ReplaceMonth gets that number as text.
		assertEquals(day.get(Calendar.DAY_OF_MONTH) + " " + new MHSC_fonctions().ReplaceMonth(String.valueOf(day.get(Calendar.MONTH))) + " " + day.get(Calendar.YEAR), item(list, 0, "date"));
		// The thumbnail path points at a downloaded, non-empty file.
		assertTrue(new File(item(list, 0, "img")).length() > 0);
		assertEquals(videos.get(0)[1], item(list, 1, "titre"));

		// Adds one video to the fixture, so the refresh reports exactly one new one.
		AppRun.publish("video_videos.txt", "x2mh0z1\tLe nouveau maillot\tPrésentation.\t0\t00:01\t61\t10\t4.0\t");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> "Il y a 1 nouvelle vidéo".equals(ShadowToast.getTextOfLatestToast()));

		StubServer.stop();
		// On an offline relaunch the list comes from the cache, which the refresh rewrote with the
		// new video first.
		activity = AppRun.launch(tv()).get();
		ListView cached = loaded(R.id.ogcnicetv_listview_playlists_videos, 15);
		assertEquals("Le nouveau maillot", item(cached, 0, "titre"));
		assertEquals(newest[1], item(cached, 1, "titre"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilAllAreShown() throws Exception {
		List<String[]> videos = StubServer.rows("video_videos.txt");
		activity = AppRun.start(tv()).get();
		final ListView list = loaded(R.id.ogcnicetv_listview_playlists_videos, 15);
		scrollToEnd(list);
		// The page is read in the background; the list shown changes only on the UI thread.
		AppRun.awaitTask(content(), "GetMoreVideosTask");
		// Lays the list out so it shows the rows the task added.
		AppRun.layOut(list);
		// 24 rows with the fixture's last video at row 23 means the next page held every remaining
		// video, hence the all-shown notice.
		AppRun.idleUntil(() -> rows(list) == 24 && AppRun.shows(activity, "Toutes les vidéos sont affichées."));
		assertEquals(videos.get(videos.size() - 1)[1], item(list, 23, "titre"));

		// All shown: a refresh puts the footer back and reloads the first page.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> "Il n'y a pas de nouvelles vidéos".equals(ShadowToast.getTextOfLatestToast()));
		// The list is looked up again and holds only the 15 rows of the first page.
		assertEquals(15, rows(AppRun.list(activity, R.id.ogcnicetv_listview_playlists_videos)));

		// A video opened while the next page loads: the list's next layout finds it in step with its rows.
		scrollToEnd(list);
		// There is no assert after this tap: the test passes if the layout below throws nothing.
		tap(list, 0);
		AppRun.awaitTask(content(), "GetMoreVideosTask");
		shadowOf(Looper.getMainLooper()).idle();
		AppRun.layOut(list);
	}

	private static void publishPlaylists() throws Exception {
		// Adds "Playlist 10" to "Playlist 21", enough for a second page.
		for (int i = 10; i < 22; i++) AppRun.publish("video_playlists.txt", "x3mhs" + i + "\tPlaylist " + i + "\t10");
	}

	private ListView playlists() {
		// The pull-to-refresh view wraps the ListView, and getRefreshableView returns that inner
		// list.
		return ((PullToRefreshListView) activity.findViewById(R.id.ogcnicetv_listview_playlists)).getRefreshableView();
	}

	@Test
	public void playlistsFromTheMenuNextPageAndRefresh() throws Exception {
		activity = AppRun.start(tv()).get();
		// Waits for the video list before switching to the playlists.
		loaded(R.id.ogcnicetv_listview_playlists_videos, 15);
		publishPlaylists();
		shadowOf(activity).clickMenuItem(R.id.action_playlists);
		final ListView list = loaded(R.id.ogcnicetv_listview_playlists, 15);

		assertEquals(15, rows(list));
		assertEquals("Résumés de match", item(list, 0, "titre"));
		// The count is worded by number: 17 gives "17 vidéos", and 1 gives "1 vidéo" below.
		assertEquals("17 vidéos", item(list, 0, "nbr"));
		assertEquals("Créée il y a 6 mois", item(list, 1, "date"));
		assertEquals("1 vidéo", item(list, 3, "nbr"));
		assertTrue(new File(item(list, 0, "img")).length() > 0);
		scrollToEnd(list);
		AppRun.awaitTask(content(), "GetMorePlaylistsTask");
		AppRun.layOut(list);
		AppRun.idleUntil(() -> rows(list) == 16);
		// The last playlist published ends the second page, at row 15.
		assertEquals("Playlist 21", item(list, 15, "titre"));

		// The new video's last column names playlist x3mhsc4, shown at row 3. After the refresh
		// its count goes from "1 vidéo" to "2 vidéos", and the list is back to 15 rows.
		AppRun.publish("video_videos.txt", "x2mh0z2\tDans les coulisses\tAvant le match.\t0\t00:02\t90\t5\t4.0\tx3mhsc4");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> rows(playlists()) == 15 && "2 vidéos".equals(item(playlists(), 3, "nbr")));

		// Back leaves the playlists for the main video list.
		activity.onBackPressed();
		loaded(R.id.ogcnicetv_listview_playlists_videos, 15);
		assertTrue(content() instanceof MHSC_tv);
	}

	@Test
	public void playlistVideosWithPagingPlayAndBack() throws Exception {
		activity = AppRun.start(tv()).get();
		loaded(R.id.ogcnicetv_listview_playlists_videos, 15);
		publishPlaylists();
		shadowOf(activity).clickMenuItem(R.id.action_playlists);
		tap(loaded(R.id.ogcnicetv_listview_playlists, 15), 0);
		// Tapping a playlist swaps the content for that playlist's videos.
		AppRun.idleUntil(() -> content() instanceof MHSC_tv_playlists_videos);
		final ListView list = loaded(R.id.ogcnicetv_listview_playlists_videos, 15);
		assertEquals("Résumé MHSC 2-1 OM", item(list, 0, "titre"));
		scrollToEnd(list);
		AppRun.awaitTask(content(), "GetMoreVideosTask");
		AppRun.layOut(list);
		// 17 rows, the count the first playlist showed, once the next page is in.
		AppRun.idleUntil(() -> rows(list) == 17 && AppRun.shows(activity, "Toutes les vidéos sont affichées."));

		tap(list, 16);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(MHSC_play_video.class.getName(), play.getComponent().getClassName());
		// The player gets the id of the tapped row.
		assertEquals(item(list, 16, "id"), play.getStringExtra("id"));

		// Back to the playlists, shown from those kept, and their next page
		activity.onBackPressed();
		AppRun.idleUntil(() -> content() instanceof MHSC_tv_playlists);
		final ListView kept = loaded(R.id.ogcnicetv_listview_playlists, 15);
		scrollToEnd(kept);
		// The next page loads here without waiting on a named task.
		AppRun.idleUntil(() -> rows(kept) == 16);
		// A playlist of one page gets no loading footer from a refresh.
		tap(kept, 3);
		AppRun.idleUntil(() -> content() instanceof MHSC_tv_playlists_videos);
		// Row 3 holds one video, so the list is loaded at 1 row.
		final ListView one = loaded(R.id.ogcnicetv_listview_playlists_videos, 1);
		int footers = one.getFooterViewsCount();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> !((PullToRefreshListView) activity.findViewById(R.id.ogcnicetv_listview_playlists_videos)).isRefreshing());
		// The footer count from before the refresh must be unchanged after it.
		assertEquals(footers, one.getFooterViewsCount());
		activity.onBackPressed();
		AppRun.idleUntil(() -> content() instanceof MHSC_tv_playlists);
		// Two backs go through the playlists to the main video list.
		activity.onBackPressed();
		AppRun.idleUntil(() -> content() instanceof MHSC_tv);
	}

	@Test
	public void playersLoadTheVideoOrSayWhyNot() throws Exception {
		activity = AppRun.start(tv()).get();
		ListView list = loaded(R.id.ogcnicetv_listview_playlists_videos, 15);
		tap(list, 2);
		Intent play = shadowOf(activity).getNextStartedActivity();
		MHSC_play_video player = Robolectric.buildActivity(MHSC_play_video.class, play).setup().get();
		DMWebVideoView view = (DMWebVideoView) player.findViewById(R.id.dailymotion_player);
		// The Dailymotion embed URL carries the tapped id and asks for the HTML player, no full
		// screen and autoplay.
		assertEquals("http://www.dailymotion.com/embed/video/" + item(list, 2, "id") + "?html=1&fullscreen=0&autoPlay=1", shadowOf(view).getLastLoadedUrl());
		player.onBackPressed();
		assertTrue(player.isFinishing());

		Intent withoutId = new Intent(play).putExtra("notif", "true");
		withoutId.removeExtra("id");
		// create alone is enough, since the checks run while the activity is created and it
		// finishes with a toast.
		Activity noId = Robolectric.buildActivity(MHSC_play_video.class, withoutId).create().get();
		assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast());
		assertTrue(noId.isFinishing());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the player must refuse with its offline toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = Robolectric.buildActivity(MHSC_play_video.class, play).create().get();
		assertEquals("Aucune connexion internet", ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());

		// YouTube: the fixtures' videos, played in full screen; back returns to the fixtures
		activity = AppRun.start(new Intent(Intent.ACTION_MAIN).putExtra("class", "MHSC_calendrier")).get();
		final ListView fixtures = loaded(R.id.calendrier_listview, 2);
		int row = 0;
		while ("null".equals(item(fixtures, row, "video"))) row++;
		String video = item(fixtures, row, "video");
		((MHSC_calendrier) content()).GoToVideo(fixtures.getHeaderViewsCount() + row);
		Intent youtube = shadowOf(activity).getNextStartedActivity();
		PlayFullScreenVideo fullscreen = Robolectric.buildActivity(PlayFullScreenVideo.class, youtube).setup().get();
		// The player view must show the video id, which is the part of the link after the last
		// slash.
		assertTrue(AppRun.shows(fullscreen.findViewById(R.id.player), video.substring(video.lastIndexOf('/') + 1)));
		fullscreen.onBackPressed();
		assertTrue(fullscreen.isFinishing());
		// Back also starts the main activity on the fixtures screen.
		Intent back = shadowOf(fullscreen).getNextStartedActivity();
		assertEquals(MHSC.class.getName(), back.getComponent().getClassName());
		assertEquals("MHSC_calendrier", back.getStringExtra("class"));
	}
}
