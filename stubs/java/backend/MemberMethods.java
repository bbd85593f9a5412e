/*
 * Backend stand-in (see BackendServer): a circle's members and applications, kept on the circle's
 * JSONObject (CircleMethods.circle): "owner", "members", "applicants", and "invited" (the UIDs
 * invited by a member, with who invited them: {UID, by}).
 * 3221 lists the members (iType 3, the owner first; anyone may look) or the applications (iType
 * 1, the owner only), searched by sQuery (nickname, name or the caller's remark) and paged by
 * startRowIndex/maximumRows with RowCount; 3223 agrees to an application (the applicant becomes
 * a member; the owner only); 3224 removes a member (the owner only; not the owner himself);
 * 3226 invites users (asUID, comma-separated; a member only; members are skipped); 3227 the
 * caller leaves the circle (not its owner).
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberMethods {

	/** A method on one circle (iGPID) for a logged-in user. */
	abstract static class CircleMethod implements BackendServer.Method {
		final Store store;

		CircleMethod(Store store) {
			this.store = store;
		}

		public JSONObject call(Call c) throws Exception {
			JSONObject user = AccountMethods.caller(store, c);
			JSONObject circle = CircleMethods.circle(store, c.getInt("iGPID", 0));
			if (circle == null)
				return BackendServer.fail("圈子不存在");
			return call(c, user, user.optString("UID"), circle);
		}

		abstract JSONObject call(Call c, JSONObject user, String uid, JSONObject circle) throws Exception;
	}

	public static void register(BackendServer server) {
		final Store store = server.store;
		server.register("3221", new CircleMethod(store) {
			JSONObject call(Call c, JSONObject user, String uid, JSONObject circle) throws Exception {
				boolean applications = c.getInt("iType", 3) == 1;
				if (applications && !uid.equals(circle.optString("owner")))
					return BackendServer.fail("只有圈主可以查看入圈申请");
				List<String> uids = new ArrayList<String>();
				JSONArray list = circle.getJSONArray(applications ? "applicants" : "members");
				String owner = circle.optString("owner");
				if (!applications && BackendServer.contains(list, owner))
					uids.add(owner);
				for (int i = 0; i < list.length(); i++)
					if (!uids.contains(list.getString(i)))
						uids.add(list.getString(i));
				String query = c.get("sQuery", "").trim();
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (String id : uids) {
					JSONObject other = FriendMethods.byUid(store, id);
					if (other == null)
						continue;
					String remark = FriendMethods.remark(user, other);
					if (!query.isEmpty() && !other.optString("nickname").contains(query)
							&& !other.optString("name").contains(query) && !remark.contains(query))
						continue;
					rows.add(new JSONObject().put("UID", id).put("PHOTO", other.optString("photo"))
							.put("KHXB", other.optInt("sex", 1)).put("KHNC", other.optString("nickname"))
							.put("KHBZ", remark).put("GLBZ", id.equals(owner)).put("TJSJ", "")
							.put("KHQY", (other.optString("area1") + " " + other.optString("area2")).trim())
							.put("SELF", id.equals(uid)));
				}
				return BackendServer.ok().put("RowCount", rows.size()).put("Value", c.page(rows));
			}
		});
		server.register("3223", new CircleMethod(store) {
			JSONObject call(Call c, JSONObject user, String uid, JSONObject circle) throws Exception {
				if (!uid.equals(circle.optString("owner")))
					return BackendServer.fail("只有圈主可以处理入圈申请");
				String applicant = c.get("sUID", "");
				if (!remove(circle.getJSONArray("applicants"), applicant))
					return BackendServer.fail("该申请不存在");
				if (!BackendServer.contains(circle.getJSONArray("members"), applicant))
					circle.getJSONArray("members").put(applicant);
				return BackendServer.ok();
			}
		});
		server.register("3224", new CircleMethod(store) {
			JSONObject call(Call c, JSONObject user, String uid, JSONObject circle) throws Exception {
				if (!uid.equals(circle.optString("owner")))
					return BackendServer.fail("只有圈主可以删除成员");
				String member = c.get("sUID", "");
				if (member.equals(uid))
					return BackendServer.fail("不能删除圈主");
				if (!remove(circle.getJSONArray("members"), member))
					return BackendServer.fail("该用户不是圈子成员");
				return BackendServer.ok();
			}
		});
		server.register("3226", new CircleMethod(store) {
			JSONObject call(Call c, JSONObject user, String uid, JSONObject circle) throws Exception {
				if (!BackendServer.contains(circle.getJSONArray("members"), uid))
					return BackendServer.fail("只有圈子成员可以邀请好友");
				JSONArray invited = BackendServer.list(circle, "invited");
				int sent = 0;
				for (String id : c.get("asUID", "").split(",")) {
					id = id.trim();
					if (FriendMethods.byUid(store, id) == null || BackendServer.contains(circle.getJSONArray("members"), id))
						continue;
					invited.put(new JSONObject().put("UID", id).put("by", uid));
					sent++;
				}
				if (sent == 0)
					return BackendServer.fail("没有可邀请的好友");
				return BackendServer.ok();
			}
		});
		server.register("3227", new CircleMethod(store) {
			JSONObject call(Call c, JSONObject user, String uid, JSONObject circle) throws Exception {
				if (uid.equals(circle.optString("owner")))
					return BackendServer.fail("圈主不能退出圈子");
				if (!remove(circle.getJSONArray("members"), uid))
					return BackendServer.fail("您不是该圈成员");
				return BackendServer.ok();
			}
		});
	}

	static boolean remove(JSONArray list, String value) {
		return !value.isEmpty() && BackendServer.remove(list, value);
	}
}
