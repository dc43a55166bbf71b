/*
 * Draws and drives the single-player board. A Position holds the pieces and a Search picks
 * computer moves. Touches, computer replies and tips run on ChessApplication.pool, so a search
 * never runs on the UI thread, and results go back to the owning activity as Handler messages
 * rather than direct UI calls. Data.rsData serves as the shared save slot: init() reads its
 * settings bytes, load() and retract() restore a position from it, and saveRetractData() snapshots
 * it after each computer reply. The volatile phase field blocks touches while the computer thinks.
 */
package com.valberio.chineseChess.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.utils.PgnFile;
import com.valberio.chineseChess.utils.Position;
import com.valberio.chineseChess.utils.Search;
import com.valberio.chineseChess.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 单机棋盘画面类: 人机对弈, 残局和打谱共用
 */
public class ChessboardView extends View {

	// 游戏状态
	public static final int PHASE_LOADING = 0;
	public static final int PHASE_WAITING = 1;
	public static final int PHASE_THINKING = 2;
	public static final int PHASE_REPLAY = 6;

	// 图标索引表
	private static final int IMAGE_NAME[] = { -1, -1, -1, -1, -1, -1, -1, -1, R.drawable.rk, R.drawable.ra,
			R.drawable.rb, R.drawable.rn, R.drawable.rr, R.drawable.rc, R.drawable.rp, -1, R.drawable.bk,
			R.drawable.ba, R.drawable.bb, R.drawable.bn, R.drawable.br, R.drawable.bc, R.drawable.bp, -1 };

	// 画面状态
	public volatile int phase = PHASE_LOADING;
	// 残局或棋谱的开局局面, 为空时用存档或让子局面
	public String mFenContent;

	/**
	 * Receives what codes 1, 2, 3, 18 and 19; setHandler lets the owner swap it.
	 */
	private Handler mHandler;
	Position pos = new Position();
	/**
	 * Bound to pos, so each search works on whatever position is on the board.
	 */
	private Search search = new Search(pos, 12);
	/**
	 * The last move as a move code, where 0 means none. When it is non-zero it is highlighted
	 * instead of sqSelected.
	 */
	private int mvLast;
	private int sqSelected;
	/**
	 * The cell size and board margins in pixels, set by init() from the board bitmap.
	 */
	private int squareSize;
	private int left;
	private int top;
	private Paint mPaint = new Paint();
	private Bitmap mBoardBitmap;
	private Bitmap imgSelected;
	private Bitmap imgSelected2;
	private Bitmap imgPieces[] = new Bitmap[24];
	// 悔棋用的存档, 及各存档时的着法数
	private ArrayList<byte[]> retractDataList = new ArrayList<byte[]>();
	/**
	 * Runs parallel to retractDataList and holds the step count that belongs to each snapshot.
	 */
	private ArrayList<Integer> retractStepList = new ArrayList<Integer>();
	// 着法数
	private int steps;
	/**
	 * The step count at the last snapshot; the next snapshot records it, and retract restores it.
	 */
	private int savedSteps;

	public ChessboardView(Context context, Handler handler) {
		super(context);
		this.mHandler = handler;
		mBoardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board);
		imgSelected = BitmapFactory.decodeResource(getResources(), R.drawable.selected);
		imgSelected2 = BitmapFactory.decodeResource(getResources(), R.drawable.selected2);
		for (int i = 0; i < 24; i++) {
			if (IMAGE_NAME[i] != -1) {
				imgPieces[i] = BitmapFactory.decodeResource(getResources(), IMAGE_NAME[i]);
			}
		}
		mPaint.setAntiAlias(true);
		init();
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view always takes the board bitmap's size, whatever size the layout offers.
		setMeasuredDimension(mBoardBitmap.getWidth(), mBoardBitmap.getHeight());
	}

	/**
	 * 读取设置: 执黑时翻转棋盘, 让子和级别
	 */
	public void init() {
		phase = PHASE_LOADING;
		Data.flipped = (Data.rsData[16] != 0);
		// Stored values out of range are clamped, e.g. handicap 7 becomes 3.
		Data.handicap = Util.MIN_MAX(0, Data.rsData[17], 3);
		Data.level = Util.MIN_MAX(0, Data.rsData[18], 2);
		// E.g. a 370x420 bitmap gives min(41, 42) = 41, left = (370 - 369) / 2 = 0 and top = (420
		// - 410) / 2 = 5.
		squareSize = Math.min(mBoardBitmap.getWidth() / 9, mBoardBitmap.getHeight() / 10);
		left = (mBoardBitmap.getWidth() - squareSize * 9) / 2;
		top = (mBoardBitmap.getHeight() - squareSize * 10) / 2;
	}

	/**
	 * 初始化局面: fen 为空时读存档, 没有存档时用让子局面. 轮到电脑时电脑先走.
	 */
	public void load(String fen) {
		// A new game drops the highlights, the step counts and all retract history.
		mvLast = 0;
		sqSelected = 0;
		steps = savedSteps = 0;
		retractDataList.clear();
		retractStepList.clear();
		if (fen != null && fen.length() > 0) {
			pos.fromFen(fen);
			// Clearing byte 0 keeps a saved vs-computer position from being restored later over
			// this fen.
			Data.rsData[0] = 0;
			// 残局: 玩家执走棋的一方
			Data.flipped = pos.sdPlayer != 0;
		} else {
			loadData();
		}
		// Touches are accepted from this point on. computerFirst then moves for the computer if it
		// is the computer's turn.
		phase = PHASE_WAITING;
		paint();
		computerFirst();
	}

	// 轮到电脑时电脑先走
	private void computerFirst() {
		if (pos.sdPlayer != mySide()) {
			// The search runs on the pool thread, not the UI thread.
			ChessApplication.pool.execute(new Runnable() {
				public void run() {
					responseMove();
				}
			});
		}
	}

	// 从 rsData 恢复局面
	private void loadData() {
		if (Data.rsData[0] == 0) {
			// A zero in byte 0 means no saved position, so the fen is used, or else the handicap
			// opening at STARTUP_FEN index 0..3.
			pos.fromFen(mFenContent != null && mFenContent.length() > 0 ? mFenContent
					: Position.STARTUP_FEN[Data.handicap]);
		} else {
			// Restores the position from the save slot, using the current flip.
			pos.fromData(Data.rsData, Data.flipped);
		}
	}

	private int mySide() {
		return Data.flipped ? 1 : 0;
	}

	/**
	 * 走一步棋, 着法以中文记谱送给画面
	 */
	private boolean addMove(int mv, boolean computer) {
		// The notation must be built before makeMove, while the moving piece still stands on its
		// source square.
		String step = PgnFile.moveToChinese(pos, mv);
		if (!pos.makeMove(mv)) {
			// When makeMove refuses, only sound 1 plays; the step count and the highlight stay
			// unchanged.
			mHandler.sendMessage(Message.obtain(mHandler, 2, 1, 0));
			return false;
		}
		// A check outranks a capture, which outranks a plain move, giving 6, 4 or 2; the
		// computer's variants add 1.
		int sound = pos.inCheck() ? 6 : (pos.captured() ? 4 : 2);
		mHandler.sendMessage(Message.obtain(mHandler, 2, computer ? sound + 1 : sound, 0));
		if (pos.captured()) {
			pos.setIrrev();
		}
		steps++;
		mHandler.sendMessage(Message.obtain(mHandler, 18, step));
		sqSelected = 0;
		mvLast = mv;
		return true;
	}

	// 用户点击棋盘
	private void clickSquare(int x, int y) {
		// Board coordinates are offset by 3, matching drawSquare, which subtracts 3.
		int sq = Position.COORD_XY(x + 3, y + 3);
		if (Data.flipped) {
			sq = Position.SQUARE_FLIP(sq);
		}
		// Taps are ignored while it is the computer's turn.
		if (pos.sdPlayer != mySide()) {
			return;
		}
		// Tapping one of your own pieces selects it and clears the last-move highlight so the
		// selection shows.
		if ((pos.squares[sq] & Position.SIDE_TAG(pos.sdPlayer)) != 0) {
			mHandler.sendMessage(Message.obtain(mHandler, 2, 0, 0));
			mvLast = 0;
			sqSelected = sq;
			paint();
		} else if (sqSelected > 0) {
			int mv = Position.MOVE(sqSelected, sq);
			// An illegal target is ignored, and the selection stays.
			if (!pos.legalMove(mv)) {
				return;
			}
			if (addMove(mv, false)) {
				paint();
				// The computer's reply runs synchronously on this same pool thread, and phase
				// blocks new taps until it returns.
				if (!responseMove()) {
					// 对局结束
					Data.rsData[0] = 0;
				}
			} else {
				paint();
			}
		}
	}

	/**
	 * 胜负判定. vl < 0 表示玩家刚走完, 否则电脑刚走完, vl 为电脑走子的音效.
	 */
	private boolean getResult(int vl) {
		paint();
		// When vl < 0, the player has just moved, so mate means a player win (8); otherwise the
		// computer just moved and the player lost (10).
		if (pos.isMate()) {
			mHandler.sendMessage(Message.obtain(mHandler, 3, (vl < 0) ? 8 : 10, 0,
					getResources().getString((vl < 0) ? R.string.text_congraduation : R.string.text_retry)));
			saveRetractData();
			return true;
		}
		int nRepStatus = pos.repStatus(3);
		if (nRepStatus > 0) {
			// The value is taken from the player's side: above 9800 gives loss sound 10, below
			// -9800 gives win sound 8, and anything between gives draw sound 9.
			int result = (vl < 0) ? pos.repValue(nRepStatus) : -pos.repValue(nRepStatus);
			mHandler.sendMessage(Message.obtain(mHandler, 3, (result > 9800) ? 10 : ((result < -9800) ? 8 : 9), 0,
					getResources().getString((result > 9800) ? R.string.text_longchess
							: ((result < -9800) ? R.string.text_computerlongchess : R.string.text_equal))));
			saveRetractData();
			return true;
		}
		if (pos.moveNum > 100) {
			mHandler.sendMessage(Message.obtain(mHandler, 3, 9, 0, getResources().getString(R.string.text_longequal)));
			saveRetractData();
			return true;
		}
		// Reached only after a computer move that did not end the game: the player is prompted and
		// a retract snapshot is taken. Each game-ending branch above takes its own snapshot.
		if (vl >= 0) {
			mHandler.sendMessage(Message.obtain(mHandler, 1, getResources().getString(R.string.info_please)));
			saveRetractData();
		}
		return false;
	}

	/**
	 * 电脑应着. 对局继续时返回 true.
	 */
	boolean responseMove() {
		// First checks whether the player's move ended the game, before any search.
		if (getResult(-1)) {
			phase = PHASE_WAITING;
			return false;
		}
		phase = PHASE_THINKING;
		mHandler.sendMessage(Message.obtain(mHandler, 1, getResources().getString(R.string.info_thinking)));
		// The search budget grows fourfold per level: 1000, 4000 and 16000 for levels 0, 1 and 2.
		int mv = search.searchMain(1000 << (Data.level << 1));
		addMove(mv, true);
		// The computer's sound codes 7, 5 and 3 are passed as vl, so getResult treats the move
		// just played as the computer's.
		boolean b = !getResult(pos.inCheck() ? 7 : (pos.captured() ? 5 : 3));
		phase = PHASE_WAITING;
		paint();
		return b;
	}

	/**
	 * 悔棋: 退回玩家的上一步和电脑的应着
	 */
	public boolean retract() {
		// No retract while a search is running, or before any snapshot exists.
		if (phase == PHASE_THINKING || retractDataList.size() == 0) {
			return false;
		}
		int last = retractDataList.size() - 1;
		// A snapshot holds the save slot as it was before the latest reply was stored, so
		// restoring it undoes both the player's move and the computer's reply. For example, in a
		// fresh game the first snapshot has byte 0 at 0 and step count 0, so loadData rebuilds the
		// opening.
		System.arraycopy(retractDataList.remove(last), 0, Data.rsData, 0, 512);
		steps = savedSteps = retractStepList.remove(last);
		mvLast = 0;
		sqSelected = 0;
		loadData();
		// Message 19 trims the move list to the restored step count.
		mHandler.sendMessage(Message.obtain(mHandler, 19, steps, 0));
		paint();
		// If the restored position has the computer to move, the computer moves again.
		computerFirst();
		return true;
	}

	/**
	 * 提示: 用电脑为玩家找一着, 标在棋盘上
	 */
	public void getTip() {
		ChessApplication.pool.execute(new Runnable() {
			public void run() {
				// Setting phase to THINKING blocks touches and retract during the search; the old
				// phase is restored afterwards.
				int oldPhase = phase;
				phase = PHASE_THINKING;
				// Uses a fixed budget of 1000, the level-0 amount, whatever the level.
				int mv = search.searchMain(1000);
				phase = oldPhase;
				if (mv > 0) {
					sqSelected = 0;
					// The hint is shown only through the last-move highlight; the position itself
					// is not changed.
					mvLast = mv;
					mHandler.sendMessage(Message.obtain(mHandler, 1,
							getResources().getString(R.string.tip) + ": " + PgnFile.moveToChinese(pos, mv)));
					paint();
				}
			}
		});
	}

	// 存下当前局面供悔棋
	void saveRetractData() {
		byte[] retractData = new byte[512];
		// The copy is taken before byte 0 and bytes 256..511 are overwritten, so it holds the
		// previously saved position.
		System.arraycopy(Data.rsData, 0, retractData, 0, 512);
		retractDataList.add(retractData);
		// Records the step count of that previous save, then moves savedSteps up to the current
		// count.
		retractStepList.add(savedSteps);
		savedSteps = steps;
		Data.rsData[0] = 1;
		System.arraycopy(pos.squares, 0, Data.rsData, 256, 256);
	}

	/**
	 * 打谱: 显示棋谱第 step 步后的局面
	 */
	public void stepTo(PgnFile pgn, int step) {
		// Rebuilds from the start on every call, using the non-handicap opening when no fen is
		// set. Step 0 shows the start position with no highlight.
		pos.fromFen(mFenContent != null && mFenContent.length() > 0 ? mFenContent : Position.STARTUP_FEN[0]);
		mvLast = 0;
		for (int i = 0; i < step; i++) {
			mvLast = pgn.getMove(i);
			pos.makeMove(mvLast);
		}
		paint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press while waiting is handled. true is returned so the view keeps receiving the
		// gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN && phase == PHASE_WAITING) {
			// Clamped to the 9x10 grid, so a tap in the margin hits the nearest edge square.
			final int x = Util.MIN_MAX(0, ((int) event.getX() - left) / squareSize, 8);
			final int y = Util.MIN_MAX(0, ((int) event.getY() - top) / squareSize, 9);
			// Handled on the pool, so the computer reply inside clickSquare does not run on the UI
			// thread.
			ChessApplication.pool.execute(new Runnable() {
				public void run() {
					clickSquare(x, y);
				}
			});
		}
		return true;
	}

	public void paint() {
		// postInvalidate can be called from the pool thread; the redraw itself happens on the UI
		// thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mBoardBitmap, 0, 0, mPaint);
		for (int sq = 0; sq < 256; sq++) {
			byte pc = pos.squares[sq];
			// Only squares on the board that hold a piece code above 0 are drawn.
			if (Position.IN_BOARD(sq) && pc > 0) {
				drawSquare(canvas, imgPieces[pc], sq);
			}
		}
		// A last move highlights both of its ends and hides the selection marker.
		if (mvLast > 0) {
			drawSquare(canvas, imgSelected, Position.SRC(mvLast));
			drawSquare(canvas, imgSelected2, Position.DST(mvLast));
		} else if (sqSelected > 0) {
			drawSquare(canvas, imgSelected, sqSelected);
		}
	}

	private void drawSquare(Canvas canvas, Bitmap bitmap, int sq) {
		// On a flipped board, the square is mirrored before it is turned into pixels.
		if (Data.flipped) {
			sq = Position.SQUARE_FLIP(sq);
		}
		canvas.drawBitmap(bitmap, left + (Position.FILE_X(sq) - 3) * squareSize,
				top + (Position.RANK_Y(sq) - 3) * squareSize, mPaint);
	}

	/**
	 * 把棋盘存成图片文件, 返回路径; 失败时为 null
	 */
	public String saveImage(String name) {
		Bitmap bitmap = Bitmap.createBitmap(mBoardBitmap.getWidth(), mBoardBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// Reuses onDraw to render the current board into an off-screen bitmap.
		onDraw(new Canvas(bitmap));
		try {
			// Characters not allowed in file names, and spaces, become '_', e.g. "a/b c" is saved
			// as "a_b_c.jpg".
			File file = new File(Environment.getExternalStorageDirectory(), name.replaceAll("[\\\\/:*?\"<>| ]", "_") + ".jpg");
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
