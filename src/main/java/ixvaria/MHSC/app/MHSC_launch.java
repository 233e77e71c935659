/*
 * Receives a website link and forwards it to the MHSC activity, with a "class" extra naming the
 * screen to open. The screen is chosen by the first path fragment that matches. Article and
 * dispatch links also pass the path after the domain so that one item can be opened. A link that
 * matches nothing is forwarded without a "class" extra.
 */
package ixvaria.MHSC.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class MHSC_launch extends Activity{
	
	/**
	 * Stores the newest intent so that onResume routes the latest link when this activity is
	 * reused.
	 */
	@Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Routing runs in onResume, so it happens both on first launch and after onNewIntent.
		Uri data = getIntent().getData();
		String url = data.toString();
		Intent intent = new Intent(this, MHSC.class);
		
		 // Order matters: "/articles/equipe-pro" is tested before the general "/articles/" case,
		 // so team news opens the list and not the reader.
		 if (url.indexOf("/classement/") != -1)
			 intent.putExtra("class", "MHSC_classement");
		 
		 else if (url.indexOf("/effectif/") != -1 || url.indexOf("/joueur/") != -1)
			 intent.putExtra("class", "MHSC_effectif");
		 
		 else if (url.indexOf("/calendrier-resultat/") != -1)
			 intent.putExtra("class", "MHSC_calendrier");
		 
		 else if (url.indexOf("/articles/equipe-pro") != -1)
			 intent.putExtra("class", "MHSC_news");
		 
		 else if (url.indexOf("/depeche-rss") != -1)
			 intent.putExtra("class", "MHSC_24h");
		 
		 else if (url.indexOf("/articles/") != -1 || url.indexOf("/depeches/") != -1) {
			 String link;
			 
			 if (url.indexOf(".com") != -1)
				 link = url.substring(url.indexOf(".com")+4, url.length());
			 
			 else
				 link = url.substring(url.indexOf(".fr")+3, url.length());
			 
			 boolean filsinfos = false;
			 
			 if (link.indexOf("/depeches/") != -1)
				 filsinfos = true;
			 
			 System.out.println("Link =1= "+link);
			 
			 intent.putExtra("class", "MHSC_read_news");
			 intent.putExtra("link", link);
			 intent.putExtra("24h", filsinfos);
			 intent.putExtra("no_save", "true");
		 }
		 
		 else if (url.indexOf("/video/") != -1)
			 intent.putExtra("class", "MHSC_tv");
		 
		 else if (url.indexOf("/galeries-photos") != -1)
			 intent.putExtra("class", "MHSC_albums");
		 
		 Tracker easyTracker = EasyTracker.getInstance(this);
		 easyTracker.set("&cd", "Launch Application");
		 easyTracker.send(MapBuilder.createAppView().build());
		 
		 // CLEAR_TOP with SINGLE_TOP brings back an existing MHSC instance on the back stack
		 // instead of stacking a new one.
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 intent.putExtra("refresh", "true");
		 intent.putExtra("launched", "true");
		 startActivity(intent);
	}
}
