/*
 * Runs the app's background parts the way the system would: the boot receiver, the notification
 * check service, the live match service and the home-screen widget. They run against the stub
 * server, with LiveScores setting the minute of the live match. run builds and starts a service
 * and records its controller so reset destroys it after the test. alarm fires the next scheduled
 * alarm and idles so its receiver runs. Tests then read notifications by id, the alarm schedule
 * and the widget's views.
 */
package ixvaria.MHSC.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import ixvaria.MHSC.app.services.MHSC_match;
import ixvaria.MHSC.app.services.MHSC_notifications;
import ixvaria.MHSC.app.services.MHSC_widget;
import ixvaria.MHSC.app.services.Notifications;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.LiveScores;
import stubserver.StubServer;

/** The services, the receiver and the widget, run as the system runs them. The boot test comes first: the app's wake lock is made once a process. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller made by run; a test that restarts a service removes it here first so reset
	 * doesn't destroy it twice.
	 */
	private final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();

	@After
	public void reset() throws Exception {
		for (ServiceController<?> service : running) service.destroy();
		// LiveScores fields are static and shared by all tests, so they are cleared after each
		// one.
		LiveScores.minute = null;
		LiveScores.added = null;
		AppRun.reset();
	}

	/** Creates and starts the service, as the system does for a startService. */
	private <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
		// Start id 1 each time: every controller gets a single command.
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		running.add(controller);
		return controller;
	}

	/** The next alarm goes off: its broadcast reaches the receiver. */
	private void alarm() throws Exception {
		// Cleared so the next getNextStartedService returns only what this alarm started.
		shadowOf(app).clearStartedServices();
		// Sending the earliest alarm's PendingIntent delivers its broadcast, as when the alarm
		// goes off.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long nextAlarmIn() {
		// Milliseconds from the current clock to the next alarm.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String text(Notification notification) {
		// String.valueOf gives "null" rather than throwing when the text is missing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String title(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void bootStartsTheChosenServicesAndAnAlarmRestartsOneHoldingTheWakeLock() throws Exception {
		// With match and score notifications off, boot is expected to start only the notification
		// service.
		app.getSharedPreferences("MATCH_EN_DIRECT", 0).edit().putBoolean("notifications_match", false).putBoolean("notifications_score", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MHSC_notifications.class.getName(), started.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		run(MHSC_notifications.class, started);
		alarm();
		// The latest wake lock must be held while the alarm's work runs.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The alarm stops the service, then starts it again.
		assertEquals(MHSC_notifications.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(MHSC_notifications.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void goalDuringTheLiveMatchIsNotifiedWithItsSoundAndOpensTheLiveMatch() throws Exception {
		StubServer.start();
		Intent intent = new Intent().setClassName("ixvaria.MHSC.app", MHSC_match.class.getName());
		// The stub reports the match at minute 10.
		LiveScores.minute = 10;
		run(MHSC_match.class, intent);
		AppRun.idleUntil(() -> notification(956548) != null);
		assertEquals("Saint-Étienne 0 - 0 Montpellier (10')", text(notification(956548)));

		// Trois minutes plus tard (le service relancé fait son premier relevé tout de suite)
		running.remove(0).destroy();
		LiveScores.minute = 13;
		run(MHSC_match.class, intent);
		// Waits for both the goal notification and the ongoing one updated to the 13th minute.
		AppRun.idleUntil(() -> notification(84631) != null && text(notification(956548)).contains("(13')"));
		Notification goal = notification(84631);
		assertEquals("But pour Montpellier !", title(goal));
		assertEquals("But de Sanchez !", text(goal));
		// The goal plays the raw resource but_mhsc, addressed through the app's package.
		assertEquals(Uri.parse("android.resource://ixvaria.MHSC.app/" + R.raw.but_mhsc), goal.sound);
		assertEquals("Saint-Étienne 0 - 1 Montpellier (13')", text(notification(956548)));

		Intent tap = shadowOf(goal.contentIntent).getSavedIntent();
		assertEquals(MHSC.class.getName(), tap.getComponent().getClassName());
		assertEquals("MHSC_live", tap.getStringExtra("class"));
		// The tap opens the live fragment for team 906.
		assertEquals("906", tap.getStringExtra("id_team"));

		// Au temps additionnel (statut "45+2'"), le relevé passe et le direct continue
		running.remove(0).destroy();
		LiveScores.minute = 45;
		LiveScores.added = 2;
		run(MHSC_match.class, intent);
		// The added-time status must end the ongoing text.
		AppRun.idleUntil(() -> text(notification(956548)).endsWith("(45+2')"));
	}

	@Test
	public void newArticleIsNotifiedCountedAndTheNextCheckArmed() throws Exception {
		MHSC activity = AppRun.start().get();
		File titles = new File(activity.getApplicationInfo().dataDir + "/cache/news/title");
		// Waits for the activity's first load to cache ten titles, giving the check something to
		// compare with.
		AppRun.idleUntil(() -> titles.list().length == 10);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MHSC_notifications.class.getName(), started.getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("NOTIFICATIONS", 0);
		run(MHSC_notifications.class, started);
		// The first run of the check clears first_launch_notifications; the new article comes
		// after.
		AppRun.idleUntil(() -> !prefs.getBoolean("first_launch_notifications", true));

		// One new article row.
		AppRun.publish("club_articles.txt", "nouvelle-recrue\t0\t10:00\tEquipe pro\tUne nouvelle recrue\tElle signe trois ans.\t\tBienvenue.");
		// The page lists more articles than the check keeps (ten)
		System.setProperty("stubs.articles", "11");
		// Turned on now so the album check later in this test runs.
		prefs.edit().putBoolean("notifications_albums", true).commit();
		alarm();
		ServiceController<MHSC_notifications> service = run(MHSC_notifications.class, shadowOf(app).getNextStartedService());
		AppRun.idleUntil(() -> notification(84729) != null);
		Notification news = notification(84729);
		assertEquals("1 nouvel article à la une", title(news));
		assertEquals("Une nouvelle recrue", text(news));
		// The count of notified articles is stored in the preferences.
		assertEquals(1, prefs.getInt("notifications_news_count", 0));
		Intent tap = shadowOf(news.contentIntent).getSavedIntent();
		assertEquals("MHSC_read_news", tap.getStringExtra("class"));
		// The link is the article id after "/articles/".
		assertEquals("/articles/nouvelle-recrue", tap.getStringExtra("link"));

		// The next check is about 120 minutes away, within one minute.
		assertEquals(120 * 60000, nextAlarmIn(), 60000);
		// ChangeDelay through the service's binder re-arms the alarm 30 minutes ahead.
		Notifications.Stub.asInterface(service.get().onBind(started)).ChangeDelay(30);
		assertEquals(30 * 60000, nextAlarmIn(), 60000);

		// Once the albums are cached, the next check notifies a new one
		File albums = new File(activity.getApplicationInfo().dataDir + "/cache/albums/title");
		// Waits until 20 album titles are cached.
		AppRun.idleUntil(() -> albums.list().length == 20);
		AppRun.publish("club_albums.txt", "mhsc-nouvelle-recrue\t0\tLa nouvelle recrue à Grammont\t12");
		alarm();
		run(MHSC_notifications.class, shadowOf(app).getNextStartedService());
		AppRun.idleUntil(() -> notification(6214657) != null);
		assertEquals("1 nouvel album photo", title(notification(6214657)));
	}

	@Test
	public void widgetShowsTheCachedArticlesInTurnAndOpensTheOneShown() throws Exception {
		StubServer.start();
		List<String[]> articles = StubServer.rows("club_articles.txt");
		String[] lead = articles.get(articles.size() - 1);
		// The picture name is TextToID of the lead article's id without its first character,
		// followed by -hd.jpg.
		File picture = new File(app.getApplicationInfo().dataDir + "/cache/news/images/" + new MHSC_fonctions().TextToID(lead[0].substring(1)) + "-hd.jpg");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// No server, nothing cached: the download fails and the widget waits for its next turn
		StubServer.stop();
		// Creating the widget arms a repeating alarm every 20000 ms.
		int id = widgets.createWidget(MHSC_widget.class, R.layout.widget_layout);
		ScheduledAlarm turn = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(20000, turn.getIntervalMs());
		// Waits for the failed download thread to end, then checks for half a second that no other
		// starts on its own.
		AppRun.idleUntil(() -> !downloading());
		for (int k = 0; k < 5; k++) {
			Thread.sleep(100);
			assertFalse(downloading());
		}
		// Its next turn downloads again, from a page that lists more articles than the widget keeps (ten)
		System.setProperty("stubs.articles", "11");
		StubServer.start();
		// One turn, sent by hand.
		turn.operation.send();
		// The widget's download thread applies its views as it ends; under Robolectric that would race the turns below.
		AppRun.idleUntil(() -> shown(widgets, id, R.id.titre_widget).length() > 0 && picture.exists() && !downloading());
		// Cleared so the article count doesn't carry into later tests.
		System.clearProperty("stubs.articles");

		// Each turn shows another cached article; up to 20 turns until the lead article's title
		// shows.
		for (int i = 0; i < 20 && !lead[4].equals(shown(widgets, id, R.id.titre_widget)); i++) {
			turn.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(lead[4], shown(widgets, id, R.id.titre_widget));
		assertEquals("A la une", shown(widgets, id, R.id.categorie));
		// The date is today minus the days in column 1.
		assertEquals(LocalDate.now().minusDays(Integer.parseInt(lead[1])).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), shown(widgets, id, R.id.date));
		BitmapDrawable image = (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.img)).getDrawable();
		assertEquals(657, image.getBitmap().getWidth());

		// Tapping the widget opens the activity on the article shown.
		widgets.getViewFor(id).findViewById(R.id.layout_widget).performClick();
		MHSC activity = AppRun.launch(shadowOf(app).getNextStartedActivity()).get();
		AppRun.idleUntil(() -> lead[4].equals(((TextView) activity.findViewById(R.id.content_titre)).getText().toString()));
	}

	/** True while a thread of the widget (its download) runs. */
	private static boolean downloading() {
		// Scans every live thread's stack for a frame whose class name starts with the widget's,
		// which also matches the widget's nested and anonymous classes.
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(MHSC_widget.class.getName())));
	}

	private static String shown(ShadowAppWidgetManager widgets, int id, int view) {
		return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
	}
}
