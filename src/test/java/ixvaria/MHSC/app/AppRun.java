package ixvaria.MHSC.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** What the tests share: the stand-in server and the app started as the launcher starts it. */
public class AppRun {

	public static ActivityController<MHSC> start() throws Exception {
		StubServer.start();
		return Robolectric.buildActivity(MHSC.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/** Runs the main looper (the app's AsyncTasks run on real threads) until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(50);
		}
		fail("the screen never got there");
	}
}
