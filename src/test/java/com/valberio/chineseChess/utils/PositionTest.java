/*
 * Tests Position on perft counts from set starts, FEN round trips and side to move, moves that
 * makeMove refuses, mate, and repetition scores. SearchTest also uses the perft and mv helpers.
 */
package com.valberio.chineseChess.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class PositionTest {

	/**
	 * Counts leaf positions depth plies deep, and depth must be at least 1. A move that makeMove
	 * refuses needs no undo, so only accepted moves are counted.
	 */
	static int perft(Position pos, int depth) {
		int[] mvs = new int[Position.MAX_GEN_MOVES];
		int n = pos.generateMoves(mvs), count = 0;
		for (int i = 0; i < n; i++) {
			assertTrue(pos.legalMove(mvs[i]));
			if (pos.makeMove(mvs[i])) {
				count += depth == 1 ? 1 : perft(pos, depth - 1);
				pos.undoMakeMove();
			}
		}
		return count;
	}

	/**
	 * Turns a coordinate move such as "a0a9" into a move. File a..i gives x 3..11 and rank 9..0
	 * gives y 3..12, so a0 is (3,12) and a9 is (3,3).
	 */
	static int mv(String iccs) {
		return Position.MOVE(Position.COORD_XY(iccs.charAt(0) - 'a' + 3, '9' - iccs.charAt(1) + 3),
				Position.COORD_XY(iccs.charAt(2) - 'a' + 3, '9' - iccs.charAt(3) + 3));
	}

	@Test
	public void perftFromStartAndHandicap() {
		Position pos = new Position();
		pos.fromFen(Position.STARTUP_FEN[0]);
		String fen = pos.toFen();
		assertEquals(44, perft(pos, 1));
		assertEquals(1920, perft(pos, 2));
		assertEquals(79666, perft(pos, 3));
		// perft must leave the position as it found it, since each accepted move is undone.
		assertEquals(fen, pos.toFen());
		pos.fromFen(Position.STARTUP_FEN[3]);
		// 让双马左车：少了车马的六步，右车和两炮各多一步
		assertEquals(41, perft(pos, 1));
		assertEquals(1743, perft(pos, 2));
	}

	@Test
	public void fenAndSideToMove() {
		Position pos = new Position();
		for (String fen : Position.STARTUP_FEN) {
			pos.fromFen(fen);
			assertEquals(0, pos.sdPlayer);
			assertEquals(fen, pos.toFen());
		}
		String fen = "3k5/9/9/9/9/9/9/9/4R4/4K4 b - - 0 1";
		pos.fromFen(fen);
		assertEquals(1, pos.sdPlayer);
		assertEquals(fen, pos.toFen());
		// The black king on d9 is at (6,3) and the red rook on e1 is at (7,11). Their square
		// values are pinned here.
		assertEquals(16, pos.squares[Position.COORD_XY(6, 3)]);
		assertEquals(12, pos.squares[Position.COORD_XY(7, 11)]);
		assertFalse(pos.legalMove(mv("e1e2")));
		assertTrue(pos.legalMove(mv("d9d8")));
	}

	@Test
	public void checkMateAndRefusedMoves() {
		Position pos = new Position();
		// 红车e1被黑车e9牵制，帅走d0就王见王
		pos.fromFen("3kr4/9/9/9/9/9/9/9/4R4/4K4 w - - 0 1");
		byte[] squares = pos.squares.clone();
		for (String m : new String[] { "e1d1", "e0d0" }) {
			// Both moves pass legalMove, yet makeMove refuses them and leaves the board, the side
			// and the move number as they were.
			assertTrue(pos.legalMove(mv(m)));
			assertFalse(pos.makeMove(mv(m)));
			assertArrayEquals(squares, pos.squares);
			assertEquals(0, pos.sdPlayer);
			assertEquals(1, pos.moveNum);
		}
		assertTrue(pos.makeMove(mv("e0f0")));
		assertFalse(pos.inCheck());
		assertFalse(pos.isMate());
		// 车a9将死
		pos.fromFen("3k5/8R/9/9/9/9/9/9/9/R3K4 w - - 0 1");
		assertTrue(pos.makeMove(mv("a0a9")));
		assertTrue(pos.inCheck());
		assertTrue(pos.isMate());
		assertFalse(pos.captured());
	}

	static int repeat(String fen, String a, String b, String c, String d) {
		Position pos = new Position();
		pos.fromFen(fen);
		// Three rounds of the four moves. No repetition may be reported before the twelfth move.
		for (int i = 0; i < 12; i++) {
			assertEquals(0, pos.repStatus(3));
			assertTrue(pos.makeMove(mv(new String[] { a, b, c, d }[i & 3])));
		}
		// 轮到走棋的一方的分值：大正分即刚走棋的一方长将(长捉)判负，getResult按此判定
		int status = pos.repStatus(3);
		assertTrue(status > 0);
		return pos.repValue(status);
	}

	@Test
	public void longCheckAndLongChase() {
		// 红车长将
		assertTrue(repeat("R2k5/9/9/9/9/9/9/9/9/5K3 b - - 0 1", "d9d8", "a9a8", "d8d9", "a8a9") > 9800);
		// Here Red gives the checks and is also the side to move after twelve moves, so the score
		// is a large negative.
		assertTrue(repeat("3k5/R8/9/9/9/9/9/9/9/5K3 w - - 0 1", "a8a9", "d9d8", "a9a8", "d8d9") < -9800);
		// 红车长捉无根的炮判负，炮有车保护时不算捉，判和
		assertTrue(repeat("3k5/9/9/9/c8/9/9/9/9/R4K3 b - - 0 1", "a5b5", "a0b0", "b5a5", "b0a0") > 9800);
		assertEquals(-20, repeat("3k5/9/9/9/c7r/9/9/9/9/R4K3 b - - 0 1", "a5b5", "a0b0", "b5a5", "b0a0"));
	}
}
