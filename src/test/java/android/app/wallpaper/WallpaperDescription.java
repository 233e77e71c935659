// Stand-in for android.app.wallpaper.WallpaperDescription (API 36), which android-all 15 lacks:
// Robolectric 4.18's ShadowWallpaperManager names it in its methods, so without it the shadow
// cannot load and WallpaperManager.getInstance() fails under SDK 35 (a Gradle build finds it in
// the compile SDK's android.jar). Only the shadow's API 36 paths would call it.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {

	/**
	 * Returns a new empty map on each call, so a caller always sees no crop hints.
	 */
	public SparseArray<Rect> getCropHints() {
		return new SparseArray<Rect>();
	}
}
