package ixvaria.MHSC.app;

import static ixvaria.MHSC.app.AppRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		return albums(20);
	}

	private static String item(ListView list, int row, String key) {
		return AppRun.item(list, row, key);
	}

	private static MHSC_galerie_photo viewer(Intent intent, final String counter) throws Exception {
		final MHSC_galerie_photo viewer = Robolectric.buildActivity(MHSC_galerie_photo.class, intent).setup().get();
		AppRun.idleUntil(() -> counter.equals(((TextView) viewer.findViewById(R.id.number)).getText().toString())
				&& viewer.findViewById(R.id.save).getVisibility() == View.VISIBLE);
		return viewer;
	}

	@Test
	public void albumListIsShownRefreshedKeptAndRetried() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		StubServer.start();
		StubServer.stop();
		activity = AppRun.launch(new Intent(Intent.ACTION_MAIN).putExtra("class", "MHSC_albums")).get();
		AppRun.idleUntil(() -> activity.findViewById(R.id.No_Connexion).getVisibility() == View.VISIBLE);
		StubServer.start();
		activity.findViewById(R.id.No_Connexion).performClick();
		ListView list = albums(20);
		assertEquals(20, rows(list));
		for (int i = 0; i < 20; i++) assertEquals(data.get(data.size() - 1 - i)[2], item(list, i, "titre"));
		String[] newest = data.get(data.size() - 1);
		assertEquals(newest[3] + " photos", item(list, 0, "photos"));
		assertEquals(java.time.LocalDate.now().minusDays(Integer.parseInt(newest[1])).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), item(list, 0, "date").trim());
		assertTrue(new File(item(list, 0, "img")).length() > 0);

		AppRun.publish("club_albums.txt", "mhsc-nouvel-album\t0\tLe nouvel album\t4");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> "Il y a 1 nouvel albums".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Le nouvel album", item(albums(20), 0, "titre"));

		StubServer.stop();
		activity = AppRun.launch(new Intent(Intent.ACTION_MAIN).putExtra("class", "MHSC_albums")).get();
		list = albums(20);
		assertEquals("Le nouvel album", item(list, 0, "titre"));
		assertEquals(data.get(data.size() - 1)[2], item(list, 1, "titre"));
	}

	@Test
	public void scrollingToTheEndLoadsTheLastAlbums() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		final ListView list = startAlbums();
		int total = list.getAdapter().getCount();
		shadowOf(list).getOnScrollListener().onScroll(list, total - 3, 3, total);
		AppRun.idleUntil(() -> rows(list) == 25 && AppRun.shows(activity, "Tous les albums sont affichés."));
		assertEquals(data.get(4)[2], item(list, 20, "titre"));
		assertEquals(data.get(0)[2], item(list, 24, "titre"));
	}

	@Test
	public void viewerSwipesSavesSetsTheWallpaperAndOpensAgainFromTheCache() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		String count = data.get(data.size() - 1)[3];
		ListView list = startAlbums();
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		Intent album = shadowOf(activity).getNextStartedActivity();
		MHSC_galerie_photo viewer = viewer(album, "1/" + count);

		viewer.findViewById(R.id.save).performClick();
		assertEquals("Photo sauvegardée.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "MHSC/" + album.getStringExtra("id") + "-1.jpg").length() > 0);

		((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(1);
		AppRun.idleUntil(() -> "2/".concat(count).equals(((TextView) viewer.findViewById(R.id.number)).getText().toString())
				&& viewer.findViewById(R.id.wallpaper).getVisibility() == View.VISIBLE);
		viewer.findViewById(R.id.wallpaper).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idleUntil(() -> "Fond d'écran modifié.".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		Intent single = new Intent(viewer, MHSC_galerie_photo.class).putExtra("id", "http://www.mhscfoot.com/sites/default/files/p.jpg")
				.putExtra("single_photo", true).putExtra("id_news", "12");
		viewer(single, "1/1");

		StubServer.stop();
		viewer(album, "1/" + count);
	}

	@Test
	public void backFromAViewerOpenedByANotificationShowsTheAlbums() throws Exception {
		List<String[]> data = StubServer.rows("club_albums.txt");
		String[] newest = data.get(data.size() - 1);
		activity = AppRun.start().get();
		Intent notification = new Intent(activity, MHSC_galerie_photo.class).putExtra("notif", "true")
				.putExtra("id", new MHSC_fonctions().TextToID(newest[0])).putExtra("link", "/galeries-photos/" + newest[0])
				.putExtra("nbr", Integer.parseInt(newest[3])).putExtra("single_photo", false);
		MHSC_galerie_photo viewer = viewer(notification, "1/" + newest[3]);
		viewer.onBackPressed();
		Intent back = shadowOf(viewer).getNextStartedActivity();
		assertEquals(MHSC.class.getName(), back.getComponent().getClassName());
		activity = AppRun.launch(back).get();
		albums(20);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.Content) instanceof MHSC_albums_photos);
	}
}
