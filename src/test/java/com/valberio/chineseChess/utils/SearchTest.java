/*
 * Checks that Search finds a0a9, which mates at once, in under 2.5 seconds, and that searching
 * leaves the position as given: the same FEN and move number 1.
 */
package com.valberio.chineseChess.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearchTest {

	@Test
	public void findsMateAndLeavesPosition() {
		Position pos = new Position();
		String fen = "3k5/8R/9/9/9/9/9/9/9/R3K4 w - - 0 1";
		pos.fromFen(fen);
		long t = System.currentTimeMillis();
		int mv = new Search(pos, 12).searchMain(5000);
		assertTrue(System.currentTimeMillis() - t < 2500);
		assertEquals(PositionTest.mv("a0a9"), mv);
		assertEquals(fen, pos.toFen());
		assertEquals(1, pos.moveNum);
		assertTrue(pos.makeMove(mv));
		assertTrue(pos.isMate());
	}
}
