/*
 * Drives the health centre screen under Robolectric against the shared test backend. The test
 * opens a session, opens the screen, clicks each row, and checks the Intent that the row starts:
 * its target activity and its url or title extras. The session guid returned at the start is part
 * of some expected urls, so those checks only hold for that session. The test ends by showing that
 * the back image finishes the screen.
 */
package cn.lanroren.gsjk.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.task.TaskAty;
import cn.lanroren.gsjk.web.BridgeWebViewAty;
import cn.lanroren.gsjk.web.DREWebViewAty;
import cn.lanroren.gsjk.web.TCMWebViewAty;
import cn.lanroren.gsjk.web.WebViewAty;
import cn.lanroren.gsjk.web.YJTWebViewAty;
import cn.lanroren.gsjk.web.YouZhanWebViewAty;

/** The health centre: each row opens its page. */
@RunWith(RobolectricTestRunner.class)
public class HealthCenterTest {

	@Test
	public void eachRowOpensItsPageAndTheSecretaryGetsTheIdFrom3261() throws Exception {
		// The returned server is not used here. The call comes before the session is created, as
		// in the other tests of this document.
		TestBackend.get();
		// Keep this guid: the TCM and DRE rows embed it in their urls, and the assertions below
		// rebuild those urls from it.
		String guid = Screens.session("10001");
		Activity center = Screens.open(HealthCenterAty.class);
		assertEquals(center.getString(R.string.Health_Centre), center.<android.widget.TextView> findViewById(R.id.txtTitle).getText().toString());

		// The secretary row only carries its ID once the screen's own backend request has
		// answered. Clicking until the url ends with ID=HS0001 stops an early click, made without
		// the ID, from failing the exact check on the following lines.
		TestBackend.await(() -> Screens.clicked(center, R.id.lineJKXM).getStringExtra("url").endsWith("ID=HS0001"));
		Intent secretary = Screens.clicked(center, R.id.lineJKXM);
		assertEquals(BridgeWebViewAty.class.getName(), secretary.getComponent().getClassName());
		assertEquals(Constants.baseUrl + "MT/CARD/HealthSecret.html?ID=HS0001", secretary.getStringExtra("url"));
		assertTrue(secretary.hasExtra("PageTitle"));

		Intent tcm = Screens.clicked(center, R.id.lineTCM);
		assertEquals(TCMWebViewAty.class.getName(), tcm.getComponent().getClassName());
		// This is a regular expression, so the dot and the question mark are escaped. The leading
		// .* lets any base URL come before the login path.
		assertTrue(tcm.getStringExtra("url").matches(".*MT/login\\.aspx\\?guid=" + guid + "&url=~/MT/HE/TCM\\.aspx"));
		Intent dre = Screens.clicked(center, R.id.lineDRE);
		assertEquals(DREWebViewAty.class.getName(), dre.getComponent().getClassName());
		assertTrue(dre.getStringExtra("url").endsWith("guid=" + guid + "&url=~/MT/HE/DREList.aspx"));
		Intent zngw = Screens.clicked(center, R.id.lineZNGW);
		assertEquals(WebViewAty.class.getName(), zngw.getComponent().getClassName());
		assertEquals(Constants.baseUrl + "MT/DP/dre_list.html", zngw.getStringExtra("url"));
		// The task row passes no url, so only the target screen is checked.
		assertEquals(TaskAty.class.getName(), Screens.clicked(center, R.id.lineJKRW).getComponent().getClassName());
		Intent shop = Screens.clicked(center, R.id.lineJZSC);
		assertEquals(YouZhanWebViewAty.class.getName(), shop.getComponent().getClassName());
		assertEquals(Constants.shopUrl, shop.getStringExtra("url"));
		Intent zsk = Screens.clicked(center, R.id.lineZSK);
		assertEquals(WebViewAty.class.getName(), zsk.getComponent().getClassName());
		// The extra key here is "pageTitle", with a small p, while the secretary row uses
		// "PageTitle". Each is read under the key its row actually puts.
		assertEquals(center.getString(R.string.ZSK), zsk.getStringExtra("pageTitle"));
		assertEquals(Constants.baseUrl + "MT/ubi/knowledge/txjknowlist.html", zsk.getStringExtra("url"));
		Intent yjt = Screens.clicked(center, R.id.lineYJT);
		assertEquals(YJTWebViewAty.class.getName(), yjt.getComponent().getClassName());
		assertEquals(Constants.weixinUrl, yjt.getStringExtra("url"));

		// Back is clicked directly on the view; isFinishing shows the activity called finish.
		center.findViewById(R.id.imgBack).performClick();
		assertTrue(center.isFinishing());
	}
}
