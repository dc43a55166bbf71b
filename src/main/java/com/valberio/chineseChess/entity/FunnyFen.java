/*
 * Holds one saved position, with its FEN text, title, other, level, flag and _id, mirroring the
 * tablefen columns; it is Serializable with a fixed serialVersionUID.
 */
package com.valberio.chineseChess.entity;

import java.io.Serializable;

public class FunnyFen  implements Serializable {
	private static final long serialVersionUID = -4985139299323037858L;
	/**
	 * Status codes for flag; a new instance starts at STATUS_INIT.
	 */
	public static int STATUS_INIT=0;
	public static int STATUS_READ=1;
	public static int STATUS_FINISH=2;
	
	private String fenContent;
	private String title;
	private String other;
	private String level;
	private int flag=STATUS_INIT;
	
	/**
	 * Stays 0 until set, for example from the autoincrement key after a row is stored.
	 */
	private int _id;
	public String getFenContent() {
		return fenContent;
	}
	public int getFlag() {
		return flag;
	}
	public String getLevel() {
		return level;
	}
	public String getOther() {
		return other;
	}
	public String getTitle() {
		return title;
	}
	public int get_id() {
		return _id;
	}
	public void setFenContent(String fenContent) {
		this.fenContent = fenContent;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public void setOther(String other) {
		this.other = other;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	
}
