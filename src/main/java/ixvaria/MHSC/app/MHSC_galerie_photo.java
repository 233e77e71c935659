/*
 * Shows a photo album as a swipeable pager, downloading each photo into the app's cache folder and
 * letting the user save it to external storage or set it as wallpaper. onCreate takes the photo
 * list from one of three places: the intent extras for a single photo, a cached album text file,
 * or the Launch task, which fetches and scrapes the album page and then writes that cache file.
 * SamplePagerAdapter shows cached photos straight away and starts a Load task for missing ones,
 * which downloads them through drawableFromUrl. The arrays number and commentaires are indexed by
 * page starting at 1. current_page, kept up to date by ChangeListener, decides which cached file
 * the save and wallpaper buttons act on. onResume may show an interstitial ad when the screen was
 * opened from a notification.
 */
package ixvaria.MHSC.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ixvaria.MHSC.fonctions.HackyViewPager;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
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

import uk.co.senab.photoview.PhotoView;

@TargetApi(11)
public class MHSC_galerie_photo extends Activity {
	
	/**
	 * Static, so these ad flags are shared by every instance of the activity; onAdClosed refreshes
	 * the ad timestamp only once all three have been set.
	 */
	private static boolean load_ad = false;
	private static boolean show = false;
	private static boolean close = false;
	private InterstitialAd interstitial;
	
	private ViewPager mViewPager;
	/**
	 * Kept in a field so onDestroy can abort a request that Launch still has in flight.
	 */
	private HttpGet httpget;
	private SharedPreferences preferences;
	private MHSC_fonctions functions;
	private Context context;
	/**
	 * Photo URLs indexed by page, sized nbr_photos + 1 so that index 1 is the first page; slot 0
	 * is filled only in single-photo mode.
	 */
	private String[] number;
    private String[] commentaires;
    /**
     * Page count returned by the adapter and used as the denominator of the "n/N" counter.
     */
    private int nbr_photos;
    /**
     * App data directory, set in onCreate; every cached photo and album file lives under path +
     * "/cache".
     */
    private String path;
    /**
     * Prefix of the cached photo file names; in single-photo mode it is replaced by the "id_news"
     * extra.
     */
    private String id = null;
    /**
     * Relative album page path; it is set only when the album has to be downloaded, and Error
     * appends it to the host to open the page in a browser.
     */
    private String Link = null;
    private TextView text_number;
    private TextView text_commentaire;
    private ImageView loading;
    private final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
    /**
     * 1-based page currently shown; the save and wallpaper handlers build their file name from it.
     */
    private int current_page = 1;
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Percent-decodes a URL-style string and then rebuilds UTF-8 multi-byte sequences into chars.
     * For example, "%C3%A9" gives byte C3 (110xxxxx), so sumb=3 and more=1; then A9 is a
     * continuation byte, so sumb=(3<<6)|0x29=233, more reaches 0 and 'é' is appended.
     */
    public String decode(String s)
    {
        /*
         * Translate escaped hex digits in URL. In otherwords, turn "%27" into '
         */
        int l=s.length();
        int sumb=0;
        int b,i,more=-1;

        StringBuffer sbuf=new StringBuffer();

        for(
        i=0;i<l;i++) {
            int ch=s.charAt(i);
            switch(ch) {
                case '%': {
                    // A '%' consumes the next two characters as hex digits: a digit maps to ch-'0'
                    // and a letter to 10 plus its offset from 'a', masked to 4 bits. A '%' with
                    // fewer than two characters after it throws StringIndexOutOfBoundsException.
                    ch=s.charAt(++i);
                    int hb=
                            (Character.isDigit((char)ch)?ch-'0':10+Character.toLowerCase((char)ch)-'a')&0xF;
                    ch=s.charAt(++i);
                    int lb=
                            (Character.isDigit((char)ch)?ch-'0':10+Character.toLowerCase((char)ch)-'a')&0xF;
                    b=(hb<<4)|lb;
                    break;
                }
                case '+': {
                    b=' ';
                    break;
                }
                default: {
                    b=ch;
                }
            }

            /*
             * Decode byte b as UTF-8, sumb collects incomplete chars
             */
            if((b&0xc0)==0x80) {            // 10xxxxxx (continuation byte)
                // Each continuation byte adds 6 bits; the char is emitted only when the count of
                // expected bytes reaches zero.
                sumb=(sumb<<6)|(b&0x3f);        // Add 6 bits to sumb
                if(--more==0)
                    sbuf.append((char)sumb); // Add char to sbuf
            }
            else if((b&0x80)==0x00) {       // 0xxxxxxx (yields 7 bits)
                sbuf.append((char)b); // Store in sbuf
            }
            else if((b&0xe0)==0xc0) {       // 110xxxxx (yields 5 bits)
                sumb=b&0x1f;
                more=1;             // Expect 1 more byte
            }
            else if((b&0xf0)==0xe0) {       // 1110xxxx (yields 4 bits)
                sumb=b&0x0f;
                more=2;             // Expect 2 more bytes
            }
            else if((b&0xf8)==0xf0) {       // 11110xxx (yields 3 bits)
                sumb=b&0x07;
                more=3;             // Expect 3 more bytes
            }
            else if((b&0xfc)==0xf8) {       // 111110xx (yields 2 bits)
                sumb=b&0x03;
                more=4;             // Expect 4 more bytes
            }
            else {   // 1111110x (yields 1 bit)
                sumb=b&0x01;
                more=5;             // Expect 5 more bytes
            }
            /*
             * We don't test if the UTF-8 encoding is well-formed
             */
        }
        return sbuf.toString();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        System.out.println(decode("/deezer-%E2%80%93-gagnez-places.html"));
        
        context = this;
        functions = new MHSC_fonctions();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The layout must be set before HideButtons and the findViewById calls below, which look
        // up views inside it.
        setContentView(R.layout.galerie_photo);
        
        // Both buttons stay hidden until the cached file for the current page is known to exist.
        HideButtons();
        
        text_number = (TextView) findViewById(R.id.number);
        text_commentaire = (TextView) findViewById(R.id.commentaire);
        loading = (ImageView) findViewById(R.id.loading);
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		
		try {
			// dataDir is the app's private directory; if the lookup fails, path stays null and
			// every cache path becomes "null/cache/...".
			path = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		ImageButton wallpaper = (ImageButton) findViewById(R.id.wallpaper);
		wallpaper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cached names zero-pad pages 1 to 9 (album "42", page 3 gives "42-03.jpg"; page
				// 12 gives "42-12.jpg"), the same scheme drawableFromUrl uses when writing.
				String photo_path = null;
				if(current_page < 10)
					photo_path = path + "/cache/galerie/" + id + "-0" + current_page + ".jpg";
				else
					photo_path = path + "/cache/galerie/" + id + "-" + current_page + ".jpg";
				
				final File photo = new File(photo_path);
				
    			if(photo.exists())
    			{
    				// Decoded before the dialog opens, so the "Oui" handler reuses this bitmap
    				// instead of reading the file again.
    				final Bitmap current_bitmap = BitmapFactory.decodeFile(photo_path);
    				
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	builder.setTitle("Fond d'écran")
			    		.setMessage("Êtes-vous sûr de vouloir mettre cette photo en fond d'écran ?")
			    		.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
			    			@Override
			                public void onClick(DialogInterface dialog, int which) {
			    				// The dialog click already runs on the UI thread, so runOnUiThread
			    				// executes the runnable at once.
			    				runOnUiThread(new Runnable() {
			    	                public void run() {
			    	                	WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
			    						
			    	                	try
			    						{
			    							myWallpaperManager.setBitmap(current_bitmap);
			    							Toast Display = Toast.makeText(context, "Fond d'écran modifié." , Toast.LENGTH_SHORT);
			    			         		Display.show();
			    						}
			    						catch (IOException e)
			    						{
			    							Toast Display = Toast.makeText(context, "Impossible de mettre en fond d'écran, veuillez re-essayer." , Toast.LENGTH_LONG);
			    			         		Display.show();
			    							e.printStackTrace();
			    						}
			    	               }
			    				});
			                }
			            })
			    	    .setNegativeButton("Non", new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int which) {
			    	        	
			    	        }
			            }).show();
    			}
    			else
    			{
    				Toast Display = Toast.makeText(context, "Impossible de mettre en fond d'écran, veuillez re-essayer." , Toast.LENGTH_LONG);
	         		Display.show();
    			}
            }
        });
		
		ImageButton save = (ImageButton) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String photo_path = null;
				if(current_page < 10)
					photo_path = path + "/cache/galerie/" + id + "-0" + current_page + ".jpg";
				else
					photo_path = path + "/cache/galerie/" + id + "-" + current_page + ".jpg";
				
				// decodeFile is called before the existence check; its result is used only on the
				// branch where the file exists.
				final Bitmap current_bitmap = BitmapFactory.decodeFile(photo_path);
				
				if(new File(photo_path).exists())
    			{
    				runOnUiThread(new Runnable() {
    	                public void run() {
    	                	// The external copy is named without zero padding, e.g. "42-3.jpg", in
    	                	// the "MHSC" folder.
    	                	SaveImage(context, current_bitmap, "MHSC", id + "-" + current_page);
    	                }
    				});
    			}
    			else
    			{
    				Toast Display = Toast.makeText(context, "Impossible de sauvegarder cette photo, veuillez re-essayer." , Toast.LENGTH_LONG);
	         		Display.show();
    			}
            }
        });
		
		// Three paths follow: a single photo passed in the extras, an album read from its cache
		// file, or an album downloaded by Launch.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			id = extras.getString("id");
			if(id != null)
			{
				if(extras.getBoolean("single_photo"))
				{
					// Single-photo mode: the "id" extra is the photo URL, stored in number[1] so
					// the Load task downloads it as page 1, while "id_news" becomes the file-name
					// prefix.
					nbr_photos = 1;
					loading.setVisibility(View.INVISIBLE);
					String id_dl = extras.getString("id");
					id = extras.getString("id_news");
					number = new String[2];
			    	commentaires = new String[2];
			    	number[0] = id_dl;
					number[1] = id_dl;
					current_page = 1;
					// The literal string "null" means "no caption" to InitText and ChangeListener.
					commentaires[0] = "null";
					commentaires[1] = "null";
					
					mViewPager.setAdapter(new SamplePagerAdapter());
					mViewPager.setOnPageChangeListener(ChangeListener);
					InitText();
				}
				else
				{
					// Opening an album resets the album notification counters in the shared
					// multi-process preferences file.
					SharedPreferences.Editor editor_notifs = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS).edit();
	    			editor_notifs.putInt("notifications_albums_count", 0);
	    			editor_notifs.putString("notifications_albums_desc", null);
	    			editor_notifs.putString("notifications_albums_ids", null);
	    			editor_notifs.commit();
				
	    			// Whether the album's cache file exists decides between reading it locally and
	    			// downloading the page.
	    			File album_content = new File( path + "/cache/albums/content/" + id + ".txt");
		    		if(!album_content.exists())
		    		{
			    		nbr_photos = extras.getInt("nbr");
			    		// One extra slot, because pages are 1-based: "nbr" 5 gives arrays of
			    		// length 6.
			    		int z = 1 + nbr_photos;
			    		number = new String[z];
			    		commentaires = new String[z];
			    		Link = extras.getString("link");
						// Launch receives the album id (passed back to Error on failure) and the
						// relative link (appended to the host).
						new Launch().execute(id, Link);
		    		}
		    		else
		    		{
		    			//Utilisation Normal De L'appli
		    			try {
		    				// Ouverture du fichier
		    				BufferedReader br = new BufferedReader(new FileReader(path + "/cache/albums/content/" + id + ".txt"));
		    				
		    				// Lecture de la premiere ligne
		    				String ligne = br.readLine();
		    				
		    				// Decoupage de la ligne en valeur séparées.
		    				String[] array = ligne.split("#SEPARATOR#");
		    				
		    				//Contenu:
		    				
		    				//Nombre photo
		    				nbr_photos = Integer.parseInt(array[0]);
		    				// The cache line has the form
		    				// "count#SEPARATOR#url1,url2#SEPARATOR#c1#COMMENTAIRE#c2", for example
		    				// "2#SEPARATOR#a.jpg,b.jpg#SEPARATOR#null#COMMENTAIRE#null".
		    				int z = 1 + nbr_photos;
		    		    	number = new String[z];
		    		    	commentaires = new String[z];
		    		    	
				    	 	// Entries are shifted by one into page slots; a list longer than the
				    	 	// count overruns the array and throws ArrayIndexOutOfBoundsException.
				    	 	String[] number_photo_array = array[1].split(",");
		    		    	for(int n = 0; n < number_photo_array.length; n++)
		    		    		number[n + 1] = number_photo_array[n];
				    	 		
				    	 	String[] commentaires_photo_array = array[2].split("#COMMENTAIRE#");
				    	 	for(int n = 0; n < commentaires_photo_array.length; n++)
				    	 		commentaires[n + 1] = commentaires_photo_array[n];
		    		    	
				    	 	br.close();
				    	 	// onCreate is already on the UI thread, so this runnable runs
				    	 	// immediately; the adapter is set only after both arrays are filled.
				    	 	runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.setVisibility(View.INVISIBLE);
			    					mViewPager.setAdapter(new SamplePagerAdapter());
									mViewPager.setOnPageChangeListener(ChangeListener);
									InitText();
								}
							});
				    	 }
				    	 catch (FileNotFoundException e1)
				    	 {
				    		 e1.printStackTrace();
				    	 }
				    	 catch (IOException e1)
				    	 {
				    		 e1.printStackTrace();
				    	 }
		    		}
				}
			}
			else
			{
				System.out.println("id == null");
				// id is null here, so Error only shows a message or goes back and never opens a
				// browser.
				Error(id);
			}
		}
		else
			Error(null);
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 85 into a folder at the root of external storage,
     * creating the folder if needed. An existing file is never overwritten; the user gets a toast
     * instead.
     */
    public void SaveImage(Context context, Bitmap ImageToSave, String NameOfFolder, String id)
    {
    	String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + NameOfFolder;
        File dir = new File(file_path);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dir, id + ".jpg");
        if(!file.exists()) //Si Le Fichier N'Existe Pas On Le Crée
        {
	        try
	        {
	        	FileOutputStream fOut = new FileOutputStream(file);
	        	ImageToSave.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
	        	fOut.flush();
	        	fOut.close();
	     
	        	// Asks the media scanner to index the new file so it appears in gallery apps.
	        	MakeSureFileWasCreatedThenMakeAvabile(file);
	        	Toast Display = Toast.makeText(context, "Photo sauvegardée." , Toast.LENGTH_SHORT);
	         		Display.show();
	        } 
	        catch(FileNotFoundException ex)
	        {
        		Toast Display = Toast.makeText(context, "Impossible de sauvegarder cette photo, veuillez re-essayer." , Toast.LENGTH_LONG);
         		Display.show();
	        	ex.printStackTrace();
	        } 
	        catch (IOException ex)
	        {
	        	Toast Display = Toast.makeText(context, "Impossible de sauvegarder cette photo, veuillez re-essayer." , Toast.LENGTH_LONG);
         		Display.show();
	        	ex.printStackTrace();
	        }
        }
        else
        {
        	Toast Display = Toast.makeText(context, "Photo déjà sauvegardée." , Toast.LENGTH_SHORT);
     		Display.show();
        }
    }
    
    private void MakeSureFileWasCreatedThenMakeAvabile(File file)
    {
        // The scan is asynchronous; the completion listener only logs the path and the URI it
        // produced.
        MediaScannerConnection.scanFile(context,
            new String[] { file.toString() } , null,
            new MediaScannerConnection.OnScanCompletedListener()
            {
        		@Override
                public void onScanCompleted(String path, Uri uri) {
                        Log.e("ExternalStorage", "Scanned "+path+":");
                        Log.e("ExternalStorage", "-> uri="+uri);
                }
            });
    }
    
    /**
     * Called from Launch's background thread, so all UI work is posted to the UI thread. When
     * online, it reports the failure and, if an id is known, opens the album page in a browser.
     * When offline, it reports that and leaves the screen through Back.
     */
    private void Error(final String id)
    {
    	runOnUiThread(new Runnable() {
            public void run() {
            	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            	NetworkInfo Network = cm.getActiveNetworkInfo();
            	if (Network != null && Network.isConnected())
        		{
            		Toast Display = Toast.makeText(context, "Impossible de lire cet album photo." , Toast.LENGTH_LONG);
	         		Display.show();
	         		
		         	if(id != null)
	        		{
		         		String URL = "http://www.mhscfoot.com" + Link;
		    	    	if( !URL.startsWith("http://") && !URL.startsWith("https://") )
							URL = "http://" + URL;
		    	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		    	    	startActivity(browserIntent);
	        	    }
        		}
            	else
            	{
            		Toast Display = Toast.makeText(context, "Vous devez être connecté à internet pour charger l'album photo." , Toast.LENGTH_LONG);
            		Display.show();
            		Back();
            	}
            }
    	});
    }
    
    public void Back()
    {
    	Bundle extras = getIntent().getExtras();
		// When opened from a notification or with "launched" set, Back starts the main activity on
		// the album list and finishes this one instead of a plain back.
		if(extras != null && ((extras.getString("notif") != null && extras.getString("notif").equals("true")) || (extras.getString("launched") != null && extras.getString("launched").equals("true"))))
		{
			Intent intent = new Intent(context, MHSC.class);
			intent.putExtra("class", "MHSC_albums");
			intent.putExtra("launched", "true");
    		startActivity(intent);
    		finish();
		}
		else
		{
			// Calls the superclass directly, because this class's onBackPressed calls Back and
			// would recurse.
			super.onBackPressed();
		}
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      
      Bundle extras = getIntent().getExtras();
      // Ads are considered only for the same notification or "launched" entry that Back checks,
      // and only if "remove_ads" is false.
      if(extras != null && ((extras.getString("notif") != null && extras.getString("notif").equals("true")) || (extras.getString("launched") != null && extras.getString("launched").equals("true"))))
   		{
    	  	System.out.println("Check For Ad");
    	  	// Mode 4 is Context.MODE_MULTI_PROCESS, the same file onCreate edits under
    	  	// PREFERENCE_NAME_NOTIFS.
    	  	SharedPreferences notifs = getSharedPreferences(PREFERENCE_NAME_NOTIFS, 4);
          	boolean remove_ads = notifs.getBoolean("remove_ads", false);
          
          	if(!remove_ads)
          	{
          		Long last_display = preferences.getLong("ad_last_display", 0L);
          		
          		// The first visit only records the current time, so no ad is shown until a full
          		// interval has passed.
          		if(last_display == 0)
      			{
      				//On Set Avec La Date Actuelle Pour Enlever La Pub
      				SharedPreferences.Editor editor = preferences.edit();
          			editor.putLong("ad_last_display", System.currentTimeMillis());
          			editor.commit();
      			}
          		else
    			{
          			// Elapsed milliseconds since the last recorded ad event, compared with the
          			// interval from functions.GetTimeAd().
          			long show_time_ad = System.currentTimeMillis() - last_display;
        	    	if(show_time_ad > functions.GetTimeAd())
        	    	{
        	    		//Load And Show
        	    		System.out.println("Display Ad");
        	    		interstitial = new InterstitialAd(this);
        	    		interstitial.setAdUnitId(functions.getAdMobID());
        		    	// Create ad request.
        	    		AdRequest adRequest = new AdRequest.Builder().build();
        	    		// Begin loading your interstitial.
        	    		interstitial.loadAd(adRequest);
        	    		interstitial.setAdListener(new AdListener()
						{
        	    			@Override
        	    			public void onAdLoaded() {
        	    				// The ad is shown as soon as it loads; opening it, leaving the app
        	    				// for it, or closing it after it was shown restarts the interval.
        	    				load_ad = true;
        	    				if (interstitial.isLoaded()) {
        	    					interstitial.show();
        	    					show = true;
        	    				}
        	    				System.out.println("Ad Loaded");
        	    			}

        	    			@Override
        	    			public void onAdOpened() {
        	    				SharedPreferences.Editor editor = preferences.edit();
        	    				editor.putLong("ad_last_display", System.currentTimeMillis());
        	    				editor.commit();
        	    				System.out.println("Ad Click");
        	    			}

        	    			@Override
        	    			public void onAdClosed() {
        	    				close = true;
        	    				if(load_ad && show && close)
        	    				{
        	    					SharedPreferences.Editor editor = preferences.edit();
                					editor.putLong("ad_last_display", System.currentTimeMillis());
                					editor.commit();
        	    				}
        	    				System.out.println("Ad Close");
        	    			}
        			     		    	 
        	    			@Override
        	    			public void onAdFailedToLoad(int errorCode) {
        	    				System.out.println("ERROR = " + errorCode);
        	    			}

        	    			@Override
        	    			public void onAdLeftApplication() {
        	    				SharedPreferences.Editor editor = preferences.edit();
            					editor.putLong("ad_last_display", System.currentTimeMillis());
            					editor.commit();
        	    				System.out.println("Ad Click");
        	    			}
    					});
        	    	}
    			}
          	}
   		}
      
      // A screen view is sent on every resume, not only the first one.
      Tracker v3EasyTracker = EasyTracker.getInstance(context);
	  v3EasyTracker.set("&cd", "Lire Album Photo");
	  v3EasyTracker.send(MapBuilder.createAppView().build());
	  
      System.out.println("On Resume Galerie Photo");
    }
    
    @Override
    protected void onDestroy()
    {
    	// Aborting makes Launch's execute throw an IOException; its catch block sees isAborted and
    	// skips Error.
    	if(httpget != null && !httpget.isAborted())
    		httpget.abort();
    	
    	super.onDestroy();
    }
    
    /**
     * Always describes page 1, because the pager starts at item 0. It shows the caption or a
     * blank, the counter "1/N", and the buttons only if current_page's cached file exists.
     */
    public void InitText()
    {
    	int position = 1;
    	if(commentaires[position] != null && !commentaires[position].equals("null"))
    		text_commentaire.setText(Html.fromHtml(commentaires[position]));
    	else
    		text_commentaire.setText("");
    	
    	text_number.setText(position + "/" + nbr_photos);
    	
		String photo_path = null;
		
		if(current_page < 10)
			photo_path = path + "/cache/galerie/" + id + "-0" + current_page + ".jpg";
		else
			photo_path = path + "/cache/galerie/" + id + "-" + current_page + ".jpg";
		
		if(new File(photo_path).exists()) //Image Existe
			MakeButtonsVisible();
		else //Image N'Existe Pas (Encore Ou Jamais), donc j'assure careful !
			HideButtons();
    }
    
    public void MakeButtonsVisible()
	{
		ImageButton wallpaper = (ImageButton) findViewById(R.id.wallpaper);
		wallpaper.setVisibility(View.VISIBLE);
		ImageButton save = (ImageButton) findViewById(R.id.save);
		save.setVisibility(View.VISIBLE);
	}
    
    public void HideButtons()
	{
		ImageButton wallpaper = (ImageButton) findViewById(R.id.wallpaper);
		wallpaper.setVisibility(View.INVISIBLE);
		ImageButton save = (ImageButton) findViewById(R.id.save);
		save.setVisibility(View.INVISIBLE);
	}
    
  //On change l'UI donc obligation de passer dans un asyntask
  	private class Load extends AsyncTask<Object, Void, Void>
  	{
  		@Override
  		protected Void doInBackground(final Object... params)
        {
  			try {
  				final Drawable d = drawableFromUrl((String) params[0], (Integer) params[1]);
  				runOnUiThread(new Runnable() {
                    public void run() {
                    	((PhotoView)params[2]).UpdateScale();
    					((PhotoView)params[2]).setImageDrawable(d);
    					
    					// The buttons are revealed only if the user is still on the page that just
    					// finished downloading.
    					if(((Integer)params[1]) == current_page)
    						MakeButtonsVisible();
                   }
  				});
  			} catch (MalformedURLException e) {
  				// A failed download replaces the placeholder with the warning image; the file was
  				// already removed in drawableFromUrl.
  				runOnUiThread(new Runnable() {
                    public void run() {
                    	((PhotoView) params[2]).setImageResource(R.drawable.warning, true);
                   }
				});
  				e.printStackTrace();
			} catch (IOException e) {
				runOnUiThread(new Runnable() {
                    public void run() {
                    	((PhotoView) params[2]).setImageResource(R.drawable.warning, true);
                   }
				});
				e.printStackTrace();
			}
            return null;
        }
  	}
  	
  //On change l'UI donc obligation de passer dans un asyntask
  	private class Launch extends AsyncTask<String, Integer, Long>
  	{
  		@Override
  		protected Long doInBackground(String... params)
        {
  			try {
  				// Sets the JVM-wide user-agent property; drawableFromUrl sets the same value
  				// before opening photo URLs.
  				System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
		    	
  				HttpClient httpclient = new DefaultHttpClient();
		    	// Stored in the field before execute so onDestroy can abort it.
		    	httpget = new HttpGet("http://www.mhscfoot.com" + params[1]);
		    		    	 
		    	CookieStore cookieStore = ((AbstractHttpClient) httpclient).getCookieStore();
		    	BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "YOUR_PHPSESSID");
		    	cookie.setDomain("www.mhscfoot.com");
		    	cookie.setPath("/");
		    	cookieStore.addCookie(cookie);
		    	BasicClientCookie cookie1 = new BasicClientCookie("hl", "fr");
		    	cookie1.setDomain("www.mhscfoot.com");
		    	cookie1.setPath("/");
		    	cookieStore.addCookie(cookie1);
		    	((AbstractHttpClient) httpclient).setCookieStore(cookieStore);

		    	//Set Timeout
			    HttpParams httpParameters = new BasicHttpParams();
			    // Connection and read timeouts are both 30000 ms and are attached to this request.
			    int timeoutConnection = 30000; //30 secondes
			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			    int timeoutSocket = 30000; //30 secondes
			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			    httpget.setParams(httpParameters);
			    
			        
		    	HttpResponse response = httpclient.execute(httpget);
		    	HttpEntity entity = response.getEntity();
		    	InputStream is = entity.getContent();
		    	// Lines are joined without separators; the HTML is then split on '>' and each
		    	// piece gets it back, so every element holds one tag and the text before it.
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
		    	StringBuilder Builder = new StringBuilder();
		        
		    	String line = null;
		    	while ((line = reader.readLine()) != null)
		    	{
		    		Builder.append(line);
		    	}
		    		    	 
		    	boolean start_photos = false;
		    	int compteur = 1;
		    	
		    	//Conversion Contenue Caserne En Tableau
		    	String[] split = Builder.toString().split(">");
		    	boolean error_server = false;
		    	for(int x = 0; x < split.length; x++)
		    	{
		    		String line1 = split[x] + ">";
		    		
		    		// A server error page ends the scan by pushing x past the last index and marks
		    		// the album as failed.
		    		if(line1.indexOf("Erreur 500</title>") != -1)
		    		{
		    			error_server = true;
		    			x = split.length;
		    		}
		    		
		    		// Images count only between the document item marker and the navigation div,
		    		// so images outside the album are ignored.
		    		if(line1.indexOf("sioc:Item foaf:Document") != -1)
	    			{
		    			start_photos = true;
	    			}
	    			if(line1.indexOf("<div id=\"navigation\">") != -1)
	    			{
	    				start_photos = false;
	    			}
	    			//Lien Photo
	    			if(start_photos)
	    			{    				
	    				// compteur < number.length caps the count at nbr_photos, and extra images
	    				// are dropped. The src is taken from after `src="` up to `" width`, so
	    				// `<img typeof="foaf:Image" src="a.jpg" width="9">` yields "a.jpg".
	    				if(line1.indexOf("<img typeof=\"foaf:Image\"") != -1 && compteur < number.length)
	    				{
				    		int n = line1.indexOf("src=\"") + 5;
				        	String id = line1.substring(n,line1.indexOf("\" width"));
				        	number[compteur] = id;
				        	compteur++;
	    				}
	    			}
		    	}
		    	
		    	// A count of 0 from the extras, or an error page, is reported through Error and no
		    	// cache file is written.
		    	if(nbr_photos == 0 || error_server)
	    		{
	    			System.out.println("number == null");
	    			Error(params[0]);	    			
	    		}
	    		else
	    		{
	    			String number_list = null;
	    	        // Slots with no scraped image are still null and are written as the text
	    	        // "null".
	    	        for (int z = 1; z < number.length; z++)
	    	        {
	    	        	if(number_list == null)
	    	        		number_list = String.valueOf(number[z]);
	    	        	else
	    	        		number_list += "," + String.valueOf(number[z]);
	    	        }
	    	        String comment_list = null;
	    	        // Launch never fills commentaires, so every caption is written as "null",
	    	        // which readers show as a blank.
	    	        for (int z = 1; z < commentaires.length; z++)
	    	        {
	    	        	if(comment_list == null)
	    	        		comment_list = String.valueOf(commentaires[z]);
	    	        	else
	    	        		comment_list += "#COMMENTAIRE#" + String.valueOf(commentaires[z]);
	    	        }
	    	        
	    	        File content_album = new File( path + "/cache/albums/content/" + id + ".txt");
		    		// An existing cache file is left untouched; the arrays in memory are used
		    		// either way.
		    		if(!content_album.exists())
		    		{
		    			content_album = new File( path + "/cache/albums/content/" + id + ".txt");
		    			content_album.createNewFile();
		    	    	
		    			FileOutputStream fos = new FileOutputStream(content_album);
		    			// Same format the cached branch of onCreate parses back.
		    			String data = nbr_photos + "#SEPARATOR#" + number_list + "#SEPARATOR#" + comment_list; //Nombre photo + séparateur + liste photo séparé par des virgules séparateur + commentaires
		    			fos.write(data.getBytes());
		    			fos.close();
		    		}
		    		runOnUiThread(new Runnable() {
                        public void run() {
                        	loading.setVisibility(View.INVISIBLE);
	    					mViewPager.setAdapter(new SamplePagerAdapter());
	    					mViewPager.setOnPageChangeListener(ChangeListener);
	    					InitText();
                       }
    				});
	    	    }
  			} catch (IOException e) {
  				System.out.println("Error == null");
  				e.printStackTrace();
  				// An aborted request means onDestroy ran: the user has left, nothing to report.
  				if(!httpget.isAborted())
  					Error(params[0]);
			}
            return null;
        }
  	}
    
    public Drawable drawableFromUrl(String id, int position) throws MalformedURLException, IOException
    {
    	Drawable d = null;
    	String position_save = null;
	    
    	if(position < 10 && position != 0)
			position_save = "0" + position;
		else
			position_save = String.valueOf(position);
    	
    	System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
    	
	    // An out-of-range page or a null slot makes the URL constructor or the lookup throw before
	    // any file is created.
	    InputStream is = (InputStream) new URL(number[position]).getContent();       
	    
	    File f = new File(path + "/cache/galerie/" + id + "-" + position_save + ".jpg");
	    // createNewFile is a no-op if the file already exists; the stream then truncates it.
	    f.createNewFile();
	    FileOutputStream fos = new FileOutputStream(f);
	    try
	    {
		    // The photo is copied 100 bytes at a time straight from the network stream to the
		    // file.
		    byte[] b = new byte[100];
		    int l;
		    while ((l = is.read(b)) != -1)
		    {
		    	fos.write(b, 0, l);
		    }
		    fos.close();
		    is.close();
		    d = Drawable.createFromPath(path + "/cache/galerie/" + id + "-" + position_save + ".jpg");
	    }
	    catch(Exception e)
	    {
	    	// Download cut off: no part file is kept as the photo, and the caller shows the error.
	    	fos.close();
	    	is.close();
	    	f.delete();
	    	throw e;
	    }
	    return d;
    }
    
  //==================Position Changer========================
    ViewPager.OnPageChangeListener ChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int page_number) {
			// ViewPager pages are 0-based and the arrays are 1-based, so item 0 is page 1.
			final int position = page_number + 1;
			current_page = position;
			if(commentaires[position] != null && !commentaires[position].equals("null"))
	    		text_commentaire.setText(Html.fromHtml(commentaires[position]));
	    	else
	    		text_commentaire.setText("");
	    	// Shows, for example, "3/12" on the third of twelve photos.
	    	text_number.setText(position + "/" + nbr_photos);
	    	
	    	String photo_path = null;
			if(current_page < 10)
				photo_path = path + "/cache/galerie/" + id + "-0" + current_page + ".jpg";
			else
				photo_path = path + "/cache/galerie/" + id + "-" + current_page + ".jpg";
			if(new File(photo_path).exists()) //Image Existe
				MakeButtonsVisible();
			else //Image N'Existe Pas (Encore Ou Jamais), donc j'assure careful !
				HideButtons();	
		}
	};
	//========================================================
  
    @Override
    public void onBackPressed()
    {
    	Back();
    }
    
  	//=======================Gallery==========================
  	private class SamplePagerAdapter extends PagerAdapter
  	{
  	  
  	  @Override
  		public int getCount() {
  			// One pager item per photo; zero leaves the pager empty.
  			return nbr_photos;
  		}

  		@Override
  	  public View instantiateItem(ViewGroup container, int position) {
  			
  			// Converts to the 1-based page used by the arrays and the file names.
  			final int a = position + 1;
  			PhotoView photoView = new PhotoView(container.getContext());
  			
  			String photo_path = null;
  			if(a < 10)
  				photo_path = path + "/cache/galerie/" + id + "-0" + a + ".jpg";
  			else
  				photo_path = path + "/cache/galerie/" + id + "-" + a + ".jpg";
  			
  			if(new File(photo_path).exists()) //Image Existe
  			{
  				// A cached photo is shown directly; the buttons appear only if this item is the
  				// page the user is on.
  				photoView.setImageDrawable(Drawable.createFromPath(photo_path));
  				if(a == current_page)
					MakeButtonsVisible();
  			}
  			else //Image N'Existe Pas (Encore Ou Jamais), donc j'assure careful !
  			{
  				photoView.setImageResource(R.drawable.placeholder, true);
  				// A placeholder is shown until the Load task downloads the photo and swaps it in
  				// on the UI thread.
  				new Load().execute(id, a, photoView);
  			}
  			
  			System.out.println("POSITION = " + position);
  			
  			// PagerAdapter requires instantiateItem to add its view to the container; destroyItem
  			// removes that same view.
  			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  			return photoView;
  	  }

  	  @Override
  	  public void destroyItem(ViewGroup container, int position, Object object) {
  	    container.removeView((View) object);
  	  }

  	  @Override
  	  public boolean isViewFromObject(View view, Object object) {
  	    // The returned key is the view itself, so the identity comparison is what matches the two.
  	    return view == object;
  	  }
  	}
  	//========================================================
}
