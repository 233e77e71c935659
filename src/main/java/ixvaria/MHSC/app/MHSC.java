/*
 * Runs the app's main screen: a sliding expandable drawer menu plus one content area whose
 * fragment the Go* methods replace. onCreate reads preferences, may query in-app billing once to
 * record an ad-free purchase, starts the notification services and builds the drawer; onResume may
 * show an interstitial ad and then routes an intent that came from a notification through Resume.
 * The fields selected and selected_child record the current section, and the inner adapter
 * DrawerClass reads them to highlight rows; each launch_* flag makes the first opening of its
 * section pass a "refresh" argument. A broadcast receiver copies radio player state into flags
 * that the drawer uses for its play/pause icons, and onBackPressed steps from sub-screens back to
 * their parent section, quitting only on a second press within two seconds on the home screen.
 */
package ixvaria.MHSC.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ixvaria.MHSC.app.services.MHSC_play_radio;
import ixvaria.MHSC.billing.IabHelper;
import ixvaria.MHSC.billing.IabResult;
import ixvaria.MHSC.billing.Inventory;
import ixvaria.MHSC.fonctions.MHSC_fonctions;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * MHSC est la classe d'activité global de l'application
 */
@SuppressLint("ResourceAsColor")
public class MHSC extends ActionBarActivity
{
	/**
	 * selected is the drawer group index of the current section and selected_child is the child
	 * index under "Saison"; selected_child 10 means no child is highlighted, which is the only
	 * case where getGroupView highlights a group, and selectItemChild sets selected to 15, which
	 * matches no group.
	 */
	private int selected = 0,selected_child = 10;
	/**
	 * Each launch_* flag starts true in onCreate and is cleared by its Go* method after the first
	 * "refresh" argument; new_intent stops onResume from routing a second time after onNewIntent;
	 * expanded drives the arrow on the Saison row; play_list lets the drawer reopen the TV list
	 * even when TV is already selected.
	 */
	public boolean new_intent,read_news,launch_news,launch_classement,launch_calendrier,launch_24h,launch_tv,launch_albums,reseaux_before,launch_radio,launch_effectif,expanded,play_list;

	private String path;
	private MHSC_fonctions functions;
    private Context context;
    private long back_time = 0;
	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private FragmentManager fragmentManager;
	private InterstitialAd interstitial;
	private ImageView indicator;
	/**
	 * Static ad flags: load is set when the interstitial loads, show when it is shown, close when
	 * it is closed; onAdClosed stamps the display time only when all three are true, and nothing
	 * in this class sets them back to false.
	 */
	private static boolean load = false,show = false,close = false;
	IabHelper mHelper;
	private DrawerClass DrawerClass;
	/**
	 * Static so that the static RateSystem can read preferences; both are assigned in onCreate,
	 * and getGroupView reassigns preferences_notifs on each row it draws.
	 */
	private static SharedPreferences preferences,preferences_notifs;
	/**
	 * With these two values, the rating prompt needs at least 5 counted launches and 2 days since
	 * the stored first-launch time.
	 */
	private static final int DAYS_UNTIL_PROMPT = 2;
	private static final int LAUNCH_UNTIL_PROMPT = 5;
	/**
	 * Files opened with MODE_MULTI_PROCESS: PREFERENCE_NAME holds the match and score notification
	 * switches, and PREFERENCE_NAME_NOTIFS holds the news, albums, 24h and videos switches, the
	 * unread counters and the remove_ads flag.
	 */
	private static final String PREFERENCE_NAME = "MATCH_EN_DIRECT";
	private static final String PREFERENCE_NAME_NOTIFS = "NOTIFICATIONS";
    /**
     * Static so that showRateDialog, also static, can build the store intent for this package; it
     * is set in onCreate.
     */
    private static String APP_PACKAGE_NAME;
	/**
	 * Radio player status, written only by receiver and read by getGroupView to choose the icon on
	 * the Radio row.
	 */
	private boolean beeing_prepared,prepared,playing;

	/**
	 * onCreate est appelé à la création de l'activité
	 * @param savedInstanceState utile dans le cadre d'un autre activité qui peut s'être juste après un changement de configuration
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState)
	{
		// On appelle la fonction du parent
		super.onCreate(savedInstanceState);
		System.out.println("On Create MHSC");
        // PATH de l'application
		try {
			// Looks up the app's private data directory, which is later passed to
			// functions.CreateDir; if the lookup throws, path stays null.
			path = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

        // Listens for broadcasts with this action, which carry the radio status; onDestroy
        // unregisters the same receiver, so the two calls must stay paired.
        registerReceiver(receiver, new IntentFilter("ixvaria.MHSC.app.MHSC"));

        // On récupère les préférences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // On appelle les fonctions générales
        functions = new MHSC_fonctions();
        // On initialise les notifications
        preferences_notifs = getSharedPreferences(PREFERENCE_NAME_NOTIFS,android.content.Context.MODE_MULTI_PROCESS);
        // On vérifie si l'utilisateur a déjà achété l'option sans publicités
        if(!preferences_notifs.getBoolean("remove_ads", false) && preferences.getBoolean("first_launch_remove_ads",true)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("first_launch_remove_ads",false);
            editor.commit();
            // On le vérifie et on stocke l'info
            mHelper = new IabHelper(this, functions.getKey());
            // Setup is asynchronous; the inventory is queried only after setup succeeds, and
            // mGotInventoryListener stores the result.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            });
        }
		// On intialise le fragment manager
		fragmentManager = getSupportFragmentManager();
		// On initialise les booléens
		launch_news = true;
		// Each flag set to true here means the next opening of that section passes "refresh" to
		// its fragment.
		launch_classement = true;
		launch_calendrier = true;
		launch_24h = true;
		launch_tv = true;
		launch_albums = true;
		launch_radio = true;
		launch_effectif = true;
		read_news = false;
        play_list = false;
		new_intent = false;
        reseaux_before = false;
		expanded = false;
		// Defaults when nothing is stored: news, match and score notifications are on; albums, 24h
		// and videos are off.
		boolean news,albums,videos,flashinfos,match,score;
		// On récupère les préférences de notifications
		news = preferences_notifs.getBoolean("notifications_news",true);
		albums = preferences_notifs.getBoolean("notifications_albums",false);
		flashinfos = preferences_notifs.getBoolean("notifications_24h",false);
		videos = preferences_notifs.getBoolean("notifications_videos",false);
		SharedPreferences preferences_match = getSharedPreferences(PREFERENCE_NAME, android.content.Context.MODE_MULTI_PROCESS);
		match = preferences_match.getBoolean("notifications_match",true);
		score = preferences_match.getBoolean("notifications_score",true);
		// On sauvegarde le context
		context = this;
        // On sauvegarde le nom du package
        APP_PACKAGE_NAME = getApplicationInfo().packageName;
        // Passes the data directory to functions.CreateDir, which runs on every creation.
        functions.CreateDir(path);
		// On lance le service qui envoie des notifications de news, albums et videos
		if((news || flashinfos || videos || albums) && !functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_notifications")) {
			Intent i = new Intent();
			i.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_notifications");
			startService(i);
		}
		// On lance le service qui envoie des notifications
		if((match || score) &&  !functions.ServiceRunning(context, "ixvaria.MHSC.app.services.MHSC_match")) {
			Intent i_match = new Intent();
			i_match.setClassName("ixvaria.MHSC.app", "ixvaria.MHSC.app.services.MHSC_match");
			startService(i_match);
		}
		// Le menu principal
		MenuPrincipal(savedInstanceState);
	}

    // Réception des notifications de ce qu'il se passe dans le player radio
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Takes only broadcasts whose extras contain "playing"; prepared and beeing_prepared read
        // false when they are absent. The new values show up at the next drawer redraw, because
        // the receiver does not refresh the list itself.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getExtras() != null) {
                if(intent.getExtras().get("playing") != null) {
                    playing = intent.getExtras().getBoolean("playing");
                    prepared = intent.getExtras().getBoolean("prepared");
                    beeing_prepared = intent.getExtras().getBoolean("beeing_prepared");
                }
            }
        }
    };

	/**
	 * onNewIntent est appelé à la création de l'activité depuis un PendingIntent (ici les notifications)
	 * @param intent est l'intent qui a appelé l'application
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		// Replaces the stored intent so that Resume reads the extras of the new notification and
		// not the old ones.
		super.onNewIntent(intent);
		setIntent(intent);
		System.out.println("On New Intent MHSC");
		// Routes at once; new_intent then tells the onResume that follows not to call Resume
		// again, until onPause clears the flag.
		Resume();
		new_intent = true;
	}

	/**
	 * onResume est appelé à la reprise de l'activité
	 * appelé juste après onCreate
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("On Resume MHSC");
		// Ad timer: if no stamp is stored yet (0), it stores the current time and shows nothing;
		// later, an interstitial is requested only when the elapsed milliseconds exceed
		// functions.GetTimeAd(). For example, with a stamp at t, a resume at t + GetTimeAd() + 1
		// ms requests an ad.
		Long last_display = preferences.getLong("ad_last_display",0);
        // An ad-free purchase recorded by mGotInventoryListener skips all of this.
        if(!preferences_notifs.getBoolean("remove_ads", false)) {
            if (last_display == 0) {
                SharedPreferences.Editor editor_last_display = preferences.edit();
                editor_last_display.putLong("ad_last_display", System.currentTimeMillis());
                editor_last_display.commit();
            } else {
                long show_time_ad = System.currentTimeMillis() - last_display;
                if (show_time_ad > functions.GetTimeAd()) {
                    System.out.println("Display Ad");
                    // A new InterstitialAd is built on each qualifying resume, and its listener is
                    // attached after loadAd is called.
                    interstitial = new InterstitialAd(this);
                    interstitial.setAdUnitId(functions.getAdMobID());
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Shows the ad as soon as it has loaded, instead of waiting for a
                            // later call.
                            load = true;
                            if (interstitial.isLoaded()) {
                                interstitial.show();
                                show = true;
                            }
                            System.out.println("Ad Loaded");
                        }

                        @Override
                        public void onAdOpened() {
                            // Opening the ad restamps the time, so the interval counts again from
                            // this display.
                            SharedPreferences.Editor editor_last_display = preferences.edit();
                            editor_last_display.putLong("ad_last_display", System.currentTimeMillis());
                            editor_last_display.commit();
                            System.out.println("Ad Click");
                        }

                        @Override
                        public void onAdClosed() {
                            close = true;
                            // Stamps the time on close only if this ad was both loaded and shown.
                            if (load && show && close) {
                                SharedPreferences.Editor editor_last_display = preferences.edit();
                                editor_last_display.putLong("ad_last_display", System.currentTimeMillis());
                                editor_last_display.commit();
                            }
                            System.out.println("Ad Close");
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            System.out.println("ERROR = " + errorCode);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            // Leaving the app through the ad also restamps the time.
                            SharedPreferences.Editor editor_last_display = preferences.edit();
                            editor_last_display.putLong("ad_last_display", System.currentTimeMillis());
                            editor_last_display.commit();
                            System.out.println("Ad Click");
                        }
                    });
                }
            }
        }
		// On vérifie si l'Intent est à l'origine des notifications
		// si une nouvelle notification est pressée dans la barre des notifications
		if(!new_intent) Resume();
	}

	/**
	 * Resume permet de reprendre l'activité en fonction de la notification
	 * à l'origine de l'ouverture de l'application
	 */
	public void Resume()
	{

		// On instancie le bundle à partir de l'Intent
		Bundle extras = getIntent().getExtras();
		// Si ce bundle existe
		if(extras != null)
		{
			//On stocke dans une chaîne de caractère la classe à lancer issue de la notification
			String launch_class = extras.getString("class");
			if(launch_class != null)
			{
				System.out.println("class = " + launch_class);
				// Cleared first, so only the MHSC_read_news branch leaves it true.
				read_news = false;
				// On sélectionne en fonction la classe à lancer
				if(launch_class.equals("MHSC_live"))
				{
					// Opens the live screen with the team id from the notification, then removes
					// that id from the intent.
					GoLive(4,extras.getString("id_team"));
					getIntent().removeExtra("id_team");
				}
				else if(launch_class.equals("MHSC_classement"))
				{
					GoClassement(0);
				}
				else if(launch_class.equals("MHSC_effectif"))
				{
					GoEffectif(2);
				}
				else if(launch_class.equals("MHSC_calendrier"))
				{
					GoCalendrier(1);
				}
				else if(launch_class.equals("MHSC_news"))
				{
					GoHome(0);
				}
				else if(launch_class.equals("MHSC_read_news"))
				{
					read_news = true;
					// Flash-info mode is used only when the "24h" extra exists and is true;
					// GoReadNews then highlights Flash Infos (2), otherwise Actualités (0).
					if(extras.get("24h") != null && extras.getBoolean("24h",false) == true) GoReadNews(extras.getString("link"), true);
					else GoReadNews(extras.getString("link"), false);
					getIntent().removeExtra("link");
				}
				else if(launch_class.equals("MHSC_24h"))
				{
					Go24h(2);
				}
				else if(launch_class.equals("MHSC_tv"))
				{
					GoTV(5);
				}
				else if(launch_class.equals("MHSC_about"))
				{
					GoAbout(10);
				}
				else if(launch_class.equals("MHSC_albums"))
				{
					GoAlbums(1);
				}
				else if(launch_class.equals("MHSC_radio"))
				{
					GoRadio(6);
				}
				// The class extra is removed even when it matches no branch, so an unknown value
				// is dropped and not retried.
				getIntent().removeExtra("class");
			}
		}
	}

	/**
	 * Opens home when the intent has no extras, or when "launched" is "true"; with other extras it
	 * opens nothing. It then counts a launch for the rating prompt, so launches routed to a
	 * notification target are not counted.
	 */
	public void LaunchHome() {
		// On instancie le bundle à partir de l'Intent
		Bundle extras = getIntent().getExtras();
		// Si ce bundle existe
		if(extras != null) {
			// On vérifie l'indicateur de lancement
			if (extras.getString("launched") != null && extras.getString("launched").equals("true")) {
				GoHome(0);
			}
		} else {
			GoHome(0);
		}
		RateSystem(this);
	}

	/**
	 * MenuPrincipal contient les éléments spécifiques à la gestion
	 * du menu coulissant (en correspondance avec la vue associée)
	 * @param savedInstanceState permet de récupérer des informations après une autre activité (comme expliqué dans onCreate)
	 */
	private void MenuPrincipal(Bundle savedInstanceState)
	{
		// On associe la bonne activité
		setContentView(R.layout.menu_principal);
		// On récupère la vue associée au menu coulissant
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		// On met les éléments dans la liste écoutée par l'ArrayAdapter ci-après
		ArrayList<String> list_group = new ArrayList<String>();
		list_group.add("Actualités");
		list_group.add("Photos");
		list_group.add("Flash Infos");
		list_group.add("Saison");
		list_group.add("Match en Direct");
		list_group.add("MHSC TV");
		list_group.add("Radio");
		list_group.add("Réseaux sociaux");
		// getGroupView draws any entry containing "SEPARATOR" as a heading and shows the text
		// after '#'.
		list_group.add("SEPARATOR#OUTILS");
		list_group.add("Réglages");
		list_group.add("A propos");

		// The adapter returns these three children for every group, but only Saison (position 3)
		// can expand, so only it shows them.
		ArrayList<String> list_childs = new ArrayList<String>();
		list_childs.add("Classement");
		list_childs.add("Calendrier");
		list_childs.add("Effectif");

		ArrayList<Integer> list_image = new ArrayList<Integer>();
		list_image.add(R.drawable.actualites);
		list_image.add(R.drawable.photos);
		list_image.add(R.drawable.flashinfos);
		list_image.add(R.drawable.saison);
		list_image.add(R.drawable.ic_action_play_over_video);
		list_image.add(R.drawable.ogcnicetv);
		list_image.add(R.drawable.ic_action_mic);
		list_image.add(R.drawable.reseaux);
		// Placeholder that keeps the index aligned; the separator row never reads an image.
		list_image.add(0); // SEPARATOR
		list_image.add(R.drawable.settings);
		list_image.add(R.drawable.about);
		ArrayList<Integer> list_image_child = new ArrayList<Integer>();
		list_image_child.add(R.drawable.classement);
		list_image_child.add(R.drawable.calendrier);
		list_image_child.add(R.drawable.effectif);

		// The adapter keeps these lists and reads the outer selection fields each time a row is
		// drawn.
		DrawerClass = new DrawerClass(this, list_group, list_childs,list_image, list_image_child);
		mDrawerList.setAdapter(DrawerClass);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_closed);
		// Places the expand indicator between 210 and 250 dp, converted to pixels for this screen.
		mDrawerList.setIndicatorBounds(functions.dpToPx(context,210), functions.dpToPx(context,250));
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// On met en place l'écouteur pour repérer le clic sur un élément du menu coulissant
		mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
										long id) {
				// Returning true marks the click as handled, so the list adds no default action.
				selectItemChild(childPosition);
				return true;
			}
		});
		mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				boolean retour = true;
				// Returning false only for Saison lets the list expand or collapse that group
				// itself; every other group click is handled here and sent to selectItem.
				if(groupPosition == 3) retour = false;
				else selectItem(groupPosition);
				// On retourne un statut d'action
				return retour;
			}
		});
		//On récupère l'ActionBar
		ActionBar actionBar = getSupportActionBar();
		// The home button opens the drawer through mDrawerToggle in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		// On cache le titre
		actionBar.setDisplayShowTitleEnabled(false);
		// On active le bouton home
		actionBar.setHomeButtonEnabled(true);
		// On met en place l'affichage du logo côté home
		actionBar.setLogo(R.drawable.titre_white);
		// Si la bundle de l'activiée est vide
		if (savedInstanceState == null)
		{
			//On instancie le bundle à partir de l'Intent
			Bundle extras = getIntent().getExtras();
			// Si le bundle existe
			if(extras != null) {
				// On stocke dans une chaîne de caractère la classe à lancer issue de la notification
				String launch_class = extras.getString("class");
				// When a notification class is present, routing is left to Resume, which onResume
				// calls.
				if(launch_class == null) LaunchHome();
			} else LaunchHome();
		}
	}

	/**
	 * Opens an article with its link, the flash-info flag and the intent's no_save extra.
	 * read_news lets a drawer tap on Actualités reopen home even though selected is already 0.
	 */
	public void GoReadNews(String link,boolean breves)
	{
		read_news = true;
		Fragment read_news_fragment = new MHSC_read_news();
		Bundle bundle_news = new Bundle();
		bundle_news.putString("link", link);
		bundle_news.putBoolean("24h",breves);
		bundle_news.putString("no_save", getIntent().getStringExtra("no_save"));
		read_news_fragment.setArguments(bundle_news);
		if(breves) selected = 2;
		else selected = 0;
		// Replaces the content without a back stack; onBackPressed handles return navigation by
		// fragment tags.
		fragmentManager.beginTransaction().replace(R.id.Content, read_news_fragment).commit();
	}

	/**
	 * Passes id_team to the live fragment unchanged; a null id is passed through as null.
	 */
	public void GoLive(int drawer_selected,String id_team)
	{
		selected = drawer_selected;
		Fragment fragment_live = new MHSC_live();
		Bundle bundle_live = new Bundle();
		bundle_live.putString("id_team", id_team);
		fragment_live.setArguments(bundle_live);
		fragmentManager.beginTransaction().replace(R.id.Content, fragment_live).commit();
	}

	public void GoSettings()
	{
		// Settings open as a separate activity, so selected and the content fragment do not
		// change.
		Intent settings = new Intent(context,MHSC_settings.class);
		startActivity(settings);
	}

	public void GoReseaux(int drawer_selected)
	{
		// Marks that the social-networks screen was opened; onBackPressed reads this flag and
		// clears it.
		reseaux_before = true;
		selected = drawer_selected;
		Fragment MHSC_reseaux = new MHSC_reseaux_sociaux();
		fragmentManager.beginTransaction().replace(R.id.Content, MHSC_reseaux,"reseaux_sociaux").commit();
	}

	/**
	 * Uses a child index, so it sets selected_child; the "MHSC_effectif" tag lets selectItemChild
	 * tell whether this screen is shown.
	 */
	public void GoEffectif(int drawer_selected)
	{
		selected_child = drawer_selected;
		Fragment fragment_effectif = new MHSC_effectif();
		Bundle bundle_effectif = new Bundle();
		if(launch_effectif) {
			bundle_effectif.putString("refresh", String.valueOf(launch_effectif));
			launch_effectif = false;
		}
		fragment_effectif.setArguments(bundle_effectif);
		fragmentManager.beginTransaction().replace(R.id.Content,fragment_effectif,"MHSC_effectif").commit();
	}

	public void GoHome(int drawer_selected)
	{
		selected = drawer_selected;
		Fragment fragment_news = new MHSC_news();
		Bundle bundle = new Bundle();
		// The first opening since onCreate passes refresh "true"; later openings pass an empty
		// bundle. GoRadio, GoAlbums, Go24h, GoCalendrier, GoClassement, GoTV, GoEffectif and
		// GoPLayLists follow the same pattern with their own flags.
		if(launch_news)
		{
			bundle.putString("refresh", String.valueOf(launch_news));
			launch_news = false;
		}
		fragment_news.setArguments(bundle);
		// The "MHSC_news" tag is what onBackPressed and selectItem look up to detect the home
		// screen.
		fragmentManager.beginTransaction().replace(R.id.Content,fragment_news,"MHSC_news").commit();
	}

	public void GoRadio(int drawer_selected)
	{
		selected = drawer_selected;
		Fragment fragment_radio = new MHSC_radio();
		Bundle bundle = new Bundle();
		if(launch_radio)
		{
			bundle.putString("refresh", String.valueOf(launch_radio));
			launch_radio = false;
		}
		fragment_radio.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.Content,fragment_radio,"ogcnice_radio").commit();
	}

	public void GoAlbums(int drawer_selected)
	{
		selected = drawer_selected;
		Fragment MHSC_albums = new MHSC_albums_photos();
		Bundle bundle_photos = new Bundle();
		if(launch_albums)
		{
			bundle_photos.putString("refresh", String.valueOf(launch_albums));
			launch_albums = false;
		}
		MHSC_albums.setArguments(bundle_photos);
		// This fragment has no tag, so back from it reaches the final else branch and goes home.
		fragmentManager.beginTransaction().replace(R.id.Content,MHSC_albums).commit();
	}

	public void Go24h(int drawer_selected)
	{
		selected = drawer_selected;
		Fragment fragment_24h = new MHSC_24h();
		Bundle bundle = new Bundle();
		if(launch_24h)
		{
			bundle.putString("refresh", String.valueOf(launch_24h));
			launch_24h = false;
		}
		fragment_24h.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.Content,fragment_24h,"MHSC_24h").commit();
	}

	public void GoCalendrier(int drawer_selected)
	{
		selected_child = drawer_selected;
		Fragment fragment_calendrier = new MHSC_calendrier();
		Bundle bundle_calendrier = new Bundle();
		if(launch_calendrier)
		{
			bundle_calendrier.putString("refresh", String.valueOf(launch_calendrier));
			launch_calendrier = false;
		}
		fragment_calendrier.setArguments(bundle_calendrier);
		fragmentManager.beginTransaction().replace(R.id.Content,fragment_calendrier).commit();
	}

	public void GoClassement(int drawer_selected)
	{
		selected_child = drawer_selected;
		Fragment fragment_classement = new MHSC_classement();
		Bundle bundle_classement = new Bundle();
		if(launch_classement)
		{
			bundle_classement.putString("refresh", String.valueOf(launch_classement));
			launch_classement = false;
		}
		fragment_classement.setArguments(bundle_classement);
		fragmentManager.beginTransaction().replace(R.id.Content,fragment_classement).commit();
	}

	public void GoAbout(int drawer_selected)
	{
		selected = drawer_selected;
		Fragment fragment_about = new MHSC_about();
		fragmentManager.beginTransaction().replace(R.id.Content,fragment_about).commit();
	}

	public void GoTV(int drawer_selected)
	{
		selected = drawer_selected;
		Fragment fragment_tv = new MHSC_tv();
		Bundle bundle_tv = new Bundle();
		if(launch_tv)
		{
			bundle_tv.putString("refresh", String.valueOf(launch_tv));
			launch_tv = false;
		}
		fragment_tv.setArguments(bundle_tv);
		fragmentManager.beginTransaction().replace(R.id.Content, fragment_tv).commit();
	}

	public void GoPLayLists(int drawer_selected)
	{
		selected = drawer_selected;
		Fragment fragment_playlists = new MHSC_tv_playlists();
		Bundle bundle_tv_playlists = new Bundle();
		// Shares launch_tv with GoTV, so whichever of the two opens first gets the refresh.
		if(launch_tv)
		{
			bundle_tv_playlists.putString("refresh", String.valueOf(launch_tv));
			launch_tv = false;
		}
		fragment_playlists.setArguments(bundle_tv_playlists);
		// The "tv_playlists" tag lets back from this list return to GoTV.
		fragmentManager.beginTransaction().replace(R.id.Content, fragment_playlists,"tv_playlists").commit();
	}

	@Override
	public void onBackPressed() {
		Fragment fragment_news = fragmentManager.findFragmentByTag("MHSC_news");
		Fragment fragment_playlist_videos = fragmentManager.findFragmentByTag("tv_playlist_videos");
		Fragment fragment_playlists = fragmentManager.findFragmentByTag("tv_playlists");
		Fragment fragment_reseaux = fragmentManager.findFragmentByTag("reseaux_sociaux");
		Fragment fragment_biographie = fragmentManager.findFragmentByTag("biographie");
        Fragment fragment_read_flashinfos = fragmentManager.findFragmentByTag("read_24h");
		// On home, resets the highlight; a second press within 2000 ms quits. For example, a press
		// at 10 000 ms stores the time, a press at 11 500 ms (1 500 ms later) quits, and a press
		// at 12 500 ms shows the toast again. While reseaux_before is true, a press neither stores
		// the time nor shows the toast.
		if(fragment_news != null && fragment_news.isVisible())
		{
			selected = 0;
			selected_child = 10;
            if (System.currentTimeMillis() - back_time < 2000) {
                functions.Quit(context);
            }
            else if(!reseaux_before)
			{
                back_time = System.currentTimeMillis();
                Toast toast = Toast.makeText(context, "Appuyez encore pour quitter",Toast.LENGTH_SHORT);
                toast.show();
            }
		}
        else if(fragment_playlist_videos != null && fragment_playlist_videos.isVisible()) {
            // Back from a playlist's videos returns to the playlists; play_list lets a drawer tap
            // on TV reopen TV even though selected is still 5.
            GoPLayLists(5);
            play_list = true;
        }
        else if(fragment_playlists != null && fragment_playlists.isVisible()) {
            GoTV(5);
        }
        else if(fragment_read_flashinfos != null && fragment_read_flashinfos.isVisible()) {
            Go24h(2);
        }
        else if(fragment_biographie != null && fragment_biographie.isVisible()) {
			GoEffectif(2);
		}
		else if(fragment_reseaux != null && fragment_reseaux.isVisible())
		{
			// Back on the social-networks screen leaves the content as it is.
			reseaux_before = true;
		}
		else {
            // Any other screen goes back to home and clears the child highlight.
            selected_child = 10;
            GoHome(0);
        }
        // Cleared after every press, so the flag affects only the press that follows.
        reseaux_before = false;
		// Redraws the drawer so that its highlight matches the section just shown.
		DrawerClass.notifyDataSetChanged();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Déclenchez le ActionBarToggle après la restauration de l'état
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On passe la nouvelle configuration au ActionBarToggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/* Active l'élément sélectionné */
	private void selectItem(final int position) {

       if(position != 8) mDrawerLayout.closeDrawer(mDrawerList);
       selected_child = 10;

       new Handler().postDelayed(new Runnable() {
           public void run() {
               runOnUiThread(new Runnable() {
                   public void run() {
                       switch (position) {
                           case 0:
                               // Home also reloads when an article is shown (read_news) or when no
                               // "MHSC_news" fragment exists.
                               if (selected != 0 || read_news || fragmentManager.findFragmentByTag("MHSC_news") == null) {
                                   supportInvalidateOptionsMenu();
                                   GoHome(0);
                               }
                               break;
                           case 1:
                               if (selected != 1) {
                                   supportInvalidateOptionsMenu();
                                   GoAlbums(1);
                               }
                               break;
                           case 2:
                               if (selected != 2) {
                                   supportInvalidateOptionsMenu();
                                   Go24h(2);
                               }
                               break;
                           case 4:
                               if (selected != 4) {
                                   supportInvalidateOptionsMenu();
                                   // Opens the live screen with the fixed team id "906".
                                   GoLive(4, "906");
                               }
                               break;
                           case 5:
                               if (selected != 5 || play_list) {
                                   supportInvalidateOptionsMenu();
                                   GoTV(5);
                               }
                               break;
                           case 6:
                               if (selected != 6) {
                                   supportInvalidateOptionsMenu();
                                   GoRadio(6);
                               }
                               break;
                           case 7:
                               if (selected != 7) {
                                   supportInvalidateOptionsMenu();
                                   System.out.println("Go Reseaux");
                                   GoReseaux(7);
                               }
                               break;
                           case 9:
                               GoSettings();
                               break;
                           case 10:
                               if (selected != 10) {
                                   supportInvalidateOptionsMenu();
                                   GoAbout(10);
                               }
                               break;
                       }
                       // Reset after every group tap, so read_news and play_list only affect the
                       // next tap.
                       read_news = false;
                       play_list = false;
                       DrawerClass.notifyDataSetChanged();
                   }
               });
           }
       }, 300);
		// On définit l'élément courant comme étant coché
		mDrawerList.setItemChecked(position, true);
	}

	/* Active le sous menu l'élément sélectionné */
	private void selectItemChild(final int position)
	{
           mDrawerLayout.closeDrawer(mDrawerList);
           selected = 15;

           new Handler().postDelayed(new Runnable() {
               public void run() {
                   runOnUiThread(new Runnable() {
                       public void run() {
                           switch (position) {
                               case 0:
                                   if (selected_child != 0) {
                                       supportInvalidateOptionsMenu();
                                       GoClassement(0);
                                   }
                                   break;
                               case 1:
                                   if (selected_child != 1) {
                                       supportInvalidateOptionsMenu();
                                       GoCalendrier(1);
                                   }
                                   break;
                               case 2:
                                   // Effectif also reloads when its tagged fragment is missing,
                                   // for example when a different fragment replaced it while
                                   // selected_child stayed 2.
                                   if (selected_child != 2 || fragmentManager.findFragmentByTag("MHSC_effectif") == null) {
                                       supportInvalidateOptionsMenu();
                                       GoEffectif(2);
                                   }
                                   break;
                           }
                           DrawerClass.notifyDataSetChanged();
                       }
                   });
               }
           }, 300);
		// On définit l'élément courant comme étant coché
		mDrawerList.setItemChecked(position, true);
	}

	/**
	 * Appelée lorsqu'un élément de l'ActionBar est sélectionné
	 *
	 * La gestion de l'appui sur l'icône de l'application est gérée
	 * par l'ActionBarToggle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//L'appui sur l'icône de l'application est traité par l'ActionBarToggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Counts launches until the user taps Noter or Non; onCreate must already have set
     * preferences. For example, on the 5th launch, count = 5 ≥ 5, and if the current time is at
     * least first launch + 172 800 000 ms, the dialog opens.
     */
    public static void RateSystem(Context mContext)
    {
        boolean submit = preferences.getBoolean("dontshowagain", false);
        if (!submit) {
            SharedPreferences.Editor editor = preferences.edit();
            long launch_count = preferences.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);
            Long date_firstLaunch = preferences.getLong("date_first_launch", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_first_launch", date_firstLaunch);
            }

            // Wait at least n days before opening
            if (launch_count >= LAUNCH_UNTIL_PROMPT) {
                // 2 × 24 × 60 × 60 × 1000 = 172 800 000 ms, which is evaluated in int arithmetic
                // and fits in int range.
                if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    showRateDialog(mContext, editor);
                }
            }

            // Saves the count and first-launch date before any button is tapped; the dialog's
            // buttons later commit through the same editor.
            editor.commit();
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its three buttons. Noter
     * and Non set dontshowagain, which stops RateSystem for good; Noter also opens the store page
     * for APP_PACKAGE_NAME.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        new Dialog(mContext);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String message = "Merci de noter cette application pour soutenir le club.";
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Noter", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE_NAME)));
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Plus tard", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Plus tard moves the first-launch date to now + 86 400 000 ms. Since the
                        // count is already at least 5, the prompt comes back on the first counted
                        // launch at least 3 days later (1 day + DAYS_UNTIL_PROMPT).
                        long date = System.currentTimeMillis() + (1 * 24 * 60 * 60 * 1000);
                        editor.putLong("date_first_launch", date);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
          		.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}

						dialog.dismiss();
					}
				});

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles the inventory result, which arrives asynchronously after a successful billing setup
     * in onCreate.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On mémorise l'achat de l'option sans publicités
            if (!result.isFailure() && inventory.hasPurchase(functions.getRemoveAdsBillingID())) {
                SharedPreferences.Editor editor = preferences_notifs.edit();
                editor.putBoolean("remove_ads", true);
                editor.commit();
            }
        }
    };

	@Override
	public void onPause() {
		super.onPause();
		// Cleared so that the next resume that does not follow onNewIntent routes through Resume
		// again.
		new_intent = false;
		System.out.println("On Pause MHSC");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics session here; onStop ends it, so the two calls stay paired.
		EasyTracker.getInstance(this).activityStart(this);
		System.out.println("On Start MHSC");
	}

	@Override
	public void onStop() {
		super.onStop();
		new_intent = false;
		EasyTracker.getInstance(this).activityStop(this);
		System.out.println("On Stop MHSC");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new_intent = false;
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
		System.out.println("On Destroy MHSC");
	}

	public class DrawerClass extends BaseExpandableListAdapter {

		Context context;
		private ArrayList<String> TextValue = new ArrayList<String>();
		private ArrayList<String> TextValueChild = new ArrayList<String>();
		private ArrayList<Integer> ImageValue = new ArrayList<Integer>();
		private ArrayList<Integer> ImageValueChild = new ArrayList<Integer>();
		public DrawerClass(Context context, ArrayList<String> list,ArrayList<String> list_child, ArrayList<Integer> image,ArrayList<Integer> image_child) {
			this.context = context;
			TextValue = list;
			TextValueChild = list_child;
			ImageValue = image;
			ImageValueChild = image_child;

		}

		/**
		 * Ignores the group: every group shares the same child list.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return TextValueChild.get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Inflates a new row on every call, without reusing convertView; the row is highlighted
		 * only when its index equals selected_child, so with 10 no child is highlighted.
		 */
		public View getChildView(int groupPosition, int position, boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.drawable.drawer_list_item_child, parent, false);
			TextView Text = (TextView) rowView.findViewById(R.id.text1);
			Text.setText(TextValueChild.get(position));

			ImageView Image = (ImageView) rowView.findViewById(R.id.image1);
			Image.setImageResource(ImageValueChild.get(position));

			RelativeLayout Layout = (RelativeLayout) rowView.findViewById(R.id.layout);
			RelativeLayout Border = (RelativeLayout) rowView.findViewById(R.id.image2);

			if(position == selected_child)
			{
				Layout.setBackgroundResource(R.drawable.slidingmenu_background);
				Border.setVisibility(View.VISIBLE);
			}
			else
			{
				Layout.setBackgroundResource(0);
				Layout.setBackgroundColor(Color.parseColor("#1A1A1A"));
				Border.setVisibility(View.INVISIBLE);
			}
			return rowView;
		}

		/**
		 * Returns 3 for every group; only Saison opens, because other group clicks are handled in
		 * onGroupClick.
		 */
		public int getChildrenCount(int groupPosition) {
			return TextValueChild.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return TextValue.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return TextValue.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@SuppressLint("InlinedApi")
		public View getGroupView(int position, boolean isExpanded, View coverView, ViewGroup parent) {
			View rowView;
			if(TextValue.get(position).indexOf("SEPARATOR") == -1) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(
						R.drawable.drawer_list_item, parent, false);
				TextView Text = (TextView) rowView.findViewById(R.id.text1);
				Text.setText(TextValue.get(position));

				ImageView Image = (ImageView) rowView.findViewById(R.id.image1);
				Image.setImageResource(ImageValue.get(position));

				RelativeLayout Layout = (RelativeLayout) rowView.findViewById(R.id.layout);
				RelativeLayout Border = (RelativeLayout) rowView.findViewById(R.id.image2);

				// A group is highlighted only when no child is selected; otherwise the freshly
				// inflated row keeps the layout's default background.
				if(selected_child == 10) {
					if (position == selected) {
						Layout.setBackgroundResource(R.drawable.slidingmenu_background);
						Border.setVisibility(View.VISIBLE);
					} else {
						Layout.setBackgroundResource(0);
						Border.setVisibility(View.INVISIBLE);
					}
				}

				TextView notifs_indicator = (TextView) rowView.findViewById(R.id.notifs_indicator);
				// Reads the notifications file again on each row, so the badges show the latest
				// unread counts stored there.
				preferences_notifs = context.getSharedPreferences(PREFERENCE_NAME_NOTIFS,android.content.Context.MODE_MULTI_PROCESS);
				// Shows a badge on Actualités, Photos, Flash Infos or MHSC TV when its count is
				// above zero and that section is not current; for example, a news count of 3 with
				// selected = 1 shows "3" on row 0.
				if(position == 0 && preferences_notifs.getInt("notifications_news_count",0) > 0 && selected != position) {
					notifs_indicator.setText(String.valueOf(preferences_notifs.getInt("notifications_news_count", 0)));
					notifs_indicator.setVisibility(View.VISIBLE);
				} else if(position == 1 && preferences_notifs.getInt("notifications_albums_count",0) > 0 && selected != position) {
					notifs_indicator.setText(String.valueOf(preferences_notifs.getInt("notifications_albums_count", 0)));
					notifs_indicator.setVisibility(View.VISIBLE);
				} else if(position == 2 && preferences_notifs.getInt("notifications_24h_count",0) > 0 && selected != position) {
					notifs_indicator.setText(String.valueOf(preferences_notifs.getInt("notifications_24h_count", 0)));
					notifs_indicator.setVisibility(View.VISIBLE);
				} else if(position == 5 && preferences_notifs.getInt("notifications_videos_count",0) > 0 && selected != position) {
					notifs_indicator.setText(String.valueOf(preferences_notifs.getInt("notifications_videos_count", 0)));
					notifs_indicator.setVisibility(View.VISIBLE);
				}

				if(position == 3)
				{
					indicator = (ImageView) rowView.findViewById(R.id.indicator);
					indicator.setVisibility(View.VISIBLE);
					if(expanded) indicator.setImageResource(R.drawable.ic_action_collapse);
					else indicator.setImageResource(R.drawable.ic_action_expand);
				}
                else if(position == 0) {
                    // On vérfie si le Service Radio est en fonction
                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (MHSC_play_radio.class.getName().equals(service.service.getClassName())) {
                            Intent serviceIntent = new Intent(context, MHSC_play_radio.class);
                            serviceIntent.setAction("STATUT_HOME");
                            startService(serviceIntent);
                        }
                    }
                }
                else if(position == 6) {
                    ImageView play = (ImageView) rowView.findViewById(R.id.play);
                    ImageView pause = (ImageView) rowView.findViewById(R.id.pause);

                /* Si le MediaPlayer est prêt : icône pause pendant la préparation
                ou à l'arrêt, icône play pendant la lecture */
                    if(prepared) {
                        if (beeing_prepared) pause.setVisibility(View.VISIBLE);
                        else if (playing) play.setVisibility(View.VISIBLE);
                        else {
                            pause.setVisibility(View.VISIBLE);
                        }
                    }
                }

			}
			else {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.drawable.drawer_list_title, parent, false);
				TextView Text = (TextView) rowView.findViewById(R.id.text1);
				// Shows the text after the first '#', so every separator entry must contain '#' or
				// this index fails.
				Text.setText(TextValue.get(position).split("#")[1]);
				// The heading row is disabled and not clickable.
				rowView.setEnabled(false);
				rowView.setOnClickListener(null);
				rowView.setLongClickable(false);
				rowView.setClickable(false);
			}
			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, and the lists do not change after construction.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void onGroupCollapsed(int groupPosition) {
			// One flag for all groups; since only Saison expands, it tracks that group's arrow at
			// the next redraw.
			expanded = false;
		}

		public void onGroupExpanded(int groupPosition) {
			expanded = true;
		}

	}

}
