package com.obtebex.zerohour;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the room tests share: the room screen, dialogs, catalog settings and a second phone on the relay. */
final class Rooms {
    /**
     * CODE is a 16-character room code. TICKET and FRIEND are 13-letter entry tickets, one for
     * this phone and one for the second client; tests type or encode these exact strings.
     */
    static final String CODE = "0A1B2C3D4E5F6789", TICKET = "GABCDEFGHIJKL", FRIEND = "GMNOPQRSTUVWX";

    /** The relay room the site made, with a ticket for this phone and one for a friend. */
    static StandInRelay.Room room(StandInServer server) {
        // Both tickets are bound to the same relay room, so this phone and a Friend land in one
        // lobby.
        StandInRelay.Room room = server.relay.room(CODE, "Вечерний штурм");
        server.relay.ticket(TICKET, room, "Alex");
        server.relay.ticket(FRIEND, room, "Boris");
        return room;
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    static MobsikRoomActivity open(Intent intent) { return Robolectric.buildActivity(MobsikRoomActivity.class, intent).setup().get(); }

    /** Enters by a typed code and waits for the lobby. */
    static MobsikRoomActivity entered(String code) throws Exception {
        MobsikRoomActivity rooms = open(new Intent(Phone.app(), MobsikRoomActivity.class));
        ((TextView) rooms.findViewById(android.R.id.edit)).setText(code);
        Phone.tap(rooms, "Продолжить");
        // Waits for either outcome, so callers also get the activity back when the relay refuses
        // entry and errorDetail is filled.
        Phone.until(() -> MobsikRoomClient.INSTANCE.connected || !MobsikRoomClient.INSTANCE.errorDetail.isEmpty());
        return rooms;
    }

    /** Quick-start match settings on a map of the bundled catalog. */
    static JSONObject settings(int revision, int index) throws Exception {
        try (InputStream in = Phone.app().getAssets().open("mobsik-match-catalog.json")) {
            // The map is picked by its position in the catalog's maps array; an index past the end
            // makes getJSONObject throw.
            JSONObject map = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("maps").getJSONObject(index);
            return new JSONObject().put("schema", 1).put("revision", revision).put("cash", 10000)
                    .put("limitSuperweapons", true).put("launchMode", "quick").put("map", map);
        }
    }

    static BitMatrix qr(String text, int size) throws Exception { return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size); }

    /** The texts of the dialog shown last. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or one already dismissed, reads as an empty string, so callers can use
        // contains() without a null check.
        if (dialog == null || !dialog.isShowing()) return "";
        List<String> out = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), out, null);
        return String.join("\n", out);
    }

    static void tapDialog(String words) {
        // A one-element array lets the lambda record the first exact match; later matches are
        // ignored.
        TextView[] found = new TextView[1];
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>(), v -> { if (found[0] == null && v.getText().toString().equals(words)) found[0] = v; });
        // On a miss, the error lists every visible text of the dialog, to show what was there
        // instead.
        if (found[0] == null) throw new AssertionError("no \"" + words + "\" in dialog:\n" + dialog());
        found[0].performClick();
        Phone.idleFor(1);
    }

    private static void texts(View view, List<String> out, java.util.function.Consumer<TextView> each) {
        // A view that is not VISIBLE prunes its whole subtree, so none of its children are read.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views are skipped for both the list and the callback, so tapDialog can never
        // match an empty label.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
            if (each != null) each.accept((TextView) view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out, each);
    }

    /** A view by its content description, for icon buttons. */
    static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on content description rather than shown text, and returns the first view when
        // several share it.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError("no view described as " + description);
        return found.get(0);
    }

    /** Another phone in the room: a plain WebSocket client speaking the app's relay protocol. */
    static final class Friend extends WebSocketListener implements AutoCloseable {
        final List<JSONObject> messages = new ArrayList<>();
        final List<byte[]> frames = new ArrayList<>();
        final WebSocket socket;

        Friend(String ticket, JSONObject files) throws Exception {
            // The enter message announces the app's compat value and capability names plus a fixed
            // device id. The files object decides whether the relay finds the two phones
            // compatible.
            JSONObject enter = new JSONObject().put("type", "enter").put("ticket", ticket).put("device", "f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0")
                    .put("compat", MobsikRoomClient.COMPAT).put("matchCapability", "generals-direct-match-v1")
                    .put("lobbyCapability", "generals-lobby-setup-v1").put("survivalCapability", "generals-match-survival-v1").put("files", files);
            // OkHttp opens the socket asynchronously and queues messages sent before the
            // handshake, so the enter message can go out at once.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://relay.example/generals-room/v1").build(), this);
            socket.send(enter.toString());
        }

        /** The same files as this phone's: the friend has the same game installed. */
        static JSONObject sameFiles() throws Exception { return MobsikCompatibility.verify(Phone.app(), progress -> {}); }

        /**
         * A text frame that is not JSON throws an AssertionError carrying the raw text.
         */
        @Override public synchronized void onMessage(WebSocket webSocket, String text) {
            try { messages.add(new JSONObject(text)); } catch (Exception e) { throw new AssertionError(text); }
        }
        @Override public synchronized void onMessage(WebSocket webSocket, ByteString bytes) { frames.add(bytes.toByteArray()); }
        /**
         * Answers the server's close with the same code, completing the close handshake.
         */
        @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, null); }

        /** The last message of the type, or an empty object. */
        synchronized JSONObject last(String type) {
            // Scans newest first, so the latest message of the type wins. With no match, the empty
            // object lets callers chain optInt or optJSONArray.
            for (int i = messages.size() - 1; i >= 0; i--) if (messages.get(i).optString("type").equals(type)) return messages.get(i);
            return new JSONObject();
        }

        /** A flag ("ready", "connected") of the seat in the last roster. */
        synchronized boolean member(int slot, String flag) {
            // Reads the latest "room" message; a missing member list or an absent slot gives
            // false.
            org.json.JSONArray members = last("room").optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++)
                if (members.optJSONObject(i).optInt("slot") == slot) return members.optJSONObject(i).optBoolean(flag);
            return false;
        }

        synchronized int frameCount() { return frames.size(); }

        /**
         * Closes with the normal-closure code 1000.
         */
        @Override public void close() { socket.close(1000, "left"); }
    }
}
