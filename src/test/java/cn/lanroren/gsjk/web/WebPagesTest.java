package cn.lanroren.gsjk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;
import backend.Call;
import backend.TestBackend;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.bridgewebview.BridgeWebView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.points.PointsDetailAty;

import com.youzan.sdk.YouzanSDK;

/** The web page screens, driven as the WebView would drive them: through the clients each screen sets. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * Session id from the test backend's login. It is written to preferences before each test and
	 * expected back in URLs and bridge answers.
	 */
	private String guid;

	@Before
	public void setUp() {
		guid = TestBackend.login();
		// The preference file the screens read session and profile from; an exptime one hour ahead
		// keeps the session current for the whole test.
		RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0).edit().putString("guid", guid)
				.putLong("exptime", System.currentTimeMillis() + 3600000).putInt("khbh", 10001)
				.putString("nickname", "健走达人").putString("name", "张健").putInt("khxb", 1).putString("photo", "921")
				.commit();
	}

	private static Activity open(Class<? extends Activity> cls, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("url", url);
		// setup takes the activity through create, start and resume, so the screen has already
		// asked its WebView for the URL.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static WebView web(Activity activity, int id) {
		return (WebView) activity.findViewById(id);
	}

	private static String last(WebView web) {
		// Robolectric records loads instead of rendering, so this is whatever the screen last
		// asked for, javascript: calls included.
		return shadowOf(web).getLastLoadedUrl();
	}

	/** What the WebView does with the page the screen asked for: it becomes the current entry, and the screen's client hears it finished. */
	private static void loaded(WebView web) {
		ShadowWebView shadow = shadowOf(web);
		// Pushing the entry is what lets getUrl and the back history see the page; back navigation
		// depends on it.
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
	}

	/** A link in the page: the WebView asks the screen's client first, and loads the link itself when the client leaves it. */
	private static void tap(WebView web, String url) {
		ShadowWebView shadow = shadowOf(web);
		String before = shadow.getLastLoadedUrl();
		// A true answer means the client handled the link itself, as with tel: or sfmt:, so the
		// WebView must not load it.
		if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, url))
			web.loadUrl(url);
		// Only a new load counts as a finished page; a handled command that loads nothing leaves
		// the history untouched.
		if (shadow.getLastLoadedUrl() != before)
			loaded(web);
	}

	private static String enc(String text) throws Exception {
		// Command parameters carry Chinese text, so they are percent-encoded as UTF-8, the way a
		// page would send them.
		return URLEncoder.encode(text, "utf-8");
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets whatever the click posts to the main looper, such as finishing, run before the next
		// assertion.
		Screens.run(10);
	}

	private static String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	/** IsRefresh in the result the screen leaves for its opener (0 without one). */
	private static int refresh(Activity activity) {
		Intent result = shadowOf(activity).getResultIntent();
		// exit closes without a result, so this reads 0 there; error and complete leave IsRefresh
		// 1.
		return result == null ? 0 : result.getIntExtra("IsRefresh", 0);
	}

	@Test
	public void webViewAtyLoadsItsUrlFollowsThePageCommandsAndWalksBack() throws Exception {
		String help = Constants.baseUrl + "ORG/ZGRS/help/help.html?v=3"; // MeFragment's help
		Activity aty = open(WebViewAty.class, help);
		WebView web = web(aty, R.id.webMain);
		assertEquals(help, last(web));
		loaded(web);
		tap(web, Constants.baseUrl + "ORG/ZGRS/help/faq.html");
		// The screen hands a tel: link to the dialer as ACTION_DIAL instead of loading it.
		tap(web, "tel:4008001234");
		Intent dial = Screens.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());
		// cmd=show raises a dialog titled 信息, with the decoded desc as its message.
		tap(web, "sfmt://app?cmd=show&desc=" + enc("资料已保存"));
		assertEquals("信息", title());
		assertEquals("资料已保存", String.valueOf(shadowOf(dialog()).getMessage()));
		ok();
		tap(web, "sfmt://app?desc=" + enc("资料已保存")); // no command: nothing happens
		assertFalse(aty.isFinishing());

		// History holds help, then faq. The first back returns to help; the second, with nothing
		// behind it, closes the screen.
		aty.findViewById(R.id.imgBack).performClick();
		assertEquals(help, web.getUrl());
		aty.findViewById(R.id.imgBack).performClick();
		assertTrue(aty.isFinishing());

		// error and complete close asking the opener (TaskAty) to refresh once confirmed; exit just closes
		for (String cmd : new String[] { "error", "complete", "exit" }) {
			Activity page = open(WebViewAty.class, help);
			loaded(web(page, R.id.webMain));
			tap(web(page, R.id.webMain), "sfmt://app?cmd=" + cmd + "&desc=" + enc("任务已完成"));
			if (!cmd.equals("exit")) {
				// error is titled 错误 and complete 提示; after OK the screen is finishing.
				assertEquals(cmd.equals("error") ? "错误" : "提示", title());
				ok();
			}
			assertTrue(page.isFinishing());
			assertEquals(cmd.equals("exit") ? 0 : 1, refresh(page));
		}
	}

	@Test
	public void yjtBackStepsOverTheFormPage() throws Exception {
		Activity aty = open(YJTWebViewAty.class, Constants.weixinUrl); // HealthCenterAty's
		WebView web = web(aty, R.id.webMain);
		assertEquals(Constants.weixinUrl, last(web));
		loaded(web);
		tap(web, Constants.baseUrl + "MT/YJT/list.html");
		// Back skips the eqxiu form page: from it the screen returns to the start page, past
		// list.html.
		tap(web, Constants.baseUrl + "MT/YJT/eqxiu.html?id=8");
		aty.findViewById(R.id.imgBack).performClick();
		assertEquals(Constants.weixinUrl, web.getUrl());
		tap(web, "sfmt://app?cmd=exit");
		assertTrue(aty.isFinishing());
	}

	@Test
	public void dreShowsTheReportBarRunsItsScriptsAndBacksToTheList() throws Exception {
		// buildUrl wraps the target in the login page with the guid, as the two assertions below
		// show.
		String list = UrlHelper.buildUrl("url=~/MT/HE/DREList.aspx", guid); // HealthCenterAty's
		Activity aty = open(DREWebViewAty.class, list);
		WebView web = web(aty, R.id.webMain);
		assertTrue(last(web).startsWith(Constants.baseUrl));
		assertTrue(last(web).endsWith("MT/login.aspx?guid=" + guid + "&url=~/MT/HE/DREList.aspx"));
		loaded(web);
		// The report bar is hidden on the list and shown once a DREReport page has loaded.
		assertEquals(View.GONE, aty.findViewById(R.id.lineOpe).getVisibility());
		tap(web, Constants.baseUrl + "MT/HE/DREReport.aspx?id=7");
		assertEquals(View.VISIBLE, aty.findViewById(R.id.lineOpe).getVisibility());
		aty.findViewById(R.id.lineRepeatAssessment).performClick();
		// The bar's button runs a page function by loading a javascript: URL.
		assertEquals("javascript:repeat_Assessment()", last(web));

		aty.findViewById(R.id.imgBack).performClick();
		// Back from the report returns to the list without finishing; only back from the list
		// closes the screen.
		assertEquals(list, web.getUrl());
		assertFalse(aty.isFinishing());
		aty.findViewById(R.id.imgBack).performClick();
		assertTrue(aty.isFinishing());

		Activity failing = open(DREWebViewAty.class, list);
		loaded(web(failing, R.id.webMain));
		// An error command shows the 错误 dialog and closes the screen after OK.
		tap(web(failing, R.id.webMain), "sfmt://app?cmd=error&desc=" + enc("评估已过期"));
		assertEquals("错误", title());
		ok();
		assertTrue(failing.isFinishing());
	}

	@Test
	public void tcmBacksFromTheReportToTheHistoryAndRunsTheReportScripts() throws Exception {
		String start = UrlHelper.buildUrl("url=~/MT/HE/TCM.aspx", guid); // HealthCenterAty's
		String history = Constants.baseUrl + "MT/HE/TCMHistory.aspx", report = Constants.baseUrl + "MT/HE/TCMReport.aspx?CSID=3";
		Activity aty = open(TCMWebViewAty.class, start);
		WebView web = web(aty, R.id.webMain);
		assertEquals(start, last(web));
		loaded(web);
		tap(web, history);
		tap(web, report);
		assertEquals(View.VISIBLE, aty.findViewById(R.id.lineOpe).getVisibility());
		// Back from the report goes to the history page, not the start page, and keeps the screen
		// open.
		aty.findViewById(R.id.imgBack).performClick();
		assertEquals(history, web.getUrl());
		assertFalse(aty.isFinishing());
		tap(web, "sfmt://app?cmd=exit");
		assertTrue(aty.isFinishing());

		Activity second = open(TCMWebViewAty.class, start);
		web = web(second, R.id.webMain);
		loaded(web);
		tap(web, report);
		// The history button on the report bar calls go_AssessmentHistory in the page.
		second.findViewById(R.id.lineHistory).performClick();
		assertEquals("javascript:go_AssessmentHistory()", last(web));
		tap(web, "sfmt://app?cmd=error&desc=" + enc("报告不存在"));
		ok();
		assertTrue(second.isFinishing());
	}

	@Test
	public void storeCopiesTheCodeGoesToThePointsAndConfirmsGoingBack() throws Exception {
		// param is encoded once more inside the url argument, so its own & survives.
		String item = UrlHelper.buildUrl("url=~/MT/UBI/Store/StoreDetail.aspx&param=" + enc("spid=5&xsid=9"), guid); // MessageAty's
		Activity aty = open(StoreWebViewAty.class, item);
		WebView web = web(aty, R.id.webMain);
		assertEquals(item, last(web));
		loaded(web);
		// copy puts copyText on the clipboard and confirms with a toast.
		tap(web, "sfmt://app?cmd=copy&copyText=AB12CD");
		ClipboardManager clip = (ClipboardManager) aty.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("AB12CD", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("兑换码复制成功", ShadowToast.getTextOfLatestToast());

		// goto starts the activity named by action, with points as a string extra; resolving the
		// intent shows that this action maps to PointsDetailAty.
		tap(web, "sfmt://app?cmd=goto&action=" + enc("cn.lanroren.gsjk.points.pointsdetail") + "&points=" + enc("120"));
		Intent points = Screens.nextStarted();
		assertEquals("120", points.getStringExtra("points"));
		assertEquals(PointsDetailAty.class.getName(), aty.getPackageManager().resolveActivity(points, 0).activityInfo.name);

		tap(web, Constants.baseUrl + "MT/UBI/Store/Exchange.aspx");
		// Here complete does not close the screen: after OK it returns to the item page it opened
		// on.
		tap(web, "sfmt://app?cmd=complete&desc=" + enc("兑换成功"));
		assertEquals("提示", title());
		ok();
		assertEquals(item, web.getUrl());
		// error still closes the store screen after OK.
		tap(web, "sfmt://app?cmd=error&desc=" + enc("积分不足"));
		ok();
		assertTrue(aty.isFinishing());
	}

	/** What the bridge script does for WebViewJavascriptBridge.callHandler: one message through the page interface. */
	private static void pageCalls(WebView web, String message) throws Exception {
		// The object registered under BridgeWebView.JS_INTERFACE. Its send method is found by
		// reflection and made accessible, then called as the page script would call it.
		Object bridge = shadowOf(web).getJavascriptInterface(BridgeWebView.JS_INTERFACE);
		Method send = bridge.getClass().getMethod("send", String.class);
		send.setAccessible(true);
		send.invoke(bridge, message);
		// Answers return through evaluated JavaScript, so the looper is run before they are read.
		Screens.run(10);
	}

	@Test
	public void healthSecretaryPageGetsTheGuidAndOrgSnAndCanClose() throws Exception {
		String page = Constants.baseUrl + "MT/CARD/HealthSecret.html?ID=HS0001"; // HealthCenterAty's
		// PageTitle 1 goes with the title bar being shown, as checked below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridgeWebViewAty.class).putExtra("PageTitle", 1)
				.putExtra("url", page);
		Activity aty = Robolectric.buildActivity(BridgeWebViewAty.class, intent).setup().get();
		WebView web = web(aty, R.id.webView);
		assertEquals(page, last(web));
		assertEquals(View.VISIBLE, aty.findViewById(R.id.relTitleLay).getVisibility());
		loaded(web);
		// Once the page finishes, the screen injects the bridge script, seen in the last evaluated
		// JavaScript.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("callHandler"));

		pageCalls(web, "{\"handlerName\":\"getGUID\",\"data\":\"true\",\"callbackId\":\"cb_1\"}");
		// Each answer calls _handleResponse with the request's callbackId and a value: getGUID
		// gives the session guid, getORGSN the app key.
		assertEquals("WebViewJavascriptBridge._handleResponse(\"cb_1\",\"" + guid + "\");", shadowOf(web).getLastEvaluatedJavascript());
		pageCalls(web, "{\"handlerName\":\"getORGSN\",\"callbackId\":\"cb_2\"}");
		assertEquals("WebViewJavascriptBridge._handleResponse(\"cb_2\",\"" + AppKeys.appKey + "\");", shadowOf(web).getLastEvaluatedJavascript());
		// a name the screen doesn't handle still gets the default (empty) answer
		pageCalls(web, "{\"handlerName\":\"getPhone\",\"callbackId\":\"cb_3\"}");
		assertEquals("WebViewJavascriptBridge._handleResponse(\"cb_3\",\"\");", shadowOf(web).getLastEvaluatedJavascript());
		assertFalse(aty.isFinishing());
		// A finish message, which has no callbackId, closes the screen.
		pageCalls(web, "{\"handlerName\":\"finish\"}");
		assertTrue(aty.isFinishing());
	}

	private static Object field(Class<?> cls, Object of, String name) throws Exception {
		// Reads a private field; of is null for a static one, as with YouzanSDK.currentUser.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	@Test
	public void youzanShopRegistersTheUserLoadsAndReportsLeaving() throws Exception {
		BackendServer server = TestBackend.get();
		// Calls are appended to server.calls, so counting from this size keeps only the ones this
		// test makes.
		int before = server.calls.size();
		final Activity aty = open(YouZhanWebViewAty.class, Constants.shopUrl); // HealthCenterAty's
		WebView web = web(aty, R.id.webMain);
		Screens.run(10);
		assertEquals(Constants.shopUrl, last(web));
		// Opening the shop registers the user with the SDK. userId and nickName get an sf prefix
		// on khbh 10001 and the nickname from setUp; name and photo pass unchanged.
		Object user = field(YouzanSDK.class, null, "currentUser");
		assertEquals("sf10001", field(user.getClass(), user, "userId"));
		assertEquals("sf健走达人", field(user.getClass(), user, "nickName"));
		assertEquals("张健", field(user.getClass(), user, "userName"));
		assertEquals("921", field(user.getClass(), user, "avatar"));

		// back walks the shop's pages first, and only leaving the first one reports it
		loaded(web);
		tap(web, Constants.shopUrl + "#goods/1");
		// The hardware back key walks the shop history from #goods/1 back to the shop URL without
		// leaving.
		aty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Constants.shopUrl, web.getUrl());
		aty.findViewById(R.id.imgBack).performClick();
		// Leaving from the first page reports to the backend, so the test waits until the screen
		// is finishing.
		TestBackend.await(aty::isFinishing);
		int reports = 0;
		for (Call c : server.calls.subList(before, server.calls.size()))
			if ("3603".equals(c.get("method"))) {
				reports++;
				assertEquals(guid, c.getGuid());
			}
		assertEquals(1, reports);
	}
}
