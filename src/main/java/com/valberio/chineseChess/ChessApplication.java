package com.valberio.chineseChess;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;

import com.torsaria.center.TorsariaCenter;
import com.valberio.chineseChess.data.DbHelper;
import com.valberio.chineseChess.utils.Debug;
import com.valberio.chineseChess.utils.LineInputStream;
import com.valberio.chineseChess.utils.PgnFile;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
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
	public static int totalAmount;
	public static int spendAmount;

	// 游戏中心
	public static TorsariaCenter torsariaCenter;

	public static ExecutorService pool = Executors.newSingleThreadExecutor();

	private static ChessApplication instance;
	private static SQLiteDatabase db;
	private static SoundPool soundPool;
	// 音效代码 0点击 1非法 2/3走子 4/5吃子 6/7将军 8胜 9和 10负
	private static final int[] SOUNDS = { R.raw.click, R.raw.illegal, R.raw.move, R.raw.move2, R.raw.capture,
			R.raw.capture2, R.raw.check, R.raw.check2, R.raw.win, R.raw.draw, R.raw.loss };
	private static int[] soundIds = new int[SOUNDS.length];

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		db = null;
		SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
		totalAmount = share.getInt("totalAmount", 0);
		spendAmount = share.getInt("spendAmount", 0);
		torsariaCenter = TorsariaCenter.getInstance(this, getString(R.string.startapp_appid));
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < SOUNDS.length; i++) {
			soundIds[i] = soundPool.load(this, SOUNDS[i], 1);
		}
	}

	public static void playSound(int code) {
		if (soundPool != null && code >= 0 && code < SOUNDS.length) {
			soundPool.play(soundIds[code], 1, 1, 0, 0, 1);
		}
	}

	public static synchronized SQLiteDatabase getDb(Context context) {
		if (db == null) {
			db = new DbHelper(context.getApplicationContext()).getWritableDatabase();
		}
		return db;
	}

	/** 电脑的级别名称 */
	public static String getThinkLevel(byte level) {
		int[] names = { R.string.level_computer_0, R.string.level_computer_1, R.string.level_computer_2 };
		return instance.getString(names[Math.max(0, Math.min(level, 2))]);
	}

	public static String getNickName(Context context) {
		return context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("nickName",
				context.getString(R.string.myself));
	}

	/**
	 * 上传棋谱, 返回网站给出的编号; 失败时为空串.
	 */
	public static String postContentQipu(final String content, PgnFile pgn, final String url) {
		try {
			return pool.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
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

	/** 由棋谱文字 (GBK 可表示) 读出棋谱; 没有文字时为 null */
	public static PgnFile loadChessByContent(String content) {
		if (content == null || content.length() == 0) {
			return null;
		}
		try {
			return new PgnFile(new LineInputStream(new ByteArrayInputStream(content.getBytes("GBK"))));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** 文件的文字 (GBK); 读不到时为 null */
	public static String readFileContent(String path) {
		try {
			return readContent(new FileInputStream(path));
		} catch (IOException e) {
			Debug.e("readFileContent: " + e);
			return null;
		}
	}

	/** 网址的文字 (GBK, 棋谱网站的编码); 读不到时为 null */
	public static String readUrlContent(String url) {
		try {
			return readContent(new URL(url).openStream());
		} catch (IOException e) {
			Debug.e("readUrlContent: " + e);
			return null;
		}
	}

	private static String readContent(InputStream is) throws IOException {
		try {
			return new String(is.readAllBytes(), "GBK");
		} finally {
			is.close();
		}
	}
}
