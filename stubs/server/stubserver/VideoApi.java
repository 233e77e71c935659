// Stand-in for api.dailymotion.com, the video API the MHSC TV screens (MHSC_tv, MHSC_tv_playlists,
// MHSC_tv_playlists_videos) and the notification service read: the channel's videos, its playlists,
// a playlist's videos, paged with limit/page and cut to the asked fields, and their thumbnails.
// Computed from stubs/data/video_videos.txt and video_playlists.txt.
package stubserver;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoApi implements StubServer.Host {

	private static final String USER = "MHSCofficiel";
	private static final String THUMBNAILS = "https://api.dailymotion.com/thumbnail/";

	@Override
	public StubServer.Answer answer(String path, Map<String, String> query) throws IOException {
		if (path.equals("/user/" + USER + "/videos"))
			return page(videos(null), query, "id,title");
		if (path.equals("/user/" + USER + "/playlists"))
			return page(playlists(), query, "id,name");
		if (path.startsWith("/playlist/") && path.endsWith("/videos")) {
			String id = path.substring("/playlist/".length(), path.length() - "/videos".length());
			for (Map<String, Object> playlist : playlists())
				if (playlist.get("id").equals(id))
					return page(videos(id), query, "id,title");
			return null;
		}
		if (path.startsWith("/thumbnail/") && path.endsWith(".jpg")) {
			String id = path.substring("/thumbnail/".length(), path.length() - ".jpg".length());
			for (Map<String, Object> item : videos(null))
				if (item.get("id").equals(id))
					return StubServer.picture(id + ".jpg", 320, 240);
			for (Map<String, Object> item : playlists())
				if (item.get("id").equals(id))
					return StubServer.picture(id + ".jpg", 320, 240);
		}
		return null;
	}

	/** The channel's videos, newest first; only those of the playlist when playlist is not null. */
	private List<Map<String, Object>> videos(String playlist) throws IOException {
		List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();
		for (String[] row : StubServer.rows("video_videos.txt")) {
			if (playlist != null && !Arrays.asList(row[8].split(",")).contains(playlist)) continue;
			Map<String, Object> video = new LinkedHashMap<String, Object>();
			video.put("id", row[0]);
			video.put("title", row[1]);
			video.put("description", row[2]);
			video.put("created_time", time(Integer.parseInt(row[3]), row[4]));
			video.put("duration", Integer.parseInt(row[5]));
			video.put("views_total", Integer.parseInt(row[6]));
			video.put("rating", Double.parseDouble(row[7]));
			video.put("thumbnail_large_url", THUMBNAILS + row[0] + ".jpg");
			videos.add(video);
		}
		videos.sort(Comparator.comparing((Map<String, Object> video) -> (Long) video.get("created_time")).reversed());
		return videos;
	}

	private List<Map<String, Object>> playlists() throws IOException {
		List<Map<String, Object>> playlists = new ArrayList<Map<String, Object>>();
		for (String[] row : StubServer.rows("video_playlists.txt")) {
			Map<String, Object> playlist = new LinkedHashMap<String, Object>();
			playlist.put("id", row[0]);
			playlist.put("name", row[1]);
			playlist.put("created_time", time(Integer.parseInt(row[2]), "12:00"));
			playlist.put("videos_total", videos(row[0]).size());
			playlist.put("thumbnail_large_url", THUMBNAILS + row[0] + ".jpg");
			playlists.add(playlist);
		}
		return playlists;
	}

	/** Epoch seconds of the given hour, days before today. */
	private static long time(int daysBefore, String hour) {
		return LocalDate.now().minusDays(daysBefore).atTime(LocalTime.parse(hour)).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** One page of items as the API gives it: page, limit, has_more and the list cut to the asked fields. */
	private StubServer.Answer page(List<Map<String, Object>> items, Map<String, String> query, String defaultFields) {
		// A limit or page that is not a number throws here, so the client gets the stub's HTML 404
		// page instead of a JSON answer.
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
		String[] fields = (query.containsKey("fields") ? query.get("fields") : defaultFields).split(",");
		int from = Math.min((page - 1) * limit, items.size());
		int to = Math.min(page * limit, items.size());
		StringBuilder json = new StringBuilder();
		json.append("{\"page\":").append(page).append(",\"limit\":").append(limit).append(",\"has_more\":").append(to < items.size()).append(",\"list\":[");
		for (int i = from; i < to; i++) {
			if (i > from) json.append(",");
			json.append("{");
			boolean first = true;
			for (String field : fields) {
				if (!items.get(i).containsKey(field)) continue;
				if (!first) json.append(",");
				first = false;
				json.append(StubServer.json(field)).append(":");
				Object value = items.get(i).get(field);
				json.append(value instanceof String ? StubServer.json((String) value) : String.valueOf(value));
			}
			json.append("}");
		}
		json.append("]}");
		return StubServer.Answer.text("application/json", json.toString());
	}
}
