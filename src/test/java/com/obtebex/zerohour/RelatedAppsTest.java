/*
 * Checks the launcher's related-apps panel against a catalog served by StandInServer, with native
 * graphics so downloaded icons decode into drawables. Each catalog entry is a title, a page link
 * and an icon link, listed under news id 15681. The launcher must drop entries whose page fails
 * MobsikRelatedNews.trustedURL, show the rest in pages, and open a page with ACTION_VIEW. It must
 * also keep the last list it received across starts. The diagnostics file is read to count failed
 * fetches, which tells the offline test when the network attempt is over; the last test calls the
 * two validators directly.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** The launcher's related apps from the catalog, saved between starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w800dp-h480dp-xhdpi")
public class RelatedAppsTest {
    /**
     * One entry as title, page link and icon link; the icon link is on the catalog host and
     * carries the title.
     */
    static String[] app(String title, String page) { return new String[] {title, page, "https://catalog.example/icon.php?name=" + title}; }

    /**
     * Searches content descriptions instead of visible text, so it reaches cards and arrow buttons
     * by their spoken labels.
     */
    static View described(Activity activity, String words) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, words, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError("nothing described as " + words + ":\n" + Phone.screen(activity));
        return found.get(0);
    }

    static List<ImageView> icons(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        // Cards are matched by the end of their description, and each card's icon is looked up by
        // tag; findViewWithTag adds null for a card without it.
        activity.getWindow().getDecorView().findViewsWithText(found, ". Открыть страницу игры", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        List<ImageView> icons = new ArrayList<>();
        for (View card : found) icons.add(card.findViewWithTag("mobsik-related-icon"));
        return icons;
    }

    /** How many failed fetches the diagnostics log holds. */
    static int logged(File events) {
        // A split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of markers. For example, text holding two markers splits into three pieces
        // and gives 2. A missing file counts as 0.
        try { return new String(Files.readAllBytes(events.toPath())).split("related_fetch_failed", -1).length - 1; } catch (java.io.IOException e) { return 0; }
    }

    static ActivityController<GeneralsLauncherActivity> launcher() {
        // With frames paused, animations move only as the tests advance the looper.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(GeneralsLauncherActivity.class).setup();
    }

    @Test public void launcherShowsTrustedAppsInPagesWithIconsAndOpensThem() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Bait (plain http) and Lures (a host that merely begins with the catalog's name) are
            // left out. Tanks, Ships and Planes fill the first page, and Trains moves to the
            // second.
            server.catalog.related.put("15681", List.of(app("Tanks", "https://catalog.example/games/1-tanks.html"),
                    app("Ships", "https://apps.example/games/2-ships.html"), app("Bait", "http://catalog.example/games/3-bait.html"),
                    app("Planes", "https://shelf.example/games/4-planes.html"), app("Lures", "https://catalog.example.evil.example/5.html"),
                    new String[] {"Trains", "https://appshelf.example/games/6-trains.html", "https://evil.example/icon.png"}));
            Activity launcher = launcher().get();
            // Waits for every icon on the page to have a drawable, so the screenshot shows loaded
            // icons.
            Phone.until(() -> Phone.screen(launcher).contains("Tanks") && icons(launcher).stream().allMatch(icon -> icon.getDrawable() != null));
            String shown = Phone.screen(launcher);
            assertTrue(shown, shown.contains("Ships") && shown.contains("Planes") && !shown.contains("Bait") && !shown.contains("Lures") && !shown.contains("Trains"));
            // The fourth kept entry lands on the next page, so a page here holds three cards.
            assertEquals(3, icons(launcher).size());
            Phone.screenshot(launcher, new File(System.getProperty("zerohour.target"), "related.png"));

            described(launcher, "Следующие приложения").performClick();
            Phone.until(() -> Phone.screen(launcher).contains("Trains"));
            assertFalse(Phone.screen(launcher).contains("Tanks"));
            // On the second page Trains shows without an icon drawable; its icon link is on a host
            // unlike the others.
            assertEquals(null, icons(launcher).get(0).getDrawable());
            described(launcher, "Предыдущие приложения").performClick();
            Phone.until(() -> Phone.screen(launcher).contains("Tanks"));

            described(launcher, "Ships. Открыть").performClick();
            // Tapping a card opens its page link unchanged in a view intent.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://apps.example/games/2-ships.html", opened.getDataString());
        }
    }

    @Test public void savedListShowsAtOnceStaysOnFailureAndTheFreshOneReplacesIt() throws Exception {
        // The diagnostics file outlives the three servers in this test, so failures are counted
        // relative to the number logged before going offline.
        File events = new File(Phone.app().getFilesDir(), MobsikDiagnostics.FILE);
        try (StandInServer server = StandInServer.start()) {
            server.catalog.related.put("15681", List.<String[]>of(app("Tanks", "https://catalog.example/games/1-tanks.html")));
            Activity first = launcher().get();
            Phone.until(() -> Phone.screen(first).contains("Tanks"));
            // A stopped view gets nothing from a fetch still in flight.
            server.catalog.related.put("15681", List.<String[]>of(app("Ships", "https://apps.example/games/2-ships.html")));
            // The 500 ms reply delay lets the second launcher be stopped while its fetch is still
            // in flight.
            server.catalog.delayMillis = 500;
            ActivityController<GeneralsLauncherActivity> second = launcher();
            // The saved list from the first fetch is already on screen right after setup, before
            // any reply.
            assertTrue(Phone.screen(second.get()).contains("Tanks"));
            second.pause().stop();
            // Two catalog requests, one from each launcher, confirm that the second fetch was
            // sent.
            Phone.until(() -> server.received("catalog.example", "/api/related.php").size() == 2);
            // Sleeping past the delay lets the reply arrive, and idling delivers anything posted;
            // the stopped launcher must still show the old list.
            Thread.sleep(800);
            Phone.idleFor(100);
            assertFalse(Phone.screen(second.get()).contains("Ships"));
        }
        // No server: the saved list shows at once and stays.
        int failures = logged(events);
        // With no server running the fetch fails, but the saved list is on screen at once.
        Activity offline = launcher().get();
        assertTrue(Phone.screen(offline).contains("Tanks"));
        // Waits for a new related_fetch_failed entry, then idles so any reaction to the failure
        // would show.
        Phone.until(() -> logged(events) > failures);
        Phone.idleFor(100);
        assertTrue(Phone.screen(offline).contains("Tanks"));

        try (StandInServer server = StandInServer.start()) {
            // This server is given no related entries; once it answers, the saved Tanks gives way
            // to the unavailable notice.
            Activity online = launcher().get();
            assertTrue(Phone.screen(online).contains("Tanks"));
            Phone.until(() -> Phone.screen(online).contains("Рекомендации сейчас недоступны"));
            assertFalse(Phone.screen(online).contains("Tanks"));
            Phone.tap(online, "Открыть каталог");
            // The catalog button opens the catalog's root page.
            assertEquals("https://catalog.example/", shadowOf(online).getNextStartedActivity().getDataString());
        }
    }

    @Test public void onlyPlainNewsIdsAndHttpsLinksToTheAppsSites() {
        // validNewsID returns plain digits unchanged and an empty string for anything else.
        assertEquals("15681", MobsikRelatedNews.validNewsID("15681"));
        // Rejected: null, empty, zero, a leading zero, a letter, a sign, a space, and eleven
        // digits.
        for (String id : new String[] {null, "", "0", "015681", "15681a", "-15681", "15 681", "12345678901"})
            assertEquals(id, "", MobsikRelatedNews.validNewsID(id));
        // Accepted: a path on the catalog host, a subdomain of apps.example, an upper-case host,
        // and an explicit port 443.
        for (String url : new String[] {"https://catalog.example/games/1.html", "https://multiplayer.apps.example/", "https://SHELF.example:443/x"})
            assertTrue(url, MobsikRelatedNews.trustedURL(url));
        // Rejected: http, a host that only begins or only ends with a known name, user info, a
        // port other than 443, other schemes, and text that is not a link.
        for (String url : new String[] {null, "http://catalog.example/", "https://catalog.example.evil.example/", "https://evilcatalog.example/",
                "https://user@catalog.example/", "https://catalog.example:8443/", "javascript:alert(1)", "intent://catalog.example/#Intent;end", "not a link"})
            assertFalse(url, MobsikRelatedNews.trustedURL(url));
    }
}
