/*
 * Backend stand-in (see BackendServer): step games. The games live in memory, starting from
 * seed.json's "games" (dates there are days from today: startDays, endDays); a game's creator and
 * players are the guids of the users behind them. 3101 answers the game tab: the caller's games
 * that have not ended, and the banner of the official games (GFBZ with a banner image GFTB).
 */
package backend;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameMethods {

	/** BSZT: open for joining (before the start), running, ended. */
	public static final int OPEN = 1, RUNNING = 2, ENDED = 3;

	/** All games, newest last; each holds its fields as the app reads them plus "owner" and "players" (guids). */
	public final List<JSONObject> games = new ArrayList<JSONObject>();

	public static void register(BackendServer server) throws Exception {
		final GameMethods state = new GameMethods();
		JSONArray seed = server.store.seed.optJSONArray("games");
		LocalDate today = LocalDate.now();
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject game = new JSONObject(seed.getJSONObject(i).toString());
			game.put("KSRQ", today.plusDays(game.getInt("startDays")).toString());
			game.put("JSRQ", today.plusDays(game.getInt("endDays")).toString());
			game.remove("startDays");
			game.remove("endDays");
			if (!game.has("players"))
				game.put("players", new JSONArray());
			state.games.add(game);
		}
		server.register("3101", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				return state.myGames(c.getGuid());
			}
		});
	}

	/** 3101: the caller's games (created or joined) that have not ended, and the official games' banner. */
	JSONObject myGames(String guid) throws Exception {
		JSONArray value = new JSONArray();
		JSONArray banner = new JSONArray();
		for (JSONObject game : games) {
			if (status(game) == ENDED)
				continue;
			if (isOwner(game, guid) || isPlayer(game, guid))
				value.put(listItem(game, guid));
			if (game.optBoolean("GFBZ") && !game.optString("GFTB").isEmpty())
				banner.put(new JSONObject().put("GFTB", game.getString("GFTB")).put("BSID", game.getInt("BSID")));
		}
		return BackendServer.ok().put("Value", value).put("OGAD", banner);
	}

	/** A game as the game lists show it. */
	JSONObject listItem(JSONObject game, String guid) throws Exception {
		int players = game.getJSONArray("players").length();
		return new JSONObject()
				.put("SELF", isOwner(game, guid))
				.put("GFBZ", game.optBoolean("GFBZ"))
				.put("BSID", game.getInt("BSID"))
				.put("ZJF", game.optInt("BSJF") + game.optInt("CJJF") * players)
				.put("CJRS", players)
				.put("BSLX", game.getInt("BSLX"))
				.put("BSZT", status(game))
				.put("SJSM", timeText(game))
				.put("FQKHNC", game.optString("FQKHNC"))
				.put("BSJJ", game.optString("BSJJ"))
				.put("PHOTO", game.optString("PHOTO"));
	}

	static boolean isOwner(JSONObject game, String guid) {
		return !guid.isEmpty() && guid.equals(game.optString("owner"));
	}

	static boolean isPlayer(JSONObject game, String guid) throws Exception {
		JSONArray players = game.getJSONArray("players");
		for (int i = 0; i < players.length(); i++)
			if (!guid.isEmpty() && guid.equals(players.getString(i)))
				return true;
		return false;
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
