/*
 * Turns the notification button broadcasts into service commands. The type extra, pause, stop or
 * play, set by MHSC_play_radio's PendingIntents, maps to the matching action, and the service is
 * started with it.
 */
package ixvaria.MHSC.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MHSC_radio_controllers extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Receive OK");
        Bundle bundle  = intent.getExtras();

        // Broadcasts without extras, and types other than these three, start nothing.
        if(bundle!=null && bundle.getString("type").equals("pause")){
            Intent i = new Intent(context, MHSC_play_radio.class);
            i.setAction("PAUSE");
            context.startService(i);
        }
        else if(bundle!=null && bundle.getString("type").equals("stop")){
            Intent i = new Intent(context, MHSC_play_radio.class);
            i.setAction("STOP");
            context.startService(i);
        }
        else if(bundle!=null && bundle.getString("type").equals("play")){
            Intent i = new Intent(context, MHSC_play_radio.class);
            i.setAction("PLAY");
            context.startService(i);
        }

    }

}
