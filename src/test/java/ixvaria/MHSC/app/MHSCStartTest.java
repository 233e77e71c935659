/*
 * Starts the main activity the way the home screen launcher would, with a MAIN intent in the
 * LAUNCHER category. It then checks the drawer's eleven group rows in order and that the first
 * content fragment is the news screen.
 */
package ixvaria.MHSC.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MHSCStartTest {

	@Test
	public void startsWithDrawerAndNews() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, so the drawer adapter and
		// the first fragment already exist when get() returns.
		MHSC activity = Robolectric.buildActivity(MHSC.class, launcher).setup().get();

		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		String[] rows = { "Actualités", "Photos", "Flash Infos", "Saison", "Match en Direct", "MHSC TV",
				"Radio", "Réseaux sociaux", "SEPARATOR#OUTILS", "Réglages", "A propos" };
		assertEquals(rows.length, drawer.getExpandableListAdapter().getGroupCount());
		for (int i = 0; i < rows.length; i++) assertEquals(rows[i], drawer.getExpandableListAdapter().getGroup(i));

		Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.Content);
		assertTrue(content instanceof MHSC_news);
	}
}
