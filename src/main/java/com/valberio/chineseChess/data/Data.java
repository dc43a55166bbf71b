package com.valberio.chineseChess.data;

/**
 * The game's shared state. rsData holds 512 bytes: [0] non-zero when [256..511] hold a saved
 * board, [16] side (1 = flipped), [17] handicap 0..3, [18] level 0..2.
 */
public class Data {
	public static byte[] rsData = new byte[512];
	public static boolean flipped;
	public static int handicap;
	public static int level;

	/**
	 * No saved game, the settings bytes cleared.
	 */
	public static void reInit() {
		for (int i = 0; i < rsData.length; i++) {
			rsData[i] = 0;
		}
	}
}
