package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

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
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Entering a relay room from the room screen, the lobby and sharing the room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w800dp-h480dp")
public class RoomTest {
    /**
     * The site invitation link for Rooms.CODE. The share text and the QR card must both carry it,
     * and a typed room code must open a page whose URL starts with it.
     */
    static final String LINK = "https://multiplayer.apps.example/games/generals-zero-hour/#room=" + Rooms.CODE;

    /**
     * INSTANCE is static, so closing it here keeps one test's connection from still reading as
     * connected in the next test.
     */
    @After public void leave() { MobsikRoomClient.INSTANCE.close(); }

    /**
     * The launcher's rooms button starts the room activity, and the test builds that activity from
     * the launcher's next started intent.
     */
    @Test public void typedCodeFromTheLauncherOpensTheLobby() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            StandInRelay.Room room = Rooms.room(server);
            Activity launcher = LauncherTest.open(new Intent(Phone.app(), GeneralsLauncherActivity.class));
            Phone.tap(launcher, "Открыть комнаты");
            MobsikRoomActivity rooms = Rooms.open(shadowOf(launcher).getNextStartedActivity());
            ((TextView) rooms.findViewById(android.R.id.edit)).setText("gabc-defg hijkl");
            Phone.tap(rooms, "Продолжить");
            Phone.until(() -> Phone.screen(rooms).contains("Вечерний штурм\nСбор игроков · 1 / 2"));
            assertTrue(Phone.screen(rooms).contains("Alex\nВы · создатель\n2\nСвободно"));
            // The relay saw the install id header, and its value equals MobsikSupportId.id().
            assertEquals(MobsikSupportId.id(), server.relay.headers.get("X-Mobsik-Install-ID"));
            Phone.screenshot(rooms, new File(System.getProperty("zerohour.target"), "room-lobby.png"));

            Phone.tap(rooms, "Мест: 2");
            Rooms.tapDialog("3");
            Phone.until(() -> Phone.screen(rooms).contains("Сбор игроков · 1 / 3"));
            assertEquals(3, room.capacity);
            Phone.tap(rooms, "Звук: вкл.");
            assertTrue(Phone.screen(rooms).contains("Звук: выкл."));
            // The copy icon has no text, so it is found by content description; the clipboard must
            // then hold the bare room code, not the link.
            Rooms.described(rooms, "Копировать код комнаты").performClick();
            ClipboardManager clipboard = (ClipboardManager) rooms.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(Rooms.CODE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            Phone.tap(rooms, "Выйти");
            assertTrue(Rooms.dialog().contains("Закрыть комнату для всех участников?"));
            Rooms.tapDialog("Выйти");
            Phone.until(() -> room.closed);
            Phone.find(rooms, "Открыть приглашение");
        }
    }

    /**
     * A deep link with the ticket after '#' enters without typing; the lobby then offers a share
     * link and a QR card.
     */
    @Test public void deepLinkEntersAndTheLobbySharesLinkAndQrCard() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            Rooms.room(server);
            MobsikRoomActivity rooms = Rooms.open(new Intent(Intent.ACTION_VIEW, Uri.parse("generalsmobsik://enter#" + Rooms.TICKET)));
            Phone.until(() -> Phone.screen(rooms).contains("Отправить ссылку"));

            Phone.tap(rooms, "Отправить ссылку");
            // Sharing goes through a chooser, so the real send intent is the chooser's
            // EXTRA_INTENT. Its text must hold LINK followed by a line break.
            Intent link = shadowOf(rooms).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains(LINK + "\n"));

            Rooms.described(rooms, "Увеличить QR приглашения на сайт").performClick();
            Phone.idleFor(1);
            assertTrue(Rooms.dialog().contains("Пригласить друзей"));
            Rooms.tapDialog("Отправить QR");
            Intent card = shadowOf(rooms).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The QR card is shared as a content URI under the app's FileProvider authority. It is
            // read back through the content resolver, turned into ARGB pixels and fed to the
            // scanner's decoder, which must return exactly LINK.
            Uri uri = card.getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(uri.toString(), uri.toString().startsWith("content://com.obtebex.zerohour.fileprovider/"));
            try (InputStream png = rooms.getContentResolver().openInputStream(uri)) {
                Bitmap image = BitmapFactory.decodeStream(png);
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                assertEquals(LINK, MobsikQrScannerActivity.read(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
            }
        }
    }

    /**
     * Picking an image starts an ACTION_OPEN_DOCUMENT request, which the test answers with a PNG
     * it wrote itself.
     */
    @Test public void qrFromAPickedImageEnters() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            Rooms.room(server);
            MobsikRoomActivity rooms = Rooms.open(new Intent(Phone.app(), MobsikRoomActivity.class));
            Phone.tap(rooms, "QR из изображения");
            Intent pick = shadowOf(rooms).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            BitMatrix qr = Rooms.qr("generalsmobsik://enter#" + Rooms.TICKET, 300);
            Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            // Dark modules become opaque black and light ones opaque white, so the 300×300 bitmap
            // matches the BitMatrix pixel for pixel.
            for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) image.setPixel(x, y, qr.get(x, y) ? 0xff000000 : 0xffffffff);
            File file = new File(rooms.getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
            // A file URI returned as the picker's result makes the room activity read the image
            // and connect with the ticket in its QR code.
            shadowOf(rooms).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            Phone.until(() -> MobsikRoomClient.INSTANCE.connected);
            // The first text message the relay received carries that ticket.
            assertEquals(Rooms.TICKET, new JSONObject(server.relay.received().get(0)).getString("ticket"));
        }
    }

    /** A preview surface that is there once the scanner shows, as on a phone (the host's fake holder has none). */
    @Implements(SurfaceView.class)
    public static class ShownSurface extends ShadowSurfaceView {
        /**
         * The holder's Surface is built once per shadow over a SurfaceTexture, so each getSurface
         * call returns the same object.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface() { return surface; }
        };
        @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    /**
     * Only this test swaps in ShownSurface for SurfaceView and runs in legacy graphics mode; the
     * rest of the class uses native mode.
     */
    @Config(shadows = ShownSurface.class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Test public void cameraScannerReadsTheQrAndEnters() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            Rooms.room(server);
            // The scanner gets the camera permission and one camera at index 0, so it can open a
            // Camera that the test then reaches.
            shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            MobsikRoomActivity rooms = Rooms.open(new Intent(Phone.app(), MobsikRoomActivity.class));
            Phone.tap(rooms, "Сканировать QR");
            Intent scan = shadowOf(rooms).getNextStartedActivity();
            MobsikQrScannerActivity scanner = Robolectric.buildActivity(MobsikQrScannerActivity.class, scan).setup().get();
            // The scanner's private camera field is read by reflection, so a preview frame can be
            // pushed into it.
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            BitMatrix qr = Rooms.qr("generalsmobsik://enter#" + Rooms.TICKET, 400);
            // The frame uses the camera's default NV21 layout: 640×480 luma bytes, then half as
            // many chroma bytes, 460,800 in all. Luma starts white (255) and chroma neutral (128).
            byte[] frame = new byte[640 * 480 * 3 / 2];
            for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i < 640 * 480 ? 255 : 128);
            // Dark modules of the 400×400 code are written as luma 0 at x+120, y+40, which centres
            // the code: 120+400+120 = 640 and 40+400+40 = 480.
            for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (qr.get(x, y)) frame[(y + 40) * 640 + x + 120] = 0;
            shadowOf(camera).invokePreviewCallback(frame);
            Phone.until(scanner::isFinishing);
            // The scanner's result code and intent are handed to the room activity by hand, as the
            // system would deliver them.
            shadowOf(rooms).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            Phone.until(() -> MobsikRoomClient.INSTANCE.connected);
        }
    }

    @Test public void malformedCodeIsRefusedAndARoomCodeOpensItsPage() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            MobsikRoomActivity rooms = Rooms.open(new Intent(Phone.app(), MobsikRoomActivity.class));
            // Pressing the lobby's two share buttons before any room is entered must not throw;
            // the test only goes on if both clicks return.
            MobsikRoomLobbyView lobby = ReflectionHelpers.getField(rooms, "roomView");
            ((Button) ReflectionHelpers.getField(lobby, "sendLink")).performClick();
            ((Button) ReflectionHelpers.getField(lobby, "sendQr")).performClick();
            TextView field = rooms.findViewById(android.R.id.edit);
            // A short ticket-like text is refused, and the form stays with the hint to enter an
            // invitation link or a site code.
            field.setText("G12345");
            Phone.tap(rooms, "Продолжить");
            Phone.find(rooms, "Введите ссылку приглашения или код с сайта.");
            // Sixteen hex digits in dashed groups match Rooms.CODE once the dashes are dropped and
            // the case is folded. So instead of entering, the app opens the room's site page,
            // whose URL starts with LINK.
            field.setText("0a1b-2c3d-4e5f-6789");
            Phone.tap(rooms, "Продолжить");
            Phone.idleFor(800);
            Intent page = shadowOf(rooms).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString(), page.getDataString().startsWith(LINK));
        }
    }

    @Test public void refusedEntryShowsTheReasonAndOpensTheLog() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Phone.installGame();
            Rooms.room(server);
            // The creator's files match this phone's except for the overwritten maps entry, so the
            // relay refuses entry with the maps-mismatch reason.
            JSONObject otherMaps = Rooms.Friend.sameFiles().put("maps", "0000000000000000000000000000000000000000000000000000000000000000");
            try (Rooms.Friend creator = new Rooms.Friend(Rooms.FRIEND, otherMaps)) {
                // Waits until the FRIEND client is seated in slot 1, making it the creator before
                // this phone enters. Until then last() returns an empty object, so optInt reads 0.
                Phone.until(() -> creator.last("room").optInt("slot") == 1);
                // entered() also returns on failure, because it waits for either a connection or a
                // non-empty error detail.
                MobsikRoomActivity rooms = Rooms.entered(Rooms.TICKET);
                Phone.until(() -> Rooms.dialog().contains("Не удалось войти в комнату"));
                assertTrue(Rooms.dialog().contains("У вас и создателя разные дополнительные карты. Установите одинаковые карты или уберите их из папки Maps."));
                // The refusal dialog's log button must start the log viewer activity.
                Rooms.tapDialog("Открыть журнал");
                assertEquals(LogViewerActivity.class.getName(), shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
