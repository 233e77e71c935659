// Stand-in for android.matchendirect.fr, the live-score feed read by MHSC_live (match list, match page with
// its tabs), MHSC_classement (league table, club logos) and the MHSC_match service (next match, live polling,
// goals, full time, league position). Computed from stubs/data/live_teams.txt, live_matches.txt,
// live_events.txt and live_players.txt; Fixtures reads the same matches.
//
// The match clock: a match's minute is the minutes since its kick-off plus one ("1'" in the first minute),
// from the kick-off in live_matches.txt and the time of the request. Up to 0 it has not started (status
// "HH:MM", score " - "), from 1 to 90 it is live (status "34'", live="1", the events and comments up to
// that minute, the score from their goals), past 90 it is over ("fin" in the list, "Terminé" on the match
// page, live="0"). Tests move today's match by setting LiveScores.minute (null = the clock again): that match
// is then at this minute, its kick-off being moved to agree with it, and LiveScores.added puts it in
// stoppage time (status "45+2'").
package stubserver;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveScores implements StubServer.Host {

	/** The minute of today's matches, set by tests; null: from their kick-off and the clock. */
	public static volatile Integer minute;

	/** The stoppage time of today's matches, set by tests ("45+2'" at minute 45); null: none. */
	public static volatile Integer added;

	/** When the server started: the base of the kick-offs given in minutes. */
	private static final LocalDateTime started = LocalDateTime.now();

	private static final Pattern LOGO = Pattern.compile("/image/logo/club/(64|128)/(\\d+)\\.png");

	@Override
	public StubServer.Answer answer(String path, Map<String, String> query) throws IOException {
		if (path.equals("/liste_match.php"))
			return xml(listeMatch(query.get("f_liste_id_equipe"), query.get("f_date")));
		if (path.equals("/match.php")) {
			Match match = match(query.get("f_id_match"));
			return match == null ? null : xml(matchPage(match));
		}
		if (path.equals("/liste_classement.php") && "76".equals(query.get("f_id_pays")))
			return xml(classement());
		Matcher logo = LOGO.matcher(path);
		if (logo.matches() && team(logo.group(2)) != null) {
			int size = Integer.parseInt(logo.group(1));
			return StubServer.picture("club-" + logo.group(2) + ".png", size, size);
		}
		return null;
	}

	// ------------------------------------------------------------------ Données

	static class Team {
		String id, tid, name;
		int won, drawn, lost, goalsFor, goalsAgainst;
	}

	static class Match {
		String id, competition, odds1, oddsN, odds2;
		Team home, away;
		LocalDate day;
		LocalDateTime kickoff;
		/** Minute of the match at the time of the request: up to 0 not started, over 90 finished. */
		int minute;
		List<String[]> events = new ArrayList<String[]>();

		boolean started() {
			return minute > 0;
		}

		boolean finished() {
			return minute > 90;
		}

		/** The events (rows of live_events.txt) that have happened. */
		List<String[]> happened() {
			List<String[]> rows = new ArrayList<String[]>();
			for (String[] event : events)
				if (Integer.parseInt(event[1]) <= minute) rows.add(event);
			return rows;
		}

		/** "a - b" from the goals so far, " - " before the kick-off. */
		String score() {
			if (!started()) return " - ";
			int[] goals = new int[3];
			for (String[] event : happened())
				if (event[2].equals("but") || event[2].equals("penalty")) goals[Integer.parseInt(event[3])]++;
			return goals[1] + " - " + goals[2];
		}

		/** The status of a match under way: "34'", or "45+2'" in the stoppage time set by tests. */
		String clock() {
			Integer extra = added;
			return minute + (extra != null && day.equals(LocalDate.now()) ? "+" + extra : "") + "'";
		}

		String kickoffTime() {
			return kickoff.format(DateTimeFormatter.ofPattern("HH:mm"));
		}
	}

	static List<Team> teams() throws IOException {
		List<Team> teams = new ArrayList<Team>();
		for (String[] row : StubServer.rows("live_teams.txt")) {
			Team team = new Team();
			team.id = row[0];
			team.tid = row[1];
			team.name = row[2];
			team.won = Integer.parseInt(row[3]);
			team.drawn = Integer.parseInt(row[4]);
			team.lost = Integer.parseInt(row[5]);
			team.goalsFor = Integer.parseInt(row[6]);
			team.goalsAgainst = Integer.parseInt(row[7]);
			teams.add(team);
		}
		return teams;
	}

	static Team team(String id) throws IOException {
		for (Team team : teams())
			if (team.id.equals(id)) return team;
		return null;
	}

	/** All the matches, in kick-off order, with their state at this moment. */
	static List<Match> matches() throws IOException {
		LocalDateTime now = LocalDateTime.now();
		List<Team> teams = teams();
		List<String[]> events = StubServer.rows("live_events.txt");
		List<Match> matches = new ArrayList<Match>();
		for (String[] row : StubServer.rows("live_matches.txt")) {
			Match match = new Match();
			match.id = row[0];
			// Days count from the request's day (an offset of 1 gives tomorrow), unlike the real
			// feed, whose matches keep their calendar dates.
			match.day = now.toLocalDate().plusDays(Integer.parseInt(row[1]));
			if (row[2].contains(":")) match.kickoff = match.day.atTime(LocalTime.parse(row[2]));
			else match.kickoff = started.plusMinutes(Integer.parseInt(row[2]));
			Integer set = minute;
			if (set != null && match.day.equals(now.toLocalDate())) match.kickoff = now.minusMinutes(set - 1);
			match.minute = (int) Math.floorDiv(Duration.between(match.kickoff, now).getSeconds(), 60) + 1;
			for (Team team : teams) {
				if (team.id.equals(row[3])) match.home = team;
				if (team.id.equals(row[4])) match.away = team;
			}
			match.competition = row[5];
			match.odds1 = row[6];
			match.oddsN = row[7];
			match.odds2 = row[8];
			for (String[] event : events)
				if (event[0].equals(match.id)) match.events.add(event);
			matches.add(match);
		}
		matches.sort(Comparator.comparing((Match match) -> match.day).thenComparing(match -> match.kickoff));
		return matches;
	}

	static Match match(String id) throws IOException {
		for (Match match : matches())
			if (match.id.equals(id)) return match;
		return null;
	}

	// ------------------------------------------------------------------ Pages

	/**
	 * A club's match list: the days it plays (date, flag_selection="1" on the shown day) and its matches of
	 * the shown day (f_date, or today).
	 */
	private String listeMatch(String team, String date) throws IOException {
		LocalDate shown = date == null ? LocalDate.now() : LocalDate.parse(date);
		TreeSet<LocalDate> days = new TreeSet<LocalDate>();
		List<Match> matches = new ArrayList<Match>();
		for (Match match : matches()) {
			if (!match.home.id.equals(team) && !match.away.id.equals(team)) continue;
			days.add(match.day);
			if (match.day.equals(shown)) matches.add(match);
		}
		StringBuilder xml = new StringBuilder();
		xml.append("<liste_match id_equipe=\"").append(attr(team)).append("\" date=\"").append(shown).append("\">\n<dates>\n");
		for (LocalDate day : days)
			xml.append("<date date=\"").append(day).append("\" flag_selection=\"").append(day.equals(shown) ? "1" : "0").append("\"/>\n");
		xml.append("</dates>\n<matchs>\n");
		for (Match match : matches) {
			String status = match.finished() ? "fin" : match.started() ? match.clock() : match.kickoffTime();
			xml.append("<match id=\"").append(match.id)
					.append("\" eq1=\"").append(attr(match.home.name)).append("\" eq2=\"").append(attr(match.away.name))
					.append("\" id_eq1=\"").append(match.home.id).append("\" id_eq2=\"").append(match.away.id)
					.append("\" score=\"").append(match.score()).append("\" status=\"").append(status)
					.append("\" live=\"").append(match.started() && !match.finished() ? "1" : "0")
					.append("\" libelle_competition=\"").append(attr(match.competition)).append("\"/>\n");
		}
		xml.append("</matchs>\n</liste_match>\n");
		return xml.toString();
	}

	/** A match page: the match, its comments (newest first), line-ups, events and odds. */
	private String matchPage(Match match) throws IOException {
		String status = match.finished() ? "Terminé" : match.started() ? match.clock() : match.kickoffTime();
		StringBuilder xml = new StringBuilder();
		xml.append("<match id=\"").append(match.id)
				.append("\" date=\"").append(match.day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).append(" ").append(match.kickoffTime())
				.append("\" eq1=\"").append(attr(match.home.name)).append("\" eq2=\"").append(attr(match.away.name))
				.append("\" id_img1=\"").append(match.home.id).append("\" id_img2=\"").append(match.away.id)
				.append("\" score=\"").append(match.score()).append("\" status=\"").append(status)
				.append("\" live=\"").append(match.started() && !match.finished() ? "1" : "0")
				.append("\" libelle_competition=\"").append(attr(match.competition)).append("\">\n");

		List<String[]> happened = match.happened();
		List<String[]> comments = new ArrayList<String[]>();
		String[][] whistles = {{"1", "Coup d'envoi du match."}, {"45", "Mi-temps."}, {"46", "Reprise de la seconde période."}, {"90", "Fin du match."}};
		for (String[] whistle : whistles)
			if (Integer.parseInt(whistle[0]) <= match.minute) comments.add(new String[] {whistle[0], "sifflet", whistle[1]});
		for (String[] event : happened)
			if (!event[5].isEmpty()) comments.add(new String[] {event[1], image(event[2]), event[5]});
		comments.sort(Comparator.comparing((String[] comment) -> Integer.parseInt(comment[0])));
		Collections.reverse(comments);
		if (!comments.isEmpty()) {
			xml.append("<commentaires>\n");
			for (String[] comment : comments)
				xml.append("<commentaire minute=\"").append(comment[0]).append("\" identifiant_image=\"").append(comment[1])
						.append("\" texte=\"").append(attr(comment[2])).append("\"/>\n");
			xml.append("</commentaires>\n");
		}

		List<String[]> players1 = players(match.home.id);
		List<String[]> players2 = players(match.away.id);
		if (!players1.isEmpty() && !players2.isEmpty()) {
			composition(xml, "composition1", players1);
			composition(xml, "composition2", players2);
		}

		List<String> events = new ArrayList<String>();
		for (String[] event : happened)
			if (!event[2].equals("occasion"))
				events.add("<evenement flag_type=\"" + flag(event[2]) + "\" minute=\"" + event[1] + "\" joueur=\"" + attr(event[4]) + "\" num_eq=\"" + event[3] + "\"/>\n");
		if (!events.isEmpty()) {
			xml.append("<evenements>\n");
			for (String event : events) xml.append(event);
			xml.append("</evenements>\n");
		}

		xml.append("<cotes cote1=\"").append(match.odds1).append("\" coten=\"").append(match.oddsN).append("\" cote2=\"").append(match.odds2).append("\"/>\n");
		xml.append("</match>\n");
		return xml.toString();
	}

	private static void composition(StringBuilder xml, String name, List<String[]> players) {
		xml.append("<").append(name).append(">\n");
		for (int i = 0; i < players.size(); i++)
			xml.append("<joueur joueur=\"").append(attr(players.get(i)[2])).append("\" numero=\"").append(players.get(i)[1])
					.append("\" flag_titulaire=\"").append(i < 11 ? "1" : "0").append("\"/>\n");
		xml.append("</").append(name).append(">\n");
	}

	private static List<String[]> players(String team) throws IOException {
		List<String[]> players = new ArrayList<String[]>();
		for (String[] row : StubServer.rows("live_players.txt"))
			if (row[0].equals(team)) players.add(row);
		return players;
	}

	/** The flag_type of an event. */
	private static String flag(String type) {
		switch (type) {
		case "but": return "1";
		case "penalty": return "2";
		case "rouge": return "3";
		case "jaune": return "4";
		case "double_jaune": return "5";
		case "sortie": return "8";
		default: return "9"; // entree
		}
	}

	/** The identifiant_image of a comment on an event. */
	private static String image(String type) {
		switch (type) {
		case "but": case "penalty": return "but";
		case "jaune": return "carton-jaune";
		case "rouge": case "double_jaune": return "carton-rouge";
		case "sortie": case "entree": return "remplacement";
		default: return "occasion";
		}
	}

	/** The Ligue 1 table: by points, then goal difference, then goals for. */
	private String classement() throws IOException {
		List<Team> teams = teams();
		teams.sort(Comparator.comparing((Team team) -> 3 * team.won + team.drawn)
				.thenComparing(team -> team.goalsFor - team.goalsAgainst)
				.thenComparing(team -> team.goalsFor).reversed());
		StringBuilder xml = new StringBuilder("<classements>\n<comp id=\"1\" id_pays=\"76\" libelle=\"Ligue 1\">\n");
		for (int i = 0; i < teams.size(); i++) {
			Team team = teams.get(i);
			int diff = team.goalsFor - team.goalsAgainst;
			xml.append("<equipe position=\"").append(i + 1).append("\" id_eq=\"").append(team.id).append("\" id_img=\"").append(team.id)
					.append("\" libelle=\"").append(attr(team.name)).append("\" pts=\"").append(3 * team.won + team.drawn)
					.append("\" j=\"").append(team.won + team.drawn + team.lost).append("\" g=\"").append(team.won)
					.append("\" n=\"").append(team.drawn).append("\" p=\"").append(team.lost)
					.append("\" bp=\"").append(team.goalsFor).append("\" bc=\"").append(team.goalsAgainst)
					.append("\" diff=\"").append(diff > 0 ? "+" + diff : String.valueOf(diff)).append("\"/>\n");
		}
		xml.append("</comp>\n</classements>\n");
		return xml.toString();
	}

	private static StubServer.Answer xml(String body) {
		return StubServer.Answer.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
	}

	private static String attr(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
