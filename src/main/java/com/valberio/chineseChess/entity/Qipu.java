/*
 * Holds the header data of one recorded game: event, round, date and site, the team, name and
 * rating of each side, the ECCO code, opening and variation, the move count, the result and which
 * side moves first, plus a hash and a download URL. Every string field starts empty and every int
 * at 0. The only constructor assigns all of them, so these defaults never show through an object
 * it builds.
 */
package com.valberio.chineseChess.entity;

public class Qipu {
	/**
	 * Because the constructor assigns every field, passing null for a string replaces this empty
	 * default with null.
	 */
	private String event="";//赛事
	private String round="";//轮次
	private String date="";//比赛日期
	private String site="";//比赛地点
	private String redTeam="";//红方所在单位或团体
	private String red="";//红方姓名
	private String redElo="";//红方等级分/积分
	private String blackTeam="";//黑方所在单位或团体
	private String black="";//黑方姓名
	private String blackElo="";//黑方等级分/积分
	private String ecco="";//ECCO编码
	private String opening="";//开局
	private String variation="";//开局变例 
	private int maxMoves=0;//最大回合数
	private int result=0;//比赛结果
	private int sdStart=0;//0表示红方先走，1表示黑方先走
	private String hash="";
	private String downurl="";
	/**
	 * The parameters are not in field order: hash, downurl, ecco, opening, variation, maxMoves,
	 * result and sdStart come first, then event through blackElo. Most neighbouring parameters are
	 * Strings, so swapping two of them still compiles and silently misfiles the data.
	 */
	public Qipu(String hash, String downurl, String ecco,
			String opening, String variation, int maxMoves,
			int result, int sdStart, String event, String round,
			String date, String site, String redTeam, String red,
			String redElo, String blackTeam, String black,
			String blackElo) {
		super();
		this.hash = hash;
		this.downurl = downurl;
		this.ecco = ecco;
		this.opening = opening;
		this.variation = variation;
		this.maxMoves = maxMoves;
		this.result = result;
		this.sdStart = sdStart;
		this.event = event;
		this.round = round;
		this.date = date;
		this.site = site;
		this.redTeam = redTeam;
		this.red = red;
		this.redElo = redElo;
		this.blackTeam = blackTeam;
		this.black = black;
		this.blackElo = blackElo;
	}
	public String getBlack() {
		return black;
	}
	public String getBlackElo() {
		return blackElo;
	}
	public String getBlackTeam() {
		return blackTeam;
	}
	public String getDate() {
		return date;
	}
	public String getDownurl() {
		return downurl;
	}
	public String getEcco() {
		return ecco;
	}
	public String getEvent() {
		return event;
	}
	public String getHash() {
		return hash;
	}
	public int getMaxMoves() {
		return maxMoves;
	}
	public String getOpening() {
		return opening;
	}
	public String getRed() {
		return red;
	}
	public String getRedElo() {
		return redElo;
	}
	public String getRedTeam() {
		return redTeam;
	}
	public int getResult() {
		return result;
	}
	public String getRound() {
		return round;
	}
	public int getSdStart() {
		return sdStart;
	}
	public String getSite() {
		return site;
	}
	public String getVariation() {
		return variation;
	}
	/**
	 * Setters change single fields after construction without checks; result and sdStart accept
	 * any int.
	 */
	public void setBlack(String black) {
		this.black = black;
	}
	public void setBlackElo(String blackElo) {
		this.blackElo = blackElo;
	}
	public void setBlackTeam(String blackTeam) {
		this.blackTeam = blackTeam;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}
	public void setEcco(String ecco) {
		this.ecco = ecco;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public void setMaxMoves(int maxMoves) {
		this.maxMoves = maxMoves;
	}
	public void setOpening(String opening) {
		this.opening = opening;
	}
	public void setRed(String red) {
		this.red = red;
	}
	public void setRedElo(String redElo) {
		this.redElo = redElo;
	}
	public void setRedTeam(String redTeam) {
		this.redTeam = redTeam;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public void setRound(String round) {
		this.round = round;
	}
	public void setSdStart(int sdStart) {
		this.sdStart = sdStart;
	}
	public void setSite(String site) {
		this.site = site;
	}
	public void setVariation(String variation) {
		this.variation = variation;
	} 
}
