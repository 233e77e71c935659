/*
 * Shows cached club news articles one at a time in a home-screen widget, downloading the articles
 * page when the cache is empty or a refresh is asked for. onEnabled schedules a repeating
 * broadcast, and each broadcast lands in onReceive, which sets the data directory, the cached file
 * list and the cursor before calling onUpdate directly or after GetNews runs on a background
 * thread. GetNews scrapes up to ten articles into per-article title and image files plus a
 * serialized list in shared preferences. onUpdate reads the title file under the static cursor,
 * pushes it to every widget instance and steps the cursor down.
 */
package ixvaria.MHSC.app.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import ixvaria.MHSC.app.MHSC;
import ixvaria.MHSC.app.R;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressLint("InlinedApi")
public class MHSC_widget extends AppWidgetProvider {
	
	/**
	 * Set on each onReceive and read by GetNews and onUpdate on the download thread, so those two
	 * rely on onReceive having run first.
	 */
	private Context context;
	private static final MHSC_fonctions functions = new MHSC_fonctions();
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
	private SharedPreferences preferences_notifs;
	/**
	 * App data directory; every cache path below is built from it, so it must be set before
	 * GetNews or onUpdate reads it.
	 */
	private static String path;
	/**
	 * Ids of cached title files, listed from cache/news/title with a limit of 15. Static, so it
	 * survives between broadcasts while the process lives.
	 */
	private static int[] list_files_news = null;
	/**
	 * Index into list_files_news of the next article to show; onUpdate reads it and then
	 * decrements it.
	 */
	private static int length_news = -1;
	
	@Override
	public void onReceive(Context c, Intent i){
		
		System.out.println("Receive Widget");
		context = c;
		// Multi-process mode because this preference file is also read outside this receiver.
		preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
		final Bundle extras = i.getExtras();
		
		try {
			// On failure path keeps its previous static value, which may still be null on a first
			// run.
			path = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;				
		} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}	
		if(list_files_news == null) list_files_news = new MHSC_fonctions().listFilesWidget(path + "/cache/news/title",15);
		// A negative cursor is taken as unset and reset to the last index. For example, 15 cached
		// files give 14. onUpdate then walks it downward, one article per call.
		if(length_news < 0) length_news = list_files_news.length - 1;
		ComponentName thisWidget = new ComponentName(context, getClass().getName());
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		// A broadcast with no extras, such as the repeating alarm's intent, only advances the
		// displayed article when something is cached.
		if(extras==null && list_files_news.length > 0){
			
			System.out.println("Here3");
			onUpdate(context, appWidgetManager, appWidgetIds);
			
		} else {
			
			final SharedPreferences preferences_notifications = context.getSharedPreferences("NOTIFICATIONS", Context.MODE_MULTI_PROCESS);
			final boolean notif = preferences_notifications.getBoolean("notifications_news", true);
			
			// A download runs when load_news is requested while news notifications are off, or
			// when nothing is cached yet.
			if((extras!=null && extras.getString("load_news")!=null && !notif) || list_files_news == null || list_files_news.length <= 0){

				// The network fetch is moved off the receiver's thread; the widget is refreshed
				// only if the download left at least one cached title.
				Thread dd = new Thread() {
					 
					public void run() {
						
						GetNews();
						System.out.println("Here");
						if(list_files_news.length > 0) onUpdate(context, appWidgetManager, appWidgetIds);
						
					}
					
				};
			
				dd.start();
				
			} else {
				
				// Both branches end in onUpdate; with notifications on, a pending alarm broadcast
				// for this class is cancelled first.
				if(notif){
					
					Intent intent = new Intent(context, MHSC_widget.class);
				    PendingIntent pi = PendingIntent.getBroadcast(context, 98654, intent, 0);
				    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				    alarmManager.cancel(pi);
					System.out.println("Here1");
					onUpdate(context, appWidgetManager, appWidgetIds);
					
				} else {
					
					System.out.println("Here2");
					onUpdate(context, appWidgetManager, appWidgetIds);
				}
				
			}
		
		}		
		
	    // Called last, so when the stock provider dispatches standard widget actions to onEnabled,
	    // onDisabled or onUpdate, path, the file list and the cursor are already set.
	    super.onReceive(context, i);
	    
	}
	
	/**
	 * Downloads the articles page, parses up to ten articles and caches each one, then stores the
	 * whole list as a serialized string under List_News. Parsing is a scan over ">"-split
	 * fragments driven by flags: a start tag raises a flag, and the next fragment holding
	 * "</span>" supplies the value. The slot index i moves forward only when an article's date is
	 * read. Exceptions are printed and swallowed, so a failed fetch leaves the cache as it was.
	 */
	@SuppressLint("CommitPrefEdits")
	public void GetNews(){
		
		// Slot of the article being filled; slot 0 is the featured article at the top of the page.
		int i=0;
		try{
				
			functions.CreateDir(path);
			// Set by the header span so that the next "</span>" fragment is read as the header
			// description.
			boolean HaveToCompleted = false;
			System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
		    HttpClient httpclient = new DefaultHttpClient();  
		   	HttpGet httpget = new HttpGet("http://www.mhscfoot.com/articles"); 		    
			CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();
			BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_PHPSESSID");
			cookie.setDomain("www.mhscfoot.com");
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			BasicClientCookie cookie2 = new BasicClientCookie("hl", "fr");
			cookie2.setDomain("www.mhscfoot.com");
			cookie2.setPath("/");
			cookieStore.addCookie(cookie2);
			((AbstractHttpClient) httpclient).setCookieStore(cookieStore);
			// Connect and read timeouts of 10 s each.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);														  
			httpget.setParams(httpParameters);
		    HttpResponse response = httpclient.execute(httpget); 
		    InputStream data = response.getEntity().getContent();
		    // The 8-character buffer only affects read chunking; the lines are joined into one
		    // string below anyway.
		    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(data), 8);
		    // Each field has ten slots; parsing stops once they are full, so further articles on
		    // the page are left out.
		    String[] titre = new String[10];
		    String[] categorie = new String[10];
		    String newTitle = "";
		    String newCategorie = "";
		    String newDate = "";
		    String newLink = "";
		    String newId = "";
		    String[] date = new String[10];
		    String[] img = new String[10];
		    String[] id = new String[10];
		    String[] link = new String[10];
		    String line = null;
		    boolean get_title = false;
		    boolean get_date = false;
		    boolean start = true;
		    String header_desc = null;  				    
		    
		    //On remplace tous les saut de ligne afin qu'il soit lu en tant que ligne de fichier...
		    StringBuilder builder = new StringBuilder();
            while ((line = bufferedreader.readLine()) != null) {
                builder.append(line);
            }
		    
		    // Splitting on ">" and re-adding it gives one tag plus its preceding text per
		    // fragment, so a fragment like `Title</span>` yields the value by stripping the
		    // closing tag.
		    String[] splitted = builder.toString().split(">");//Decoupage aux balises html
		    // Stops at the end of the page or when i reaches 10, whichever comes first.
		    for(int z=0 ; z < splitted.length && i < titre.length ; z++){
	    	
		    	//Recherche des différentes propriétés de l'article 
		    	String line2 = splitted[z]+">";		    	
		    	// An error page ends the scan by pushing z past the end and clearing start.
		    	if(line2.indexOf("Erreur 500</title>") != -1){start = false;z = splitted.length;}			    	
			    if(start){
			    	// Only the first header span is used, since header_desc is non-null
			    	// afterwards; reading it moves i from 0 to 1 so later items do not overwrite
			    	// slot 0.
			    	if(line2.indexOf("<span class=\"actu-item-res\">") != -1 && header_desc == null){
			    		HaveToCompleted = true;
			    	} else if(HaveToCompleted && line2.indexOf("</span>") != -1){ 			    	
			    		header_desc = line2.replaceAll("</span>", "");
			    		preferences_notifs.edit().putString("header_desc", header_desc).commit();
			    		HaveToCompleted = false;
			    		if(i == 0) i++;
			    	}
			    	// Only the 118-pixel-wide list thumbnails are taken; the src value is cut at
			    	// the first quote after spaces are removed.
			    	if(line2.indexOf("<img typeof=\"foaf:Image\"") != -1 && line2.indexOf("width=\"118\"") != -1){
			    		img[i] = line2.replaceAll("<img typeof=\"foaf:Image\" src=\"", "").replaceAll(" ", "").split("\"")[0];
			    		// Drops the itok query parameter and the separator character before it.
			    		if(img[i].indexOf("itok=") != -1){img[i] = img[i].split("itok=")[0];img[i] = img[i].substring(0, img[i].length() - 1);}
			    		System.out.println(img[i]);
			    	}
			    	// The date closes a slot, so fields of an article must come before its date in
			    	// the page to land in the same slot.
			    	if(line2.indexOf("<span class=\"actu-item-date\">") != -1) get_date=true;
			    	else if(get_date && line2.indexOf("</span>") != -1){
			    		date[i] = line2.replaceAll("</span>", "");
			    		get_date = false;
			    		// Slot 0 gets a fixed category; other dates like "12/03-Match" are split
			    		// into date "12/03" and category "Match", and a date with no dash gets
			    		// "Article".
			    		if(i == 0) categorie[i] = "A la une";
			    		else if(date[i].indexOf("-") != -1){
			    			categorie[i] = date[i].split("-")[1];//Categorie
			    			date[i] = date[i].split("-")[0];//Date
				    	} else categorie[i] = "Article";
			    		// "null" marks a missing image for the cache step; a present thumbnail URL
			    		// is rewritten from the 118x78 size to 657x358.
			    		if(img[i] == null) img[i] = "null";
			    		else img[i] = img[i].replaceAll("118x78","657x358");
			    		// Slot 0 is not advanced here, because the header description already did
			    		// that.
			    		if(i!=0) i++;
			    	}		    	
			    	if(line2.indexOf("<a href=\"/articles/") != -1 && line2.indexOf("class=\"actu-item clearfix\"") != -1) {
			    		// Link is the text between the first quote and the last `" class`, i.e.
			    		// the href value.
			    		link[i] = line2.substring(line2.indexOf("\"")+1, line2.lastIndexOf("\" class"));
			    		// Skips 11 characters from the start of "/articles/" before converting the
			    		// rest to a numeric id with TextToID.
			    		String id_result = link[i].substring(link[i].indexOf("/articles/")+11, link[i].length());
		    			id[i] = functions.TextToID(id_result);
		    		}
			    	if(line2.indexOf("<span class=\"actu-item-titre\">") != -1) get_title = true;
				    else if(get_title && line2.indexOf("</span>") != -1){
				    	titre[i] = line2.replaceAll("</span>", "");
				    	get_title = false;
				    }		    
			    }
			    
		    }	
		    data.close();		    
		    // Nothing is written unless ValidNews accepts all six arrays.
		    if(functions.ValidNews(titre, categorie, date, img, id, link)){
			    
			    ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
			    
			    // Walks all ten slots; each builds a preference map and writes its title and image
			    // files only if they are not already cached.
			    for(int b=0; b<titre.length; b++) {
			    	
			    	newTitle = String.valueOf(Html.fromHtml(titre[b]));//Titre
			    	newCategorie = String.valueOf(Html.fromHtml(categorie[b]));//Categorie
			    	newDate = String.valueOf(Html.fromHtml(date[b]));//Date			    	
			    	newLink = String.valueOf(Html.fromHtml(link[b])); // Lien vers l'article
			    	newId = String.valueOf(Html.fromHtml(id[b]));
			    	HashMap<String, String> map = new HashMap<String, String>();
			    	map.put("titre", newTitle);
					map.put("categorie", newCategorie);					
					map.put("date", newDate);
					map.put("link", newLink);
					map.put("id",newId);
					
					//Enregistrement hors zone d'affichage
					if(!new File(path+"/cache/news/title/"+id[b]+".txt").exists()){
						
			    		File title_news = new File(path+"/cache/news/title/"+id[b]+".txt");
			    		title_news.createNewFile();
						FileOutputStream fos_title = new FileOutputStream(title_news);
						// One line with title, category, date and link joined by #SEPARATOR#;
						// onUpdate splits it back in that order.
						fos_title.write((titre[b]+"#SEPARATOR#"+categorie[b]+"#SEPARATOR#"+date[b]+"#SEPARATOR#"+link[b]).getBytes());
						fos_title.close();
						
					}
					
					// Downloads the image only if it is not cached and a URL was parsed; otherwise
					// the map points to an existing file or to the logo resource.
					if(!new File(path+"/cache/news/images/"+id[b]+".jpg").exists() && img[b] != null && !img[b].equals("null")){
						
			    		String newImgUrl = img[0];
						// Item 0 is saved as "-hd.jpg"; onUpdate looks for both names.
						if (b==0){map.put("img", String.valueOf(functions.loadImageFromWebOperations(newImgUrl, path+"/cache/news/images/"+id[b]+"-hd.jpg")));}
						else {map.put("img", String.valueOf(functions.loadImageFromWebOperations(img[b], path+"/cache/news/images/"+id[b]+".jpg")));}
						
					} else {
				
						// Without a URL, the logo resource id is stored as a string in place of a
						// path.
						if(img[b]==null || img[b].equals("null")){map.put("img", String.valueOf(R.drawable.logo_list));}
						else {
							// Slot 0 prefers its -hd file, then the plain name, then the logo.
							if(b == 0){
								if(new File(path+"/cache/news/images/"+id[b]+"-hd.jpg").exists()){
					    			map.put("img", String.valueOf((new File(path+"/cache/news/images/"+id[b]+"-hd.jpg")).getAbsolutePath()));
					    		} else if(new File(path+"/cache/news/images/"+id[b]+".jpg").exists()){
					    			map.put("img", String.valueOf((new File(path+"/cache/news/images/"+id[b]+".jpg")).getAbsolutePath()));
					    		} else map.put("img", String.valueOf(R.drawable.logo_list));							
							} else {
					    		if(new File(path+"/cache/news/images/"+id[b]+".jpg").exists()){
					    			map.put("img", String.valueOf((new File(path+"/cache/news/images/"+id[b]+".jpg")).getAbsolutePath()));
					    		} else map.put("img", String.valueOf(R.drawable.logo_list));
						
							}
				    	}
				
					}
					
					//Ajout des donnees a cet objet
					listItem.add(map);
			    }
			    
			    // The serialized list replaces List_News only after a valid parse.
			    SharedPreferences.Editor editor_news = preferences_notifs.edit();	
				try {editor_news.putString("List_News", functions.serialize(listItem));} catch (IOException e) {e.printStackTrace();}				
				editor_news.commit();
				
		    }
		    
		    // Refills the file list and cursor if onReceive found no cached titles before the
		    // download.
		    if(list_files_news == null || list_files_news.length <= 0){
		    	list_files_news = new MHSC_fonctions().listFilesWidget(path + "/cache/news/title",15);
				length_news = list_files_news.length - 1;
		    }
		    
		}
		catch (IllegalStateException e) {e.printStackTrace();}
		catch (IOException e) {e.printStackTrace();}
		
		
	}
	
	/**
	 * Cancels the repeating alarm set by onEnabled, matched by the same request code and target
	 * class.
	 */
	@Override
	public void onDisabled(Context context) {
		
		System.out.println("Disable Widget");		
		Intent intent = new Intent(context, MHSC_widget.class);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 98651, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(pi);
		super.onDisabled(context);
			
	}
	
	@Override
	public void onEnabled(Context context) {

		System.out.println("Enabled Widget");		
		super.onEnabled(context);
		
		// Starts the rotation: an RTC alarm fires now and then every 20 000 ms, sending an
		// extras-free broadcast to this class, so each tick shows the next cached article. RTC
		// alarms do not wake a sleeping device.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(context, MHSC_widget.class);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 98651, intent, 0);
	    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 20000, pi);
		
	}
	
	/**
	 * Shows the article under the cursor on every instance of this widget, then moves the cursor
	 * down.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		System.out.println("Update Widget");
		
		//On récupère les informations du widget...
		ComponentName thisWidget = new ComponentName(context, MHSC_widget.class);
		// With no cached file this re-enters onReceive with an empty intent, which starts a
		// download thread. That thread calls onUpdate again only once a file is cached, so a
		// failed download waits for the next broadcast.
		if(list_files_news.length > 0){
			
			//Identifiant de l'article a afficher
			int id_news;
			try {				
				
				// A negative cursor means no article is shown on this call.
				if(length_news >= 0){
					
					id_news = list_files_news[length_news];
					
				} else id_news = -1;
				
				// Fixed to "news", it selects the cache subfolder used for the title and image
				// paths.
				String choice = "news";
				if(choice!=null && id_news > -1){
					
					//Mise à jour du texte
					BufferedReader br = new BufferedReader(new FileReader(path+"/cache/"+choice+"/title/"+id_news+".txt"));
					String line3 = br.readLine();
					// Fields follow the order GetNews writes: title, category, date, link.
					String[] array = line3.split("#SEPARATOR#");
					String titre = String.valueOf(Html.fromHtml(array[0]));
					String categorie = String.valueOf(Html.fromHtml(array[1]));
					String date = String.valueOf(Html.fromHtml(array[2]));
		        	
		        	// Steps to the next article. For example, with 15 files the cursor goes 14,
		        	// 13, …, 0; on passing below 0 the directory is listed again so newly cached
		        	// articles join the next cycle.
		        	length_news--;
		        	if(length_news < 0){
		        		// If the new listing is empty the cursor stays at -1, so later calls show
		        		// nothing until files appear.
		        		list_files_news = new MHSC_fonctions().listFilesWidget(path + "/cache/news/title",15);
		        		if(list_files_news.length > 0){
		        			length_news = list_files_news.length - 1;
		        		}
		        	}
		        	
		        	// Every instance gets the same article, built with fresh RemoteViews each
		        	// time.
		        	for(int widgetId : appWidgetManager.getAppWidgetIds(thisWidget)){
		        		
		        		System.out.println("Update "+widgetId);

		        		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
		        		views.setTextViewText(R.id.titre_widget,titre);		
		        		views.setTextViewText(R.id.categorie,categorie);		
		        		views.setTextViewText(R.id.date,date);		
		        		Intent intent_widget = new Intent(context, MHSC.class);
		        		// Tries the plain image name first, then the -hd name that GetNews uses
		        		// for slot 0.
		        		File img_widget = new File(path+"/cache/"+choice+"/images/"+id_news+".jpg");
		        		if(!img_widget.exists()) img_widget = new File(path+"/cache/"+choice+"/images/"+id_news+"-hd.jpg");
		        		if(img_widget.exists()) {
			    			views.setImageViewBitmap(R.id.img, BitmapFactory.decodeFile(img_widget.getAbsolutePath()));						
			    		} else views.setImageViewResource(R.id.img, R.drawable.logo_list);
		        		intent_widget.putExtra("class", "MHSC_read_news");
		        		intent_widget.putExtra("link", array[3]);
		        		intent_widget.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        		intent_widget.putExtra("categorie", categorie);
		        		intent_widget.putExtra("date", date);
		        		intent_widget.putExtra("notif", "true");
		        		intent_widget.putExtra("id", String.valueOf(id_news));
		        		intent_widget.putExtra("titre", titre);
		        		intent_widget.putExtra("no_save", "true");
		        		
		        		// One fixed request code with FLAG_UPDATE_CURRENT means all instances
		        		// share a single PendingIntent whose extras are replaced by the latest
		        		// article.
		        		PendingIntent myPI = PendingIntent.getActivity(context, 1000053, intent_widget, PendingIntent.FLAG_UPDATE_CURRENT);
		        		views.setOnClickPendingIntent(R.id.layout_widget, myPI);
				        		
		        		appWidgetManager.updateAppWidget(widgetId, views);
		        		
		        	}
					
					// Closed only after the views are pushed; an exception before this line skips
					// the close.
					br.close(); 
					
				}
				
		    } 
			catch (IOException e) {e.printStackTrace();}
			
		} else onReceive(context, new Intent());		
		
	}
	
}
