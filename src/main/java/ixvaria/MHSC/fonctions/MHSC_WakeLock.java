/*
 * Keeps one process-wide partial wake lock in a static field. The lock is created on first use
 * from the application context. Both methods synchronize on the class, so acquire and release may
 * come from different threads.
 */
package ixvaria.MHSC.fonctions;

import android.content.Context;
import android.os.PowerManager;

/**
 * Un seul verrou partiel, pris par le récepteur d'alarmes et rendu par les services.
 */
public class MHSC_WakeLock {

	private static PowerManager.WakeLock wakeLock;

	public static synchronized void acquire(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MHSC:WakeLock");
			// The lock is not reference-counted, so any number of acquire calls is undone by a
			// single release.
			wakeLock.setReferenceCounted(false);
		}
		if (!wakeLock.isHeld()) wakeLock.acquire();
	}

	public static synchronized void release() {
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}
}
