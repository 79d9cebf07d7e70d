// Stand-in for the game's room relay at wss://relay.example/generals-room/v1 (a remote server the
// app cannot reach here). Admits phones by the one-time tickets a test hands out, seats the first
// member of a room as its creator (slot 1), refuses a newcomer whose compat or files differ from
// the creator's, keeps the roster (capacity, ready, launch, match state), relays game frames
// between seats and keeps a dropped member's seat for a resume with its token. Every text message
// it got, and the headers of the last upgrade request, are kept so a test can read them.
package com.obtebex.zerohour;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInRelay {
    /** One room as the site created it: its code, title, capacity and (optional) match settings. */
    static final class Room {
        final String code, title;
        volatile int capacity = 2;
        /** Match settings (schema 1, a map of the bundled catalog), or null for a room without them. */
        volatile JSONObject settings;
        volatile boolean locked, playing, closed;
        final Map<Integer, Seat> seats = new TreeMap<>();
        Room(String code, String title) { this.code = code; this.title = title; }
    }

    /** A member's seat; it outlives the member's connection until the member leaves. */
    static final class Seat {
        final int slot; final String name, token; final JSONObject enter;
        WebSocket socket; boolean ready;
        Seat(int slot, String name, String token, JSONObject enter) { this.slot = slot; this.name = name; this.token = token; this.enter = enter; }
    }

    private static final class Ticket {
        final Room room; final String name; boolean used;
        Ticket(Room room, String name) { this.room = room; this.name = name; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final List<Room> rooms = new ArrayList<>();
    private final List<String> received = new ArrayList<>();

    synchronized Room room(String code, String title) { Room room = new Room(code, title); rooms.add(room); return room; }

    /** A ticket the site issued for one entry into the room under the given player name. */
    synchronized void ticket(String ticket, Room room, String name) { tickets.put(ticket, new Ticket(room, name)); }

    /** The site changed the room's settings: readiness is asked again from everyone. */
    synchronized void settings(Room room, JSONObject settings) throws JSONException {
        room.settings = settings;
        for (Seat seat : room.seats.values()) seat.ready = false;
        broadcast(room);
    }

    /** The relay lets the member's link go (1001, going away, as on a relay restart); the seat stays. */
    synchronized void drop(Room room, int slot) { room.seats.get(slot).socket.close(1001, "going away"); }

    synchronized List<String> received() { return new ArrayList<>(received); }

    /** The headers of the last upgrade request a phone sent. */
    volatile Headers headers;

    MockResponse upgrade(Headers headers) { this.headers = headers; return new MockResponse().withWebSocketUpgrade(new Link()); }

    private final class Link extends WebSocketListener {
        Room room; Seat seat;

        @Override public void onMessage(WebSocket socket, String text) {
            synchronized (StandInRelay.this) {
                received.add(text);
                try {
                    JSONObject message = new JSONObject(text);
                    if (seat == null) enter(socket, message); else control(message);
                } catch (JSONException e) {
                    socket.close(1008, "malformed");
                }
            }
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            synchronized (StandInRelay.this) {
                if (seat == null || !room.locked) return;
                byte[] frame = bytes.toByteArray();
                if (frame.length <= 16 || frame.length > 16_400) return;
                ByteBuffer header = ByteBuffer.wrap(frame);
                if (header.getInt() != 0x475A5231 || header.getInt() != 0x0AF10000 + seat.slot) return;
                int target = header.getInt();
                for (Seat other : room.seats.values())
                    if (other != seat && other.socket != null && (target == -1 || target == 0x0AF10000 + other.slot)) other.socket.send(bytes);
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
        @Override public void onClosed(WebSocket socket, int code, String reason) { left(socket, code); }
        @Override public void onFailure(WebSocket socket, Throwable t, Response response) { left(socket, -1); }

        private void enter(WebSocket socket, JSONObject message) throws JSONException {
            if (!"enter".equals(message.optString("type"))) { refuse(socket, "unknown_action", "Неизвестное действие."); return; }
            String resume = message.optString("resumeToken");
            if (!resume.isEmpty()) {
                for (Room candidate : rooms)
                    for (Seat kept : candidate.seats.values())
                        if (kept.token.equals(resume) && kept.socket == null && !candidate.locked) {
                            if (!admissible(socket, candidate, message)) return;
                            room = candidate; seat = kept; seat.socket = socket;
                            broadcast(room);
                            return;
                        }
                refuse(socket, "resume_failed", "Вернуться не удалось. Откройте приглашение заново.");
                return;
            }
            Ticket ticket = tickets.get(message.optString("ticket"));
            if (ticket == null) { refuse(socket, "ticket_expired", "Код входа истёк. Подтвердите участие на сайте заново."); return; }
            if (ticket.used) { refuse(socket, "ticket_used", "Код уже использован. Вернитесь на страницу комнаты."); return; }
            Room target = ticket.room;
            if (target.locked) { refuse(socket, "game_started", "Игра уже запущена."); return; }
            int free = 0;
            for (int slot = target.capacity; slot >= 1; slot--) if (!target.seats.containsKey(slot)) free = slot;
            if (target.closed || free == 0) { refuse(socket, "room_unavailable", "Комната закрыта или заполнена."); return; }
            if (!admissible(socket, target, message)) return;
            ticket.used = true;
            room = target;
            seat = new Seat(free, ticket.name, token(), message);
            seat.socket = socket;
            room.seats.put(free, seat);
            broadcast(room);
        }

        /** A newcomer's compat and files must equal the creator's; the message names what differs. */
        private boolean admissible(WebSocket socket, Room target, JSONObject message) throws JSONException {
            Seat creator = target.seats.get(1);
            if (creator == null) return true;
            JSONObject theirs = creator.enter.getJSONObject("files"), files = message.optJSONObject("files");
            if (files == null) { refuse(socket, "files_required", "Обновите Generals MOBSIK: нужна проверка файлов перед входом."); return false; }
            String[][] checks = {
                {"compat", "version_mismatch", "У вас и создателя разные версии движка. Установите одинаковую версию Generals MOBSIK."},
                {"engine", "version_mismatch", "У вас и создателя разные версии движка. Установите одинаковую версию Generals MOBSIK."},
                {"version", "version_mismatch", "У вас и создателя разные версии движка. Установите одинаковую версию Generals MOBSIK."},
                {"data", "files_mismatch", "У вас и создателя разные игровые файлы. Восстановите файлы через загрузчик MOBSIK."},
                {"runtime", "addons_mismatch", "У вас и создателя разные дополнения игры. Установите одинаковую версию Generals MOBSIK."},
                {"maps", "maps_mismatch", "У вас и создателя разные дополнительные карты. Установите одинаковые карты или уберите их из папки Maps."}};
            for (String[] check : checks) {
                boolean same = check[0].equals("compat") ? creator.enter.optString("compat").equals(message.optString("compat"))
                        : theirs.optString(check[0]).equals(files.optString(check[0]));
                if (!same) { refuse(socket, check[1], check[2]); return false; }
            }
            return true;
        }

        private void control(JSONObject message) throws JSONException {
            String type = message.optString("type");
            JSONObject settings = room.settings;
            int revision = settings == null ? 0 : settings.getInt("revision");
            if (type.equals("capacity")) {
                int capacity = message.optInt("capacity"), highest = ((TreeMap<Integer, Seat>) room.seats).lastKey();
                if (seat.slot != 1) error("not_creator", "Число мест меняет создатель.");
                else if (room.locked) error("game_started", "Игра уже запущена.");
                else if (capacity < 2 || capacity > 8) error("capacity_invalid", "Выберите от 2 до 8 игроков.");
                else if (capacity < highest) error("capacity_below_members", "Мест не может быть меньше, чем участников.");
                else if (settings != null && capacity > settings.getJSONObject("map").getInt("players")) error("settings_invalid", "Проверьте карту, число мест и правила матча.");
                else { room.capacity = capacity; broadcast(room); }
            } else if (type.equals("ready")) {
                if (room.locked) error("ready_locked", "Готовность сейчас нельзя изменить.");
                else if (message.optInt("revision", -1) != revision) error("settings_changed", "Настройки изменились. Проверьте их и подтвердите готовность.");
                else { seat.ready = message.optBoolean("ready"); broadcast(room); }
            } else if (type.equals("launch")) {
                if (seat.slot != 1) error("not_creator", "Игру запускает создатель комнаты.");
                else if (room.locked) error("game_started", "Игра уже запущена.");
                else if (message.optInt("revision", -1) != revision) error("settings_changed", "Настройки изменились. Проверьте их и подтвердите готовность.");
                else if (!canLaunch(room)) error("players_not_ready", "Нужны хотя бы два готовых игрока.");
                else {
                    room.locked = true;
                    broadcast(room);
                    for (Seat member : room.seats.values())
                        if (member.socket != null) member.socket.send(new JSONObject().put("type", "launch").put("revision", revision).toString());
                }
            } else if (type.equals("match_state")) {
                if (room.locked && "playing".equals(message.optString("state")) && message.optInt("revision", -1) == revision) room.playing = true;
                else error("settings_locked", "Настройки матча уже закреплены.");
            } else error("unknown_action", "Неизвестное действие.");
        }

        private void error(String code, String text) throws JSONException {
            seat.socket.send(new JSONObject().put("type", "error").put("code", code).put("message", text).put("retryable", true).toString());
        }

        private void left(WebSocket socket, int code) {
            synchronized (StandInRelay.this) {
                if (seat == null || seat.socket != socket) return;
                seat.socket = null;
                try {
                    if (room.locked && room.playing && survival(room)) {
                        for (Seat other : room.seats.values())
                            if (other.socket != null) other.socket.send(new JSONObject().put("type", "peer_left").put("slot", seat.slot).toString());
                    } else if (code == 1000 && (seat.slot == 1 || room.locked)) {
                        // The creator closed the room, or a player left a started game: the room ends for all.
                        room.closed = true;
                        for (Seat other : room.seats.values()) if (other.socket != null) other.socket.close(1000, "closed");
                        room.seats.clear();
                    } else {
                        if (code == 1000) room.seats.remove(seat.slot);
                        broadcast(room);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void refuse(WebSocket socket, String code, String text) throws JSONException {
        socket.send(new JSONObject().put("type", "error").put("code", code).put("message", text).put("retryable", false).toString());
        socket.close(1008, code);
    }

    private static boolean allReady(Room room) {
        int ready = 0;
        for (Seat seat : room.seats.values()) if (room.settings == null ? seat.socket != null : seat.ready) ready++;
        return ready >= 2 && ready == room.seats.size();
    }

    private static boolean canLaunch(Room room) {
        int connected = 0;
        for (Seat seat : room.seats.values()) if (seat.socket != null) connected++;
        return !room.locked && connected >= 2 && (room.settings == null || allReady(room));
    }

    /** A started match survives a lost player only when every member's app can go on without one. */
    private static boolean survival(Room room) {
        for (Seat seat : room.seats.values())
            if (!"generals-match-survival-v1".equals(seat.enter.optString("survivalCapability"))) return false;
        return room.settings != null;
    }

    /** Sends every connected member the roster with its own slot, address and resume token. */
    private void broadcast(Room room) throws JSONException {
        JSONArray members = new JSONArray();
        for (Seat seat : room.seats.values())
            members.put(new JSONObject().put("slot", seat.slot).put("name", seat.name)
                    .put("ready", room.settings == null ? seat.socket != null : seat.ready).put("connected", seat.socket != null));
        for (Seat seat : room.seats.values()) {
            if (seat.socket == null) continue;
            JSONObject message = new JSONObject().put("type", "room").put("slot", seat.slot).put("ip", 0x0AF10000 + seat.slot)
                    .put("code", room.code).put("title", room.title).put("capacity", room.capacity).put("members", members)
                    .put("locked", room.locked).put("canLaunch", canLaunch(room)).put("allReady", allReady(room))
                    .put("resumeToken", seat.token).put("matchSurvival", survival(room));
            if (room.settings != null) message.put("matchSettings", room.settings);
            seat.socket.send(message.toString());
        }
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return token.toString();
    }
}
