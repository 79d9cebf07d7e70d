/*
 * Finds and advertises game rooms on the local network over DNS-SD through NsdManager, and picks
 * the Wi-Fi or Ethernet network that a game socket should use. start() begins a discovery session.
 * Each newly seen service name is queued and resolved one at a time, and valid results go into a
 * name-keyed map that rooms() copies. The changed callback runs on the main thread after each
 * update. A generation counter, bumped by start and stop, makes late callbacks from an earlier
 * session drop their work. publish advertises this device's room, close tears down both sides, and
 * static helpers bind sockets and list local IPv4 addresses.
 */
package com.obtebex.zerohour;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MobsikLanDiscovery implements AutoCloseable {

    /**
     * A resolved room: the cleaned title, a seat count (resolution only accepts 2 to 8), and the
     * invitation re-parsed from the advertised host, port and token.
     */
    static final class Found {
        final String title;
        final int capacity;
        final MobsikLanProtocol.Invitation invitation;
        Found(String title, int capacity, MobsikLanProtocol.Invitation invitation) {
            this.title = title;
            this.capacity = capacity;
            this.invitation = invitation;
        }
    }

    private final NsdManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by service name, with entries kept in insertion order so that rooms() lists rooms in a
     * stable order.
     */
    private final Map<String, Found> found = new LinkedHashMap<>();
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    /**
     * Holds names seen and not yet lost in this session. It keeps repeated finds from being queued
     * again and lets a resolution that finishes after its service was lost be dropped.
     */
    private final Set<String> present = new HashSet<>();
    private final Runnable changed;
    private NsdManager.DiscoveryListener discovery;
    private NsdManager.RegistrationListener registration;
    private WifiManager.MulticastLock multicast;
    /**
     * True while one resolveService call is outstanding, so resolve() never starts a second one.
     */
    private boolean resolving;
    /**
     * Each listener captures this value as its epoch when start runs. Posted work compares the
     * two, so results from a stopped or restarted session are discarded.
     */
    private int generation;

    /**
     * Empty while there is no failure. It is set to a localized message when discovery cannot
     * start, and start clears it.
     */
    volatile String error = "";

    /**
     * The multicast lock is not reference counted, so one release undoes any number of acquires.
     * Without a WifiManager the lock stays null and every lock step is skipped.
     */
    MobsikLanDiscovery(Context context, Runnable changed) {
        manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.changed = changed;
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicast = wifi.createMulticastLock("Mobsik-LAN");
            multicast.setReferenceCounted(false);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while later callbacks change the map.
     */
    List<Found> rooms() { return new ArrayList<>(found.values()); }

    void start() {
        // Stopping first unregisters any earlier listener and invalidates its epoch before the new
        // session starts.
        stop();
        error = "";
        int epoch = ++generation;
        // The lock is held while discovery runs because mDNS traffic is multicast.
        if (multicast != null && !multicast.isHeld()) multicast.acquire();
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String type) {
                main.post(() -> { if (epoch == generation) changed.run(); }); }
            @Override public void onServiceFound(NsdServiceInfo service) {
                // NSD callbacks arrive off the main thread. Posting them to the main looper
                // serializes every change to the maps and flags, which have no other
                // synchronization.
                main.post(() -> {
                    // No more than 32 distinct names are tracked. Past that limit, new finds are
                    // ignored until onServiceLost frees a slot.
                    if (epoch != generation || present.size() >= 32) return;
                    // Types are compared with their dots removed, so "_mobsikzh._tcp" and
                    // "_mobsikzh._tcp." both become "_mobsikzh_tcp" and match.
                    if (!service.getServiceType().replace(".", "")
                            .equals(MobsikLanProtocol.TYPE.replace(".", ""))) return;
                    if (present.add(service.getServiceName())) {
                        pending.add(service);
                        resolve(epoch);
                    }
                });
            }
            @Override public void onServiceLost(NsdServiceInfo service) {
                main.post(() -> {
                    if (epoch != generation) return;
                    // Removing the name from present also makes an in-flight resolution for it be
                    // discarded when it completes.
                    present.remove(service.getServiceName());
                    found.remove(service.getServiceName());
                    changed.run();
                });
            }
            @Override public void onDiscoveryStopped(String type) { Log.d("MobsikLAN", "Discovery stopped"); }
            @Override public void onStartDiscoveryFailed(String type, int result) {
                main.post(() -> {
                    if (epoch != generation) return;
                    error = MobsikLanText.t("Поиск недоступен. Войдите по QR.",
                            "Discovery unavailable. Join using a QR code.");
                    changed.run();
                });
            }
            @Override public void onStopDiscoveryFailed(String type, int result) {
                Log.w("MobsikLAN", "Discovery stop: " + result); }
        };
        try {
            // If discoverServices throws, the same message is set directly on the calling thread.
            manager.discoverServices(MobsikLanProtocol.TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (RuntimeException exception) {
            error = MobsikLanText.t("Поиск недоступен. Войдите по QR.",
                    "Discovery unavailable. Join using a QR code.");
            changed.run();
        }
    }

    /**
     * Dequeues the next service only when none is in flight. Every completion path (success,
     * failure or a thrown call) clears resolving and calls resolve again, so the queue drains one
     * entry at a time.
     */
    private void resolve(int epoch) {
        if (epoch != generation || resolving || pending.isEmpty()) return;
        NsdServiceInfo service = pending.remove();
        resolving = true;
        var resolver = new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo failed, int result) {
                main.post(() -> {
                    // A failed service is not retried. Its name stays in present, so it is queued
                    // again only after it is lost and found again.
                    if (epoch == generation) { resolving = false; resolve(epoch); }
                });
            }
            @Override public void onServiceResolved(NsdServiceInfo service) {
                main.post(() -> {
                    if (epoch != generation) return;
                    resolving = false;
                    try {
                        String host = service.getHost().getHostAddress();
                        String token = attribute(service, "token");
                        String title = attribute(service, "title");
                        // Round-tripping through uri() and parse applies the same checks as QR
                        // invitations: a private IPv4 host, a port from 1024 to 65535 and a
                        // 32-character lowercase hex token. Any other value yields null.
                        var invitation = MobsikLanProtocol.parse(new MobsikLanProtocol.Invitation(
                                host, service.getPort(), token).uri());
                        // A missing seats attribute becomes "", and parseInt then throws. A null
                        // host throws as well. Both are caught below as an incompatible
                        // advertisement.
                        int seats = Integer.parseInt(attribute(service, "seats"));
                        // The present check drops results for services that were lost while their
                        // resolution was running.
                        if (invitation != null && seats >= 2 && seats <= 8
                                && present.contains(service.getServiceName())) {
                            found.put(service.getServiceName(),
                                    new Found(MobsikLanProtocol.name(title), seats, invitation));
                        }
                    } catch (RuntimeException exception) {
                        Log.i("MobsikLAN", "Ignored incompatible advertisement");
                    }
                    // changed runs even when the advertisement was rejected, and then the next
                    // queued service is resolved.
                    changed.run();
                    resolve(epoch);
                });
            }
        };
        // If the call throws, the flag is cleared and the next entry is tried, so one bad entry
        // does not stall the queue.
        try { manager.resolveService(service, resolver); }
        catch (RuntimeException exception) {
            resolving = false;
            Log.w("MobsikLAN", "Resolve unavailable", exception);
            resolve(epoch);
        }
    }

    /**
     * A missing key yields an empty string, and a present value is decoded as UTF-8.
     */
    private static String attribute(NsdServiceInfo service, String key) {
        byte[] value = service.getAttributes().get(key);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Runs on the main thread, like close, and replaces any earlier advertisement. The name uses
     * the first eight characters of the token, so token "0123abcd…" gives "MOBSIK-0123abcd". The
     * attributes are the same keys that resolve reads back.
     */
    void publish(String title, int port, String token, int seats) {
        main.post(() -> {
            stopPublishing();
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName("MOBSIK-" + token.substring(0, 8));
            service.setServiceType(MobsikLanProtocol.TYPE);
            service.setPort(port);
            service.setAttribute("title", title);
            service.setAttribute("token", token);
            service.setAttribute("seats", Integer.toString(seats));
            registration = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo service) { Log.i("MobsikLAN", "Room advertised"); }
                @Override public void onRegistrationFailed(NsdServiceInfo service, int result) { Log.w("MobsikLAN", "Advertisement failed: " + result); }
                @Override public void onServiceUnregistered(NsdServiceInfo service) { Log.d("MobsikLAN", "Room unregistered"); }
                @Override public void onUnregistrationFailed(NsdServiceInfo service, int result) { Log.w("MobsikLAN", "Unregister failed: " + result); }
            };
            try {
                manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, registration);
            } catch (RuntimeException exception) {
                Log.w("MobsikLAN", "Room advertisement unavailable", exception);
            }
        });
    }

    void stopPublishing() {
        if (registration == null) return;
        // An IllegalArgumentException here is only logged. The field is nulled either way, so a
        // second call does nothing.
        try { manager.unregisterService(registration); }
        catch (IllegalArgumentException exception) { Log.i("MobsikLAN", "Advertisement already ended"); }
        registration = null;
    }

    void stop() {
        // Bumping the generation first invalidates every callback already posted by the current
        // listener. The state is then cleared so that rooms() returns empty.
        generation++;
        pending.clear();
        present.clear();
        found.clear();
        resolving = false;
        if (discovery != null) {
            try { manager.stopServiceDiscovery(discovery); }
            catch (IllegalArgumentException exception) { Log.i("MobsikLAN", "Discovery already ended"); }
            discovery = null;
        }
        if (multicast != null && multicast.isHeld()) multicast.release();
    }

    /**
     * Posted to the main looper, so teardown runs after callbacks that are already queued and on
     * the same thread. The method returns before the teardown happens.
     */
    @Override public void close() { main.post(() -> { stop(); stopPublishing(); }); }

    /**
     * Rejects non-private addresses before any lookup. Among Wi-Fi and Ethernet networks, it binds
     * to the first one whose own subnet holds the peer. Failing that, it binds to the network with
     * the longest matching route prefix, and failing that it throws a localized IOException.
     */
    static void bindWifi(Context context, Socket socket, String address) throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MobsikLanProtocol.localAddress(address)) throw new IOException("Invalid local address");
        var peerAddress = java.net.InetAddress.getByName(address);
        Network best = null;
        // Starting at -1 lets a matching default route with prefix length 0 still be chosen. Ties
        // keep the earlier network because the comparison is strict.
        int score = -1;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            LinkProperties properties = connectivity.getLinkProperties(network);
            if (capabilities == null || properties == null
                    || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
            for (var route : properties.getRoutes()) {
                if (route.matches(peerAddress) && route.getDestination().getPrefixLength() > score) {
                    score = route.getDestination().getPrefixLength();
                    best = network;
                }
            }
            // A network whose own subnet contains the peer is used right away.
            for (var link : properties.getLinkAddresses()) {
                byte[] local = link.getAddress().getAddress();
                byte[] peer = peerAddress.getAddress();
                // Only IPv4 link addresses are compared, and IPv6 ones are skipped.
                if (local.length != 4 || peer.length != 4) continue;
                int bits = link.getPrefixLength();
                boolean inside = true;
                for (int i = 0; i < 4; i++) {
                    // Gives each byte's mask from the remaining prefix bits. For /20 the bits seen
                    // are 20, 12, 4 and -4, so the masks are 255, 255, (255<<4)&255 = 240 and 0.
                    int mask = bits <= 0 ? 0 : bits >= 8 ? 255 : (255 << (8 - bits)) & 255;
                    if ((local[i] & mask) != (peer[i] & mask)) inside = false;
                    bits -= 8;
                }
                if (inside) { network.bindSocket(socket); return; }
            }
        }
        if (best == null) throw new IOException(MobsikLanText.t("Подключитесь к той же сети Wi-Fi, что и создатель комнаты.",
                "Connect to the same Wi-Fi network as the room host."));
        best.bindSocket(socket);
    }

    /**
     * Lists the private IPv4 addresses of interfaces that are up, are not loopback, and have names
     * starting with wlan, ap, swlan or eth. It returns whatever was collected before any
     * enumeration failure, which may be empty.
     */
    static java.util.List<String> addresses() {
        var values = new java.util.ArrayList<String>();
        try {
            java.util.List<NetworkInterface> interfaces = java.util.Collections.list(NetworkInterface.getNetworkInterfaces());
            // Names starting with ap or swlan all get the key "0", and other names get "1" plus
            // the name. For example, "wlan0" gets "1wlan0", so hotspot interfaces come first.
            interfaces.sort(Comparator.comparing(item -> item.getName().startsWith("ap") || item.getName().startsWith("swlan") ? "0" : "1" + item.getName()));
            for (NetworkInterface item : interfaces) {
                String name = item.getName();
                if (!item.isUp() || item.isLoopback()) continue;
                if (!name.startsWith("wlan") && !name.startsWith("ap") && !name.startsWith("swlan")
                        && !name.startsWith("eth")) continue;
                for (InetAddress address : java.util.Collections.list(item.getInetAddresses())) {
                    if (address instanceof Inet4Address && MobsikLanProtocol.localAddress(address.getHostAddress()))
                        values.add(address.getHostAddress());
                }
            }
        } catch (SocketException exception) {
            Log.w("MobsikLAN", "Wi-Fi address unavailable", exception);
        }
        return values;
    }
}
