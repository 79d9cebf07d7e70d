/*
 * Hosts one game room on a free TCP port and relays traffic between the devices in it. An accept
 * thread admits connections from loopback or from addresses that MobsikLanProtocol.localAddress
 * accepts, and wraps each one in a Peer with its own MobsikLanWire. A peer joins with an "enter"
 * JSON frame; the loopback owner takes slot 1 and guests take free slots 2..capacity. The host can
 * resize the room or launch it, which compacts the slots and sets locked, after which binary game
 * frames are forwarded between members. The peer list, slots, capacity and locked are shared
 * between the accept thread, the timer and every wire's reader, so all changes happen while
 * holding the server's monitor.
 */
package com.obtebex.zerohour;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobsikLanServer implements AutoCloseable {
    final String title;
    /**
     * Invitation secret that every "enter" frame must repeat; it is also echoed to members as
     * "code".
     */
    final String token = MobsikLanProtocol.token();
    /**
     * Second secret that, together with a loopback connection, claims host slot 1.
     */
    final String owner = MobsikLanProtocol.token();
    /**
     * Run once at launch, under the server lock, on the reader thread of the host's wire.
     */
    Runnable onLocked;
    private final JSONObject proof;
    private final ServerSocket server;
    private final List<Peer> peers = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Stays in 2..8 until launch, when it is set to the member count, which is at least 2.
     */
    private int capacity;
    /**
     * Set once by launch and never cleared; after it, new entrants get "started" and binary frames
     * are relayed.
     */
    private boolean locked;
    /**
     * Volatile because the accept loop reads it without holding the lock.
     */
    private volatile boolean closed;

    MobsikLanServer(String name, int seats, JSONObject fingerprint) throws IOException {
        title = MobsikLanProtocol.name(name);
        // Clamped to 2..8: for example, 1 seat becomes 2 and 12 become 8.
        capacity = Math.max(2, Math.min(8, seats));
        proof = fingerprint;
        // Port 0 lets the system pick any free port, which port() reports; 16 is the backlog.
        server = new ServerSocket(0, 16);
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    synchronized (this) {
                        // The cap of 16 counts every connection, including those not yet entered,
                        // which the timer below reclaims.
                        if (closed || peers.size() >= 16
                                || !(socket.getInetAddress().isLoopbackAddress()
                                || MobsikLanProtocol.localAddress(socket.getInetAddress().getHostAddress()))) {
                            socket.close();
                        } else {
                            Peer peer = new Peer(socket);
                            peers.add(peer);
                            // Started while the lock is held, so the peer's first frame or closed
                            // callback waits until it is in the list.
                            peer.wire.start();
                        }
                    }
                } catch (IOException e) {
                    // An accept error while open shuts the whole room; after close() the listener
                    // throws and the loop ends quietly.
                    if (!closed) {
                        Log.w("MobsikLAN", "Accept failed", e);
                        close();
                    }
                    return;
                }
            }
        }, "Generals-LAN-host");
        accept.setDaemon(true);
        accept.start();
        // Drops connections that have not entered the room within 8 seconds.
        timer.scheduleWithFixedDelay(() -> {
            synchronized (this) {
                for (Peer peer : new ArrayList<>(peers)) {
                    // Checked every 2 seconds, so a stalled connection can survive up to about 10
                    // seconds.
                    if (peer.slot == 0 && System.nanoTime() - peer.created > TimeUnit.SECONDS.toNanos(8)) {
                        peer.wire.close();
                    }
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    int port() {
        return server.getLocalPort();
    }

    /**
     * Returns null when the slot is free.
     */
    private Peer find(int slot) {
        for (Peer peer : peers) {
            if (peer.slot == slot) return peer;
        }
        return null;
    }

    private int members() {
        int count = 0;
        for (Peer peer : peers) if (peer.slot > 0) count++;
        return count;
    }

    /**
     * Returns a fresh list, so callers can renumber slots while iterating it.
     */
    private List<Peer> membersSorted() {
        List<Peer> result = new ArrayList<>();
        for (Peer peer : peers) if (peer.slot > 0) result.add(peer);
        result.sort(Comparator.comparingInt(peer -> peer.slot));
        return result;
    }

    /**
     * refused makes frame() ignore anything further; the 300 ms delay gives the writer time to
     * send the error before the socket closes.
     */
    private void reject(Peer peer, String code) throws JSONException {
        peer.refused = true;
        peer.wire.send(new JSONObject().put("type", "error").put("code", code).toString());
        timer.schedule(peer.wire::close, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * The roster is built once; each member gets it with their own slot and address. With capacity
     * 4 and 3 members, canLaunch is true and allReady is false.
     */
    private void broadcast() {
        try {
            JSONArray all = new JSONArray();
            for (Peer peer : membersSorted()) {
                all.put(new JSONObject()
                        .put("slot", peer.slot)
                        .put("name", peer.name).put("ready", true).put("connected", true));
            }
            // Iterates a copy because a failed send closes the wire, and its closed callback
            // removes the peer from the list on this same thread.
            for (Peer peer : new ArrayList<>(peers)) {
                if (peer.slot <= 0) continue;
                // Each slot gets a virtual address 10.241.0.<slot>.
                peer.wire.send(new JSONObject()
                        .put("type", "room")
                        .put("ip", MobsikLanProtocol.BASE_IP + peer.slot)
                        .put("slot", peer.slot)
                        .put("code", token)
                        .put("title", title)
                        .put("capacity", capacity).put("members", all).put("locked", locked)
                        .put("canLaunch", !locked && all.length() >= 2)
                        .put("allReady", all.length() == capacity)
                        .toString());
            }
        } catch (JSONException e) {
            // An encoding failure ends the room rather than leaving members with a stale roster.
            Log.e("MobsikLAN", "Cannot encode roster", e);
            close();
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        timer.shutdownNow();
        try {
            server.close();
        } catch (IOException e) {
            Log.w("MobsikLAN", "Listener close failed", e);
        }
        for (Peer peer : new ArrayList<>(peers)) peer.wire.close();
        peers.clear();
    }

    /**
     * One per accepted connection: slot 0 until entered, 1 for the host, 2..capacity for guests.
     */
    private final class Peer implements MobsikLanWire.Listener {
        final boolean loopback;
        final MobsikLanWire wire;
        final long created = System.nanoTime();
        int slot;
        String name;
        boolean refused;

        Peer(Socket socket) throws IOException {
            // Recorded so that only a local connection can claim the host slot.
            loopback = socket.getInetAddress().isLoopbackAddress();
            wire = new MobsikLanWire(socket, this);
        }

        @Override
        public void frame(byte[] payload, boolean binaryFrame) throws Exception {
            synchronized (MobsikLanServer.this) {
                if (closed || refused) return;
                if (binaryFrame) {
                    if (!locked || slot == 0) throw new IOException("Premature game frame");
                    // Treated as 0 for invalid, -1 for all other members, otherwise matched to
                    // BASE_IP plus a slot; the sender never gets its own frame.
                    int destination = MobsikLanProtocol.destination(payload, slot);
                    if (destination == 0) throw new IOException("Invalid game address");
                    for (Peer peer : new ArrayList<>(peers)) {
                        if (peer.slot <= 0 || peer == this) continue;
                        if (destination == -1 || destination == MobsikLanProtocol.BASE_IP + peer.slot)
                            peer.wire.send(payload, true);
                    }
                    return;
                }
                // Malformed JSON throws here and drops the connection.
                JSONObject value = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                String type = value.optString("type");
                // Entry checks run in order: invitation and protocol, started, file fingerprints,
                // then slot assignment.
                if (slot == 0) {
                    if (!type.equals("enter")
                            || !token.equals(value.optString("token"))
                            || value.optInt("protocol") != 1) {
                        reject(this, "invitation");
                        return;
                    }
                    if (locked) {
                        reject(this, "started");
                        return;
                    }
                    // An empty result means the fingerprints agree; otherwise the suffix forms
                    // codes such as "files_maps" that MobsikLanText translates.
                    String mismatch = MobsikLanProtocol.mismatch(proof, value.optJSONObject("files"));
                    if (!mismatch.isEmpty()) {
                        reject(this, "files_" + mismatch);
                        return;
                    }
                    // A second owner connection while slot 1 is taken gets "full".
                    if (loopback && owner.equals(value.optString("owner"))) {
                        if (find(1) != null) {
                            reject(this, "full");
                            return;
                        }
                        slot = 1;
                    } else {
                        // Guests get "closed" until the host has entered. The lowest free slot
                        // wins: with capacity 4 and slots 1, 2 and 4 taken, the guest gets 3.
                        if (find(1) == null) {
                            reject(this, "closed");
                            return;
                        }
                        for (int index = 2; index <= capacity; index++) {
                            if (find(index) == null) {
                                slot = index;
                                break;
                            }
                        }
                    }
                    if (slot == 0) {
                        reject(this, "full");
                        return;
                    }
                    name = MobsikLanProtocol.name(value.optString("name"));
                    broadcast();
                    return;
                }
                // Host only and before launch; the new size must be 2..8 and not below the member
                // count. Members at 1, 2 and 5 resized to 3 pass (3 ≥ 3) and, since 3 < 5, are
                // renumbered 1, 2 and 3.
                if (type.equals("capacity") && slot == 1 && !locked) {
                    int next = value.optInt("capacity");
                    int maximum = 1;
                    for (Peer peer : peers) maximum = Math.max(maximum, peer.slot);
                    if (next >= 2 && next <= 8 && next >= members()) {
                        if (next < maximum) {
                            int ordinal = 0;
                            for (Peer peer : membersSorted()) peer.slot = ++ordinal;
                        }
                        capacity = next;
                        broadcast();
                    }
                } else if (type.equals("launch") && slot == 1 && !locked && members() >= 2) {
                    int ordinal = 0;
                    List<Peer> survivors = membersSorted();
                    for (Peer peer : survivors) peer.slot = ++ordinal;
                    capacity = ordinal;
                    locked = true;
                    broadcast();
                    for (Peer peer : survivors) peer.wire.send("{\"type\":\"launch\"}");
                    if (onLocked != null) onLocked.run();
                }
            }
        }

        @Override
        public void closed() {
            synchronized (MobsikLanServer.this) {
                peers.remove(this);
                if (closed) return;
                if (slot == 1 || (locked && slot > 0)) close();
                else if (slot > 0) broadcast();
            }
        }
    }
}
