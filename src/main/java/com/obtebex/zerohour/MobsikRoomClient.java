/*
 * Runs one multiplayer room session at a time, over either a WebSocket relay or a TCP wire to a
 * LAN room, and then carries the game's datagrams once a match starts. Both entry paths, connect
 * and localRoom, first check the game files on a background thread. They then send an "enter"
 * message, and after that "room" messages keep the roster, status and launch flags up to date.
 * Each async callback captures the generation number current when it was created and drops its
 * work once open, close or localRoom has moved the number on. After a "launch" message, beginGame
 * switches to native mode, where send frames outgoing packets and binary frames are queued by
 * target port for receive. The UI learns of every change through listener, which runs on the main
 * thread.
 */
package com.obtebex.zerohour;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through INSTANCE. Public mutators are synchronized, and relay and LAN callbacks take the
 * same monitor, so the private helpers textMessage, binaryMessage and fail always run under the
 * lock.
 */
final class MobsikRoomClient {
    /**
     * Sent unchanged as the "compat" field of the relay enter message.
     */
    static final String COMPAT = "generals-mobsik-room-v7:1.4.0:30:269cad61cc74b6c5896a2caa6c3eee172c2056eec04f2a616edc14d504c0af5a";
    static final MobsikRoomClient INSTANCE = new MobsikRoomClient();

    /**
     * Redirects are not followed, so the WebSocket handshake must reach the given host directly.
     * Pings every 15 seconds keep an idle room connection alive.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .pingInterval(15, TimeUnit.SECONDS).connectTimeout(12, TimeUnit.SECONDS).build();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Queues of received packets, header included, keyed by target port. queuedBytes is the sum of
     * their lengths across all ports and is capped at 1 MiB in binaryMessage.
     */
    private final Map<Integer, ArrayDeque<byte[]>> inbound = new HashMap<>();

    private WebSocket socket;
    /**
     * generation is the epoch counter that stale callbacks are compared against. localIP is set
     * only from a validated "room" message and is 0 otherwise.
     */
    private int generation, localIP, queuedBytes;
    private Context notificationContext;
    private Thread fileCheck;
    private MobsikLanWire lanWire;
    private MobsikLanServer lanServer;
    private MobsikLanDiscovery publication;
    volatile boolean connecting, connected, ready, canLaunch, launchApproved, nativeMode, locked, local, allReady;
    volatile long received, sent;
    /**
     * A non-empty token is what allows canReconnect; the clean closes 1000 and 1008, a
     * non-retryable admission error and close() all clear it.
     */
    private String resumeToken = "";
    private String deviceId = "";
    /**
     * Error text received before the room was joined. It replaces the generic disconnect text and
     * suppresses the transport diagnostic in onFailure.
     */
    private String admissionFailure = "";
    /**
     * Match plan captured once in beginGame, so later settings messages do not change the plan the
     * game reads.
     */
    private String frozenMatchPlan = "";
    volatile boolean matchStarted;
    private boolean matchSurvival;
    volatile int slot, members, capacity = 2;
    volatile MobsikMatchSettings matchSettings;
    volatile String code = "", title = MobsikText.t("Комната друзей"), roster = "";
    volatile String playerName = "Mobsik";
    volatile String errorDetail = "";
    volatile String localInvitation = "";
    volatile List<Member> memberList = Collections.emptyList();
    volatile String status = MobsikText.t("Создайте комнату или введите код друга.");
    Runnable listener;

    static final class Member {
        final int slot; final String name; final boolean ready, connected;
        Member(int s, String n, boolean r, boolean c) { slot = s; name = n; ready = r; connected = c; }
    }

    void initialize(Context context) {
        notificationContext = context.getApplicationContext();
        MobsikSupportId.initialize(context);
    }

    /**
     * Plays a short notification beep on the main thread unless the "ready_signal" preference is
     * false (it defaults to true). The 160 ms tone is released after 250 ms, and audio errors are
     * only logged.
     */
    private void signalReady() {
        ui.post(() -> {
            if (notificationContext == null || !notificationContext.getSharedPreferences(
                    "mobsik_rooms", Context.MODE_PRIVATE).getBoolean("ready_signal", true)) return;
            try {
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 160);
                ui.postDelayed(tone::release, 250);
            } catch (RuntimeException e) {
                Log.w("MobsikRooms", "Ready sound unavailable", e);
            }
        });
    }

    /**
     * Posted rather than run directly, because callers hold the lock on network threads; listener
     * is read when the post runs, so it may be replaced at any time.
     */
    private void changed() {
        ui.post(() -> { if (listener != null) listener.run(); });
    }

    synchronized void connect(String ticket, String deviceId) { open(ticket, deviceId, ""); }
    /**
     * Resuming needs a stored token and is refused during a native game or once the room is
     * locked.
     */
    synchronized boolean canReconnect() {
        return !nativeMode && !locked && !resumeToken.isEmpty();
    }
    /**
     * Resume uses an empty ticket and the device id saved by the earlier open.
     */
    synchronized void reconnect() { if (canReconnect()) open("", deviceId, resumeToken); }
    /**
     * Only the host (slot 1) may change capacity, and only before the room locks; the relay or LAN
     * room answers with a new "room" message.
     */
    synchronized void resize(int desired) { if (connected && slot == 1 && !locked) control("{\"type\":\"capacity\",\"capacity\":" + desired + "}"); }

    /**
     * Starts a file check, then hands off to openVerified. It refuses while a game runs or another
     * check is in progress. close() wipes code and resumeToken, so code is saved first and both
     * are restored when resuming.
     */
    private void open(String ticket, String deviceId, String resume) {
        if (nativeMode || fileCheck != null) {
            status = MobsikText.t("Дождитесь завершения текущей игры или проверки.");
            changed();
            return;
        }
        String resumeCode = code; close();
        if (!resume.isEmpty()) {
            code = resumeCode; resumeToken = resume; this.deviceId = deviceId;
        }
        if (notificationContext == null) {
            status = MobsikText.t("Откройте комнату заново."); changed(); return;
        }
        // The check thread and its posted results compare against this epoch, so a close or a new
        // open during the check discards them.
        int epoch = ++generation; connecting = true;
        status = MobsikText.t("Проверяем файлы игры…"); changed();
        fileCheck = new Thread(() -> {
            try {
                // One-element array so the lambda can update it; progress reaches status at most
                // once every 300 ms.
                long[] lastProgress = {0L};
                JSONObject files = MobsikCompatibility.verify(notificationContext, progress -> {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress[0] < 300L) return;
                    lastProgress[0] = now;
                    // The progress callback runs on the check thread, so it takes the lock before
                    // touching status.
                    synchronized (this) {
                        if (epoch == generation) {
                            status = MobsikText.t("Проверяем: ") + progress;
                            changed();
                        }
                    }
                });
                MobsikDiagnostics.record(notificationContext, "files_verified", files.toString());
                // Success continues on the main thread under the lock; a stale epoch means the
                // user closed or reopened meanwhile.
                ui.post(() -> {
                    synchronized (this) {
                        if (epoch != generation) return;
                        fileCheck = null;
                        openVerified(ticket, deviceId, resume, files);
                    }
                });
            } catch (Exception e) {
                // An interrupted check comes from close() and is not recorded as a failure.
                if (!(e instanceof java.io.InterruptedIOException)) {
                    MobsikDiagnostics.record(notificationContext, "files_check_failed",
                            e instanceof IOException ? e.getMessage()
                                    : "File verification unavailable");
                }
                ui.post(() -> {
                    synchronized (this) {
                        if (epoch != generation) return;
                        fileCheck = null;
                        connecting = false;
                        // IOException messages are shown to the user as is. Anything else, or an
                        // IOException without a message, gets a generic retry message.
                        status = e instanceof IOException && e.getMessage() != null ? e.getMessage()
                                : MobsikText.t("Не удалось проверить файлы. Повторите вход.");
                        errorDetail = status;
                        changed();
                    }
                });
            }
        }, "Generals-room-files");
        fileCheck.start();
    }

    /**
     * Closes again, bumping generation a second time, then builds the enter message carrying
     * ticket, device, compat string, capabilities and the verified files report. deviceId is
     * stored on every path here, not only on resume.
     */
    private void openVerified(String ticket, String deviceId, String resume, JSONObject files) {
        if (nativeMode) {
            status = MobsikText.t("Сначала завершите текущую игру."); changed(); return;
        }
        String resumeCode = code; close();
        if (!resume.isEmpty()) { code = resumeCode; resumeToken = resume; }
        this.deviceId = deviceId;
        int epoch = ++generation; connecting = true;
        status = MobsikText.t("Подключаемся…"); changed();
        JSONObject enter = new JSONObject();
        try {
            enter.put("type", "enter").put("ticket", ticket)
                    .put("device", deviceId).put("compat", COMPAT)
                    .put("matchCapability", "generals-direct-match-v1")
                    .put("lobbyCapability", "generals-lobby-setup-v1")
                    .put("survivalCapability", "generals-match-survival-v1")
                    .put("files", files);
            // The resume token is added only when reconnecting; a fresh join relies on the ticket.
            if (!resume.isEmpty()) enter.put("resumeToken", resume);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        String url = "wss://relay.example/generals-room/v1";
        Request request = MobsikSupportId.headers(new Request.Builder()
                .url(url), url).build();
        socket = http.newWebSocket(request, new WebSocketListener() {
            // A socket that opens after a newer epoch began is closed with 1000; otherwise the
            // enter message is always the first frame sent.
            @Override public void onOpen(WebSocket webSocket, Response response) {
                synchronized (MobsikRoomClient.this) {
                    if (epoch != generation) { webSocket.close(1000, "stale"); return; }
                    webSocket.send(enter.toString());
                }
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                synchronized (MobsikRoomClient.this) {
                    if (epoch != generation) return; textMessage(text);
                }
            }
            // Binary frames are dropped until beginGame sets nativeMode.
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                synchronized (MobsikRoomClient.this) {
                    if (epoch != generation || !nativeMode) return; binaryMessage(bytes.toByteArray());
                }
            }
            // Transport failure keeps resumeToken, so canReconnect can still succeed afterwards.
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                synchronized (MobsikRoomClient.this) {
                    if (epoch != generation) return;
                    Log.w("MobsikRooms", "Relay connection failed", t);
                    if (admissionFailure.isEmpty())
                        MobsikDiagnostics.record(notificationContext, "connection_failed",
                                MobsikRoomFailure.transport(t, r == null ? 0 : r.code()));
                    connected = false; connecting = false; canLaunch = false; allReady = false;
                    status = MobsikRoomFailure.disconnectStatus(admissionFailure,
                            MobsikText.t("Связь потеряна. Проверьте интернет и вернитесь в комнату."));
                    changed();
                }
            }
            // Echoes the peer's close code to complete the closing handshake.
            @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (MobsikRoomClient.this) {
                    if (epoch != generation) return;
                    connected = false; connecting = false; canLaunch = false; allReady = false;
                    // Normal (1000) and policy (1008) closes are final: the resume token is
                    // cleared so reconnect is no longer offered. Other codes keep it.
                    if (code == 1000 || code == 1008) {
                        resumeToken = "";
                        status = MobsikText.t("Комната закрыта. Откройте новое приглашение.");
                    } else status = MobsikText.t("Связь потеряна. Вернитесь в комнату.");
                    status = MobsikRoomFailure.disconnectStatus(admissionFailure, status);
                    changed();
                }
            }
        });
    }

    /**
     * Dispatches on "type", and unknown types are ignored. Any JSONException, including the ones
     * thrown below for failed checks, ends the session through fail. changed() runs after every
     * message.
     */
    private void textMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if (type.equals("room")) {
                int assignedIP = message.getInt("ip"), assignedSlot = message.getInt("slot");
                // Slot must be 1..8 and the ip must equal BASE_IP plus the slot; slot 3, for
                // example, requires BASE_IP + 3.
                if (assignedSlot < 1 || assignedSlot > 8 || assignedIP != MobsikLanProtocol.BASE_IP + assignedSlot)
                    throw new JSONException("identity");
                // During a game the assigned address must not change, because packets already in
                // flight carry it.
                if (nativeMode && assignedIP != localIP) throw new JSONException("changed identity");
                admissionFailure = "";
                errorDetail = "";
                localIP = assignedIP; slot = assignedSlot;
                code = message.getString("code"); connected = true; connecting = false;
                locked = message.optBoolean("locked");
                matchSurvival = message.optBoolean("matchSurvival");
                // Kept so the LAN advertisement is republished only when capacity actually
                // changes.
                int previousCapacity = capacity;
                capacity = message.getInt("capacity");
                if (capacity < 2 || capacity > 8) throw new JSONException("capacity");
                MobsikMatchSettings advertised = MobsikMatchSettings.parse(
                        notificationContext, message.optJSONObject("matchSettings"), capacity);
                // During a game, a settings revision differing from the one the match began with,
                // or settings appearing where none existed, aborts the session.
                if (nativeMode && advertised != null && (matchSettings == null
                        || advertised.revision != matchSettings.revision))
                    throw new JSONException("changed settings");
                matchSettings = advertised;
                title = message.optString("title", MobsikText.t("Комната друзей"));
                if (local && publication != null && lanServer != null && !locked
                        && capacity != previousCapacity)
                    publication.publish(lanServer.title, lanServer.port(), lanServer.token, capacity);
                canLaunch = message.optBoolean("canLaunch");
                boolean everyoneReady = message.optBoolean("allReady");
                // Beeps only on the false-to-true transition, not on every repeated message.
                if (everyoneReady && !allReady) signalReady();
                allReady = everyoneReady;
                // Keeps the previous token when the message omits one.
                resumeToken = message.optString("resumeToken", resumeToken);
                JSONArray array = message.getJSONArray("members");
                // There must be 1 to capacity members, and members is the array length.
                if (array.length() < 1 || array.length() > capacity) throw new JSONException("member count");
                members = array.length();
                StringBuilder builder = new StringBuilder();
                Map<Integer, JSONObject> given = new HashMap<>();
                List<Member> parsed = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject member = array.getJSONObject(i);
                    int memberSlot = member.getInt("slot");
                    // Slots must be 1..capacity and unique: put returns the earlier entry on a
                    // duplicate. Names are normalized in place before the roster is built.
                    if (memberSlot < 1 || memberSlot > capacity || given.put(memberSlot, member) != null)
                        throw new JSONException("member slot");
                    member.put("name", MobsikLanProtocol.name(member.optString("name")));
                }
                // The message must list this client's own slot.
                if (!given.containsKey(slot)) throw new JSONException("missing self");
                for (int index = 1; index <= capacity; index++) {
                    JSONObject member = given.get(index);
                    builder.append(index).append(". ");
                    if (member == null) builder.append(MobsikText.t("Свободное место"));
                    else {
                        parsed.add(new Member(index, member.optString("name", "Mobsik"),
                                member.optBoolean("ready"), member.optBoolean("connected", true)));
                        if (index == slot) {
                            // The slot number is appended, so a member named "Alpha" in slot 2
                            // becomes "Alpha2".
                            playerName = member.optString("name", "Mobsik") + slot;
                            ready = member.optBoolean("ready");
                        }
                        builder.append(member.optString("name", "Mobsik"));
                        if (index == slot) builder.append(MobsikText.t(" (вы)"));
                        if (index == 1) builder.append(MobsikText.t(" · создатель"));
                        builder.append(MobsikText.t(
                                member.optBoolean("ready") ? "  ✓ Готов" : "  · Не готов"));
                    }
                    builder.append('\n');
                }
                memberList = Collections.unmodifiableList(parsed);
                roster = builder.toString().trim();
                // Status precedence is locked, then launchable, then seats still free, then full
                // room awaiting ready.
                status = locked
                        ? MobsikText.t("Все готовы. Запускаем игру…")
                        : canLaunch ? MobsikText.t("Можно начинать. Создатель запускает игру.")
                        : members < capacity
                                ? (MobsikText.t("Игроков: ") + members
                                        + MobsikText.t(" из ") + capacity
                                        + MobsikText.t(". Пригласите друзей."))
                                : MobsikText.t("Все собрались. Подтвердите готовность.");
            } else if (type.equals("launch")) {
                // Launch is accepted only while connected and locked, and, when settings exist,
                // only with their revision; a missing revision reads as -1.
                if (!connected || !locked || (matchSettings != null
                        && message.optInt("revision", -1) != matchSettings.revision))
                    throw new JSONException("stale launch");
                launchApproved = true;
                status = MobsikText.t("Комната готова. Запускаем игру…");
            } else if (type.equals("peer_left")) {
                int leftSlot = message.getInt("slot");
                // A departure is legal only in a started survival match in native mode and for
                // another slot 1..8; anything else aborts.
                if (!nativeMode || !matchStarted || !matchSurvival || leftSlot < 1
                        || leftSlot > 8 || leftSlot == slot) throw new JSONException("unexpected departure");
                MobsikDiagnostics.record(notificationContext, "match_peer_left", "slot=" + leftSlot);
                ui.post(() -> { if (notificationContext != null)
                    MobsikToast.makeText(notificationContext,
                            MobsikLanText.t("Игрок отключился. Ожидаем решения игры.",
                                    "A player disconnected. Waiting for the game to continue."),
                            Toast.LENGTH_LONG).show(); });
            } else if (type.equals("error")) {
                connecting = false;
                // A non-retryable error before joining clears the token so no resume is attempted.
                if (!connected && !message.optBoolean("retryable")) resumeToken = "";
                status = local ? MobsikLanText.error(message.optString("code"))
                        : MobsikMatchSettings.error(message.optString("code"),
                        message.optString("message",
                                MobsikText.t("Комната недоступна.")));
                errorDetail = status;
                // Errors after joining do not become admissionFailure, so later disconnects show
                // the generic text.
                if (!connected) admissionFailure = status;
                if (local)
                    MobsikDiagnostics.record(notificationContext, "room_error",
                            "lan_" + message.optString("code").replaceAll("[^a-z_]", ""));
                else MobsikDiagnostics.record(notificationContext, "room_error",
                        MobsikRoomFailure.code(message.optString("code"), message.optString("message")));
            }
        } catch (JSONException err) {
            fail(MobsikText.t("Сервер прислал некорректный ответ."));
        }
        changed();
    }

    /**
     * Layout: 4-byte magic, source address, target address, 2-byte source port, 2-byte target
     * port, then the payload. The 16400 limit is the 16-byte header plus the 16384-byte payload
     * cap in send, and the payload must be at least 1 byte.
     */
    private void binaryMessage(byte[] data) {
        if (data.length <= 16 || data.length > 16400) { fail(MobsikText.t("Некорректные данные комнаты.")); return; }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int magic = buffer.getInt(), source = buffer.getInt(), target = buffer.getInt();
        int sourcePort = buffer.getShort() & 0xFFFF, targetPort = buffer.getShort() & 0xFFFF;
        // Source must be another address within the eight-address range; target must be -1
        // (everyone) or this client. Any mismatch ends the session.
        if (magic != 0x475A5231 || source == localIP || source < 0x0AF10001 || source > 0x0AF10008 ||
                (target != -1 && target != localIP) || !port(sourcePort) || !port(targetPort)) {
            fail(MobsikText.t("Некорректный адрес игрока.")); return;
        }
        ArrayDeque<byte[]> datagrams = inbound.computeIfAbsent(targetPort, key -> new ArrayDeque<>());
        // The limits are 512 packets per port and 1 MiB in total. With 1,048,000 bytes queued, a
        // 1,000-byte packet gives 1,049,000 > 1,048,576 and fails the session instead of dropping
        // the packet.
        if (datagrams.size() >= 512 || queuedBytes + data.length > 1024 * 1024) {
            fail(MobsikText.t("Соединение не успевает за игрой. Создайте новую комнату.")); return;
        }
        datagrams.add(data); queuedBytes += data.length; received++;
    }

    static boolean port(int value) {
        return MobsikLanProtocol.port(value);
    }

    /**
     * Host only. The revision lets the room reject a launch for outdated settings, and 0 is sent
     * when there are none.
     */
    synchronized void launch() { if (connected && canLaunch && slot == 1) control("{\"type\":\"launch\",\"revision\":" + (matchSettings == null ? 0 : matchSettings.revision) + "}"); }
    /**
     * Ready changes are refused once locked and carry the current settings revision, as launch
     * does.
     */
    synchronized void setReady(boolean value) {
        if (connected && !locked)
            control("{\"type\":\"ready\",\"revision\":" + (matchSettings == null ? 0 : matchSettings.revision)
                    + ",\"ready\":" + value + "}");
    }
    /**
     * Requires an approved launch and at least two members; the room must also be full unless the
     * settings allow a manual start.
     */
    synchronized void beginGame(Context context) throws IOException {
        if (!connected || !launchApproved || members < 2
                || ((matchSettings == null || !matchSettings.manual)
                && members != capacity))
            throw new IOException(MobsikText.t("Дождитесь друга в комнате."));
        // Point the native game at the verified data folders before switching to the virtual transport.
        MobsikCompatibility.confirmPaths(context);
        try {
            // Overwrites both path variables with canonical paths so the native game reads the
            // verified install; setenv errors become IOException.
            Os.setenv("CNC_GENERALS_ZH_PATH", GameDeliveryService.gameRoot(context).getCanonicalPath(), true);
            Os.setenv("CNC_GENERALS_PATH",
                    new File(GameDeliveryService.gameRoot(context), "ZH_Generals").getCanonicalPath(), true);
        } catch (android.system.ErrnoException e) {
            throw new IOException(MobsikText.t("Не удалось выбрать проверенные файлы игры."), e);
        }
        // The plan is frozen here from code, member count and slot; matchPlan returns it only
        // while native and connected.
        frozenMatchPlan = matchSettings == null ? ""
                : matchSettings.plan(code, members, slot);
        // From here binary frames are accepted, and any earlier queue contents are discarded.
        nativeMode = true;
        inbound.clear();
        queuedBytes = 0;
        Log.i("MobsikRooms", "Virtual transport active, slot=" + slot);
    }
    synchronized String matchPlan() { return nativeMode && connected ? frozenMatchPlan : ""; }

    /**
     * Ignored outside a native game or without settings. Only a "started" event in a survival
     * match on the relay path reports the playing state to the room.
     */
    synchronized void matchEvent(String event) {
        if (!nativeMode || matchSettings == null) return;
        if ("lobby_ready".equals(event)) {
            MobsikDiagnostics.record(notificationContext, "match_lobby_ready", "manual");
        } else if ("started".equals(event)) {
            matchStarted = true;
            if (!local && matchSurvival) control("{\"type\":\"match_state\",\"state\":\"playing\","
                    + "\"revision\":" + matchSettings.revision + "}");
            MobsikDiagnostics.record(notificationContext, "match_started",
                    matchSettings.manual ? "manual" : "automatic");
        } else {
            // Any event other than "lobby_ready" and "started" is a start failure and ends the
            // session; unknown names get the generic text.
            String error = event.equals("map_mismatch")
                    ? MobsikLanText.t("Карта отличается. Восстановите файлы игры.",
                            "The map differs. Restore the game files.")
                    : event.equals("start_timeout")
                    ? MobsikLanText.t("Друг не успел подключиться. Вернитесь в комнату и повторите.",
                            "A player could not join in time. Return to the room and retry.")
                    : MobsikLanText.t("Не удалось запустить матч. Вернитесь в комнату и проверьте настройки.",
                            "Could not start the match. Return to the room and check the settings.");
            errorDetail = error;
            fail(error);
        }
    }
    /**
     * Returns 0 outside native mode, so the game never sees an address before the switch.
     */
    synchronized int ip() { return nativeMode ? localIP : 0; }

    /**
     * Returns the payload length on success and -1 on any rejection: wrong state, no channel, bad
     * port, an empty or over-16384-byte payload, or a target outside the range other than -1.
     */
    synchronized int send(int sourcePort, int targetIP, int targetPort, byte[] payload) {
        if (!nativeMode || !connected || (!local && socket == null) || (local && lanWire == null)
                || !port(sourcePort) || !port(targetPort)
                || payload.length == 0 || payload.length > 16_384 || (targetIP != -1
                && (targetIP < 0x0AF10001 || targetIP > 0x0AF10008))) return -1;
        // A relay backlog over 1 MiB ends the session rather than letting it grow.
        if (!local && socket.queueSize() > 1024 * 1024) {
            fail(MobsikText.t("Соединение слишком медленное. Создайте новую комнату."));
            return -1;
        }
        // ByteBuffer writes big-endian, matching the reads in binaryMessage. Ports above 32767
        // wrap as shorts and are restored by the & 0xFFFF mask on receipt.
        byte[] packet = ByteBuffer.allocate(16 + payload.length).putInt(0x475A5231)
                .putInt(localIP).putInt(targetIP).putShort((short) sourcePort)
                .putShort((short) targetPort).put(payload).array();
        boolean accepted = local ? lanWire.send(packet, true)
                : socket.send(ByteString.of(packet));
        if (!accepted) {
            return -1;
        }
        sent++;
        return payload.length;
    }

    /**
     * Returns the whole packet, header included, or null when the port has nothing queued.
     */
    synchronized byte[] receive(int sourcePort) {
        ArrayDeque<byte[]> datagrams = inbound.get(sourcePort);
        byte[] packet = datagrams == null ? null : datagrams.poll();
        if (packet != null) queuedBytes -= packet.length;
        return packet;
    }

    /**
     * Drops a port's queue and subtracts its bytes so the global cap stays accurate.
     */
    synchronized void reset(int sourcePort) {
        ArrayDeque<byte[]> removed = inbound.remove(sourcePort);
        if (removed != null) for (byte[] packet : removed) queuedBytes -= packet.length;
    }

    /**
     * Unlike close, leaves generation, nativeMode and resumeToken untouched, so later callbacks of
     * the same socket or wire are still processed.
     */
    private void fail(String reason) {
        MobsikDiagnostics.record(notificationContext, "connection_failed", reason);
        connected = false; connecting = false; status = reason;
        if (socket != null) socket.close(1008, "session failed");
        if (lanWire != null) lanWire.close();
        inbound.clear(); queuedBytes = 0; changed();
    }

    /**
     * Resets all session state. Incrementing generation invalidates every pending callback and
     * interrupts any running file check. Safe to call when nothing is open.
     */
    synchronized void close() {
        matchSettings = null; matchStarted = false; matchSurvival = false;
        frozenMatchPlan = ""; admissionFailure = ""; errorDetail = "";
        if (fileCheck != null) { fileCheck.interrupt(); fileCheck = null; }
        if (nativeMode) Log.i("MobsikRooms", "Session ended, sent=" + sent + ", received=" + received);
        generation++;
        if (lanWire != null) lanWire.close(); lanWire = null;
        if (lanServer != null) lanServer.close(); lanServer = null;
        if (publication != null) publication.close(); publication = null;
        local = false; localInvitation = "";
        if (socket != null) socket.close(1000, "left"); socket = null;
        connected = ready = canLaunch = allReady = nativeMode = locked = false;
        resumeToken = ""; deviceId = ""; launchApproved = false;
        localIP = members = slot = 0; code = roster = "";
        memberList = Collections.emptyList();
        inbound.clear(); queuedBytes = 0; received = sent = 0; changed();
    }

    /**
     * Sends a text frame over whichever channel is active; false means there was none or the send
     * was refused. All callers ignore the result.
     */
    private boolean control(String message) {
        return local ? lanWire != null && lanWire.send(message)
                : socket != null && socket.send(message);
    }

    /**
     * Hosts a LAN room when joinInvite is null and joins one otherwise. It returns silently if a
     * session or game is already active.
     */
    synchronized void localRoom(String title, int capacity, String playerName, MobsikLanProtocol.Invitation joinInvite) {
        if (nativeMode || connecting || connected) return;
        close(); local = true; connecting = true; errorDetail = "";
        status = MobsikText.t("Проверяем файлы игры…"); int epoch = ++generation; changed();
        fileCheck = new Thread(() -> {
            MobsikLanServer ownedServer = null; MobsikLanWire ownedWire = null;
            try {
                // No progress updates are shown for the LAN check.
                JSONObject files = MobsikCompatibility.verify(notificationContext, progress -> { });
                String host, token, owner; int roomPort;
                if (joinInvite != null) {
                    host = joinInvite.host; roomPort = joinInvite.port; token = joinInvite.token; owner = "";
                } else {
                    // Hosting needs at least one local network address, or guests could not be
                    // invited.
                    if (MobsikLanDiscovery.addresses().isEmpty())
                        throw new IOException(MobsikLanText.t("Подключитесь к Wi-Fi или включите точку доступа.", "Connect to Wi-Fi or enable a hotspot."));
                    ownedServer = new MobsikLanServer(title, capacity, files);
                    roomPort = ownedServer.port(); token = ownedServer.token;
                    // The host joins its own server through loopback, like any guest.
                    owner = ownedServer.owner; host = "127.0.0.1";
                }
                Socket tcp = new Socket();
                try {
                    // Guests bind the socket to the Wi-Fi network before connecting to the host.
                    if (joinInvite != null) MobsikLanDiscovery.bindWifi(
                            notificationContext, tcp, host);
                    // Connect waits up to 5 seconds, and the socket is closed before any connect
                    // error propagates.
                    tcp.connect(new InetSocketAddress(host, roomPort), 5000);
                } catch (Exception e) {
                    tcp.close(); throw e;
                }
                ownedWire = new MobsikLanWire(tcp, new MobsikLanWire.Listener() {
                    @Override public void frame(byte[] bytes, boolean binary) {
                        synchronized (MobsikRoomClient.this) {
                            if (epoch != generation) return;
                            // Binary frames matter only after beginGame; text frames go through
                            // the same parser as the relay.
                            if (binary) { if (nativeMode) binaryMessage(bytes); }
                            else textMessage(new String(bytes, StandardCharsets.UTF_8));
                        }
                    }
                    @Override public void closed() {
                        synchronized (MobsikRoomClient.this) {
                            if (epoch != generation) return;
                            connected = connecting = canLaunch = allReady = false;
                            // Stopping the advertisement is posted to the main thread and rechecks
                            // the epoch there.
                            ui.post(() -> { synchronized (MobsikRoomClient.this) {
                                if (epoch == generation && publication != null) publication.stopPublishing();
                            } });
                            // An error already reported, such as a room error, is kept instead of
                            // the generic loss text.
                            if (errorDetail.isEmpty()) status = MobsikLanText.t("Связь с комнатой потеряна. Проверьте Wi-Fi и войдите снова.", "Room connection lost. Check Wi-Fi and join again.");
                            changed();
                        }
                    }
                });
                JSONObject enter = new JSONObject().put("type", "enter")
                        .put("protocol", 1).put("token", token)
                        .put("owner", owner).put("name", MobsikLanProtocol.name(playerName))
                        .put("files", files);
                synchronized (this) {
                    // A stale preparation releases what it created. Otherwise ownership moves to
                    // the fields, so close() will release them later.
                    if (epoch != generation) { ownedWire.close(); if (ownedServer != null) ownedServer.close(); return; }
                    fileCheck = null; lanWire = ownedWire; lanServer = ownedServer;
                    if (lanServer != null) {
                        List<String> addresses = MobsikLanDiscovery.addresses();
                        if (addresses.isEmpty()) throw new IOException("Wi-Fi unavailable");
                        // The invitation uses the first local address found.
                        localInvitation = new MobsikLanProtocol.Invitation(addresses.get(0), roomPort, token).uri();
                        publication = new MobsikLanDiscovery(notificationContext, () -> {});
                        publication.publish(lanServer.title, roomPort, token, capacity);
                        // The room stops being advertised once it locks.
                        lanServer.onLocked = () -> ui.post(() -> { synchronized (MobsikRoomClient.this) {
                            if (epoch == generation && publication != null) publication.stopPublishing();
                        } });
                    } else localInvitation = joinInvite.uri();
                    // The enter message is queued before the wire starts reading, so it goes out
                    // first.
                    ownedWire.send(enter.toString()); ownedWire.start();
                    MobsikDiagnostics.record(notificationContext, "lan_connect",
                            joinInvite == null ? "host" : "guest");
                }
            } catch (Exception e) {
                if (ownedWire != null) ownedWire.close();
                if (ownedServer != null) ownedServer.close();
                Log.w("MobsikLAN", "Local room unavailable", e);
                synchronized (this) {
                    if (epoch != generation) return;
                    fileCheck = null; connecting = false;
                    // IOException messages are shown as is, except for socket errors and timeouts,
                    // which get the shared-Wi-Fi hint.
                    status = e instanceof IOException && !(e instanceof java.net.SocketException)
                            && !(e instanceof java.net.SocketTimeoutException) && e.getMessage() != null
                            ? e.getMessage() : MobsikLanText.t("Не удалось подключиться. Проверьте общую сеть Wi-Fi и повторите.", "Could not connect. Check that both devices use the same Wi-Fi and retry.");
                    errorDetail = status; changed();
                }
            }
        }, "Generals-LAN-prepare");
        fileCheck.start();
    }
}
