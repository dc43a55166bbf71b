/*
 * Picks a move for the side to move with iterative deepening: searchMain clears the tables and
 * calls searchFull at depths 1, 2, and so on until time runs out or a forced result appears.
 * searchFull runs a principal-variation alpha-beta search on the shared Position, making and
 * undoing moves so that it returns unchanged, with hash probes and records, null-move pruning,
 * move ordering, check extension and repetition scoring, handing off to searchQuiesc at depth 0.
 * At the root it records the best move in mvResult. timeOut sets stop, and every level checks it
 * and unwinds.
 */
package com.valberio.chineseChess.utils;

/**
 * 搜索：迭代加深的Alpha-Beta(带置换表、空着裁剪、历史表和杀手着法)，叶子结点做静态搜索
 */
public class Search {

	private static final int LIMIT_DEPTH = 64;
	/**
	 * A null move searches the reply at depth - 3.
	 */
	private static final int NULL_DEPTH = 2;
	/**
	 * ALPHA marks an upper bound (no move raised alpha), BETA a lower bound from a cutoff, and PV
	 * an exact score.
	 */
	private static final int HASH_ALPHA = 1, HASH_BETA = 2, HASH_PV = 3;

	private final Position pos;
	private final HashItem[] hashTable;
	private final int hashMask;
	/**
	 * Indexed by the encoded move itself; source and destination are each below 256, so 65536
	 * slots cover every move.
	 */
	private final int[] historyTable = new int[65536];
	/**
	 * Two killer moves per distance from the root.
	 */
	private final int[][] mvKiller = new int[LIMIT_DEPTH + 1][2];
	private int mvResult;
	private long deadline;
	private int nodes;
	private boolean stop;

	public Search(Position pos, int hashLevel) {
		this.pos = pos;
		// A hashLevel of 16 gives 65536 slots, indexed by the low 16 bits of zobristKey.
		hashMask = (1 << hashLevel) - 1;
		hashTable = new HashItem[hashMask + 1];
		for (int i = 0; i <= hashMask; i++) {
			hashTable[i] = new HashItem();
		}
	}

	private HashItem getHashItem() {
		return hashTable[pos.zobristKey & hashMask];
	}

	// 读置换表，命中时返回分值，否则返回-MATE_VALUE；mvHash[0]带回最佳着法
	private int probeHash(int vlAlpha, int vlBeta, int depth, int[] mvHash) {
		HashItem hsh = getHashItem();
		// A lock mismatch means an empty slot or another position sharing the slot.
		if (hsh.zobristLock != pos.zobristLock) {
			mvHash[0] = 0;
			return -Position.MATE_VALUE;
		}
		mvHash[0] = hsh.mv;
		int vl = hsh.vl;
		boolean mate = false;
		// 杀棋分按距根结点的步数调整
		if (vl > Position.WIN_VALUE) {
			// Mate scores are stored relative to their node and turned back into root-relative
			// scores here: a stored 9998 read at distance 3 becomes 9995.
			vl -= pos.distance;
			mate = true;
		} else if (vl < -Position.WIN_VALUE) {
			vl += pos.distance;
			mate = true;
		}
		// Mate scores are used whatever the stored depth; other entries need at least the
		// requested depth and a bound that settles the window.
		if (hsh.depth >= depth || mate) {
			if (hsh.flag == HASH_BETA && vl >= vlBeta || hsh.flag == HASH_ALPHA && vl <= vlAlpha
					|| hsh.flag == HASH_PV) {
				return vl;
			}
		}
		return -Position.MATE_VALUE;
	}

	private void recordHash(int flag, int vl, int depth, int mv) {
		HashItem hsh = getHashItem();
		// A deeper result for the same position is never overwritten by a shallower one.
		if (hsh.zobristLock == pos.zobristLock && hsh.depth > depth) {
			return;
		}
		if (vl > Position.WIN_VALUE) {
			// 长将判负的分值与路径有关，不记录
			if (vl <= Position.BAN_VALUE && mv == 0) {
				return;
			}
			// The inverse of probeHash's adjustment, making the score relative to this node.
			vl += pos.distance;
		} else if (vl < -Position.WIN_VALUE) {
			if (vl >= -Position.BAN_VALUE && mv == 0) {
				return;
			}
			vl -= pos.distance;
		}
		hsh.zobristLock = pos.zobristLock;
		hsh.vl = (short) vl;
		hsh.depth = (byte) depth;
		hsh.flag = (byte) flag;
		hsh.mv = mv;
	}

	// 按分值从大到小排序
	private static void sort(int[] mvs, int[] vls, int n) {
		// Insertion sort, descending by score; n is at most MAX_GEN_MOVES.
		for (int i = 1; i < n; i++) {
			int mv = mvs[i], vl = vls[i], j = i - 1;
			for (; j >= 0 && vls[j] < vl; j--) {
				mvs[j + 1] = mvs[j];
				vls[j + 1] = vls[j];
			}
			mvs[j + 1] = mv;
			vls[j + 1] = vl;
		}
	}

	private int mvvLva(int mv) {
		// Victim value times 8 minus attacker value: a pawn taking a rook scores 4 * 8 - 2 = 30
		// and a rook taking a cannon 3 * 8 - 4 = 20.
		return (Position.MVV_LVA[pos.squares[Position.DST(mv)] & 7] << 3)
				- Position.MVV_LVA[pos.squares[Position.SRC(mv)] & 7];
	}

	private boolean timeOut() {
		// 至少要有一个着法才停
		if ((++nodes & 1023) == 0 && mvResult != 0 && System.currentTimeMillis() > deadline) {
			stop = true;
		}
		return stop;
	}

	// 静态搜索：只看吃子，被将军时看全部着法
	private int searchQuiesc(int vlAlpha, int vlBeta) {
		if (timeOut()) {
			// The 0 carries no meaning; searchFull checks stop after each child and returns
			// without using it.
			return 0;
		}
		int vl = pos.mateValue();
		// mateValue is the lowest score possible here, so if even that reaches beta the node is
		// cut.
		if (vl >= vlBeta) {
			return vl;
		}
		int rep = pos.repStatus(1);
		if (rep > 0) {
			return pos.repValue(rep);
		}
		if (pos.distance == LIMIT_DEPTH) {
			return pos.evaluate();
		}
		int vlBest = -Position.MATE_VALUE;
		int[] mvs = new int[Position.MAX_GEN_MOVES];
		int[] vls = new int[Position.MAX_GEN_MOVES];
		int n;
		// In check there is no standing pat, so every evasion is searched, ordered by history.
		if (pos.inCheck()) {
			n = pos.generateMoves(mvs);
			for (int i = 0; i < n; i++) {
				vls[i] = historyTable[mvs[i]];
			}
		} else {
			vl = pos.evaluate();
			if (vl >= vlBeta) {
				return vl;
			}
			vlBest = vl;
			vlAlpha = Math.max(vlAlpha, vl);
			n = pos.generateMoves(mvs, true);
			for (int i = 0; i < n; i++) {
				vls[i] = mvvLva(mvs[i]);
			}
		}
		sort(mvs, vls, n);
		for (int i = 0; i < n; i++) {
			if (pos.makeMove(mvs[i])) {
				vl = -searchQuiesc(-vlBeta, -vlAlpha);
				pos.undoMakeMove();
				if (vl > vlBest) {
					if (vl >= vlBeta) {
						return vl;
					}
					vlBest = vl;
					vlAlpha = Math.max(vlAlpha, vl);
				}
			}
		}
		// Without check vlBest starts at the static evaluation, so this branch is reached only
		// when no move escapes the check: mated.
		return vlBest == -Position.MATE_VALUE ? pos.mateValue() : vlBest;
	}

	// 完全搜索，根结点(distance为0)时记下最佳着法
	private int searchFull(int vlAlpha, int vlBeta, int depth, boolean noNull) {
		// At the root the early returns below are skipped, so a full move loop always runs and
		// mvResult gets set.
		boolean root = pos.distance == 0;
		if (!root) {
			if (depth <= 0) {
				return searchQuiesc(vlAlpha, vlBeta);
			}
			if (timeOut()) {
				return 0;
			}
			int vl = pos.mateValue();
			if (vl >= vlBeta) {
				return vl;
			}
			int rep = pos.repStatus(1);
			if (rep > 0) {
				return pos.repValue(rep);
			}
		}
		int[] mvHash = new int[1];
		int vl = probeHash(vlAlpha, vlBeta, depth, mvHash);
		if (!root && vl > -Position.MATE_VALUE) {
			return vl;
		}
		if (pos.distance == LIMIT_DEPTH) {
			return pos.evaluate();
		}
		// 空着裁剪
		if (!root && !noNull && !pos.inCheck() && pos.nullOkay()) {
			pos.nullMove();
			// A zero-width window at beta: only whether passing still scores at least beta
			// matters.
			vl = -searchFull(-vlBeta, 1 - vlBeta, depth - NULL_DEPTH - 1, true);
			pos.undoNullMove();
			if (vl >= vlBeta) {
				return vl;
			}
		}
		// 着法排序：置换表着法、吃子、杀手着法、历史表
		int[] mvs = new int[Position.MAX_GEN_MOVES];
		int[] vls = new int[Position.MAX_GEN_MOVES];
		int n = pos.generateMoves(mvs);
		int[] killer = mvKiller[pos.distance];
		for (int i = 0; i < n; i++) {
			int mv = mvs[i];
			// Order: the hash move (2^30), then captures by MVV/LVA (2^29 plus that score), then
			// the two killers, then history scores.
			vls[i] = mv == mvHash[0] ? 1 << 30 : pos.squares[Position.DST(mv)] != 0 ? (1 << 29) + mvvLva(mv)
					: mv == killer[0] ? (1 << 28) + 1 : mv == killer[1] ? 1 << 28 : historyTable[mv];
		}
		sort(mvs, vls, n);
		int hashFlag = HASH_ALPHA, vlBest = -Position.MATE_VALUE, mvBest = 0;
		for (int i = 0; i < n; i++) {
			int mv = mvs[i];
			if (!pos.makeMove(mv)) {
				continue;
			}
			// 将军延伸
			int newDepth = pos.inCheck() ? depth : depth - 1;
			if (vlBest == -Position.MATE_VALUE) {
				vl = -searchFull(-vlBeta, -vlAlpha, newDepth, false);
			} else {
				// After the first move, each move gets a zero-width test and is searched again
				// with the full window only if it lands inside it.
				vl = -searchFull(-vlAlpha - 1, -vlAlpha, newDepth, false);
				if (vl > vlAlpha && vl < vlBeta && !stop) {
					vl = -searchFull(-vlBeta, -vlAlpha, newDepth, false);
				}
			}
			pos.undoMakeMove();
			if (stop) {
				// A stopped search returns its partial best without touching the tables.
				return vlBest;
			}
			if (vl > vlBest) {
				vlBest = vl;
				if (root) {
					// Updated as soon as a better root move appears, so a timeout in a later
					// iteration still leaves the best move found so far.
					mvResult = mv;
				}
				if (vl >= vlBeta) {
					hashFlag = HASH_BETA;
					mvBest = mv;
					break;
				}
				if (vl > vlAlpha) {
					hashFlag = HASH_PV;
					mvBest = mv;
					vlAlpha = vl;
				}
			}
		}
		if (vlBest == -Position.MATE_VALUE) {
			// No legal move scores as mated whether or not the mover is in check.
			return pos.mateValue();
		}
		recordHash(hashFlag, vlBest, depth, mvBest);
		if (mvBest > 0) {
			// The reward grows with depth squared: a cutoff at depth 5 adds 25.
			historyTable[mvBest] += depth * depth;
			if (mvBest != killer[0]) {
				killer[1] = killer[0];
				killer[0] = mvBest;
			}
		}
		return vlBest;
	}

	/**
	 * 在millis毫秒内找出轮到走棋一方的最佳着法，没有合法着法时返回0
	 */
	public int searchMain(int millis) {
		// Every table is cleared, so nothing carries over from an earlier call.
		for (HashItem hsh : hashTable) {
			hsh.zobristLock = 0;
			hsh.depth = hsh.flag = 0;
			hsh.vl = 0;
			hsh.mv = 0;
		}
		java.util.Arrays.fill(historyTable, 0);
		for (int[] killer : mvKiller) {
			killer[0] = killer[1] = 0;
		}
		// Makes the current position the root, which mate scores and the killer index count from.
		pos.distance = 0;
		mvResult = 0;
		stop = false;
		nodes = 0;
		long start = System.currentTimeMillis();
		deadline = start + millis;
		for (int depth = 1; depth <= LIMIT_DEPTH; depth++) {
			int vl = searchFull(-Position.MATE_VALUE, Position.MATE_VALUE, depth, true);
			// 超时、找到杀棋或已用去一半时间就不再加深
			if (stop || mvResult == 0 || Math.abs(vl) > Position.WIN_VALUE
					|| System.currentTimeMillis() - start > millis / 2) {
				break;
			}
		}
		return mvResult;
	}
}
