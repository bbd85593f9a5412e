/*
 * Backend stand-in (see BackendServer): step games. The games live in memory, starting from
 * seed.json's "games" (dates there are days from today: startDays, endDays); a game's "owner",
 * "players" and "invited" are the UIDs of the users behind them (the owner of a created game is
 * its first player), "comments" its comments ({PLID, UID, PLNR, PLSJ}), "JPLB" its prizes.
 * A game is open (BSZT 1) before its start date, running until its end date, ended after.
 * A player's score (BSDF) is the sum of the days the player uploaded (WalkMethods) within the
 * game's dates: steps SJBS for BSXM 1, active seconds HDSJ for BSXM 2. Points go through the
 * points ledger (PointsMethods): creating costs BSJF + CJJF, joining CJJF, exiting refunds CJJF/2;
 * the winner of an ended points game is shown the whole pool (JLJF).
 * 3101 my games that have not ended and the banner of the official games (GFBZ with GFTB),
 * 3103 my ended games, 3104 the games open to join (iBSZT, sQuery), 3105 a game in full,
 * 3106 creates, 3107 invites, 3108 joins, 3110 exits, 3111 the ranking, 3115 the comments,
 * 3116 comments, 3117 deletes a comment, 3118 edits or deletes (bDEL) a game; lists are paged by
 * startRowIndex/maximumRows.
 */
package backend;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameMethods {

	/** BSZT: open for joining (before the start), running, ended. */
	public static final int OPEN = 1, RUNNING = 2, ENDED = 3;
	/** BSLX_Text by BSLX (1 open, 2 by invitation, 3 circle), BSXM_Text by BSXM (1 steps, 2 time). */
	static final String[] TYPE_TEXT = { "", "公开赛", "邀请赛", "圈子赛" };
	static final String[] PROJECT_TEXT = { "", "步数", "运动时长" };

	/** All games, oldest first; each holds its fields as the app reads them plus the lists above. */
	public final List<JSONObject> games = new ArrayList<JSONObject>();
	final Store store;

	GameMethods(Store store) {
		this.store = store;
	}

	/** A method for a logged-in user: gets the caller's UID. */
	abstract class UserMethod implements BackendServer.Method {
		public JSONObject call(Call c) throws Exception {
			return call(c, AccountMethods.caller(store, c));
		}

		abstract JSONObject call(Call c, JSONObject user) throws Exception;
	}

	/** A method on one game (iBSID) for a logged-in user. */
	abstract class GameMethod extends UserMethod {
		JSONObject call(Call c, JSONObject user) throws Exception {
			JSONObject game = game(c.getInt("iBSID", 0));
			if (game == null)
				return BackendServer.fail("比赛不存在");
			return call(c, user.getString("UID"), game);
		}

		abstract JSONObject call(Call c, String uid, JSONObject game) throws Exception;
	}

	public static void register(BackendServer server) throws Exception {
		final GameMethods state = new GameMethods(server.store);
		final Store store = server.store;
		JSONArray seed = store.seed.optJSONArray("games");
		LocalDate today = LocalDate.now();
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject game = new JSONObject(seed.getJSONObject(i).toString());
			game.put("KSRQ", today.plusDays(game.getInt("startDays")).toString());
			game.put("JSRQ", today.plusDays(game.getInt("endDays")).toString());
			game.remove("startDays");
			game.remove("endDays");
			for (String list : new String[] { "players", "invited", "comments" })
				if (!game.has(list))
					game.put(list, new JSONArray());
			state.games.add(game);
		}
		server.register("3101", state.new UserMethod() {
			JSONObject call(Call c, JSONObject user) throws Exception {
				return state.myGames(user.getString("UID"));
			}
		});
		server.register("3103", state.new UserMethod() {
			JSONObject call(Call c, JSONObject user) throws Exception {
				String uid = user.getString("UID");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (int i = state.games.size() - 1; i >= 0; i--) {
					JSONObject game = state.games.get(i);
					if (status(game) != ENDED || !isMember(game, uid))
						continue;
					JSONObject mine = null;
					for (JSONObject row : state.ranking(game, uid))
						if (row.getBoolean("SELF"))
							mine = row;
					JSONObject row = state.listItem(game, uid).put("BSXM", game.getInt("BSXM"))
							.put("JSRQ", game.getString("JSRQ")).put("BSLX_Text", TYPE_TEXT[game.getInt("BSLX")])
							.put("BSPM", mine == null ? 0 : mine.getInt("BSPM")).put("BSDF", mine == null ? 0 : mine.getLong("BSDF"))
							.put("JLJF", mine == null ? 0 : mine.getInt("JLJF"));
					rows.add(row);
				}
				return BackendServer.ok().put("Value", c.page(rows));
			}
		});
		server.register("3104", state.new UserMethod() {
			JSONObject call(Call c, JSONObject user) throws Exception {
				String uid = user.getString("UID");
				String query = c.get("sQuery", "").trim();
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (int i = state.games.size() - 1; i >= 0; i--) {
					JSONObject game = state.games.get(i);
					if (status(game) != c.getInt("iBSZT", OPEN))
						continue;
					if (game.getInt("BSLX") != 1 && !contains(game.getJSONArray("invited"), uid))
						continue;
					if (!query.isEmpty() && !game.optString("BSJJ").contains(query)
							&& !game.optString("FQKHNC").contains(query) && !query.equals(game.get("BSID").toString()))
						continue;
					rows.add(state.listItem(game, uid).put("CJBZ", isPlayer(game, uid) ? 1 : 0)
							.put("RSXZ", game.optInt("RSXZ")));
				}
				return BackendServer.ok().put("Value", c.page(rows));
			}
		});
		server.register("3105", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				List<JSONObject> ranking = state.ranking(game, uid);
				JSONArray top = new JSONArray();
				for (int i = 0; i < ranking.size() && i < 10; i++)
					top.put(ranking.get(i));
				JSONObject reply = BackendServer.ok().put("BSID", game.getInt("BSID")).put("BSZT", status(game))
						.put("BSXM", game.getInt("BSXM")).put("BSXM_Text", PROJECT_TEXT[game.getInt("BSXM")])
						.put("BSLX", game.getInt("BSLX")).put("BSLX_Text", TYPE_TEXT[game.getInt("BSLX")])
						.put("PLSL", game.getJSONArray("comments").length()).put("SJSM", timeText(game))
						.put("KSRQ", game.getString("KSRQ")).put("JSRQ", game.getString("JSRQ"))
						.put("BSJJ", game.optString("BSJJ")).put("JSSM", game.optString("JSSM"))
						.put("CJJF", game.optInt("CJJF")).put("ZJF", pool(game)).put("CJRS", ranking.size())
						.put("RSXZ", game.optInt("RSXZ")).put("SELF", isOwner(game, uid)).put("JOIN", isPlayer(game, uid))
						.put("CJZT", top);
				if (game.has("JPLB"))
					reply.put("JPLB", game.getJSONArray("JPLB"));
				return reply;
			}
		});
		server.register("3106", state.new UserMethod() {
			JSONObject call(Call c, JSONObject user) throws Exception {
				LocalDate start, end;
				try {
					start = LocalDate.parse(c.get("dtKSRQ", ""));
					end = LocalDate.parse(c.get("dtJSRQ", ""));
				} catch (Exception e) {
					return BackendServer.fail("比赛日期不正确");
				}
				if (!start.isAfter(LocalDate.now()))
					return BackendServer.fail("开始日期应晚于当前日期");
				if (end.isBefore(start))
					return BackendServer.fail("结束日期应晚于开始日期");
				int type = c.getInt("iBSLX", 1), project = c.getInt("iBSXM", 1);
				if (type < 1 || type > 3 || project < 1 || project > 2)
					return BackendServer.fail("比赛类型不正确");
				int stake = c.getInt("iBSJF", 0), fee = c.getInt("iCJJF", 0);
				if (stake < 0 || fee < 0)
					return BackendServer.fail("积分不能为负数");
				if (stake + fee > PointsMethods.balance(store, user))
					return BackendServer.fail("积分不足");
				String uid = user.getString("UID");
				int id = 1;
				for (JSONObject game : state.games)
					id = Math.max(id, game.getInt("BSID") + 1);
				JSONObject game = new JSONObject().put("BSID", id).put("GFBZ", false).put("BSLX", type)
						.put("BSXM", project).put("KSRQ", start.toString()).put("JSRQ", end.toString())
						.put("RSXZ", c.getInt("iRSXZ", 0)).put("BSJF", stake).put("CJJF", fee)
						.put("BSJJ", c.get("sBSJJ", "")).put("JSSM", c.get("sJSSM", "")).put("GPID", c.getInt("iGPID", 0))
						.put("FQKHNC", user.optString("nickname")).put("PHOTO", user.optString("photo")).put("owner", uid)
						.put("players", new JSONArray().put(uid)).put("invited", new JSONArray())
						.put("comments", new JSONArray());
				if (!c.get("aiCJMC", "").isEmpty()) {
					String[] ranks = c.get("aiCJMC").split(","), pictures = c.get("asJPZP", "").split(","),
							names = c.get("asJPBZ", "").split(","), counts = c.get("aiJPSL", "").split(",");
					if (pictures.length != ranks.length || names.length != ranks.length || counts.length != ranks.length)
						return BackendServer.fail("奖品信息不完整");
					JSONArray prizes = new JSONArray();
					for (int i = 0; i < ranks.length; i++)
						prizes.put(new JSONObject().put("CJMC", Integer.parseInt(ranks[i])).put("JPZP", pictures[i])
								.put("JPBZ", names[i]).put("JPSL", Integer.parseInt(counts[i])));
					game.put("JPLB", prizes);
				}
				if (stake + fee > 0)
					PointsMethods.award(store, user, "创建比赛", -(stake + fee));
				state.games.add(game);
				return BackendServer.ok().put("Value", id);
			}
		});
		server.register("3107", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				if (!isMember(game, uid))
					return BackendServer.fail("只有参赛者才能邀请好友");
				String list = c.get("asUIDLIST", "").trim();
				if (list.isEmpty())
					return BackendServer.fail("请选择好友");
				JSONArray invited = game.getJSONArray("invited");
				for (String other : list.split(",")) {
					if (FriendMethods.byUid(store, other) == null)
						return BackendServer.fail("用户不存在：" + other);
					if (!contains(invited, other))
						invited.put(other);
				}
				return BackendServer.ok();
			}
		});
		server.register("3108", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				if (status(game) != OPEN)
					return BackendServer.fail("比赛已开始，不能参加");
				if (isPlayer(game, uid))
					return BackendServer.fail("已参加该比赛");
				JSONArray players = game.getJSONArray("players");
				if (game.optInt("RSXZ") > 0 && players.length() >= game.optInt("RSXZ"))
					return BackendServer.fail("参赛人数已满");
				JSONObject user = FriendMethods.byUid(store, uid);
				int fee = game.optInt("CJJF");
				if (fee > PointsMethods.balance(store, user))
					return BackendServer.fail("积分不足");
				if (fee > 0)
					PointsMethods.award(store, user, "参加比赛", -fee);
				players.put(uid);
				return BackendServer.ok().put("Message", "参加比赛成功");
			}
		});
		server.register("3110", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				if (status(game) != OPEN)
					return BackendServer.fail("比赛已开始，不能退出");
				if (isOwner(game, uid))
					return BackendServer.fail("发起人不能退出比赛");
				if (!BackendServer.remove(game.getJSONArray("players"), uid))
					return BackendServer.fail("未参加该比赛");
				if (game.optInt("CJJF") / 2 > 0)
					PointsMethods.award(store, FriendMethods.byUid(store, uid), "退出比赛", game.optInt("CJJF") / 2);
				return BackendServer.ok().put("Message", "退出比赛成功");
			}
		});
		server.register("3111", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				return BackendServer.ok().put("Value", c.page(state.ranking(game, uid)));
			}
		});
		server.register("3115", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				JSONArray comments = game.getJSONArray("comments");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (int i = comments.length() - 1; i >= 0; i--) {
					JSONObject comment = comments.getJSONObject(i);
					JSONObject author = FriendMethods.byUid(store, comment.getString("UID"));
					rows.add(new JSONObject().put("PLID", comment.getInt("PLID")).put("PLNR", comment.getString("PLNR"))
							.put("PLSJ", comment.getString("PLSJ")).put("KHNC", author == null ? "" : author.optString("nickname"))
							.put("KHXB", author == null ? 1 : author.optInt("sex", 1))
							.put("PHOTO", author == null ? "" : author.optString("photo")));
				}
				return BackendServer.ok().put("Value", c.page(rows));
			}
		});
		server.register("3116", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				String text = c.get("sPLNR", "").trim();
				if (text.isEmpty())
					return BackendServer.fail("评论内容不能为空");
				game.getJSONArray("comments").put(new JSONObject().put("PLID", Integer.parseInt(store.newId()))
						.put("UID", uid).put("PLNR", text)
						.put("PLSJ", BackendServer.now()));
				return BackendServer.ok().put("Message", "发表成功");
			}
		});
		server.register("3117", state.new UserMethod() {
			JSONObject call(Call c, JSONObject user) throws Exception {
				int id = c.getInt("iPLID", 0);
				for (JSONObject game : state.games) {
					JSONArray comments = game.getJSONArray("comments");
					for (int i = 0; i < comments.length(); i++) {
						if (comments.getJSONObject(i).getInt("PLID") != id)
							continue;
						String uid = user.getString("UID");
						if (!uid.equals(comments.getJSONObject(i).getString("UID")) && !isOwner(game, uid))
							return BackendServer.fail("只能删除自己的评论");
						comments.remove(i);
						return BackendServer.ok().put("Message", "删除成功");
					}
				}
				return BackendServer.fail("评论不存在");
			}
		});
		server.register("3118", state.new GameMethod() {
			JSONObject call(Call c, String uid, JSONObject game) throws Exception {
				if (!isOwner(game, uid))
					return BackendServer.fail("只有发起人才能修改比赛");
				if (status(game) != OPEN)
					return BackendServer.fail("比赛已开始，不能修改");
				if ("true".equalsIgnoreCase(c.get("bDEL", ""))) {
					state.games.remove(game);
					return BackendServer.ok().put("Message", "删除成功");
				}
				game.put("BSJJ", c.get("sBSJJ", "")).put("JSSM", c.get("sJSSM", ""));
				return BackendServer.ok().put("Message", "修改成功");
			}
		});
	}

	/** The game with the BSID, or null. */
	JSONObject game(int id) {
		for (JSONObject game : games)
			if (game.optInt("BSID") == id)
				return game;
		return null;
	}

	/** 3101: the caller's games (created or joined) that have not ended, and the official games' banner. */
	JSONObject myGames(String uid) throws Exception {
		JSONArray value = new JSONArray();
		JSONArray banner = new JSONArray();
		for (JSONObject game : games) {
			if (status(game) == ENDED)
				continue;
			if (isMember(game, uid))
				value.put(listItem(game, uid));
			if (game.optBoolean("GFBZ") && !game.optString("GFTB").isEmpty())
				banner.put(new JSONObject().put("GFTB", game.getString("GFTB")).put("BSID", game.getInt("BSID")));
		}
		return BackendServer.ok().put("Value", value).put("OGAD", banner);
	}

	/** A game as the game lists show it. */
	JSONObject listItem(JSONObject game, String uid) throws Exception {
		return new JSONObject()
				.put("SELF", isOwner(game, uid))
				.put("GFBZ", game.optBoolean("GFBZ"))
				.put("BSID", game.getInt("BSID"))
				.put("ZJF", pool(game))
				.put("CJRS", game.getJSONArray("players").length())
				.put("BSLX", game.getInt("BSLX"))
				.put("BSZT", status(game))
				.put("SJSM", timeText(game))
				.put("FQKHNC", game.optString("FQKHNC"))
				.put("BSJJ", game.optString("BSJJ"))
				.put("PHOTO", game.optString("PHOTO"));
	}

	/** The players, best score first (ties in joining order), with their rank BSPM and reward JLJF. */
	List<JSONObject> ranking(JSONObject game, String uid) throws Exception {
		JSONArray players = game.getJSONArray("players");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < players.length(); i++) {
			String player = players.getString(i);
			JSONObject user = FriendMethods.byUid(store, player);
			rows.add(new JSONObject().put("UID", player).put("KHNC", user == null ? "" : user.optString("nickname"))
					.put("PHOTO", user == null ? "" : user.optString("photo")).put("SELF", player.equals(uid))
					.put("FQRBZ", player.equals(game.optString("owner"))).put("BSDF", score(game, player)));
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("BSDF"), a.optLong("BSDF"));
			}
		});
		for (int i = 0; i < rows.size(); i++)
			rows.get(i).put("BSPM", i + 1)
					.put("JLJF", i == 0 && status(game) == ENDED && !game.has("JPLB") ? pool(game) : 0);
		return rows;
	}

	/** The player's uploaded steps (or active seconds) from the start to the end or today. */
	long score(JSONObject game, String uid) {
		String key = game.optInt("BSXM", 1) == 2 ? "HDSJ" : "SJBS";
		LocalDate end = LocalDate.parse(game.optString("JSRQ"));
		if (end.isAfter(LocalDate.now()))
			end = LocalDate.now();
		long sum = 0;
		for (LocalDate d = LocalDate.parse(game.optString("KSRQ")); !d.isAfter(end); d = d.plusDays(1)) {
			JSONObject day = WalkMethods.steps(store, uid, d.toString());
			if (day != null)
				sum += day.optLong(key);
		}
		return sum;
	}

	/** ZJF: the owner's stake and every player's fee. */
	static int pool(JSONObject game) throws Exception {
		return game.optInt("BSJF") + game.optInt("CJJF") * game.getJSONArray("players").length();
	}

	static boolean isOwner(JSONObject game, String uid) {
		return !uid.isEmpty() && uid.equals(game.optString("owner"));
	}

	static boolean isPlayer(JSONObject game, String uid) throws Exception {
		return contains(game.getJSONArray("players"), uid);
	}

	static boolean isMember(JSONObject game, String uid) throws Exception {
		return isOwner(game, uid) || isPlayer(game, uid);
	}

	static boolean contains(JSONArray list, String value) {
		return !value.isEmpty() && BackendServer.contains(list, value);
	}

	/** BSZT from the dates: open before KSRQ, running until JSRQ, ended after. */
	static int status(JSONObject game) {
		LocalDate today = LocalDate.now();
		if (today.isBefore(LocalDate.parse(game.optString("KSRQ"))))
			return OPEN;
		if (!today.isAfter(LocalDate.parse(game.optString("JSRQ"))))
			return RUNNING;
		return ENDED;
	}

	/** SJSM: how long until the start or the end. */
	static String timeText(JSONObject game) {
		LocalDate today = LocalDate.now();
		switch (status(game)) {
		case OPEN:
			return ChronoUnit.DAYS.between(today, LocalDate.parse(game.optString("KSRQ"))) + "天后开始";
		case RUNNING:
			return "还剩" + (ChronoUnit.DAYS.between(today, LocalDate.parse(game.optString("JSRQ"))) + 1) + "天";
		default:
			return "已结束";
		}
	}
}
