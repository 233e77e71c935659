/*
 * Handles three kinds of broadcast. One with a match extra restarts MHSC_match, and one with a
 * notifications extra restarts MHSC_notifications, each after calling MHSC_WakeLock.acquire. Any
 * other broadcast, logged as a boot, reads the saved notification settings from two preference
 * files and starts only the services they ask for. The services are named by class name strings,
 * so renaming them means changing these strings too.
 */
package ixvaria.MHSC.app.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ixvaria.MHSC.fonctions.MHSC_WakeLock;

public class MHSC_receiver extends BroadcastReceiver{

    private static final String PREFERENCE_NAME = "MATCH_EN_DIRECT";
    private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Receive");
        Bundle bundle  = intent.getExtras();

        if(bundle!=null && bundle.getString("match")!=null) {
            MHSC_WakeLock.acquire(context);

            // Stopping before starting means a running service is destroyed and created again, not
            // just given another onStartCommand.
            Intent i_match = new Intent();
            i_match.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_match");
            context.stopService(i_match);
            context.startService(i_match);
            System.out.println("Receive Match");
        }
        else if(bundle!=null && bundle.getString("notifications")!=null) {
            MHSC_WakeLock.acquire(context);

            Intent i_notifs = new Intent();
            i_notifs.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_notifications");
            context.stopService(i_notifs);
            context.startService(i_notifs);
            System.out.println("Receive Notifications");
        }
        else {
            System.out.println("Receive Boot");
            // MODE_PRIVATE is 0, so the sum is MODE_MULTI_PROCESS, which reloads values another
            // process may have written. News defaults to true and the rest to false.
            SharedPreferences preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE);
            boolean news = preferences_notifs.getBoolean("notifications_news", true);
            boolean filsinfos = preferences_notifs.getBoolean("notifications_24h", false);
            boolean albums = preferences_notifs.getBoolean("notifications_albums", false);
            boolean videos = preferences_notifs.getBoolean("notifications_videos", false);

            SharedPreferences preferences_match = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE);
            // Both default to true, so with no saved settings both services start.
            boolean match = preferences_match.getBoolean("notifications_match", true);
            boolean score = preferences_match.getBoolean("notifications_score", true);

            System.out.println("Receive");
            // Unlike the branches above, no stop comes first and no wake lock is taken.
            if (news || albums || videos || filsinfos) {
                Intent i = new Intent();
                i.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_notifications");
                context.startService(i);
            }
            if (match || score) {
                Intent i_match = new Intent();
                i_match.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_match");
                context.startService(i_match);

            }
        }
    }
}
