/*
 * Downloads an articles page, a photo-gallery page and a video JSON feed, caches each parsed item
 * on disk and in shared preferences, and posts a notification for items not seen before.
 * StartTimer is reached from onCreate and through the binder. It runs CheckNotifs on a new thread
 * and sets an alarm that broadcasts to MHSC_receiver after the delay. CheckNotifs handles four
 * sections in turn, each gated by its own preference flag. A web section counts new items as the
 * growth in its cached title files across one save pass, while the video section counts ids that
 * have no id file yet. Each section keeps running totals, joined titles and seen ids in the
 * NOTIFICATIONS preferences, so a later notification still includes items counted earlier.
 * onDestroy cancels the alarm and releases the wake lock.
 */
package ixvaria.MHSC.app.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;

import ixvaria.MHSC.app.MHSC;
import ixvaria.MHSC.app.MHSC_galerie_photo;
import ixvaria.MHSC.app.MHSC_play_video;
import ixvaria.MHSC.app.R;
import ixvaria.MHSC.fonctions.MHSC_WakeLock;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service does its work in two places: onCreate, and the binder handed out by onBind. Each
 * check runs on a worker thread started by StartTimer.
 */
@SuppressLint("InlinedApi")
public class MHSC_notifications extends Service {
    /**
     * Holds this service itself. It is assigned in onCreate and used later as the Intent context
     * for notifications.
     */
    private Context context;
    /**
     * Helper holding the shared parsing, caching, serialising and notifying routines. It is
     * created in onCreate before StartTimer runs, because CheckNotifs calls it throughout.
     */
    private MHSC_fonctions functions;
    /**
     * Set in onCreate and shared by StartTimer, ChangeDelay and onDestroy. Each of them arms or
     * cancels the same pending broadcast.
     */
    private AlarmManager alarm_notif ;
    /**
     * Broadcast to MHSC_receiver that the alarm fires. Both rescheduling and cancelling go through
     * this one object, so the service has at most one pending alarm.
     */
    private PendingIntent sender_notif ;
    /**
     * Preference file shared by every section for its flags, counters, seen ids and serialised
     * item lists.
     */
    private final static String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
    /**
     * Returns the stub below, so bound clients can reschedule checks or change the delay.
     */
    public IBinder onBind(final Intent arg0) { return Service; }
    /**
     * Binder stub implementing the Notifications interface. onCreate also calls it directly,
     * in-process.
     */
    private Notifications.Stub Service = new Notifications.Stub ()
    {
        // Takes the delay in milliseconds, as onCreate passes it. ChangeDelay, by contrast, takes
        // minutes.
        public void StartTimer(final int delay) throws RemoteException
        {
            System.out.println("Start Timer Notifs");
            // The network and file work runs off the calling thread. The alarm is armed right
            // after start(), without waiting for the check to finish.
            Thread t = new Thread() {
                public void run() {
                        // MODE_MULTI_PROCESS makes the preferences reload from disk, so values
                        // written by another process are seen.
                        SharedPreferences preferences_notifs = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
                        // The very first run only clears the flag and checks nothing. The next run
                        // therefore finds existing caches and does not report the whole site as
                        // new.
                        try { if (!preferences_notifs.getBoolean("first_launch_notifications", true)) { CheckNotifs (delay); }
                            else {
                                SharedPreferences.Editor editor = preferences_notifs.edit();
                                editor.putBoolean("first_launch_notifications", false);
                                editor.commit();
                            } }
                        catch (PackageManager.NameNotFoundException e) { System.out.println(" Message :  " + e.getMessage()); e.printStackTrace(); }
                }
            };
            // Arms a one-shot RTC_WAKEUP alarm at now plus delay, then releases the wake lock held
            // by MHSC_WakeLock. Each later check depends on that alarm firing again.
            t.start(); alarm_notif.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, sender_notif); System.out.println("Release"); MHSC_WakeLock.release();
        }

        // Takes the new interval in minutes, cancels any pending alarm and re-arms it from the
        // current time.
        public void ChangeDelay(final int _delay) throws RemoteException
        {
            System.out.println("Change Delay");
            // Converts minutes to milliseconds; for example, 30 becomes 30 × 60 × 1000 =
            // 1,800,000.
            int delay = _delay * 60 * 1000; if (alarm_notif != null) { alarm_notif.cancel(sender_notif); }
            alarm_notif.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, sender_notif);
        }
    } ;

    /**
     * Runs the news, flash, album and video sections in that order, each only when its preference
     * flag is set. A failed request or read in one section is caught at its end, so the later
     * sections still run. The delay argument only mirrors StartTimer's.
     */
    public void CheckNotifs (int delay) throws PackageManager.NameNotFoundException {
        System.out.println("Start Notifs");

        functions.dpToPx(context, 140);

        // One NotificationManager is shared by every section's call to NotifyNotifications.
        NotificationManager nm_notifs = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        SharedPreferences preferences_notifs = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);

        // The pre_ values are running totals and texts read back from preferences. The matching
        // unprefixed counts are the new items found in this run.
        String pre_desc_videos; String pre_desc_albums; int pre_count_videos;
        // pos is the write index into the current section's arrays. Each section resets it before
        // reuse.
        int pre_count_albums; int pre_count_24h; int pre_count_news; int pos = 0;
        int count_albums = 0; int count_24h = 0; int count_news = 0;

        // News and flash notifications default to on, videos and albums to off, when the user has
        // never set them.
        boolean notif_news = preferences_notifs.getBoolean("notifications_news", true);
        boolean notif_24h = preferences_notifs.getBoolean("notifications_24h", true);
        boolean notif_videos = preferences_notifs.getBoolean("notifications_videos", false);
        boolean notif_albums = preferences_notifs.getBoolean("notifications_albums", false);
        // notif_videos_id starts as null because the video section only assigns it when it finds a
        // new video.
        String notif_news_id; String notif_24h_id; String notif_videos_id = null; String notif_albums_id;

        System.out.println(notif_news+" | "+notif_24h+" | "+notif_videos);

        // App data directory. Every cache folder below (cache/news, cache/24h, cache/albums,
        // cache/videos) is built from it.
        String path = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;

        // -------------------------------------------------------------------------------------------------------------------------------------
        // NEWS ------------------------------------------------------------------------------------------------------------------------------
        if (notif_news) {

            // The six news arrays are parallel: index k of each describes the same article.
            String[] title_news;
            String[] img_news;
            String[] date_news;
            String[] category_news;
            String[] link_news;
            String[] id_news;

            // The request carries a session cookie and an hl=fr cookie scoped to the site's
            // domain, with 10-second connect and read timeouts. The whole body is buffered before
            // parsing. Any ClientProtocolException or IOException ends only this section.
            try {
                // The whole page is read, then split on ">", so each fragment holds at most one
                // tag. The boolean flags carry state across fragments, which lets the text after
                // an opening span be caught when its closing span arrives. The news arrays hold 10
                // slots, indexed by pos, and parsing stops once they are full.
                System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36"); HttpClient httpclient = new DefaultHttpClient(); HttpGet httpget = new HttpGet("http://www.mhscfoot.com/articles"); CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore(); BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER"); cookie.setDomain("www.mhscfoot.com"); cookie.setPath("/"); cookieStore.addCookie(cookie); BasicClientCookie cookie2 = new BasicClientCookie("hl", "fr"); cookie2.setDomain("www.mhscfoot.com"); cookie2.setPath("/"); cookieStore.addCookie(cookie2); ((AbstractHttpClient) httpclient).setCookieStore(cookieStore); HttpParams httpParams = new BasicHttpParams(); HttpConnectionParams.setConnectionTimeout(httpParams, 10000); HttpConnectionParams.setSoTimeout(httpParams, 10000); httpget.setParams(httpParams); HttpResponse resp = httpclient.execute(httpget); HttpEntity entity = resp.getEntity(); InputStream is = entity.getContent(); BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8); String line = null; title_news = new String[10]; img_news = new String[10]; category_news = new String[10]; date_news = new String[10]; link_news = new String[10]; id_news = new String[10]; boolean title_finded = false; boolean date_finded = false; boolean start = true; boolean description = false;
                // header keeps the text of the description span, which is later shown in the
                // notification. file_count_news is the cache size before this run writes anything.
                String header = null; int file_count_news = 0; final StringBuilder Builder = new StringBuilder();
                // The file count is taken before any new title file is written, so it serves as
                // the baseline for counting new articles.
                file_count_news = functions.listFiles(path+"/cache/news/title").length; while ((line = reader.readLine()) != null) { Builder.append(line); }
                String[] split = Builder.toString().split(">"); for (int i = 0; i < split.length && pos < title_news.length; i++) {
                    // split removes each ">", so it is added back to let checks on a closing tag
                    // such as "</span>" match.
                    line = split[i]+">";

                    // A server error page stops the parsing
                    if (line.indexOf("Erreur 500</title>") != -1) { start = false;i = split.length; } if (start) {

                        // Only the first description span is used, because header stays non-null
                        // afterwards. When it closes, its text is stored as header_desc. pos moves
                        // from 0 to 1, so the featured article keeps slot 0 and the list items
                        // fill from slot 1.
                        if (line.indexOf("<span class=\"actu-item-res\">") != -1 && header == null) { description = true; }
                        else if (description) { if (line.indexOf("</span>") != -1) { description = false; header = line.replaceAll("</span>", ""); SharedPreferences.Editor editor = preferences_notifs.edit(); editor.putString("header_desc", header); editor.commit(); if (pos == 0) { pos++; } } }

                        // Takes the src of a 118-pixel-wide image: it strips the tag prefix and
                        // all spaces, then cuts at the next quote. If an itok= query follows, that
                        // part and the one character before it are dropped, so "a.jpg?itok=xyz"
                        // becomes "a.jpg".
                        if (line.indexOf("<img typeof=\"foaf:Image\"") != -1 && line.indexOf("width=\"118\"") != -1) { String img = line.replaceAll("<img typeof=\"foaf:Image\" src=\"", ""); img = img.replaceAll(" ", ""); String[] file = img.split("\""); img_news[pos] = file[0]; if (img_news[pos].indexOf("itok=") != -1) { String[] file2 = img_news[pos].split("itok="); img_news[pos] = file2[0]; img_news[pos] = img_news[pos].substring(0, img_news[pos].length() - 1); } System.out.println(img_news[pos]); }
                        // The date span closes an item. Slot 0 is labelled "A la une". Otherwise
                        // text such as "date-category" is split on "-" into date and category, and
                        // text with no "-" gets "Article". A missing image is stored as the string
                        // "null", and a found one is rewritten from its 118x78 size to 657x358.
                        // pos then advances, except in slot 0, where the header span advances it.
                        if (line.indexOf("<span class=\"actu-item-date\">") != -1) { date_finded = true; } else if (date_finded) { if (line.indexOf("</span>") != -1) { date_news[pos] = line.replaceAll("</span>", ""); date_finded = false; if (pos == 0) { category_news[pos] = "A la une"; } else if (date_news[pos].indexOf("-") != -1) { String[] category = date_news[pos].split("-"); category_news[pos] = category[1]; date_news[pos] = category[0]; } else { category_news[pos] = "Article"; } if (img_news[pos] == null) { img_news[pos] = "null"; } else { img_news[pos] = img_news[pos].replaceAll("118x78", "657x358"); }  if (pos != 0) { pos++; } } }

                        // The link is the text between the first quote and the last `" class`. The
                        // id passed to TextToID is the rest of the link after the articles prefix.
                        if (line.indexOf("<a href=\"/articles/") != -1 && line.indexOf("class=\"actu-item clearfix\"") != -1) { String url = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\" class")); link_news[pos] = url; String id = link_news[pos].substring(link_news[pos].indexOf("/articles/") + 11, link_news[pos].length()); id_news[pos] = functions.TextToID(id); }

                        // The title text is the fragment that ends with the closing span, with the
                        // closing span removed.
                        if (line.indexOf("<span class=\"actu-item-titre\">") != -1) { title_finded = true; } else if (title_finded) { if (line.indexOf("</span>") != -1) { line = line.replaceAll("</span>", ""); title_news[pos] = line; title_finded = false; } }
                    }
                } is.close(); if (functions.ValidNews (title_news, category_news, date_news, img_news, id_news, link_news)) {
                    // Built only when ValidNews accepts the six arrays. Each map holds the
                    // HTML-decoded fields of one article.
                    final ArrayList< HashMap<String, String> > ListeItem = new ArrayList< HashMap<String, String> >();

                    for ( int i = 0; i < title_news.length; i++ ) {
                        final HashMap<String, String> map = new HashMap<String, String> ();
                        map.put("titre", String.valueOf(Html.fromHtml(title_news[i])));
                        map.put("categorie", String.valueOf(Html.fromHtml(category_news[i])));
                        map.put("date", String.valueOf(Html.fromHtml(date_news[i])));
                        map.put("link", String.valueOf(Html.fromHtml(link_news[i])));
                        map.put("id", String.valueOf(Html.fromHtml(id_news[i])));

                        // ------------ Save Titres
                        File empty_file = new File(path+"/cache/news/title/"+id_news[i]+".txt");
                        // A title file is written only for an id not yet cached. Its four fields
                        // are joined with #SEPARATOR#. The number of files created here is exactly
                        // what the count of new articles measures.
                        if (!empty_file.exists()) { File title_news_file = new File(path+"/cache/news/title/"+id_news[i]+".txt"); title_news_file.createNewFile(); FileOutputStream fos = new FileOutputStream(title_news_file); fos.write((title_news[i]+"#SEPARATOR#"+category_news[i]+"#SEPARATOR#"+date_news[i]+"#SEPARATOR#"+link_news[i]).getBytes()); fos.close(); }
                        // ------------

                        // ------------ Save Images
                        empty_file = new File(path+"/cache/news/images/"+id_news[i]+".jpg");
                        // For an uncached image, slot 0 is saved under an -hd suffix and the other
                        // slots under the plain name. "img" holds whatever
                        // loadImageFromWebOperations returns, as text.
                        if (!empty_file.exists() && img_news[i] != null && !img_news[i].equals("null")) { if (i == 0) { String url = img_news[0]; map.put("img", String.valueOf(functions.loadImageFromWebOperations(url, path+"/cache/news/images/"+id_news[i]+"-hd.jpg"))); } else { map.put("img", String.valueOf(functions.loadImageFromWebOperations(img_news[i], path+"/cache/news/images/"+id_news[i]+".jpg"))); }  }
                        else if (img_news[i] != null && !img_news[i].equals("null")) {
                            // For a cached image, slot 0 prefers the -hd file and falls back to
                            // the plain file. If neither exists, "img" holds the logo_list
                            // resource id as text.
                            if (i == 0) { if (new File(path+"/cache/news/images/"+id_news[i]+"-hd.jpg").exists()) { map.put("img", String.valueOf(new File(path+"/cache/news/images/"+id_news[i]+"-hd.jpg").getAbsolutePath())); } else if (new File(path+"/cache/news/images/"+id_news[i]+".jpg").exists()) { map.put("img", String.valueOf(new File(path+"/cache/news/images/"+id_news[i]+".jpg").getAbsolutePath())); } else { map.put("img", String.valueOf(R.drawable.logo_list)); } }
                            else if (new File(path+"/cache/news/images/"+id_news[i]+".jpg").exists()) { map.put("img", String.valueOf(new File(path+"/cache/news/images/"+id_news[i]+".jpg").getAbsolutePath())); } else { map.put("img", String.valueOf(R.drawable.logo_list)); } } else { map.put("img", String.valueOf(R.drawable.logo_list)); }
                        // ------------

                        ListeItem.add(map);
                    }

                    SharedPreferences.Editor editor = preferences_notifs.edit();
                    // The whole list is serialised into one preference string under List_News. If
                    // serialising throws, the commit still runs without that value.
                    try { editor.putString("List_News", functions.serialize(ListeItem)); } catch (IOException e) { e.printStackTrace(); } editor.commit();


                    // ------------ NEWS NOTIFS
                    String desc = null;
                    String title = null;
                    String type = null;
                    String pre_desc = null;

                    // Counted after the save loop. The difference from file_count_news is the
                    // number of article ids seen for the first time. For example, 40 files before
                    // and 43 after gives 3.
                    int last_file_count_news = 0;
                    last_file_count_news = functions.listFiles(path+"/cache/news/title").length;

                    // With no cached titles before this run, nothing is counted as new, so a cache
                    // filled for the first time raises no notification.
                    if (file_count_news > 0) {
                    count_news = last_file_count_news - file_count_news;
                    pre_count_news = preferences_notifs.getInt("notifications_news_count", 0);
                    pre_desc = preferences_notifs.getString("notifications_news_desc", null);
                    // Ids already notified are kept as one ";"-joined string. Membership is tested
                    // with indexOf, as a substring match.
                    notif_news_id = preferences_notifs.getString("notifications_news_ids", null);

                    // Several new articles: the first count_news slots are taken as the new ones.
                    // Ids already in the joined string are skipped, so pos counts only the titles
                    // actually added.
                    if (count_news > 1) {
                        // NEW ARTICLES ---------------------------------
                        pos = 0;
                        if (notif_news_id == null) { notif_news_id = ""; }
                        // The title counts both the new articles and those still counted from
                        // earlier runs. For example, 3 new and 2 earlier gives "5 nouveaux
                        // articles à la une".
                        title = String.valueOf(count_news+pre_count_news)+" nouveaux articles à la une";
                        for (int i = 0;i<count_news;i++) {
                            if (notif_news_id.indexOf(id_news[i]) == -1) {
                                if (desc == null) { desc = title_news[i]; }
                                else { desc = desc + "#SEPARATOR#" + title_news[i]; }

                                if (notif_news_id != null) { notif_news_id = notif_news_id + ";" + id_news[i]; }
                                else { notif_news_id = id_news[i]; }

                                pos++;
                            }
                        }

                        // The earlier description is appended after the new titles, so the newest
                        // titles come first.
                        if (pre_desc != null) { desc = desc + "#SEPARATOR#" + pre_desc; }

                        SharedPreferences.Editor editor_notifs = preferences_notifs.edit();
                        // Stored as previous total plus pos, the number of ids really added in the
                        // loop.
                        editor_notifs.putInt("notifications_news_count", pre_count_news + pos);
                        editor_notifs.putString("notifications_news_desc", desc);
                        editor_notifs.putString("notifications_news_ids", notif_news_id);
                        editor_notifs.commit();
                        // ------------------------------------------------
                    }

                    else if (count_news == 1) {
                        // NEW ARTICLE ----------------------------------
                        if (notif_news_id != null) {
                            // A single new article counts only if its id has not been notified.
                            // Otherwise count_news drops to 0 and no notification follows.
                            if (notif_news_id.indexOf(id_news[0]) == -1) {
                            desc = title_news[0];
                            // When earlier articles are still counted, the title shows the
                            // combined total and the earlier description is appended.
                            if (pre_count_news > 0) { title = String.valueOf(count_news+pre_count_news)+" nouveaux articles à la une"; desc = desc + "#SEPARATOR#" + pre_desc; }
                            else { title = "1 nouvel article à la une"; } notif_news_id = notif_news_id + ";" + id_news[0]; }
                            else { count_news = 0; }
                        } else { notif_news_id = id_news[0]; title = "1 nouvel article à la une"; desc = title_news[0]; }

                        // The stored total grows by count_news, which is 0 when the id was already
                        // known.
                        SharedPreferences.Editor editor_notifs = preferences_notifs.edit();
                        editor_notifs.putInt("notifications_news_count", pre_count_news + count_news);
                        editor_notifs.putString("notifications_news_desc", desc);
                        editor_notifs.putString("notifications_news_ids", notif_news_id);
                        editor_notifs.commit();
                        // ------------------------------------------------
                    }

                    // With more than one article counted in total, the tap opens the news list.
                    // With exactly one, type takes that article's id and the tap opens the article
                    // itself.
                    if ( (pre_count_news + count_news) > 1 ) { type = "all"; }
                    else if ( count_news == 1 && (pre_count_news + count_news) == 1) { type = id_news[0]; }
                    // Posts only when this run added something and a title and a description were
                    // built. The intent's extras pick which screen MHSC opens.
                    if (count_news != 0 && notif_news && title != null && desc != null) { Intent MHSC_class = new Intent(context, MHSC.class); if (type.equals("all")) { MHSC_class.putExtra("class", "MHSC_news"); MHSC_class.putExtra("refresh", "false"); MHSC_class.putExtra("notif", "true"); } else { MHSC_class.putExtra("class", "MHSC_read_news"); MHSC_class.putExtra("link", link_news[0]); } functions.NotifyNotifications(84729, this, 100, MHSC_class, title, desc, nm_notifs, header, null, null, null, null, "Cliquez pour lire les articles"); }
                    // ------------------------------------------------


                    boolean debug = false; if (debug) {

                        // When debug is set to true, this prints the section's counters, texts and
                        // stored ids.
                        System.out.println("------------ NEWS ------------");
                        System.out.println(""); System.out.println("title = "+title);
                        System.out.println("desc = "+desc);  System.out.println("pre_desc = "+pre_desc); System.out.println("count = "+count_news); System.out.println("pre_count = "+pre_count_news);  System.out.println("notif = "+notif_news); System.out.println("extra = "+type); System.out.println("ids = "+notif_news_id);  System.out.println("start_news = "+file_count_news); System.out.println("end_news = "+last_file_count_news); System.out.println(""); System.out.println("------------ NEWS ------------");

                    }
                    }
                } } catch (ClientProtocolException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
        }


        // -------------------------------------------------------------------------------------------------------------------------------------


        // -------------------------------------------------------------------------------------------------------------------------------------
        // FILS INFOS ------------------------------------------------------------------------------------------------------------------------------
        if (notif_24h) {

            // Parallel arrays for the flash items, indexed like the news arrays.
            String[] title_24h;
            String[] img_24h;
            String[] date_24h;
            String[] category_24h;
            String[] link_24h;
            String[] id_24h;

            // Repeats the news request setup against the same page, with fresh client, cookies and
            // timeouts. IllegalStateException and IOException are caught for this section only.
            try {

                // The flash section uses 30 slots and restarts pos at 0, because pos still holds
                // the news section's last value. Parsing stops once the 30 slots are full.
                System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36"); HttpClient httpclient2 = new DefaultHttpClient(); HttpGet httpget2 = new HttpGet("http://www.mhscfoot.com/articles"); CookieStore cookieStore2 = ((AbstractHttpClient) httpclient2).getCookieStore(); BasicClientCookie cookie3 = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER"); cookie3.setDomain("www.mhscfoot.com"); cookie3.setPath("/"); cookieStore2.addCookie(cookie3); BasicClientCookie cookie4 = new BasicClientCookie("hl", "fr"); cookie4.setDomain("www.mhscfoot.com"); cookie4.setPath("/"); cookieStore2.addCookie(cookie4); ((AbstractHttpClient) httpclient2).setCookieStore(cookieStore2); HttpParams httpParams2 = new BasicHttpParams(); HttpConnectionParams.setConnectionTimeout(httpParams2, 10000); HttpConnectionParams.setSoTimeout(httpParams2, 10000); httpget2.setParams(httpParams2); HttpResponse resp2 = httpclient2.execute(httpget2); HttpEntity entity2 = resp2.getEntity(); InputStream is2 = entity2.getContent(); BufferedReader reader2 = new BufferedReader(new InputStreamReader(is2), 8); String line2 = null; String[] split2 = null; int lenght = 30;  title_24h = new String[lenght]; img_24h = new String[lenght]; category_24h = new String[lenght]; date_24h = new String[lenght]; link_24h = new String[lenght]; id_24h = new String[lenght]; boolean title_finded2 = false; boolean date_finded2 = false; boolean start2 = true; pos = 0;
                // The baseline count of cached flash titles, taken before this run saves anything.
                String header = null; int file_count_24h = 0; count_24h = 0;
                file_count_24h = functions.listFiles(path+"/cache/24h/title").length; final StringBuilder Builder2 = new StringBuilder();

                while ((line2 = reader2.readLine()) != null) { Builder2.append(line2); }

                split2 = Builder2.toString().split(">");
                // The bound of 30 on pos stops parsing once every slot is filled.
                for (int i = 0; i < split2.length && pos < lenght; i++) {
                    line2 = split2[i]+">";
                    // A server error page sets start2 to false and pushes i past the end, so
                    // nothing more is parsed.
                    if (line2.indexOf("Erreur 500</title>") != -1) { start2 = false;i = split2.length; }
                    if (start2) {

                        // An element whose class starts with item-fi carries the link. Its id
                        // comes from the text after the dispatches prefix, passed through
                        // TextToID.
                        if (line2.indexOf("class=\"item-fi") != -1) { String url = line2.substring(line2.indexOf("\"") + 1, line2.lastIndexOf("\" class")); link_24h[pos] = url; String id = link_24h[pos].substring(link_24h[pos].indexOf("/depeches/") + 11, link_24h[pos].length()); id_24h[pos] = functions.TextToID(id); }

                        // The text before the closing span that follows the date span becomes this
                        // slot's date.
                        if (line2.indexOf("<span class=\"fi-date\">") != -1) { date_finded2 = true; } else if (date_finded2) { if (line2.indexOf("</span>") != -1) { date_24h[pos] = line2.replaceAll("</span>", ""); date_finded2 = false; } }

                        // The title closes a flash item. It gets the fixed category "Dépêche" and
                        // the string "null" for its image, then pos moves to the next slot.
                        if (line2.indexOf("<span class=\"field-content fi-title\">") != -1) { title_finded2 = true; } else if (title_finded2) { if (line2.indexOf("</span>") != -1) { line2 = line2.replaceAll("</span>", ""); title_24h[pos] = line2; title_finded2 = false; img_24h[pos] = "null"; category_24h[pos] = "Dépêche"; pos++; } }
                    }
                } is2.close(); if (functions.ValidNews (title_24h, category_24h, date_24h, img_24h, id_24h, link_24h)) {
                    // Built only when ValidNews accepts the arrays. The rest mirrors the news save
                    // pass, using the cache/24h folders.
                    final ArrayList< HashMap<String, String> > ListeItem = new ArrayList< HashMap<String, String> >();

                    for ( int i = 0; i < title_24h.length; i++ ) {
                        final HashMap<String, String> map2 = new HashMap<String, String> ();
                        map2.put("titre", String.valueOf(Html.fromHtml(title_24h[i])));
                        map2.put("categorie", String.valueOf(Html.fromHtml(category_24h[i])));
                        map2.put("date", String.valueOf(Html.fromHtml(date_24h[i])));
                        map2.put("link", String.valueOf(Html.fromHtml(link_24h[i])));
                        map2.put("id", String.valueOf(Html.fromHtml(id_24h[i])));
                        // ------------ Save Titres
                        File empty_file = new File(path+"/cache/24h/title/"+id_24h[i]+".txt");
                        // As with news, a title file is created only for an unseen id, and these
                        // new files drive the count below.
                        if (!empty_file.exists()) { File title_pdv_file = new File(path+"/cache/24h/title/"+id_24h[i]+".txt"); title_pdv_file.createNewFile(); FileOutputStream fos = new FileOutputStream(title_pdv_file); fos.write((title_24h[i]+"#SEPARATOR#"+category_24h[i]+"#SEPARATOR#"+date_24h[i]+"#SEPARATOR#"+link_24h[i]).getBytes()); fos.close(); }
                        // ------------

                        // ------------ Save Images
                        empty_file = new File(path+"/cache/24h/images/"+id_24h[i]+".jpg");
                        // Flash items always hold "null" as their image, so this download branch
                        // is never taken for them.
                        if (!empty_file.exists() && img_24h[i] != null && !img_24h[i].equals("null")) { if (i == 0) { String url = img_24h[0]; map2.put("img", String.valueOf(functions.loadImageFromWebOperations(url, path+"/cache/24h/images/"+id_24h[i]+"-hd.jpg"))); } else { map2.put("img", String.valueOf(functions.loadImageFromWebOperations(img_24h[i], path+"/cache/24h/images/"+id_24h[i]+".jpg"))); }  }
                        else if (img_24h[i] != null && !img_24h[i].equals("null")) {
                            // A cached image is preferred in its -hd form for slot 0, then in its
                            // plain form. The logo resource id is the fallback.
                            if (i == 0) { if (new File(path+"/cache/24h/images/"+id_24h[i]+"-hd.jpg").exists()) { map2.put("img", String.valueOf(new File(path+"/cache/24h/images/"+id_24h[i]+"-hd.jpg").getAbsolutePath())); } else if (new File(path+"/cache/24h/images/"+id_24h[i]+".jpg").exists()) { map2.put("img", String.valueOf(new File(path+"/cache/24h/images/"+id_24h[i]+".jpg").getAbsolutePath())); } else { map2.put("img", String.valueOf(R.drawable.logo_list)); } }
                            else if (new File(path+"/cache/24h/images/"+id_24h[i]+".jpg").exists()) { map2.put("img", String.valueOf(new File(path+"/cache/24h/images/"+id_24h[i]+".jpg").getAbsolutePath())); } else { map2.put("img", String.valueOf(R.drawable.logo_list)); } } else { map2.put("img", String.valueOf(R.drawable.logo_list)); }
                        // ------------
                        ListeItem.add(map2);
                    }

                    SharedPreferences.Editor editor2 = preferences_notifs.edit();
                    // The serialised flash list is stored under List_24h.
                    try { editor2.putString("List_24h", functions.serialize(ListeItem)); } catch (IOException e) { e.printStackTrace(); } editor2.commit();

                    // ------------ FLASH INFOS NOTIFS
                    String desc_24h = null;
                    String title_notif_24h = null;
                    String type_news = null;
                    String pre_desc_24h_notif = null;
                    int last_file_count_24h = 0;
                    // New flash items are counted as the growth in cached title files during this
                    // run.
                    last_file_count_24h = functions.listFiles(path+"/cache/24h/title").length;
                    if (file_count_24h > 0) {
                        count_24h = last_file_count_24h - file_count_24h;
                        pre_count_24h = preferences_notifs.getInt("notifications_24h_count", 0);
                        pre_desc_24h_notif = preferences_notifs.getString("notifications_24h_desc", null);
                        notif_24h_id = preferences_notifs.getString("notifications_24h_ids", null);
                        // Same accumulation as for news: new ids are appended to the stored
                        // ";"-joined list, and pos counts the titles added.
                        if (count_24h > 1) {
                            // NEW ARTICLES ---------------------------------
                            pos = 0;
                            if (notif_24h_id == null) { notif_24h_id = ""; }
                            // The title shows new plus earlier items. For example, 2 new and 1
                            // earlier gives "3 nouveaux flash infos".
                            title_notif_24h = String.valueOf(count_24h+pre_count_24h)+" nouveaux flash infos";
                            for (int i = 0;i<count_24h;i++) {
                                if (notif_24h_id.indexOf(id_24h[i]) == -1) {
                                    if (desc_24h == null) { desc_24h = title_24h[i]; }
                                    else { desc_24h = desc_24h + "#SEPARATOR#" + title_24h[i]; }

                                    if (notif_24h_id != null) { notif_24h_id = notif_24h_id + ";" + id_24h[i]; }
                                    else { notif_24h_id = id_24h[i]; }

                                    pos++;
                                }
                            }
                            // Earlier descriptions follow the new titles.
                            if (pre_desc_24h_notif != null) { desc_24h = desc_24h + "#SEPARATOR#" + pre_desc_24h_notif; }
                            SharedPreferences.Editor editor_notifs = preferences_notifs.edit();
                            editor_notifs.putInt("notifications_24h_count", pre_count_24h + pos);
                            editor_notifs.putString("notifications_24h_desc", desc_24h);
                            editor_notifs.putString("notifications_24h_ids", notif_24h_id);
                            editor_notifs.commit();
                            // ------------------------------------------------
                        }

                        else if (count_24h == 1) {
                        // NEW ARTICLE ----------------------------------
                        if (notif_24h_id != null) {
                        // A single new item raises a notification only if its id is not already
                        // stored. Otherwise count_24h is reset to 0.
                        if (notif_24h_id.indexOf(id_24h[0]) == -1) {
                            desc_24h = title_24h[0];
                        if (pre_count_24h > 0) { title_notif_24h = String.valueOf(count_24h+pre_count_24h)+" nouveaux flash infos"; desc_24h = desc_24h + "#SEPARATOR#" + pre_desc_24h_notif; }
                    else { title_notif_24h = "1 nouveau flash info"; } notif_24h_id = notif_24h_id + ";" + id_24h[0]; }
                    else { count_24h = 0; }
                    } else { notif_24h_id = id_24h[0]; title_notif_24h = "1 nouveau flash info"; desc_24h = title_24h[0]; }
                        // The stored total grows by count_24h.
                        SharedPreferences.Editor editor_notifs = preferences_notifs.edit(); editor_notifs.putInt("notifications_24h_count", pre_count_24h + count_24h);
                        editor_notifs.putString("notifications_24h_desc", desc_24h); editor_notifs.putString("notifications_24h_ids", notif_24h_id);
                        editor_notifs.commit(); }

                        // More than one item counted opens the flash list. Exactly one opens that
                        // item directly.
                        if ((pre_count_24h + count_24h) > 1) { type_news = "all"; }
                        else if (count_24h == 1 && (pre_count_24h + count_24h) == 1) { type_news = id_24h[0]; }
                        // Posts only when this run counted new items and both texts exist.
                        if (count_24h != 0 && notif_24h && title_notif_24h != null && desc_24h != null) {
                            Intent MHSC_class_24h = new Intent(context, MHSC.class);
                            if (type_news.equals("all")) {
                                MHSC_class_24h.putExtra("class", "MHSC_24h"); MHSC_class_24h.putExtra("refresh", "false"); MHSC_class_24h.putExtra("notif", "true");
                            } else {
                                // The 24h extra marks the article opened by MHSC_read_news as a
                                // flash item.
                                MHSC_class_24h.putExtra("class", "MHSC_read_news"); MHSC_class_24h.putExtra("24h", true); MHSC_class_24h.putExtra("link", link_24h[0]);
                            } functions.NotifyNotifications(886295, this, 101, MHSC_class_24h, title_notif_24h, desc_24h, nm_notifs, header, null, null, null, null, "Cliquez pour lire les flash infos");
                        } // ------------------------------------------------
                        // Setting debug to true prints this section's counters and stored ids.
                        boolean debug = false;
                        if (debug) {
                            System.out.println("------------ NEWS ------------");
                            System.out.println(""); System.out.println("title = "+title_notif_24h);
                            System.out.println("desc = "+desc_24h); System.out.println("pre_desc = "+pre_desc_24h_notif);
                            System.out.println("count = "+count_24h); System.out.println("pre_count = "+pre_count_24h);  System.out.println("notif = "+notif_24h);
                            System.out.println("extra = "+type_news); System.out.println("ids = "+notif_24h_id);  System.out.println("start_news = "+file_count_24h);
                            System.out.println("end_news = "+last_file_count_24h); System.out.println(""); System.out.println("------------ NEWS ------------");
                        } }
                }

            } catch (IllegalStateException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
        }

        // The album section follows the same request, parse, save and count steps, against the
        // photo-gallery page and the cache/albums folders.
        if (notif_albums) {
            try {
                int file_count_albums = 0;
                // The baseline count of cached album titles, taken before the request.
                file_count_albums = functions.listFiles(path+"/cache/albums/title").length;

                // Album fields go into parallel arrays of 20 slots indexed by posj. url_albums
                // will hold the full-size picture of the first album found.
                System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36"); HttpClient httpclient_albums = new DefaultHttpClient(); HttpGet httpget_albums = new HttpGet("http://www.mhscfoot.com/galeries-photos");  CookieStore cookieStore_albums = ((AbstractHttpClient) httpclient_albums).getCookieStore();  BasicClientCookie cookie_albums = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER"); cookie_albums.setDomain("www.mhscfoot.com"); cookie_albums.setPath("/"); cookieStore_albums.addCookie(cookie_albums);   BasicClientCookie cookie_albums2 = new BasicClientCookie("hl", "fr"); cookie_albums2.setDomain("www.mhscfoot.com"); cookie_albums2.setPath("/"); cookieStore_albums.addCookie(cookie_albums2);   ((AbstractHttpClient) httpclient_albums).setCookieStore(cookieStore_albums);  HttpParams httpParams_albums = new BasicHttpParams(); HttpConnectionParams.setConnectionTimeout(httpParams_albums, 10000); HttpConnectionParams.setSoTimeout(httpParams_albums, 10000); httpget_albums.setParams(httpParams_albums);  HttpResponse resp_albums = httpclient_albums.execute(httpget_albums); HttpEntity entity_albums = resp_albums.getEntity();  InputStream is_albums = entity_albums.getContent(); BufferedReader reader_albums = new BufferedReader(new InputStreamReader(is_albums), 8);   String line_albums = null; String[] split_albums = null; int posj = 0; int posk = 0; String[] title_albums = new String[20]; String[] date_albums = new String[20]; String[] img_albums = new String[20]; String[] link_albums = new String[20]; String[] nombre_albums = new String[20]; String[] id_albums = new String[20];   String[] display_albums = new String[20]; boolean title_finded3 = false; boolean date_finded3 = false; boolean start3 = true; String url_albums = null;  final StringBuilder Builder_albums = new StringBuilder();  while ((line_albums = reader_albums.readLine()) != null) { Builder_albums.append(line_albums); }
                split_albums = Builder_albums.toString().split(">"); for (int i = 0; i < split_albums.length; i++) {  line_albums = split_albums[i]+">"; if (line_albums.indexOf("Erreur 500</title>") != -1) { start3 = false;i = split_albums.length; } if (start3) {
                    // The href of a gallery link becomes the album link. Its id is the link with
                    // the gallery prefix removed, passed through TextToID.
                    if (line_albums.indexOf("<a class=\"mhsc-galerie-photo-link\"") != -1) {  String lien = line_albums.substring(line_albums.indexOf("href=\"") + 6, line_albums.lastIndexOf("\"")); link_albums[posj] = lien;  String id = link_albums[posj].replaceAll("/galeries-photos/", "");  id_albums[posj] = functions.TextToID(id); }
                    // Only 125x84 thumbnails from the gallery folder are matched; the src runs up
                    // to the quote before width. The first thumbnail found, with 125x84 replaced
                    // by "original", becomes url_albums, the picture passed to the notification.
                    if (line_albums.indexOf("<img typeof=\"foaf:Image\" src=\"http://www.mhscfoot.com/sites/default/files/styles/125x84/public/galerie-photos/") != -1) { System.out.println(line_albums); String src = line_albums.substring(line_albums.indexOf("src=\"") + 5, line_albums.lastIndexOf("\" width"));    img_albums[posj] = src; if (url_albums == null) { if (img_albums[posj] != null) { url_albums = img_albums[posj].replaceAll("125x84", "original"); } } }
                    // The info span reads as "date-count": the part before "-" is the date and the
                    // part after it is the photo-count text.
                    if (line_albums.indexOf("<span class=\"mhsc-galerie-photos-infos\">") != -1) { date_finded3 = true; }  else if (date_finded3) { if (line_albums.indexOf("</span>") != -1) { line_albums = line_albums.replaceAll("</span>", ""); String[] date_albums_split = line_albums.split("-");  date_albums[posj] = date_albums_split[0]; date_finded3 = false; nombre_albums[posj] = line_albums.replaceAll("</span>", "").split("-")[1]; } }
                    // The fragment right after a field-content span is taken as the title,
                    // HTML-decoded. posj then advances, so the title closes each album.
                    if (line_albums.indexOf("<span class=\"field-content\">") != -1) { title_finded3 = true; }  else if (title_finded3) { title_albums[posj] = String.valueOf(Html.fromHtml(line_albums.replaceAll("</span>", "")));  title_finded3 = false; posj++; } } }
                // The stream is closed before the arrays are checked. Only arrays accepted by
                // ValidNews are saved and counted.
                if (is_albums != null) { is_albums.close(); } if (functions.ValidNews (title_albums, nombre_albums, date_albums, img_albums, id_albums, link_albums)) {  final ArrayList< HashMap<String, String> > ListeItem_albums = new ArrayList< HashMap<String, String> >();
                    // For albums, the second field is the photo-count text, stored under "photos",
                    // where news uses a category.
                    for ( int i = 0; i < title_albums.length; i++ ) { final HashMap<String, String> map_albums = new HashMap<String, String> ();   map_albums.put("titre", String.valueOf(Html.fromHtml(title_albums[i])));  map_albums.put("photos", String.valueOf(Html.fromHtml(nombre_albums[i])));   map_albums.put("date", String.valueOf(Html.fromHtml(date_albums[i]))); map_albums.put("link", String.valueOf(Html.fromHtml(link_albums[i]))); map_albums.put("id", String.valueOf(Html.fromHtml(id_albums[i])));       // ------------ Save Titres
                        // A title file is created only for an unseen album id. A missing thumbnail
                        // is downloaded under the plain name, without the -hd variant that news
                        // uses.
                        File empty_file_albums = new File(path+"/cache/albums/title/"+id_albums[i]+".txt"); if (!empty_file_albums.exists()) { File title_albums_file = new File(path+"/cache/albums/title/"+id_albums[i]+".txt"); title_albums_file.createNewFile(); FileOutputStream fos_albums = new FileOutputStream(title_albums_file); fos_albums.write((title_albums[i]+"#SEPARATOR#"+nombre_albums[i]+"#SEPARATOR#"+date_albums[i]+"#SEPARATOR#"+link_albums[i]).getBytes()); fos_albums.close(); }                  empty_file_albums = new File(path+"/cache/albums/images/"+id_albums[i]+".jpg"); if (!empty_file_albums.exists() && img_albums[i] != null && !img_albums[i].equals("null")) {  String url = img_albums[i];  map_albums.put("img", String.valueOf(functions.loadImageFromWebOperations(url, path+"/cache/albums/images/"+id_albums[i]+".jpg"))); }
                        else if (img_albums[i] != null && !img_albums[i].equals("null")) { if (new File(path+"/cache/albums/images/"+id_albums[i]+".jpg").exists()) { map_albums.put("img", String.valueOf(new File(path+"/cache/albums/images/"+id_albums[i]+".jpg").getAbsolutePath())); } else { map_albums.put("img", String.valueOf(R.drawable.logo_list)); } }
                        else { map_albums.put("img", String.valueOf(R.drawable.logo_list)); }
                        ListeItem_albums.add(map_albums);
                        // display_albums records each album id in the order it was saved.
                        display_albums[posk] = id_albums[i]; posk++;
                    }
                    SharedPreferences.Editor editor_albums = preferences_notifs.edit();
                    // The serialised album list is stored under List_Albums.
                    try { editor_albums.putString("List_Albums", functions.serialize(ListeItem_albums)); } catch (IOException e) { e.printStackTrace(); } editor_albums.commit();
                    // ------------ ALBUMS NOTIFS
                    String desc = null;
                    String title = null;
                    String type = null;
                    int last_file_count_albums = 0;
                    // New albums are counted as the growth in cached album title files during this
                    // run.
                    last_file_count_albums = functions.listFiles(path+"/cache/albums/title").length;
                    if (file_count_albums > 0) {
                        count_albums = last_file_count_albums - file_count_albums;
                        pre_count_albums = preferences_notifs.getInt("notifications_albums_count", 0);
                        pre_desc_albums = preferences_notifs.getString("notifications_albums_desc", null);
                        notif_albums_id = preferences_notifs.getString("notifications_albums_ids", null);
                        // As in the other sections, only ids not yet in the stored ";"-joined list
                        // are added and counted.
                        if (count_albums > 1) {
                            // NEW ALBUMS ---------------------------------
                            pos = 0;
                            if (notif_albums_id == null) { notif_albums_id = ""; }
                            // The title shows the combined total. For example, 2 new and 0 earlier
                            // gives "2 nouveaux albums photos".
                            title = String.valueOf(count_albums+pre_count_albums)+" nouveaux albums photos";
                            for (int i = 0;i<count_albums;i++) {
                                if (notif_albums_id.indexOf(id_albums[i]) == -1) {
                                    if (desc == null) { desc = title_albums[i]; }
                                    else { desc = desc + "#SEPARATOR#" + title_albums[i]; }

                                    if (notif_albums_id != null) { notif_albums_id = notif_albums_id + ";" + id_albums[i]; }
                                    else { notif_albums_id = id_albums[i]; }

                                    pos++;
                                }
                            }
                            // Earlier album titles are kept after the new ones.
                            if (pre_desc_albums != null) { desc = desc + "#SEPARATOR#" + pre_desc_albums; }
                            SharedPreferences.Editor editor2_albums = preferences_notifs.edit();
                            editor2_albums.putInt("notifications_albums_count", pre_count_albums + pos);
                            editor2_albums.putString("notifications_albums_desc", desc);
                            editor2_albums.putString("notifications_albums_ids", notif_albums_id);
                            editor2_albums.commit();
                            // ------------------------------------------------
                        }

                        else if (count_albums == 1) {
                            // NEW ALBUM ----------------------------------
                            if (notif_albums_id != null) {
                                // A single album already notified resets count_albums to 0, so no
                                // notification is posted.
                                if (notif_albums_id.indexOf(id_albums[0]) == -1) {
                                    desc = title_albums[0];
                                    if (pre_count_albums > 0) { title = String.valueOf(count_albums+pre_count_albums)+" nouveaux albums photos"; desc = desc + "#SEPARATOR#" + pre_desc_albums; }
                                    else { title = "1 nouvel album photo"; } notif_albums_id = notif_albums_id + ";" + id_albums[0]; }
                                else { count_albums = 0; }
                            } else { notif_albums_id = id_albums[0]; title = "1 nouvel album photo"; desc = title_albums[0]; }

                            SharedPreferences.Editor editor_notifs = preferences_notifs.edit();
                            editor_notifs.putInt("notifications_albums_count", pre_count_albums + count_albums);
                            editor_notifs.putString("notifications_albums_desc", desc);
                            editor_notifs.putString("notifications_albums_ids", notif_albums_id);
                            editor_notifs.commit();
                            // ------------------------------------------------
                        }

                        // More than one album counted opens the album list. Exactly one opens that
                        // album's gallery.
                        if ((pre_count_albums + count_albums) > 1) { type = "all"; }
                        else if (count_albums == 1 && (pre_count_albums + count_albums) == 1) { type = id_albums[0]; }

                        // ------------ ALBUMS NOTIFS
                        if (count_albums != 0 && notif_albums && title != null && desc != null) { Intent MHSC_class_albums;
                        // The "all" case goes through the MHSC activity with a class extra. The
                        // single case starts MHSC_galerie_photo directly.
                        if (type.equals("all")) {
                        MHSC_class_albums = new Intent(this, MHSC.class);
                        MHSC_class_albums.putExtra("class", "MHSC_albums");
                        MHSC_class_albums.putExtra("refresh", "false");
                        MHSC_class_albums.putExtra("notif", "true"); } else {
                        MHSC_class_albums = new Intent(this, MHSC_galerie_photo.class);
                        MHSC_class_albums.putExtra("notif", "true");
                        MHSC_class_albums.putExtra("id", id_albums[0]);
                        MHSC_class_albums.putExtra("link", link_albums[0]);
                        // nbr is the leading number of the first album's photo-count text. For
                        // example, "12 photos" gives 12.
                        MHSC_class_albums.putExtra("nbr", Integer.parseInt(nombre_albums[0].split(" ")[0].replaceAll(" ", "")));
                        // The photo-count line for the notification is rebuilt from that number,
                        // so "12 photos" stays "12 photos".
                        MHSC_class_albums.putExtra("single_photo", false); } String nbr_photos_notifs = String.valueOf(Integer.parseInt(nombre_albums[0].split(" ")[0].replaceAll(" ", ""))) + " photos";
                        // Passes url_albums and the photo count instead of a header, so this
                        // notification can show the album picture.
                        functions.NotifyNotifications(6214657, this, 1005, MHSC_class_albums, title, desc, nm_notifs, null, null, null, url_albums, nbr_photos_notifs, "Cliquez pour voir les photos");
                        } boolean debug = false;
                        // Setting debug to true prints the album counters and stored ids.
                        if (debug) {
                            System.out.println("------------ ALBUM ------------");
                            System.out.println(""); System.out.println("title = "+title);
                            System.out.println("desc = "+desc); System.out.println("pre_desc = "+pre_desc_albums);
                            System.out.println("count = "+count_albums); System.out.println("pre_count = "+pre_count_albums);
                            System.out.println("notif = "+notif_albums); System.out.println("extra = "+type); System.out.println("ids = "+notif_albums_id);
                            System.out.println("start_news = "+file_count_albums); System.out.println("end_news = "+last_file_count_albums);
                            System.out.println(""); System.out.println("------------ ALBUM ------------");
                        } }
                }   } catch (ClientProtocolException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
        }

        // The video section reads JSON rather than HTML. It finds new videos through per-id marker
        // files, not title-file counts.
        if (notif_videos) {
            // Requests at most 15 videos with only the listed fields. The same cookie and timeout
            // setup is reused, and the body is read line by line into one string.
            try { System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36"); HttpClient httpclient3 = new DefaultHttpClient(); HttpGet httpget3 = new HttpGet("https://api.dailymotion.com/user/MHSCofficiel/videos?fields=thumbnail_large_url,title,created_time,duration,rating,views_total,id,description&limit=15"); CookieStore cookieStore3 = ((AbstractHttpClient) httpclient3).getCookieStore(); BasicClientCookie cookie5 = new BasicClientCookie("PHPSESSID", "PHPSESSID_PLACEHOLDER"); cookie5.setDomain("www.mhscfoot.com"); cookie5.setPath("/"); cookieStore3.addCookie(cookie5); BasicClientCookie cookie6 = new BasicClientCookie("hl", "fr"); cookie6.setDomain("www.mhscfoot.com"); cookie6.setPath("/"); cookieStore3.addCookie(cookie6); ((AbstractHttpClient) httpclient3).setCookieStore(cookieStore3); HttpParams httpParams3 = new BasicHttpParams(); HttpConnectionParams.setConnectionTimeout(httpParams3, 10000); HttpConnectionParams.setSoTimeout(httpParams3, 10000); httpget3.setParams(httpParams3); HttpResponse resp3 = httpclient3.execute(httpget3); HttpEntity entity3 = resp3.getEntity(); InputStream is3 = entity3.getContent(); BufferedReader reader3 = new BufferedReader(new InputStreamReader(is3), 8); String line3 = null; final StringBuilder sb = new StringBuilder();
                while ((line3 = reader3.readLine()) != null) { sb.append(line3 + "\n"); } JSONObject jObject = new JSONObject(sb.toString()); final ArrayList< HashMap<String, String> > ListeItem = new ArrayList< HashMap<String, String> >();

                // pos holds the number of id marker files before this run. The notification below
                // requires it to be above 0, so a first run only fills the cache. The first
                // video's description, duration and view count are kept for the notification.
                pos = functions.CountFiles(path + "/cache/videos/ids"); int count = 0; String desc_album = null; String DM_video_desc = null; String DM_video_duration = null; String DM_video_views_count = null; JSONArray videos = jObject.getJSONArray("list"); for (int i = 0; i < videos.length(); i++) {
                    // created_time is in seconds, so it is multiplied by 1000 for Date. The month
                    // passed to ReplaceMonth is Calendar's zero-based month number.
                    JSONObject c = videos.getJSONObject(i); String title_DM = c.getString("title"); Calendar calendar = Calendar.getInstance(); calendar.setTime(new Date(c.getLong("created_time") * 1000)); String date_DM = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + " " + functions.ReplaceMonth(String.valueOf(calendar.get(Calendar.MONTH))) + " " + calendar.get(Calendar.YEAR); if (DM_video_desc == null) { DM_video_desc = c.getString("description"); } String id_DM = c.getString("id"); String views_DM = c.getString("views_total"); views_DM = views_DM + " vues"; if (DM_video_views_count == null) { DM_video_views_count = views_DM; } String duration_DM = c.getString("duration"); int m = Integer.parseInt(duration_DM) / 60; int s = Integer.parseInt(duration_DM) - (m * 60); if (String.valueOf(s).length() == 1) {
                        // Seconds are padded to two digits. For example, 125 seconds gives m = 2
                        // and s = 5, which shows as "2:05".
                        duration_DM = String.valueOf(m) + ":0" + s;
                    } else {
                        // Two-digit seconds need no padding; for example, 754 seconds shows as
                        // "12:34".
                        duration_DM = String.valueOf(m) + ":" + s;
                    }
                    if (DM_video_duration == null) {
                        DM_video_duration = duration_DM;
                    } String img_DM = c.getString("thumbnail_large_url"); final HashMap<String, String> map3 = new HashMap<String, String>();

                    map3.put("titre", title_DM); map3.put("id", id_DM); map3.put("views", views_DM); map3.put("date", date_DM); map3.put("duration", duration_DM);

                    // Both target paths are resolved and checked to lie inside their cache folder.
                    // A video whose id resolves elsewhere, such as one containing "../", is
                    // skipped with no list entry and no files.
                    if (!isInsideFolder(path + "/cache/videos/images", path + "/cache/videos/images/" + id_DM + ".jpg") || !isInsideFolder(path + "/cache/videos/ids", path + "/cache/videos/ids/" + id_DM + ".txt")) { continue; }

                    File empty_file_videos = new File(path + "/cache/videos/images/" + id_DM + ".jpg");

                    // A missing thumbnail is downloaded. Since the outer check already found no
                    // file, the inner existence test only matters if the file appears in between.
                    if (!empty_file_videos.exists()) {
                        map3.put("img", String.valueOf(functions.loadImageFromWebOperations(img_DM, path + "/cache/videos/images/" + id_DM + ".jpg")));
                    } else {
                        if (new File(path + "/cache/videos/images/" + id_DM + ".jpg").exists()) {
                            map3.put("img", String.valueOf(new File(path + "/cache/videos/images/" + id_DM + ".jpg").getAbsolutePath()));
                        } else {
                            map3.put("img", String.valueOf(R.drawable.logo_list));
                        }
                    }

                    ListeItem.add(map3);

                    // Title files are numbered from the end of the list and rewritten on every
                    // run. With 15 videos, the first item goes to 15.txt and the last to 1.txt.
                    int vid = videos.length() - i; File empty_file_2 = new File(path + "/cache/videos/title/" + vid + ".txt");   if (empty_file_2.exists()) { empty_file_2.delete(); } empty_file_2.createNewFile();  FileOutputStream fos3 = new FileOutputStream(empty_file_2); fos3.write((title_DM+"#SEPARATOR#"+id_DM+"#SEPARATOR#"+views_DM+"#SEPARATOR#"+date_DM+"#SEPARATOR#"+duration_DM+"#SEPARATOR#"+img_DM).getBytes());  fos3.close();

                    // A video is new when its id file does not exist yet
                    if (!new File(path+"/cache/videos/ids/"+id_DM+".txt").exists()) { count = count + 1; if (desc_album == null) { desc_album = title_DM; notif_videos_id = id_DM; }
                        else {  desc_album = desc_album + "#SEPARATOR#" + title_DM; } } File empty_id = new File(path+"/cache/videos/ids/"+id_DM+".txt");  empty_id.createNewFile();  FileOutputStream fos4 = new FileOutputStream(empty_id); fos4.write("test".getBytes()); fos4.close();
                }

                // The serialised video list is stored under List_Videos.
                SharedPreferences.Editor editor = preferences_notifs.edit(); try { editor.putString("List_Videos", functions.serialize(ListeItem)); } catch (IOException e) { e.printStackTrace(); } editor.commit();
                // The total adds this run's new videos to the stored count. Above 1,
                // notif_videos_id becomes "all" and the tap opens the video list; otherwise it
                // plays the one new video. New titles are placed before the stored ones, and the
                // first video's description, duration and view count go into the notification.
                if (count > 0 && pos > 0) { pre_count_videos = preferences_notifs.getInt("notifications_videos_count", 0); pre_desc_videos = preferences_notifs.getString("notifications_videos_desc", null); pre_count_videos = pre_count_videos + count; String title_DM = null; if ((pre_count_videos) > 1) { title_DM = String.valueOf(pre_count_videos)+" nouvelles vidéos"; notif_videos_id = "all"; } else { title_DM = "1 nouvelle vidéo"; } if (pre_desc_videos != null) { pre_desc_videos = desc_album + "#SEPARATOR#" + pre_desc_videos; } else { pre_desc_videos = desc_album; } SharedPreferences.Editor editor_videos = preferences_notifs.edit(); editor_videos.putInt("notifications_videos_count", pre_count_videos); editor_videos.putString("notifications_videos_desc", pre_desc_videos); editor_videos.commit(); Intent MHSC_class_videos; if (notif_videos_id.equals("all")) { MHSC_class_videos = new Intent(this, MHSC.class); MHSC_class_videos.putExtra("class", "MHSC_tv"); MHSC_class_videos.putExtra("refresh", "false"); MHSC_class_videos.putExtra("notif", "true"); } else { MHSC_class_videos = new Intent(this, MHSC_play_video.class); MHSC_class_videos.putExtra("launch_video", "true"); MHSC_class_videos.putExtra("id", notif_videos_id); MHSC_class_videos.putExtra("notif", "true"); } if (notif_videos) { functions.NotifyNotifications(846235, this, 1154, MHSC_class_videos, title_DM, pre_desc_videos, nm_notifs, DM_video_desc, DM_video_duration, DM_video_views_count, null, null, "Cliquez pour lire les vidéos"); }
                }
            } catch (ClientProtocolException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); } catch (JSONException e) { e.printStackTrace(); }
        }
        // -------------------------------------------------------------------------------------------------------------------------------------
    }
    
    /**
     * Returns true only if the canonical form of file starts with the canonical folder plus a
     * separator. Appending the separator rejects sibling folders that share the folder's name as a
     * prefix.
     */
    private static boolean isInsideFolder(String folder, String file) throws IOException {
        // getCanonicalPath resolves "." and ".." parts, and symbolic links where the platform
        // supports them, before the comparison. It can throw IOException, which the video
        // section's catch handles.
        String base = new File(folder).getCanonicalPath() + File.separator;
        return new File(file).getCanonicalPath().startsWith(base);
    }

    @Override
    public void onCreate() {
        // The base Service setup runs before any field is used.
        super.onCreate();

        context = this;
        SharedPreferences preferences_notifs = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
        // The interval is stored in minutes and defaults to 120, which is 120 × 60 × 1000 =
        // 7,200,000 ms.
        int int_delay = preferences_notifs.getInt("notifications_delay", 120); int delay = int_delay * 60 * 1000;
        functions = new MHSC_fonctions();

        // The alarm targets MHSC_receiver, with a notifications=true extra that marks the
        // broadcast as the periodic check.
        final Intent intent_notif = new Intent(context, MHSC_receiver.class);
        intent_notif.putExtra("notifications", "true");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // the extras always come from this intent.
        sender_notif = PendingIntent.getBroadcast(context, 165238, intent_notif, PendingIntent.FLAG_CANCEL_CURRENT);

        // alarm_notif and sender_notif must be set before StartTimer, which uses both to re-arm
        // the alarm.
        alarm_notif = (AlarmManager) getSystemService(ALARM_SERVICE); System.out.println("Create Notifs");
        // The stub is called directly, without binding, so each service creation both checks and
        // re-arms the alarm.
        try { Service.StartTimer(delay); } catch (RemoteException e) { e.printStackTrace(); }
    }

    @Override
    public void onDestroy() {
        System.out.println("Notifications destroy");
        super.onDestroy();
        // Releases the wake lock in case the service stops before StartTimer has released it.
        MHSC_WakeLock.release();

        // Cancelling the shared PendingIntent stops the next scheduled broadcast, so no further
        // checks run after the service is destroyed.
        if (alarm_notif != null) { alarm_notif.cancel(sender_notif); }
    }
}
