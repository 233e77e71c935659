/*
 * Shows the app's settings screen from the reglages preference resource and keeps three
 * SharedPreferences stores in step with it. The default store holds the font size, NOTIFICATIONS
 * holds the news, video, album and 24h flags, the delay and remove_ads, and MATCH_EN_DIRECT holds
 * the score and goal flags. Checkbox listeners commit their flag, then start or stop the
 * MHSC_notifications or MHSC_match service by class name, depending on the other flags. The delay
 * listener saves the value in the static new_delay and binds the notifications service, whose
 * connection callback forwards it. Ad removal runs a purchase through IabHelper, which is built on
 * click and disposed in onDestroy.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import ixvaria.MHSC.app.services.Notifications;
import ixvaria.MHSC.billing.IabHelper;
import ixvaria.MHSC.billing.IabResult;
import ixvaria.MHSC.billing.Purchase;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

public class MHSC_settings extends PreferenceActivity 
{

	//Intent
	private Intent i, i_match;

	// Fichiers préférences
	private static final String PREFERENCE_NAME = "MATCH_EN_DIRECT";
	/**
	 * Both named stores are opened with MODE_MULTI_PROCESS so that readers in other processes
	 * reload them from disk instead of keeping a cached copy.
	 */
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
	/**
	 * Application data directory, filled in onCreate and used by the reset handler to delete and
	 * recreate that folder; it stays unset if the package lookup fails.
	 */
	private static String path ;
	/**
	 * Last delay picked in the list. It is static so that RemoteServiceConnection, which runs only
	 * after bindService returns, can read it.
	 */
	private static int new_delay;

	//Gestion IAB
	IabHelper mHelper;	
	
	//Global
	private Context context;
	private Activity activity;
	private MHSC_fonctions functions;


	//Gestion Actionbar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		// The only item the screen shows is the up arrow enabled in onCreate, but any item is
		// treated as back and reported as handled.
		onBackPressed();
		return true;
	}

	//Gestion Billing
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// IabHelper consumes the result of its own purchase request, started with request code
		// 10022 from the remove-ads click; any other result falls through to the superclass.
		Log.d("MHSC", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else 
		{
			Log.d("MHSC", "onActivityResult handled by IABUtil.");
		}

	}	


	//Fonction principale
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		activity = this;
		functions = new MHSC_fonctions();
		
		// Remplacement lignes vers préférences
		addPreferencesFromResource(R.layout.reglages);

		//Actions au lancement selon version
		//Version >= Honeycomb
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			// From API 11 the action bar's home icon acts as an up arrow, routed to
			// onOptionsItemSelected; the title is hidden.
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeButtonEnabled(true);		
		}

		//Version < Honeycomb
		else
		{
			// Older versions have no action bar, so a layout with its own back button
			// (R.id.previous) is set, and that button triggers a back press.
			setContentView(R.layout.settings_layout);
			ImageButton Back = (ImageButton) ((Activity)context).findViewById(R.id.previous);
			Back.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{					
					onBackPressed();			
				} 

			});
		}

		//Chargement préférences
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences preferences_notifs = this.getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
		final SharedPreferences preferences_match = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);

		//Enlever la pub?
		boolean isProVersion = preferences_notifs.getBoolean("remove_ads",false);
		// When ad removal was already bought, the whole Publicité category is greyed out so the
		// purchase can't be started again.
		if(isProVersion)
		{
			PreferenceCategory preferenceScreen=(PreferenceCategory)findPreference("Publicité");
			preferenceScreen.setEnabled(false);
		}

		// Intent
		i=new Intent();
		// Explicit intents by class name. i targets the notifications service (news, videos,
		// albums, 24h) and i_match targets the live match service; both are reused by every start,
		// stop and bind below.
		i.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_notifications");
		i_match=new Intent();
		i_match.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_match");

		// Récupération du dossier de données
		try 
		{	
			// path comes from the package's applicationInfo.dataDir; on NameNotFoundException it
			// keeps its previous value.
			path=getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {e1.printStackTrace();}

		//Clic A propos
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				// The about page is hosted by the MHSC activity, which receives the screen to show
				// through the "class" extra.
				Intent host = new Intent(context,MHSC.class);
				host.putExtra("class", "MHSC_about");
				startActivity(host);

				return true;
			}
		});

		//Clic Remove ADS
		Preference remove_ads = (Preference) findPreference("remove_ads");
		remove_ads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				// A new helper is built with the key from MHSC_fonctions on every click. Setup is
				// asynchronous, so the purchase flow can only start from the setup callback.
				mHelper = new IabHelper(context, functions.getKey());
				mHelper.startSetup(new
						IabHelper.OnIabSetupFinishedListener() 
				{
					public void onIabSetupFinished(IabResult result) 
					{
						if (!result.isSuccess()) 
						{
							// Oh noes, there was a problem.
							Log.d("MHSC", "Problem setting up In-app Billing: " + result);
							// After a failed setup the helper is dropped, so onDestroy has nothing
							// to dispose.
							functions.ShowCrouton(activity, "Erreur lors de l'ouverture ");
							mHelper = null;
						}
						else
						{
							// Request code 10022 comes back through onActivityResult, where
							// mHelper passes the outcome to mPurchaseFinishedListener; the last
							// argument, the payload, is null.
							mHelper.launchPurchaseFlow(activity, functions.getRemoveAdsBillingID(), 10022,   
									mPurchaseFinishedListener, null);		
						}

					}
				});
				return true;
			}
		});


		//Taille Police
		final ListPreference police=(ListPreference)findPreference("police");
		// font_size is stored 1-based and setValueIndex is 0-based. The default 3 selects index 2,
		// the third entry.
		int size = preferences.getInt("font_size",3);
		police.setValueIndex(size-1);
		police.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// newValue is the chosen entry's value string parsed as an int, so the list's
				// entry values must be numeric.
				int new_size = Integer.parseInt(newValue.toString());
				//On enregistre dans les préférences
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("font_size", new_size);
				editor.commit();							
				police.setValue(String.valueOf(new_size));
				// Returning false stops the framework from applying the change itself. The int is
				// already committed to font_size, and setValue updates the shown choice.
				return false;				
			}
		});

		//Delai notifications
		final ListPreference delay=(ListPreference)findPreference("delay");
		// With nothing saved the delay defaults to 120. The list is selected by the string form of
		// that int.
		int time = preferences_notifs.getInt("notifications_delay", 120); 
		delay.setValue(String.valueOf(time));
		delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Kept in the static field before binding because the value reaches the service
				// only later, in RemoteServiceConnection.onServiceConnected.
				new_delay = Integer.parseInt(newValue.toString());

				//On enregistre dans les préférences
				SharedPreferences.Editor editor = preferences_notifs.edit();
				editor.putInt("notifications_delay", new_delay);
				editor.commit();								
				// bindService with BIND_AUTO_CREATE creates the notifications service if needed. A
				// fresh connection object is bound on every change.
				delay.setValue(String.valueOf(new_delay));

				//On lance le service si besoin
				bindService(i,new RemoteServiceConnection(),Context.BIND_AUTO_CREATE);
				return false;				
			}
		});

		//Montrer score en direct
		final CheckBoxPreference score_notif=(CheckBoxPreference)findPreference("show_score");
		// Seeds the checkbox from notifications_score in the match store, default true.
		score_notif.setDefaultValue(preferences_match.getBoolean("notifications_score",true));
		score_notif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//On recrée un éditeur de préférences (et on rouvre la préférence)	
				SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);	
				// The change listener runs before the checkbox stores its new state, so
				// isChecked() still returns the old one. False means the user is turning score
				// updates on.
				SharedPreferences.Editor editor = preferences.edit();

				//On récupère aussi les préférences des notifs buts	
				boolean match = preferences.getBoolean("notifications_match",true);

				//On coche/décoche
				boolean enabled = score_notif.isChecked();
				if (!enabled)
				{

					//On relance le service si besoin
					if (!functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_match")) context.startService(i_match);
					editor.putBoolean("notifications_score",true);
				}
				else
				{
					//On coupe le service si besoin
					if ((functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_match"))&&(!match)) context.stopService(i_match);
					// The match service stops only when goal notifications are off too, since one
					// service serves both flags. For example, score off with notifications_match
					// still true leaves it running. The notifications with IDs 84632 and 956548
					// are cancelled either way.
					NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mNM.cancel(84632);
					mNM.cancel(956548);				
					editor.putBoolean("notifications_score",false);				
				}
				// Committed once after either branch; returning true lets the checkbox keep its
				// new state.
				editor.commit();
				return true;			
			}
		});

		//Montrer buts
		final CheckBoxPreference buts_notif=(CheckBoxPreference)findPreference("notifs_buts");
		buts_notif.setDefaultValue(preferences_match.getBoolean("notifications_match",true));
		buts_notif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//On recrée un éditeur de préférences (et on rouvre la préférence)	
				SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);	
				SharedPreferences.Editor editor = preferences.edit();

				//On récupère aussi les préférences des notifs match	
				boolean score = preferences.getBoolean("notifications_score",true);

				//On coche/décoche
				boolean enabled = buts_notif.isChecked();
				// As with the score checkbox, isChecked() is the state before the click, so false
				// means goals are being switched on.
				if (!enabled)
				{

					//On relance le service si besoin
					if (!functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_match")) context.startService(i_match);
					editor.putBoolean("notifications_match",true);
				}
				else
				{
					//On coupe le service si besoin
					if ((functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_match"))&&(!score)) context.stopService(i_match);
					// The service stops only if score updates are also off. The four goal
					// notifications are cancelled even when the service keeps running.
					NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mNM.cancel(84631);
					mNM.cancel(84630);
					mNM.cancel(84633);
					mNM.cancel(84634);
					editor.putBoolean("notifications_match",false);				
				}	
				editor.commit();
				return true;			
			}
		});

		//Notif actu
		final CheckBoxPreference news_notifs=(CheckBoxPreference)findPreference("notifs_alaune");
		news_notifs.setDefaultValue(preferences_notifs.getBoolean("notifications_news",true));
		news_notifs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//On récupère les préférences des autres notifs
				SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);	
				boolean flashinfos =preferences.getBoolean("notifications_24h",true);	
				boolean videos = preferences.getBoolean("notifications_videos",false);
				boolean albums = preferences.getBoolean("notifications_albums",false);

				//On recrée un éditeur de préférences (et on rouvre la préférence)	
				SharedPreferences.Editor editor = preferences.edit();

				//On coche/décoche
				boolean enabled = news_notifs.isChecked();
				// isChecked() is the pre-click state. Turning on any of the four news-service
				// types re-enables the delay list and starts the notifications service if it is
				// not running.
				if (!enabled)
				{
					//On relance le service si besoin
					if (!functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications")) context.startService(i);
					delay.setEnabled(true);
					editor.putBoolean("notifications_news",true);
				}
				else
				{

					//On coupe le service si besoin
					if ((functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications"))&&(flashinfos==false)&&(videos==false)&&(albums==false)) 
					{
						// The service stops and the delay list is greyed only when news is turned
						// off while 24h, videos and albums are all false. With the defaults (24h
						// true) the service keeps running and the delay stays enabled.
						delay.setEnabled(false);
						context.stopService(i);
					}
					editor.putBoolean("notifications_news",false);
				}

				editor.commit();
				return true;			

			}
		});

		// Notifs vidéos
		final CheckBoxPreference videos_notifs=(CheckBoxPreference)findPreference("notifs_videos");
		videos_notifs.setDefaultValue(preferences_notifs.getBoolean("notifications_videos",false));
		videos_notifs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//On récupère les préférences des autres notifs
				SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);	
				boolean news = preferences.getBoolean("notifications_news", true);
				boolean flashinfos = preferences.getBoolean("notifications_24h", true);
				boolean albums = preferences.getBoolean("notifications_albums", false);

				//On recrée un éditeur de préférences (et on rouvre la préférence)	
				SharedPreferences.Editor editor = preferences.edit();

				//On coche/décoche
				boolean enabled = videos_notifs.isChecked();
				// Same rule as the news checkbox, with videos as the toggled flag and news, 24h
				// and albums as the others that keep the service alive.
				if (!enabled)
				{
					//On relance le service si besoin
					if (!functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications")) context.startService(i);
					delay.setEnabled(true);
					editor.putBoolean("notifications_videos",true);
				}
				else
				{

					//On coupe le service si besoin
					if ((functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications"))&&(news==false)&&(flashinfos==false)&&(albums==false)) 
					{
						// Reached only if news and 24h, which both default to true, were switched
						// off earlier along with albums.
						delay.setEnabled(false);
						context.stopService(i);
					}
					editor.putBoolean("notifications_videos",false);
				}

				editor.commit();
				return true;			
			}
		});

		//Notif 24h
		final CheckBoxPreference flashinfos_notifs=(CheckBoxPreference)findPreference("notifs_24h");
		flashinfos_notifs.setDefaultValue(preferences_notifs.getBoolean("notifications_24h",true));
		flashinfos_notifs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//On récupère les préférences d'actu, d'albums et de vidéos
				SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);	
				boolean news =preferences.getBoolean("notifications_news",true);	
				boolean albums = preferences.getBoolean("notifications_albums",false);
				boolean videos = preferences.getBoolean("notifications_videos",false);

				//On recrée un éditeur de préférences (et on rouvre la préférence)	
				SharedPreferences.Editor editor = preferences.edit();

				//On coche/décoche
				boolean enabled = flashinfos_notifs.isChecked();
				// Turning 24h on starts the notifications service when needed and re-enables the
				// delay choice.
				if (!enabled)
				{
					//On relance le service si besoin
					if (!functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications")) context.startService(i);
					delay.setEnabled(true);
					editor.putBoolean("notifications_24h",true);
				}
				else
				{

					//On coupe le service si besoin
					if ((functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications"))&&(videos==false)&&(news==false)&&(albums==false)) 
					{
						// 24h off stops the service only when news, videos and albums are all off
						// as well.
						delay.setEnabled(false);
						context.stopService(i);
					}
					editor.putBoolean("notifications_24h",false);
				}
				editor.commit();
				return true;			
			}
		});

		//Notif albums
		final CheckBoxPreference albums_notifs=(CheckBoxPreference)findPreference("notifs_albums");
		albums_notifs.setDefaultValue(preferences_notifs.getBoolean("notifications_albums",false));
		albums_notifs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				//On récupère les préférences d'actu, de 24h et de vidéos
				SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);	
				boolean news =preferences.getBoolean("notifications_news",true);	
				boolean flashinfos =preferences.getBoolean("notifications_24h",true);		
				boolean videos = preferences.getBoolean("notifications_videos",false);

				//On recrée un éditeur de préférences (et on rouvre la préférence)	
				SharedPreferences.Editor editor = preferences.edit();

				//On coche/décoche
				boolean enabled = albums_notifs.isChecked();
				// Albums defaults to false everywhere, so this branch is usually the first time it
				// is switched on.
				if (!enabled)
				{
					//On relance le service si besoin
					if (!functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications")) context.startService(i);
					delay.setEnabled(true);
					editor.putBoolean("notifications_albums",true);
				}
				else
				{

					//On coupe le service si besoin
					if ((functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications"))&&(videos==false)&&(news==false)&&(flashinfos==false)) 
					{
						// Albums off stops the service only when news, 24h and videos are all off
						// as well.
						delay.setEnabled(false);
						context.stopService(i);
					}
					editor.putBoolean("notifications_albums",false);
				}
				editor.commit();
				return true;			
			}
		});

		//Clic Reset
		Preference reset = findPreference("reset");
		reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				// remove_ads is read before the clear below wipes the NOTIFICATIONS store, so a
				// purchase can be written back afterwards.
				SharedPreferences preferences_ads = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);
				boolean isProVersion = preferences_ads.getBoolean("remove_ads",false);
				//On reset les préférences
				functions.deleteFolder(new File(path+"/"));
				// Widgets are set to the same defaults the stores fall back to: score, goals, 24h
				// and news on, videos and albums off, delay 120, font size 3.
				score_notif.setChecked(true);
				buts_notif.setChecked(true);
				videos_notifs.setChecked(false);
				albums_notifs.setChecked(false);
				flashinfos_notifs.setChecked(true);
				news_notifs.setChecked(true);
				delay.setValue("120");
				police.setValue("3");
				functions.CreateDir(path);	
				// All three stores are cleared after the widgets are set, so later reads fall back
				// to their coded defaults.
				preferences.edit().clear().commit();
				preferences_match.edit().clear().commit();
				preferences_notifs.edit().clear().commit();

				//On notifie l'utilisateur
				Toast Display = Toast.makeText(context, "Application rénitialisée.", Toast.LENGTH_LONG);	
				Display.show();
				// Only a bought ad removal is restored; every other saved value stays cleared.
				if(isProVersion)
				{
					//On recrée un éditeur de préférences (et on rouvre la préférence)	
					SharedPreferences.Editor editor = preferences_ads.edit();

					//Clic ads	
					editor.putBoolean("remove_ads",true);
					editor.commit();
				}

				return true;
			}
		});

		//Enable/Disable durée notif
		if ((!flashinfos_notifs.isChecked())&&(!news_notifs.isChecked())&&(!videos_notifs.isChecked())&&(!albums_notifs.isChecked())) delay.setEnabled(false);

	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}	

	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();	
		// Each resume sends one screen view named Reglages through EasyTracker.
		Tracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.set("&cd","Reglages");		
		easyTracker.send(MapBuilder
				.createAppView()
				.build());
		
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// mHelper is null until the remove-ads click and again after a failed setup. Disposing
		// releases its billing connection before the reference is dropped.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	//*************
	//Call Backs IAB+

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	= new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@SuppressLint("InlinedApi")
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{

			// A failed or cancelled purchase only logs and shows an error crouton; no flag
			// changes.
			if (result.isFailure()) 
			{
				Log.d("MHSC", "Error purchasing: " + result);
				functions.ShowCrouton(activity, "Erreur lors du paiement");
			}

			else if (purchase.getSku().equals(functions.getRemoveAdsBillingID())) 
			{
				//On vire les pubs
				SharedPreferences preferences_ads = getSharedPreferences(PREFERENCE_NAME_NOTIFS, Context.MODE_MULTI_PROCESS);	
				
				// Pending croutons are cleared before the confirmation is shown.
				Crouton.cancelAllCroutons();					
				Crouton Display=Crouton.makeText(activity, "Merci de votre achat", Style.CONFIRM);
				Display.show();
				
				// Menu préférences
				PreferenceCategory preferenceScreen=(PreferenceCategory)findPreference("Publicité");
				// The category is greyed out at once, and the flag committed below keeps it greyed
				// on later launches and through a reset.
				preferenceScreen.setEnabled(false);
				
				// enregistrer
				SharedPreferences.Editor editor = preferences_ads.edit();
				editor.putBoolean("remove_ads",true);
				editor.commit();				
			}

		}
	};
	//Callbacks service distant*************
	Notifications RemoteServiceChangeDelay;
	class RemoteServiceConnection implements ServiceConnection 
	{

		public void onServiceConnected(ComponentName className, 
				IBinder boundService ) { 
			// Wraps the binder in the Notifications AIDL interface. This runs asynchronously after
			// bindService, which is why the delay comes from the static new_delay.
			RemoteServiceChangeDelay = Notifications.Stub.asInterface(boundService);
			try {
				// Pushes the delay to the service; a RemoteException is only logged, and the
				// stored preference already holds the new value.
				RemoteServiceChangeDelay.ChangeDelay(new_delay);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Nothing is cleaned up on disconnect; RemoteServiceChangeDelay keeps the last proxy.
		 */
		public void onServiceDisconnected(ComponentName className) 
		{
		}
	};

}
