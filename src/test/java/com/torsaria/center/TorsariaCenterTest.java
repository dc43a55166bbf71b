/*
 * Runs the Torsaria client against the local servers to check its account features. These are
 * automatic and password login, score posting, saved user data, and the user page in a WebView.
 * Each test starts with a cleared torsariaConnect field and a new center. Replies come through a
 * ResponseNotifier, and the test polls for them while draining the main looper.
 */
package com.torsaria.center;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsaria.client.util.WPSessionUtils;
import com.valberio.standin.StandIns;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorsariaCenterTest {
	private Application app;
	private TorsariaCenter center;

	@BeforeClass
	public static void standIn() throws Exception {
		// Started once per class, before any test talks to the network.
		StandIns.start();
	}

	@Before
	public void setUp() throws Exception {
		// Nulls the static field torsariaConnect by reflection before getInstance runs, so no test
		// sees the value an earlier test left there.
		Field single = TorsariaCenter.class.getDeclaredField("torsariaConnect");
		single.setAccessible(true);
		single.set(null, null);
		app = RuntimeEnvironment.getApplication();
		center = TorsariaCenter.getInstance(app, "test");
	}

	/**
	 * Keeps the last success text or error text; both stay null until a callback runs.
	 */
	private static class Reply implements ResponseNotifier {
		String ok, failed;

		public void getResponse(String url, String response) {
			ok = response;
		}

		public void getResponseFailed(String url, String error) {
			failed = error;
		}
	}

	/**
	 * Polls up to 2000 times at 10 ms each, about 20 s in all, and idles the main looper so that
	 * callbacks posted to it run. On timeout it returns with both fields still null, and the
	 * caller's assertion then fails.
	 */
	private static Reply await(Reply r) throws InterruptedException {
		for (int i = 0; i < 2000 && r.ok == null && r.failed == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return r;
	}

	/**
	 * Logs in without an id or password, which must succeed, and returns the user that this login
	 * filled in.
	 */
	private UserInfo autoLogin() throws InterruptedException {
		Reply r = new Reply();
		center.login(r);
		assertEquals("login ok", await(r).ok);
		return center.getUserInfo();
	}

	@Test
	public void autoLoginGivesUserAndSession() throws Exception {
		UserInfo user = autoLogin();
		assertTrue(user.getName().endsWith(user.getUserId()));
		// The saved session begins with the user id and the name, separated by semicolons.
		assertTrue(WPSessionUtils.loadSession(app).startsWith(user.getUserId() + ";" + user.getName() + ";"));
		assertEquals("icon.png", user.getIcon());
		assertEquals("北京", user.getArea());
	}

	@Test
	public void passwordLoginGivesIconAndArea() throws Exception {
		// The third semicolon field of the saved session is the sid used by the page requests.
		String id = autoLogin().getUserId(), sid = WPSessionUtils.loadSession(app).split(";")[2];
		String page = new TorsariaURLConnection(app).connectToURL(TorsariaCenter.Config.ACTION_PAGE, "userinfo&sid=" + sid);
		Reply r = new Reply();
		// Keeps only the run of digits after the 密码： label on the user info page and logs in with
		// it as the password.
		center.login(r, id, page.replaceAll("(?s).*密码：(\\d+).*", "$1"));
		assertEquals("login ok", await(r).ok);
		assertEquals("icon.png", center.getUserInfo().getIcon());
		assertEquals("北京", center.getUserInfo().getArea());
	}

	@Test
	public void postReplyIsUnzipped() throws Exception {
		assertTrue(new TorsariaURLConnection(app).connectPostToURL(TorsariaCenter.Config.AUTO_LOGIN_URL, "")
				.contains("<result>1</result>"));
	}

	@Test
	public void wrongPasswordRefusedWithServerMessage() throws Exception {
		Reply r = new Reply();
		// A password that does not match must be refused with the server's own message and no
		// success callback.
		center.login(r, autoLogin().getUserId(), "wrong%");
		assertEquals("密码错误", await(r).failed);
		assertNull(r.ok);
	}

	@Test
	public void postedScoreRaisesIntegral() throws Exception {
		int before = autoLogin().getIntegral();
		Reply r = new Reply();
		center.postUserScore(r, 30);
		assertEquals("ok", await(r).ok);
		// A fresh login reads the integral again; it must have grown by exactly the 30 that was
		// posted.
		assertEquals(before + 30, autoLogin().getIntegral());
	}

	@Test
	public void userDataSavedAndLoaded() throws Exception {
		// Nothing has been saved and nobody is logged in yet, so loading gives null.
		assertNull(center.loadUserData());
		autoLogin();
		// A key containing &, = and % must come back unchanged, which would fail if it were not
		// escaped in the request.
		center.saveUserData("best&a=%", "{\"score\": 5}");
		assertEquals("{\"score\": 5}", center.loadUserData().get("best&a=%"));
	}

	@Test
	public void userPageOpensWithSession() throws Exception {
		autoLogin();
		center.showWebpage("userinfo");
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The WebView is found by id 2 in the activity that the started intent opens.
		WebView web = Robolectric.buildActivity(TorsariaWebView.class, intent).setup().get().findViewById(2);
		String sid = WPSessionUtils.loadSession(app).split(";")[2];
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://" + TorsariaCenter.Config.WEB_URL
				+ "/sdk/getpage?page=userinfo&sid=" + sid + "&"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link to another site is not loaded here; it becomes an ACTION_VIEW intent.
		client.shouldOverrideUrlLoading(web, "http://other.example/");
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		String own = "http://" + TorsariaCenter.Config.WEB_URL + "/user/editinfo?";
		// A link on the service's own web host stays in the same WebView.
		client.shouldOverrideUrlLoading(web, own);
		assertEquals(own, shadowOf(web).getLastLoadedUrl());
	}
}
