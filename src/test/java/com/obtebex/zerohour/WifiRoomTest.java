/*
 * Robolectric tests cover Wi-Fi rooms. This phone hosts a room from the LAN activity or joins
 * rooms run by in-process MobsikLanServer instances, while Phone2 plays other devices over framed
 * sockets. Tests reach servers by loopback or by the WLAN address and fake NSD discovery and
 * resolution. A connectivity service reports a Wi-Fi network on WLAN's /24. QR codes enter through
 * the scanner by pushing one camera frame. Servers and Phone2 wires are kept in others, and
 * leave() closes the room client and then each of them in order.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/** Wi-Fi rooms hosted on the phone, found on the network, joined by invitation or QR, and their game transport. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w800dp-h480dp")
public class WifiRoomTest {
    /**
     * The address the fake Wi-Fi link reports; invitations are built on it, and discovered rooms
     * are judged against its /24 subnet.
     */
    static final String WLAN = "10.241.77.1";
    final MobsikRoomClient room = MobsikRoomClient.INSTANCE;
    final List<AutoCloseable> others = new ArrayList<>();

    /** The other phone: a framed connection to a room server, as another device's app would hold. */
    final class Phone2 implements MobsikLanWire.Listener {
        /**
         * Holds text frames parsed to JSONObject and binary frames as byte[]. The wire's reader
         * thread fills it and the test thread drains it, hence the blocking queue.
         */
        final LinkedBlockingQueue<Object> frames = new LinkedBlockingQueue<>();
        final MobsikLanWire wire;
        volatile boolean closed;

        /**
         * The enter message is sent before start() begins reading. owner carries the server's
         * owner value for the host seat, or an empty string for a guest.
         */
        Phone2(String host, int port, String token, String owner, JSONObject files) throws Exception {
            wire = new MobsikLanWire(new Socket(host, port), this);
            others.add(wire);
            wire.send(new JSONObject().put("type", "enter").put("protocol", 1).put("token", token).put("owner", owner).put("name", "Гость").put("files", files).toString());
            wire.start();
        }
        @Override public void frame(byte[] value, boolean binary) throws Exception { frames.add(binary ? value : new JSONObject(new String(value, StandardCharsets.UTF_8))); }
        @Override public void closed() { closed = true; }

        /**
         * Frames of other types, and binary frames, are dropped while searching and cannot be read
         * later. Each poll waits up to 10 seconds, and an empty poll fails the test.
         */
        JSONObject next(String type) throws Exception {
            for (Object frame; (frame = frames.poll(10, TimeUnit.SECONDS)) != null; )
                if (frame instanceof JSONObject && ((JSONObject) frame).optString("type").equals(type)) return (JSONObject) frame;
            throw new AssertionError("no " + type);
        }
        void waitClosed() throws Exception {
            // Polls every 20 ms and fails after 5 seconds if the connection is still open.
            for (long end = System.currentTimeMillis() + 5_000; !closed; Thread.sleep(20)) if (System.currentTimeMillis() > end) throw new AssertionError("still open");
        }
        byte[] binary() throws Exception {
            // Text frames met on the way are discarded.
            for (Object frame; (frame = frames.poll(10, TimeUnit.SECONDS)) != null; ) if (frame instanceof byte[]) return (byte[]) frame;
            throw new AssertionError("no game frame");
        }
    }

    @After public void leave() throws Exception {
        // The room client is closed before the other servers and wires; the final idle lets posted
        // work from the closing run.
        room.close();
        for (AutoCloseable other : others) other.close();
        Phone.idleFor(100);
    }

    /**
     * The installed game's compatibility proof, sent as files in enter messages; progress labels
     * are ignored.
     */
    static JSONObject files() throws Exception { return MobsikCompatibility.verify(Phone.app(), label -> { }); }

    static MobsikLanActivity lan(Intent intent) {
        // The Choreographer is paused before the activity is built, so frame callbacks do not run
        // by themselves while the test drives the screen with idleFor.
        ShadowChoreographer.setPaused(true);
        MobsikLanActivity lan = Robolectric.buildActivity(MobsikLanActivity.class, intent).setup().get();
        Phone.idleFor(100);
        return lan;
    }

    /** Creates a room on the phone from the Wi-Fi screen, as its user does. */
    MobsikLanActivity host(int seats) throws Exception {
        Phone.installGame();
        MobsikLanActivity lan = lan(new Intent(Phone.app(), MobsikLanActivity.class));
        // Opens the create form; the title and player-name fields are found by their current texts
        // and replaced.
        Phone.tap(lan, "Создать свою комнату");
        ((EditText) Phone.find(lan, "Комната Mobsik")).setText("Штаб");
        ((EditText) Phone.find(lan, "Mobsik")).setText("Хост");
        // The seat count is chosen by clicking the clickable view whose text is exactly that
        // number.
        exact(lan.getWindow().getDecorView(), Integer.toString(seats)).performClick();
        Phone.tap(lan, "Создать комнату");
        // The creator label appears once the room is up and this phone holds its seat.
        Phone.until(() -> Phone.screen(lan).contains("Вы • Создатель"));
        return lan;
    }

    /** A room server run by the other phone, with its own host already in slot 1. */
    MobsikLanServer server(int seats, JSONObject proof) throws Exception {
        // The same proof is the server's reference and its host's files, so a guest sending the
        // same proof matches.
        MobsikLanServer server = new MobsikLanServer("Дача", seats, proof);
        others.add(server);
        new Phone2("127.0.0.1", server.port(), server.token, server.owner, proof).next("room");
        return server;
    }

    /**
     * The invitation names the WLAN address rather than loopback, as a guest on the network would
     * receive it.
     */
    static String invite(MobsikLanServer server) { return new MobsikLanProtocol.Invitation(WLAN, server.port(), server.token).uri(); }

    /** The connectivity service reports a Wi-Fi network on the namespace's wlan0 subnet. */
    static Network wifi() {
        ConnectivityManager cm = Phone.app().getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(WLAN + "/24"));
        shadowOf(cm).setLinkProperties(network, link);
        return network;
    }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static View exact(View root, String text) {
        // Depth-first. Only a TextView with exactly that text and a click listener matches, so a
        // plain label with the same text is passed over; null when nothing matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.hasOnClickListeners()) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = exact(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Every TextView adds its text and a line break, empty ones included, unlike Rooms.texts.
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }

    static String qr(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the first view with that content description, reads its bitmap's pixels and
        // decodes the QR code back to text.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return MobsikQrScannerActivity.read(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    static NsdServiceInfo advertised(String token) {
        NsdServiceInfo key = new NsdServiceInfo();
        // The advertised name is the prefix plus the token's first eight characters. The shadow's
        // record is looked up through the registration listener kept for that name and type.
        key.setServiceName("MOBSIK-" + token.substring(0, 8));
        key.setServiceType(MobsikLanProtocol.TYPE);
        NsdManager nsd = Phone.app().getSystemService(NsdManager.class);
        return shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(key));
    }

    @Test public void createdRoomIsHostedJoinedOverLoopbackAndAdvertised() throws Exception {
        // With three seats the lobby shows 1 / 3, and the advertised seats attribute is "3".
        MobsikLanActivity lan = host(3);
        String screen = Phone.screen(lan);
        assertTrue(screen, screen.contains("Штаб") && screen.contains("1 / 3 игроков") && screen.contains("Хост") && screen.contains("Вы • Создатель"));
        assertEquals(1, room.slot);
        // The local invitation points at WLAN, and NSD advertises the same port with the room code
        // as token.
        MobsikLanProtocol.Invitation invitation = MobsikLanProtocol.parse(room.localInvitation);
        assertEquals(WLAN, invitation.host);
        NsdServiceInfo service = advertised(room.code);
        assertEquals(invitation.port, service.getPort());
        assertEquals("3", new String(service.getAttributes().get("seats"), StandardCharsets.UTF_8));
        assertEquals(room.code, new String(service.getAttributes().get("token"), StandardCharsets.UTF_8));
        Phone.screenshot(lan, new File(System.getProperty("zerohour.target"), "wifi-lobby.png"));
    }

    @Test public void guestJoinsHostResizesAndInvitePageShowsBothCodes() throws Exception {
        MobsikLanActivity lan = host(4);
        MobsikLanProtocol.Invitation invitation = MobsikLanProtocol.parse(room.localInvitation);
        // A guest with matching files joins at the invitation's address and gets slot 2.
        Phone2 guest = new Phone2(invitation.host, invitation.port, invitation.token, "", files());
        assertEquals(2, guest.next("room").getInt("slot"));
        Phone.until(() -> Phone.screen(lan).contains("2 / 4 игроков"));
        assertTrue(Phone.screen(lan).contains("Гость"));

        // Lowering seats from 4 to 3 reaches the guest's roster, the lobby count and the NSD seats
        // attribute; the attribute is polled separately.
        Phone.tap(lan, "Изменить число мест");
        exact(dialog(), "3").performClick();
        assertEquals(3, guest.next("room").getInt("capacity"));
        Phone.until(() -> Phone.screen(lan).contains("2 / 3 игроков"));
        Phone.until(() -> "3".equals(new String(advertised(room.code).getAttributes().get("seats"), StandardCharsets.UTF_8)));

        Phone.tap(lan, "Показать QR");
        // The room QR must decode to an invitation with the same host, port and token.
        MobsikLanProtocol.Invitation shown = MobsikLanProtocol.parse(qr(lan, "QR комнаты"));
        assertEquals(invitation.host + invitation.port + invitation.token, shown.host + shown.port + shown.token);
        // Each row holds an SSID, a password and the expected error. An empty SSID and "Сеть дачи
        // на озере" fail the 1–32 byte rule; the latter is 15 Cyrillic letters at two UTF-8 bytes
        // each plus 3 spaces, 33 bytes. A 7-character password and 64 non-hex 'g' characters fail
        // the 8–63 rule.
        String[][] refused = {{"", "", "от 1 до 32 байт"}, {"Дача;1", "1234567", "от 8 до 63"}, {"Сеть дачи на озере", "", "от 1 до 32 байт"}, {"Дача;1", "g".repeat(64), "от 8 до 63"}};
        for (String[] network : refused) {
            Phone.tap(lan, "QR сети");
            View form = dialog();
            List<EditText> inputs = inputs(form);
            inputs.get(0).setText(network[0]);
            inputs.get(1).setText(network[1]);
            exact(form, "Создать QR").performClick();
            Phone.idleFor(100);
            // After a refusal the form stays open, showing the error and its title.
            assertTrue(Phone.screen(lan), Phone.screen(lan).contains(network[2]) && Phone.screen(lan).contains("Добавить QR сети"));
        }
        Phone.tap(lan, "QR сети");
        List<EditText> inputs = inputs(dialog());
        inputs.get(0).setText("Дача;1");
        // A 64-character password of hex digits is accepted, unlike the 64 'g' characters above.
        inputs.get(1).setText("a".repeat(64));
        exact(dialog(), "Создать QR").performClick();
        Phone.idleFor(100);
        // The network QR uses the WIFI: text format, with the ';' in the SSID escaped by a
        // backslash.
        assertEquals("WIFI:T:WPA;S:Дача\\;1;P:" + "a".repeat(64) + ";;", qr(lan, "QR сети Wi-Fi"));
        Phone.screenshot(lan, new File(System.getProperty("zerohour.target"), "wifi-invite.png"));
    }

    /**
     * Builds a game frame as the transport carries it: a 4-byte marker, the 4-byte from and to
     * values, two 2-byte ports, then the UTF-8 payload. The header is 4+4+4+2+2 = 16 bytes; the
     * tests pass -1 as to.
     */
    static byte[] frame(int from, int to, String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(16 + bytes.length).putInt(0x475A5231).putInt(from).putInt(to).putShort((short) 8088).putShort((short) 8088).put(bytes).array();
    }

    @Test public void hostStartsBothLaunchAndGameFramesCrossTheServer() throws Exception {
        MobsikLanActivity lan = host(4);
        MobsikLanProtocol.Invitation invitation = MobsikLanProtocol.parse(room.localInvitation);
        Phone2 guest = new Phone2(invitation.host, invitation.port, invitation.token, "", files());
        guest.next("room");
        // The start button is offered once the guest has joined.
        Phone.until(() -> Phone.screen(lan).contains("Можно начинать"));
        Phone.tap(lan, "Начать игру");
        // Starting locks the room and shrinks capacity from 4 to the 2 players present; the guest
        // then receives the launch message.
        JSONObject roster = guest.next("room");
        assertTrue(roster.getBoolean("locked"));
        assertEquals(2, roster.getInt("capacity"));
        guest.next("launch");
        // The pre-launch dialog tells the host which menu item to choose. Confirming puts the room
        // client in native mode and starts the launcher with the mobsik_room extra.
        Phone.until(() -> ShadowDialog.getLatestDialog() != null && texts(dialog()).contains("Перед запуском"));
        assertTrue(texts(dialog()).contains("Выберите «Создать игру»."));
        exact(dialog(), "Открыть Generals").performClick();
        assertTrue(room.nativeMode);
        Intent started = shadowOf(lan).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("mobsik_room", false));
        // The launcher is built from that intent; after its game check ends, 7.5 seconds of idling
        // let it start the game activity by itself.
        Activity launcher = Robolectric.buildActivity(GeneralsLauncherActivity.class, started).setup().get();
        Phone.until(() -> !Phone.screen(launcher).contains("Проверяем игру"));
        Phone.idleFor(7_500);
        assertEquals(GeneralsZHActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<GeneralsZHActivity> game = Robolectric.buildActivity(GeneralsZHActivity.class).setup();
        // The game screen shows this phone's slot 1 and its address in the game network.
        assertTrue(Phone.screen(game.get()), Phone.screen(game.get()).contains("slot 1\n10.241.0.1"));

        // A game frame from the guest's roster value reaches the host through the server.
        // receive(8088) returns the whole frame with its header, hence reading the payload from
        // offset 16.
        guest.wire.send(frame(0x0AF10002, -1, "ход гостя"), true);
        byte[][] got = new byte[1][];
        Phone.until(() -> (got[0] = room.receive(8088)) != null);
        assertEquals("ход гостя", new String(got[0], 16, got[0].length - 16, StandardCharsets.UTF_8));
        // send returns the payload's byte count: "ответ" is five Cyrillic letters of two UTF-8
        // bytes each, 10.
        assertEquals(10, room.send(8088, 0x0AF10002, 8088, "ответ".getBytes(StandardCharsets.UTF_8)));
        byte[] answer = guest.binary();
        // The frame the guest gets carries the host's value 0x0AF10001 in its from field at offset
        // 4.
        assertEquals(0x0AF10001, ByteBuffer.wrap(answer).getInt(4));
        assertEquals("ответ", new String(answer, 16, answer.length - 16, StandardCharsets.UTF_8));
        // Destroying the game activity disconnects the room client.
        game.destroy();
        assertTrue(!room.connected);
    }

    /** Another phone's room as NSD reports it: found on the network, then resolved. */
    static void advertise(String title, String host, int port, String token, String seats) throws Exception {
        // Discovery listeners registered for the service type get onServiceFound. After an idle,
        // resolve listeners registered for that found info get the host, the port and the title,
        // token and seats attributes.
        NsdManager nsd = Phone.app().getSystemService(NsdManager.class);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("MOBSIK-" + title);
        found.setServiceType("_mobsikzh._tcp");
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(MobsikLanProtocol.TYPE)) listener.onServiceFound(found);
        Phone.idleFor(100);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        resolved.setAttribute("title", title);
        resolved.setAttribute("token", token);
        resolved.setAttribute("seats", seats);
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(found)) listener.onServiceResolved(resolved);
        Phone.idleFor(100);
    }

    @Test public void advertisedRoomShowsInTheListAndJoinsOverWifi() throws Exception {
        Phone.installGame();
        Network network = wifi();
        MobsikLanServer server = server(4, files());
        MobsikLanActivity lan = lan(new Intent(Phone.app(), MobsikLanActivity.class));
        advertise("Далеко", "100.64.0.1", server.port(), server.token, "4");
        advertise("Большая", WLAN, server.port(), server.token, "9");
        advertise("Дача", WLAN, server.port(), server.token, "4");
        assertTrue(Phone.screen(lan), Phone.screen(lan).contains("Дача\nДо 4 игроков") && !Phone.screen(lan).contains("Далеко") && !Phone.screen(lan).contains("Большая"));
        // Entering from the list asks for confirmation in a dialog; once joined, this phone holds
        // slot 2 as a guest.
        Phone.tap(lan, "Войти  →");
        exact(dialog(), "Войти").performClick();
        Phone.until(() -> Phone.screen(lan).contains("2 / 4 игроков"));
        assertTrue(Phone.screen(lan), Phone.screen(lan).contains("Гость") && Phone.screen(lan).contains("Игру запустит создатель комнаты."));
        assertEquals(2, room.slot);
        // The join bound one socket to the reported Wi-Fi network.
        assertEquals(1, shadowOf(network).boundSocketCount());
    }

    /** The camera preview shows a surface, as on a phone. */
    @Implements(SurfaceView.class)
    public static class ShownSurface extends ShadowSurfaceView {
        /**
         * Each getSurface call returns a new Surface whose isValid is always true, so the scanner
         * sees a usable preview surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return new Surface() { @Override public boolean isValid() { return true; } }; }
        };
        @Override @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    /** Runs the scanner on one camera frame that shows the QR code of the text. */
    static Activity scan(Intent intent, String text) throws Exception {
        // The camera permission and a camera at index 0 are in place before the scanner is built.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity scanner = Robolectric.buildActivity(MobsikQrScannerActivity.class, intent).setup().get();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Luma bytes come first, 640×480 of them, and the chroma bytes after them are 128. A luma
        // byte at index i has x = i % 640 and y = i / 640, so i = 641 is pixel (1, 1). It is 0
        // where the 400×400 code in the top-left corner has a dark module and 255 elsewhere.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i >= 640 * 480 ? 128 : i % 640 < 400 && i / 640 < 400 && code.get(i % 640, i / 640) ? 0 : 255);
        // The frame goes in through the scanner's private camera field; the wait ends when the
        // scanner is finishing.
        shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).invokePreviewCallback(frame);
        Phone.until(scanner::isFinishing);
        return scanner;
    }

    @Config(shadows = ShownSurface.class)
    @Test public void invitationTypedOnTheRoomScreenOrScannedInWifiModeJoinsAndOtherCodeIsRefused() throws Exception {
        Phone.installGame();
        wifi();
        MobsikLanServer server = server(3, files());
        ShadowChoreographer.setPaused(true);
        // The room screen is built with frame callbacks paused, as lan() does.
        MobsikRoomActivity rooms = Robolectric.buildActivity(MobsikRoomActivity.class).setup().get();
        Phone.idleFor(100);
        // The Wi-Fi tab opens the LAN activity.
        Phone.tap(rooms, "Wi-Fi");
        assertEquals(MobsikLanActivity.class.getName(), shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());
        // A LAN invitation typed on the relay room screen is not entered there; it is passed to
        // the LAN activity as the lan_invite extra.
        inputs(rooms.getWindow().getDecorView()).get(0).setText(invite(server));
        Phone.tap(rooms, "Продолжить");
        Intent opened = shadowOf(rooms).getNextStartedActivity();
        assertEquals(invite(server), opened.getStringExtra("lan_invite"));
        MobsikLanActivity lan = lan(opened);
        // An invitation extra opens a join dialog first; confirming seats this phone as the second
        // of three.
        exact(dialog(), "Войти").performClick();
        Phone.until(() -> Phone.screen(lan).contains("2 / 3 игроков"));
        // Leaves the room, so the scan part starts disconnected.
        room.close();
        Phone.idleFor(100);

        Phone.tap(lan, "Сканировать QR");
        Intent scanner = shadowOf(lan).getNextStartedActivity();
        // The scanner is started in local mode from the Wi-Fi screen.
        assertTrue(scanner.getBooleanExtra("local", false));
        // A relay ticket link returned as the scanned text is refused as not a local room
        // invitation.
        shadowOf(lan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("qr", "generalsmobsik://enter#GABCDEFGHJKLM"));
        Phone.idleFor(100);
        assertTrue(Phone.screen(lan), Phone.screen(lan).contains("Это не приглашение в локальную комнату."));
        // A camera scan of the invitation shows the local-mode hint, and its result makes the LAN
        // activity offer to join.
        Activity camera = scan(scanner, invite(server));
        assertTrue(Phone.screen(camera).contains("Наведите камеру на QR комнаты друга"));
        shadowOf(lan).receiveResult(scanner, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Phone.idleFor(100);
        assertTrue(texts(dialog()).contains("Войти в комнату"));
    }

    /** What the phone as a guest shows when a room refuses it, and when its host goes away. */
    @Test public void refusalsAndTheLostHostAreShown() throws Exception {
        Phone.installGame();
        wifi();
        JSONObject files = files();
        // full has two seats, filled by its host from server() and the guest added next.
        MobsikLanServer full = server(2, files);
        new Phone2("127.0.0.1", full.port(), full.token, "", files).next("room");
        MobsikLanServer open = server(3, files);
        List<String[]> cases = new ArrayList<>();
        cases.add(new String[]{invite(full), "Комната заполнена. Попросите создателя добавить места."});
        // running gets a host and a guest and then launches, so a new entry meets a game already
        // started.
        MobsikLanServer running = new MobsikLanServer("Игра", 2, files);
        others.add(running);
        Phone2 runningHost = new Phone2("127.0.0.1", running.port(), running.token, running.owner, files);
        runningHost.next("room");
        new Phone2("127.0.0.1", running.port(), running.token, "", files).next("room");
        runningHost.wire.send("{\"type\":\"launch\"}");
        runningHost.next("launch");
        cases.add(new String[]{invite(running), "Игра уже началась. Дождитесь новой комнаты."});
        // Each case overwrites one entry of the server's files, and the refusal names what
        // differs: engine, data archives, runtime or maps.
        String[][] differ = {{"engine", "Разные версии движка."}, {"data", "Разные игровые архивы."}, {"runtime", "Разные модификации"}, {"maps", "Наборы карт отличаются."}};
        for (String[] key : differ) {
            MobsikLanServer other = server(2, new JSONObject(files.toString()).put(key[0], "0".repeat(64)));
            cases.add(new String[]{invite(other), key[1]});
        }
        // An invitation to the open server with a freshly made token is refused as outdated or
        // closed.
        cases.add(new String[]{new MobsikLanProtocol.Invitation(WLAN, open.port(), MobsikLanProtocol.token()).uri(), "Приглашение устарело или комната закрыта."});
        for (String[] refusal : cases) {
            // Each invitation opens a fresh LAN activity. The refusal dialog must contain that
            // case's reason, and the room client is closed before the next case.
            MobsikLanActivity lan = lan(new Intent(Phone.app(), MobsikLanActivity.class).putExtra("lan_invite", refusal[0]));
            exact(dialog(), "Войти").performClick();
            Phone.until(() -> texts(dialog()).contains("Не удалось войти"));
            assertTrue(refusal[1] + " in " + texts(dialog()), texts(dialog()).contains(refusal[1]));
            room.close();
        }
        // A guest fills lost's second seat; closing its host's wire must show the lost-connection
        // screen with a way back to search.
        MobsikLanServer lost = new MobsikLanServer("Дача", 2, files);
        others.add(lost);
        Phone2 lostHost = new Phone2("127.0.0.1", lost.port(), lost.token, lost.owner, files);
        lostHost.next("room");
        MobsikLanActivity lan = lan(new Intent(Phone.app(), MobsikLanActivity.class).putExtra("lan_invite", invite(lost)));
        exact(dialog(), "Войти").performClick();
        Phone.until(() -> Phone.screen(lan).contains("2 / 2 игроков"));
        lostHost.wire.close();
        Phone.until(() -> Phone.screen(lan).contains("Связь потеряна"));
        assertTrue(Phone.screen(lan).contains("Вернуться к поиску"));
    }

    /** The server's seat and traffic rules, seen by phones on its network. */
    @Test public void serverKeepsSlotOneForTheLocalHostRenumbersSeatsAndDropsBadFrames() throws Exception {
        Phone.installGame();
        JSONObject files = files();
        // Seats fill in order. The loopback host with the owner value gets 1, a guest over WLAN
        // gets 2, and a WLAN client presenting the owner value gets 3, since slot 1 stays with the
        // local host.
        MobsikLanServer server = new MobsikLanServer("Дача", 3, files);
        others.add(server);
        Phone2 host = new Phone2("127.0.0.1", server.port(), server.token, server.owner, files);
        assertEquals(1, host.next("room").getInt("slot"));
        Phone2 left = new Phone2(WLAN, server.port(), server.token, "", files);
        assertEquals(2, left.next("room").getInt("slot"));
        Phone2 claimer = new Phone2(WLAN, server.port(), server.token, server.owner, files);
        assertEquals(3, claimer.next("room").getInt("slot"));
        // A game frame sent before launch removes its sender: the next roster has two members, and
        // its connection closes.
        left.wire.send(frame(0x0AF10002, -1, "рано"), true);
        assertEquals(2, claimer.next("room").getJSONArray("members").length());
        left.waitClosed();
        // Shrinking to two seats moves the remaining guest from slot 3 to slot 2, with 0x0AF10002
        // as its ip, the value guests send from in the other tests.
        host.wire.send("{\"type\":\"capacity\",\"capacity\":2}");
        JSONObject renumbered = claimer.next("room");
        assertEquals(2, renumbered.getInt("slot"));
        assertEquals(0x0AF10002, renumbered.getInt("ip"));
        // After launch, both clients receive the launch message.
        host.wire.send("{\"type\":\"launch\"}");
        claimer.next("launch");
        host.next("launch");
        // The claimer sends a frame whose from field holds 0x0AF10001, the host's value, instead
        // of its own; the test then waits for the host's connection to close.
        claimer.wire.send(frame(0x0AF10001, -1, "чужой адрес"), true);
        host.waitClosed();
    }

    /**
     * Collects EditText views depth-first, so index 0 is the first field in layout order.
     */
    static List<EditText> inputs(View root) {
        List<EditText> out = new ArrayList<>();
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(inputs(((ViewGroup) root).getChildAt(i)));
        return out;
    }
}
