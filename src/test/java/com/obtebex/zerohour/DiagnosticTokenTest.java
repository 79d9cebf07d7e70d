package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The room screen's site buttons open the room site with a one-time diagnostic token. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class DiagnosticTokenTest {
    static final String SITE = "https://multiplayer.apps.example/games/generals-zero-hour/";

    /** Whether the app holds a fresh token (it stores it on its own thread after the server issued it). */
    static boolean holdsToken() {
        try {
            Field token = MobsikDiagnosticBrowser.class.getDeclaredField("token");
            token.setAccessible(true);
            synchronized (MobsikDiagnosticBrowser.class) { return !((String) token.get(null)).isEmpty(); }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Taps a site button and gives the token up to the screen's 750 ms wait; the page it opened. */
    static String open(Activity rooms, String button) {
        Phone.tap(rooms, button);
        Phone.idleFor(800);
        Intent page = shadowOf(rooms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        return page.getDataString();
    }

    @Test public void siteButtonsCarryAFreshTokenIssuedForThisInstall() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // The clock restarts with each test, so a token an earlier test fetched would still look fresh: use it up.
            MobsikDiagnosticBrowser.link(Phone.app(), SITE);
            Activity rooms = Robolectric.buildActivity(MobsikRoomActivity.class).setup().get();
            Phone.until(DiagnosticTokenTest::holdsToken);
            String created = open(rooms, "Создать комнату"), first = created.substring(created.length() - 48);
            assertEquals(SITE + "#diag=" + first, created);
            assertEquals(MobsikSupportId.id(), server.tokens.get(first));

            // The token is used once; opening the site asked for the next one.
            Phone.until(DiagnosticTokenTest::holdsToken);
            String catalog = open(rooms, "Каталог комнат");
            String second = catalog.substring(catalog.length() - 48);
            assertNotEquals(first, second);
            assertEquals(SITE + "#rooms&diag=" + second, catalog);
            assertEquals(MobsikSupportId.id(), server.tokens.get(second));
        }
    }
}
