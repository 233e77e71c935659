/*
 * Robolectric tests of the settings screen. Each test seeds preferences or a purchase, starts the
 * main activity through AppRun, taps the settings row of the drawer and builds MHSC_settings from
 * the intent that tap started. Preference rows are then tapped through the list adapter. Results
 * are read back from the default and named SharedPreferences files, and from started services and
 * activities, alarms, toasts and the cache folder. click and choose need openSettings to have run
 * first, since they read the settings field.
 */
package ixvaria.MHSC.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ixvaria.MHSC.app.services.MHSC_notifications;
import ixvaria.MHSC.billing.IabHelper;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Set by openSettings; the first test later replaces it with the article reader, and the reset
	 * test reads its news fragment.
	 */
	private MHSC activity;
	private MHSC_settings settings;

	/**
	 * Runs after every test, so the purchase recorded by the reset test cannot carry over into the
	 * remove-ads test, which expects no payment.
	 */
	@After
	public void reset() throws Exception {
		IabHelper.clearPurchasesForTest();
		AppRun.reset();
	}

	/** Starts the app, then opens Réglages from the drawer. */
	private void openSettings() throws Exception {
		activity = AppRun.start().get();
		AppRun.tapDrawerRow(activity, 9);
		// Under Robolectric the tap only records the intent, so the settings activity is built
		// here from it, with its extras.
		Intent started = shadowOf(activity).getNextStartedActivity();
		settings = Robolectric.buildActivity(MHSC_settings.class, started).setup().get();
		// Runs the work posted during setup, so the preferences show their loaded values before
		// any assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the preference in the settings list. */
	private void click(String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter's items are the Preference objects themselves, so rows are matched by
			// identity; a key that is not in the list clicks nothing.
			if (adapter.getItem(i) == settings.findPreference(key)) list.performItemClick(null, i, adapter.getItemId(i));
		}
		// Lets the work posted by the click finish, such as a dialog, a stored value or a started
		// service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a list preference, then the entry of that value in its dialog. */
	private void choose(String key, String value) {
		click(key);
		// findIndexOfValue gives the position of that value among the entry values, which is the
		// item to tap in the dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference) settings.findPreference(key)).findIndexOfValue(value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs(String name) {
		Context app = RuntimeEnvironment.getApplication();
		// A null name selects the default file, where font_size is kept; any other name opens that
		// named file.
		return name == null ? PreferenceManager.getDefaultSharedPreferences(app) : app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}

	private static int files(File dir) {
		int count = 0;
		File[] list = dir.listFiles();
		// Only regular files count: directories are walked but add nothing, so a cache holding
		// only empty folders counts 0. A missing folder also gives 0, since listFiles then returns
		// null.
		if (list != null) for (File f : list) count += f.isDirectory() ? files(f) : 1;
		return count;
	}

	@Test
	public void settingsShowTheSavedValuesAndAChangeIsStoredAndUsed() throws Exception {
		// font_size is stored as an int while the ListPreference holds strings, so the screen must
		// convert: 2 is shown as "2".
		prefs(null).edit().putInt("font_size", 2).commit();
		prefs("NOTIFICATIONS").edit().putInt("notifications_delay", 60).commit();
		openSettings();
		assertEquals("2", ((ListPreference) settings.findPreference("police")).getValue());
		assertEquals("60", ((ListPreference) settings.findPreference("delay")).getValue());

		choose("police", "5");
		// The choice is written back as the int 5; 3 is only the fallback used if nothing was
		// stored.
		assertEquals(5, prefs(null).getInt("font_size", 3));
		assertEquals("5", ((ListPreference) settings.findPreference("police")).getValue());

		while (shadowOf(settings).getNextStartedService() != null) ;
		click("notifs_videos");
		assertTrue(((CheckBoxPreference) settings.findPreference("notifs_videos")).isChecked());
		// The checkbox key notifs_videos is stored under notifications_videos in NOTIFICATIONS.
		assertTrue(prefs("NOTIFICATIONS").getBoolean("notifications_videos", false));
		assertEquals(MHSC_notifications.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());

		click("about");
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(MHSC.class.getName(), about.getComponent().getClassName());
		// The about page is the main activity, told which screen to show through the class extra.
		assertEquals("MHSC_about", about.getStringExtra("class"));

		// Le lecteur d'articles prend la taille choisie : titre à 30sp pour la taille 5
		String[] article = StubServer.rows("club_articles.txt").get(0);
		// Opens the reader on the first fixture article; the article's fifth column must come out
		// as the title.
		Intent read = new Intent(RuntimeEnvironment.getApplication(), MHSC.class).putExtra("class", "MHSC_read_news").putExtra("link", "/articles/" + article[0]);
		activity = AppRun.start(read).get();
		// getTextSize is in pixels, so 30sp is converted with the display density before
		// comparing.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, activity.getResources().getDisplayMetrics());
		// Waits until the title is exactly that size, which comes from the font_size 5 chosen
		// above.
		AppRun.idleUntil(() -> ((TextView) activity.findViewById(R.id.content_titre)).getTextSize() == px);
		assertEquals(article[4], ((TextView) activity.findViewById(R.id.content_titre)).getText().toString());
	}

	@Test
	public void delayChangeIsStoredAndReArmsTheNotificationService() throws Exception {
		Intent service = new Intent().setClassName("ixvaria.MHSC.app", MHSC_notifications.class.getName());
		IBinder binder = Robolectric.buildService(MHSC_notifications.class, service).create().get().onBind(service);
		// Binding with this intent now returns the binder of a service created here, so the re-arm
		// from the settings reaches a live service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), binder);
		openSettings();

		choose("delay", "30");
		// 120 is only the fallback; the 30 chosen must have been stored as an int.
		assertEquals(30, prefs("NOTIFICATIONS").getInt("notifications_delay", 120));
		assertEquals("30", ((ListPreference) settings.findPreference("delay")).getValue());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm: changing the delay leaves no earlier alarm behind.
		assertEquals(1, alarms.getScheduledAlarms().size());
		long in = alarms.getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The alarm must fire 30 minutes after the change, so 1,740,000 < in ≤ 1,800,000 ms, which
		// allows up to a minute for the test itself.
		assertTrue(String.valueOf(in), in > 29 * 60 * 1000L && in <= 30 * 60 * 1000L);
	}

	@Test
	public void removeAdsPurchaseIsAnsweredUnpaid() throws Exception {
		openSettings();
		click("remove_ads");
		// No purchase is recorded, so the payment fails and its error text appears somewhere in
		// the settings window.
		AppRun.idleUntil(() -> ShadowView.innerText(settings.getWindow().getDecorView()).contains("Erreur lors du paiement"));
		assertFalse(prefs("NOTIFICATIONS").getBoolean("remove_ads", false));
		// The flag stays unset and the row stays enabled, so the purchase can be tried again.
		assertTrue(settings.findPreference("remove_ads").isEnabled());
	}

	@Test
	public void resetClearsDataAndSettingsAndKeepsTheAdFreePurchase() throws Exception {
		// Recorded before opening, so the screen starts with the remove-ads row disabled.
		IabHelper.recordPurchaseForTest(new MHSC_fonctions().getRemoveAdsBillingID());
		openSettings();
		assertFalse(settings.findPreference("remove_ads").isEnabled());
		File cache = new File(settings.getApplicationInfo().dataDir + "/cache");
		// The news screen behind is still caching its first page: the reset must come after it.
		AppRun.awaitTask(activity.getSupportFragmentManager().findFragmentById(R.id.Content), "LaunchTask");
		// At least one cached file must exist, otherwise the empty cache after the reset would
		// prove nothing.
		AppRun.idleUntil(() -> files(cache) > 0);
		choose("police", "5");
		click("notifs_buts");
		// Unchecking notifs_buts writes notifications_match as false in MATCH_EN_DIRECT, where its
		// default is true.
		assertFalse(prefs("MATCH_EN_DIRECT").getBoolean("notifications_match", true));

		click("reset");
		assertEquals("Application rénitialisée.", ShadowToast.getTextOfLatestToast());
		// Every cached file is gone, yet the folder tree stays, since news/content still exists.
		assertEquals(0, files(cache));
		assertTrue(new File(cache, "news/content").isDirectory());
		assertFalse(prefs(null).contains("font_size"));
		assertTrue(settings.getSharedPreferences("MATCH_EN_DIRECT", Context.MODE_PRIVATE).getAll().isEmpty());
		// The checkbox shows its default again, so the screen reloaded its values after the reset.
		assertTrue(((CheckBoxPreference) settings.findPreference("notifs_buts")).isChecked());
		// The ad-free flag is set again after the preferences were cleared, from the recorded
		// purchase.
		assertTrue(prefs("NOTIFICATIONS").getBoolean("remove_ads", false));
	}
}
