/*
 * Runs a networked two-player Chinese chess board on a SurfaceView. It draws the position, the
 * markers and the cursor, turns taps into moves, and keeps both players in step through room
 * variables on the shared network client. A local tap goes through clickSquare and addMove, is
 * appended to the "stepList" room variable and is sent with updateRoomVars. When the room holds
 * only one user, responseMove lets the local search engine answer instead. Server updates reach
 * dispatch, which replays the opponent's move, sets phase and posts status text to the activity's
 * Handler. The volatile phase field is read by the UI thread, the touch worker, the network
 * callback and a one-second clock thread, while snapshots of Data.rsData stack up in
 * retractDataList for undo.
 */
package com.valberio.chineseChess.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.data.Data;
import com.valberio.chineseChess.utils.Debug;
import com.valberio.chineseChess.utils.Position;
import com.valberio.chineseChess.utils.Search;
import com.valberio.chineseChess.utils.Util;
import com.torsaria.client.TorsariaClient;
import com.torsaria.client.core.BaseEvent;
import com.torsaria.client.core.IEventListener;
import com.torsaria.client.entities.Room;
import com.torsaria.client.entities.User;
import com.torsaria.client.entities.variables.RoomVariable;
import com.torsaria.client.entities.variables.WPRoomVariable;
import com.torsaria.client.requests.CreateRoomRequest;
import com.torsaria.client.requests.JoinRoomRequest;
import com.torsaria.client.requests.PrivateMessageRequest;
import com.torsaria.client.requests.RoomSettings;
import com.torsaria.client.requests.SetRoomVariablesRequest;
import com.torsaria.core.v2.entities.data.IWPArray;
import com.torsaria.core.v2.entities.data.IWPObject;
import com.torsaria.core.v2.entities.data.WPArray;
import com.torsaria.core.v2.entities.data.WPObject;
import com.torsaria.core.v2.exceptions.WPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 联网对战的棋盘画面类
 * 
 */
public class VSChessboadView extends SurfaceView implements
		SurfaceHolder.Callback, IEventListener {

	// 游戏状态
	protected static final int PHASE_LOADING = 0;
	/**
	 * Phase values are compared by order: dispatch treats phase > PHASE_WAITING as a game under
	 * way, so THINKING and MY_TURN must stay above WAITING.
	 */
	protected static final int PHASE_WAITING = 1;
	protected static final int PHASE_THINKING = 2;
	protected static final int PHASE_MY_TURN = 3;

	// 图标索引表
	private static final int IMAGE_NAME[] = { -1, -1, -1, -1, -1, -1, -1, -1,
			R.drawable.rk, R.drawable.ra, R.drawable.rb, R.drawable.rn,
			R.drawable.rr, R.drawable.rc, R.drawable.rp, -1, R.drawable.bk,
			R.drawable.ba, R.drawable.bb, R.drawable.bn, R.drawable.br,
			R.drawable.bc, R.drawable.bp, -1 };

	// 消息类
	public enum StateMsg {
		/**
		 * Constant names travel as the "type" room variable through toString and are matched with
		 * equals in dispatch, so renaming a constant changes what peers receive.
		 */
		EnterRoom, ReadyList, Step, Retract, Draw, AcceptDraw, DenyDraw, Giveup, EarlyExit, Finish
	}

	// 上一步
	private int mvLast;
	// 当前选中的格子
	private int sqSelected;
	// 上下文管理
	private Context mContext;
	// 画面适配用的方块宽度
	private int squareSize;
	// 画布
	private Canvas mCanvas;
	// 画布画笔
	private Paint mPaint;
	// 状态消息
	private String message;
	// 棋盘背景图
	private Bitmap mBoardBitmap;
	// 画面宽度
	private int width;
	// 画面高度
	private int height;
	// 选中
	private Bitmap imgSelected;
	/**
	 * paint uses this variant when the marked square holds a piece code with bit 8 set (table
	 * indices 8–14); black codes 16–22 and empty squares get imgSelected.
	 */
	private Bitmap imgSelected2;

	/**
	 * The cursor bitmaps are the same objects as the selection bitmaps; paint swaps the two
	 * variants when the cursor lies on a marked square so it still stands out.
	 */
	private Bitmap imgCursor;
	private Bitmap imgCursor2;

	// 画面持有者
	private SurfaceHolder mHolder;
	// 棋子
	private Bitmap imgPieces[];
	// 光标X
	private int mCursorX;
	// 光标Y
	private int mCursorY;
	// 左边距
	private int left;
	// 上边距
	private int top;
	// handler
	private Handler mHandler;
	// 画面状态
	protected volatile int phase;
	// 局面
	private Position pos;
	// 搜索
	private Search search;
	// 悔棋
	byte[] retractData;
	// 后退数据集合
	ArrayList<byte[]> retractDataList;

	// 己方ID
	volatile int myId;
	// 对方ID
	volatile int oppId;

	// 房间变量
	volatile IWPObject room_obj;
	// 己方用时
	volatile int myTotalRecord;
	// 对方用时
	volatile int oppTotalRecord;
	// 空闲计时
	volatile int idleRecord;

	/**
	 * 构造器
	 * 
	 * @param masterChessActivity
	 *            上下文
	 * @param handler
	 *            消息处理
	 */
	public VSChessboadView(ChessActivity masterChessActivity, Handler handler) {

		super(masterChessActivity);

		// 初始化一些变量
		this.phase = PHASE_LOADING;
		// 局面
		this.pos = new Position();
		// 搜索
		this.search = new Search(pos, 12);

		// 初始化图标
		this.imgPieces = new Bitmap[24];

		// 后退用初始化
		this.retractData = new byte[512];
		// Every snapshot in this list is a full 512-byte copy of Data.rsData, matching the fixed
		// 512-byte copies made in load, retract and saveRetractData.
		this.retractDataList = new ArrayList<byte[]>();

		// 初始化房间
		this.room_obj = new WPObject();

		// 获取当前的上下文
		this.mContext = masterChessActivity;

		// 悔棋的参数列表
		retractDataList.clear();
		// 初始化网络客户端
		if (ChessApplication.networkStatus) {
			// Makes this view the listener on the shared client before the EnterRoom broadcast
			// below is sent.
			initTorsariaClient();
		}
		// 通知进入房间
		updateRoomVars(StateMsg.EnterRoom.toString(), null);
		// 获取handler
		this.mHandler = handler;
		// 读取背景图
		this.mBoardBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.board);
		// 设置宽度
		this.width = mBoardBitmap.getWidth();
		// 设置高度
		this.height = mBoardBitmap.getHeight();
		// A decoding failure is only logged, so any bitmaps after the failing one in the loop stay
		// unset.
		try {
			// 读取选中框
			imgSelected = BitmapFactory.decodeResource(getResources(),
					R.drawable.selected);
			imgSelected2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.selected2);
			imgCursor = imgSelected;
			imgCursor2 = imgSelected2;
			// 加载棋子
			for (int i = 0; i < 24; i++) {
				// A -1 entry marks a code with no piece image (0–7, 15, 23); isValidRetractData
				// rejects such codes in peer data.
				if (IMAGE_NAME[i] == -1) {
					imgPieces[i] = null;
				} else {
					imgPieces[i] = BitmapFactory.decodeResource(getResources(),
							IMAGE_NAME[i]);
				}
			}
		} catch (Exception e) {
			Debug.e(e.getMessage());
		}
		// 设置宽高参数
		setLayoutParams(new ViewGroup.LayoutParams(width, height));
		// 获取SurfaceHolder
		mHolder = getHolder();
		// 注册回调
		mHolder.addCallback(this);
		// 新建画笔
		mPaint = new Paint();
		// 启用抗锯齿效果
		mPaint.setAntiAlias(true);
		// 初始化画面
		init();

		// 启动计时线程
		new Thread() {
			// Runs once a second until the screen is destroyed. An interrupt only skips that tick.
			// PHASE_MY_TURN marks the local player's turn and charges the tick to my clock.
			// PHASE_THINKING charges it to the opponent, and any other phase counts as idle.
			public void run() {
				while (true) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						continue;
					}
					// Checked only after each sleep, so the thread can run for up to one second
					// after the activity is destroyed.
					if (masterChessActivity.isDestroyed()) {
						return;
					}
					if (phase == PHASE_MY_TURN) {
						myTotalRecord = myTotalRecord + 1000;
					} else if (phase == PHASE_THINKING) {
						oppTotalRecord = oppTotalRecord + 1000;
					} else {
						idleRecord = idleRecord + 1000;
					}
					// 600000 ms is ten minutes on my own clock; past it both clocks reset and a
					// Giveup keyed by my id is posted, which the opponent's dispatch reports as my
					// resignation.
					if (myTotalRecord > 600000) {
						oppTotalRecord = 0;
						myTotalRecord = 0;
						// 超时投降
						IWPObject wpObject = new WPObject();
						wpObject.putBool(String.valueOf(myId), true);
						room_obj.putWPObject("giveupRequest", wpObject);
						updateRoomVars(StateMsg.Giveup.toString(), room_obj);
					} else {
						// Sends message 13 with my elapsed ms as arg1 and the opponent's as arg2;
						// after 65 ticks during my turn arg1 is 65000.
						mHandler.sendMessage(Message.obtain(mHandler, 13,
								myTotalRecord, oppTotalRecord));
					}
				}
			}
		}.start();

		// 启动保持连接线程
		new Thread() {
			public void run() {
				try {
					// The connection is checked before each sleep, so one more keep-alive can be
					// sent after a disconnect during the ten-second wait; the message is addressed
					// to myId, which init set before this thread started.
					while (ChessApplication.torsariaClient.isConnected()) {
						sleep(10000);
						IWPObject wpObject = new WPObject();
						wpObject.putUtfString("cmd", "keepLive");
						ChessApplication.torsariaClient.send(new PrivateMessageRequest(
								"keepLive", myId, wpObject));
					}
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}

	/**
	 * 走一步棋，合法且不送将时才生效
	 * 
	 * @param mv
	 *            着法
	 * @return true为已走棋，false为未走棋
	 */
	private boolean addMove(int mv) {
		// legalMove screens the move first; makeMove can still refuse it when it would leave the
		// mover in check, which plays sound 1 and leaves the selection as it is.
		boolean legalMove;
		if (!pos.legalMove(mv)) {
			return false;
		}
		if (pos.makeMove(mv)) {
			// 提示类型：6将军，4吃子，2普通走子
			int i = 2;
			if (pos.inCheck()) {
				i = 6;
			} else if (pos.captured()) {
				i = 4;
			}
			mHandler.sendMessage(Message.obtain(mHandler, 2, i, 0));
			if (pos.captured()) {
				pos.setIrrev();
			}
			legalMove = true;
			// 清除已选中的坐标
			sqSelected = 0;
			mvLast = mv;
		} else {
			mHandler.sendMessage(Message.obtain(mHandler, 2, 1, 0));
			legalMove = false;
		}
		return legalMove;
	}

	// 用户点击下棋子或不下棋子
	private void clickSquare() {
		// Cursor cells 0–8 and 0–9 are offset by 3 because the board sits inside a border of the
		// 256-square array; tapping the top-left cell gives COORD_XY(3, 3).
		int sq = Position.COORD_XY(mCursorX + 3, mCursorY + 3);

		// When playing black the screen is upside down, so the screen cell is flipped back to the
		// real board square.
		if (Data.flipped) {
			sq = Position.SQUARE_FLIP(sq);
		}
		// 点中己方棋子
		if ((pos.squares[sq] & Position.SIDE_TAG(pos.sdPlayer)) != 0) {

			int nSound = 0;
			// 选子提示
			mHandler.sendMessage(Message.obtain(mHandler, 2, nSound, 0));
			// Clearing mvLast makes paint draw the new selection box instead of the previous move.
			mvLast = 0;
			// 选择要走的子
			sqSelected = sq;
		} else {
			// With nothing selected sqSelected is 0, so the check below ignores the tap on an
			// empty or enemy square.
			int mv = Position.MOVE(sqSelected, sq);
			if (sqSelected > 0) {
				if (addMove(mv)) {
					// 双人对打
					if (ChessApplication.torsariaClient.getLastJoinedRoom() != null
							&& ChessApplication.torsariaClient
									.getLastJoinedRoom().getUserList().size() != 1) {
						// 着法广播
						phase = PHASE_THINKING;
						// 着法顺序到对方
						mHandler.sendMessage(Message.obtain(mHandler,
								1, message));

						IWPArray stepList;
						// room_obj is replaced by the server copy on every update, so this list
						// holds the moves of both sides in order and the new move is appended at
						// the end.
						if (room_obj.containsKey("stepList")) {
							stepList = room_obj.getWPArray("stepList");
						} else {
							stepList = new WPArray();
						}
						IWPObject wpObject = new WPObject();
						// Each entry is an object holding the move under the mover's id plus that
						// player's elapsed ms under "time"; dispatch reads the last entry to
						// replay the opponent's move.
						wpObject.putInt(String.valueOf(myId), mv);
						wpObject.putLong("time", myTotalRecord);
						stepList.addWPObject(wpObject);
						room_obj.putWPArray("stepList", stepList);
						updateRoomVars(StateMsg.Step.toString(), room_obj);
						// The no-argument form passes -1, so a mate found here is reported as a
						// win for the local player.
						getResult();
					} else {
						// Solo room: the engine replies at once; false means the game ended, so
						// the saved-game flag is cleared and the player gets the turn back.
						if (!responseMove()) {
							// 对局结束
							Data.rsData[0] = 0;
							phase = PHASE_MY_TURN;
							mHandler.sendMessage(Message.obtain(mHandler,
									1, message));
						}

					}
				}
			}

		}
	}

	/**
	 * 特定点的标注
	 * 
	 * @param canvas
	 *            画布
	 * @param bitmap
	 *            图块
	 * @param paint
	 *            画笔
	 * @param sq
	 *            特定点
	 */
	private void drawSquare(Canvas canvas, Bitmap bitmap, Paint paint, int sq) {
		// 棋盘翻转
		if (Data.flipped) {
			// Pixel position is the file or rank minus the border of 3 times squareSize; with
			// squareSize 60 and FILE_X 5 the tile lands at left + 120.
			sq = Position.SQUARE_FLIP(sq);
		}
		// 绘制图块
		canvas.drawBitmap(bitmap, left + (Position.FILE_X(sq) - 3)
				* squareSize, top + (Position.RANK_Y(sq) - 3) * squareSize,
				paint);
	}

	// 流程结果
	private boolean getResult() {
		// -1 marks a position reached by the local player's own move.
		return getResult(-1);
	}

	/**
	 * vl < 0 credits a mate or repetition to the local player; vl >= 0 is a reply's sound value,
	 * flips the credit, and also makes the method save a snapshot.
	 */
	private boolean getResult(int vl) {
		boolean gameOver;
		// Painting first makes the final position visible before any end-of-game message is
		// handled.
		paint();

		// 将死
		if (pos.isMate()) {
			// 结果一 -> 您获胜了
			// 结果二 -> 电脑把您杀死了，继续努力吧
			mHandler.sendMessage(Message.obtain(mHandler, 3, (vl < 0) ? 8 : 10, 0, (vl < 0) ? 
					this.getResources().getString(R.string.text_congraduation) : this.getResources().getString(
							R.string.text_retry)));
			gameOver = true;
			saveRetractData();
		} else {
			// 计算循环次数
			int nRepStatus = pos.repStatus(3);
			// 有循环 长捉 or 长将
			if (nRepStatus > 0) {
				// 判断是否长将 or 长捉
				int result = (vl < 0) ? pos.repValue(nRepStatus) : -pos
						.repValue(nRepStatus);
				// Repetition score: above 9800 sends code 10 with the long-chase text, below -9800
				// code 8, otherwise code 9 and a draw; with vl = -1 and repValue 9900 the result
				// is 9900, giving 10.
				mHandler.sendMessage(Message.obtain(mHandler, 3, (result > 9800) ? 
						10
						: ((result < -9800) ? 8
								: 9), 0,
						(result > 9800) ? 
								this.getResources().getString(R.string.text_longchess)	: ((result < -9800) ? 
										this.getResources().getString(R.string.text_computerlongchess) 
										: this.getResources().getString(R.string.text_equal))));
				
				saveRetractData();
				gameOver = true;
			} else if (pos.moveNum > 100) {
				// 步数过多，判和
				mHandler.sendMessage(Message.obtain(mHandler, 3, 9, 0,
						this.getResources().getString(R.string.text_longequal)));
				// More than 100 moves without another ending is declared a draw (code 9).
				saveRetractData();
				gameOver = true;
			} else {
				// 保存
				if (vl >= 0) {
					// Only the engine's sound values 3, 5 and 7 fall in this range; dispatch
					// passes 100, which saves a snapshot but sends no hint.
					if (vl <= 10 && vl >= 0) {
						// 提示通知
						mHandler.sendMessage(Message.obtain(mHandler,
								2, vl, 0, getContext()
										.getResources().getString(
												R.string.info_please)));
					}
					// Snapshots are taken only after a reply or at game end, so one undo step
					// covers a move and its reply.
					saveRetractData();
				}
				gameOver = false;
			}
		}
		return gameOver;
	}

	private void initTorsariaClient() {
		// The client is created once and shared through ChessApplication; clearing its listeners
		// leaves this view as the only receiver.
		if (ChessApplication.torsariaClient == null) {
			ChessApplication.torsariaClient = new TorsariaClient(true);
		}
		ChessApplication.torsariaClient.removeAllEventListeners();
		ChessApplication.torsariaClient.addEventListener("connectionLost", this);
		ChessApplication.torsariaClient.addEventListener("userEnterRoom", this);
		ChessApplication.torsariaClient.addEventListener("userExitRoom", this);
		ChessApplication.torsariaClient.addEventListener("userVariablesUpdate", this);
		ChessApplication.torsariaClient.addEventListener("roomVariablesUpdate", this);
		ChessApplication.torsariaClient.addEventListener("publicMessage", this);
	}

	/**
	 * 处理悔棋
	 * 
	 * @param buffer
	 *            用户请求数据
	 * @return 是否从存档恢复
	 */
	protected boolean acceptRetract(byte[] buffer) {

		// 局面数据不完整或含有无效棋子时不处理
		if (!isValidRetractData(buffer)) {
			// Malformed peer data leaves the board, rsData and the undo stack untouched.
			return false;
		}
		// 复制对方发来的局面数据
		System.arraycopy(buffer, 0, Data.rsData, 0, 512);
		// 后退一着
		if (retractDataList.size() > 0) {
			// The newest local snapshot is dropped so local undo history lines up with the
			// restored position.
			retractDataList.remove(retractDataList.size() - 1);
		}

		// load decides from byte 0 of the copied data whether to rebuild a saved position or the
		// start position.
		boolean success = load();
		// Side to move is switched after loading the peer's saved position; the start position
		// already has its side to move.
		if (success) {
			pos.changeSide();
		}
		paint();
		return success;
	}

	private boolean isValidRetractData(byte[] buffer) {
		// Bytes 256–511 hold one piece code per square, the same layout saveRetractData writes.
		if (buffer == null || buffer.length < 512) {
			return false;
		}
		for (int i = 0; i < 256; i++) {
			byte pc = buffer[i + 256];
			// A positive code must sit on a playable square and have a piece image; code 15, for
			// example, maps to -1 and rejects the whole buffer.
			if (pc > 0 && (!Position.IN_BOARD(i) || pc >= IMAGE_NAME.length
					|| IMAGE_NAME[pc] == -1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 电脑双方换手流程
	 */
	void computerExchange() {
		// 轮到电脑走棋时再继续
		if (phase == PHASE_THINKING) {
			// 电脑走棋
			responseMove();
		}
	}

	/**
	 * 创建房间
	 * 
	 * @return 房间名
	 */
	public String createGameRoom() {
		// The name is the localized prefix, a literal '1', then the current room count; with 4
		// rooms the suffix is "14".
		String roomName = mContext.getString(R.string.game_room_no) + '1' + ChessApplication.torsariaClient.getRoomList().size();
		if (roomName.length() > 0) {
			RoomSettings rs = new RoomSettings(roomName);
			rs.setGroupId("games");
			rs.setGame(true);
			rs.setMaxUsers(2);
			// The room is a game room in group "games" capped at two users, so at most one
			// opponent can join.
			ChessApplication.torsariaClient.send(new CreateRoomRequest(rs, true,
					ChessApplication.torsariaClient.getLastJoinedRoom()));
		}
		return roomName;
	}

	/**
	 * 监听网络状态
	 */
	@Override
	public void dispatch(BaseEvent event) throws WPException {
		// local event
		Room room = event.getArguments().containsKey("room") ? (Room) event
				.getArguments().get("room") : null;
		// Each argument is read only if the event carries it, otherwise it is null.
		List<String> changedVars = event.getArguments().containsKey(
				"changedVars") ? (List<String>) event.getArguments().get(
				"changedVars") : null;
		User user = event.getArguments().containsKey("user") ? (User) event
				.getArguments().get("user") : null;
		try {
			// Without a changed "roomVars" the local copy is reset to an empty object, so lookups
			// below see no earlier state.
			if (event.getType().equalsIgnoreCase("roomVariablesUpdate")) {
				// room_obj
				if (changedVars.indexOf("roomVars") > -1)
					room_obj = room.getVariable("roomVars").getWPObjectValue();
				else
					room_obj = new WPObject();
				// type
				String type = room.getVariable("type").getStringValue();

				if (type.equals(StateMsg.EnterRoom.toString())) {
					// 初始化画面时识别对手
				} else if (type.equals(StateMsg.ReadyList.toString())) {
					// 开始一局
					IWPArray playerList = room_obj.getWPArray("playerList");
					Long myReadyTime = 0L;
					Long oppReadyTime = 0L;
					// playerList entries are keyed by user id with the time that player took to
					// press start; the scan runs from the newest entry and the oldest matching
					// entry is the one kept.
					for (int i = playerList.size() - 1; i >= 0; i--) {
						if (((IWPObject) playerList.getElementAt(i))
								.containsKey(String.valueOf(myId))) {
							myReadyTime = ((IWPObject) playerList
									.getElementAt(i)).getLong(String
									.valueOf(myId));
							message = mContext.getString(R.string.my_start_game);
						} else if (((IWPObject) playerList.getElementAt(i))
								.containsKey(String.valueOf(oppId))) {
							oppReadyTime = ((IWPObject) playerList
									.getElementAt(i))
									.getLong(((IWPObject) playerList
											.getElementAt(i)).getKeys()
											.toArray()[0].toString());
							message = mContext.getString(R.string.opp_start_game);
						}
					}
					// Each player posts the time it took to press start. Both must be positive before a
					// game starts. The higher time plays black and is flipped to wait.
					if (myReadyTime > 0L && oppReadyTime > 0L) {
						if (myReadyTime > oppReadyTime) {
							// 黑棋
							Data.flipped = true;
							// 没轮到自己
							phase = PHASE_THINKING;
							message = mContext.getString(R.string.wait_opp_step);
						} else {
							// 红棋
							Data.flipped = false;
							// 明确标志轮到自己
							phase = PHASE_MY_TURN;
							message = mContext.getString(R.string.wait_my_step);
						}
						// 游戏开始
						startGame();
					}
				} else if (type.equals(StateMsg.Step.toString())) {
					// 对手走子
					IWPArray stepList = room_obj.getWPArray("stepList");
					// Only the newest step matters; its first key names who moved, and my own
					// echoed steps only change the status text.
					IWPObject opp_step = (IWPObject) stepList
							.getElementAt(stepList.size() - 1);
					String oppKey = opp_step.getKeys().toArray()[0]
							.toString();
					if (oppKey.equals(String.valueOf(oppId))) {
						int oppMove = opp_step.getInt(oppKey);
						// The opponent's reported clock replaces the local count for that side.
						oppTotalRecord = opp_step.getLong("time").intValue();
						addMove(oppMove);
						paint();
						// 100 skips the sound hint but still records an undo snapshot for the
						// replayed move.
						getResult(100);
						// 轮到自己
						phase = PHASE_MY_TURN;
						message = mContext.getString(R.string.opp_steped);
					} else {
						message = mContext.getString(R.string.wait_opp_steped);
					}
				} else if (type.equals(StateMsg.Retract.toString())) {
					// 对面悔棋
					IWPObject retractRequest = room_obj
							.getWPObject("retractRequest");
					String reqKey = retractRequest.getKeys().toArray()[0]
							.toString();
					if (reqKey.equals(String.valueOf(oppId))) {
						// The peer's 512-byte position travels as "rsData" and is handed to the
						// Handler as message 9.
						byte[] retractData = retractRequest
								.getByteArray("rsData");
						mHandler.sendMessage(Message.obtain(mHandler,
								9, retractData));
						message = mContext.getString(R.string.opp_retract);
					} else {
						message = mContext.getString(R.string.request_retract);
					}
				} else if (type.equals(StateMsg.Draw.toString())) {
					// 对面求和
					IWPObject drawRequest = room_obj.getWPObject("drawRequest");
					if (drawRequest.getKeys().toArray()[0]
							.toString().equals(String.valueOf(oppId))) {
						// Handler codes 10, 11 and 12 signal an incoming draw offer, an accepted
						// draw and a resignation from the opponent.
						mHandler.sendEmptyMessage(10);
						message = mContext.getString(R.string.opp_draw);
					} else {
						message = mContext.getString(R.string.request_draw);
					}
				} else if (type.equals(StateMsg.AcceptDraw.toString())) {
					// 对面接受求和
					IWPObject acceptDrawRequest = room_obj
							.getWPObject("acceptDrawRequest");
					if (acceptDrawRequest.getKeys().toArray()[0]
							.toString().equals(String.valueOf(oppId))) {
						mHandler.sendEmptyMessage(11);
						message = mContext.getString(R.string.opp_accept_draw);
					} else {
						message = mContext.getString(R.string.accept_draw);
					}
				} else if (type.equals(StateMsg.DenyDraw.toString())) {
					// 对面拒绝求和
					message = mContext.getString(R.string.deny_message);
				} else if (type.equals(StateMsg.Giveup.toString())) {
					// 对面投降
					IWPObject giveUpRequest = room_obj
							.getWPObject("giveupRequest");
					if (giveUpRequest.getKeys().toArray()[0]
							.toString().equals(String.valueOf(oppId))) {
						mHandler.sendEmptyMessage(12);
						message = mContext.getString(R.string.opp_giveup);
					} else {
						message = mContext.getString(R.string.giveup_message);
					}
				} else if (type.equals(StateMsg.Finish.toString())) {

				}
				// 信息通知
				mHandler.sendMessage(Message.obtain(mHandler,
						1, message));
			} else if (event.getType().equalsIgnoreCase("userVariablesUpdate")) {

			} else if (event.getType().equalsIgnoreCase("connectionLost")) {
				// 服务器断开链接
				mHandler.sendMessage(Message.obtain(mHandler,
						1, mContext.getString(R.string.connection_lost)));
			} else if (event.getType().equalsIgnoreCase("userEnterRoom") || event.getType().equalsIgnoreCase("userExitRoom")) {
				// 有人进入或离开房间
				List<User> userList = ChessApplication.torsariaClient.getLastJoinedRoom()
						.getUserList();
				// With two users present, any user whose id differs from myId becomes the opponent
				// and is reported to the Handler as message 7.
				if (userList.size() > 1) {
					for (User u : userList) {
						if (u.getId() != myId) {
							oppId = u.getId();
							mHandler.sendMessage(Message.obtain(mHandler, 7, u.getUserInfo()));
						}
					}
				} else {
					// 对手离开
					if (user.getId() == oppId && room.isGame() && room == ChessApplication.torsariaClient.getLastJoinedRoom()) {
						// A leaving opponent is announced only once a game has gone past the
						// waiting phase.
						if (phase > PHASE_WAITING) {
							mHandler.sendMessage(Message.obtain(mHandler, 6, mContext.getString(R.string.opp_exit_game)));
						}
					} else {
						// Any other exit clears the opponent and sends message 7 with null.
						oppId = 0;
						mHandler.sendMessage(Message.obtain(mHandler, 7, null));
					}
				}
			}else if (event.getType().equalsIgnoreCase("publicMessage")) {

			} else if (event.getType().equals("privateMessage")){

			}
		} catch (Exception e) {
			// Any failure while reading the room data, such as a missing variable, is only printed
			// and the event is dropped.
			e.printStackTrace();
		}
	}

	/**
	 * 交换房间
	 * 
	 * @return 房间名
	 */
	public String exchangeRoom() {
		// Joins a random open game room and creates a new one only when none qualifies.
		Room nextRoom = findGameRoom();
		String roomName;
		if (nextRoom != null) {
			ChessApplication.torsariaClient.send(new JoinRoomRequest(nextRoom));
			roomName = nextRoom.getName();
		} else {
			roomName = createGameRoom();
		}
		return roomName;
	}

	/**
	 * 发现房间
	 * 
	 * @return 房间
	 */
	public Room findGameRoom() {
		Room r = null;
		List<Room> rooms = ChessApplication.torsariaClient.getRoomManager().getRoomList();
		int rSize = rooms.size();
		// Random.nextInt needs a positive bound, so the room list must not be empty.
		int startRnd = new Random().nextInt(rSize);
		// Indices wrap from a random start so each room is tried once; with 5 rooms and start 3
		// the order is 3, 4, 0, 1, 2.
		for (int i = startRnd; i < startRnd + rSize; i++) {
			r = rooms.get(i % rSize);
			if (r.isGame() && r.getMaxUsers() > r.getUserCount()
					&& !r.containsUser(ChessApplication.torsariaClient.getMySelf())
					&& ChessApplication.torsariaClient.getLastJoinedRoom().getId() != r
							.getId()) {
				return r;
			} else {
				r = null;
			}
		}
		return r;
	}

	protected void init() {
		// myId must be set here because the clock and keep-alive threads started after init read
		// it.
		this.myId = ChessApplication.torsariaClient.getMySelf().getId();

		if (ChessApplication.torsariaClient.getLastJoinedRoom().getUserCount() == 1) {
			// 等待对手加入
			mHandler.sendMessage(Message.obtain(mHandler,
					1, mContext.getString(R.string.wait_other_join)));
		}
		if (ChessApplication.torsariaClient.getLastJoinedRoom().getUserCount() == 2) {
			List<User> userList = ChessApplication.torsariaClient.getLastJoinedRoom()
					.getUserList();
			for (User u : userList) {
				if (u.getId() != myId) {
					oppId = u.getId();
					mHandler.sendMessage(Message.obtain(mHandler, 7, u.getUserInfo()));
				}
			}
		}
		this.phase = PHASE_LOADING;

		// 读取数据
		Data.flipped = (Data.rsData[16] != 0);
		// Clamping keeps handicap a valid index into STARTUP_FEN and level in 0–2 for the search
		// budget.
		Data.handicap = Util.MIN_MAX(0, Data.rsData[17], 3);
		Data.level = Util.MIN_MAX(0, Data.rsData[18], 2);

		// 画面适配大小
		squareSize = Math.min(width / 9, height / 10);

		// 棋盘宽度
		int boardWidth = squareSize * 9;
		// 棋盘高度
		int boardHeight = squareSize * 10;
		// 左边距
		left = (width - boardWidth) / 2;
		// 上边距
		top = (height - boardHeight) / 2;
		// The cursor starts at cell (7, 7) of the visible grid.
		mCursorX = 7;
		mCursorY = 7;
	}

	/**
	 * 初始化局面
	 * 
	 * @return 是否从存档恢复
	 */
	protected boolean load() {
		mvLast = 0;
		sqSelected = 0;
		boolean b;
		// 读取存档数据
		if (Data.rsData[0] == 0) {
			// A clear flag means no saved game, so the handicap start position is used.
			b = false;
			// 恢复到标准模式
			pos.fromFen(Position.STARTUP_FEN[Data.handicap]);
		} else {
			b = true;
			// Rebuilds the position from the saved squares, taking the board orientation into
			// account.
			pos.fromData(Data.rsData, Data.flipped);
		}
		// Keeps a copy of the restored data in retractData.
		System.arraycopy(Data.rsData, 0, retractData, 0, 512);
		return b;
	}

	// 移动棋子
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 按下时处理
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 获取坐标
			int x = (int) event.getX();
			int y = (int) event.getY();
			// 对方思考时不能操作
			if (phase != PHASE_THINKING) {
				// Pixel offsets are divided by squareSize and clamped to the grid; x - left = 250
				// with squareSize 60 gives column 4.
				mCursorX = Util.MIN_MAX(0, (x - left) / squareSize, 8);
				mCursorY = Util.MIN_MAX(0, (y - top) / squareSize, 9);
				// Move handling runs on its own thread, which keeps responseMove's engine search
				// off the UI thread.
				new Thread(new Runnable() {
					public void run() {
						clickSquare();
					}
				}).start();
				paint();
			}
		}
		return true;
	}

	/**
	 * Synchronized so the UI thread, the touch worker and the network callback never lock the
	 * surface at the same time.
	 */
	protected synchronized void paint() {

		// The first paint marks loading as finished.
		if (phase == PHASE_LOADING) {
			// 明确标志游戏已经加载完毕
			phase = PHASE_WAITING;
		}
		// Drawing errors are swallowed; lockCanvas returns null when the surface is not ready, and
		// then nothing is posted.
		try {
			// 获取画布
			mCanvas = mHolder.lockCanvas();
			// 绘制背景
			mCanvas.drawColor(Color.WHITE);
			// 绘制出棋盘背景图
			mCanvas.drawBitmap(mBoardBitmap, 0, 0, mPaint);
			// 绘制出棋子
			for (int sq = 0; sq < 256; sq++) {
				// 判断棋子位置
				if (Position.IN_BOARD(sq)) {
					byte pc = pos.squares[sq];
					// 重绘棋子
					if (pc > 0) {
						drawSquare(mCanvas, imgPieces[pc], mPaint, sq);
					}
				}
			}
			// Left at 0 when there is no last move, so the cursor check below then compares only
			// against the selection.
			int sqSrc = 0;
			int sqDst = 0;
			// 绘制上一步着法
			if (mvLast > 0) {
				sqSrc = Position.SRC(mvLast);
				sqDst = Position.DST(mvLast);
				// 绘制出起点
				drawSquare(
						mCanvas,
						(pos.squares[sqSrc] & 8) == 0 ? imgSelected
								: imgSelected2, mPaint, sqSrc);
				// 绘制出目标步
				drawSquare(
						mCanvas,
						(pos.squares[sqDst] & 8) == 0 ? imgSelected
								: imgSelected2, mPaint, sqDst);
			} else if (sqSelected > 0) {
				// 绘制所选位置指示框
				drawSquare(
						mCanvas,
						(pos.squares[sqSelected] & 8) == 0 ? imgSelected
								: imgSelected2, mPaint, sqSelected);
			}
			// 绘制当前点击位置
			int sqCursor = Position.COORD_XY(mCursorX + 3, mCursorY + 3);
			if (Data.flipped) {
				sqCursor = Position.SQUARE_FLIP(sqCursor);
			}
			// 光标与已标注格子重合时换用另一种图块
			if (sqCursor != sqSrc && sqCursor != sqDst
					&& sqCursor != sqSelected) {
				drawSquare(
						mCanvas,
						(pos.squares[sqCursor] & 8) == 0 ? imgCursor
								: imgCursor2, mPaint, sqCursor);
			} else {
				drawSquare(
						mCanvas,
						(pos.squares[sqCursor] & 8) == 0 ? imgCursor2
								: imgCursor, mPaint, sqCursor);
			}
		} catch (Exception e) {
		} finally {
			// 画布不为空时提交
			if (mCanvas != null) {
				mHolder.unlockCanvasAndPost(mCanvas);
			}
		}
		// On my turn the status text is re-posted after every redraw.
		if (phase == PHASE_MY_TURN) {
			mHandler.sendMessage(Message.obtain(mHandler,
					1, message));
		}
	}

	/**
	 * 重新开启
	 */
	public void resetGame() {
		// Sends Finish with no roomVars.
		updateRoomVars(StateMsg.Finish.toString(), null);
		// 新建对象
		room_obj = new WPObject();
		phase = PHASE_LOADING;
		oppTotalRecord = 0;
		myTotalRecord = 0;
		idleRecord = 0;
		mvLast = 0;
		sqSelected = 0;

		// The board is emptied, so the next paint shows no pieces until startGame loads a
		// position.
		pos.clearBoard();
		paint();
		// Handler message 8 carries 0 here and 8 from startGame.
		mHandler.sendMessage(Message.obtain(mHandler, 8, Integer.valueOf(0)));
	}

	boolean responseMove() {
		Debug.d("Computer's turn.");
		// 电脑走棋
		boolean b = !getResult();
		if (b) {
			// 思考中
			phase = PHASE_THINKING;
			paint();

			// The time budget grows fourfold per level: level 0 gives 1000, level 1 gives 4000,
			// level 2 gives 16000.
			mvLast = search.searchMain(1000 << (Data.level << 1));
			pos.makeMove(mvLast);
			// 7 for check, 5 for a capture, 3 otherwise; getResult turns these into a hint and
			// saves a snapshot.
			int vl = pos.inCheck() ? 7 : (pos.captured() ? 5 : 3);

			if (pos.captured()) {
				pos.setIrrev();
			}
			phase = PHASE_WAITING;
			paint();
			b = !getResult(vl);
		}
		return b;
	}

	protected boolean retract() {
		boolean b = false;
		// Undo is refused while the opponent or engine is thinking, and does nothing with an empty
		// stack.
		if (phase != PHASE_THINKING) {
			if (retractDataList.size() > 0) {
				// The newest snapshot is copied back into rsData and popped; load then rebuilds
				// the position from it.
				System.arraycopy(
						retractDataList.get(retractDataList.size() - 1), 0,
						Data.rsData, 0, 512);
				retractDataList.remove(retractDataList.size() - 1);
				load();
				b = true;
				paint();
			}
		}
		return b;
	}

	void saveRetractData() {

		// A fresh array each call keeps list entries from sharing storage.
		retractData = new byte[512];
		System.arraycopy(Data.rsData, 0, retractData, 0, 512);
		retractDataList.add(retractData);
		// Setting byte 0 makes the next load read the squares from rsData instead of a start FEN.
		Data.rsData[0] = 1;
		System.arraycopy(pos.squares, 0, Data.rsData, 256, 256);
	}

	/**
	 * 开始新的一局
	 */
	public void startGame() {
		oppTotalRecord = 0;
		myTotalRecord = 0;
		idleRecord = 0;
		mvLast = 0;
		sqSelected = 0;
		// 新的一局没有存档, 也没有悔棋记录
		Data.rsData[0] = 0;
		// A new game starts with an empty undo stack, so retract does nothing until a snapshot is
		// saved.
		retractDataList.clear();

		pos.fromFen(Position.STARTUP_FEN[Data.handicap]);
		paint();
		// Message 8 with 8 tells the Handler a game has started.
		mHandler.sendMessage(Message.obtain(mHandler,
				8, Integer.valueOf(8)));
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Debug.d("surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Debug.d("surfaceCreated");
		// Redraws as soon as a drawing surface exists.
		paint();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Debug.d("surfaceDestroyed");
		// Both clocks and the idle counter restart from zero when the surface goes away.
		oppTotalRecord = 0;
		myTotalRecord = 0;
		idleRecord = 0;
	}

	/**
	 * 更改房间变量
	 * 
	 * @param type
	 *            消息类型
	 * @param room_obj
	 *            房间变量，为空时只写入类型
	 */
	public void updateRoomVars(String type, IWPObject room_obj) {
		List<RoomVariable> rVars = new ArrayList<RoomVariable>();
		rVars.add(new WPRoomVariable("type", type));
		// When room_obj is null only "type" is sent, and a receiver whose "roomVars" did not
		// change resets its copy to an empty object.
		if (room_obj != null)
			rVars.add(new WPRoomVariable("roomVars", room_obj));
		ChessApplication.torsariaClient.send(new SetRoomVariablesRequest(rVars));
	}

}
