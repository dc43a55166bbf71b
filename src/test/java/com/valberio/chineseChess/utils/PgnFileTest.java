/*
 * Tests PgnFile reading one game in three move notations, writing a game and reading it back, and
 * naming front and back pieces that share a file. The read helper feeds it GBK bytes through
 * LineInputStream.
 */
package com.valberio.chineseChess.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PgnFileTest {
	private static final List<String> MOVES = Arrays.asList("炮二平五", "马８进７", "马二进三", "车９平８");

	private static PgnFile read(String text) throws Exception {
		return new PgnFile(new LineInputStream(new ByteArrayInputStream(text.getBytes("GBK"))));
	}

	@Test
	public void readsEachNotation() throws Exception {
		// The three games differ only in move notation: Chinese, piece letters with digits, and
		// board coordinates. The last one has no line breaks at all.
		String[] texts = { "1. 炮二平五 马８进７\n2. 马二进三 {屏风马} 车９平８\n1-0\n",
				"1. C2.5 H8+7\n2. H2+3 {屏风马} R9.8\n1-0\n", "1. h2-e2 h9g7 2. h0g2 {屏风马} i9-h9 1-0\n" };
		for (String text : texts) {
			PgnFile pgn = read("[Event \"甲级联赛\"]\n[Result \"1-0\"]\n{开局}\n" + text);
			assertEquals(MOVES, pgn.getLstChin());
			// Four moves give 5 here, while the game with no moves at the end gives 0.
			assertEquals(5, pgn.getMaxMoves());
			assertEquals("甲级联赛", pgn.getEvent());
			assertEquals(1, pgn.getResult());
			// Comment 0 comes before the first move, and comment n follows move n, so {屏风马} after
			// the third move is comment 3.
			assertEquals("开局", pgn.comment(0));
			assertEquals("", pgn.comment(1));
			assertEquals("屏风马", pgn.comment(3));
			assertEquals(Position.MOVE(Position.COORD_XY(10, 10), Position.COORD_XY(7, 10)), pgn.getMove(0));
		}
		assertEquals(0, read("[Event \"x\"]\n{无着法}\n*\n").getMaxMoves());
	}

	@Test
	public void writesWhatItReads() throws Exception {
		PgnFile out = new PgnFile();
		out.setFenContent(Position.STARTUP_FEN[1]);
		out.setResult(3);
		out.setRed("红方");
		// The list index is the comment index, and "" and null both write no comment there.
		PgnFile in = read(out.toPgnString(Arrays.asList("", "中炮", null, "开局"), MOVES));
		assertEquals(MOVES, in.getLstChin());
		assertEquals(Position.STARTUP_FEN[1], in.getFenContent());
		assertEquals(3, in.getResult());
		assertEquals("中炮", in.comment(1));
		assertEquals("开局", in.comment(3));
	}

	@Test
	public void tandemPieces() {
		String fen = "3k5/9/8c/9/R7c/9/R8/9/9/5K3 ";
		Position pos = new Position();
		pos.fromFen(fen + "w - - 0 1");
		// The rooks stand at (3,7) and (3,9). For Red, the one with the smaller y is nearer Black,
		// so it is the front rook.
		int front = Position.MOVE(Position.COORD_XY(3, 7), Position.COORD_XY(3, 6));
		assertEquals("前车进一", PgnFile.moveToChinese(pos, front));
		assertEquals(front, PgnFile.chineseToMove(pos, "前车进一"));
		assertEquals(Position.MOVE(Position.COORD_XY(3, 9), Position.COORD_XY(3, 8)), PgnFile.chineseToMove(pos, "后车进一"));
		pos.fromFen(fen + "b - - 0 1");
		// With Black to move, front and back swap: the cannon at (11,5) is the back one, and going
		// from y 5 to y 4 is a retreat for Black.
		int back = Position.MOVE(Position.COORD_XY(11, 5), Position.COORD_XY(11, 4));
		assertEquals("后炮退１", PgnFile.moveToChinese(pos, back));
		assertEquals(back, PgnFile.chineseToMove(pos, "C--1"));
		assertEquals(Position.MOVE(Position.COORD_XY(11, 7), Position.COORD_XY(10, 7)), PgnFile.chineseToMove(pos, "前炮平８"));
	}
}
