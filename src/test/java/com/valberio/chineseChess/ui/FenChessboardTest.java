package com.valberio.chineseChess.ui;

import static com.valberio.chineseChess.ui.SimpleChessboardTest.click;
import static com.valberio.chineseChess.ui.SimpleChessboardTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.data.DbHelper;
import com.valberio.chineseChess.entity.FunnyFen;
import com.valberio.chineseChess.utils.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FenChessboardTest {

	// the first two puzzles of assets/endgames/A.EPD, and the first of B.EPD
	static final String A1 = "9/4a4/3k1a3/9/6b2/9/9/5R3/4K4/9 w - - 0 1";
	/**
	 * The rook is at rank 7, column 5, and the black king is at column 3.
	 */
	static final String A2 = "9/4a4/3ak4/9/4n4/9/9/5K3/2R6/9 w - - 0 1";
	static final String B1 = "3N1ab2/9/3a1k3/3P5/9/9/9/9/4K4/9 w - - 0 1";

	/**
	 * Set by open; each test opens its own.
	 */
	FenChessboardActivity activity;

	@Before
	public void setUp() {
		// Resets the puzzle data and points, so flags and spending start from the same state in
		// each test.
		Data.reInit();
		ChessApplication.totalAmount = 0;
		ChessApplication.spendAmount = 0;
	}

	void open() {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.btnFunnyGame).performClick();
		// Follows the menu button's real intent to the puzzle screen.
		open(shadowOf(menu).getNextStartedActivity());
	}

	void open(Intent intent) {
		activity = Robolectric.buildActivity(FenChessboardActivity.class, intent).setup().get();
		settle();
	}

	void touch(int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Cell (x, y) becomes the centre of a 28-pixel square: (5, 7) gives (154, 210). A lone
		// ACTION_DOWN is enough to select or move a piece.
		activity.mBoardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * 28 + 14, y * 28 + 14, 0));
		settle();
	}

	void assertBoard(String fen) {
		// Compares the whole position as FEN, side to move included.
		assertEquals(fen, activity.mBoardView.pos.toFen());
	}

	static int flag(int id) {
		return ChessApplication.getFenById(id).getFlag();
	}

	@Test
	public void puzzleFromTheMenuIsSolvedThenTheNextOpensAndTheListShowsMarks() {
		open();
		assertBoard(A1);
		assertEquals("残局挑战-单车 第1题 一步杀", ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
		// Opening a puzzle marks it as read.
		assertEquals(FunnyFen.STATUS_READ, flag(1));

		// the next puzzle is the next unfinished one
		ChessApplication.updateFen(2, FunnyFen.STATUS_FINISH);
		// Rook from column 5 to column 3 on rank 7 puts it on the king's file, the one-move mate.
		touch(5, 7);
		touch(3, 7);
		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.text_congraduation), ((TextView) end.findViewById(R.id.txt_message)).getText().toString());
		// Confirming the dialog marks puzzle 1 finished and opens puzzle 3, since puzzle 2 was
		// already finished.
		click(end, R.id.btn_dialog_ok);
		assertEquals(FunnyFen.STATUS_FINISH, flag(1));
		assertEquals(FunnyFen.STATUS_READ, flag(3));
		assertBoard(B1);
		// The new puzzle starts with an empty move list.
		assertEquals(0, activity.lstChessStep.size());

		activity.findViewById(R.id.btn_select_funny).performClick();
		settle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lst_fen_selector);
		// The list holds all 26 puzzles of the two categories.
		assertEquals(26, list.getAdapter().getCount());
		// Puzzles 1 and 2 are finished and 3 is read; 0 stands for puzzle 4, which has no mark at
		// all.
		int[] marks = { R.drawable.confirm, R.drawable.confirm, R.drawable.read_funny, 0 };
		for (int i = 0; i < marks.length; i++) {
			ImageView img = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.img_fen_list_flag);
			if (marks[i] == 0) {
				assertNull(img.getDrawable());
			} else {
				assertEquals(marks[i], shadowOf(img.getDrawable()).getCreatedFromResId());
			}
		}
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("单车", ((TextView) row.findViewById(R.id.txt_fen_list_category)).getText().toString());
		// Position 1, the second puzzle, is A2; choosing it loads that board and closes the list.
		list.performItemClick(row, 1, 2);
		settle();
		assertBoard(A2);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void puzzleAfterChoosingBlackWaitsForThePlayer() {
		// Stores who = 1 as the side chosen before the screen opens; the same two taps must still
		// solve the puzzle.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("who", 1).commit();
		open();
		assertBoard(A1);
		touch(5, 7);
		touch(3, 7);
		assertEquals(activity.getString(R.string.text_congraduation), SimpleChessboardTest.message());
	}

	@Test
	public void linksOpenTheirPositions() throws Exception {
		String fen = "4k4/9/4P4/9/9/9/9/9/9/R3K4 w - - 0 1";
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fen://open?id=" + fen.replace(" ", "%20")));
		assertEquals(FenChessboardActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		open(link);
		assertBoard(fen);

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.fen");
		FileWriter writer = new FileWriter(file);
		writer.write(A2 + "\n");
		writer.close();
		// A file link loads the FEN on the file's first line.
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertBoard(A2);

		// fetched while the screen is up, then played
		CountDownLatch shown = new CountDownLatch(1);
		// The latch is released only after the screen has opened, so the served position is
		// handled while the screen is up.
		HttpServer server = ReplayTest.serveOnceShown(B1.getBytes(), shown);
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/p.fen")));
		shown.countDown();
		// Idles until the fetched position is on the board, since it arrives from another thread.
		ReplayTest.settleUntil(() -> B1.equals(activity.mBoardView.pos.toFen()));
		server.stop(0);
		assertBoard(B1);
	}

	@Test
	public void databaseUpgradeCreatesItsTablesAgain() {
		SQLiteDatabase db = ChessApplication.getDb(RuntimeEnvironment.getApplication());
		// An upgrade from version 1 to 2 must leave an empty fen table in place rather than no
		// table.
		new DbHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 2);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, DbHelper.TABLE_FEN_NAME));
	}

	@Test
	public void retractAndTipNeedPoints() {
		open();
		touch(5, 7);
		// One player move plus the reply makes two steps in the list.
		touch(5, 6);
		assertEquals(2, activity.lstChessStep.size());
		activity.findViewById(R.id.btn_retract).performClick();
		settle();
		Dialog points = ShadowDialog.getLatestDialog();
		// With 0 points, retract only shows a dialog naming the balance and leaves the moves in
		// place.
		assertTrue(((TextView) points.findViewById(R.id.txt_message)).getText().toString().contains("0"));
		assertEquals(2, activity.lstChessStep.size());
		click(points, R.id.btn_dialog_cancel);

		ChessApplication.totalAmount = 20;
		activity.findViewById(R.id.btn_retract).performClick();
		settle();
		// With 20 points, one retract takes back both the player's move and the reply.
		assertEquals(0, activity.lstChessStep.size());
		assertBoard(A1);
		activity.findViewById(R.id.btn_tip).performClick();
		settle();
		// A tip costs the whole 20 points and shows its text in the info line.
		assertEquals(20, ChessApplication.spendAmount);
		assertTrue(((TextView) activity.findViewById(R.id.txtInfo)).getText().toString().startsWith(activity.getString(R.string.tip)));

		activity.findViewById(R.id.btn_tip).performClick();
		settle();
		// With no points left, a second tip shows the balance dialog and spends nothing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(SimpleChessboardTest.message().contains("0"));
		assertEquals(20, ChessApplication.spendAmount);
	}
}
