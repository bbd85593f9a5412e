/*
 * Backend stand-in (see BackendServer): the settings screens' methods, each on the caller's own
 * user (AccountMethods.user): reminders (2131 list, 2132 add, edit or delete with iTXBZ=3),
 * account security (2071 bound phone and id number, 2004 sends a check code or unbinds with
 * sNewMobileNo=null, 2005 binds, 2001 changes the password, 2072 the id number), feedback (2151)
 * and health goals (2121, 2122). The data is kept on the user's JSONObject: "reminders", "sms"
 * (the bound phone, apart from the login mobile), "smsCode" ({mobile, code}: the last code 2004
 * sent), "pid", "password", "feedback", "goals" ({SJLX, SJXM, MBZ}).
 */
package backend;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsMethods {

	public static void register(final BackendServer server) {
		final Store store = server.store;
		server.register("2131", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				// deleted reminders stay in the list with TXBZ 3, the app skips them
				return BackendServer.ok().put("Value", BackendServer.list(AccountMethods.caller(store, c), "reminders"));
			}
		});
		server.register("2132", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONArray reminders = BackendServer.list(AccountMethods.caller(store, c), "reminders");
				int id = c.getInt("iTXID", 0);
				JSONObject reminder = null;
				for (int i = 0; i < reminders.length(); i++)
					if (reminders.getJSONObject(i).getInt("TXID") == id)
						reminder = reminders.getJSONObject(i);
				if (id != 0 && reminder == null)
					return BackendServer.fail("没有该提醒");
				int flag = c.getInt("iTXBZ", 1);
				if (flag != 3) {
					if (c.get("sTXNR", "").isEmpty())
						return BackendServer.fail("提醒内容不能为空");
					String time = c.get("dtTXSJ", "");
					if (!time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(:\\d{2})?"))
						return BackendServer.fail("提醒时间无效");
					if (reminder == null) {
						reminder = new JSONObject().put("TXID", Integer.parseInt(store.newId()));
						reminders.put(reminder);
					}
					reminder.put("TXLX", c.getInt("iTXLX", 8)).put("TXNR", c.get("sTXNR"))
							.put("TXZQ", c.get("sTXZQ", "O")).put("TXSJ", time.length() == 16 ? time + ":00" : time);
				} else if (reminder == null) {
					return BackendServer.fail("没有该提醒");
				}
				reminder.put("TXBZ", flag).put("GXSJ", BackendServer.now());
				return BackendServer.ok().put("Value", reminder.getInt("TXID"));
			}
		});
		server.register("2071", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				return BackendServer.ok().put("sms", user.optString("sms")).put("pid", user.optString("pid"));
			}
		});
		server.register("2004", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String mobile = c.get("sNewMobileNo", "");
				if (mobile.isEmpty() || mobile.equals("null")) {
					if (user.optString("sms").isEmpty())
						return BackendServer.fail("尚未绑定手机");
					user.remove("sms");
					return BackendServer.ok();
				}
				if (!mobile.matches("1[3-9]\\d{9}"))
					return BackendServer.fail("手机号码无效");
				String code = String.format("%06d", new Random().nextInt(1000000));
				user.put("smsCode", new JSONObject().put("mobile", mobile).put("code", code));
				return BackendServer.ok();
			}
		});
		server.register("2005", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONObject sent = user.optJSONObject("smsCode");
				if (sent == null || !sent.getString("mobile").equals(c.get("sNewMobileNo"))
						|| !sent.getString("code").equals(c.get("sCheckCode")))
					return BackendServer.fail("验证码错误");
				user.remove("smsCode");
				user.put("sms", sent.getString("mobile"));
				return BackendServer.ok();
			}
		});
		server.register("2001", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				if (!user.getString("password").equals(c.get("sOldPassword")))
					return BackendServer.fail("原密码错误");
				String password = c.get("sNewPassword", "");
				if (password.length() < 6 || password.length() > 16)
					return BackendServer.fail("新密码应为6到16位");
				user.put("password", password);
				return BackendServer.ok();
			}
		});
		server.register("2072", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				if (!c.get("pid", "").matches("\\d{17}[0-9Xx]"))
					return BackendServer.fail("身份证号码无效");
				user.put("pid", c.get("pid"));
				return BackendServer.ok();
			}
		});
		server.register("2151", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				if (c.get("sLYNR", "").trim().isEmpty())
					return BackendServer.fail("反馈内容不能为空");
				BackendServer.list(user, "feedback").put(new JSONObject().put("LYNR", c.get("sLYNR")).put("LYSJ", BackendServer.now()));
				return BackendServer.ok();
			}
		});
		server.register("2121", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONArray goals = goals(AccountMethods.caller(store, c));
				List<String> types = Arrays.asList(c.get("aiSJLX", "").split(","));
				JSONArray value = new JSONArray();
				for (int i = 0; i < goals.length(); i++)
					if (types.contains(goals.getJSONObject(i).getString("SJLX")))
						value.put(goals.getJSONObject(i));
				return BackendServer.ok().put("Value", value);
			}
		});
		server.register("2122", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONArray goals = goals(AccountMethods.caller(store, c));
				String[] types = c.get("aiSJLX", "").split(","), items = c.get("aiSJXM", "").split(","),
						values = c.get("adblMBZ", "").split(",");
				if (types.length != items.length || types.length != values.length)
					return BackendServer.fail("目标参数个数不一致");
				for (int i = 0; i < types.length; i++) {
					double v;
					try {
						v = Double.parseDouble(values[i]);
					} catch (NumberFormatException e) {
						return BackendServer.fail("目标值无效");
					}
					JSONObject goal = null;
					for (int j = 0; j < goals.length(); j++)
						if (goals.getJSONObject(j).getString("SJLX").equals(types[i])
								&& goals.getJSONObject(j).getString("SJXM").equals(items[i]))
							goal = goals.getJSONObject(j);
					if (goal == null) {
						goal = new JSONObject().put("SJLX", Integer.parseInt(types[i])).put("SJXM", Integer.parseInt(items[i]));
						goals.put(goal);
					}
					// whole numbers as integers, as the app parses them with Integer.parseInt
					goal.put("MBZ", v == Math.rint(v) ? (Object) (long) v : (Object) v);
				}
				return BackendServer.ok();
			}
		});
	}

	/** The user's goals; a user who never set any has the default steps (9/1) and sport minutes (9/2). */
	static JSONArray goals(JSONObject user) throws Exception {
		if (!user.has("goals"))
			user.put("goals", new JSONArray()
					.put(new JSONObject().put("SJLX", 9).put("SJXM", 1).put("MBZ", 10000))
					.put(new JSONObject().put("SJLX", 9).put("SJXM", 2).put("MBZ", 30)));
		return user.getJSONArray("goals");
	}
}
