package com.valberio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Stand-in for the game center's sign-in server (the API that com.torsaria.center.TorsariaCenter
 * calls), not the real service: accounts, sessions by sid, scores, user data and the user's page,
 * held in memory. The device's account (by its Udid header) is made on its first auto login, with
 * a random password that the user page shows. A reply is gzipped when the request accepts gzip.
 */
public class CenterApi {
	private static class Account {
		String id, password, nickname;
		int integral;
		Map<String, String> data = new LinkedHashMap<String, String>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> devices = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Random random = new Random();

	public static void register(HttpServer server) {
		CenterApi api = new CenterApi();
		for (String path : new String[] { "autologin", "login", "postscore", "save_userdata", "load_userdata" }) {
			server.createContext("/api/" + path, api::api);
		}
		server.createContext("/sdk/getpage", api::page);
	}

	private synchronized void api(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String path = ex.getRequestURI().getPath();
		Account a = sessions.get(q.get("sid"));
		String xml;
		if (path.equals("/api/autologin")) {
			String udid = ex.getRequestHeaders().getFirst("Udid");
			a = devices.get(udid);
			if (a == null) {
				a = new Account();
				a.id = String.valueOf(100001 + accounts.size());
				a.password = String.valueOf(100000 + random.nextInt(900000));
				a.nickname = "棋手" + a.id;
				accounts.put(a.id, a);
				devices.put(udid, a);
			}
			xml = login(a);
		} else if (path.equals("/api/login")) {
			a = accounts.get(q.get("u"));
			xml = a == null ? error("账号不存在") : !a.password.equals(q.get("p")) ? error("密码错误") : login(a);
		} else if (a == null || path.endsWith("_userdata") && !a.id.equals(q.get("userid"))) {
			xml = error("未登录");
		} else if (path.equals("/api/postscore")) {
			a.integral += Integer.parseInt(q.get("score"));
			xml = "<result>1</result><sid>" + q.get("sid") + "</sid>";
		} else if (path.equals("/api/save_userdata")) {
			a.data.put(q.get("key"), q.get("value"));
			xml = "<result>1</result>";
		} else {
			StringBuilder items = new StringBuilder();
			for (Map.Entry<String, String> e : a.data.entrySet()) {
				items.append(items.length() == 0 ? "" : ",").append("{" + JSONObject.quote(e.getKey()) + ":" + JSONObject.quote(e.getValue()) + "}");
			}
			send(ex, "application/json; charset=utf-8", "{\"items\":[" + items + "]}");
			return;
		}
		// no charset in the type: the SDK reads the bytes back as ISO-8859-1 and parses them as UTF-8 XML
		send(ex, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + xml + "</root>");
	}

	private String login(Account a) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, a);
		return "<result>1</result><sid>" + sid + "</sid><username>" + a.id + "</username><nickname>" + a.nickname
				+ "</nickname><icon>icon.png</icon><area>北京</area><integral>" + a.integral + "</integral><level>" + a.integral / 100
				+ "</level>";
	}

	private static String error(String message) {
		return "<result>0</result><error>" + message + "</error>";
	}

	private synchronized void page(HttpExchange ex) throws IOException {
		Account a = sessions.get(query(ex).get("sid"));
		String body = a == null ? "未登录" : "账号：" + a.id + "<br/>密码：" + a.password + "<br/>昵称：" + a.nickname
				+ "<br/>积分：" + a.integral + "<br/>等级：" + a.integral / 100;
		send(ex, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			try {
				q.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				q.put(kv[0], kv[1]);
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(bytes);
			}
			bytes = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
