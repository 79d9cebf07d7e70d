/*
 * Runs a relay room against StandInServer, with Rooms.Friend as a second phone, and follows the
 * room screen through the launcher into the game activity. MobsikRoomClient.INSTANCE is shared, so
 * every test closes it afterwards. Game traffic is checked at the byte level: frame builds the
 * 16-byte header and payload, and whole frames are compared in both directions. The tests also
 * cover the ready and launch rules, the match plan handed to the game, how a settings change ends
 * a match, and resuming after a lost link.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.Arrays;

import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A relay room with a second phone: launch, the game's transport, match settings, resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class RoomGameTest {
    private final MobsikRoomClient client = MobsikRoomClient.INSTANCE;

    /**
     * Closing the shared client after each test keeps one test's connection from leaking into the
     * next.
     */
    @After public void leave() { client.close(); }

    /** Follows the room screen into the game: the launcher in room mode counts down and opens the engine. */
    private static ActivityController<GeneralsZHActivity> game(MobsikRoomActivity rooms) throws Exception {
        // The room screen must hand off to the launcher with mobsik_room set to true.
        Intent next = shadowOf(rooms).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("mobsik_room", false));
        Activity launcher = LauncherTest.open(next);
        // 7.5 s of looper time lets the room-mode countdown finish, as in LauncherTest.
        Phone.idleFor(7_500);
        return Robolectric.buildActivity(GeneralsZHActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /**
     * A fixed 4-byte marker, source and target as ints, then source and target ports as shorts,
     * all big-endian as ByteBuffer writes by default, make 16 bytes before the payload. A port
     * above 32767 keeps only its low 16 bits in the short.
     */
    private static byte[] frame(int source, int target, int sourcePort, int targetPort, byte... payload) {
        return ByteBuffer.allocate(16 + payload.length).putInt(0x475A5231).putInt(source).putInt(target)
                .putShort((short) sourcePort).putShort((short) targetPort).put(payload).array();
    }

    @Test public void creatorStartsAndGameFramesCrossTheRelay() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            Rooms.room(server);
            MobsikRoomActivity rooms = Rooms.entered(Rooms.TICKET);
            try (Rooms.Friend friend = new Rooms.Friend(Rooms.FRIEND, Rooms.Friend.sameFiles())) {
                // Waits until the friend is listed and the room reports that the game can start.
                Phone.until(() -> Phone.screen(rooms).contains("Boris") && Phone.screen(rooms).contains("Можно начинать"));
                Phone.tap(rooms, "Начать игру");
                Phone.until(() -> Rooms.dialog().contains("Перед запуском"));
                // The friend receives launch revision 0 while the pre-launch dialog is still open
                // on this phone.
                assertEquals(0, friend.last("launch").getInt("revision"));
                Rooms.tapDialog("Открыть Generals");
                ActivityController<GeneralsZHActivity> engine = game(rooms);
                // The game screen lists the slot and its relay address on consecutive lines.
                assertTrue(Phone.screen(engine.get()), Phone.screen(engine.get()).contains("slot 1\n10.241.0.1"));

                assertEquals(0x0AF10001, client.ip());
                // send returns the number of payload bytes, 3 here.
                assertEquals(3, client.send(8088, 0x0AF10002, 8089, new byte[] {1, 2, 3}));
                Phone.until(() -> friend.frameCount() == 1);
                // The friend receives the whole frame, carrying this phone's address as the
                // source.
                assertArrayEquals(frame(0x0AF10001, 0x0AF10002, 8088, 8089, (byte) 1, (byte) 2, (byte) 3), friend.frames.get(0));
                // A frame with target -1 reaches this client and comes back from port 8088 byte
                // for byte, header included.
                friend.socket.send(ByteString.of(frame(0x0AF10002, -1, 8089, 8088, (byte) 7)));
                Phone.until(() -> client.received == 1);
                assertArrayEquals(frame(0x0AF10002, -1, 8089, 8088, (byte) 7), client.receive(8088));
                friend.socket.send(ByteString.of(frame(0x0AF10002, 0x0AF10001, 8089, 8090, (byte) 8)));
                Phone.until(() -> client.received == 2);
                // The frame for port 8090 was counted as received, but reset discards what was
                // queued there, so receive returns null.
                client.reset(8090);
                assertNull(client.receive(8090));
                // Destroying the game activity disconnects the shared client.
                engine.destroy();
                assertTrue(!client.connected);
            }
        }
    }

    @Test public void readyCheckThenSettingsFrozenForTheGame() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            StandInRelay.Room room = Rooms.room(server);
            // Settings are set on the relay before anyone joins; the room screen later shows them
            // as one summary line.
            server.relay.settings(room, Rooms.settings(1, 1));
            server.relay.ticket("GVVVVVVVVVVVV", room, "Vera");
            try (Rooms.Friend creator = new Rooms.Friend(Rooms.FRIEND, Rooms.Friend.sameFiles())) {
                // The friend joins first and takes slot 1, then raises capacity to 3, which leaves
                // slot 2 for this phone and room for a third ticket.
                Phone.until(() -> creator.last("room").optInt("slot") == 1);
                creator.socket.send("{\"type\":\"capacity\",\"capacity\":3}");
                Phone.until(() -> creator.last("room").optInt("capacity") == 3);
                MobsikRoomActivity rooms = Rooms.entered(Rooms.TICKET);
                Rooms.Friend third = new Rooms.Friend("GVVVVVVVVVVVV", Rooms.Friend.sameFiles());
                Phone.until(() -> Phone.screen(rooms).contains("Vera") && Phone.screen(rooms).contains("Быстрый старт · Tournament Island · $10000 · Супероружие: 1"));
                // Ready is toggled on and off; the cancel must reach the relay, where the friend
                // then sees member 2 as not ready.
                Phone.tap(rooms, "Готов");
                Phone.until(() -> Phone.screen(rooms).contains("Отменить готовность"));
                Phone.tap(rooms, "Отменить готовность");
                Phone.until(() -> !creator.member(2, "ready") && Phone.screen(rooms).contains("Готов"));
                // Only the other two players are ready, so a launch is refused with
                // players_not_ready.
                for (Rooms.Friend friend : new Rooms.Friend[] {creator, third}) friend.socket.send("{\"type\":\"ready\",\"revision\":1,\"ready\":true}");
                creator.socket.send("{\"type\":\"launch\",\"revision\":1}");
                Phone.until(() -> creator.last("error").optString("code").equals("players_not_ready"));
                Phone.tap(rooms, "Готов");
                // Once this phone is ready too, the relay reports canLaunch and the same launch
                // message succeeds.
                Phone.until(() -> creator.last("room").optBoolean("canLaunch"));
                creator.socket.send("{\"type\":\"launch\",\"revision\":1}");
                // Waits for the client to switch to nativeMode after the launch.
                Phone.until(() -> client.nativeMode);
                ActivityController<GeneralsZHActivity> engine = game(rooms);
                // The pipe-separated plan is compared as a whole string, both from the client and
                // on the game screen after the slot and address.
                String plan = Rooms.CODE + "|1|3|2|10000|1|3358794604|180044|quick|Maps/Tournament Island/Tournament Island.map";
                assertEquals(plan, client.matchPlan());
                assertTrue(Phone.screen(engine.get()).contains("slot 2\n10.241.0.2\n" + plan));

                // Reporting the match as started marks the relay room as playing.
                client.matchEvent("started");
                Phone.until(() -> room.playing);
                // Both other players leave, yet the client stays connected and a toast says the
                // game will decide.
                creator.socket.cancel();
                third.close();
                Phone.until(() -> "Игрок отключился. Ожидаем решения игры.".equals(ShadowToast.getTextOfLatestToast()));
                assertTrue(client.connected);
                // A settings change mid-match disconnects the client and clears the match plan to
                // an empty string.
                server.relay.settings(room, Rooms.settings(2, 1));
                Phone.until(() -> !client.connected);
                assertEquals("", client.matchPlan());
                engine.destroy();
            }
        }
    }

    @Test public void droppedLinkResumesWithItsToken() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            StandInRelay.Room room = Rooms.room(server);
            MobsikRoomActivity rooms = Rooms.entered(Rooms.TICKET);
            try (Rooms.Friend friend = new Rooms.Friend(Rooms.FRIEND, Rooms.Friend.sameFiles())) {
                Phone.until(() -> friend.last("room").optInt("slot") == 2);
                // The relay drops member 1, which is this phone, since the friend holds slot 2.
                server.relay.drop(room, 1);
                Phone.until(() -> Phone.screen(rooms).contains("Связь потеряна\nСвязь потеряна. Вернитесь в комнату."));
                Phone.until(() -> !friend.member(1, "connected"));
                Phone.tap(rooms, "Вернуться в комнату");
                Phone.until(() -> client.connected && client.slot == 1);
                // The last message the relay received is the resume request: an empty ticket and a
                // 32-character lowercase hex token.
                JSONObject resume = new JSONObject(server.relay.received().get(server.relay.received().size() - 1));
                assertEquals("", resume.getString("ticket"));
                assertTrue(resume.getString("resumeToken").matches("[a-f0-9]{32}"));
                // The friend sees member 1 connected again after the resume.
                Phone.until(() -> friend.member(1, "connected"));
            }
        }
    }
}
