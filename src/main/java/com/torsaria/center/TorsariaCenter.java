/*
 * Connects an Android app to a remote account and data service. A single shared instance gathers
 * device, network and app details into one cached query string, and each request puts its own
 * pairs in front of it: login, auto-login, score upload, cloud key-value save and load, and a web
 * page view. The login tasks run in the background, parse the XML reply through buildDocument and
 * getNodeTrimValue, fill a UserInfo and save "userId;name;sid;" via WPSessionUtils. The other
 * methods read the sid back out of that saved string. Callers obtain the instance through
 * getInstance, and results arrive at the ResponseNotifier passed most recently.
 */
package com.torsaria.center;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.torsaria.center.util.WeakAsyncTask;
import com.torsaria.client.util.WPSessionUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TorsariaCenter {
	final static String APPID_NAME = "appid";
	final static String APP_ID_NAME = "app_id";
	final static String SID = "sid";
	final static String DEVICE_PLATFORM_TYPE = "android";
	private static final String SDK_TAG = "CenterSDK";
	/**
	 * Preference key under which a generated emulator device ID is stored, so later runs reuse the
	 * same ID.
	 */
	private static final String EMULATOR_DEVICE_ID = "emulatorDeviceId";
	private static final String PREFERENCE = "torsariaPreferences";
	public static final String LIBRARY_VERSION_NUMBER = "1.0";

	/**
	 * The one instance handed out by getInstance, created on the first call and held in a static
	 * field.
	 */
	private static TorsariaCenter torsariaConnect;

	/**
	 * Static, so a non-empty APP_ID passed to any getInstance call replaces it for every caller,
	 * but it reaches requests only when getParams runs again.
	 */
	private static String appID = "";
	private String user_name = "";
	private String password = "";
	private String sessionId = "";

	private String deviceID = "";
	private String mac_address = "";
	private String deviceName = "";
	private String deviceType = "";
	private String deviceOSVersion = "";
	private String deviceCountryCode = "";
	private String deviceLanguage = "";
	private String appVersion = "";
	private String libraryVersion = "";
	private String deviceBrand = "";
	private String location = "";
	private String number = "";
	private String simIMSI = "";
	private String netType = "";
	private int deviceScreenWidth = 0;
	private int deviceScreenHeight = 0;
	private static boolean hasWifiPermission = false;

	/**
	 * Query keys that getParams writes; their order there fixes the layout of urlParams.
	 */
	final String DEVICE_PHONE_NUMBER = "mid";
	final String LOCATION = "loc";
	final String NET_TYPE = "net";
	final String DEVICE_SIM_IMSI = "imsi";
	final String DEVICE_ID_NAME = "udid";
	final String DEVICE_NAME = "device_name";
	final String DEVICE_TYPE_NAME = "device_type";
	final String DEVICE_OS_VERSION_NAME = "os_version";
	final String DEVICE_COUNTRY_CODE = "country_code";
	final String DEVICE_LANGUAGE = "language";
	final String APP_VERSION_NAME = "app_version";
	final String CONNECT_LIBRARY_VERSION_NAME = "sdk_version";
	final String APP_ACT = "act";
	final String DEVICE_BRAND = "device_brand";
	
	final String DEVICE_SCREEN_WIDTH = "device_width";
	final String DEVICE_SCREEN_HEIGHT = "device_height";

	private UserInfo userInfo;
	private HashMap userData;
	/**
	 * Shared by all tasks: each call to login or postUserScore overwrites it, so a task still
	 * running reports to the notifier from the latest call.
	 */
	private ResponseNotifier notifier;

	private Context context;
	/**
	 * Cached query string from getParams, appended to every request. Only the constructor and
	 * LoginTask (after a successful login that returns a sid) rebuild it.
	 */
	private String urlParams = "";

	private LoginTask loginTask;
	private AutoLoginTask autologinTask;
	private PostScoreTask postScoreTask;

	/**
	 * Builds urlParams at once, so device and session data are captured when getInstance first
	 * runs.
	 */
	private TorsariaCenter(Context context) {
		this.context = context;
		this.urlParams = this.getParams(context);
	}

	/**
	 * Method : getInstance 入口方法
	 * 
	 * @param context
	 *            :上下文
	 * @param APP_ID
	 *            :平台分配
	 * @return TorsariaCenter:TorsariaCenter实例
	 */
	public static TorsariaCenter getInstance(Context context, String APP_ID) {
		// A null or empty APP_ID, as isNull judges it, leaves appID unchanged; a failure to save
		// it is only printed.
		if (SDKUtils.isNull(APP_ID) == false) {
			try {
				appID = APP_ID;
				WPSessionUtils.saveAppID(context, APP_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Later calls with another context still return the first instance, which keeps the first
		// context for all requests and intents.
		if (torsariaConnect == null) {
			torsariaConnect = new TorsariaCenter(context);
		}
		return torsariaConnect;
	}

	/**
	 * Method : getParams 拼凑基本参数方法
	 * 
	 * @param context
	 *            :上下文
	 * @return String:拼凑好的字符串
	 */
	private String getParams(Context ctx) {
		// Fills the fields first. The concatenation below writes a null field as the text "null",
		// so a missing IMSI gives "imsi=null".
		this.initParamsData(ctx);

		// build the parameter string from scratch
		urlParams = "";
		urlParams += APPID_NAME + "=" + appID + "&";
		urlParams += DEVICE_ID_NAME + "=" + deviceID + "&";
		urlParams += DEVICE_SIM_IMSI + "=" + simIMSI + "&";
		urlParams += DEVICE_PHONE_NUMBER + "=" + number + "&";
		urlParams += NET_TYPE + "=" + netType + "&";
		urlParams += LOCATION + "=" + location + "&";
		urlParams += APP_VERSION_NAME + "=" + appVersion + "&";
		urlParams += CONNECT_LIBRARY_VERSION_NAME + "=" + libraryVersion + "&";
		urlParams += DEVICE_NAME + "=" + deviceName + "&";
		urlParams += DEVICE_BRAND + "=" + deviceBrand + "&";
		urlParams += DEVICE_TYPE_NAME + "=" + deviceType + "&";
		urlParams += DEVICE_OS_VERSION_NAME + "=" + deviceOSVersion + "&";
		urlParams += DEVICE_COUNTRY_CODE + "=" + deviceCountryCode + "&";
		urlParams += DEVICE_LANGUAGE + "=" + deviceLanguage + "&";
		// act is the package name plus the context's simple class name, e.g. "com.game" and
		// MainActivity give "act=com.game.MainActivity".
		urlParams += APP_ACT + "=" + ctx.getPackageName() + "." + ctx.getClass().getSimpleName();
		
		// Screen size is added only when both dimensions were read as positive; otherwise the
		// string ends at act with no trailing "&".
		if(deviceScreenWidth > 0 && deviceScreenHeight > 0) {
			urlParams += "&";
			urlParams += DEVICE_SCREEN_WIDTH + "=" + deviceScreenWidth + "&";
			urlParams += DEVICE_SCREEN_HEIGHT + "=" + deviceScreenHeight;
		}
		// Only spaces are escaped and other characters are sent as they are, e.g. a model "Nexus
		// 5" is sent as "device_name=Nexus%205".
		urlParams = urlParams.replaceAll(" ", "%20");
		return urlParams;
	}

	/**
	 * Method : initParamsData 通过上下文获取参数数据方法
	 * 
	 * @param context
	 *            :上下文
	 */
	private void initParamsData(Context ctx) {
		try {
			// The saved session has the form "userId;name;sid;". split drops the trailing empty
			// part, so "u1;Ann;abc;" gives ["u1","Ann","abc"] and index 2 is the sid "abc".
			String str = WPSessionUtils.loadSession(ctx);
			if (str != null && str.contains(";"))
				sessionId = str.split(";")[2].replaceAll("\n", "").replaceAll(
						"\r", "");

			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			appVersion = pi.versionName;

			deviceType = DEVICE_PLATFORM_TYPE;
			deviceName = android.os.Build.MODEL;
			deviceBrand = android.os.Build.BRAND;
			deviceOSVersion = android.os.Build.VERSION.RELEASE;
			deviceCountryCode = Locale.getDefault().getCountry();
			deviceLanguage = Locale.getDefault().getLanguage();

			// If these lookups return null, the parameter string carries the text "null" for them.
			TelephonyManager telephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			simIMSI = telephonyManager.getSubscriberId();
			number = telephonyManager.getLine1Number();
			try {
				hasWifiPermission = SDKUtils.hasThePermission(ctx,
						"ACCESS_WIFI_STATE");
				// The MAC is read only with the permission and when isConnect passes. It gets a
				// "mac" prefix and loses its colons, e.g. "aa:bb:cc:dd:ee:ff" becomes
				// "macaabbccddeeff".
				if (hasWifiPermission) {
					if (SDKUtils.isConnect(ctx)) {
						WifiManager wifi_service = (WifiManager) ctx
								.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiinfo = wifi_service.getConnectionInfo();
						mac_address = "mac"
								+ wifiinfo.getMacAddress().replaceAll(":", "");
					} else {
						Log.w(SDK_TAG, "NetWork is not client.");
					}
				} else {
					Log.w(SDK_TAG,
							"Permission.ACCESS_WIFI_STATE is not found!");
				}
			} catch (Exception e) {
				// Exceptions here, such as no Wi-Fi info, are only logged, and mac_address keeps
				// its previous value.
				Log.w(
						SDK_TAG,
						"Permission.ACCESS_WIFI_STATE is not found or the device is Emulator, Please check it!");
			}
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) ctx
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();
				// A non-mobile active network reports its type name, such as "wifi"; a mobile one
				// reports its lowercased extra info instead. Any exception, including having no
				// active network, is ignored and leaves netType unchanged.
				if (activeNetInfo != null
						&& !activeNetInfo.getTypeName().toLowerCase()
								.equals("mobile")) {
					netType = activeNetInfo.getTypeName().toLowerCase();
				} else {
					netType = activeNetInfo.getExtraInfo().toLowerCase();
				}
				Log.d(SDK_TAG, "The net is: " + netType);
			} catch (Exception e) {

			}
			libraryVersion = LIBRARY_VERSION_NUMBER;
			// Private preferences file that holds the generated emulator ID.
			SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE,
					Context.MODE_PRIVATE);

			TelephonyManager telephonyManager2 = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager2 != null) {
				deviceID = telephonyManager2.getDeviceId();
				// A missing device ID becomes "0", so the zero test below treats it like an
				// all-zero ID.
				if (SDKUtils.isNull(deviceID)) {
					deviceID = "0";
				}
				try {
					deviceID = deviceID.toLowerCase();
					// An ID made only of zeros, with no MAC address, counts as an emulator. A
					// stored ID is reused if there is one; otherwise "EMULATOR" plus 32 random
					// characters from constantChars is lowercased and saved, giving a 40-character
					// ID that starts with "emulator".
					if (SDKUtils.isNull(deviceID.replaceAll("0", ""))
							&& mac_address.equals("")) {
						StringBuffer buff = new StringBuffer();
						buff.append("EMULATOR");

						String id = settings.getString(EMULATOR_DEVICE_ID,
								null);

						if (!SDKUtils.isNull(id)) {
							deviceID = id;
						} else {
							final String constantChars = "1234567890abcdefghijklmnopqrstuvw";
							final String randomStr = SDKUtils.getRandomString(
									constantChars, 32);
							buff.append(randomStr);
							deviceID = buff.toString().toLowerCase();
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(EMULATOR_DEVICE_ID, deviceID);
							// commit writes synchronously, so the next run finds the same ID.
							editor.commit();
						}
					} else {
						// An all-zero ID with a known MAC uses the "mac…" string as the device ID.
						if (SDKUtils.isNull(deviceID.replaceAll("0", ""))
								&& !SDKUtils.isNull(mac_address)) {
							deviceID = mac_address;
						}
					}
				} catch (Exception e) {
				}
			}else{
				// With no telephony service, deviceID stays null and is sent as "udid=null".
				deviceID = null;
			}
			
			try {
				WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
				// Width and height in pixels of the default display at the moment of the call, so
				// they follow the current orientation.
				deviceScreenWidth = windowManager.getDefaultDisplay().getWidth();
				deviceScreenHeight = windowManager.getDefaultDisplay().getHeight();
			} catch(Exception e) {
				
			}
			location = SDKUtils.getLocation(ctx);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 云存储(保存记录)
	 * 
	 * @param key
	 * @return :服务器返回结果、"error"(参数不符合要求)
	 */
	public String saveUserData(String key, String json) {
		// Returns "error" without sending anything unless the saved session yields a user id and
		// sid and the key passes isNull; otherwise returns the server's reply text.
		String userid = "";
		String sid = "";
		try {
			String str = WPSessionUtils.loadSession(this.context);
			if (str != null && str.contains(";")) {
				// userid is part 0 and sid part 2 of the saved "userId;name;sid;" string; a
				// malformed string makes the catch leave both empty.
				userid = str.split(";")[0].replaceAll("\n", "").replaceAll(
						"\r", "");
				sid = str.split(";")[2].replaceAll("\n", "").replaceAll("\r", "");
			}
		} catch (Exception e) {
		}
		String result = "error";
		String url_params = "";
		if (!SDKUtils.isNull(userid) && !SDKUtils.isNull(sid)
				&& !SDKUtils.isNull(key)) {
			TorsariaURLConnection wc = new TorsariaURLConnection(this.context);
			url_params += "userid" + "=" + userid + "&";
			// sid is added unless urlParams already contains "sid=". getParams writes no sid key,
			// so it is skipped only if some value happens to contain that text.
			if (this.urlParams.indexOf(SID + "=") < 0) {
				url_params += SID + "=" + sid + "&";
			}
			// Key and value are URL-encoded with the platform default charset. The order is
			// userid, sid, key, value, then urlParams.
			url_params += "key" + "=" + java.net.URLEncoder.encode(key) + "&";
			url_params += "value" + "=" + java.net.URLEncoder.encode(json) + "&";
			url_params += this.urlParams;
			result = wc.connectToURL(Config.USER_DATA_SAVE, url_params);
		}
		return result;
	}

	/**
	 * 云存储(读取记录)
	 * 
	 * @return :null(未登录)、Map<String, String> hashMap
	 *         :保存的对应的key-value哈希表
	 */
	public Map<String, String> loadUserData() {
		// Returns null when the saved session has no user id, an empty map when the reply is empty
		// or not valid JSON, and otherwise the entries merged from all items.
		Map<String, String> map = new HashMap<String, String>();
		String response = "";
		String url_params = "";
		String userid = "";
		String sid = "";
		try {
			String str = WPSessionUtils.loadSession(this.context);
			if (str != null && str.contains(";")) {
				userid = str.split(";")[0].replaceAll("\n", "").replaceAll(
						"\r", "");
				sid = str.split(";")[2].replaceAll("\n", "").replaceAll("\r", "");
			}
		} catch (Exception e) {
		}
		if (!SDKUtils.isNull(userid)) {
			url_params += "userid" + "=" + userid + "&";
			if (this.urlParams.indexOf(SID + "=") < 0) {
				url_params += SID + "=" + sid + "&";
			}
			url_params += this.urlParams;
			TorsariaURLConnection wc = new TorsariaURLConnection(this.context);
			response = wc.connectToURL(Config.USER_DATA_LOAD,
					url_params);
			if (!SDKUtils.isNull(response)) {
				try {
					org.json.JSONObject obj = new org.json.JSONObject(response);
					org.json.JSONArray items = obj.getJSONArray("items");
					// Every object in "items" is merged into one map, and a key repeated in a
					// later item overwrites the earlier value, e.g. [{"a":1},{"a":2,"b":3}] gives
					// a="2", b="3". Values are stored in their string form.
					for (int i = 0; i < items.length(); i++) {
						org.json.JSONObject item = items.getJSONObject(i);
						Iterator it = item.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							map.put(key, item.get(key).toString());
						}

					}

				} catch (JSONException e) {
					System.out.println("loadUserData error:" + e.getMessage());
				}
			}
		} else {
			map = null;
		}
		return map;
	}

	/**
	 * 获取用户信息
	 * 
	 * @return :UserInfo
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	private void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * 获取云存储数据
	 * 
	 * @return :HashMap
	 */
	public HashMap getUserData() {
		return userData;
	}

	private void setUserData(HashMap userData) {
		this.userData = userData;
	}

	/**
	 * 自动登录
	 * 
	 * @param notifier
	 */
	public void login(ResponseNotifier notifier) {
		// Runs the auto-login request with only urlParams; the result comes back later through
		// notifier under the tag "login".
		this.notifier = notifier;
		autologinTask = new AutoLoginTask(this.context);
		autologinTask.execute();
	}

	/**
	 * 上传积分
	 * 
	 * @param notifier
	 * @param score
	 */
	public void postUserScore(ResponseNotifier notifier, int score) {
		// The score is sent with sessionId, which comes from the session loaded at construction or
		// from a later login or score reply.
		this.notifier = notifier;
		postScoreTask = new PostScoreTask(this.context, score);
		postScoreTask.execute();
	}

	public void showWebpage() {
		this.showWebpage(null);
	}

	/**
	 * 展示页面
	 * 
	 * @param action
	 *            :页面名称
	 */
	public void showWebpage(String action) {
		String url_params = "";
		// A null or empty action becomes "", so the page URL ends in "page=&".
		if (SDKUtils.isNull(action)) {
			action = "";
		}
		String sid = "";
		try {
			String str = WPSessionUtils.loadSession(this.context);
			if (str != null && str.contains(";"))
				sid = str.split(";")[2].replaceAll("\n", "").replaceAll("\r",
						"");
		} catch (Exception e) {
		}
		// Same sid rule as saveUserData, but here the sid is read fresh from the saved session on
		// each call.
		if (this.urlParams.indexOf(SID + "=") < 0) {
			url_params += SID + "=" + sid + "&";
		}
		url_params += this.urlParams;

		// Starts TorsariaWebView on the stored context; Android requires FLAG_ACTIVITY_NEW_TASK
		// when that context is not an Activity.
		Intent intent = new Intent(context, TorsariaWebView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // context is the application's
		// The page name follows ACTION_PAGE, e.g. action "rank" gives the ACTION_PAGE prefix
		// followed by "rank&". The URL and the query string go to the activity as separate extras.
		intent.putExtra(Config.WEBVIEW_CLICK_URL, Config.ACTION_PAGE + action + "&");
		intent.putExtra(Config.WEBVIEW_PARAMS, url_params);
		context.startActivity(intent);
	}

	/**
	 * Explicit login with credentials. Unlike auto-login, its reply handler rebuilds urlParams
	 * after saving a new session.
	 */
	public void login(ResponseNotifier notifier, String userId,
			String password) {
		this.notifier = notifier;
		loginTask = new LoginTask(this.context, userId, password);
		loginTask.execute();
	}

	/**
	 * Sends the credentials in the background and keeps the raw reply in response for
	 * onPostExecute to parse; the null return value of doInBackground is not used.
	 */
	private class LoginTask extends WeakAsyncTask<Void, Void, Boolean, Context> {

		String userId;
		String password;
		String response = "";

		LoginTask(Context context, String userId, String password) {
			super(context);
			this.userId = userId;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Context context, Void... params) {
			TorsariaURLConnection wc = new TorsariaURLConnection(context);
			String url_params = "";
			// u and p are URL-encoded and placed before urlParams.
			url_params += "u" + "=" + java.net.URLEncoder.encode(userId) + "&";
			url_params += "p" + "=" + java.net.URLEncoder.encode(password) + "&";
			url_params += urlParams;
			response = wc.connectToURL(Config.LOGIN_URL, url_params);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Context context, Boolean result) {
			// Result "1" means success. Another result with error text reports that text, and
			// another result without error text calls no callback. A missing result reports "no
			// result", and any parse exception reports its message.
			if (!SDKUtils.isNull(response)) {
				try {
					Document document = buildDocument(response);
					if (document == null
							|| document.getElementsByTagName("root") == null) {
						return;
					}

					// 处理返回的结果
					String xml_result = getNodeTrimValue(document.getElementsByTagName("result"));
					String xml_errorMsg = getNodeTrimValue(document.getElementsByTagName("error"));

					if (!SDKUtils.isNull(xml_result)) {
						if ("1".equals(xml_result)) {
							String sid = getNodeTrimValue(document.getElementsByTagName("sid"));

							// 登录成功
							UserInfo userInfo = new UserInfo();
							if (document.getElementsByTagName("username") != null) {
								userInfo.setUserId(getNodeTrimValue(document.getElementsByTagName("username")));
							}

							if (document.getElementsByTagName("nickname") != null) {
								userInfo.setName(getNodeTrimValue(document.getElementsByTagName("nickname")));
							}

							if (document.getElementsByTagName("icon") != null) {
								userInfo.setIcon(getNodeTrimValue(document.getElementsByTagName("icon")));
							}

							if (document.getElementsByTagName("area") != null) {
								userInfo.setArea(getNodeTrimValue(document.getElementsByTagName("area")));
							}

							if (document.getElementsByTagName("sex") != null) {
								try {
									// A missing or non-numeric value makes parseInt throw; the
									// catch leaves that UserInfo field at its default.
									userInfo.setSex(Integer.parseInt(getNodeTrimValue(document.getElementsByTagName("sex"))));
								} catch (Exception e) {
								}
							}

							if (document.getElementsByTagName("age") != null) {
								try {
									userInfo.setAge(Integer.parseInt(getNodeTrimValue(document.getElementsByTagName("age"))));
								} catch (Exception e) {
								}
							}

							if (document.getElementsByTagName("integral") != null) {
								try {
									userInfo.setIntegral(Integer.parseInt(getNodeTrimValue(document.getElementsByTagName("integral"))));
								} catch (Exception e) {
								}
							}

							if (document.getElementsByTagName("level") != null) {
								try {
									userInfo.setLevel(Integer.parseInt(getNodeTrimValue(document.getElementsByTagName("level"))));
								} catch (Exception e) {
								}
							}

							// With a sid, the session is saved as "userId;name;sid;" and urlParams
							// is rebuilt so it reads the new session. Without one, success is
							// still reported but nothing is saved.
							if (!SDKUtils.isNull(sid)) {
								sessionId = sid;
								WPSessionUtils.saveSession(context, userInfo
										.getUserId()
										+ ";" + userInfo.getName() + ";" + sid
										+ ";");
								// getParams reruns initParamsData, so device data is read again
								// too.
								urlParams = getParams(context);
							}
							setUserInfo(userInfo);
							notifier.getResponse("login", "login ok");
						} else if (!SDKUtils.isNull(xml_errorMsg)) {

							// 登录失败
							notifier.getResponseFailed("login", xml_errorMsg);
						}
					} else {
						notifier.getResponseFailed("login", "no result");
					}

				} catch (Exception e) {
					notifier.getResponseFailed("login", e.getMessage());
					e.printStackTrace();
				}
			} else {
				// 服务器没有回应
				notifier.getResponseFailed("login", "no response");
			}
		}

	}

	/**
	 * Auto-login sends only urlParams, relying on the session data captured when urlParams was
	 * built.
	 */
	private class AutoLoginTask extends
			WeakAsyncTask<Void, Void, Boolean, Context> {

		String response = "";

		public AutoLoginTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Context context, Void... params) {
			TorsariaURLConnection wc = new TorsariaURLConnection(context);
			response = wc.connectToURL(Config.AUTO_LOGIN_URL, urlParams);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Context context, Boolean result) {
			if (!SDKUtils.isNull(response)) {
				try {
					Document document = buildDocument(response);
					if (document == null
							|| document.getElementsByTagName("root") == null) {
						return;
					}

					// 处理返回的结果
					String xml_result = getNodeTrimValue(document
							.getElementsByTagName("result"));
					String xml_errorMsg = getNodeTrimValue(document
							.getElementsByTagName("error"));

					if (!SDKUtils.isNull(xml_result)) {
						if ("1".equals(xml_result)) {

							UserInfo userInfo = new UserInfo();
							String sid = getNodeTrimValue(document
									.getElementsByTagName("sid"));

							if (document.getElementsByTagName("username") != null) {
								userInfo
										.setUserId(getNodeTrimValue(document
												.getElementsByTagName("username")));
							}

							if (document.getElementsByTagName("nickname") != null) {
								userInfo
										.setName(getNodeTrimValue(document
												.getElementsByTagName("nickname")));
							}

							if (document.getElementsByTagName("icon") != null) {
								userInfo.setIcon(getNodeTrimValue(document
										.getElementsByTagName("icon")));
							}

							if (document.getElementsByTagName("area") != null) {
								userInfo.setArea(getNodeTrimValue(document
										.getElementsByTagName("area")));
							}

							if (document.getElementsByTagName("sex") != null) {
								try {
									userInfo
											.setSex(Integer
													.parseInt(getNodeTrimValue(document
															.getElementsByTagName("sex"))));
								} catch (Exception e) {
								}
							}

							if (document.getElementsByTagName("age") != null) {
								try {
									userInfo
											.setAge(Integer
													.parseInt(getNodeTrimValue(document
															.getElementsByTagName("age"))));
								} catch (Exception e) {
								}
							}

							if (document.getElementsByTagName("integral") != null) {
								try {
									userInfo
											.setIntegral(Integer
													.parseInt(getNodeTrimValue(document
															.getElementsByTagName("integral"))));
								} catch (Exception e) {
								}
							}

							if (document.getElementsByTagName("level") != null) {
								try {
									userInfo
											.setLevel(Integer
													.parseInt(getNodeTrimValue(document
															.getElementsByTagName("level"))));
								} catch (Exception e) {
								}
							}

							// Unlike LoginTask, a success reply with no sid is reported as the
							// failure "user is null" and UserInfo is not stored; urlParams is not
							// rebuilt here.
							if (!SDKUtils.isNull(sid)) {
								sessionId = sid;
								WPSessionUtils.saveSession(context, userInfo
										.getUserId()
										+ ";" + userInfo.getName() + ";" + sid
										+ ";");
								setUserInfo(userInfo);
								notifier.getResponse("login", "login ok");
							} else {
								notifier.getResponseFailed("login",
										"user is null");
							}
						} else if (!SDKUtils.isNull(xml_errorMsg)) {

							// 登录失败
							notifier.getResponseFailed("login", xml_errorMsg);
						}
					} else {
						notifier.getResponseFailed("login", "no result");
					}

				} catch (Exception e) {
					notifier.getResponseFailed("login", e.getMessage());
					e.printStackTrace();
				}
			} else {
				// 服务器没有回应
				notifier.getResponseFailed("login", "no response");
			}
		}
	}

	private class PostScoreTask extends
			WeakAsyncTask<Void, Void, Boolean, Context> {

		String response;
		int score = 0;

		PostScoreTask(Context context, int score) {
			super(context);
			this.score = score;
		}

		@Override
		protected Boolean doInBackground(Context context, Void... params) {
			TorsariaURLConnection wc = new TorsariaURLConnection(context);
			String url_params = "";
			// Uses the in-memory sessionId rather than reading the saved session again.
			if (urlParams.indexOf(SID + "=") < 0) {
				url_params += SID + "=" + sessionId + "&";
			}
			url_params += "score" + "=" + score + "&";
			url_params += urlParams;
			response = wc.connectToURL(Config.POST_SCORE, url_params);
			return null;
		}

		@Override
		protected void onPostExecute(Context context, Boolean result) {
			if (!SDKUtils.isNull(response)) {
				try {
					Document document = buildDocument(response);
					if (document == null
							|| document.getElementsByTagName("root") == null) {
						
						return;
					}

					// 处理返回的结果
					String xml_result = getNodeTrimValue(document
							.getElementsByTagName("result"));
					String xml_errorMsg = getNodeTrimValue(document
							.getElementsByTagName("error"));
					if (!SDKUtils.isNull(xml_result)) {
						if ("1".equals(xml_result)) {
							String sid = getNodeTrimValue(document.getElementsByTagName("sid"));
							
							// A sid in the reply replaces sessionId in memory only; the saved
							// session stays as it was.
							if (!SDKUtils.isNull(sid)) {
								sessionId = sid;
							}
							// 上传成功
							notifier.getResponse("postUserScore", "ok");
						} else if (!SDKUtils.isNull(xml_errorMsg)) {

							// 上传失败
							notifier
									.getResponseFailed("postUserScore",
											xml_errorMsg);
						}
					} else {
						notifier.getResponseFailed("postUserScore", "no result");
					}

				} catch (Exception e) {
					notifier.getResponseFailed("postUserScore", e.getMessage());
					e.printStackTrace();
				}
			} else {
				// 服务器没有回应
				notifier.getResponseFailed("postUserScore", "no response");
			}
		}
	}

	/**
	 * Converts the reply to ISO-8859-1 bytes before parsing; the parser then decodes those bytes
	 * by its own rules.
	 */
	private Document buildDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations so no external entities are resolved
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		// Entity references are kept as nodes rather than replaced by their text.
		factory.setExpandEntityReferences(false);

		InputStream is = new ByteArrayInputStream(xml.getBytes("iso-8859-1"));
        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		return documentBuilder.parse(is);
	}

	/**
	 * Returns the trimmed, concatenated values of the direct children of the first matching
	 * element. It returns null when nothing matches or the text fails isNull; e.g. "<result> 1
	 * </result>" gives "1". A child element adds the text "null", since getNodeValue returns null
	 * for elements.
	 */
	private String getNodeTrimValue(final NodeList nodeList) {

		String result = null;

		Element item = ((Element) nodeList.item(0));
		if (item != null) {
			String temp = "";

			NodeList nodes = item.getChildNodes();
			for (int i = 0, iLen = nodes.getLength(); i < iLen; i++) {
				Node node = nodes.item(i);
				if (node != null) {
					temp += node.getNodeValue();
				}
			}

			if (!SDKUtils.isNull(temp)) {
				result = temp.trim();
			}
		}

		return result;
	}

	/**
	 * Endpoint URLs are built at class load from system properties with fallback hosts. Each API
	 * URL ends in "?", so callers append the query string directly.
	 */
	public static final class Config {
		protected static final String BASE_URL = System.getProperty("torsaria.center.base", "svc.sdkcenter.example");
		protected static final String WEB_URL = System.getProperty("torsaria.center.web", "sdkcenter.example");
		protected static final String GET_RANK = "http://" + BASE_URL
				+ "/api/getrank?";
		protected static final String START_UP = "http://" + BASE_URL
				+ "/api/startup?";
		protected static final String LOGIN_URL = "http://" + BASE_URL
				+ "/api/login?";
		protected static final String POST_SCORE = "http://" + BASE_URL
				+ "/api/postscore?";
		protected static final String USER_DATA_SAVE = "http://" + BASE_URL
				+ "/api/save_userdata?";
		protected static final String USER_DATA_LOAD = "http://" + BASE_URL
				+ "/api/load_userdata?";
		protected static final String HOSTNAME_CM_WAP = "10.0.0.172";
		protected static final String USER_REG = "http://" + BASE_URL
				+ "/api/reg?";
		protected static final String USER_EDIT = "http://" + WEB_URL
				+ "/user/editinfo?";
		protected static final String HOSTNAME_CT_WAP = "10.0.0.200";
		protected static final String AUTO_LOGIN_URL = "http://" + BASE_URL
				+ "/api/autologin?";
		/**
		 * Ends in "page=", so showWebpage appends the page name right after it.
		 */
		protected static final String ACTION_PAGE = "http://" + WEB_URL + "/sdk/getpage?page=";
		/**
		 * Intent extra keys, shared with TorsariaWebView.
		 */
		protected static final String WEBVIEW_CLICK_URL = "webView_click_url";
		protected static final String WEBVIEW_PARAMS = "webView_params";
	}
}
