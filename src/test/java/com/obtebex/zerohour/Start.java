package com.obtebex.zerohour;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: opens the launcher as the system would, lets it settle, writes
 * target/start.png and prints the texts on screen. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dstart.installed=true starts it with the placeholder game installed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w800dp-h480dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // The catalog's related apps for the launcher's news id, as the site would list them.
            server.catalog.related.put("15681", java.util.List.of(RelatedAppsTest.app("Tanks", "https://catalog.example/games/1-tanks.html"),
                    RelatedAppsTest.app("Ships", "https://catalog.example/games/2-ships.html")));
            if (Boolean.getBoolean("start.installed")) Phone.installGame();
            else Phone.installEngine();
            ActivityController<GeneralsLauncherActivity> launcher = Robolectric.buildActivity(GeneralsLauncherActivity.class).setup();
            long end = System.currentTimeMillis() + 3_000;
            while (System.currentTimeMillis() < end) { Phone.idleFor(100); Thread.sleep(50); }
            Phone.screenshot(launcher.get(), new File(System.getProperty("zerohour.target"), "start.png"));
            System.out.println("=== screen ===\n" + Phone.screen(launcher.get()) + "\n=== requests ===\n" + server.received());
        }
    }
}
