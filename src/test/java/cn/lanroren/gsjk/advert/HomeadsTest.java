package cn.lanroren.gsjk.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.base.util.AppConfig;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.event.SubjectEventAty;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.web.WebViewAty;

/** The full-screen ad the main screen's sync stored: shown from the health tab's logo. */
@RunWith(RobolectricTestRunner.class)
public class HomeadsTest {

	@Test
	public void theSyncedAdShowsATapOpensItsTargetAndSkipCloses() throws Exception {
		BackendServer server = TestBackend.get();
		Context app = RuntimeEnvironment.getApplication();
		Screens.session("10001");
		// the server's ad gets a new picture, which the main screen's sync fetches and keeps
		JSONObject ad;
		String mid;
		synchronized (server.store) {
			ad = server.store.seed.getJSONArray("ads").getJSONObject(0);
			mid = ad.getString("MID");
			ad.put("MID", server.store.putMedia(server.store.media(mid)));
		}
		File image = new File(AppConfig.appDirectory + "Image/" + ad.getString("MID") + ".image");
		Screens.bindStepService();
		Activity main = Screens.open(MainAty.class);
		TestBackend.await(() -> DataAccess.getActivityList(app, 3) != null && image.exists());
		assertEquals(ad.getString("MID"), DataAccess.getActivityList(app, 3).get(0).get("MID"));

		// the health tab's logo opens the ad; a tap opens the themed events
		Intent opened = Screens.clicked(main, R.id.imgLogo);
		assertEquals(HomeadsAty.class.getName(), opened.getComponent().getClassName());
		Activity ads = Screens.open(opened);
		assertEquals(ad.getString("ACT"), ads.findViewById(R.id.relads).getTag());
		assertEquals(SubjectEventAty.class.getName(), Screens.clicked(ads, R.id.relads).getComponent().getClassName());
		assertTrue(ads.isFinishing());

		// skip closes it and opens nothing
		Activity again = Screens.open(HomeadsAty.class);
		assertNull(Screens.clicked(again, R.id.txtSkip));
		assertTrue(again.isFinishing());

		// an ad with a web page opens it
		Hashtable<String, String> row = new Hashtable<String, String>();
		for (String key : new String[] { "ADID", "ADLX", "KSSJ", "JSSJ", "XSQZ", "MID" })
			row.put(key, ad.getString(key));
		row.put("ACT", "{\"act\":\"url\",\"url\":\"" + Constants.baseUrl + "MT/AD/1.html\"}");
		DataAccess.saveAdvert(app, row);
		Intent page = Screens.clicked(Screens.open(HomeadsAty.class), R.id.relads);
		assertEquals(WebViewAty.class.getName(), page.getComponent().getClassName());
		assertEquals(Constants.baseUrl + "MT/AD/1.html", page.getStringExtra("url"));

		// the image is not there (yet): the default picture, and a tap does nothing
		image.delete();
		Activity bare = Screens.open(HomeadsAty.class);
		assertNull(Screens.clicked(bare, R.id.relads));
		assertFalse(bare.isFinishing());
		synchronized (server.store) {
			ad.put("MID", mid);
		}
		row.put("MID", mid);
		row.put("ACT", ad.getString("ACT"));
		DataAccess.saveAdvert(app, row);
	}
}
