/*
 * Checks a match request against the map catalog bundled in the app's assets and holds the
 * accepted launch settings. parse rejects a request whose field types, schema, launch mode, map
 * metadata, cash amount or seat count break the catalog's rules, and any failure comes out as a
 * JSONException. On success the private constructor takes the rules from the request but the map
 * fields from the catalog entry. summary, hint and plan then turn those fields into display text
 * and a launch string.
 */
package com.obtebex.zerohour;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Launch settings of a match together with the catalog map they refer to. */
final class MobsikMatchSettings {
	/**
	 * Capability tags exposed for other code; nothing in this class reads them.
	 */
	static final String CAPABILITY = "generals-direct-match-v1";
	static final String LOBBY_CAPABILITY = "generals-lobby-setup-v1";
	final boolean manual;
	final int revision, cash, players;
	final boolean limit;
	final String id, path, title;
	final long crc, bytes;

	private MobsikMatchSettings(JSONObject match, JSONObject map) throws JSONException {
		// Only the exact string "lobby" selects manual setup; a missing launchMode defaults to
		// "quick", so it means a quick start.
		manual = "lobby".equals(match.optString("launchMode", "quick"));
		revision = match.getInt("revision"); cash = match.getInt("cash"); limit = match.getBoolean("limitSuperweapons");
		// Map fields come from the approved catalog entry, which parse has already checked against
		// the request.
		id = map.getString("id"); path = map.getString("path"); title = map.getString("title");
		players = map.getInt("players"); crc = map.getLong("crc"); bytes = map.getLong("bytes");
	}
	/** Accepts only settings whose map and cash match the bundled catalog. */
	static MobsikMatchSettings parse(
			Context context, JSONObject match, int seatCount) throws JSONException {
		// A null request yields null rather than an exception, so callers must handle both
		// outcomes.
		if (match == null) return null;
		for (String key : new String[] {"schema", "revision", "cash"}) {
			// The value must be stored as an Integer, so a number held as any other type is
			// rejected even if getInt could convert it.
			if (!(match.get(key) instanceof Integer)) throw new JSONException("match number");
		}
		if (!(match.get("limitSuperweapons") instanceof Boolean)) {
			throw new JSONException("match boolean");
		}
		if (match.getInt("schema") != 1 || match.getInt("revision") < 1) {
			throw new JSONException("match schema");
		}
		// launchMode is optional, but when present it must be a String equal to "quick" or
		// "lobby".
		if (match.has("launchMode")
				&& (!(match.get("launchMode") instanceof String)
						|| !Arrays.asList("quick", "lobby").contains(match.getString("launchMode")))) {
			throw new JSONException("match mode");
		}
		JSONObject requested = match.getJSONObject("map");
		JSONObject approved = null;
		try (InputStream input =
				context.getAssets().open("mobsik-match-catalog.json")) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the whole asset into memory in 4096-byte chunks before parsing it as UTF-8
			// JSON.
			for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
			JSONObject catalog =
					new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
			JSONArray maps = catalog.getJSONArray("maps");
			for (int index = 0; index < maps.length(); ++index) {
				// Takes the first catalog map whose id equals the requested id.
				if (maps.getJSONObject(index).getString("id").equals(requested.getString("id"))) {
					approved = maps.getJSONObject(index);
					break;
				}
			}
			if (approved == null) throw new JSONException("unknown map");
			for (String key : new String[] {"path", "crc", "bytes", "sha256", "players"}) {
				// Compares string forms, so a number and its text agree: a catalog crc of 123
				// matches a requested "123". A key missing on either side throws from get.
				if (!approved.get(key).toString().equals(requested.get(key).toString())) {
					throw new JSONException("map metadata");
				}
			}
			boolean cashSupported = false;
			JSONArray cashValues = catalog.getJSONArray("cash");
			for (int index = 0; index < cashValues.length(); ++index) {
				if (cashValues.getInt(index) == match.getInt("cash")) cashSupported = true;
			}
			// Cash must equal one catalog value, and the seat count may not exceed the map's
			// player count: 4 seats pass on a 4-player map, 5 fail.
			if (!cashSupported || seatCount > approved.getInt("players")) {
				throw new JSONException("match rules");
			}
		} catch (IOException e) {
			// Missing or unreadable catalog assets are reported through the same JSONException
			// path as invalid input.
			throw new JSONException("match catalog unavailable");
		}
		return new MobsikMatchSettings(match, approved);
	}
	/** Maps known error codes to localized messages, otherwise translates the fallback text. */
	static String error(String code, String fallback) {
		// A null code would throw here, since switching on a String calls its methods.
		switch (code) {
			case "update_required":
				return MobsikLanText.t(
						"Обновите Generals для автоматического запуска матча.",
						"Update Generals to start matches automatically.");
			case "settings_locked":
				return MobsikLanText.t(
						"Настройки матча уже закреплены.",
						"Match settings are locked.");
			case "settings_changed":
				return MobsikLanText.t(
						"Настройки изменились. Проверьте их и подтвердите готовность.",
						"Settings changed. Review them and confirm readiness.");
			case "settings_invalid":
				return MobsikLanText.t(
						"Проверьте карту, число мест и правила матча.",
						"Check the map, player count and match rules.");
			default:
				return MobsikText.t(fallback);
		}
	}
	String summary() {
		// Builds one line of mode, map title, cash and superweapon rule, joined by " · ", with
		// each text chosen by MobsikLanText.t.
		return MobsikLanText.t(manual ? "Настройка в игре" : "Быстрый старт", manual ? "Set up in game" : "Quick start")
				+ " · " + title + " · $" + cash + " · "
				+ MobsikLanText.t(
						limit ? "Супероружие: 1" : "Без лимита супероружия",
						limit ? "Superweapons: 1" : "Unlimited superweapons");
	}
	String hint(boolean accepted) {
		// Quick starts need no lobby steps, so the hint is the empty string.
		if (!manual) return "";
		return MobsikLanText.t(
				accepted ? "В лобби добавьте ботов, выберите команды и нажмите «Играть»."
						: "В лобби выберите армию и команду, затем нажмите «Применить».",
				accepted ? "In the lobby, add bots, choose teams and click Play."
						: "In the lobby, choose your army and team, then click Accept.");
	}
	String plan(String room, int seatCount, int seed) {
		// Pipe-joined launch fields; for example room "r", revision 2, 4 seats, seed 7, cash
		// 10000, limit on, crc 5, bytes 9, quick mode, path "maps/x" give
		// "r|2|4|7|10000|1|5|9|quick|maps/x".
		return room + "|" + revision + "|" + seatCount + "|" + seed + "|" + cash + "|"
				+ (limit ? 1 : 0) + "|" + crc + "|" + bytes + "|" + (manual ? "lobby" : "quick") + "|" + path;
	}
}
