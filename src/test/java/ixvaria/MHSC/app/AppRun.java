/*
 * Helpers the Robolectric tests share. start brings up StubServer, then launch builds MHSC through
 * its whole start-up. idleUntil then advances the paused main looper while the app's AsyncTasks
 * run on real threads. publish points the server at a changed data copy through the stubs.data
 * property, so any test that publishes must call reset afterwards.
 */
package ixvaria.MHSC.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** What the tests share: the stand-in server, the app started as the launcher starts it, the drawer. */
public class AppRun {

	public static ActivityController<MHSC> start() throws Exception {
		// The MAIN/LAUNCHER intent is the one the home screen sends.
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static ActivityController<MHSC> start(Intent intent) throws Exception {
		StubServer.start();
		return launch(intent);
	}

	/** Starts the app whether or not the server is up. */
	public static ActivityController<MHSC> launch(Intent intent) {
		// Crouton's queue is static: one left by an earlier test's activity would hold back the rest.
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
		// setup runs create, start, postCreate, resume and visible in that order.
		return Robolectric.buildActivity(MHSC.class, intent).setup();
	}

	/** Runs the main looper and its clock (the app's AsyncTasks run on real threads) until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds, each with 100 ms of looper clock and 30 ms of real sleep: 30 seconds
		// of app time before the test fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// An exception in the condition, such as a view not yet inflated, counts as not
				// yet; so does a null result.
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (RuntimeException e) {
				// not there yet
			}
			// Real sleep gives the background threads time to post their results before the next
			// round.
			Thread.sleep(30);
		}
		fail("the screen never got there");
	}

	/** Waits, without running the main looper, for the background work of the task that the screen holds in that field. */
	public static void awaitTask(Object screen, String field) throws Exception {
		((android.os.AsyncTask<?, ?, ?>) org.robolectric.util.ReflectionHelpers.getField(screen, field)).get(10, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Lays the list's rows out again, as its next layout does: a ListView whose adapter changed unnotified throws there. */
	public static void layOut(ListView list) {
		// layoutChildren is protected, so it is called by reflection.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
	}

	/** Taps a row of the drawer, as MHSC joins the screens. */
	public static void tapDrawerRow(MHSC activity, int group) throws Exception {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		// The drawer's click listener receives the group's flat position, and the group index is
		// passed as the row id.
		drawer.performItemClick(new View(activity), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		// 400 ms of looper clock runs the work the click posted, before the caller looks at the
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Publishes on the stand-in server: a copy of stubs/data with the row added to the file. */
	public static void publish(String file, String row) throws IOException {
		Path data = Paths.get(System.getProperty("stubs.data", "stubs/data"));
		// The first publish copies the data folder into a temp folder whose name contains
		// published. Later calls see that name in the property and append to the same copy, so
		// rows build up until reset, and the shipped folder is never written.
		if (!data.toString().contains("published")) {
			Path copy = Files.createTempDirectory("published");
			for (File f : data.toFile().listFiles()) Files.copy(f.toPath(), copy.resolve(f.getName()));
			System.setProperty("stubs.data", copy.toString());
			data = copy;
		}
		// APPEND without CREATE needs the file to exist already; the row and a newline go at its
		// end.
		Files.write(data.resolve(file), (row + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** Back to the data set as shipped, and the server up. */
	public static void reset() throws Exception {
		System.clearProperty("stubs.data");
		System.clearProperty("stubs.articles");
		// The server is started again, so a test that stopped it leaves it running for the next
		// one.
		StubServer.start();
	}

	/** True while a view of the activity's window shows the text (e.g. a crouton's message). */
	public static boolean shows(android.app.Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	static boolean shows(View view, String text) {
		// A matching TextView counts only if it and all its parents are visible. A hidden match
		// returns false, but the search goes on with its siblings.
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return view.isShown();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	// As on Android, URLConnection.getContent() gives the response stream whatever the type (the
	// JVM would hand back an AWT image source for a photo). Set once for the whole JVM.
	static {
		// setContentHandlerFactory may be called only once per JVM and throws an Error after that.
		// Catching it lets the class load again in a later Robolectric sandbox.
		try {
			java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler() {
				public Object getContent(java.net.URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier sandbox
		}
	}

	/** Taps a child row of a drawer group, the group opened first by its own tap, as MHSC joins the screens. */
	public static void tapDrawerChild(MHSC activity, int group, int child) throws Exception {
		// The group tap expands the group first, since a child of a collapsed group has no visible
		// flat position.
		tapDrawerRow(activity, group);
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(new View(activity), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	public static ListView list(android.app.Activity activity, int id) {
		// The pull-to-refresh widget wraps the real ListView, which holds the adapter and the
		// rows.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** The pull-to-refresh list of a screen, once it holds at least that many rows. */
	public static ListView loaded(android.app.Activity activity, int id, int rows) throws Exception {
		// The list is looked up again on every round and once more for the result.
		idleUntil(() -> rows(list(activity, id)) >= rows);
		return list(activity, id);
	}

	/** Rows of the list's data, without the header and footer views. */
	public static int rows(ListView list) {
		// The adapter's count includes the header and footer views, so they are subtracted.
		// Example: 10 data rows with one header and one footer give getCount 12 and rows 10.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A value of a row of the list's data. */
	public static String item(ListView list, int row, String key) {
		// The header count is added so that row 0 is the first data row. Each row must be a
		// HashMap with string values.
		return (String) ((HashMap<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + row)).get(key);
	}
}
