package cn.lanroren.gsjk.comm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.CircleMethods;
import backend.TestBackend;
import cn.lanroren.gsjk.Screens;

/** Set-up for the circle detail, member, event and ranking tests: a circle of their own, its rows and dialogs. */
public class CircleFixture {
	/** The GPID of the tests' own circle. */
	public static final int GPID = 701;
	public static final String NAME = "晨曦健走队";

	public static BackendServer server() {
		try {
			return TestBackend.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Puts the tests' circle in the stand-in: its owner is the first member. */
	public static JSONObject circle(String[] members, String... applicants) throws Exception {
		BackendServer server = server();
		synchronized (server.store) {
			JSONObject circle = new JSONObject().put("GPID", GPID).put("GNAME", NAME).put("GDESC", "每天清晨一起走")
					.put("ICON", "").put("JRYZ", true).put("FLAG", 0).put("owner", members[0])
					.put("members", new JSONArray(members)).put("applicants", new JSONArray(applicants));
			CircleMethods.circles(server.store).put(circle);
			return circle;
		}
	}

	/** Removes the tests' circle and its events. */
	public static void removeCircle() throws Exception {
		BackendServer server = server();
		synchronized (server.store) {
			JSONArray circles = CircleMethods.circles(server.store);
			for (int i = circles.length() - 1; i >= 0; i--)
				if (circles.getJSONObject(i).getInt("GPID") == GPID)
					circles.remove(i);
			JSONArray events = server.store.seed.optJSONArray("events");
			for (int i = events == null ? -1 : events.length() - 1; i >= 0; i--)
				if (events.getJSONObject(i).optInt("GPID") == GPID)
					events.remove(i);
		}
	}

	public static List<String> members() throws Exception {
		List<String> list = new ArrayList<String>();
		JSONArray members = CircleMethods.circle(server().store, GPID).getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			list.add(members.getString(i));
		return list;
	}

	/** The row of the list at the adapter position, bound anew from the adapter (a laid-out row may be a frame behind). */
	public static View row(ListView list, int position) {
		Screens.run(100);
		return list.getAdapter().getView(position, null, list);
	}

	/** The position of the first row showing the text in the view id, or -1. */
	public static int find(ListView list, int id, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (value.equals(Screens.text(list.getAdapter().getView(i, null, list), id)))
				return i;
		return -1;
	}

	/** Presses a button of the dialog just shown (BUTTON_POSITIVE / BUTTON_NEGATIVE). */
	public static void press(int button) {
		Screens.run(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Screens.run(100);
	}

	public static void confirm() {
		press(DialogInterface.BUTTON_POSITIVE);
	}
}
