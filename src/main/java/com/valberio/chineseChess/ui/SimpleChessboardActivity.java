/*
 * Board for playing against the engine. It wires the setting, reset, retract and tip buttons. With
 * ads on, retract and tip each add 10 to spendAmount while it stays below totalAmount, or else
 * show dialog 1. Share content is a PGN built from the handicap, today's date, the level in
 * rsData[18] and the player's nickname. The public variant also uploads that PGN and links to it
 * by the returned id. Closing the success dialog stores flip, handicap and level in rsData and
 * saves it.
 */
package com.valberio.chineseChess.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.utils.PgnFile;
import com.valberio.chineseChess.utils.Position;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleChessboardActivity extends ChessboardActivity {

	@Override
	protected String getPublicContent() {
		PgnFile pgnFile = new PgnFile();
		// Handicaps 1 to 3 pick a matching start FEN; 0 keeps the record's default position.
		if (Data.handicap > 0 && Data.handicap < 4) {
			pgnFile.setFenContent(Position.STARTUP_FEN[Data.handicap]);
		}
		SimpleDateFormat dfmt = new SimpleDateFormat("yyyy年MM月dd");
		pgnFile.setDate(dfmt.format(new Date()));
		pgnFile.setResult(1);
		pgnFile.setEvent(getTitle() + "-" + ChessApplication.getThinkLevel(Data.rsData[18]));
		// The engine plays Black under the title and level, and the player is Red under their
		// nickname.
		pgnFile.setBlack(getTitle() + "-" + ChessApplication.getThinkLevel(Data.rsData[18]));
		pgnFile.setRed(ChessApplication.getNickName(this));
		// The upload runs inside this call, and its returned id forms the link URL_CHESS_BASE +
		// "/df/" + id.
		String qipuId = ChessApplication.postContentQipu(pgnFile.toPgnString(lstComment, lstChessStep), pgnFile, ChessApplication.URL_USER_UPLOAD_QIPU);

		return String.format(getString(R.string.share_simple_content), getTitle() + "-" + ChessApplication.getThinkLevel(Data.rsData[18]), ChessApplication.URL_CHESS_BASE
				+ "/df/" + qipuId, lstChessStep.toString());
	}

	@Override
	protected String getShareContent() {
		PgnFile pgnFile = new PgnFile();
		if (Data.handicap > 0 && Data.handicap < 4) {
			pgnFile.setFenContent(Position.STARTUP_FEN[Data.handicap]);
		}
		SimpleDateFormat dfmt = new SimpleDateFormat("yyyy年MM月dd");
		pgnFile.setDate(dfmt.format(new Date()));
		pgnFile.setResult(1);
		pgnFile.setEvent(getTitle() + "-" + ChessApplication.getThinkLevel(Data.rsData[18]));
		pgnFile.setBlack(getTitle() + "-" + ChessApplication.getThinkLevel(Data.rsData[18]));
		pgnFile.setRed(ChessApplication.getNickName(this));

		// Same record as the public content, returned as PGN text without uploading.
		return pgnFile.toPgnString(lstComment, lstChessStep);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.game_board_layout, null);
		setContentView(mLayout);
		mHandler = new BoardHandler();

		super.onCreate(savedInstanceState);
		mBoardView.load(null);

		Button btnSetting = (Button) mLayout.findViewById(R.id.btn_setting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChessApplication.playSound(0);
				showDialog(3);
			}
		});

		Button btnReplay = (Button) mLayout.findViewById(R.id.btn_reset);
		btnReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChessApplication.playSound(0);
				// phase 2: the engine is thinking
				if (mBoardView.phase == ChessboardView.PHASE_THINKING) {
					// While the engine is thinking, the reset only posts message 1 with the
					// thinking notice.
					mHandler.sendMessage(Message.obtain(mHandler, 1, getString(R.string.text_computerthink)));
				} else {
					rePlay();
				}
			}
		});

		Button btnReversal = (Button) mLayout.findViewById(R.id.btn_back);
		btnReversal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChessApplication.playSound(0);
				if (!ChessApplication.showAD) {
					mBoardView.retract();
				} else {
					// Charging needs totalAmount strictly greater, e.g. totalAmount 100 and
					// spendAmount 90 allow one more use; after it spendAmount is 100 and the next
					// press shows dialog 1.
					if (ChessApplication.totalAmount > ChessApplication.spendAmount) {
						// Only a successful retract is charged.
						if (mBoardView.retract()) {
							ChessApplication.spendAmount += 10;
							mHandler.sendEmptyMessage(4);
						}
					} else {
						// removeDialog drops the cached dialog, so showDialog builds dialog 1
						// afresh instead of reusing the old one.
						removeDialog(1);
						showDialog(1);
					}
				}
			}
		});

		Button btnTip = (Button) mLayout.findViewById(R.id.btn_tip);
		btnTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChessApplication.playSound(0);
				// tips only while waiting for the player's move
				if (mBoardView.phase == ChessboardView.PHASE_WAITING || mBoardView.phase == 5) {
					if (!ChessApplication.showAD) {
						mBoardView.getTip();
					} else {
						if (ChessApplication.totalAmount > ChessApplication.spendAmount) {
							// Unlike retract, the tip is charged whenever getTip is called.
							mBoardView.getTip();
							ChessApplication.spendAmount += 10;
							mHandler.sendEmptyMessage(4);
						} else {
							removeDialog(1);
							showDialog(1);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSuccessDialogClose() {
		Cursor cursor = ChessApplication.getDb(this).query("tabledata", null, null, null, null, null, null);

		// Bytes 16 to 18 hold flip (1 or 0), handicap and level, read back elsewhere through
		// rsData[18].
		Data.rsData[16] = Data.flipped ? (byte) 1 : 0;
		Data.rsData[17] = (byte) Data.handicap;
		Data.rsData[18] = (byte) Data.level;

		ContentValues cv = new ContentValues();
		cv.put("data", Data.rsData);

		// The table is kept at one stored array: with any existing row, update with no where
		// clause rewrites all rows; otherwise one row is inserted.
		if (cursor.moveToFirst()) {
			ChessApplication.getDb(this).update("tabledata", cv, null, null);
		} else {
			ChessApplication.getDb(this).insert("tabledata", null, cv);
		}
		cursor.close();
	}
}
