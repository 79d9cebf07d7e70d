/*
 * Checks three launcher outcomes with the Russian qualifier: no game installed, an installed game,
 * and room mode with no room. Frames are paused, so the countdown moves only when a test idles the
 * main looper. That lets a test assert that nothing has started at 3 s and that the game has
 * started by 7.5 s. RoomGameTest reuses open to follow a room launch.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The launcher checks the installed game, offers the download, counts down and starts the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class LauncherTest {
    static Activity open(Intent intent) throws Exception {
        // Frames (and the countdown that runs on them) advance only with the test's clock.
        ShadowChoreographer.setPaused(true);
        Activity launcher = Robolectric.buildActivity(GeneralsLauncherActivity.class, intent).setup().get();
        // Returns once the checking label is gone or a countdown is showing; either means the
        // check has settled.
        Phone.until(() -> !Phone.screen(launcher).contains("Проверяем игру") || Phone.screen(launcher).contains("Запуск через"));
        return launcher;
    }

    @Test public void withoutGameOffersTheDownloadWithItsSizes() throws Exception {
        Activity launcher = open(new Intent(Phone.app(), GeneralsLauncherActivity.class));
        // The sizes come from the small test archive, so they show as 0.00 GB and 0.1 GB; the
        // assertion message is the whole screen.
        assertTrue(Phone.screen(launcher), Phone.screen(launcher).contains("Архив 0.00 ГБ. Для установки нужно 0.1 ГБ свободного места."));
        Phone.tap(launcher, "Скачать игру");
        // The download runs as a service started on the application, so it is read from the
        // application's shadow and not the activity's.
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(GameDeliveryService.class.getName(), started.getComponent().getClassName());
    }

    @Test public void installedGameStartsAfterTheCountdown() throws Exception {
        Phone.installGame();
        Activity launcher = open(new Intent(Phone.app(), GeneralsLauncherActivity.class));
        // At 3 s of looper time the countdown is still showing and no activity has been started.
        Phone.idleFor(3_000);
        assertTrue(Phone.screen(launcher), Phone.screen(launcher).contains("Запуск через"));
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        // After another 4.5 s, 7.5 s in total, the countdown has ended; the launcher has started
        // the game and is finishing itself.
        Phone.idleFor(4_500);
        assertEquals(GeneralsZHActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test public void roomModeWithoutRoomShowsTheRoomClosed() throws Exception {
        Phone.installGame();
        // The extra mobsik_room set to true puts the launcher in room mode; with no room joined,
        // it shows the room as closed after the same 7.5 s and starts nothing.
        Activity launcher = open(new Intent(Phone.app(), GeneralsLauncherActivity.class).putExtra("mobsik_room", true));
        Phone.idleFor(7_500);
        Phone.find(launcher, "Комната закрыта");
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}
