// Stand-in for www.mhscfoot.com, the club's site, whose HTML pages the app scrapes: the news list
// with the flash infos (/articles), further news pages, the articles and flash infos, the squad,
// the player pages, the photo albums and the pictures under /sites/default/files. Every page is
// computed from stubs/data/club_*.txt, in the markup the app's parsers look for.
package stubserver;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClubSite implements StubServer.Host {

	private static final String SITE = "http://www.mhscfoot.com";
	private static final String FILES = "/sites/default/files";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH);
	private static final Pattern STYLE = Pattern.compile("/styles/(\\d+)x(\\d+)/");

	public StubServer.Answer answer(String path, Map<String, String> query) throws IOException {
		if (path.equals("/articles")) {
			if (!query.containsKey("page")) return html(news());
			int page = page(query);
			return page < 0 ? null : html(newsPage(page));
		}
		if (path.startsWith("/articles/")) {
			String[] a = find(newest("club_articles.txt"), path.substring(10));
			return a == null ? null : html(content(a[4], date(a[1]), a[2], a[5], a[0], a[6], a[7]));
		}
		if (path.startsWith("/depeches/")) {
			String[] f = find(newest("club_flash.txt"), path.substring(10));
			return f == null ? null : html(content(f[3], date(f[1]), f[2], null, null, "", f[4]));
		}
		if (path.equals("/effectif/2014-2015/premiere")) return html(squad());
		if (path.startsWith("/joueur/")) {
			String[] p = find(StubServer.rows("club_players.txt"), path.substring(8));
			return p == null ? null : html(player(p));
		}
		if (path.equals("/galeries-photos")) {
			int page = query.containsKey("page") ? page(query) : 0;
			return page < 0 ? null : html(albums(page));
		}
		if (path.startsWith("/galeries-photos/")) {
			String[] a = find(newest("club_albums.txt"), path.substring(17));
			return a == null ? null : html(album(a));
		}
		if (path.startsWith(FILES + "/") && path.matches(".*\\.(jpg|jpeg|png|gif)")) {
			Matcher m = STYLE.matcher(path);
			if (m.find()) return StubServer.picture(path, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
			return StubServer.picture(path, 640, 427);
		}
		return null;
	}

	/**
	 * Page 1 (/articles): the lead article, the 9 next ones, then the 30 latest flash infos. Tests
	 * can list more articles there with the system property stubs.articles (the count in all).
	 */
	private String news() throws IOException {
		List<String[]> articles = newest("club_articles.txt");
		StringBuilder sb = head("Actualités");
		sb.append("<div class=\"view-actualites\">\n");
		for (int k = 0; k < Integer.getInteger("stubs.articles", 10) && k < articles.size(); k++) {
			String[] a = articles.get(k);
			if (k == 0) {
				// L'article à la une : sa date seule, puis son résumé
				sb.append("<div class=\"views-row une\">").append(item(a, date(a[1]).format(DATE)));
				sb.append("<span class=\"actu-item-res\">").append(esc(a[5])).append("</span></a></div>\n");
			} else {
				sb.append("<div class=\"views-row\">").append(item(a, date(a[1]).format(DATE) + " - " + a[3])).append("</a></div>\n");
			}
		}
		sb.append("</div>\n<div class=\"fil-infos\"><h2>Flash infos</h2>\n");
		List<String[]> flash = newest("club_flash.txt");
		for (int k = 0; k < 30 && k < flash.size(); k++) {
			String[] f = flash.get(k);
			sb.append("<div class=\"views-row\"><a href=\"/depeches/").append(f[0]).append("\" class=\"item-fi\">");
			sb.append("<span class=\"fi-date\">").append(date(f[1]).format(DATE)).append(" ").append(f[2].replace(':', 'h')).append("</span>");
			sb.append("<span class=\"field-content fi-title\">").append(esc(f[3])).append("</span></a></div>\n");
		}
		return sb.append("</div>\n</body></html>\n").toString();
	}

	/** Page N (?page=N): the articles 10N to 10N+9, newest first (page 0 is the first ten). */
	private String newsPage(int page) throws IOException {
		List<String[]> articles = newest("club_articles.txt");
		StringBuilder sb = head("Actualités");
		sb.append("<div class=\"view-actualites\">\n");
		for (int k = page * 10; k < page * 10 + 10 && k < articles.size(); k++) {
			String[] a = articles.get(k);
			sb.append("<div class=\"views-row\">").append(item(a, date(a[1]).format(DATE) + " - " + a[3])).append("</a></div>\n");
		}
		return sb.append("</div>\n</body></html>\n").toString();
	}

	/** One article of the list: link, thumbnail, title, then "date" or "date - category" (left open). */
	private String item(String[] a, String date) {
		return "<a href=\"/articles/" + a[0] + "\" class=\"actu-item clearfix\">"
				+ "<img typeof=\"foaf:Image\" src=\"" + SITE + FILES + "/styles/118x78/public/articles/" + a[0] + ".jpg?itok=" + Integer.toHexString(a[0].hashCode()) + "\" width=\"118\" height=\"78\" alt=\"\" />"
				+ "<span class=\"actu-item-titre\">" + esc(a[4]) + "</span>"
				+ "<span class=\"actu-item-date\">" + date + "</span>";
	}

	/** An article or a flash info: title, "Le <jour> à <heure>", picture (if slug), body, video (if any). */
	private String content(String title, LocalDate day, String hour, String summary, String slug, String video, String body) {
		StringBuilder sb = head(title);
		sb.append("<div id=\"page\"><article class=\"node\">\n");
		sb.append("<h1 class=\"titre-article\">").append(esc(title)).append("</h1>\n");
		sb.append("<div class=\"submitted\"><time pubdate datetime=\"").append(day).append("T").append(hour).append(":00+01:00\">");
		sb.append("Le ").append(day.format(LONG_DATE)).append(" à ").append(hour.replace(':', 'h')).append("</time></div>\n");
		sb.append("<div class=\"field field-name-body\"><div class=\"field-items\"><div class=\"field-item even\">");
		if (slug != null) sb.append("<img typeof=\"foaf:Image\" src=\"").append(FILES).append("/articles/").append(slug).append(".jpg\" width=\"657\" height=\"358\" alt=\"\" />");
		sb.append("\n");
		if (summary != null) sb.append("<p><strong>").append(esc(summary)).append("</strong></p>\n");
		for (String paragraph : body.split("\\|")) sb.append("<p>").append(esc(paragraph)).append("</p>\n");
		if (!video.isEmpty()) sb.append("<p><iframe frameborder=\"0\" width=\"480\" height=\"270\" src=\"http://www.dailymotion.com/embed/video/").append(video).append("\" allowfullscreen></iframe></p>\n");
		sb.append("</div></div></div>\n</article></div>\n</body></html>\n");
		return sb.toString();
	}

	/** The squad: per player, title (link, name), number, then photo. */
	private String squad() throws IOException {
		StringBuilder sb = head("Effectif 2014-2015");
		sb.append("<div class=\"effectif\">\n");
		for (String[] p : StubServer.rows("club_players.txt")) {
			sb.append("<div class=\"boite-joueur\"><div class=\"boite-joueur-titre\"><a href=\"/joueur/").append(p[0]).append("\">");
			sb.append(esc((p[2] + " " + p[3]).trim())).append("</a></div>");
			sb.append("<div class=\"boite-joueur-num\">").append(p[1]).append("</div>");
			sb.append("<img src=\"").append(SITE).append(FILES).append("/styles/150x200/public/joueurs/").append(p[0]).append(".").append(photo(p)).append("\" width=\"150\" height=\"200\" alt=\"\" /></div>\n");
		}
		return sb.append("</div>\n</body></html>\n").toString();
	}

	/** A player: photo, presentation (fj-detail), then the stats table in the right column. */
	private String player(String[] p) {
		StringBuilder sb = head(p[2] + " " + p[3]);
		sb.append("<div class=\"column-left\">\n");
		sb.append("<div id=\"cadre-photo-joueur\"><img src=\"").append(SITE).append(FILES).append("/joueurs/").append(p[0]).append("/photo.").append(photo(p)).append("\" width=\"150\" height=\"200\" alt=\"\" /></div>\n");
		String[][] details = { { "Numéro", p[1] }, { "Poste", p[4] }, { "Né le", p[5] + " à " + p[6] }, { "Taille", p[7] }, { "Poids", p[8] },
				{ "Nationalité", p[9] }, { "Au club depuis", p[10] } };
		for (String[] d : details) sb.append("<div class=\"fj-detail\"><b>").append(d[0]).append("</b> : ").append(esc(d[1])).append("</div>\n");
		sb.append("</div>\n<div class=\"column-right\">\n<table class=\"fj-stat tab-stat-0\">\n");
		sb.append("<tr><th>Général</th><th>Saison 2014-2015</th></tr>\n");
		String[] labels = { "Matchs joués", "Titularisations", "Buts", "Passes décisives", "Cartons jaunes", "Minutes jouées" };
		for (int k = 0; k < labels.length; k++) sb.append("<tr><td>").append(labels[k]).append("</td><td>").append(p[11 + k]).append("</td></tr>\n");
		return sb.append("</table>\n</div>\n</body></html>\n").toString();
	}

	/** The type of a player's photo: the row's last field if it has one, else jpg. */
	private static String photo(String[] p) {
		return p.length > 17 ? p[17] : "jpg";
	}

	/** Albums page N: 20 a page, newest first; per album link, thumbnail, "date -N photos", title. */
	private String albums(int page) throws IOException {
		List<String[]> albums = newest("club_albums.txt");
		StringBuilder sb = head("Galeries photos");
		sb.append("<div class=\"view-galeries\">\n");
		for (int k = page * 20; k < page * 20 + 20 && k < albums.size(); k++) {
			String[] a = albums.get(k);
			sb.append("<div class=\"views-row\"><a class=\"mhsc-galerie-photo-link\" href=\"/galeries-photos/").append(a[0]).append("\">");
			sb.append("<img typeof=\"foaf:Image\" src=\"").append(SITE).append(FILES).append("/styles/125x84/public/galerie-photos/").append(a[0]).append(".jpg\" width=\"125\" height=\"84\" alt=\"\" /></a>");
			sb.append("<span class=\"mhsc-galerie-photos-infos\">").append(date(a[1]).format(DATE)).append(" -").append(a[3]).append(" photos</span>");
			sb.append("<span class=\"field-content\">").append(esc(a[2])).append("</span></div>\n");
		}
		return sb.append("</div>\n</body></html>\n").toString();
	}

	/** An album: its photos inside the sioc:Item block, before the navigation. */
	private String album(String[] a) {
		StringBuilder sb = head(a[2]);
		sb.append("<h1>").append(esc(a[2])).append("</h1>\n");
		sb.append("<div about=\"/galeries-photos/").append(a[0]).append("\" typeof=\"sioc:Item foaf:Document\">\n");
		int count = Integer.parseInt(a[3]);
		for (int n = 1; n <= count; n++) {
			sb.append("<img typeof=\"foaf:Image\" src=\"").append(SITE).append(FILES).append("/galerie-photos/").append(a[0]).append("/").append(String.format("%02d", n));
			sb.append(".jpg\" width=\"800\" height=\"533\" alt=\"\" />\n");
		}
		return sb.append("</div>\n<div id=\"navigation\"></div>\n</body></html>\n").toString();
	}

	private static StringBuilder head(String title) {
		return new StringBuilder("<!DOCTYPE html>\n<html lang=\"fr\"><head><meta charset=\"utf-8\" /><title>").append(esc(title)).append(" | MHSC</title></head>\n<body>\n");
	}

	/** The rows of a data file, newest (last row) first. */
	private static List<String[]> newest(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>(StubServer.rows(file));
		Collections.reverse(rows);
		return rows;
	}

	private static String[] find(List<String[]> rows, String slug) {
		for (String[] row : rows) if (row[0].equals(slug)) return row;
		return null;
	}

	private static int page(Map<String, String> query) {
		try {
			return Integer.parseInt(query.get("page"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static LocalDate date(String daysBefore) {
		// Each row gives days before the request, so an item dated 2 is always two days old,
		// whatever day the pages are asked for; the real site's items keep their publication
		// dates.
		return LocalDate.now().minusDays(Integer.parseInt(daysBefore));
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static StubServer.Answer html(String page) {
		return StubServer.Answer.text("text/html", page);
	}
}
