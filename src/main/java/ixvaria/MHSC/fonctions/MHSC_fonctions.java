/*
 * Stateless helpers shared by screens and services. Callers create an instance and call what they
 * need; only the static constants are shared. Downloaded images are written into the cache layout
 * in CACHE_DIRS. Lists are stored as base64 text. Parsed arrays are checked before use, and
 * article HTML is rewritten before display.
 */
package ixvaria.MHSC.fonctions;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import ixvaria.MHSC.app.MHSC_play_video;
import ixvaria.MHSC.app.R;
import ixvaria.MHSC.app.youtube.PlayFullScreenVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Fonctions communes aux écrans et aux services.
 */
public class MHSC_fonctions {

	/** Dossiers du cache, sous le dossier de données de l'application. */
	private static final String[] CACHE_DIRS = {
		"cache/news/title", "cache/news/images", "cache/news/content",
		"cache/24h/title", "cache/24h/images", "cache/24h/content",
		"cache/albums/title", "cache/albums/images", "cache/albums/content",
		"cache/galerie",
		"cache/videos/title", "cache/videos/ids", "cache/videos/images", "cache/videos/viewed",
		"cache/classement/images",
		"cache/calendrier/logos",
		"cache/effectif/images", "cache/effectif/biographie", "cache/effectif/biographie/images"
	};

	/**
	 * Twelve entries, so ReplaceMonth accepts indexes 0 to 11.
	 */
	private static final String[] MONTHS = {
		"janvier", "février", "mars", "avril", "mai", "juin",
		"juillet", "août", "septembre", "octobre", "novembre", "décembre"
	};

	/**
	 * Every link made by replaceDailymotion starts with this prefix, followed directly by the
	 * video id.
	 */
	private static final String DAILYMOTION_LINK = "read_dailymotion_video_android_android:";

	/** Lecteurs Dailymotion intégrés : iframe (embed) et ancien object/embed flash (swf). */
	private static final Pattern DAILYMOTION_IFRAME = Pattern.compile(
			"<iframe[^>]*dailymotion\\.com/embed/video/([A-Za-z0-9]+)[^>]*>(\\s*</iframe>)?",
			Pattern.CASE_INSENSITIVE);
	/**
	 * DOTALL and the lazy quantifiers let a match span several lines but stop at the first closing
	 * object tag, so two players give two links. The optional video/ segment covers both swf URL
	 * forms, and group 1 is the id.
	 */
	private static final Pattern DAILYMOTION_OBJECT = Pattern.compile(
			"<object.*?dailymotion\\.com/swf/(?:video/)?([A-Za-z0-9]+).*?</object>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public MHSC_fonctions() {
	}

	// ------------------------------------------------------------------ Clés

	/** Clé publique (base64) de l'application pour la facturation Google Play. */
	public String getKey() {
		return "YOUR_BILLING_KEY";
	}

	/** Produit qui retire la publicité. */
	public String getRemoveAdsBillingID() {
		return "remove_ads";
	}

	/** Identifiant du bloc d'annonces AdMob. */
	public String getAdMobID() {
		return "YOUR_ADMOB_ID";
	}

	/** Temps minimum entre deux interstitiels, en millisecondes (30 minutes). */
	public long GetTimeAd() {
		// 30 × 60 × 1000 = 1,800,000 ms.
		return 30 * 60 * 1000L;
	}

	// ------------------------------------------------------------------ Fichiers

	/** Crée tous les dossiers du cache sous dataDir. */
	public void CreateDir(String dataDir) {
		// mkdirs also creates missing parents and leaves existing folders alone, so this can run
		// at every start. Its result is ignored.
		for (String dir : CACHE_DIRS) {
			new File(dataDir, dir).mkdirs();
		}
	}

	/** Supprime le dossier et tout son contenu. */
	public void deleteFolder(File folder) {
		// listFiles gives null for a missing or unreadable folder; then only the folder itself is
		// deleted. Children go first because File.delete fails on a non-empty directory.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) deleteFolder(f);
				else f.delete();
			}
		}
		folder.delete();
	}

	/** Fichiers du dossier (tableau vide si le dossier n'existe pas). */
	public File[] listFiles(String dir) {
		File[] files = new File(dir).listFiles();
		// An empty array lets callers loop and count without a null check.
		if (files == null) return new File[0];
		return files;
	}

	/** Nombre de fichiers du dossier (0 si le dossier n'existe pas). */
	public int CountFiles(String dir) {
		return listFiles(dir).length;
	}

	/**
	 * Identifiants (noms des fichiers sans ".txt") des max fichiers les plus récents du dossier,
	 * du plus ancien au plus récent : le plus récent est le dernier.
	 */
	public int[] listFilesWidget(String dir, int max) {
		File[] files = listFiles(dir);
		// Oldest first by modification time. Equal times are ordered by name, so the order is the
		// same on every call.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.lastModified() != b.lastModified()) return a.lastModified() < b.lastModified() ? -1 : 1;
				return a.getName().compareTo(b.getName());
			}
		});
		List<Integer> ids = new ArrayList<Integer>();
		for (File f : files) {
			String name = f.getName();
			// Only names of the form number.txt count; other files are skipped, so the result may
			// hold fewer than max ids.
			if (!name.endsWith(".txt")) continue;
			try {
				ids.add(Integer.parseInt(name.substring(0, name.length() - 4)));
			} catch (NumberFormatException e) {
				// Pas un identifiant
			}
		}
		// Keeps the last max ids. Example: 5 ids with max 3 give start 2, so ids 2 to 4 are kept;
		// a max above the count gives start 0 and keeps them all. max must be zero or more.
		int start = Math.max(0, ids.size() - max);
		int[] result = new int[ids.size() - start];
		for (int i = start; i < ids.size(); i++) {
			result[i - start] = ids.get(i);
		}
		return result;
	}

	/**
	 * Télécharge l'image url dans le fichier file et renvoie son chemin. En cas d'échec, aucun
	 * fichier n'est laissé et l'identifiant du logo de la liste est renvoyé.
	 */
	public String loadImageFromWebOperations(String url, String file) {
		File target = new File(file);
		// The body goes to a .part file, which is renamed only after the whole stream has been
		// written. So file never holds a partial download.
		File part = new File(file + ".part");
		InputStream is = null;
		OutputStream os = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			// Ten-second limits for the connection and for each read, so a stalled server ends in
			// the fallback result instead of blocking.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			is = connection.getInputStream();
			os = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int l;
			while ((l = is.read(buffer)) != -1) {
				os.write(buffer, 0, l);
			}
			// Closing before the rename flushes every byte. Setting os to null stops the finally
			// block from closing it again.
			os.close();
			os = null;
			if (!part.renameTo(target)) throw new IOException("rename " + part);
			return target.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the result is a drawable resource id as text, not a path, so callers
			// must tell the two apart.
			return String.valueOf(R.drawable.logo_list);
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { }
			try { if (os != null) os.close(); } catch (IOException e) { }
			// After a successful rename the .part file no longer exists; after a failure this
			// removes the partial data.
			part.delete();
		}
	}

	// ------------------------------------------------------------------ Listes

	/** Liste (ArrayList<HashMap<String,String>>) -> texte base64, enregistrable dans les préférences. */
	public String serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The cast throws ClassCastException for an object that is not Serializable. NO_WRAP keeps
		// the text on one line for the preferences.
		out.writeObject((Serializable) object);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/** Inverse de serialize. */
	public Object deserialize(String text) throws IOException {
		byte[] bytes;
		try {
			// Malformed base64 is rethrown as IOException, so callers handle one exception type
			// for any bad text.
			bytes = Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/** Identifiant numérique (entier positif, en texte) d'un texte : toujours le même pour le même texte. */
	public String TextToID(String text) {
		try {
			// String.valueOf turns null into the text "null", so null gets an id too. The MD5
			// digest of the UTF-8 bytes is read from its first four bytes as a big-endian int.
			byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
			int id = ((hash[0] & 0xff) << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff);
			// Masking clears the sign bit, giving 0 to 2147483647. Example: first bytes 9A 00 00
			// 01 give 0x9A000001, which is negative; masked, it becomes 0x1A000001 = 436207617.
			return String.valueOf(id & Integer.MAX_VALUE);
		} catch (NoSuchAlgorithmException e) {
			// The fallback keeps the same range, but for the same text it gives a different id
			// than the MD5 path.
			return String.valueOf(String.valueOf(text).hashCode() & Integer.MAX_VALUE);
		} catch (IOException e) {
			return String.valueOf(String.valueOf(text).hashCode() & Integer.MAX_VALUE);
		}
	}

	/** Nombre de cases remplies. */
	public int length(String[] array) {
		int count = 0;
		// Counts non-null slots anywhere in the array, not only a leading run. ValidNews relies on
		// this to find gaps.
		if (array == null) return 0;
		for (String s : array) {
			if (s != null) count++;
		}
		return count;
	}

	/**
	 * Vrai si au moins un titre a été lu, si les titres remplissent les premières cases sans trou,
	 * et si chaque titre a sa catégorie, sa date, son id et son lien (l'image peut manquer).
	 */
	public boolean ValidNews(String[] titles, String[] categories, String[] dates, String[] images, String[] ids, String[] links) {
		// n counts every filled title, so requiring the first n slots to be filled proves there is
		// no gap. Example: titles {a, null, b} give n = 2, but slot 1 is null, so the result is
		// false. Every array checked must have at least n slots.
		int n = length(titles);
		if (n == 0) return false;
		for (int i = 0; i < n; i++) {
			if (titles[i] == null || categories[i] == null || dates[i] == null || ids[i] == null || links[i] == null)
				return false;
		}
		return true;
	}

	/** Vrai si au moins un joueur a été lu et si chaque joueur a son nom, prénom, numéro et lien. */
	public boolean ValidEffectif(String[] nom, String[] prenom, String[] photo, String[] numero, String[] link) {
		// Counted by numero. photo is never checked, so a player without a picture still passes.
		int n = length(numero);
		if (n == 0) return false;
		for (int i = 0; i < n; i++) {
			if (nom[i] == null || prenom[i] == null || numero[i] == null || link[i] == null)
				return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ Dates

	/** "0" -> "janvier" ... "11" -> "décembre" (mois de Calendar). */
	public String ReplaceMonth(String month) {
		try {
			// Catching RuntimeException covers null, text that is not a number and an index
			// outside 0 to 11. The input comes back unchanged, and null stays null.
			return MONTHS[Integer.parseInt(month.trim())];
		} catch (RuntimeException e) {
			return month;
		}
	}

	/** Vrai si status est une heure "HH:MM" déjà passée aujourd'hui. */
	public boolean TimeSupp(String status) {
		// Only one- or two-digit hours with two-digit minutes count. Any other status, such as a
		// score, gives false.
		if (status == null || !status.trim().matches("\\d{1,2}:\\d{2}")) return false;
		String[] time = status.trim().split(":");
		int minutes = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
		Calendar now = Calendar.getInstance();
		// Compared as minutes since midnight. Example: status 20:30 is 1230, so the result is true
		// from 20:30 on and false at 20:29 (1229).
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= minutes;
	}

	// ------------------------------------------------------------------ Affichage

	public int dpToPx(Context context, int dp) {
		// Rounded to the nearest pixel. Example: 3 dp at density 1.5 is 4.5, which rounds to 5 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Met une roue de chargement à la place du bouton rafraîchir et renvoie ce bouton. */
	public MenuItem showActionBarProgress(MenuItem item, Activity context, Menu menu) {
		// With no menu or no refresh item, the given item comes back unchanged, so the later hide
		// call acts on that one.
		if (menu == null) return item;
		MenuItem refresh = menu.findItem(R.id.action_refresh);
		if (refresh == null) return item;
		// A spinner is added only when none is set, so repeated calls during a load do not create
		// new ones.
		if (MenuItemCompat.getActionView(refresh) == null) {
			ProgressBar progress = new ProgressBar(context);
			progress.setIndeterminate(true);
			MenuItemCompat.setActionView(refresh, progress);
		}
		return refresh;
	}

	/** Remet le bouton rafraîchir. */
	public void hideActionBarProgress(MenuItem item) {
		// Clearing the action view brings back the item's icon. A null item is ignored, so hiding
		// without an earlier show is allowed.
		if (item != null) MenuItemCompat.setActionView(item, null);
	}

	public void ShowCrouton(Activity context, String text) {
		Crouton.makeText(context, text, Style.ALERT).show();
	}

	/** Erreur de lecture des données du site pour la rubrique what. */
	public void Error(String what, Activity context) {
		ShowCrouton(context, "Impossible de charger la rubrique " + what + ", veuillez réessayer plus tard.");
	}

	/** Page complète pour la WebView de l'article, lecteurs Dailymotion remplacés par des liens. */
	public String CSSContent(String html) {
		String body = html;
		// Iframe players are replaced before object players. Each becomes a link whose href is
		// DAILYMOTION_LINK plus the id.
		body = replaceDailymotion(DAILYMOTION_IFRAME, body);
		body = replaceDailymotion(DAILYMOTION_OBJECT, body);
		// The head is closed after the first </style> only when the text starts with <html> and
		// contains a style block; any other text is wrapped in a new empty head. Example:
		// <html><head><style>p{}</style><p>x becomes the same text with </head><body> inserted
		// after </style>, and </body></html> appended.
		int end_head = body.indexOf("</style>");
		if (body.startsWith("<html>") && end_head != -1) {
			end_head += "</style>".length();
			body = body.substring(0, end_head) + "</head><body>" + body.substring(end_head);
		} else {
			body = "<html><head></head><body>" + body;
		}
		return body + "</body></html>";
	}

	private String replaceDailymotion(Pattern pattern, String html) {
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String link = "<a href=\"" + DAILYMOTION_LINK + m.group(1) + "\">Regarder la vidéo</a>";
			// quoteReplacement stops a $ or a backslash in the link from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(link));
		}
		// appendTail adds the text after the last match, or the whole input when nothing matched.
		m.appendTail(sb);
		return sb.toString();
	}

	// ------------------------------------------------------------------ Vidéos

	/** Lit la vidéo YouTube id ; from ("calendrier", "notif"...) dit d'où elle est lancée. */
	public void LaunchVideoYouTube(String id, Activity context, String from) {
		Intent i = new Intent(context, PlayFullScreenVideo.class);
		i.putExtra("id", id);
		// from is used as the extra's key, not its value. Example: from "notif" adds extra notif =
		// "true"; a null from becomes the key "null".
		i.putExtra(String.valueOf(from), "true");
		context.startActivity(i);
	}

	/** Lit la vidéo Dailymotion id. */
	public void LaunchVideoDailymotion(String id, Activity context, String from) {
		Intent i = new Intent(context, MHSC_play_video.class);
		i.putExtra("id", id);
		i.putExtra(String.valueOf(from), "true");
		context.startActivity(i);
	}

	// ------------------------------------------------------------------ Application

	/** Quitte l'application. */
	public void Quit(Context context) {
		// Only an Activity can be finished; with a service or application context, nothing
		// happens.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/** Vrai si le service de nom complet className tourne. */
	@SuppressWarnings("deprecation")
	public boolean ServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services == null) return false;
		for (ActivityManager.RunningServiceInfo service : services) {
			// The class name is compared in full, so className must include the package.
			if (className.equals(service.service.getClassName())) return true;
		}
		return false;
	}

	/**
	 * Notification des nouveautés. desc : titres séparés par "#SEPARATOR#" (plusieurs -> liste) ;
	 * picture : image à télécharger (album) ; bigText, duration, views : détails d'un seul élément ;
	 * summary : texte d'invite.
	 */
	public void NotifyNotifications(int id, Context context, int requestCode, Intent intent, String title, String desc,
			NotificationManager nm, String bigText, String duration, String views, String picture, String photos, String summary) {
		// desc must not be null. A single title gives a one-element array, and lines[0] is always
		// the collapsed text.
		String[] lines = desc.split("#SEPARATOR#");
		// FLAG_UPDATE_CURRENT puts this intent's extras into an existing pending intent with the
		// same requestCode, so a tap opens the newest content.
		PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.logo_notifs)
				.setContentTitle(title)
				.setContentText(lines[0])
				.setContentIntent(pending)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());

		Bitmap bitmap = null;
		// The picture is fetched only for a single item, on the calling thread. A failed download
		// leaves bitmap null, and the choice below moves on to the next style.
		if (lines.length == 1 && picture != null) {
			try {
				InputStream is = new URL(picture).openStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Order of choice: several titles give the inbox style, a downloaded picture the big
		// picture, any detail text the big text, and anything else only the sub text.
		if (lines.length > 1) {
			NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
			inbox.setBigContentTitle(title);
			for (String line : lines) inbox.addLine(line);
			inbox.setSummaryText(summary);
			builder.setStyle(inbox);
		} else if (bitmap != null) {
			NotificationCompat.BigPictureStyle picture_style = new NotificationCompat.BigPictureStyle();
			picture_style.setBigContentTitle(title);
			picture_style.bigPicture(bitmap);
			picture_style.setSummaryText(photos != null ? lines[0] + " - " + photos : lines[0]);
			builder.setStyle(picture_style);
		} else if (bigText != null || duration != null || views != null) {
			// Example: duration 2:30 and views 500 give title, a line break, then 2:30 - 500.
			// Views without a duration go on their own line.
			StringBuilder text = new StringBuilder(lines[0]);
			if (duration != null) text.append("\n").append(duration);
			if (views != null) text.append(duration != null ? " - " : "\n").append(views);
			if (bigText != null) text.append("\n").append(bigText);
			NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
			big.setBigContentTitle(title);
			big.bigText(text.toString());
			big.setSummaryText(summary);
			builder.setStyle(big);
		} else {
			builder.setSubText(summary);
		}

		Notification notification = builder.build();
		// A notification already shown under the same id is replaced.
		nm.notify(id, notification);
	}
}
