package com.valberio.chineseChess.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A game record (PGN): its tags, its moves and comments, and the conversion between a move and
 * its Chinese notation. Step 0 is the start position, step k the position after k moves.
 */
public class PgnFile {
	private static final String[] TAGS = { "Event", "Round", "Date", "Site", "RedTeam", "Red", "RedElo",
			"BlackTeam", "Black", "BlackElo", "ECCO", "Opening", "Variation", "Result", "FEN" };
	private static final String[] RESULTS = { "*", "1-0", "1/2-1/2", "0-1" };
	private static final String RED_DIGITS = "一二三四五六七八九", BLACK_DIGITS = "１２３４５６７８９";
	// notation characters and their side-free form: pieces as WXF letters, 前/进 '+', 后/退 '-', 平 '.'
	private static final String CHARS = "帅帥将將仕士相象E马馬傌H车車俥炮砲包兵卒前后後中进進退平=＋－．";
	private static final String CANON = "KKKKAABBBNNNNRRRCCCPP+--M++-..+-.";

	private final Map<String, String> tags = new HashMap<String, String>();
	private final Map<Integer, String> comments = new HashMap<Integer, String>();
	private final List<Integer> moves = new ArrayList<Integer>();
	private final List<String> lstChin = new ArrayList<String>();
	private final StringBuilder bufferPgn = new StringBuilder();

	public PgnFile() {
	}

	/** Reads a record: tags, then moves in Chinese, WXF or ICCS notation with {comments}. */
	public PgnFile(LineInputStream in) {
		String line;
		while ((line = in.readLine()) != null) {
			bufferPgn.append(line).append('\n');
		}
		String text = bufferPgn.toString();
		Position pos = null;
		int i = 0, n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '{' || c == '[') {
				int j = text.indexOf(c == '{' ? '}' : ']', i);
				j = j < 0 ? n : j;
				String s = text.substring(i + 1, j).trim();
				if (c == '[') {
					int q = s.indexOf('"');
					if (q > 0) {
						tags.put(s.substring(0, q).trim(), s.substring(q + 1, Math.max(q + 1, s.lastIndexOf('"'))));
					}
				} else if (s.length() > 0) {
					String old = comments.get(moves.size());
					comments.put(moves.size(), old == null ? s : old + "\n" + s);
				}
				i = j + 1;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else {
				int j = i;
				while (j < n && !Character.isWhitespace(text.charAt(j)) && text.charAt(j) != '{' && text.charAt(j) != '[') {
					j++;
				}
				String s = text.substring(i, j).replaceFirst("^\\d+\\.+", "");
				i = j;
				if (s.length() < 4) {
					continue;
				}
				if (pos == null) {
					pos = new Position();
					pos.fromFen(getFenContent().length() > 0 ? getFenContent() : Position.STARTUP_FEN[0]);
				}
				int mv = chineseToMove(pos, s);
				if (mv > 0) {
					lstChin.add(moveToChinese(pos, mv));
					moves.add(mv);
					pos.makeMove(mv);
				}
			}
		}
	}

	/** The notation of mv in pos, before it is made: 炮二平五, 马８进７, 前车退一. */
	public static String moveToChinese(Position pos, int mv) {
		int src = Position.SRC(mv), dst = Position.DST(mv);
		int pc = pos.squares[src], sd = pc >> 4, pt = pc & 7;
		if (sd == 1) {
			// seen from black's side, black moves read like red's
			src = Position.SQUARE_FLIP(src);
			dst = Position.SQUARE_FLIP(dst);
		}
		int xs = Position.FILE_X(src), ys = Position.RANK_Y(src), xd = Position.FILE_X(dst), yd = Position.RANK_Y(dst);
		String digits = sd == 0 ? RED_DIGITS : BLACK_DIGITS;
		String name = String.valueOf((sd == 0 ? "帅仕相马车炮兵" : "将士象马车炮卒").charAt(pt));
		String head = name + digits.charAt(11 - xs);
		// advisors and bishops sharing a file need no 前/后: only the front one can retreat
		if (pt > 2) {
			int ahead = 0, total = 0, files = 0;
			for (int x = 3; x <= 11; x++) {
				int k = 0;
				for (int y = 3; y <= 12; y++) {
					int sq = Position.COORD_XY(x, y);
					if (pos.squares[sd == 0 ? sq : Position.SQUARE_FLIP(sq)] == pc) {
						k++;
						if (x == xs) {
							total++;
							ahead += y < ys ? 1 : 0;
						}
					}
				}
				files += k > 1 ? 1 : 0;
			}
			if (total > 1) {
				String order = total == 2 ? "前后" : total == 3 ? "前中后" : digits;
				// pawns doubled on two files: the file stands for the piece
				head = order.charAt(ahead) + (files > 1 ? String.valueOf(digits.charAt(11 - xs)) : name);
			}
		}
		if (ys == yd) {
			return head + "平" + digits.charAt(11 - xd);
		}
		return head + (yd < ys ? "进" : "退") + digits.charAt(pt >= 1 && pt <= 3 ? 11 - xd : Math.abs(ys - yd) - 1);
	}

	/** The legal move that s names in pos (Chinese, WXF or ICCS notation), 0 when none. */
	public static int chineseToMove(Position pos, String s) {
		String t = s.trim().toLowerCase().replace("-", "");
		if (t.matches("[a-i][0-9][a-i][0-9]")) {
			int mv = Position.MOVE(Position.COORD_XY(t.charAt(0) - 'a' + 3, 12 - t.charAt(1) + '0'),
					Position.COORD_XY(t.charAt(2) - 'a' + 3, 12 - t.charAt(3) + '0'));
			if (pos.legalMove(mv) && pos.makeMove(mv)) {
				pos.undoMakeMove();
				return mv;
			}
			return 0;
		}
		String c = canon(s);
		int[] mvs = new int[Position.MAX_GEN_MOVES];
		int count = pos.generateMoves(mvs);
		for (int i = 0; i < count; i++) {
			if (canon(moveToChinese(pos, mvs[i])).equals(c) && pos.makeMove(mvs[i])) {
				pos.undoMakeMove();
				return mvs[i];
			}
		}
		return 0;
	}

	private static String canon(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toUpperCase().toCharArray()) {
			int i = CHARS.indexOf(c);
			int d = Math.max(Math.max(RED_DIGITS.indexOf(c), BLACK_DIGITS.indexOf(c)), "123456789".indexOf(c));
			if (d >= 0) {
				sb.append((char) ('1' + d));
			} else if (i >= 0) {
				sb.append(CANON.charAt(i));
			} else if (!Character.isWhitespace(c) && c != '　') {
				sb.append(c);
			}
		}
		// WXF tandem pieces: C+.5 is +C.5
		if (sb.length() == 4 && Character.isLetter(sb.charAt(0)) && "+-".indexOf(sb.charAt(1)) >= 0) {
			char c = sb.charAt(0);
			sb.setCharAt(0, sb.charAt(1));
			sb.setCharAt(1, c);
		}
		return sb.toString();
	}

	/** The record in PGN; comments.get(k) is the comment at step k (0: before the first move). */
	public String toPgnString(List<String> comments, List<String> moves) {
		StringBuilder sb = new StringBuilder("[Game \"Chinese Chess\"]\n");
		for (String tag : TAGS) {
			if (getTag(tag).length() > 0) {
				sb.append('[').append(tag).append(" \"").append(getTag(tag)).append("\"]\n");
			}
		}
		for (int k = 0; k <= moves.size(); k++) {
			if (k > 0) {
				sb.append(k % 2 == 1 ? (k + 1) / 2 + ". " : " ").append(moves.get(k - 1)).append(k % 2 == 0 ? "\n" : "");
			}
			if (comments != null && k < comments.size() && comments.get(k) != null && comments.get(k).length() > 0) {
				sb.append(k % 2 == 1 ? " {" : "{").append(comments.get(k)).append(k % 2 == 1 ? "}" : "}\n");
			}
		}
		return sb.append(moves.size() % 2 == 1 ? "\n" : "").append(getTag("Result")).append('\n').toString();
	}

	/** A tag's value, "" when absent. */
	public String getTag(String name) {
		String value = tags.get(name);
		return value == null ? "" : value;
	}

	public String getEvent() {
		return getTag("Event");
	}

	public String getOpening() {
		return getTag("Opening");
	}

	/** The start position's FEN, "" for the standard start. */
	public String getFenContent() {
		return getTag("FEN");
	}

	/** 1 red won, 2 draw, 3 black won, 0 unknown. */
	public int getResult() {
		for (int i = 1; i < RESULTS.length; i++) {
			if (RESULTS[i].equals(getTag("Result"))) {
				return i;
			}
		}
		return 0;
	}

	public void setEvent(String event) {
		tags.put("Event", event);
	}

	public void setDate(String date) {
		tags.put("Date", date);
	}

	public void setRed(String red) {
		tags.put("Red", red);
	}

	public void setBlack(String black) {
		tags.put("Black", black);
	}

	public void setFenContent(String fen) {
		tags.put("FEN", fen);
	}

	public void setResult(int result) {
		tags.put("Result", RESULTS[result]);
	}

	/** Steps 0 .. getMaxMoves() - 1: the start and the position after each move; 0 with no move. */
	public int getMaxMoves() {
		return moves.isEmpty() ? 0 : moves.size() + 1;
	}

	/** The i-th move (0-based) in Position's encoding. */
	public int getMove(int i) {
		return moves.get(i);
	}

	public List<String> getLstChin() {
		return lstChin;
	}

	/** The comment at step k, "" where there is none. */
	public String comment(int step) {
		String s = comments.get(step);
		return s == null ? "" : s;
	}

	public StringBuilder getBufferPgn() {
		return bufferPgn;
	}
}
