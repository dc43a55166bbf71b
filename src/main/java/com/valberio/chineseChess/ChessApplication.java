/*
 * Holds process-wide state and services for the chess app in static fields that onCreate fills:
 * the points counters from the "data" preferences, the game-center object, a network check, the
 * sound pool, and a lazily opened database. Network work such as the PGN upload and image download
 * goes to a single-thread executor that the board view also uses for move search. Tasks therefore
 * run one after another, and the caller waits up to 20 seconds for its result. The fen-table
 * helpers and getThinkLevel reach the database and resources through the instance field, so they
 * need onCreate to have run.
 */
package com.valberio.chineseChess;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsaria.center.ResponseNotifier;
import com.torsaria.center.TorsariaCenter;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.util.WPSessionUtils;
import com.valberio.chineseChess.data.DbHelper;
import com.valberio.chineseChess.entity.FunnyFen;
import com.valberio.chineseChess.utils.Debug;
import com.valberio.chineseChess.utils.LineInputStream;
import com.valberio.chineseChess.utils.PgnFile;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ChessApplication extends Application {

	/** 棋谱网站, 系统属性 chess.site.url 可指向本机 */
	public static final String URL_CHESS_BASE = System.getProperty("chess.site.url", "http://qipu.xqchess.example");
	public static final String URL_USER_UPLOAD_QIPU = URL_CHESS_BASE + "/uploadQipu.php";
	/** 下载上传的棋谱, 参数为网站给出的编号 */
	public static final String URL_USER_QIPU_DOWN = URL_CHESS_BASE + "/downQipu.php?id=%s";

	// 积分墙: 悔棋和提示各花10分
	public static boolean showAD = true;
	/**
	 * Points earned and spent. They are loaded in onCreate and written back by
	 * ChessboardActivity.saveGameData, and the balance shown is totalAmount minus spendAmount.
	 */
	public static int totalAmount;
	public static int spendAmount;

	// 游戏中心
	public static TorsariaCenter torsariaCenter;

	/**
	 * One worker thread: uploads, image downloads and board tasks all queue behind one another
	 * here.
	 */
	public static ExecutorService pool = Executors.newSingleThreadExecutor();

	// 联网对战: 有网络时才连接对战服务器
	public static boolean networkStatus;
	/**
	 * Not assigned in this class; connect() needs it set before connectToServer runs.
	 */
	public static TorsariaClient torsariaClient;

	private static ChessApplication instance;
	private static SQLiteDatabase db;
	private static SoundPool soundPool;
	// 音效代码 0点击 1非法 2/3走子 4/5吃子 6/7将军 8胜 9和 10负
	private static final int[] SOUNDS = { R.raw.click, R.raw.illegal, R.raw.move, R.raw.move2, R.raw.capture,
			R.raw.capture2, R.raw.check, R.raw.check2, R.raw.win, R.raw.draw, R.raw.loss };
	/**
	 * Holds the ids returned by SoundPool.load, at the same index as the resource in SOUNDS, so
	 * playSound can use its code directly.
	 */
	private static int[] soundIds = new int[SOUNDS.length];

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The database is opened lazily by getDb on its first call.
		db = null;
		SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
		totalAmount = share.getInt("totalAmount", 0);
		spendAmount = share.getInt("spendAmount", 0);
		torsariaCenter = TorsariaCenter.getInstance(this, getString(R.string.startapp_appid));
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Snapshot of the active network taken at startup.
		networkStatus = network != null && network.isConnected();
		// At most 4 sounds play at once. Loading is asynchronous, so a playSound issued before a
		// sample has loaded may stay silent.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < SOUNDS.length; i++) {
			soundIds[i] = soundPool.load(this, SOUNDS[i], 1);
		}
	}

	public static void playSound(int code) {
		// Codes outside 0..10, and calls made before onCreate, are ignored.
		if (soundPool != null && code >= 0 && code < SOUNDS.length) {
			soundPool.play(soundIds[code], 1, 1, 0, 0, 1);
		}
	}

	public static synchronized SQLiteDatabase getDb(Context context) {
		if (db == null) {
			// Opened with the application context so the helper does not keep an activity. The
			// method is synchronized so two threads cannot open two handles.
			db = new DbHelper(context.getApplicationContext()).getWritableDatabase();
		}
		return db;
	}

	/** 电脑的级别名称 */
	public static String getThinkLevel(byte level) {
		int[] names = { R.string.level_computer_0, R.string.level_computer_1, R.string.level_computer_2 };
		// Clamps the level to 0..2, e.g. level 5 uses level_computer_2 and -1 uses
		// level_computer_0.
		return instance.getString(names[Math.max(0, Math.min(level, 2))]);
	}

	public static String getNickName(Context context) {
		// Falls back to the localized "myself" string when no nickname has been stored.
		return context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("nickName",
				context.getString(R.string.myself));
	}

	/**
	 * 上传棋谱, 返回网站给出的编号; 失败时为空串.
	 */
	public static String postContentQipu(final String content, PgnFile pgn, final String url) {
		try {
			// The POST runs on the shared pool while this thread waits. Any failure, or a wait
			// beyond 20 seconds (a TimeoutException), returns "".
			return pool.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					// The request body and the reply are both GBK, and the trimmed reply text is
					// the id returned.
					conn.setRequestProperty("Content-Type", "application/x-chess-pgn; charset=GBK");
					OutputStream os = conn.getOutputStream();
					os.write(content.getBytes("GBK"));
					os.close();
					InputStream is = conn.getInputStream();
					String id = new String(is.readAllBytes(), "GBK").trim();
					is.close();
					return id;
				}
			}).get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			Debug.e("postContentQipu: " + e);
			return "";
		}
	}

	/**
	 * 读取网址的文本: 应答声明 UTF-8 时按 UTF-8, 否则按 GBK; 失败时为 null. 所有读网址的地方都用它.
	 */
	public static String getHttpResponse(Context context, String url) {
		// Unlike postContentQipu, this runs on the calling thread, so Android rejects it on the
		// main thread and it ends in the catch there.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream is = conn.getInputStream();
			// String.valueOf turns a missing content type into "null", which decodes as GBK. For
			// example, "text/html; charset=utf-8" upper-cases to a match and decodes as UTF-8.
			String type = String.valueOf(conn.getContentType()).toUpperCase();
			String text = new String(is.readAllBytes(), type.contains("UTF-8") ? "UTF-8" : "GBK");
			is.close();
			return text;
		} catch (Exception e) {
			Debug.e("getHttpResponse: " + e);
			return null;
		}
	}

	/** 由棋谱文字 (GBK 可表示) 读出棋谱; 没有文字时为 null */
	public static PgnFile loadChessByContent(String content) {
		if (content == null || content.length() == 0) {
			return null;
		}
		try {
			// Re-encodes the text to GBK so PgnFile reads the same bytes a GBK file would give;
			// characters GBK cannot hold are replaced.
			return new PgnFile(new LineInputStream(new ByteArrayInputStream(content.getBytes("GBK"))));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** 读取文件的文本 (GBK); 失败时为 null */
	public static String readFileContent(String path) {
		try {
			InputStream is = new FileInputStream(path);
			String text = new String(is.readAllBytes(), "GBK");
			is.close();
			return text;
		} catch (Exception e) {
			Debug.e("readFileContent: " + e);
			return null;
		}
	}

	/** 残局的级别名称: 级别字母 A, B ... 在 level_array 里的名称 */
	public static String getLevel(char level, Context context) {
		String[] names = context.getResources().getStringArray(R.array.level_array);
		// E.g. 'C' maps to names[2]; letters before 'A' or past the end of the array give "".
		return level >= 'A' && level - 'A' < names.length ? names[level - 'A'] : "";
	}

	public static void insertFenInfo(String fen, String title, String other, String level, int flag) {
		ContentValues values = new ContentValues();
		values.put(DbHelper._FEN, fen);
		values.put(DbHelper._TITLE, title);
		values.put(DbHelper._OTHER, other);
		values.put(DbHelper._LEVEL, level);
		values.put(DbHelper._FLAG, flag);
		// Goes through the application instance, so onCreate must have run first.
		getDb(instance).insert(DbHelper.TABLE_FEN_NAME, null, values);
	}

	public static void updateFen(int id, int flag) {
		ContentValues values = new ContentValues();
		values.put(DbHelper._FLAG, flag);
		// Changes only the flag column, for the row with the given _id.
		getDb(instance).update(DbHelper.TABLE_FEN_NAME, values, DbHelper._ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public static FunnyFen getFenById(int id) {
		return queryFen("SELECT * FROM tablefen WHERE _id = ?", String.valueOf(id));
	}

	/**
	 * id 之后第一个没有完成的残局, id 为 -1 时从头找. 后面都完成了时从头找, 全都完成了时取 id 之后的下一个.
	 */
	public static FunnyFen getUndoFen(int id) {
		// Sorts by three keys: unfinished rows first (flag >= finish is 0), then rows after id
		// (_id <= id is 0), then lowest _id. For example, with id 5 and unfinished rows 3 and 7,
		// row 7 is chosen; if only row 3 is unfinished, row 3 is chosen. With id -1 the second key
		// is 0 for every row.
		return queryFen("SELECT * FROM tablefen ORDER BY flag >= ?, _id <= ?, _id LIMIT 1",
				String.valueOf(FunnyFen.STATUS_FINISH), String.valueOf(id));
	}

	private static FunnyFen queryFen(String sql, String... args) {
		Cursor cursor = getDb(instance).rawQuery(sql, args);
		FunnyFen fen = null;
		// Reads only the first row; no match returns null.
		if (cursor.moveToFirst()) {
			fen = new FunnyFen();
			fen.set_id(cursor.getInt(cursor.getColumnIndex(DbHelper._ID)));
			fen.setFenContent(cursor.getString(cursor.getColumnIndex(DbHelper._FEN)));
			fen.setTitle(cursor.getString(cursor.getColumnIndex(DbHelper._TITLE)));
			fen.setOther(cursor.getString(cursor.getColumnIndex(DbHelper._OTHER)));
			fen.setLevel(cursor.getString(cursor.getColumnIndex(DbHelper._LEVEL)));
			fen.setFlag(cursor.getInt(cursor.getColumnIndex(DbHelper._FLAG)));
		}
		cursor.close();
		return fen;
	}

	/** 网址的文字, 同 getHttpResponse */
	public static String readUrlContent(String url) {
		return getHttpResponse(instance, url);
	}

	/**
	 * 连接对战服务器, 结果由 connection 事件告知; 没有游戏中心的会话时先登录游戏中心 (失败时大厅
	 * 的登录对话框让用户输入用户名). 系统属性 torsaria.server.host 和 torsaria.server.port 可指向本机.
	 */
	public static void connectToServer() {
		// A stored session skips the login step.
		if (WPSessionUtils.loadSession(instance) != null) {
			connect();
			return;
		}
		// Connects whether the login succeeds or fails.
		torsariaCenter.login(new ResponseNotifier() {
			public void getResponse(String url, String response) {
				connect();
			}

			public void getResponseFailed(String url, String error) {
				connect();
			}
		});
	}

	private static void connect() {
		// Integer.getInteger falls back to 9933 when the property is missing or not a number.
		torsariaClient.connect(System.getProperty("torsaria.server.host", "127.0.0.1"),
				Integer.getInteger("torsaria.server.port", 9933));
	}

	/** 网址的图片; 失败时为 null */
	public static Bitmap getBitmapFromUrl(final String url) {
		try {
			// Runs on the shared pool. Data that cannot be decoded gives a null bitmap, and any
			// exception or a wait past 20 seconds returns null.
			return pool.submit(new Callable<Bitmap>() {
				@Override
				public Bitmap call() throws Exception {
					InputStream is = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					return bitmap;
				}
			}).get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			return null;
		}
	}

	/** 用户等级的名称 */
	public static String getLevel(int level, Context context) {
		int[] names = { R.string.level_0, R.string.level_1, R.string.level_2, R.string.level_3, R.string.level_4,
				R.string.level_5, R.string.level_6, R.string.level_7, R.string.level_8, R.string.level_9,
				R.string.level_10 };
		// Clamps the level to 0..10, e.g. level 15 gives level_10.
		return context.getString(names[Math.max(0, Math.min(level, 10))]);
	}
}
