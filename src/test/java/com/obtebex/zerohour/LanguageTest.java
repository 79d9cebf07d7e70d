/*
 * Drives the room screen's language buttons and the game's text install, then checks the saved
 * language tag, the labels both screens show, and the generals.str file in the installed game.
 * Each installed file is compared byte for byte with the copy bundled in the app's assets. An
 * empty regular file placed where a language folder belongs makes that install fail. This drives
 * the error paths: either the choice is not saved, or the game finishes and hands the launcher a
 * retry flag.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The language chosen in the room screen; the game installs its text for that language. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class LanguageTest {
    /**
     * Reads the copy shipped under gamedata/Data in the app's assets; the folder name is used
     * exactly as given, for example "English".
     */
    static byte[] bundled(String folder) throws Exception {
        try (InputStream in = Phone.app().getAssets().open("gamedata/Data/" + folder + "/generals.str")) { return in.readAllBytes(); }
    }

    /**
     * Reads the copy under the installed game root; the folder name is lowercased first, so
     * "Russian" is looked up as Data/russian.
     */
    static byte[] installed(File root, String folder) throws Exception { return Files.readAllBytes(new File(root, "Data/" + folder.toLowerCase() + "/generals.str").toPath()); }

    @Test public void englishChosenInTheRoomScreenIsSavedAndTheLauncherFollows() throws Exception {
        ActivityController<GeneralsLauncherActivity> launcher = Robolectric.buildActivity(GeneralsLauncherActivity.class).setup();
        // The ru qualifier makes the launcher start in Russian. Waiting for its Russian download
        // label before pausing means the later English label can only come from the saved choice
        // on resume.
        Phone.until(() -> Phone.screen(launcher.get()).contains("Скачать игру"));
        launcher.pause().stop();
        ActivityController<MobsikRoomActivity> room = Robolectric.buildActivity(MobsikRoomActivity.class).setup();
        Phone.tap(room.get(), "EN");
        // The tap stores "en" before any further looper time passes; the room labels are checked
        // only after another 100 ms.
        assertEquals("en", LocaleHelper.getSavedLanguageTag(Phone.app()));
        Phone.idleFor(100);
        Phone.find(room.get(), "Play with friends");
        Phone.find(room.get(), "Selection saved");
        room.pause().stop();
        // On resume, the launcher must redraw in English instead of keeping the Russian label it
        // showed first.
        launcher.start().resume();
        Phone.until(() -> Phone.screen(launcher.get()).contains("Download game"));
        room.start().resume();
        Phone.tap(room.get(), "Auto");
        Phone.idleFor(100);
        // Auto saves an empty tag, and the room falls back to the system locale, which is Russian
        // under this class's qualifier.
        assertEquals("", LocaleHelper.getSavedLanguageTag(Phone.app()));
        Phone.find(room.get(), "Играть с друзьями");
        Phone.find(room.get(), "По языку системы");
    }

    @Config(qualifiers = "en-w800dp-h480dp")
    @Test public void autoFollowsTheSystemAndAFailedTextInstallKeepsTheChoice() throws Exception {
        File root = Phone.installGame();
        // The empty file takes the path of the Russian folder, so the Russian text cannot be
        // installed there.
        assertTrue(new File(root, "Data/Russian").createNewFile());
        ActivityController<MobsikRoomActivity> room = Robolectric.buildActivity(MobsikRoomActivity.class).setup();
        Phone.find(room.get(), "Play with friends");
        Phone.tap(room.get(), "RU");
        Phone.idleFor(100);
        // The failed install leaves the saved tag empty, as it was before the tap, and the screen
        // shows the error.
        assertEquals("", LocaleHelper.getSavedLanguageTag(Phone.app()));
        Phone.find(room.get(), "Could not save the language. Try again.");
        Phone.tap(room.get(), "EN");
        Phone.idleFor(100);
        // effectiveLanguage gives the language in use, which here matches the newly saved tag.
        assertEquals("en", LocaleHelper.effectiveLanguage(Phone.app()));
        assertArrayEquals(bundled("English"), installed(root, "English"));
    }

    @Test public void gameInstallsItsTextOrSendsTheLauncherToRetry() throws Exception {
        File root = Phone.installGame();
        File blocker = new File(root, "Data/Russian");
        // Same blocking file as above, this time met by the game activity itself.
        assertTrue(blocker.createNewFile());
        Activity game = Robolectric.buildActivity(GeneralsZHActivity.class).setup().get();
        // Without its text, the game finishes during setup and starts an intent carrying
        // language_prepare_failed set to true.
        assertTrue(game.isFinishing());
        Intent back = shadowOf(game).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("language_prepare_failed", false));
        // A launcher built from that intent shows the failure and a retry button.
        Activity launcher = Robolectric.buildActivity(GeneralsLauncherActivity.class, back).setup().get();
        Phone.find(launcher, "Не удалось подготовить язык игры");
        Phone.tap(launcher, "Повторить");
        // Retry starts the game activity directly, not the countdown.
        assertEquals(GeneralsZHActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Removing the file lets the next game start install the Russian text, which then matches
        // the bundled bytes.
        assertTrue(blocker.delete());
        game = Robolectric.buildActivity(GeneralsZHActivity.class).setup().get();
        assertArrayEquals(bundled("Russian"), installed(root, "Russian"));
        Phone.find(game, root.getPath());
        // Once the text is installed, canEnterRooms returns true and the game screen shows the
        // root path.
        assertTrue(GeneralsZHActivity.canEnterRooms());
        Phone.tap(game, "Закрыть игру");
        assertTrue(game.isFinishing());
    }
}
