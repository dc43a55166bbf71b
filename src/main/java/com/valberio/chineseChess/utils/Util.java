/*
 * Clamps value into the inclusive range from min to max.
 */
package com.valberio.chineseChess.utils;

public class Util {

	public static int MIN_MAX(int min, int value, int max) {
		return value < min ? min : (value > max ? max : value);
	}
}
