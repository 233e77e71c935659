/*
 * A started service that streams a fixed internet radio address through one MediaPlayer and is
 * driven by the intent actions PLAY, PAUSE and STOP, plus two status queries. Commands reach
 * onStartCommand from the screens and from the notification buttons, which go through
 * MHSC_radio_controllers. The flags playing, prepared and beeing_prepared carry the player's state
 * from one command to the next. Sent and the status replies broadcast that state so the screens
 * can set their text and buttons. A single notification, id 1500, shows the current state, and
 * playback moves the service to the foreground.
 */
package ixvaria.MHSC.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ixvaria.MHSC.app.MHSC;
import ixvaria.MHSC.app.R;

public class MHSC_play_radio extends Service implements MediaPlayer.OnErrorListener{

    /**
     * Action of every broadcast from Sent and of the reply to GET_STATUT, read by the radio
     * screen.
     */
    public static final String BROADCAST_ACTION = "ixvaria.MHSC.app.MHSC_radio";
    /**
     * Action of the reply to GET_STATUT_HOME, so the home screen gets its own copy of the flags.
     */
    public static final String BROADCAST_ACTION_HOME = "ixvaria.MHSC.app.MHSC";
    private static final String GET_STATUT = "STATUT";
    private static final String GET_STATUT_HOME = "STATUT_HOME";

    /**
     * MHSC_radio_controllers sets these literals as actions on the intents it starts this service
     * with, so the two must stay equal.
     */
    private static final String ACTION_PAUSE = "PAUSE";
    private static final String ACTION_STOP = "STOP";
    private static final String ACTION_PLAY = "PLAY";

     /**
      * pi opens MHSC with the extra class=MHSC_radio when the notification is tapped; the other
      * three fire MHSC_radio_controllers with a type extra.
      */
     PendingIntent pi;
     PendingIntent pause_PI;
     PendingIntent stop_PI;
     PendingIntent play_PI;

     /**
      * Null when nothing plays or after a failed setup, which is how Play knows to build a new
      * player.
      */
     MediaPlayer media;
     WifiManager.WifiLock wifiLock;
     NotificationManager nm;
     NotificationCompat.Builder builder;

     ImageButton pause;
     ImageButton stop;
     ImageButton play;
     TextView statut;

     /**
      * playing means audio runs; prepared means prepareAsync finished on the current player, so
      * Play can start it directly; beeing_prepared means prepareAsync is pending. Stop clears all
      * three.
      */
     boolean playing;
     boolean prepared;
    boolean beeing_prepared;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends a status text with a code for each of the play, pause and stop buttons, View.VISIBLE
     * or View.GONE, or -1 in some calls.
     */
    public void Sent(String statut, int play,int pause,int stop){
        System.out.println("Sent");
        Intent intent = new Intent(MHSC_play_radio.BROADCAST_ACTION);
        intent.putExtra("statut",statut);
        intent.putExtra("play",play);
        intent.putExtra("pause",pause);
        intent.putExtra("stop",stop);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Request codes 1 to 4 keep the four PendingIntents apart, since the three broadcast
        // intents share one target class and differ only by an extra, and extras alone don't make
        // PendingIntents distinct.
        pi = PendingIntent.getActivity(getApplicationContext(), 1, new Intent(getApplicationContext(), MHSC.class).putExtra("class","MHSC_radio"), PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pause_intent = new Intent(getApplicationContext(), MHSC_radio_controllers.class);
        pause_intent.putExtra("type","pause");
        pause_PI = PendingIntent.getBroadcast(getApplicationContext(), 2, pause_intent, 0);

        Intent stop_intent = new Intent(getApplicationContext(), MHSC_radio_controllers.class);
        stop_intent.putExtra("type","stop");
        stop_PI = PendingIntent.getBroadcast(getApplicationContext(), 3, stop_intent, 0);

        Intent play_intent = new Intent(getApplicationContext(), MHSC_radio_controllers.class);
        play_intent.putExtra("type","play");
        play_PI = PendingIntent.getBroadcast(getApplicationContext(), 4, play_intent, 0);


        nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        builder= new NotificationCompat.Builder(getBaseContext());


        // Keep the same lock across commands so a held lock can still be released
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        }



        // A null intent, a missing action or an unknown action runs no command, though the
        // PendingIntents and lock above are still set up.
        if(intent!=null && intent.getAction()!=null && intent.getAction().equals(ACTION_PLAY)){
            Play();
        }
        else if(intent!=null && intent.getAction()!=null && intent.getAction().equals(ACTION_PAUSE)){
            Pause();
        }
        else if(intent!=null && intent.getAction()!=null && intent.getAction().equals(ACTION_STOP)){
            Stop();
        }
        else if(intent!=null && intent.getAction()!=null && intent.getAction().equals(GET_STATUT)){
            // The reply carries the three flags so the screen can rebuild its buttons after being
            // reopened.
            Intent intent_response = new Intent(MHSC_play_radio.BROADCAST_ACTION);
            intent_response.putExtra("playing",playing);
            intent_response.putExtra("prepared",prepared);
            intent_response.putExtra("beeing_prepared",beeing_prepared);
            sendBroadcast(intent_response);
        }
        else if(intent!=null && intent.getAction()!=null && intent.getAction().equals(GET_STATUT_HOME)){
            Intent intent_response = new Intent(MHSC_play_radio.BROADCAST_ACTION_HOME);
            intent_response.putExtra("playing",playing);
            intent_response.putExtra("prepared",prepared);
            intent_response.putExtra("beeing_prepared",beeing_prepared);
            sendBroadcast(intent_response);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    /**
     * The first call builds the player and starts async preparation, then onPrepared starts
     * playback and moves the service to the foreground. After Pause, prepared is still true, so
     * playback resumes at once. While preparation is pending, a call only acquires the wifi lock
     * again.
     */
    public void Play(){
        if(!playing) {
            if(media==null) {
                try {
                    media = new MediaPlayer();
                    media.setOnErrorListener(this);
                    media.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    media.setDataSource("http://mp3lg4.tdf-cdn.com/6861/fbherault-hd.mp3");
                    media.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                } catch (Exception e) {
                    playing = false;
                    // A player without its stream can't be prepared: the next Play makes a new one.
                    media.release();
                    media = null;
                    Sent("Erreur", -1, View.GONE, View.GONE);
                    e.printStackTrace();

                }
            }
            if(media!=null) {
                // Keeps the wifi radio up while playing, and Pause and Stop release it. The isHeld
                // check matters because the lock counts references by default, so a second acquire
                // would need a second release.
                if(wifiLock!=null && wifiLock.isHeld()==false)wifiLock.acquire();
                // Resume case: the player was prepared before and only paused.
                if (prepared) {
                    builder = new NotificationCompat.Builder(getBaseContext());
                    builder.setContentIntent(pi).setOnlyAlertOnce(true).setSmallIcon(R.drawable.fbleu_herault).setContentTitle("France Bleu Hérault").setPriority(Notification.PRIORITY_HIGH).setWhen(System.currentTimeMillis()).setContentText("En écoute").setAutoCancel(false).addAction(R.drawable.ic_action_pause_white, "Pause", pause_PI).addAction(R.drawable.ic_action_stop_white, "Stop", stop_PI);
                    nm.notify(1500, builder.build());
                    media.start();

                    playing = true;
                    beeing_prepared = false;
                    Sent("En écoute", View.GONE, View.VISIBLE, View.VISIBLE);
                } else if (!beeing_prepared) {
                    // The stop code is -1 while loading, and pause stays visible so a user can
                    // cancel the load.
                    Sent("Chargement...", View.GONE, View.VISIBLE, -1);
                    builder = new NotificationCompat.Builder(getBaseContext());
                    builder.setContentIntent(pi).setOnlyAlertOnce(true).setSmallIcon(R.drawable.fbleu_herault).setContentTitle("France Bleu Hérault").setPriority(Notification.PRIORITY_HIGH).setWhen(System.currentTimeMillis()).setContentText("Chargement...").setAutoCancel(false).addAction(R.drawable.ic_action_pause_white, "Pause", pause_PI).addAction(R.drawable.ic_action_stop_white, "Stop", stop_PI);
                    nm.notify(1500, builder.build());
                    // Set before prepareAsync so that a second Play during loading falls through
                    // both branches and starts nothing twice.
                    beeing_prepared = true;
                    media.prepareAsync();
                    media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            builder = new NotificationCompat.Builder(getBaseContext());
                            builder.setContentIntent(pi).setOnlyAlertOnce(true).setSmallIcon(R.drawable.fbleu_herault).setContentTitle("France Bleu Hérault").setPriority(Notification.PRIORITY_HIGH).setWhen(System.currentTimeMillis()).setContentText("En écoute").setAutoCancel(false).addAction(R.drawable.ic_action_pause_white, "Pause", pause_PI).addAction(R.drawable.ic_action_stop_white, "Stop", stop_PI);
                            Notification n = builder.build();
                            // Same id 1500, so the foreground notification replaces the
                            // Chargement... one.
                            startForeground(1500,n);
                            media.start();
                            prepared = true;
                            beeing_prepared = false;
                            playing = true;

                            Sent("En écoute", -1, View.VISIBLE, View.VISIBLE);
                        }
                    });
                }

                media.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            }
        }
    }



    /**
     * While loading, there is no audio to pause, so the player is torn down and the service
     * stopped, and the next Play starts from scratch. Otherwise the player pauses with prepared
     * kept true, and the notification swaps Pause for Reprendre.
     */
    public void Pause(){
        if (media != null) {
            playing = false;
            Sent("Pause", View.VISIBLE, View.GONE, -1);
            if (beeing_prepared) {
                media.reset();
                media.release();
                media = null;
                prepared = false;
                stopForeground(true);
                nm.cancel(1500);
                // Second broadcast with all codes -1 follows the Pause one in the loading case.
                Sent("", -1, -1, -1);
                stopSelf();
            }
            else {
                builder = new NotificationCompat.Builder(getBaseContext());
                builder.setContentIntent(pi).setOnlyAlertOnce(true).setSmallIcon(R.drawable.fbleu_herault).setContentTitle("France Bleu Hérault").setPriority(Notification.PRIORITY_HIGH).setWhen(System.currentTimeMillis()).setContentText("Pause").setAutoCancel(false).addAction(R.drawable.ic_action_play_white, "Reprendre", play_PI).addAction(R.drawable.ic_action_stop_white, "Stop", stop_PI);
                nm.notify(1500, builder.build());
                media.pause();
            }
            // Cleared in both cases, so a later Play never thinks a load is still pending.
            beeing_prepared = false;
            if(wifiLock!=null && wifiLock.isHeld())wifiLock.release();
        }
    }

    /**
     * Without a player nothing happens, not even stopSelf. Otherwise everything is released and
     * the service ends, and the next start intent creates a new one.
     */
    public void Stop() {
        if (media != null) {
            media.reset();
            media.release();
            media = null;
            stopForeground(true);
            playing = false;
            prepared = false;
            nm.cancel(1500);
            Sent("", View.VISIBLE, View.GONE, View.GONE);
            beeing_prepared = false;
            if(wifiLock!=null && wifiLock.isHeld())wifiLock.release();
            stopSelf();
        }
    }


    /**
     * The failed player is stopped and released as Stop does, so the next Play starts anew. The
     * error text is sent last, so it stays on the screen.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Stop();
        nm.cancel(1500);
        Sent("Erreur : "+what, View.VISIBLE, View.GONE, View.GONE);
        return false;
    }

}
