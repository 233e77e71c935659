/*
 * Watches one team's fixtures on a remote XML feed and turns live match changes into Android
 * notifications. On creation, CheckMatch runs StartMatch on a worker thread, which returns either
 * a delay in milliseconds or -2 for a match in progress. A delay becomes an RTC_WAKEUP alarm that
 * broadcasts to MHSC_receiver. A -2 makes StartDirect call Live every three minutes on the shared
 * Timer. Live compares each fetched score with the one saved in the MATCH_EN_DIRECT preferences to
 * raise goal, kick-off, score and end notifications, and stops the Timer and wake lock once the
 * status or CheckEnd says the match is over.
 */
package ixvaria.MHSC.app.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import ixvaria.MHSC.app.MHSC;
import ixvaria.MHSC.app.R;
import ixvaria.MHSC.fonctions.MHSC_WakeLock;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * onBind returns null, so the service is driven only by start intents and by the alarm it sets on
 * itself.
 */
@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class MHSC_match extends Service {
	
	// One preference file holds both the user's switches (notifications_score,
	// notifications_match) and the last seen match state (match_live_* keys); Live opens it with
	// MODE_MULTI_PROCESS so values written by other processes are read again.
	private final static String PREFERENCE_NAME = "MATCH_EN_DIRECT";
	// Drives the three-minute live loop; once cancel() has been called a java.util.Timer throws on
	// any new schedule, so a fresh loop needs the new Timer that onCreate builds.
	private Timer timer;
	private Handler MyHandler;
	// Only used for its TimeSupp check on the match status in StartMatch.
	private MHSC_fonctions functions;
	// Team identifier sent as a query parameter to the fixture feed; Live also passes it to the
	// activity as id_team.
	private String id_equipe;
	private Context context;
	// boucle_count counts Live runs since CheckMatch last reset it (50 makes the score
	// notification dismissable, 60 ends the loop); error counts StartMatch failures since its last
	// successful parse, and retries stop at 20.
	private int boucle_count, error;
	// Match identifier written by StartMatch and read by CheckMatch when it hands a live match to
	// StartDirect.
	private String id;
	private NotificationManager notificationManager;
	// Broadcast PendingIntent fired by the alarm; onDestroy cancels the alarm with this same
	// object.
	private PendingIntent sender;
	private AlarmManager alarm;
	
	// Builds the shared state before the first check, because CheckMatch's thread reads timer,
	// alarm, sender and notificationManager.
	@Override
    public void onCreate() {
        super.onCreate();
        
        System.out.println("Create match");
        
        this.functions = new MHSC_fonctions();
        this.timer = new Timer();
        this.boucle_count = 0;
        this.error = 0;
        this.id_equipe = "906";
        this.context = this;
        this.id = null;
        
        // Request code 365742 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent of this
        // kind, so only the newest carries the "match"="true" extra.
        Intent i = new Intent(context, MHSC_receiver.class);
        i.putExtra("match", "true");
        this.sender = PendingIntent.getBroadcast(context, 365742, i, PendingIntent.FLAG_CANCEL_CURRENT);
    	this.alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Called directly rather than posted, but run() only starts a worker thread, so
        // StartMatch's network calls and sleeps never block the main thread.
        this.CheckMatch.run();
    }

	// Decides what happens next from StartMatch's result: a positive delay, -2 for a live match,
	// or anything else. Every branch ends by scheduling the alarm, so the service checks again
	// later.
	private Runnable CheckMatch = new Runnable() {
		public void run() {
			new Thread() {
				public void run() {
					// Can block for many minutes, since each failure in StartMatch sleeps 60
					// seconds before retrying, up to 20 times.
					long time = StartMatch(id_equipe);
					boucle_count = 0;
					
					System.out.println("CheckMatch, time = "+time);
					
					// A future match: the ongoing score notification 956548 is removed and the
					// wake lock is released until the alarm fires. For example, a 14-hour wait of
					// 50,400,000 ms is halved to 25,200,000 ms (7 h).
					if(time > 0) {
						if(time > 36000000) time = time/2;// Si attendre plus de 10h, alors on divise par deux pour faire une vérification en cours de route
						if(notificationManager != null) notificationManager.cancel(956548);
						MHSC_WakeLock.release();
					} else if(time == -2){
						StartDirect(id, time);
						time = 172800000;//2jours
					} else {
						if(notificationManager != null) notificationManager.cancel(956548);
						time = 172800000;//2jours
						MHSC_WakeLock.release();
					}
					
					System.out.println("TIME MATCH = "+time);
					// The delay is added to wall-clock time, and the alarm wakes the device to
					// deliver the broadcast even if it is asleep.
					alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time, MHSC_match.this.sender);
				}
			}.start();
		}
	};
	
	// Acquires the wake lock, then polls Live at a fixed rate of 180,000 ms (3 min) with no
	// initial delay; time is passed to Live unchanged. boucle_count is incremented after each Live
	// call, so the first call sees 0.
	public void StartDirect(final String id, final long time) {
		System.out.println("Start Direct");
		new Thread() {
			public void run() {
				MHSC_WakeLock.acquire(context);
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						System.out.println("Boucle Direct");
						Live(id, time);
						boucle_count++;
					}
				},0,180000); 
			}
		}.start();
	}

	// One poll of the live feed for match id. It reads the first <match> element, compares its
	// score with the saved snapshot to detect goals, stores the new snapshot, updates the ongoing
	// score notification and, when the match ends or is postponed, stops the loop and posts a
	// closing notification. Only parser and I/O exceptions are caught and printed; the loop
	// continues on the next tick.
	@SuppressLint("DefaultLocale")
	public void Live(String id, long time) {
		try {
			System.out.println("Live");
			
			// Read on every tick, so a changed switch applies at the next poll; both switches
			// default to true.
			SharedPreferences pref_notifications = getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
			boolean display_score = pref_notifications.getBoolean("notifications_score", true);
			boolean display_buts = pref_notifications.getBoolean("notifications_match", true);
			
			System.out.println(display_buts+" "+display_score);
			
			// One intent, with extras class=MHSC_live, refresh and id_team, is shared by every
			// notification built in this call and opens MHSC.
			Intent i = new Intent(this, MHSC.class);
			i.putExtra("class", "MHSC_live");
			i.putExtra("refresh", "true");
			i.putExtra("id_team", id_equipe);
	        
			URL url_match_live = new URL("http://android.matchendirect.fr/match.php?f_id_match="+id);
			DocumentBuilderFactory dbf_match_live = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db_match_live = dbf_match_live.newDocumentBuilder();
	        Document doc_match_live = db_match_live.parse(new InputSource(url_match_live.openStream()));
	        doc_match_live.getDocumentElement().normalize();
	        NodeList tmpTableauNodeList_match_live = doc_match_live.getElementsByTagName("match");
	        // Only the first <match> element in the response is used.
	        Element match_details = (Element) tmpTableauNodeList_match_live.item(0);
	        
	        String equipe_dom = match_details.getAttribute("eq1");
	        String equipe_ext = match_details.getAttribute("eq2");
	        String temps = match_details.getAttribute("status");
	        String score = match_details.getAttribute("score");
	        String competition = match_details.getAttribute("libelle_competition");
	        String live = match_details.getAttribute("live"); 
	        
	        // Defaults to "0", so on the first poll of a new match the goal comparison is skipped
	        // and the match is only recorded.
	        String prefs_id = pref_notifications.getString("match_live_id", "0");
	        
	        // Goals are detected only when the stored snapshot belongs to this same match and the
	        // feed marks it live="1"; the previous score is whatever the last tick committed.
	        if(prefs_id.equals(id) && live.equals("1")) {
	        	String score_precedent = pref_notifications.getString("match_live_score", null);
	        	
	        	// Both scores must contain "-" and must not be a bare "-" once spaces are removed.
	        	// For example, "2 - 1" passes, while " - " before kick-off fails and skips goal
	        	// detection.
	        	if(score_precedent != null && score_precedent.indexOf("-") != -1 && !score_precedent.equals("") && score != null && score.indexOf("-") != -1 && !score.equals("") &&
	        			!score.replaceAll(" ", "").equals("-") && !score_precedent.replaceAll(" ", "").equals("-")) {
	        		// Splitting "2 - 1" on "-" gives "2 " and " 1", which become "2" and "1" once
	        		// spaces are removed.
	        		String[] split_score = score_precedent.split("-");
	        		String score_eq1_prec = split_score[0].replaceAll(" ", "");
	        		String score_eq2_prec = split_score[1].replaceAll(" ", "");
	        		
	        		String[] split_score_actual = score.split("-");
	        		String score_eq1_actu = split_score_actual[0].replaceAll(" ", "");
	        		String score_eq2_actu = split_score_actual[1].replaceAll(" ", "");
	        		
	        		// But pour l'équipe 1 :
	        		if(Integer.parseInt(score_eq1_actu) > Integer.parseInt(score_eq1_prec) && display_buts) {
	        			// Home goal, raised only when the team-1 count went up since the last tick
	        			// and notifications_match is on. The title ends with " !" when the home
	        			// name contains "montpellier" (any case), and with "..." otherwise.
	        			String title = "But pour "+equipe_dom;
	        			String desc = "";
	        			String joueur_but = null;
	        			int buts = 0;
	        			
	        			if(equipe_dom.toLowerCase().indexOf("montpellier") != -1) title = title+" !";
	        			else title = title+"...";
	        			
	        			NodeList evenements = doc_match_live.getElementsByTagName("evenement");
        				
        				System.out.println("But ! "+evenements.getLength());
        				
        				// Finds the scorer by counting team-1 events with flag_type 1, 2 or 7 in
        				// document order; the event whose running count equals the current team-1
        				// score names the scorer. With a score of 2, the second such event is
        				// taken and counting stops. With fewer events than goals, joueur_but stays
        				// null.
        				for(int i1 = 0 ; i1 < evenements.getLength() ; i1++){
        					Element evenements_e = (Element) evenements.item(i1);
        					
        					int flag_type = Integer.parseInt(evenements_e.getAttribute("flag_type"));
        					String joueur = evenements_e.getAttribute("joueur");
        					int num_equip = Integer.parseInt(evenements_e.getAttribute("num_eq"));
        					
        					if(num_equip == 1 && (flag_type == 1 || flag_type == 2 || flag_type == 7) && joueur_but == null) {
        						buts++;
        						
        						System.out.println("But (check) ! "+buts+" "+score_eq1_actu);
        						
        						if(buts == Integer.parseInt(score_eq1_actu)) {
        							joueur_but = joueur;
        							System.out.println(joueur_but);
        						}
        					}
        				}
        				
        				// With the score notification off, the full score goes in the text and the
        				// scorer in the title; with it on, the text names only the scorer, since
        				// the ongoing notification already shows the score.
        				if(!display_score) {
        					desc = equipe_dom+" "+score_eq1_actu+" - "+score_eq2_actu+" "+equipe_ext+" ("+temps+")";
        					if(joueur_but != null) title = title+" ("+joueur_but+")";
        					else System.out.println("joueur_but == null");
        				} else if(joueur_but != null) {
        					if(equipe_dom.toLowerCase().indexOf("montpellier") != -1) desc = "But de "+joueur_but+" !";
        					else desc = "But de "+joueur_but+".";
        				} else System.out.println("joueur_but == null");
        						
        				// A time-based request code gives each goal its own PendingIntent; the +1,
        				// +2 and +3 offsets used later keep notifications built in the same
        				// millisecond from colliding.
        				PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_CANCEL_CURRENT);
        				Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo_notifs).setTicker(title).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent).build();
        				notification.flags |= Notification.FLAG_AUTO_CANCEL;
        				notification.defaults |= Notification.DEFAULT_VIBRATE;
        				notification.defaults |= Notification.DEFAULT_LIGHTS;
        				
        				// The sound depends on whether the scoring side's name contains
        				// "montpellier".
        				if(equipe_dom.toLowerCase().indexOf("montpellier") != -1) notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.but_mhsc);
            			else notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.but_adverse);
						   				
        				// Fixed id 84630 for home goals: cancelling first makes a new goal alert
        				// again instead of silently replacing the previous home-goal notification.
        				if(notificationManager != null) {
    						notificationManager.cancel(84630);
    						notificationManager.notify(84630, notification);
    					}
	        		}
	        		
	        		// But pour l'équipe 2 :
	        		if(Integer.parseInt(score_eq2_actu) > Integer.parseInt(score_eq2_prec) && display_buts) {
	        			// Same as the team-1 branch for team 2: team-2 events, id 84631, request
	        			// code offset +1. The score text still lists the home team first.
	        			String title = "But pour "+equipe_ext;
	        			String desc = "";
	        			String joueur_but = null;
	        			int buts = 0;
	        			
	        			if(equipe_ext.toLowerCase().indexOf("montpellier") != -1) title = title+" !";
	        			else title = title+"...";
	        			
	        			NodeList evenements = doc_match_live.getElementsByTagName("evenement");
        				
        				System.out.println("Buts ! "+evenements.getLength());
        				
        				// Counts team-2 events with flag_type 1, 2 or 7; the one whose count
        				// equals the team-2 score names the scorer.
        				for(int i1 = 0 ; i1 < evenements.getLength() ; i1++){
        					Element evenements_e = (Element) evenements.item(i1);
        					
        					int flag_type = Integer.parseInt(evenements_e.getAttribute("flag_type"));
        					String joueur = evenements_e.getAttribute("joueur");
        					int num_equip = Integer.parseInt(evenements_e.getAttribute("num_eq"));
        					
        					if(num_equip == 2 && (flag_type == 1 || flag_type == 2 || flag_type == 7) && joueur_but == null) {
        						buts++;
        						
        						System.out.println("Check buts "+buts+" "+score_eq2_actu);
        						
        						if(buts == Integer.parseInt(score_eq2_actu)) {
        							joueur_but = joueur;
        							System.out.println(joueur_but);
        						}
        					}
        				}
        				
        				if(!display_score) {
        					desc = equipe_dom+" "+score_eq1_actu+" - "+score_eq2_actu+" "+equipe_ext+" ("+temps+")";
        					if(joueur_but != null) title = title+" ("+joueur_but+")";
        					else System.out.println("joueur_but == null");
        				} else if(joueur_but != null) {
        					if(equipe_ext.toLowerCase().indexOf("montpellier") != -1) desc = "But de "+joueur_but+" !";
        					else desc = "But de "+joueur_but+".";
        				} else System.out.println("joueur_but == null");
        						
        				PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis()+1, i, PendingIntent.FLAG_CANCEL_CURRENT);
        				Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo_notifs).setTicker(title).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent).build();
        				notification.flags |= Notification.FLAG_AUTO_CANCEL;
        				notification.defaults |= Notification.DEFAULT_VIBRATE;
        				notification.defaults |= Notification.DEFAULT_LIGHTS;
        				
        				if(equipe_ext.toLowerCase().indexOf("montpellier") != -1) notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.but_mhsc);
            			else notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.but_adverse);
						   				
        				if(notificationManager != null) {
    						notificationManager.cancel(84631);
    						notificationManager.notify(84631, notification);
    					}
	        		}
	        	}
				
				// Saves the snapshot the next tick compares against; commit() writes it before the
				// method goes on.
				SharedPreferences.Editor editor = pref_notifications.edit();

				editor.putString("match_live_id", id);
				editor.putString("match_live_eq1", equipe_dom);
				editor.putString("match_live_eq2", equipe_ext);
				editor.putString("match_live_temps", temps);
				editor.putString("match_live_score", score);
				editor.putString("match_live_competition", competition);
							
				editor.commit();
			} else if(live.equals("1") || (temps.replaceAll("'", "").matches(".*\\d.*") && temps.indexOf(":") == -1)) {
				SharedPreferences.Editor editor = pref_notifications.edit();

				editor.putString("match_live_id", id);
				editor.putString("match_live_eq1", equipe_dom);
				editor.putString("match_live_eq2", equipe_ext);
				editor.putString("match_live_temps", temps);
				editor.putString("match_live_score", score);
				editor.putString("match_live_competition", competition);
							
				editor.commit();
				
				// The kick-off alert needs a leading minute of at most 5; for example, "3'" gives
				// 3. Once the id is stored and live is "1", later ticks take the goal branch
				// instead, which limits repeats.
				if(temps != null && !temps.equals("") && temps.replaceAll("'", "").matches(".*\\d.*") && Integer.parseInt(temps.replaceAll("\\D.*", "")) <= 5){
					String desc = "Début du match entre "+equipe_dom+" et "+equipe_ext+".";
	        		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis()+2, i, PendingIntent.FLAG_CANCEL_CURRENT);
	        		Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo_notifs).setTicker("Début du match !").setWhen(System.currentTimeMillis()).setContentTitle("Début du match !").setContentText(desc).setContentIntent(pendingIntent).build();
	        		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        		notification.defaults |= Notification.DEFAULT_VIBRATE;
	        		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.coup_envoi);
	        		notification.defaults |= Notification.DEFAULT_LIGHTS;
	        		
	        		if(notificationManager != null) {
						// Fixed id 84633: each kick-off alert replaces the previous one.
						notificationManager.cancel(84633);
						notificationManager.notify(84633, notification);
					}
				}
			}
			
			boolean match_end = false;
			boolean report = false;
			
			// An explicit finish: the feed reports live="0" and status "terminé" (any case) for
			// the match already stored.
			if(live.equals("0") && prefs_id.equals(id) && temps.toLowerCase().equals("terminé")) {
				match_end = true;
			}
			
			// Apostrophes are removed before the status is passed, so "90+3'" reaches CheckEnd as
			// "90+3".
			boolean check_end = CheckEnd(doc_match_live, competition, temps.replaceAll("'", ""));
			
			// Postponement is detected by "rep" in the lower-cased status.
			if(temps.toLowerCase().replaceAll("é", "e").replaceAll("è", "").indexOf("rep") != -1) report = true;
			
			// The ongoing score notification uses fixed id 956548, the same id CheckMatch cancels
			// when no match is live.
			if(display_score) {
				System.out.println("Display Score");
				
				if(score.indexOf("-") != -1) {
					String[] split_score_actual = score.split("-");
	        		String score_eq1_actu = split_score_actual[0].replaceAll(" ", "");
	        		String score_eq2_actu = split_score_actual[1].replaceAll(" ", "");
	        		
	        		// Both halves empty, as in a "-" score before kick-off, is shown as 0 - 0 at
	        		// 0'.
	        		if(score_eq1_actu.equals("") && score_eq2_actu.equals("")) {
	        			score_eq1_actu = "0";
	        			score_eq2_actu = "0";
	        			temps = "0'";
	        		}
	         					
					String title = "Match en direct du MHSC";
					String desc = equipe_dom+" "+score_eq1_actu+" - "+score_eq2_actu+" "+equipe_ext+" ("+temps+")";
							
					// Fixed request code 956548 with FLAG_UPDATE_CURRENT reuses one PendingIntent
					// and refreshes its extras each tick.
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 956548, i, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo_notifs).setTicker(title).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent).build();
					// ONLY_ALERT_ONCE keeps the three-minute updates silent. NO_CLEAR pins the
					// notification while the match runs. At the end, after a postponement, or
					// after 50 ticks (150 min), it becomes auto-cancel instead.
					notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
					
					if(match_end || check_end || report || boucle_count >= 50) notification.flags |= Notification.FLAG_AUTO_CANCEL;
					else notification.flags |= Notification.FLAG_NO_CLEAR;
					
					if(notificationManager != null) notificationManager.notify(956548, notification);
				}
			}
			
			// Stops the loop at the end of the match, on postponement, or after 60 ticks (180
			// min). cancel() stops future runs, though the current run finishes. The wake lock
			// from StartDirect is released here.
			if(match_end || check_end || report || boucle_count >= 60) {
				timer.cancel();
				timer.purge();
				
				MHSC_WakeLock.release();
				
				String desc = "";
				String title = "";
				
				// Hitting 60 ticks is reported like a postponement: the counter is reset and the
				// pinned score notification is removed. Without report, the closing notification
				// below is not shown.
				if(report || boucle_count >= 60) {
					title = "Match reporté !";
					boucle_count = 0;
					if(notificationManager != null) notificationManager.cancel(956548);
				} else if(match_end || check_end) {
					
					// With the score notification off, the final score goes in the text; with it
					// on, the text stays empty unless the ranking below fills it.
					title = "Fin du match !";
					
					if(!display_score) {
						if(score.indexOf("-") != -1) {
							String[] split_score_actual = score.split("-");
			        		String score_eq1_actu = split_score_actual[0].replaceAll(" ", "");
			        		String score_eq2_actu = split_score_actual[1].replaceAll(" ", "");
			        		desc = equipe_dom+" "+score_eq1_actu+" - "+score_eq2_actu+" "+equipe_ext+" ("+temps+")";
						} else {
							desc = "Fin de "+equipe_dom+" - "+equipe_ext;
						}
					}
					
					// Stays 0 if no ranking row matches, so the text built above is kept.
					int position_equipe = 0;
					
					// Ranking request with 10-second connect and read timeouts. A failure is only
					// printed, and the end-of-match notification still goes out with the earlier
					// text.
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet httpget = new HttpGet("http://android.matchendirect.fr/liste_classement.php?f_id_pays=76");
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
						HttpConnectionParams.setSoTimeout(httpParameters, 10000);
						httpget.setParams(httpParameters);
						InputStream is = httpclient.execute(httpget).getEntity().getContent();

						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				        DocumentBuilder db = dbf.newDocumentBuilder();
				        Document doc = db.parse(is); 
				        doc.getDocumentElement().normalize();
				        
				        // Only the first <comp> element is scanned, and the position of the last
				        // <equipe> whose libelle contains "montpellier" is kept.
				        NodeList ClassementNodeList = doc.getElementsByTagName("comp");
				        Element Ligue1 = (Element) ClassementNodeList.item(0);
				        NodeList Ligue1NodeList = Ligue1.getElementsByTagName("equipe");
				        ArrayList<HashMap<String, String>> classementMap = new ArrayList<HashMap<String, String>>();
				        
				        for(int i1 = 0 ; i1 < Ligue1NodeList.getLength() ; i1++){
							Element element = (Element) Ligue1NodeList.item(i1);
							
							if(element.getAttribute("libelle").toLowerCase().indexOf("montpellier") != -1) {
				   				position_equipe = Integer.parseInt(element.getAttribute("position"));
				   			}
				   		}
						
						// The ranking replaces the earlier text. For example, position 1 gives
						// "Montpellier est 1er !" and 5 gives "Montpellier est 5ème.".
						if(position_equipe != 0) {
							if(position_equipe == 1) desc = "Montpellier est 1er !";
							else desc = "Montpellier est "+position_equipe+"ème.";
						}
						
						// Appends the score again, without the match time, when the score
						// notification is off.
						if(score.indexOf("-") != -1 && !display_score) {
							String[] split_score_actual = score.split("-");
			        		String score_eq1_actu = split_score_actual[0].replaceAll(" ", "");
			        		String score_eq2_actu = split_score_actual[1].replaceAll(" ", "");
							desc = desc+" "+equipe_dom+" "+score_eq1_actu+" - "+score_eq2_actu+" "+equipe_ext;
						}
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Posted only for an end or postponement within fewer than 50 ticks. Fixed id
				// 84634 is cancelled first so the alert sounds again.
				if((match_end || check_end || report) && boucle_count < 50) {
					PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis()+3, i, PendingIntent.FLAG_CANCEL_CURRENT);
					Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo_notifs).setTicker(title).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent).build();
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					// A postponement keeps the default notification with no custom sound; only an
					// ended match plays fin_match.
					if(!report) notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.fin_match);
					
					if(notificationManager != null) {
						notificationManager.cancel(84634);
						notificationManager.notify(84634, notification);
					}
				}
			}
			
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} 
	}

	// Returns milliseconds until the next check: -2 when a match is live, -1 when no future date
	// exists, 0 when the first match fits no case, and 43,200,000 (12 h) after 20 failures. It
	// reads the team's <date> and <match> lists and may also set id.
	@SuppressLint("SimpleDateFormat")
	public long StartMatch(String id_equipe) {
		long wait_time = 0;
		boolean match_today = false;
		int day_until_match = 0;
		
		try {			
			URL url = new URL("http://android.matchendirect.fr/liste_match.php?f_liste_id_equipe="+id_equipe);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(new InputSource(url.openStream()));
	        doc.getDocumentElement().normalize();
	        
	        NodeList MatchNodeList = doc.getElementsByTagName("match");
	        NodeList DateNodeList = doc.getElementsByTagName("date");
	        
	        System.out.println("---------------- MATCH INFOS --------------------------");
	        
	        error = 0;
	        
	        // Dates are compared as eight-digit numbers with the dashes removed, which keeps
	        // calendar order. match_today is set by a date equal to today unless the first match's
	        // status is "fin". day_until_match comes from the first future date seen before any
	        // match today.
	        for(int i = 0 ; i < DateNodeList.getLength() ; i++){
				Element element = (Element) DateNodeList.item(i);
				 
				String date_match_xml = element.getAttribute("date");
				
				Calendar c = Calendar.getInstance();
					
				SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
				String current_date = dfDate_day.format(c.getTime());
				
				Date date = dfDate_day.parse(date_match_xml);
				Date date1 = dfDate_day.parse(current_date);
				
				String date_match = date_match_xml.replaceAll("-", "");
				current_date = current_date.replaceAll("-", "");
				    
				if(Integer.parseInt(date_match) == Integer.parseInt(current_date) && !match_today) {
					match_today = true;
					
					if(MatchNodeList.getLength() > 0) {
						Element element2 = (Element) MatchNodeList.item(0);
						
						if(element2.getAttribute("status").toLowerCase().equals("fin")) {
							match_today = false;
						}
					}
				} else if(Integer.parseInt(date_match) > Integer.parseInt(current_date) && !match_today && day_until_match == 0) {
					match_today = false;
					// The gap between the two midnights is divided by 86,400,000 and truncated to
					// whole days; for example, a date two days ahead gives 2.
					day_until_match = (int) ((date.getTime() - date1.getTime()) / (24*3600*1000));
				}
		   	}
	        
	        System.out.println("Match_today = "+match_today);
	        System.out.println("Day until match = "+day_until_match);

	        // Only the first <match> element decides the result.
	        if(MatchNodeList.getLength() > 0) {
	        	Element element  = (Element) MatchNodeList.item(0);
			        
	        	// Treated as live when the feed flags live="1", when the status is a minute (a
	        	// digit and no colon), or when TimeSupp accepts the status for a match today that
	        	// is not "fin".
	        	if(element.getAttribute("live").equals("1") || (element.getAttribute("status").replaceAll("'", "").matches(".*\\d.*") && element.getAttribute("status").indexOf(":") == -1) || 
	        			(functions.TimeSupp(element.getAttribute("status")) && match_today && !element.getAttribute("status").toLowerCase().equals("fin"))) {
	        		System.out.println("Start Live");
	        		
	        		wait_time = -2;
	        		this.id = element.getAttribute("id");
	        	} else if(element.getAttribute("status").toLowerCase().equals("fin")) {
	        		wait_time = 172800000;//On attend 2 jours minimum
	        		
	        		System.out.println("Fin du match pour cette soirée, wait_time = "+wait_time);
	        	} else if(element.getAttribute("status").toLowerCase().replaceAll("é", "e").replaceAll("è", "e").indexOf("rep") != -1) {
	        		wait_time = 21600000;//On attend 6h minimum
	        		
	        		System.out.println("Match reporté, wait_time = "+wait_time);
	        	} else {
	        		// A kick-off status "HH:mm" is turned into a wait measured from the current
	        		// hour and minute; seconds are ignored. For example, "21:00" at 18:30 gives
	        		// 75,600,000 - 66,600,000 = 9,000,000 ms (2.5 h).
	        		String time = element.getAttribute("status");
	        		
	        		if(time.indexOf(":") != -1) {
	        			String[] split = time.split(":");
	        			
	        			long heures = Integer.parseInt(split[0]);
	        			long minutes = Integer.parseInt(split[1]);
	        		
	        			long date_time = (heures*3600*1000)+(minutes*60*1000);

	        			Calendar c = Calendar.getInstance();   
	        			long actual_hour = c.get(Calendar.HOUR_OF_DAY);
	        			long actual_min = c.get(Calendar.MINUTE);
	        			
	        			long actual_time = (actual_hour*3600*1000)+(actual_min*60*1000);
	        			
	        			this.id = element.getAttribute("id");
	        			wait_time = date_time-actual_time; 
	        			 	
	        			// A match on a later day adds whole days. For example, 2 days adds
	        			// 172,800,000 ms, so "21:00" two days ahead, checked at 18:30, gives
	        			// 181,800,000 ms.
	        			if(!match_today) {
	        				wait_time += (86400L*1000*day_until_match);
	        				System.out.println("Match dans plusieurs jours, wait_time = "+wait_time);
	        			} else {
	        				System.out.println("Match aujourd'hui, wait_time = "+wait_time);        					
	        			}
	        		} else if(time.toLowerCase().equals("fin")) {
	        			if(!element.getAttribute("score").replaceAll(" ", "").equals("-") && !element.getAttribute("score").replaceAll(" ", "").equals("")) {
		        			System.out.println("Deuxieme , wait_time = "+wait_time);
	        				wait_time = 172800000;
	        			}
	        		}
	        	}
	        } else if (DateNodeList.getLength() > 0) {
	        	/*Date du prochain match (tout type compétition en théorie)*/
	        	String date = null;
	        	
	        	// With no <match> element, the first date after today is found, and a second
	        	// request for that date supplies the kick-off time.
	        	boolean found = false;
	        	
	        	for(int i = 0 ; i < DateNodeList.getLength() ; i++){	
					Element element = (Element) DateNodeList.item(i);
					
					String date_match = element.getAttribute("date");
					
					Calendar c = Calendar.getInstance();
						
					SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
					String current_date = dfDate_day.format(c.getTime());
					
					date_match = date_match.replaceAll("-", "");
					current_date = current_date.replaceAll("-", "");
			        
					if(current_date.length() != 0 && date_match.length() != 0) {
						if(Integer.parseInt(date_match) > Integer.parseInt(current_date) && !found) {
			        		found = true;
			        		date = element.getAttribute("date");
			        	}
					}
			   	}
	        	
	        	// -1 tells CheckMatch that no upcoming date exists.
	        	if(!found && date == null) return -1;
	        
	        	URL url_date = new URL("http://android.matchendirect.fr/liste_match.php?f_liste_id_equipe="+id_equipe+"&f_date="+date);
	        	DocumentBuilderFactory dbf_date = DocumentBuilderFactory.newInstance();
	            DocumentBuilder db_date = dbf_date.newDocumentBuilder();
	            Document doc_date = db_date.parse(new InputSource(url_date.openStream()));
	            doc_date.getDocumentElement().normalize();
	            
	            NodeList MatchNodeListDate = doc_date.getElementsByTagName("match");
	            Element element1 = (Element) MatchNodeListDate.item(0);
	            
	            String time = element1.getAttribute("status");
	            
	            int heures = 0, minutes = 0;
	            
	            // Without a colon the hour and minute stay 0, so the wait runs to midnight at the
	            // start of that date.
	            if(time.indexOf(":") != -1) {
	            	String[] split = time.split(":");
	            	
	            	heures = Integer.parseInt(split[0]);
	            	minutes = Integer.parseInt(split[1]);
	            }
	        	
	        	// Builds, for example, "…-20-0" for 20:00. SimpleDateFormat is lenient by default,
	        	// so the single-digit minute still parses with the two-digit "mm" pattern.
	        	date = date+"-"+heures+"-"+minutes;
	        	
	        	SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	    		Date date_timestamp = dfDate_day.parse(date);    		
	        	
	        	this.id = element1.getAttribute("id");
	        	
	        	long timestamp = date_timestamp.getTime();
	        	// Relative to the current time; a kick-off already past gives a negative value.
	        	wait_time = timestamp - System.currentTimeMillis();
	        	
	        	return wait_time;
	        }
	        
	        return wait_time;
		} catch (SAXException e) {
			// Every failure waits 60 seconds on the calling thread and then retries the whole
			// method recursively. error goes back to 0 only after a successful parse, so after 20
			// failures in a row the call falls through to the 12-hour default.
			e.printStackTrace();
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			error++;
			
			if(error < 20) return StartMatch(id_equipe);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			error++;
			
			if(error < 20) return StartMatch(id_equipe);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			error++;
			
			if(error < 20) return StartMatch(id_equipe);
		} catch (ParseException e) {
			e.printStackTrace();
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			error++;
			
			if(error < 20) return StartMatch(id_equipe);
		}
		
		return 43200000;//Temps par défaut si error
	}

	// Ends the match by counting "sifflet" comments: 4 whistles count only in a competition whose
	// name contains both "ligue" and "1", with a minute of at least 90. 8 whistles count in any
	// competition at 120 or more.
	public boolean CheckEnd(Document doc_match_live, String competition, String temps) {
		NodeList CommentairesList = doc_match_live.getElementsByTagName("commentaire");
	    
       // temps_int stays 0 for a status with no digit, so neither end rule can match.
       int sifflet_number = 0, temps_int = 0;
       
       for(int i = 0 ; i<CommentairesList.getLength() ; i++) {
			Element element = (Element) CommentairesList.item(i);
			if(element.getAttribute("identifiant_image").equals("sifflet")) {
				sifflet_number++;
			}
       }
       
		// The minute is the status's leading number: "45+2" in stoppage time gives 45, and a
		// kick-off time "20:00" still shown once the match should have started gives 20.
		if(temps.matches(".*\\d.*")) {
			temps_int = Integer.parseInt(temps.replaceAll("\\D.*", ""));
		}
		
		// For example, "Ligue 1" with 4 whistles and "90+2" gives 90, so true. The same counts in
		// a competition name lacking "ligue" or "1" give false until 8 whistles at minute 120.
		if((sifflet_number == 4 && competition.toLowerCase().indexOf("ligue") != -1 && competition.toLowerCase().indexOf("1") != -1 && temps_int >= 90) ||
				(sifflet_number == 8 && temps_int >= 120)) return true;
		else return false;
	}
	
	// Stops any live loop and cancels the alarm through the same sender, so no further wake-up
	// from this service remains scheduled.
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		System.out.println("Destroy Match");
		
		this.timer.cancel();
		this.timer.purge();
		if(alarm != null) alarm.cancel(sender);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
}
