/*
 * Checks the news and flash-info screens against the StubServer data: the lead article and its
 * list, the cache used when the server is gone, refresh toasts, paging on scroll, the article
 * reader and the no-connection panel. Expected titles come from the data files, whose last rows
 * are the newest, so the screens read them backwards. The activity and its controller are kept in
 * fields, so that helpers and lifecycle calls reach the current instance. AppRun.reset runs after
 * every test.
 */
package ixvaria.MHSC.app;

import static ixvaria.MHSC.app.AppRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private MHSC activity;
	/**
	 * Kept so a test can take the activity through pause, stop and restart.
	 */
	private ActivityController<MHSC> app;

	@After
	public void reset() throws Exception {
		AppRun.reset();
	}

	private ListView startNews() throws Exception {
		app = AppRun.start();
		activity = app.get();
		// The news list holds nine rows below the lead article.
		return loaded(R.id.news_listview, 9);
	}

	private ListView loaded(int id, int rows) throws Exception {
		return AppRun.loaded(activity, id, rows);
	}

	private static String title(ListView list, int row) {
		return AppRun.item(list, row, "titre");
	}

	private TextView content(int id) {
		return (TextView) activity.findViewById(R.id.Content).findViewById(id);
	}

	@Test
	public void newsScreenShowsTheLeadAndNineArticles() throws Exception {
		// The page lists more articles than the screen keeps (ten)
		System.setProperty("stubs.articles", "11");
		List<String[]> articles = StubServer.rows("club_articles.txt");
		activity = AppRun.start().get();
		ListView list = loaded(R.id.news_listview, 9);

		// Row i holds articles[size - 2 - i]: with 11 articles, row 0 is index 9 and row 8 is
		// index 1, so index 0 is not shown.
		assertEquals(articles.get(articles.size() - 1)[4], content(R.id.titre).getText().toString());
		assertEquals(9, rows(list));
		for (int i = 0; i < 9; i++) assertEquals(articles.get(articles.size() - 2 - i)[4], title(list, i));
	}

	@Test
	public void listIsKeptAndShownFromTheCacheAtTheNextStart() throws Exception {
		List<String[]> articles = StubServer.rows("club_articles.txt");
		startNews();
		// With the server stopped, the next start can only fill the list from the cache the first
		// start wrote.
		StubServer.stop();
		activity = AppRun.launch(new Intent(Intent.ACTION_MAIN)).get();
		ListView list = loaded(R.id.news_listview, 9);
		// Column 5 is the description shown under the lead title.
		assertEquals(articles.get(articles.size() - 1)[5], content(R.id.description).getText().toString());
		assertEquals(articles.get(articles.size() - 2)[4], title(list, 0));
	}

	@Test
	public void refreshTellsHowManyArticlesAreNew() throws Exception {
		startNews();
		// One new tab-separated row must give the singular toast and become the lead.
		AppRun.publish("club_articles.txt", "nouvel-entraineur\t0\t09:00\tClub\tUn nouvel entraîneur\tIl arrive.\t\tBienvenue.");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> "Il y a 1 nouvel article".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Un nouvel entraîneur", content(R.id.titre).getText().toString());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		// One article more than four full pages: the last page holds only one
		AppRun.publish("club_articles.txt", "nouvel-entraineur\t0\t09:00\tClub\tUn nouvel entraîneur\tIl arrive.\t\tBienvenue.");
		List<String[]> articles = StubServer.rows("club_articles.txt");
		final ListView list = startNews();
		int total = list.getAdapter().getCount();
		// Reports the last three of the total rows as visible, as a scroll to the end would.
		shadowOf(list).getOnScrollListener().onScroll(list, total - 3, 3, total);
		// The page is read in the background; the list shown changes only on the UI thread.
		AppRun.awaitTask(activity.getSupportFragmentManager().findFragmentById(R.id.Content), "GetMoreNewsTask");
		AppRun.layOut(list);
		// Nine rows plus a further page of ten gives 19.
		AppRun.idleUntil(() -> rows(list) == 19);
		// Row 9, the first of the new page, is articles[size - 11], since rows 0 to 8 used size -
		// 2 down to size - 10.
		assertEquals(articles.get(articles.size() - 11)[4], title(list, 9));
		// Scrolls again until every article but the lead is listed, each pass waiting for more
		// rows.
		while (rows(list) < articles.size() - 1) {
			int shown = rows(list), count = list.getAdapter().getCount();
			shadowOf(list).getOnScrollListener().onScroll(list, count - 3, 3, count);
			AppRun.idleUntil(() -> rows(list) > shown);
		}
		// The oldest article, index 0, ends on the last row, size - 2.
		assertEquals(articles.get(0)[4], title(list, articles.size() - 2));
	}

	@Test
	public void readerShowsTheArticleAndItsActions() throws Exception {
		List<String[]> articles = StubServer.rows("club_articles.txt");
		String[] article = articles.get(articles.size() - 2);
		ListView list = startNews();
		// The cache file is named after TextToID of the slug minus its first character, plus .txt.
		String id = new ixvaria.MHSC.fonctions.MHSC_fonctions().TextToID(article[0].substring(1));
		File cached = new File(activity.getApplicationInfo().dataDir + "/cache/news/content/" + id + ".txt");
		// A cache file left empty (its write failed) is fetched again
		cached.createNewFile();
		// Header views come first, so the first article row is at getHeaderViewsCount().
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		AppRun.idleUntil(() -> content(R.id.content_titre) != null && content(R.id.content_titre).getText().length() > 0);

		assertEquals(article[4], content(R.id.content_titre).getText().toString());
		// Column 2 with its colon turned into h, so 09:00 reads 09h00, is the category line.
		assertEquals(article[2].replace(':', 'h'), content(R.id.categorie).getText().toString().trim());
		WebView body = (WebView) activity.findViewById(R.id.content_text);
		// The body must contain the part of column 7 before its first pipe.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains(article[7].split("\\|")[0]));
		// The empty cache file has been written again with the fetched article.
		assertTrue(cached.length() > 0);

		// Left, then come back to: a refresh shows the article again
		app.pause().stop().restart().start().resume();
		// Clearing the title means only a fresh load from refresh can fill it again.
		content(R.id.content_titre).setText("");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		AppRun.idleUntil(() -> article[4].equals(content(R.id.content_titre).getText().toString()));

		shadowOf(activity).clickMenuItem(R.id.action_police);
		// One press leaves font_size stored as 4; 3 is only the fallback if nothing is stored.
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("font_size", 3));

		shadowOf(activity).clickMenuItem(R.id.action_share);
		// Share starts a chooser, and the shared intent is its EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("'" + article[4] + "' sur www.mhscfoot.com/articles/" + article[0] + " via @MontpellierHSC pour Android.", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "MHSC_show_image://http://www.mhscfoot.com/sites/default/files/p.jpg");
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(MHSC_galerie_photo.class.getName(), photo.getComponent().getClassName());
		assertTrue(photo.getBooleanExtra("single_photo", false));
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "www.example.org");
		assertEquals("http://www.example.org", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onBackPressed();
		ListView again = loaded(R.id.news_listview, 9);
		int first = again.getHeaderViewsCount();
		TextView readTitle = (TextView) again.getAdapter().getView(first, null, again).findViewById(R.id.titre);
		TextView unreadTitle = (TextView) again.getAdapter().getView(first + 1, null, again).findViewById(R.id.titre);
		// Unread titles are bold, while the title of the article just read uses another typeface.
		assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), unreadTitle.getTypeface());
		assertTrue(readTitle.getTypeface() != unreadTitle.getTypeface());
	}

	@Test
	public void flashInfosListRefreshAndReader() throws Exception {
		List<String[]> flashes = StubServer.rows("club_flash.txt");
		startNews();
		AppRun.tapDrawerRow(activity, 2);
		// Row 2 is Flash Infos; its list holds 30 rows.
		ListView list = loaded(R.id.news_listview, 30);
		assertEquals(30, rows(list));
		assertEquals(flashes.get(flashes.size() - 1)[3], title(list, 0));

		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// A refresh with unchanged data gives the no-news toast.
		AppRun.idleUntil(() -> "Il n'y a pas de nouveaux flash infos".equals(ShadowToast.getTextOfLatestToast()));

		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		AppRun.idleUntil(() -> content(R.id.content_titre) != null && content(R.id.content_titre).getText().length() > 0);
		assertEquals(flashes.get(flashes.size() - 1)[3], content(R.id.content_titre).getText().toString());
		activity.onBackPressed();
		ListView back = loaded(R.id.news_listview, 30);
		// Back from a flash reader returns to the flash list, not to the news.
		assertEquals(View.VISIBLE, back.getVisibility());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.Content) instanceof MHSC_24h);
	}

	@Test
	public void withoutTheServerTheNoConnectionPanelShowsAndRetries() throws Exception {
		// Starting and then stopping the server leaves none to answer the first start.
		StubServer.start();
		StubServer.stop();
		activity = AppRun.launch(new Intent(Intent.ACTION_MAIN)).get();
		AppRun.idleUntil(() -> activity.findViewById(R.id.No_Connexion).getVisibility() == View.VISIBLE);
		StubServer.start();
		// A tap on the panel retries, and this time the server answers.
		activity.findViewById(R.id.No_Connexion).performClick();
		loaded(R.id.news_listview, 9);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.news_listview).getVisibility());
	}
}
