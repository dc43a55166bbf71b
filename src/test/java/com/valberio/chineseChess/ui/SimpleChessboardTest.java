/*
 * Plays against the computer through the app's board screen, driving it by touches and clicks and
 * checking move lists, board squares, dialogs, saved rows and points. Each test starts from reset
 * static state and zero points. open reaches the board from the main menu, and settle waits on the
 * engine's pool before idling the main looper, so each touch or click is followed by the engine's
 * reply and the screen's updates. saveGame puts a position in the database, and the board opened
 * afterwards picks it up.
 */
package com.valberio.chineseChess.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.utils.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleChessboardTest {

	SimpleChessboardActivity activity;

	@Before
	public void setUp() {
		Data.reInit();
		// Points are static in ChessApplication; zeroing both keeps one test's spending out of the
		// next.
		ChessApplication.totalAmount = 0;
		ChessApplication.spendAmount = 0;
	}

	void open() {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.btnComputer).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		activity = Robolectric.buildActivity(SimpleChessboardActivity.class, intent).setup().get();
		settle();
	}

	// waits for the engine's thread, then runs the screen's messages
	static void settle() {
		try {
			// An empty task submitted to ChessApplication.pool is waited on with get; any failure
			// from it is rethrown unchecked.
			ChessApplication.pool.submit(new Runnable() {
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// touches the square at column x, row y of the screen
	void touch(int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Same 28-pixel cells as the online tests, but the event goes through the view's normal
		// dispatchTouchEvent.
		activity.mBoardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * 28 + 14, y * 28 + 14, 0));
		settle();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		settle();
	}

	@Test
	public void touchedMoveGetsTheEnginesReply() {
		open();
		touch(7, 7);
		touch(4, 7);
		// The touched move plus the engine's reply make two steps.
		assertEquals(2, activity.lstChessStep.size());
		assertEquals("炮二平五", activity.lstChessStep.get(0));
		// A red cannon on COORD_XY(7, 10), the square the online tests call sq(4, 7).
		assertEquals(Position.SIDE_TAG(0) + Position.PIECE_CANNON, activity.mBoardView.pos.squares[Position.COORD_XY(7, 10)]);
	}

	// a saved game at this position, red to move
	static void saveGame(String fen) {
		Position pos = new Position();
		pos.fromFen(fen);
		// 512 bytes, with byte 0 set to 1 and the 256 squares copied from offset 256, the layout
		// the tests read Data.rsData by.
		byte[] saved = new byte[512];
		saved[0] = 1;
		System.arraycopy(pos.squares, 0, saved, 256, 256);
		ContentValues cv = new ContentValues();
		cv.put("data", saved);
		ChessApplication.getDb(RuntimeEnvironment.getApplication()).insert("tabledata", null, cv);
	}

	static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_message)).getText().toString();
	}

	@Test
	public void wonGameShowsTheEndDialogSavesAndShares() {
		saveGame("3k5/1R7/9/9/9/9/9/9/9/R3K4 w - - 0 1");
		open();
		// The rook moves from column 0, row 9 up to row 0 and mates (车九进九).
		touch(0, 9);
		touch(0, 0);
		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.text_congraduation), ((TextView) end.findViewById(R.id.txt_message)).getText().toString());
		click(end, R.id.btn_dialog_ok);
		Cursor cursor = ChessApplication.getDb(activity).query("tabledata", null, null, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		// After the win, the saved row's first byte is 0.
		assertEquals(0, cursor.getBlob(0)[0]);
		cursor.close();

		activity.showDialog(6);
		click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_cancel);
		// The share goes through a chooser, whose wrapped EXTRA_INTENT is the ACTION_SEND carrying
		// the move text.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("车九进九"));
		// Exactly one .pgn file was written to external storage.
		String[] pgns = Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".pgn"));
		assertEquals(1, pgns.length);
	}

	@Test
	public void aSecondEndShowsTheSecondResult() {
		// red mates with the rook on i0, or black mates with the rook on a2
		saveGame("3k5/1R7/9/9/9/9/9/r8/1r7/4K3R w - - 0 1");
		open();
		touch(8, 9);
		touch(8, 0);
		assertEquals(activity.getString(R.string.text_congraduation), message());
		click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok);
		// Retracting costs points; 100 pays for it.
		ChessApplication.totalAmount = 100;
		activity.findViewById(R.id.btn_back).performClick();
		settle();
		// The king steps from (4, 9) to (5, 9) and black mates; this second end shows text_retry
		// in both the dialog and the info line.
		touch(4, 9);
		touch(5, 9);
		assertEquals(activity.getString(R.string.text_retry), message());
		assertEquals(activity.getString(R.string.text_retry), activity.mInfoTextView.getText().toString());
	}

	@Test
	public void retractNeedsPoints() {
		open();
		touch(7, 7);
		touch(4, 7);
		activity.findViewById(R.id.btn_back).performClick();
		settle();
		// With no points, the refusal mentions 0 and both steps stay.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_message)).getText().toString().contains("0"));
		assertEquals(2, activity.lstChessStep.size());

		ChessApplication.totalAmount = 100;
		activity.findViewById(R.id.btn_back).performClick();
		settle();
		// With 100 points, both steps go back and 10 are spent; the cannon is home on COORD_XY(10,
		// 10).
		assertEquals(0, activity.lstChessStep.size());
		assertEquals(10, ChessApplication.spendAmount);
		assertEquals(Position.SIDE_TAG(0) + Position.PIECE_CANNON, activity.mBoardView.pos.squares[Position.COORD_XY(10, 10)]);
	}

	@Test
	public void settingsTakeEffect() {
		open();
		activity.findViewById(R.id.btn_setting).performClick();
		settle();
		Dialog settings = ShadowDialog.getLatestDialog();
		RadioGroup who = (RadioGroup) settings.findViewById(R.id.group_who);
		// Picks the second child of group_who and the third of group_handicap, read back as
		// Data.flipped and a handicap of 2.
		who.getChildAt(1).performClick();
		RadioGroup handicap = (RadioGroup) settings.findViewById(R.id.group_handicap);
		handicap.getChildAt(2).performClick();
		click(settings, R.id.btn_dialog_ok);
		assertTrue(Data.flipped);
		assertEquals(2, Data.handicap);
		// the engine plays red and moves first, without its knights
		assertEquals(1, activity.lstChessStep.size());
		assertEquals(0, activity.mBoardView.pos.squares[Position.COORD_XY(4, 12)]);
	}

	@Test
	public void savedGameResumes() {
		open();
		touch(7, 7);
		touch(4, 7);
		byte[] squares = Arrays.copyOf(activity.mBoardView.pos.squares, 256);
		// The back key asks to leave, and OK closes the board.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok);
		assertTrue(activity.isFinishing());

		// Resetting Data means the reopened board must get its squares from what was saved on
		// leaving.
		Data.reInit();
		open();
		assertArrayEquals(squares, activity.mBoardView.pos.squares);
	}
}
