/*
 * Keeps a xiangqi position on a 16x16 byte array: a square is x + 16y, with files 3..11 and ranks
 * 3..12 on the board, and each piece is its type plus a side tag. Every addPiece and delPiece also
 * updates the material-and-placement scores and the Zobrist key and lock. makeMove, nullMove and
 * their undos push and pop per-move history (the move, the captured piece, the check flag and the
 * prior key) indexed by moveNum, so calls must nest like a stack. That history drives inCheck,
 * captured and repStatus, and Search reads evaluate, mateValue, drawValue and repValue to score
 * nodes.
 */
package com.valberio.chineseChess.utils;

import java.util.Random;

/**
 * 局面：16x16的棋盘(纵线3..11，横线3..12，黑方在上)，着法生成、走棋、将军与重复检测、局面评价
 */
public class Position {

	// 起始局面：0标准开局，1..3红方让子(让左马、让双马、让双马和左车)
	public static final String[] STARTUP_FEN = {
			"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
			"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKABNR w - - 0 1",
			"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKAB1R w - - 0 1",
			"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/2BAKAB1R w - - 0 1" };

	// 棋子类型
	public static final int PIECE_KING = 0;
	/**
	 * A piece byte is one of these types plus SIDE_TAG, so red is 8..14 and black is 16..22; pc &
	 * 7 recovers the type, and pc & 8 or pc & 16 the side.
	 */
	public static final int PIECE_ADVISOR = 1;
	public static final int PIECE_BISHOP = 2;
	public static final int PIECE_KNIGHT = 3;
	public static final int PIECE_ROOK = 4;
	public static final int PIECE_CANNON = 5;
	public static final int PIECE_PAWN = 6;

	// 分值：将死、长将判负、胜利的界限、和棋
	public static final int MATE_VALUE = 10000;
	public static final int BAN_VALUE = MATE_VALUE - 100;
	/**
	 * A score whose magnitude exceeds WIN_VALUE (9800) is a forced result: mates sit at MATE_VALUE
	 * minus distance (9997 for a mate three plies from the root), and repetition bans sit at
	 * BAN_VALUE minus distance (9895 at distance 5).
	 */
	public static final int WIN_VALUE = MATE_VALUE - 200;
	/**
	 * drawValue signs this by the parity of distance, so the side to move at the root always sees
	 * a draw as -20.
	 */
	static final int DRAW_VALUE = 20;
	/**
	 * evaluate adds this small bonus to whichever side is to move.
	 */
	static final int ADVANCED_VALUE = 3;
	/**
	 * nullOkay allows a null move only when the mover's summed piece values exceed this.
	 */
	static final int NULL_MARGIN = 400;
	/**
	 * Callers size move arrays by this; generateMoves writes into them without a length check, so
	 * the array must hold all pseudo-legal moves of one side.
	 */
	public static final int MAX_GEN_MOVES = 128;
	/**
	 * Capacity of the history arrays; moveNum grows by one on each makeMove or nullMove, and only
	 * setIrrev brings it back to 1.
	 */
	static final int MAX_MOVE_NUM = 1024;

	/**
	 * One orthogonal step on the 16-wide board (up, left, right, down); also the rook and cannon
	 * directions and the knight's legs.
	 */
	static final int[] KING_DELTA = { -16, -1, 1, 16 };
	/**
	 * One diagonal step; bishops move two of these with the first as their eye, and checked() uses
	 * them as the leg of a knight giving check.
	 */
	static final int[] ADVISOR_DELTA = { -17, -15, 15, 17 };
	// 马的走法，腿在KING_DELTA[i]
	static final int[][] KNIGHT_DELTA = { { -33, -31 }, { -18, 14 }, { -14, 18 }, { 31, 33 } };
	// 马将军的位置，腿在ADVISOR_DELTA[i]
	static final int[][] KNIGHT_CHECK_DELTA = { { -33, -18 }, { -31, -14 }, { 14, 31 }, { 18, 33 } };
	// 棋子价值(MVV/LVA排序用)
	static final int[] MVV_LVA = { 5, 1, 1, 3, 4, 3, 2 };

	// 子力位置价值(红方视角)，黑方用SQUARE_FLIP
	static final short[][] PIECE_VALUE = new short[7][256];
	// Zobrist：[棋子-8][格子]
	static final int[][] ZOBRIST_KEY = new int[15][256];
	/**
	 * The key picks a hash slot and the lock, a second independent hash, confirms a hit; rows are
	 * chosen by pc - 8, so rows 0..6 hold red pieces, 8..14 black pieces, and row 7 is never used.
	 */
	static final int[][] ZOBRIST_LOCK = new int[15][256];
	static final int ZOBRIST_KEY_PLAYER, ZOBRIST_LOCK_PLAYER;

	static {
		// A fixed seed gives the same Zobrist values on every run.
		Random rnd = new Random(20130101L);
		for (int i = 0; i < 15; i++) {
			for (int j = 0; j < 256; j++) {
				ZOBRIST_KEY[i][j] = rnd.nextInt();
				ZOBRIST_LOCK[i][j] = rnd.nextInt();
			}
		}
		ZOBRIST_KEY_PLAYER = rnd.nextInt();
		ZOBRIST_LOCK_PLAYER = rnd.nextInt();
		for (int sq = 0; sq < 256; sq++) {
			if (!IN_BOARD(sq)) {
				continue;
			}
			// c: 离中线的距离，a: 红方前进的步数(0在底线)
			int c = Math.abs(FILE_X(sq) - 7), a = 12 - RANK_Y(sq);
			PIECE_VALUE[PIECE_KING][sq] = (short) (c == 0 ? 5 : 0);
			PIECE_VALUE[PIECE_ADVISOR][sq] = (short) (c == 0 ? 22 : 20);
			PIECE_VALUE[PIECE_BISHOP][sq] = (short) (c == 0 ? 22 : 20);
			// Knight example: c = 0 and a = 6 give 88 + 8 + 12 = 108; on black's back rank (a = 9)
			// at an edge file (c = 4), 88 + 0 + 12 - 6 = 94.
			PIECE_VALUE[PIECE_KNIGHT][sq] = (short) (88 + (4 - c) * 2 + Math.min(a, 6) * 2 - (a == 9 ? 6 : 0));
			// Rook example: c = 1 and a = 3 give 200 + 3 + 2 = 205; the advance bonus stops
			// growing at a = 6.
			PIECE_VALUE[PIECE_ROOK][sq] = (short) (200 + Math.min(a, 6) + (c == 1 ? 2 : 0));
			PIECE_VALUE[PIECE_CANNON][sq] = (short) (96 + (c == 0 && a < 4 ? 6 : 0) + (a == 2 ? 2 : 0));
			// A pawn not yet over the river (a < 5) is worth 10, or 12 on the centre file at a =
			// 4; across the river, c = 0 and a = 7 give 20 + 12 + 6 = 38, and the last rank (a =
			// 9) loses 10.
			PIECE_VALUE[PIECE_PAWN][sq] = (short) (a < 5 ? 10 + (a == 4 && c == 0 ? 2 : 0)
					: 20 + (4 - c) * 3 + (a < 9 ? (a - 5) * 3 : -10));
		}
	}

	/**
	 * x sits in the low nibble and y in the high one; red's king start (7, 12) is 7 + 192 = 199.
	 * FILE_X and RANK_Y invert this.
	 */
	public static int COORD_XY(int x, int y) {
		return x + (y << 4);
	}

	public static int FILE_X(int sq) {
		return sq & 15;
	}

	public static int RANK_Y(int sq) {
		return sq >> 4;
	}

	/**
	 * 254 = 14 + 15 * 16, so the flip maps (x, y) to (14 - x, 15 - y), mirroring files 3..11 and
	 * ranks 3..12 onto themselves; 199 becomes 55, which is (7, 3).
	 */
	public static int SQUARE_FLIP(int sq) {
		return 254 - sq;
	}

	public static boolean IN_BOARD(int sq) {
		int x = sq & 15, y = sq >> 4;
		return x >= 3 && x <= 11 && y >= 3 && y <= 12;
	}

	static boolean IN_FORT(int sq) {
		int x = sq & 15, y = sq >> 4;
		// Covers both palaces, black's on ranks 3..5 and red's on 10..12, without regard to side.
		return x >= 6 && x <= 8 && (y >= 3 && y <= 5 || y >= 10 && y <= 12);
	}

	// 是否在本方半边(红方在下半边)
	static boolean HOME_HALF(int sq, int sd) {
		// Bit 0x80 is set exactly for ranks 8..15, so ranks 8..12 are red's half and 3..7 black's,
		// with the river between ranks 7 and 8.
		return ((sq & 0x80) != 0) == (sd == 0);
	}

	static boolean SAME_HALF(int sqSrc, int sqDst) {
		return ((sqSrc ^ sqDst) & 0x80) == 0;
	}

	static int SQUARE_FORWARD(int sq, int sd) {
		// Red moves up (-16) and black down (sd = 1 adds 32, giving +16).
		return sq - 16 + (sd << 5);
	}

	public static int SIDE_TAG(int sd) {
		// Gives 8 for red and 16 for black; OPP_SIDE_TAG gives the other.
		return 8 + (sd << 3);
	}

	public static int OPP_SIDE_TAG(int sd) {
		return 16 - (sd << 3);
	}

	public static int MOVE(int sqSrc, int sqDst) {
		// The source fills the low byte and the destination the next one; on-board destinations
		// are at least 51, so every real move is non-zero and 0 serves as "no move".
		return sqSrc + (sqDst << 8);
	}

	public static int SRC(int mv) {
		return mv & 255;
	}

	public static int DST(int mv) {
		return mv >> 8;
	}

	/**
	 * 0 means empty; off-board cells stay 0 as well, so move code tests IN_BOARD rather than
	 * relying on the contents.
	 */
	public byte[] squares = new byte[256];
	// 轮到谁走，0红方，1黑方
	public int sdPlayer;
	// 自上次不可逆着法以来的着法数(含起点)
	public int moveNum;
	// 距离搜索根结点的步数
	public int distance;
	// 双方子力价值
	public int vlRed, vlBlack;
	/**
	 * Updated incrementally by updatePiece and changeSide, never recomputed from the board.
	 */
	public int zobristKey, zobristLock;

	// 着法历史：着法、被吃的子、是否将军、走之前的Zobrist
	int[] mvList = new int[MAX_MOVE_NUM];
	/**
	 * Slot k describes the k-th move since the last setIrrev; slot 0 is a sentinel whose move 0
	 * ends repStatus's backward walk and whose check flag serves inCheck before any move.
	 */
	int[] pcList = new int[MAX_MOVE_NUM];
	boolean[] chkList = new boolean[MAX_MOVE_NUM];
	int[] keyList = new int[MAX_MOVE_NUM];

	public void clearBoard() {
		sdPlayer = 0;
		for (int sq = 0; sq < 256; sq++) {
			squares[sq] = 0;
		}
		vlRed = vlBlack = 0;
		zobristKey = zobristLock = 0;
		// On the now empty board checked() finds no king, so slot 0 records no check.
		setIrrev();
	}

	// 清除历史(吃子后或新局面)
	public void setIrrev() {
		mvList[0] = pcList[0] = 0;
		// Records whether the side to move already stands in check, so inCheck() is right before
		// the first move.
		chkList[0] = checked();
		keyList[0] = zobristKey;
		moveNum = 1;
		distance = 0;
	}

	/**
	 * Expects an empty square; callers remove any piece there first, else its value and hash terms
	 * would stay counted.
	 */
	public void addPiece(int sq, int pc) {
		squares[sq] = (byte) pc;
		updatePiece(sq, pc, true);
	}

	void delPiece(int sq, int pc) {
		squares[sq] = 0;
		updatePiece(sq, pc, false);
	}

	/**
	 * Black's values are read at the flipped square so one red-view table serves both sides, and
	 * XOR makes removing a piece's hash terms the same operation as adding them.
	 */
	private void updatePiece(int sq, int pc, boolean add) {
		int sign = add ? 1 : -1;
		if (pc < 16) {
			vlRed += sign * PIECE_VALUE[pc - 8][sq];
		} else {
			vlBlack += sign * PIECE_VALUE[pc - 16][SQUARE_FLIP(sq)];
		}
		zobristKey ^= ZOBRIST_KEY[pc - 8][sq];
		zobristLock ^= ZOBRIST_LOCK[pc - 8][sq];
	}

	public void changeSide() {
		sdPlayer = 1 - sdPlayer;
		// Including the side to move in the hash keeps the same placement with different movers
		// apart.
		zobristKey ^= ZOBRIST_KEY_PLAYER;
		zobristLock ^= ZOBRIST_LOCK_PLAYER;
	}

	// 局面评价(轮到走棋的一方)
	public int evaluate() {
		// The placement-weighted material difference from the mover's view, plus the tempo bonus.
		return (sdPlayer == 0 ? vlRed - vlBlack : vlBlack - vlRed) + ADVANCED_VALUE;
	}

	public boolean nullOkay() {
		return (sdPlayer == 0 ? vlRed : vlBlack) > NULL_MARGIN;
	}

	public int mateValue() {
		// Being mated here scores distance - 10000, e.g. -9997 at distance 3, so a mate found
		// later scores less badly than one found sooner.
		return distance - MATE_VALUE;
	}

	public int drawValue() {
		return (distance & 1) == 0 ? -DRAW_VALUE : DRAW_VALUE;
	}

	// 从存档恢复局面: data[256..511] 每格一个棋子; flipped 时轮到黑方
	public void fromData(byte[] data, boolean flipped) {
		clearBoard();
		for (int i = 0; i < 256; i++) {
			// Only the second 256 bytes are read, one per square index, with 0 meaning empty.
			byte pc = data[i + 256];
			if (pc > 0) {
				addPiece(i, pc);
			}
		}
		if (flipped) {
			changeSide();
		}
		// clearBoard's setIrrev ran on the empty board, so slot 0's key and check flag are
		// recorded again for the loaded position.
		setIrrev();
	}

	private static final String FEN_PIECES = "KABNRCP";

	/**
	 * Reads the placement field up to the first space starting at black's back rank (y = 3); a
	 * digit skips that many empty files and '/' starts the next rank.
	 */
	public void fromFen(String fen) {
		clearBoard();
		int x = 3, y = 3, i = 0;
		for (; i < fen.length(); i++) {
			char c = fen.charAt(i);
			if (c == ' ') {
				break;
			} else if (c == '/') {
				x = 3;
				y++;
			} else if (c >= '1' && c <= '9') {
				x += c - '0';
			} else {
				char u = Character.toUpperCase(c);
				int type = FEN_PIECES.indexOf(u);
				if (type < 0) {
					// 也认H(马)和E(相)
					type = "KAEH".indexOf(u);
				}
				// Pieces beyond file 11 or rank 12 are dropped, and an unknown letter adds
				// nothing, though both still advance x.
				if (type >= 0 && x <= 11 && y <= 12) {
					addPiece(COORD_XY(x, y), type + (Character.isUpperCase(c) ? 8 : 16));
				}
				x++;
			}
		}
		// i stops on the first space, so only the character after it is read as the side; the
		// remaining fields are ignored.
		if (i + 1 < fen.length() && fen.charAt(i + 1) == 'b') {
			changeSide();
		}
		// Refreshes slot 0 with the final key and check state, as in fromData.
		setIrrev();
	}

	public String toFen() {
		StringBuilder sb = new StringBuilder();
		for (int y = 3; y <= 12; y++) {
			int k = 0;
			for (int x = 3; x <= 11; x++) {
				int pc = squares[COORD_XY(x, y)];
				if (pc == 0) {
					k++;
					continue;
				}
				if (k > 0) {
					sb.append(k);
					k = 0;
				}
				// pc & 7 maps both sides onto FEN_PIECES; black pieces (16 and up) are written in
				// lower case.
				char c = FEN_PIECES.charAt(pc & 7);
				sb.append(pc < 16 ? c : Character.toLowerCase(c));
			}
			if (k > 0) {
				sb.append(k);
			}
			sb.append(y < 12 ? '/' : ' ');
		}
		// Only the placement and the side to move are kept; the other fields are always written as
		// "- - 0 1".
		return sb.append(sdPlayer == 0 ? 'w' : 'b').append(" - - 0 1").toString();
	}

	// 走一步(不检查合法性)，返回被吃的子
	private int movePiece(int mv) {
		int sqSrc = SRC(mv), sqDst = DST(mv);
		int pcCaptured = squares[sqDst];
		// The captured piece leaves first so its value and hash terms are removed before the mover
		// takes its square.
		if (pcCaptured > 0) {
			delPiece(sqDst, pcCaptured);
		}
		int pc = squares[sqSrc];
		delPiece(sqSrc, pc);
		addPiece(sqDst, pc);
		return pcCaptured;
	}

	private void undoMovePiece(int mv, int pcCaptured) {
		int sqSrc = SRC(mv), sqDst = DST(mv);
		int pc = squares[sqDst];
		delPiece(sqDst, pc);
		addPiece(sqSrc, pc);
		// The captured piece is put back only after the mover has returned to its source, so both
		// squares end as they were.
		if (pcCaptured > 0) {
			addPiece(sqDst, pcCaptured);
		}
	}

	/**
	 * 走一步，送将或王见王时不走并返回false
	 */
	public boolean makeMove(int mv) {
		// The hash from before the move goes into keyList, which repStatus compares against later
		// positions with the same side to move.
		int key = zobristKey;
		int pcCaptured = movePiece(mv);
		// sdPlayer is still the mover here, so this tests whether the move leaves the mover's own
		// king attacked or facing the other king; nothing is recorded on refusal.
		if (checked()) {
			undoMovePiece(mv, pcCaptured);
			return false;
		}
		changeSide();
		mvList[moveNum] = mv;
		pcList[moveNum] = pcCaptured;
		// Taken after changeSide, so the flag says whether this move checks the opponent now to
		// move.
		chkList[moveNum] = checked();
		keyList[moveNum] = key;
		moveNum++;
		distance++;
		return true;
	}

	/**
	 * Must follow only a successful makeMove, since a refused one stored no history to pop.
	 */
	public void undoMakeMove() {
		moveNum--;
		distance--;
		changeSide();
		undoMovePiece(mvList[moveNum], pcList[moveNum]);
	}

	public void nullMove() {
		keyList[moveNum] = zobristKey;
		changeSide();
		// A stored move of 0 ends repStatus's backward walk, so no repetition is counted across a
		// null move.
		mvList[moveNum] = pcList[moveNum] = 0;
		chkList[moveNum] = false;
		moveNum++;
		distance++;
	}

	public void undoNullMove() {
		moveNum--;
		distance--;
		changeSide();
	}

	// 轮到走棋的一方是否被将军
	public boolean inCheck() {
		// Reads the flag stored by the move that reached this position, or the sentinel set by
		// setIrrev.
		return chkList[moveNum - 1];
	}

	// 上一步是否吃子
	public boolean captured() {
		return pcList[moveNum - 1] != 0;
	}

	public int generateMoves(int[] mvs) {
		return generateMoves(mvs, false);
	}

	/**
	 * 生成轮到走棋一方的全部伪合法着法(capturesOnly时只生成吃子着法)，返回着法数
	 */
	public int generateMoves(int[] mvs, boolean capturesOnly) {
		int n = 0;
		int selfTag = SIDE_TAG(sdPlayer), oppTag = OPP_SIDE_TAG(sdPlayer);
		for (int sqSrc = 0; sqSrc < 256; sqSrc++) {
			int pc = squares[sqSrc];
			// Red codes 8..14 never have bit 16 and black codes 16..22 never have bit 8, so this
			// skips empty squares and enemy pieces alike.
			if ((pc & selfTag) == 0) {
				continue;
			}
			switch (pc - selfTag) {
			case PIECE_KING:
			case PIECE_ADVISOR:
				for (int i = 0; i < 4; i++) {
					// pc == selfTag identifies the king (type 0).
					int sqDst = sqSrc + (pc == selfTag ? KING_DELTA[i] : ADVISOR_DELTA[i]);
					if (IN_FORT(sqDst) && canGo(sqDst, selfTag, capturesOnly)) {
						mvs[n++] = MOVE(sqSrc, sqDst);
					}
				}
				break;
			case PIECE_BISHOP:
				for (int i = 0; i < 4; i++) {
					int sqDst = sqSrc + ADVISOR_DELTA[i] * 2;
					// The bishop may not cross the river and is blocked by a piece on the diagonal
					// midpoint (its eye).
					if (IN_BOARD(sqDst) && SAME_HALF(sqSrc, sqDst) && squares[sqSrc + ADVISOR_DELTA[i]] == 0
							&& canGo(sqDst, selfTag, capturesOnly)) {
						mvs[n++] = MOVE(sqSrc, sqDst);
					}
				}
				break;
			case PIECE_KNIGHT:
				for (int i = 0; i < 4; i++) {
					// A piece on the leg blocks both jumps past it; for the leg -16 the jumps are
					// -33 and -31, two ranks up and one file across.
					if (squares[sqSrc + KING_DELTA[i]] != 0) {
						continue;
					}
					for (int j = 0; j < 2; j++) {
						int sqDst = sqSrc + KNIGHT_DELTA[i][j];
						if (IN_BOARD(sqDst) && canGo(sqDst, selfTag, capturesOnly)) {
							mvs[n++] = MOVE(sqSrc, sqDst);
						}
					}
				}
				break;
			case PIECE_ROOK:
			case PIECE_CANNON:
				for (int i = 0; i < 4; i++) {
					int delta = KING_DELTA[i];
					int sqDst = sqSrc + delta;
					for (; IN_BOARD(sqDst) && squares[sqDst] == 0; sqDst += delta) {
						if (!capturesOnly) {
							mvs[n++] = MOVE(sqSrc, sqDst);
						}
					}
					// sqDst is now the first piece in this direction, the rook's target; the
					// cannon takes it as a screen and looks for the next piece beyond.
					if (pc - selfTag == PIECE_CANNON) {
						// 炮翻过一子吃子
						for (sqDst += delta; IN_BOARD(sqDst) && squares[sqDst] == 0; sqDst += delta) {
						}
					}
					// sqDst may have run off the board, hence the bounds test before the capture
					// check.
					if (IN_BOARD(sqDst) && (squares[sqDst] & oppTag) != 0) {
						mvs[n++] = MOVE(sqSrc, sqDst);
					}
				}
				break;
			default:
				int sqDst = SQUARE_FORWARD(sqSrc, sdPlayer);
				if (IN_BOARD(sqDst) && canGo(sqDst, selfTag, capturesOnly)) {
					mvs[n++] = MOVE(sqSrc, sqDst);
				}
				// 过河兵可以横走
				if (!HOME_HALF(sqSrc, sdPlayer)) {
					for (int delta = -1; delta <= 1; delta += 2) {
						sqDst = sqSrc + delta;
						if (IN_BOARD(sqDst) && canGo(sqDst, selfTag, capturesOnly)) {
							mvs[n++] = MOVE(sqSrc, sqDst);
						}
					}
				}
				break;
			}
		}
		return n;
	}

	private boolean canGo(int sqDst, int selfTag, boolean capturesOnly) {
		int pc = squares[sqDst];
		// Rejects the mover's own pieces, and with capturesOnly also empty squares, leaving only
		// enemy pieces.
		return (pc & selfTag) == 0 && (!capturesOnly || pc != 0);
	}

	/**
	 * 着法是否符合棋子的走法(不检查是否送将)
	 */
	public boolean legalMove(int mv) {
		int sqSrc = SRC(mv), sqDst = DST(mv);
		int selfTag = SIDE_TAG(sdPlayer);
		int pc = squares[sqSrc];
		// The source must hold the mover's piece and the target must be on the board and not hold
		// one of the mover's own pieces.
		if ((pc & selfTag) == 0 || !IN_BOARD(sqDst) || (squares[sqDst] & selfTag) != 0) {
			return false;
		}
		int delta = sqDst - sqSrc;
		switch (pc - selfTag) {
		case PIECE_KING:
			return IN_FORT(sqDst) && (Math.abs(delta) == 1 || Math.abs(delta) == 16);
		case PIECE_ADVISOR:
			return IN_FORT(sqDst) && (Math.abs(delta) == 15 || Math.abs(delta) == 17);
		case PIECE_BISHOP:
			// Deltas of 30 or 34 are two diagonal steps, and the eye is the midpoint: from (5, 12)
			// = 197 to (7, 10) = 167 the eye is (197 + 167) >> 1 = 182, which is (6, 11).
			return SAME_HALF(sqSrc, sqDst) && (Math.abs(delta) == 30 || Math.abs(delta) == 34)
					&& squares[(sqSrc + sqDst) >> 1] == 0;
		case PIECE_KNIGHT:
			for (int i = 0; i < 4; i++) {
				// The matching row of KNIGHT_DELTA gives the direction, and KING_DELTA in that row
				// is the leg that must be empty.
				if (delta == KNIGHT_DELTA[i][0] || delta == KNIGHT_DELTA[i][1]) {
					return squares[sqSrc + KING_DELTA[i]] == 0;
				}
			}
			return false;
		case PIECE_ROOK:
		case PIECE_CANNON:
			int step;
			if (RANK_Y(sqSrc) == RANK_Y(sqDst)) {
				step = delta < 0 ? -1 : 1;
			} else if (FILE_X(sqSrc) == FILE_X(sqDst)) {
				step = delta < 0 ? -16 : 16;
			} else {
				return false;
			}
			int between = 0;
			for (int sq = sqSrc + step; sq != sqDst; sq += step) {
				if (squares[sq] != 0) {
					between++;
				}
			}
			// Parsed as (empty target or rook) ? no piece between : exactly one piece between; a
			// quiet cannon move therefore also needs a clear path.
			return squares[sqDst] == 0 || pc - selfTag == PIECE_ROOK ? between == 0 : between == 1;
		default:
			// One step forward, or after crossing the river one step sideways.
			return sqDst == SQUARE_FORWARD(sqSrc, sdPlayer)
					|| !HOME_HALF(sqSrc, sdPlayer) && Math.abs(delta) == 1;
		}
	}

	/**
	 * 轮到走棋的一方的将(帅)是否被攻击(含王见王)
	 */
	public boolean checked() {
		int selfTag = SIDE_TAG(sdPlayer), oppTag = OPP_SIDE_TAG(sdPlayer);
		int sqKing = 0;
		for (int i = 0; i < 18 && sqKing == 0; i++) {
			// 只在九宫里找
			int sq = COORD_XY(6 + i % 3, i / 3 + (i < 9 ? 3 : 7));
			if (squares[sq] == selfTag) {
				sqKing = sq;
			}
		}
		if (sqKing == 0) {
			return false;
		}
		// 兵(卒)
		if (squares[SQUARE_FORWARD(sqKing, sdPlayer)] == oppTag + PIECE_PAWN
				|| squares[sqKing - 1] == oppTag + PIECE_PAWN
				|| squares[sqKing + 1] == oppTag + PIECE_PAWN) {
			return true;
		}
		// 马
		for (int i = 0; i < 4; i++) {
			// A knight reaching the king must pass a leg diagonal to the king, so the king's
			// diagonal neighbour, not an orthogonal one, must be empty.
			if (squares[sqKing + ADVISOR_DELTA[i]] != 0) {
				continue;
			}
			for (int j = 0; j < 2; j++) {
				if (squares[sqKing + KNIGHT_CHECK_DELTA[i][j]] == oppTag + PIECE_KNIGHT) {
					return true;
				}
			}
		}
		// 车、炮、王见王
		for (int i = 0; i < 4; i++) {
			int delta = KING_DELTA[i];
			int sq = sqKing + delta;
			for (; IN_BOARD(sq) && squares[sq] == 0; sq += delta) {
			}
			if (!IN_BOARD(sq)) {
				continue;
			}
			// The first piece met in a direction checks if it is a rook, or the other king when
			// the two face each other on an open file.
			if (squares[sq] == oppTag + PIECE_ROOK || squares[sq] == oppTag + PIECE_KING) {
				return true;
			}
			for (sq += delta; IN_BOARD(sq) && squares[sq] == 0; sq += delta) {
			}
			// Beyond that first piece, which serves as the screen, the next piece checks if it is
			// an enemy cannon.
			if (IN_BOARD(sq) && squares[sq] == oppTag + PIECE_CANNON) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 轮到走棋的一方是否无棋可走
	 */
	public boolean isMate() {
		// True whether or not the mover is in check; every pseudo-legal move is tried and the
		// first that makeMove accepts ends the search.
		int[] mvs = new int[MAX_GEN_MOVES];
		int n = generateMoves(mvs);
		for (int i = 0; i < n; i++) {
			if (makeMove(mvs[i])) {
				undoMakeMove();
				return false;
			}
		}
		return true;
	}

	/**
	 * 重复检测：局面已重复recur次时返回1 + (本方长将或长捉 ? 2 : 0) + (对方长将或长捉 ? 4 : 0)，否则返回0。
	 * 一方长将而另一方没有长将时只算长将；双方都没有长将时才看长捉。
	 */
	public int repStatus(int recur) {
		boolean selfSide = false, perpCheck = true, oppPerpCheck = true;
		// Walks back from the last move while moves are real non-captures, so a capture, a null
		// move or the sentinel slot ends it; the first entry is the opponent's move and the
		// entries then alternate.
		for (int index = moveNum - 1; mvList[index] > 0 && pcList[index] == 0; index--) {
			if (selfSide) {
				perpCheck = perpCheck && chkList[index];
				// keyList holds the hash before the mover's own earlier move, when the same side
				// was to move, so only those entries can equal the current position.
				if (keyList[index] == zobristKey && --recur == 0) {
					if (!perpCheck && !oppPerpCheck) {
						// 双方都没有长将，重走一遍看是否长捉
						int n = moveNum - index;
						int[] mvs = new int[n];
						System.arraycopy(mvList, index, mvs, 0, n);
						for (int i = 0; i < n; i++) {
							undoMakeMove();
						}
						// The flags are recomputed so that each side counts as persistent when
						// every move it made in the cycle checks or chases.
						perpCheck = oppPerpCheck = true;
						for (int i = 0; i < n; i++) {
							makeMove(mvs[i]);
							boolean chase = chkList[moveNum - 1] || chase(mvs[i]);
							// Even replay steps are the current mover's moves, because the cycle
							// starts at a position where that side was to move.
							if ((i & 1) == 0) {
								perpCheck = perpCheck && chase;
							} else {
								oppPerpCheck = oppPerpCheck && chase;
							}
						}
					}
					return 1 + (perpCheck ? 2 : 0) + (oppPerpCheck ? 4 : 0);
				}
			} else {
				oppPerpCheck = oppPerpCheck && chkList[index];
			}
			selfSide = !selfSide;
		}
		return 0;
	}

	/**
	 * 刚走的一步(mv)是否捉子：走动的子(将和兵除外)可以吃对方一个无根的子(将和兵除外)，或者马炮捉车
	 */
	private boolean chase(int mv) {
		// After mv the moved piece stands on its destination, the square whose threats are tested.
		int sqSrc = DST(mv);
		int type = squares[sqSrc] & 7;
		if (type == PIECE_KING || type == PIECE_PAWN) {
			return false;
		}
		boolean chase = false;
		// Hands the turn back to the side that just moved, so its captures can be generated; the
		// second changeSide restores the side and the hash.
		changeSide();
		int[] mvs = new int[MAX_GEN_MOVES];
		int n = generateMoves(mvs, true);
		for (int i = 0; i < n && !chase; i++) {
			int sqDst = DST(mvs[i]);
			int target = squares[sqDst] & 7;
			if (SRC(mvs[i]) != sqSrc || target == PIECE_KING || target == PIECE_PAWN || !makeMove(mvs[i])) {
				continue;
			}
			chase = target == PIECE_ROOK && type != PIECE_ROOK;
			if (!chase) {
				// 对方能否吃回
				int[] mvs2 = new int[MAX_GEN_MOVES];
				int n2 = generateMoves(mvs2, true);
				chase = true;
				for (int j = 0; j < n2 && chase; j++) {
					// After the trial capture it is the victim's side to move; a legal recapture
					// on the same square means the target is defended, so it is not a chase.
					if (DST(mvs2[j]) == sqDst && makeMove(mvs2[j])) {
						undoMakeMove();
						chase = false;
					}
				}
			}
			undoMakeMove();
		}
		changeSide();
		return chase;
	}

	/**
	 * 重复局面的分值(轮到走棋的一方)：对方长将(长捉)为正，本方长将(长捉)为负，否则为和棋分
	 */
	public int repValue(int status) {
		// A side's own perpetual scores distance - 9900 for it (e.g. -9896 at distance 4) and the
		// opponent's scores the mirror value; when both apply they cancel to 0, which falls back
		// to a draw.
		int vl = ((status & 2) == 0 ? 0 : distance - BAN_VALUE) + ((status & 4) == 0 ? 0 : BAN_VALUE - distance);
		return vl == 0 ? drawValue() : vl;
	}
}
