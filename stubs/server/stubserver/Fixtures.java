// Stand-in for www.thefanclub.com, the fixtures feed read by MHSC_calendrier: a club's calendar
// (/lfpexports/get_calendar_by_tid/<tid>.ijson), played matches with their scores, a video for some, and the
// matches to come. The matches of stubs/data/fixtures.txt are those of the live-score feed (LiveScores), so
// clubs, dates and scores agree; the logos are the feed's.
package stubserver;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fixtures implements StubServer.Host {

	private static final Pattern CALENDAR = Pattern.compile("/lfpexports/get_calendar_by_tid/(\\d+)\\.ijson");
	private static final String LOGOS = "http://android.matchendirect.fr/image/logo/club/64/";

	@Override
	public StubServer.Answer answer(String path, Map<String, String> query) throws IOException {
		Matcher calendar = CALENDAR.matcher(path);
		if (!calendar.matches()) return null;
		String tid = calendar.group(1);
		boolean known = false;
		for (LiveScores.Team team : LiveScores.teams())
			if (team.tid.equals(tid)) known = true;
		if (!known) return null;

		List<String[]> videos = StubServer.rows("fixtures.txt");
		List<String> flux = new ArrayList<String>();
		for (LiveScores.Match match : LiveScores.matches()) {
			if (!match.home.tid.equals(tid) && !match.away.tid.equals(tid)) continue;
			String[] fixture = null;
			for (String[] row : videos)
				if (row[0].equals(match.id)) fixture = row;
			if (fixture == null) continue;
			String[] score = match.finished() ? match.score().split(" - ") : new String[] {"", ""};
			flux.add("{\"match_t1_id\":" + StubServer.json(match.home.tid) + ",\"match_t2_id\":" + StubServer.json(match.away.tid)
					+ ",\"match_t1_name\":" + StubServer.json(match.home.name) + ",\"match_t2_name\":" + StubServer.json(match.away.name)
					+ ",\"match_t1_logo\":" + StubServer.json(LOGOS + match.home.id + ".png") + ",\"match_t2_logo\":" + StubServer.json(LOGOS + match.away.id + ".png")
					+ ",\"match_s1\":" + StubServer.json(score[0]) + ",\"match_s2\":" + StubServer.json(score[1])
					+ ",\"match_statut\":" + StubServer.json(match.finished() ? "T" : "P")
					+ ",\"match_date\":" + StubServer.json(match.day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
					+ ",\"match_time\":" + StubServer.json(match.kickoffTime())
					+ ",\"comp_name\":" + StubServer.json(match.competition)
					+ ",\"match_video_url\":" + (fixture[1].isEmpty() ? "null" : StubServer.json(fixture[1])) + "}");
		}
		return StubServer.Answer.text("application/json", "{\"flux\":[\n" + String.join(",\n", flux) + "\n]}\n");
	}
}
