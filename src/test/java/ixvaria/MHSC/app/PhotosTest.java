/*
 * Checks the album list and the photo viewer: loading, retrying after no connection, refresh
 * toasts, the offline cache, paging on scroll, saving, setting the wallpaper, a broken download
 * and back from a notification. Album rows come from the StubServer club_albums data, newest last,
 * with columns for the slug, an age in days, the title and a photo count. Viewers are separate
 * activities built from the intent the list starts. viewer() returns one only once its counter and
 * save button show the photo is ready.
 */
package ixvaria.MHSC.app;

import static ixvaria.MHSC.app.AppRun.item;
import static ixvaria.MHSC.app.AppRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	private MHSC activity;

	@After
	public void reset() throws Exception {
		AppRun.reset();
	}

	private ListView albums(int rows) throws Exception {
		return AppRun.loaded(activity, R.id.albums_listview, rows);
	}

	private ListView startAlbums() throws Exception {
		activity = AppRun.start().get();
		AppRun.tapDrawerRow(activity, 1);
		// Row 1 is the Photos entry; its list shows 20 albums.
		return albums(20);
	}

	private android.support.v4.app.Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.Content);
	}

	private static MHSC_galerie_photo viewer(Intent intent, final String counter) throws Exception {
		final MHSC_galerie_photo viewer = Robolectric.buildActivity(MHSC_galerie_photo.class, intent).setup().get();
		// Waits for a counter such as 1/4 and for the save button, which stays hidden when a photo
		// fails.
		AppRun.idleUntil(() -> counter.equals(((TextView) viewer.findViewById(R.id.number)).getText().toString())
				&& viewer.findViewById(R.id.save).getVisibility() == View.VISIBLE);
		return viewer;
	}

	@Test
	public void albumListIsShownRefreshedKeptAndRetried() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		StubServer.start();
		StubServer.stop();
		// The class extra makes the main activity open the albums screen directly.
		activity = AppRun.launch(new Intent(Intent.ACTION_MAIN).putExtra("class", "MHSC_albums")).get();
		AppRun.idleUntil(() -> activity.findViewById(R.id.No_Connexion).getVisibility() == View.VISIBLE);
		StubServer.start();
		activity.findViewById(R.id.No_Connexion).performClick();
		ListView list = albums(20);
		assertEquals(20, rows(list));
		// Row i shows data[size - 1 - i], newest first.
		for (int i = 0; i < 20; i++) assertEquals(data.get(data.size() - 1 - i)[2], item(list, i, "titre"));
		String[] newest = data.get(data.size() - 1);
		assertEquals(newest[3] + " photos", item(list, 0, "photos"));
		// Column 1 is an age in days, so 0 gives today's date written as dd/MM/yyyy.
		assertEquals(java.time.LocalDate.now().minusDays(Integer.parseInt(newest[1])).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), item(list, 0, "date").trim());
		// The img value is a path to the cover file, which must not be empty.
		assertTrue(new File(item(list, 0, "img")).length() > 0);

		AppRun.publish("club_albums.txt", "mhsc-nouvel-album\t0\tLe nouvel album\t4");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> "Il y a 1 nouvel albums".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Le nouvel album", item(albums(20), 0, "titre"));

		StubServer.stop();
		// Offline again, the new start must show the refreshed list from the cache, with the
		// published album on top.
		ActivityController<MHSC> screen = AppRun.launch(new Intent(Intent.ACTION_MAIN).putExtra("class", "MHSC_albums"));
		activity = screen.get();
		list = albums(20);
		assertEquals("Le nouvel album", item(list, 0, "titre"));
		assertEquals(data.get(data.size() - 1)[2], item(list, 1, "titre"));

		// An album opened while a refresh runs: back on the list, the refreshed albums are shown.
		StubServer.start();
		AppRun.publish("club_albums.txt", "mhsc-album-de-plus\t0\tUn album de plus\t3");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// The second album row, one past the headers.
		int row = list.getHeaderViewsCount() + 1;
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		// The refresh started before the tap finishes in the background, then its UI work runs
		// before the screen comes back.
		AppRun.awaitTask(content(), "RefreshTask");
		shadowOf(Looper.getMainLooper()).idle();
		screen.pause().stop().restart().start().resume();
		assertEquals("Un album de plus", item(albums(20), 0, "titre"));
		// The pull-to-refresh state must be cleared as well.
		assertFalse(((PullToRefreshListView) activity.findViewById(R.id.albums_listview)).isRefreshing());
	}

	@Test
	public void scrollingToTheEndLoadsTheLastAlbums() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		final ListView list = startAlbums();
		int total = list.getAdapter().getCount();
		shadowOf(list).getOnScrollListener().onScroll(list, total - 3, 3, total);
		// The page is read in the background; the list shown changes only on the UI thread.
		AppRun.awaitTask(content(), "GetMoreAlbumsTask");
		AppRun.layOut(list);
		// 20 plus the 5 left gives all 25 albums, so the end message shows.
		AppRun.idleUntil(() -> rows(list) == 25 && AppRun.shows(activity, "Tous les albums sont affichés."));
		// Row i is data[24 - i], so row 20 is data[4] and row 24 is data[0].
		assertEquals(data.get(4)[2], item(list, 20, "titre"));
		assertEquals(data.get(0)[2], item(list, 24, "titre"));

		// All shown: a refresh puts the footer back, on the UI thread, and reloads the first page.
		int footers = list.getFooterViewsCount();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.awaitTask(content(), "RefreshTask");
		// Right after the background task the footer count is unchanged; it goes up by one only
		// once the UI thread has run.
		assertEquals(footers, list.getFooterViewsCount());
		AppRun.idleUntil(() -> "Il n'y a pas de nouveaux albums".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, rows(list));
		assertEquals(footers + 1, list.getFooterViewsCount());
	}

	@Test
	public void viewerSwipesSavesSetsTheWallpaperAndOpensAgainFromTheCache() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		// Column 3 of the newest album is its photo count, the number after the slash in the
		// counter.
		String count = data.get(data.size() - 1)[3];
		ListView list = startAlbums();
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		Intent album = shadowOf(activity).getNextStartedActivity();
		MHSC_galerie_photo viewer = viewer(album, "1/" + count);

		viewer.findViewById(R.id.save).performClick();
		assertEquals("Photo sauvegardée.", ShadowToast.getTextOfLatestToast());
		// The first photo is written under MHSC on external storage, named after the album id with
		// -1.jpg.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "MHSC/" + album.getStringExtra("id") + "-1.jpg").length() > 0);

		((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(1);
		// Swiping to the second photo must move the counter and show the wallpaper button.
		AppRun.idleUntil(() -> "2/".concat(count).equals(((TextView) viewer.findViewById(R.id.number)).getText().toString())
				&& viewer.findViewById(R.id.wallpaper).getVisibility() == View.VISIBLE);
		viewer.findViewById(R.id.wallpaper).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idleUntil(() -> "Fond d'écran modifié.".equals(ShadowToast.getTextOfLatestToast()));
		// Confirming the dialog must leave a system bitmap in the WallpaperManager shadow.
		assertNotNull(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		Intent single = new Intent(viewer, MHSC_galerie_photo.class).putExtra("id", "http://www.mhscfoot.com/sites/default/files/p.jpg")
				.putExtra("single_photo", true).putExtra("id_news", "12");
		// A photo opened alone from a news item counts as one of one.
		viewer(single, "1/1");

		// A photo whose download breaks off: the warning is shown, with no buttons and no part file kept.
		try (java.net.ServerSocket cut = new java.net.ServerSocket(0)) {
			new Thread(() -> {
				try (java.net.Socket s = cut.accept()) {
					java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					while (!request.readLine().isEmpty()) continue;
					// Announces a chunk of hex 400, 1024 bytes, but sends three and closes, so the
					// download ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nabc".getBytes());
				} catch (java.io.IOException e) {
					// nobody asked
				}
			}).start();
			MHSC_galerie_photo broken = Robolectric.buildActivity(MHSC_galerie_photo.class, new Intent(single).putExtra("id", "http://127.0.0.1:" + cut.getLocalPort() + "/p.jpg").putExtra("id_news", "13")).setup().get();
			ImageView photo = (ImageView) ((ViewPager) broken.findViewById(R.id.view_pager)).getChildAt(0);
			// Waits until the placeholder has been replaced or cleared before checking the
			// outcome.
			AppRun.idleUntil(() -> photo.getDrawable() == null || shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
			assertNotNull(photo.getDrawable());
			assertEquals(R.drawable.warning, shadowOf(photo.getDrawable()).getCreatedFromResId());
			assertTrue(broken.findViewById(R.id.save).getVisibility() != View.VISIBLE);
			// No partial file for news 13 may stay in the gallery cache.
			assertFalse(new File(broken.getApplicationInfo().dataDir, "cache/galerie/13-01.jpg").exists());
		}

		StubServer.stop();
		// With the server stopped, the album can only open from photos cached by the first
		// viewing.
		viewer(album, "1/" + count);
	}

	@Test
	public void backFromAViewerOpenedByANotificationShowsTheAlbums() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		String[] newest = data.get(data.size() - 1);
		activity = AppRun.start().get();
		// The intent a notification would carry: the notif flag, the id from TextToID of the slug,
		// the link and the photo count.
		Intent notification = new Intent(activity, MHSC_galerie_photo.class).putExtra("notif", "true")
				.putExtra("id", new MHSC_fonctions().TextToID(newest[0])).putExtra("link", "/galeries-photos/" + newest[0])
				.putExtra("nbr", Integer.parseInt(newest[3])).putExtra("single_photo", false);
		MHSC_galerie_photo viewer = viewer(notification, "1/" + newest[3]);
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
		// Back from a viewer opened this way finishes it and starts the main activity, which must
		// open on the albums.
		Intent back = shadowOf(viewer).getNextStartedActivity();
		assertEquals(MHSC.class.getName(), back.getComponent().getClassName());
		activity = AppRun.launch(back).get();
		albums(20);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.Content) instanceof MHSC_albums_photos);
	}
}
