/*
 * Robolectric tests for the launcher footer and the screens it opens, run in the Russian locale
 * and matched by visible text. launcher() waits for the download button, opens() taps text and
 * returns the Intent of the activity started, and first() finds the first view of a type. The
 * tests cover the footer links, copying the support ID, help's steps and video retry, saving and
 * clearing the game folder, and the log viewer's order across a rollover.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The launcher footer and the support ID; the help and settings it opens; the log viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class FooterTest {
    static Activity launcher() throws Exception {
        Activity launcher = Robolectric.buildActivity(GeneralsLauncherActivity.class).setup().get();
        // The launcher fills its screen asynchronously; the download button shows it is ready for
        // taps.
        Phone.until(() -> Phone.screen(launcher).contains("Скачать игру"));
        return launcher;
    }

    /** Taps the words on the screen and returns the activity the tap asked for. */
    static Intent opens(Activity activity, String words) {
        Phone.tap(activity, words);
        // null if the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first, pre-order: the view itself, then each child in index order, returning the first
     * match or null.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void footerOpensTheStoreTelegramHelpAndSettings() throws Exception {
        Activity launcher = launcher();
        Intent store = opens(launcher, "Appshelf.Store");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://shelf.example/", store.getDataString());
        assertEquals("https://t.me/Kestrel", opens(launcher, "Telegram").getDataString());
        assertEquals(MobsikHelpActivity.class.getName(), opens(launcher, "Как играть").getComponent().getClassName());
        assertEquals(SetupActivity.class.getName(), opens(launcher, "Настройки").getComponent().getClassName());
    }

    @Test public void supportIdIsShownAndCopiedOnTap() throws Exception {
        Activity launcher = launcher();
        // The ID may be produced after the screen opens, so the test waits until it is non-empty
        // and shown after "ID: ".
        Phone.until(() -> !MobsikSupportId.id().isEmpty() && Phone.screen(launcher).contains("ID: " + MobsikSupportId.id()));
        Phone.tap(launcher, "ID: ");
        ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
        // The tap copies the bare ID, without the prefix, and confirms with a toast.
        assertEquals(MobsikSupportId.id(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ID скопирован", ShadowToast.getTextOfLatestToast());
    }

    @Test public void helpShowsFiveStepsAndRetriesTheVideo() throws Exception {
        // The help screen is built from the intent the launcher's tap started.
        Activity help = Robolectric.buildActivity(MobsikHelpActivity.class, opens(launcher(), "Как играть")).setup().get();
        for (String step : new String[]{"1. Подготовьте игру", "2. Создайте комнату", "3. Подтвердите участие", "4. Соберитесь в комнате", "5. Начните матч"})
            Phone.find(help, step);
        Phone.tap(help, "Смотреть видео");
        ShadowVideoView video = shadowOf(first(help.getWindow().getDecorView(), VideoView.class));
        // The player must be given help's VIDEO address.
        assertEquals(MobsikHelpActivity.VIDEO, video.getVideoURIString());
        Phone.find(help, "Загружаем видео");
        // Simulates a playback error. The screen must switch from loading to failed, and its retry
        // button must bring back loading.
        video.getOnErrorListener().onError(null, 1, 0);
        Phone.find(help, "Видео не загрузилось");
        Phone.tap(help, "Повторить загрузку видео");
        Phone.find(help, "Загружаем видео");
    }

    @Test public void settingsSaveTheGameFolderAndAnEmptyFieldRestoresTheDefault() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class, opens(launcher(), "Настройки")).setup().get();
        EditText folder = first(setup.getWindow().getDecorView(), EditText.class);
        // The trailing space must be trimmed on save.
        folder.setText("/storage/emulated/0/Games/ZeroHour ");
        Phone.tap(setup, "Сохранить");
        Phone.find(setup, "Сохранено");
        assertEquals("/storage/emulated/0/Games/ZeroHour", SetupActivity.getSavedGamePath(setup));
        // A new activity without saved state fills the field from preferences.
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        folder = first(setup.getWindow().getDecorView(), EditText.class);
        assertEquals("/storage/emulated/0/Games/ZeroHour", folder.getText().toString());
        folder.setText("");
        Phone.tap(setup, "Сохранить");
        // Saving an empty field stores "", which selects the default folder again.
        assertEquals("", SetupActivity.getSavedGamePath(setup));
    }

    @Test public void logViewerShowsTheRolledOverEventsFirst() throws Exception {
        File log = new File(Phone.app().getFilesDir(), MobsikDiagnostics.FILE);
        MobsikDiagnostics.record(Phone.app(), "room_entered", "older");
        // record writes asynchronously, so the test waits for the first line to land.
        Phone.until(() -> log.length() > 0);
        // Appending 256 KiB of spaces puts the log past the rollover size, so the next record
        // moves it aside.
        Files.write(log.toPath(), " ".repeat(262_144).getBytes(), StandardOpenOption.APPEND);
        MobsikDiagnostics.record(Phone.app(), "room_left", "newer");
        // A length below 262_144 shows that the rollover happened and the new line was written.
        Phone.until(() -> log.length() > 0 && log.length() < 262_144);
        Activity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        String screen = Phone.screen(viewer);
        assertTrue(screen, screen.indexOf("\"code\":\"room_entered\"") < screen.indexOf("\"code\":\"room_left\""));
        // Needed because an indexOf of -1 for the older event would also pass the ordering check
        // above.
        assertTrue(screen.indexOf("\"code\":\"room_entered\"") >= 0);
    }
}
