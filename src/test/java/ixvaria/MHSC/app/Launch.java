/*
 * A single test that runs the real start-up path and leaves output to look at instead of
 * assertions: it fails only if start-up throws or the image cannot be written. NATIVE graphics
 * mode makes draw produce real pixels. At mdpi one dp is one pixel, so the 480 by 800 layout
 * matches the saved image.
 */
package ixvaria.MHSC.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: does the host's part only. Starts the stand-in server, starts MHSC as the launcher
 * does (or MHSC_launch with -Dlink=<site URL>, as the phone does for a link), waits until the
 * first screen has loaded, prints the texts on screen and writes target/screen.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		StubServer.start();
		String link = System.getProperty("link");
		Activity activity;
		if (link == null || link.isEmpty()) {
			activity = Robolectric.buildActivity(MHSC.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		} else {
			Robolectric.buildActivity(MHSC_launch.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
			// The intent that MHSC_launch started is taken from the application's queue of started
			// activities and used to build MHSC.
			Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			activity = Robolectric.buildActivity(MHSC.class, next).setup().get();
		}
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		// At most 300 rounds with 100 ms sleeps, about 30 seconds. More than 200 characters of
		// visible text counts as loaded; after the limit, whatever is shown is used.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Texts are gathered again each round, so only the last pass is printed.
			texts.setLength(0);
			collect(root, texts);
			if (texts.length() > 200) break;
			Thread.sleep(100);
		}
		System.out.println(texts);
		// Exact specs force the same 480 by 800 size as the bitmap, whatever size the window had
		// before.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// Invisible or gone branches are skipped whole, and views are visited depth first in child
		// order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
