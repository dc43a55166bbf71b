/*
 * Exercises the record-replay screen. A record reaches it from an intent extra, a file path, an
 * http link, a pgn link or a download URL, and the tests check the parsed opening, the step count
 * and the board as steps advance. Loading can finish on a background thread, so replay and
 * settleUntil poll until the total-steps text is filled. One test serves a record from its own
 * HTTP server, which answers only once the screen is up, so the download finishes after setup.
 */
package com.valberio.chineseChess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.utils.Position;
import com.valberio.standin.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {

	/**
	 * Started once for the class, before any test fetches from ChessApplication's URLs.
	 */
	@BeforeClass
	public static void startSite() throws Exception {
		StandIns.start();
	}

	static PlayChessboardActivity replay(Intent intent) throws Exception {
		PlayChessboardActivity activity = Robolectric.buildActivity(PlayChessboardActivity.class, intent).setup().get();
		// A non-empty total count marks the record as parsed.
		settleUntil(() -> activity.txtSeekTotal.length() > 0);
		return activity;
	}

	// settles until done holds, at most 5 s: a download's thread delivers later
	static void settleUntil(BooleanSupplier done) throws Exception {
		SimpleChessboardTest.settle();
		// Up to 100 rounds of 50 ms, about 5 s, each followed by a settle; the caller's own
		// asserts then decide.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			SimpleChessboardTest.settle();
		}
	}

	// serves body once the screen is up (shown counts down); a screen that waits for it gets 503
	static HttpServer serveOnceShown(byte[] body, CountDownLatch shown) throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				// Waits up to 10 s for the latch. If it never counts down, the answer is 503 with
				// length -1, meaning no body.
				boolean up = shown.await(10, TimeUnit.SECONDS);
				ex.sendResponseHeaders(up ? 200 : 503, up ? body.length : -1);
				if (up) {
					ex.getResponseBody().write(body);
				}
			} catch (InterruptedException e) {
			}
			// The exchange is closed on every path, including an interrupted wait.
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	public void stepsSeekBarAutoPlayAndEndDialog() throws Exception {
		String record = RuntimeEnvironment.getApplication().getString(R.string.qipu_content);
		PlayChessboardActivity a = replay(new Intent().putExtra("content", record));
		// The built-in record has 18 steps; e3 is COORD_XY(7, 10), which is empty before the first
		// step.
		assertEquals("18", a.txtSeekTotal.getText().toString());
		int e3 = Position.COORD_XY(7, 10);
		assertEquals(0, a.mBoardView.pos.squares[e3]);
		a.findViewById(R.id.btn_ff).performClick();
		assertEquals("1/18", a.txtSeekProcess.getText().toString());
		assertEquals(1, a.skbStep.getProgress());
		assertEquals(13, a.mBoardView.pos.squares[e3]); // 炮二平五: the red cannon on e3
		// Setting the progress jumps to step 10 and updates the text to 10/18.
		a.skbStep.setProgress(10);
		assertEquals("10/18", a.txtSeekProcess.getText().toString());
		assertEquals(View.VISIBLE, a.lvChessStep.getVisibility());
		a.findViewById(R.id.btn_play).performClick();
		// Auto-play over 2.6 s of looper time advances from step 10 to step 13.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertEquals(13, a.currentStep);
		a.findViewById(R.id.btn_pause).performClick();
		a.findViewById(R.id.btn_next).performClick();
		Dialog end = ShadowDialog.getLatestDialog();
		assertTrue(end.isShowing());
		end.findViewById(R.id.btn_dialog_ok).performClick();
		assertEquals(QipuSelectorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fileUrlAndPgnLinkLoadTheirRecords() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "r.pgn");
		// The record is copied into the cache directory so that it is opened by filePath.
		Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/records/2.pgn")));
		assertEquals("飞相局", replay(new Intent().putExtra("filePath", file.getPath())).pgn.getOpening());
		String url = ChessApplication.URL_CHESS_BASE + "/df/3.pgn";
		assertEquals("对兵局", replay(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).pgn.getOpening());

		// an upload answers an id that downloads the same record, also through a pgn: link
		String record = new String(Files.readAllBytes(Paths.get("stubs/records/1.pgn")), "GBK");
		// The record is read as GBK, and the download by the returned id must give back the same
		// string.
		String id = ChessApplication.postContentQipu(record, null, ChessApplication.URL_USER_UPLOAD_QIPU);
		assertEquals(record, ChessApplication.readUrlContent(ChessApplication.URL_CHESS_BASE + "/df/" + id));
		PlayChessboardActivity a = replay(new Intent(Intent.ACTION_VIEW, Uri.parse("pgn://qipu?id=" + id)));
		assertEquals("中炮对屏风马", a.pgn.getOpening());
		assertEquals("12", a.txtSeekTotal.getText().toString());

		// a record that can't be had gives the built-in one
		url = ChessApplication.URL_CHESS_BASE + "/df/0";
		assertEquals("示例棋谱", replay(new Intent().putExtra("urlDownload", url)).pgn.getEvent());
	}

	@Test
	public void linkedRecordDownloadsWhileTheScreenIsUp() throws Exception {
		CountDownLatch shown = new CountDownLatch(1);
		HttpServer server = serveOnceShown(Files.readAllBytes(Paths.get("stubs/records/3.pgn")), shown);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/3.pgn";
		PlayChessboardActivity a = Robolectric.buildActivity(PlayChessboardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		// Counting down only after setup returns means the server answers while the screen is
		// already showing.
		shown.countDown();
		settleUntil(() -> a.txtSeekTotal.length() > 0);
		server.stop(0);
		assertEquals("对兵局", a.pgn.getOpening());
		assertEquals("6", a.txtSeekTotal.getText().toString());
		assertEquals(6, a.lvChessStep.getAdapter().getCount());
	}
}
