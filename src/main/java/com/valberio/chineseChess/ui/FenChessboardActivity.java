/*
 * Runs endgame puzzles, stored as rows of a local table, on the shared chessboard screen. onCreate
 * fills the table from a loader if it is empty, then picks a starting position from the intent's
 * URI or from ChessApplication.getUndoFen, and rePlay resets the game around
 * mBoardView.mFenContent. The fields m_id, mFenContent, mTitle, mOther, mLevel and mFlag describe
 * the current puzzle; they are rewritten together whenever the selector dialog or the success
 * dialog switches puzzles. The share methods turn the played steps into PGN text, and
 * FenBoardHandler adds sound playback to the base handler.
 */
package com.valberio.chineseChess.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.adapter.FenListAdapter;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.data.DbHelper;
import com.valberio.chineseChess.entity.FunnyFen;
import com.valberio.chineseChess.utils.AsyncFenListLoader;
import com.valberio.chineseChess.utils.PgnFile;
import com.valberio.chineseChess.utils.Position;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FenChessboardActivity extends ChessboardActivity {
	// 控件
	ListView lstFenSelector;
	FenListAdapter fenAdapter;

	int initFenCount = 20;
	/**
	 * Starts at -1, so the first getUndoFen call in onCreate is passed -1 and the
	 * onSuccessDialogClose status update is skipped until a row id is assigned.
	 */
	private int m_id = -1;
	private String mFenContent = "";
	private String mTitle = "";
	private String mOther = "";
	private char mLevel = ' ';
	/**
	 * Compared with FunnyFen.STATUS_READ so a puzzle's row is marked read only when its stored
	 * flag is below that status.
	 */
	private int mFlag = FunnyFen.STATUS_INIT;

	/**
	 * 取得公开的文本内容
	 */
	@Override
	protected String getPublicContent() {
		// 设定要发送的PGN内容
		PgnFile pgnFile = new PgnFile();
		// When the FEN equals Position.STARTUP_FEN[0], setFenContent is not called, so the PGN
		// carries only the moves from the start position.
		if (mFenContent != null && mFenContent.length() > 0
				&& !mFenContent.equals(Position.STARTUP_FEN[0])) {
			pgnFile.setFenContent(mFenContent);
		}
		pgnFile.setDate(new SimpleDateFormat("yyyy年MM月dd")
				.format(new Date()));
		pgnFile.setResult(1);
		pgnFile.setEvent(getTitle() + "-"
				+ ChessApplication.getLevel(mLevel, this) + " " + mTitle);
		pgnFile.setBlack(getTitle() + "-"
				+ ChessApplication.getThinkLevel(Data.rsData[18]));
		pgnFile.setRed(ChessApplication.getNickName(this));
		// The PGN text is posted for upload; the returned id is appended to URL_CHESS_BASE +
		// "/df/" to form the link in the shared text.
		String qipuId = ChessApplication.postContentQipu(
				pgnFile.toPgnString(lstComment, lstChessStep), pgnFile,
				ChessApplication.URL_USER_UPLOAD_QIPU);

		// With a puzzle title the first format argument is "window title-level title"; without one
		// it is the window title alone.
		if (mTitle != null && mTitle.length() > 0) {
			return String.format(getString(R.string.share_finish_fen_content),
					getTitle() + "-" + ChessApplication.getLevel(mLevel, this)
							+ " " + mTitle,
					ChessApplication.URL_CHESS_BASE + "/df/" + qipuId,
					lstChessStep.toString());
		} else {
			return String.format(getString(R.string.share_finish_fen_content),
					getTitle(),
					ChessApplication.URL_CHESS_BASE + "/df/" + qipuId,
					lstChessStep.toString());
		}
	}

	/**
	 * 取得分享时的消息内容
	 */
	@Override
	protected String getShareContent() {
		// 设定要发送的PGN内容
		PgnFile pgnFile = new PgnFile();
		if (mFenContent != null && mFenContent.length() > 0
				&& !mFenContent.equals(Position.STARTUP_FEN[0])) {
			pgnFile.setFenContent(mFenContent);
		}
		pgnFile.setDate(new SimpleDateFormat("yyyy年MM月dd")
				.format(new Date()));
		pgnFile.setResult(1);
		pgnFile.setEvent(getTitle() + "-"
				+ ChessApplication.getLevel(mLevel, this) + " " + mTitle);
		pgnFile.setBlack(getTitle() + "-"
				+ ChessApplication.getThinkLevel(Data.rsData[18]));
		pgnFile.setRed(ChessApplication.getNickName(this));
		return pgnFile.toPgnString(lstComment, lstChessStep);
	}

	/**
	 * 结束局面 转向主菜单界面.
	 */
	@Override
	protected void onBoardFinish() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mLayout and mHandler are assigned before super.onCreate, so the base class runs with
		// this layout and the FenBoardHandler already in place.
		mLayout = (FrameLayout) LayoutInflater.from(this).inflate(
				R.layout.game_board_layout_funny, null);
		setContentView(mLayout);
		// 设定Handler
		mHandler = new FenBoardHandler();
		super.onCreate(savedInstanceState);
		// 残局表为空时先载入 assets/endgames 的残局
		if (DatabaseUtils.queryNumEntries(ChessApplication.getDb(this), DbHelper.TABLE_FEN_NAME) == 0) {
			try {
				// get() makes this thread wait for the loader, so the table is filled before
				// getUndoFen picks a position below.
				new AsyncFenListLoader(this).execute().get();
			} catch (Exception e) {
			}
		}

		// 获取scheme
		Uri uri = getIntent().getData();

		if (uri != null) {
			// Schemes are compared in lower case: http and https are fetched in a thread, which
			// then replays the fetched position, file is read from its path, and fen takes its id
			// query value.
			if (uri.getScheme().toLowerCase().equals("http")
					|| uri.getScheme().toLowerCase().equals("https")) {
				// 远程处理: 下载前先摆开局, 不让电脑先走
				mBoardView.mFenContent = Position.STARTUP_FEN[0];
				// The download runs off the UI thread; its result is posted back through mHandler,
				// so the board is changed and replayed on the handler's thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String fen = ChessApplication.getHttpResponse(FenChessboardActivity.this,
								uri.toString());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mBoardView.mFenContent = mFenContent = fen;
								rePlay();
							}
						});
					}
				}).start();
			} else if (uri.getScheme().toLowerCase().equals("file")) {
				// PGN文件处理
				mBoardView.mFenContent = mFenContent = ChessApplication.readFileContent(uri
						.getPath());
			} else if (uri.getScheme().toLowerCase().equals("fen")) {
				// FEN本地处理
				String id = uri.getQueryParameter("id");
				mBoardView.mFenContent = mFenContent = id;
			}
		} else {
			// Without a URI, the row returned for m_id becomes the current puzzle; the level keeps
			// only its first character.
			FunnyFen fen = ChessApplication.getUndoFen(m_id);
			m_id = fen.get_id();
			mBoardView.mFenContent = mFenContent = fen.getFenContent();
			mTitle = fen.getTitle();
			mOther = fen.getOther();
			mLevel = fen.getLevel().charAt(0);
			mFlag = fen.getFlag();
			// Opening a puzzle whose flag is below STATUS_READ marks its row as read.
			if (mFlag < FunnyFen.STATUS_READ) {
				ChessApplication.updateFen(m_id, FunnyFen.STATUS_READ);
			}
		}

		// 开始游戏
		rePlay();

		// Saves a board image labelled with the same title text that rePlay shows.
		jpegFile = mBoardView.saveImage(getTitle() + "-"
				+ ChessApplication.getLevel(mLevel, this) + " " + mTitle);

		// 显示提示的文子
		Button btnTip = (Button) mLayout.findViewById(R.id.btn_tip);
		btnTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 播放音效
				ChessApplication.playSound(0);
				// 轮到玩家动棋时，用来显示提示的文子
				if (mBoardView.phase == ChessboardView.PHASE_WAITING || mBoardView.phase == 5) {
					// Tips are free when showAD is off; otherwise each tip needs totalAmount >
					// spendAmount and adds 10 to spendAmount. Example: total 30, spent 20 gives a
					// tip and spent becomes 30, so the next click shows dialog 1 because 30 > 30
					// is false.
					if (!ChessApplication.showAD) {
						mBoardView.getTip();
					} else if (ChessApplication.totalAmount > ChessApplication.spendAmount) {
						mBoardView.getTip();
						ChessApplication.spendAmount += 10;
						mHandler.sendEmptyMessage(4);
					} else {
						// removeDialog first makes showDialog build the dialog again through
						// onCreateDialog instead of reusing a cached one.
						removeDialog(1);
						showDialog(1);
					}
				}
			}
		});

		// 重玩按钮
		Button btnReset = (Button) mLayout.findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 播放音效
				ChessApplication.playSound(0);
				// While the engine is thinking, reset only sends what=1 with a notice text; in the
				// waiting phase it restarts the puzzle, and other phases do nothing.
				if (mBoardView.phase == ChessboardView.PHASE_THINKING) {
					mHandler.sendMessage(Message.obtain(mHandler, 1,
							getString(R.string.text_computerthink)));
				} else if (mBoardView.phase == ChessboardView.PHASE_WAITING) {
					rePlay();
				}
			}
		});

		// 悔棋按钮
		Button btnUndo = (Button) mLayout.findViewById(R.id.btn_retract);
		btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 播放音效
				ChessApplication.playSound(0);
				// Undo follows the tip cost rule, but the 10 is charged only when retract()
				// reports that a move was taken back.
				if (!ChessApplication.showAD) {
					mBoardView.retract();
				} else if (ChessApplication.totalAmount > ChessApplication.spendAmount) {
					if (mBoardView.retract()) {
						ChessApplication.spendAmount += 10;
						mHandler.sendEmptyMessage(4);
					}
				} else {
					removeDialog(1);
					showDialog(1);
				}
			}
		});

		// 选择残局按钮
		Button btnSelectFunny = (Button) mLayout
				.findViewById(R.id.btn_select_funny);
		btnSelectFunny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 播放音效
				ChessApplication.playSound(0);
				// Rebuilding dialog 7 each time gives a fresh dialog; onPrepareDialog then fills
				// its list from the database.
				removeDialog(7);
				showDialog(7);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 7:
			final Dialog dialogShowFunny = new Dialog(this, R.style.dialog);
			dialogView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.dialog_fen_selector, null);
			lstFenSelector = (ListView) dialogView
					.findViewById(R.id.lst_fen_selector);
			lstFenSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					// Each row view's tag holds the table row id as an Integer; when no puzzle is
					// found the dialog just closes and the current game is kept.
					FunnyFen funny = ChessApplication.getFenById((Integer) view
							.getTag());
					// 玩家所点击的文件赋值给FEN字符串
					if (funny != null) {
						m_id = funny.get_id();
						// Both the board's FEN and the field are set, because rePlay loads from
						// mBoardView.mFenContent.
						mBoardView.mFenContent = mFenContent = funny
								.getFenContent();
						mTitle = funny.getTitle();
						mOther = funny.getOther();
						mLevel = funny.getLevel().charAt(0);
						mFlag = funny.getFlag();
						// 开始新游戏
						rePlay();
					}
					dialogShowFunny.dismiss();
				}
			});
			btnDialogOK = (Button) dialogView.findViewById(R.id.btn_dialog_ok);
			btnDialogCancel = (Button) dialogView
					.findViewById(R.id.btn_dialog_cancel);
			// OK restarts whichever puzzle is current, selected or not.
			btnDialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 播放音效
					ChessApplication.playSound(0);
					dialogShowFunny.dismiss();
					rePlay();
				}
			});
			btnDialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 播放音效
					ChessApplication.playSound(0);
					dialogShowFunny.dismiss();
				}
			});
			dialogShowFunny.setContentView(dialogView);
			dialog = dialogShowFunny;
			break;

		// After setting the info text this case falls through to default, so the base class still
		// builds dialog 19.
		case 19:
			// 设定信息Text
			setInfoText(getTitle() + "-"
					+ ChessApplication.getLevel(mLevel, getApplicationContext())
					+ " " + mTitle);
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 7:
			lstFenSelector = (ListView) dialog
					.findViewById(R.id.lst_fen_selector);
			// Every showing queries all rows of "tablefen"; the previous adapter's cursor is
			// closed first, so one cursor stays open at a time.
			Cursor cursor = ChessApplication.getDb(this).query("tablefen",
					null, null, null, null, null, null);
			if (fenAdapter != null) {
				fenAdapter.getCursor().close();
			}
			fenAdapter = new FenListAdapter(this, cursor, false);
			lstFenSelector.setAdapter(fenAdapter);
			break;

		default:
			break;
		}
	}

	/**
	 * 在关闭胜利提示框后处理
	 */
	@Override
	protected void onSuccessDialogClose() {
		// 刷新界面 开始新游戏
		if (m_id >= 0) {
			// The finished puzzle is marked STATUS_FINISH before getUndoFen is asked for the next
			// one using the same m_id.
			ChessApplication.updateFen(m_id, FunnyFen.STATUS_FINISH);
		}
		FunnyFen fen = ChessApplication.getUndoFen(m_id);
		m_id = fen.get_id();
		mBoardView.mFenContent = mFenContent = fen.getFenContent();
		mTitle = fen.getTitle();
		mOther = fen.getOther();
		mLevel = fen.getLevel().charAt(0);
		mFlag = fen.getFlag();
		rePlay();
	}

	/**
	 * game replay.
	 */
	@Override
	protected void rePlay() {
		// Order matters: shared data is reset and config reloaded before the board is initialised
		// and loaded from mBoardView.mFenContent.
		Data.reInit();
		loadConfigData();
		mBoardView.init();
		mBoardView.load(mBoardView.mFenContent);
		// Keeps the read mark in step with any puzzle started here, including ones chosen from the
		// selector.
		if (mFlag < FunnyFen.STATUS_READ) {
			ChessApplication.updateFen(m_id, FunnyFen.STATUS_READ);
		}
		mBoardView.paint();
		// The move list and its adapter are cleared together and the step panel hidden, so no
		// moves from the previous game remain.
		lstChessStep.clear();
		chessStepAdapter.notifyDataSetChanged();
		layShowStep.setVisibility(View.GONE);
		// 显示残局的级别和题目
		setInfoText(mTitle.length() > 0 ? getTitle() + "-" + ChessApplication.getLevel(mLevel, this) + " " + mTitle
				: getTitle().toString());

		// The image is saved again on each replay so the shared picture matches the newly loaded
		// position.
		jpegFile = mBoardView.saveImage(getTitle() + "-"
				+ ChessApplication.getLevel(mLevel, this) + " " + mTitle);
	}

	/**
	 * 残局的Handler类定义
	 * 
	 */
	public class FenBoardHandler extends BoardHandler {
		@Override
		public void handleMessage(Message msg) {
			// The base handler processes every message first; what 20 and 21 then both play the
			// sound numbered by arg1.
			super.handleMessage(msg);
			switch (msg.what) {
			case 20:
				// 播放BGM
				ChessApplication.playSound(msg.arg1);
				break;

			case 21:
				// 播放音效
				ChessApplication.playSound(msg.arg1);
				break;
			}
		}
	}

}
