/*
 * Drives the radio screen and its streaming service under Robolectric, standing in for how the
 * system runs a started service. Each user action is a screen tap, a drawer row or a notification
 * button, and each is followed by runRadio. runRadio feeds every queued start or stop request into
 * one ServiceController, then publishes through the ActivityManager shadow whether that service
 * runs, so code asking which services run sees the same state. Setup gives the stream a fixed
 * preparation delay, and prepare advances the main looper by that delay. The tests then read the
 * status line, the visible buttons, the foreground notification and its actions.
 */
package ixvaria.MHSC.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ixvaria.MHSC.app.services.MHSC_play_radio;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	/**
	 * Only this data source gets media info in setup, so the service must open exactly this
	 * address for preparation to be simulated.
	 */
	private static final String STREAM = "http://mp3lg4.tdf-cdn.com/6861/fbherault-hd.mp3";

	private Application app;
	private MHSC activity;
	/**
	 * The single live service instance, or null while none runs; runRadio creates it on the first
	 * start request and stopRadio clears it.
	 */
	private ServiceController<MHSC_play_radio> radio;
	/**
	 * Incremented before every startCommand, so each command gets a new start id, as the system
	 * hands out.
	 */
	private int startId;

	@Before
	public void registerStream() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo takes a duration of 3600000 ms and a preparation delay of 1000 ms; prepare()
		// idles the looper for exactly that delay so the prepared callback fires.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 1000));
	}

	@After
	public void reset() throws Exception {
		AppRun.reset();
	}

	/** Runs what was sent to the radio service as the system does: one instance until it stops, listed as running meanwhile. */
	private void runRadio() {
		// Idle first so click handlers and posted work finish and their startService calls are
		// queued before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Starts of other services are skipped, not run.
			if (!MHSC_play_radio.class.getName().equals(intent.getComponent().getClassName())) continue;
			// Built and created only once; later intents reuse the same instance, so onCreate runs
			// once per instance.
			if (radio == null) radio = Robolectric.buildService(MHSC_play_radio.class, intent).create();
			radio.withIntent(intent).startCommand(0, ++startId);
			// A stopSelf during this command destroys the instance here, so a later intent in the
			// same loop creates a fresh one.
			if (shadowOf(radio.get()).isStoppedBySelf()) stopRadio();
			// Idling between commands lets work each command posts run before the next command
			// arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// stopService requests also destroy the instance; a stop while none runs is ignored.
		while ((intent = shadowOf(app).getNextStoppedService()) != null)
			if (radio != null && MHSC_play_radio.class.getName().equals(intent.getComponent().getClassName())) stopRadio();
		// The list holds the service only while an instance exists, so the ActivityManager shadow
		// reports it as running exactly as long as the controller lives.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		if (radio != null) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, MHSC_play_radio.class);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
		// A last idle lets the UI react to the new state before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void stopRadio() {
		radio.destroy();
		radio = null;
	}

	private void openRadio() throws Exception {
		activity = AppRun.start().get();
		// Drawer group 6 is the row that opens the radio screen, the same group the drawer check
		// in the first test reads.
		AppRun.tapDrawerRow(activity, 6);
		runRadio();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		runRadio();
	}

	/** Lets the stream finish its preparation. */
	private void prepare() {
		// 1000 ms matches the preparation delay registered in setup; a shorter wait would leave
		// the player still preparing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		runRadio();
	}

	private String statut(MHSC screen) {
		// Takes the screen as a parameter so a second activity instance, such as one reopened from
		// the notification, can be read too.
		return ((TextView) screen.findViewById(R.id.textView2)).getText().toString();
	}

	private boolean shown(int id) {
		// Searches only inside R.id.Content, because the drawer row carries its own R.id.play that
		// must not be confused with the screen's.
		return activity.findViewById(R.id.Content).findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Notification notification() {
		// Null once the notification with id 1500 has been cancelled, which the stop checks rely
		// on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1500);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void press(Notification n, String button) throws Exception {
		// Sends every action whose title matches; an unknown title sends nothing, though the
		// service queue is still run.
		for (Notification.Action action : n.actions)
			if (button.equals(action.title.toString())) action.actionIntent.send();
		runRadio();
	}

	@Test
	public void playPauseAndStopFromTheScreen() throws Exception {
		openRadio();
		tap(R.id.play);
		// The status stays on loading until the preparation delay has elapsed.
		assertEquals("Chargement...", statut(activity));
		prepare();
		assertEquals("En écoute", statut(activity));
		assertTrue(shown(R.id.pause) && shown(R.id.stop) && !shown(R.id.play));
		// While playing, the service has gone to the foreground with a notification.
		assertNotNull(shadowOf(radio.get()).getLastForegroundNotification());

		// The drawer asks the service on its next draw, and shows the play icon on the Radio row the draw after.
		AppRun.tapDrawerRow(activity, 6);
		runRadio();
		AppRun.tapDrawerRow(activity, 6);
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		// getChildAt counts only rows on screen, so the group's flat position is offset by the
		// first visible one; flat position 8 with first visible 2 gives child 6.
		View row = drawer.getChildAt(drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(6)) - drawer.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, row.findViewById(R.id.play).getVisibility());

		tap(R.id.pause);
		assertEquals("Pause", statut(activity));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		tap(R.id.play);
		assertEquals("En écoute", statut(activity));

		tap(R.id.stop);
		assertEquals("", statut(activity));
		assertTrue(shown(R.id.play) && !shown(R.id.pause) && !shown(R.id.stop));
		// Stopping destroys the instance, whether by stopSelf or stopService, and runRadio then
		// cleared the field.
		assertNull(radio);
		assertNull(notification());
	}

	@Test
	public void notificationButtonsDriveTheRadioAndItsTapOpensTheScreen() throws Exception {
		openRadio();
		tap(R.id.play);
		prepare();
		assertEquals("En écoute", text(notification()));

		press(notification(), "Pause");
		assertEquals("Pause", text(notification()));
		// press looks actions up by title; while paused the first action is titled Reprendre.
		assertEquals("Reprendre", notification().actions[0].title.toString());
		assertEquals("Pause", statut(activity));
		press(notification(), "Reprendre");
		assertEquals("En écoute", text(notification()));

		notification().contentIntent.send();
		// The notification tap starts a new activity instance; runRadio after it lets the new
		// screen query the already running service.
		MHSC reopened = AppRun.launch(shadowOf(app).getNextStartedActivity()).get();
		runRadio();
		// The reopened screen gets its status from the live service, not from the first activity.
		assertEquals("En écoute", statut(reopened));
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());

		press(notification(), "Stop");
		assertNull(radio);
		assertNull(notification());
		// Stop from the notification also clears the status on the reopened screen.
		assertEquals("", statut(reopened));
	}

	@Test
	public void streamErrorShowsOnTheScreen() throws Exception {
		// A one-element array lets the lambda hand out the shadow of the player the service
		// creates.
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The player refuses calls out of its state, as on a phone
		ShadowMediaPlayer.setCreateListener((media, shadow) -> {
			// The listener runs for every new player, so player[0] always holds the latest one.
			player[0] = shadow;
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		openRadio();
		tap(R.id.play);
		assertEquals("Chargement...", statut(activity));

		// Simulates the server dying while the player is still preparing.
		player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		runRadio();
		// After a listener error the status carries the error code after the prefix.
		assertEquals("Erreur : " + MediaPlayer.MEDIA_ERROR_SERVER_DIED, statut(activity));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertNull(notification());

		// Play again starts the stream anew
		tap(R.id.play);
		assertEquals("Chargement...", statut(activity));
		prepare();
		assertEquals("En écoute", statut(activity));

		// A stream that can't be opened shows the error and leaves Play to try again
		tap(R.id.stop);
		// Registered after stop so only the next setDataSource throws; this failure shows "Erreur"
		// with no code, unlike the listener error above.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("no stream"));
		tap(R.id.play);
		assertEquals("Erreur", statut(activity));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}
}
