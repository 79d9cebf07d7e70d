/*
 * Robolectric tests cover the launcher's update check against a StandInServer whose latestVersion
 * field sets the version API's answer. Two tests open the launcher and wait for the update dialog,
 * then press its buttons. The third calls the check directly and reads the pending version it
 * stores. It runs its cases in order against one server, so each result can depend on the call
 * before it.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The launcher posts the device id to the version API and offers a newer version. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class UpdateCheckTest {
    /** Opens the launcher; the update dialog may come before the game check ends, so nothing waits here. */
    static Activity launcher() {
        // Only builds the launcher; callers wait for the dialog with prompt().
        return Robolectric.buildActivity(GeneralsLauncherActivity.class).setup().get();
    }

    /** The update dialog once it shows. */
    static MobsikDialog prompt() throws InterruptedException {
        // Waits until some dialog is showing, then casts it as the update dialog.
        Phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (MobsikDialog) ShadowDialog.getLatestDialog();
    }

    static String texts(View view) {
        // Empty text views still add a line break, so the output keeps one line per TextView.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test public void newerVersionOffersTheUpdatePage() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            server.latestVersion = "1.4.1";
            Activity launcher = launcher();
            MobsikDialog dialog = prompt();
            String shown = texts(dialog.getWindow().getDecorView());
            assertTrue(shown, shown.contains("Доступно обновление") && shown.contains("Новая версия: 1.4.1"));
            // The version request is posted as JSON, and its device_id must not be empty.
            assertFalse(server.received("apps.example", "/api/app_version.php").get(0).json().getString("device_id").isEmpty());
            assertEquals("Обновить", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            Intent page = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://shelf.example/games/15681-generals-zero-hour.html#updatelink", page.getDataString());
        }
    }

    @Test public void laterLetsThePausedCountdownGoOn() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            server.latestVersion = "v1.4.0-mobsik.37";
            Phone.installGame();
            Activity launcher = launcher();
            MobsikDialog dialog = prompt();
            // Eight seconds pass with the dialog open and no activity starts, so the launcher's
            // countdown is held while the offer shows. Only after Later does the game activity
            // start.
            Phone.idleFor(8_000);
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertEquals("Позже", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Phone.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
            assertEquals(GeneralsZHActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** What pending() offers after one check against the server (a failed check keeps the last version). */
    static String offered() throws Exception {
        // The callback sets done[0], so the check's own completion ends the wait.
        boolean[] done = {false};
        MobsikGameUpdates.check(Phone.app(), () -> done[0] = true);
        Phone.until(() -> done[0]);
        return MobsikGameUpdates.pending(Phone.app());
    }

    @Test public void onlyANewerWellFormedVersionIsOffered() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // All cases run against one server. Only "1.5" and the padded " 1.4.1 " are offered,
            // the latter trimmed to "1.4.1". Suffixed versions, "1.4", words and inner spaces give
            // an empty offer. The empty result right after "1.5" shows that a non-newer answer
            // clears a pending offer.
            String[][] cases = {{"1.5", "1.5"}, {"1.4.0-mobsik.36-match-survival", ""}, {"1.4", ""},
                    {"1.3.99-mobsik.40", ""}, {"2.0 beta", ""}, {"latest", ""}, {" 1.4.1 ", "1.4.1"}};
            for (String[] c : cases) {
                server.latestVersion = c[0];
                assertEquals(c[0], c[1], offered());
            }
            // With no version in the answer the check fails, and the last stored offer, 1.4.1 from
            // the final case, remains.
            server.latestVersion = null;
            assertEquals("1.4.1", offered());
        }
    }
}
