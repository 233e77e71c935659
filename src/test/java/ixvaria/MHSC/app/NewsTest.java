package ixvaria.MHSC.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Test
	public void newsScreenShowsTheLeadAndNineArticles() throws Exception {
		final MHSC activity = AppRun.start().get();
		final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.news_listview)).getRefreshableView();
		AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 10);

		List<String[]> articles = StubServer.rows("club_articles.txt");
		String lead = articles.get(articles.size() - 1)[4];
		assertEquals(lead, ((TextView) activity.findViewById(R.id.Content).findViewById(R.id.titre)).getText().toString());
		int headers = list.getHeaderViewsCount();
		assertEquals(9, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
		for (int i = 1; i < 10; i++) {
			HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(headers + i - 1);
			assertEquals(articles.get(articles.size() - 1 - i)[4], row.get("titre"));
		}
	}
}
