package cn.lanroren.gsjk.walk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.tencent.connect.share.QQShare;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.pedometer.StepCounterTest;
import cn.lanroren.gsjk.data.DataAccessTest;

/** Set-up shared by the walk tests: the seed user's session, empty local stores, and no uploads on the stand-in yet. */
class WalkTests {
	static final String UID = "10001";

	static BackendServer session() throws Exception {
		StepCounterTest.resetStepStore();
		DataAccessTest.resetLocalStore();
		BackendServer server = TestBackend.get();
		synchronized (server.store) {
			JSONObject user = server.store.seed.getJSONArray("users").getJSONObject(0);
			user.remove("stepDays");
			user.remove("runs");
		}
		Screens.session(UID);
		RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0).edit().putString("photo", "921")
				.putInt("khxb", 1).commit();
		return server;
	}

	static String guid() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0).getString("guid", "");
	}

	/** A day's totals as the step upload sends them (3122): 0.7 m and 0.04 kcal a step, times in seconds. */
	static void upload(BackendServer server, LocalDate date, int steps, int activeSec, int effectiveSec, int normalActiveSec) {
		assertTrue(server.dispatch("guid=" + guid() + "&method=3122&dtCLSJ=" + date + "&iSBLX=50&iSJBS=" + steps
				+ "&iBXJL=" + steps * 7 / 10 + "&dblRLXH=" + steps * 0.04 + "&iHDSJ=" + activeSec + "&iYXSJ="
				+ effectiveSec + "&iZCHD=" + normalActiveSec).optBoolean("Result"));
	}

	/** Sends the image of the share popup just shown to QQ and returns its file, checked to be a picture. */
	static String sharedImage() {
		QQShare.shared.clear();
		Screens.popup().findViewById(R.id.btn_qq).performClick();
		String path = QQShare.shared.get(0).getString("imageLocalUrl");
		assertTrue(new File(path).exists());
		assertNotNull(BitmapFactory.decodeFile(path));
		return path;
	}

	/** The kinds of overlay on the map, in the order drawn. */
	@SuppressWarnings("unchecked")
	static String overlays(Activity activity) throws Exception {
		Field f = BaiduMap.class.getDeclaredField("overlays");
		f.setAccessible(true);
		List<String> kinds = new ArrayList<String>();
		for (Object o : (List<Object>) f.get(((MapView) activity.findViewById(R.id.bmapView)).getMap()))
			kinds.add(o.getClass().getSimpleName());
		return kinds.toString();
	}
}
