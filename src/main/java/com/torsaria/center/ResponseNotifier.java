package com.torsaria.center;

public interface ResponseNotifier {
	/**
	 * 当请求到数据时，通知
	 * @param sUrl
	 * @param sResponseString
	 */
	public abstract void getResponse(String sUrl, String sResponseString);
	/**
	 * 当请求数据失败时,通知
	 * @param sUrl
	 * @param sError
	 */
	public abstract void getResponseFailed(String sUrl, String sError);
}
