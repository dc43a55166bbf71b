package com.valberio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the record (qipu) site that ChessApplication.URL_CHESS_BASE names: it holds records
 * in memory, starting with the GBK .pgn files of stubs/records, and serves the record list
 * (/selectQipu.php), a page linking the records (/qipu.php), uploads (/uploadQipu.php, answering
 * the new id) and downloads (/downQipu.php?id= and /df/id). Like the site, it answers in GBK.
 */
public class RecordSite {
	static final Charset GBK = Charset.forName("GBK");
	static final String PGN_TYPE = "application/x-chess-pgn";
	static final String[][] FIELDS = { { "event", "Event" }, { "round", "Round" }, { "date", "Date" },
			{ "site", "Site" }, { "redteam", "RedTeam" }, { "red", "Red" }, { "redelo", "RedElo" },
			{ "blackteam", "BlackTeam" }, { "black", "Black" }, { "blackelo", "BlackElo" }, { "ecco", "ECCO" },
			{ "opening", "Opening" }, { "variation", "Variation" } };
	static final Pattern TAG = Pattern.compile("\\[(\\w+)\\s+\"([^\"]*)\"\\]");

	static final List<String> records = new ArrayList<String>();

	public static void register(HttpServer server) throws IOException {
		synchronized (records) {
			if (records.isEmpty()) {
				File[] files = new File("stubs/records").listFiles();
				Arrays.sort(files);
				for (File f : files)
					records.add(new String(Files.readAllBytes(f.toPath()), GBK));
			}
		}
		server.createContext("/selectQipu.php", ex -> send(ex, "application/json; charset=GBK", list(ex).getBytes(GBK)));
		server.createContext("/qipu.php", ex -> send(ex, "text/html; charset=GBK", page().getBytes(GBK)));
		server.createContext("/uploadQipu.php", ex -> send(ex, "text/plain", upload(ex).getBytes(GBK)));
		server.createContext("/downQipu.php", ex -> download(ex, query(ex.getRequestURI().getRawQuery()).get("id")));
		server.createContext("/df/", ex -> download(ex, ex.getRequestURI().getPath().substring(4).replace(".pgn", "")));
	}

	static Map<String, String> query(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}

	static Map<String, String> tags(String record) {
		Map<String, String> tags = new HashMap<String, String>();
		Matcher m = TAG.matcher(record);
		while (m.find())
			tags.put(m.group(1), m.group(2));
		return tags;
	}

	/** 1 red won, 2 draw, 3 red lost, 0 unknown: the result filter's values. */
	static int result(String result) {
		return "1-0".equals(result) ? 1 : "1/2-1/2".equals(result) ? 2 : "0-1".equals(result) ? 3 : 0;
	}

	static String list(HttpExchange ex) {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int min = Integer.parseInt(q.getOrDefault("min", "0"));
		int count = Integer.parseInt(q.getOrDefault("count", "20"));
		String ecco = q.get("ecco"), result = q.get("result"), keyword = q.get("keyword");
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		StringBuilder json = new StringBuilder("[");
		int found = 0;
		synchronized (records) {
			for (int id = 1; id <= records.size() && found < min + count; id++) {
				Map<String, String> tags = tags(records.get(id - 1));
				if (ecco != null && !tags.getOrDefault("ECCO", "").startsWith(ecco)
						|| result != null && !result.equals(String.valueOf(result(tags.get("Result"))))
						|| keyword != null && tags.values().stream().noneMatch(v -> v.contains(keyword))
						|| found++ < min)
					continue;
				if (json.length() > 1)
					json.append(',');
				json.append("{\"hash\":\"").append(Integer.toHexString(records.get(id - 1).hashCode()));
				json.append("\",\"downurl\":\"").append(base).append("/df/").append(id).append(".pgn\"");
				for (String[] field : FIELDS)
					json.append(",\"").append(field[0]).append("\":\"")
							.append(tags.getOrDefault(field[1], "").replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				String fen = tags.getOrDefault("FEN", "");
				json.append(",\"maxmoves\":").append(moves(records.get(id - 1)));
				json.append(",\"result\":").append(result(tags.get("Result")));
				json.append(",\"sdstart\":").append(fen.contains(" b") ? 1 : 0).append('}');
			}
		}
		return json.append(']').toString();
	}

	/** The number of moves: the words left once tags, comments, move numbers and the result go. */
	static int moves(String record) {
		String text = record.replaceAll("\\[[^\\]]*\\]|\\{[^}]*\\}|\\d+\\.+|1-0|0-1|1/2-1/2|\\*", " ").trim();
		return text.isEmpty() ? 0 : text.split("\\s+").length;
	}

	static String page() {
		StringBuilder html = new StringBuilder("<html><body><h3>棋谱</h3><ul>");
		synchronized (records) {
			for (int id = 1; id <= records.size(); id++) {
				Map<String, String> tags = tags(records.get(id - 1));
				html.append("<li><a href=\"/df/").append(id).append(".pgn\" type=\"").append(PGN_TYPE).append("\">")
						.append(tags.getOrDefault("Event", "")).append(' ').append(tags.getOrDefault("Red", ""))
						.append(" - ").append(tags.getOrDefault("Black", "")).append("</a></li>");
			}
		}
		return html.append("</ul></body></html>").toString();
	}

	/** Takes the posted body (a GBK record) as a new record; answers its id, "" for an empty body. */
	static String upload(HttpExchange ex) throws IOException {
		String record = new String(ex.getRequestBody().readAllBytes(), GBK);
		if (record.trim().isEmpty())
			return "";
		synchronized (records) {
			records.add(record);
			return String.valueOf(records.size());
		}
	}

	static void download(HttpExchange ex, String id) throws IOException {
		String record = null;
		synchronized (records) {
			if (id != null && id.matches("\\d+") && Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= records.size())
				record = records.get(Integer.parseInt(id) - 1);
		}
		if (record == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		} else {
			send(ex, PGN_TYPE, record.getBytes(GBK));
		}
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
