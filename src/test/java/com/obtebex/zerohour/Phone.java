/*
 * Gives the tests one way to prepare the device and read its screen under Robolectric. installGame
 * copies the archive named by the zerohour.archive system property into the cache and unpacks it
 * with the app's own delivery code. installEngine copies the file named by zerohour.libmain into a
 * lib folder and points nativeLibraryDir at it. The screen helpers share one walk over visible
 * views that collects non-empty TextView text in tree order, so the text printed on a failed find
 * is exactly what was searched. Looper time moves only through until, idleFor and tap.
 */
package com.obtebex.zerohour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What a test does to the phone: installs the game and the engine, reads and taps the screen. */
final class Phone {
    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    /** Installs the placeholder game data from stubs/ as the delivery would, and the engine binary. */
    static File installGame() throws Exception {
        Context app = app();
        File root = GameDeliveryService.gameRoot(app);
        File archive = new File(app.getCacheDir(), "gamedata.zip");
        // REPLACE_EXISTING lets a test install again over files left by an earlier call.
        Files.copy(Paths.get(System.getProperty("zerohour.archive")), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The parent of the game root is created before install is given the root.
        root.getParentFile().mkdirs();
        // The four-value progress callback is ignored; the root is returned once install returns.
        GameDeliveryService.delivery(GameDeliveryService.config(app)).install(archive, root, (p, d, t, r) -> {});
        installEngine();
        return root;
    }

    /** Copies the placeholder engine into the native library folder, as an install would. */
    static void installEngine() throws Exception {
        File lib = new File(app().getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        Files.copy(Paths.get(System.getProperty("zerohour.libmain")), new File(lib, "libmain.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Setting nativeLibraryDir makes the application info report this folder, which holds the
        // copied libmain.so.
        app().getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of waiting. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The ten seconds are wall-clock time, not looper time. Each round moves looper time by
        // only 1 ms and then sleeps 20 ms, so work on other threads gets real time to progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // The condition is checked after idling, so even a condition that is already true lets
            // 1 ms of looper time pass.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static void idleFor(long milliseconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }

    /**
     * Passing null words switches off the search, leaving only the text collection.
     */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out, null, null, false);
        return out;
    }

    static String screen(Activity activity) { return String.join("\n", texts(activity)); }

    /** The first shown view whose text contains the given words. */
    static TextView find(Activity activity, String words) { return find(activity, words, false); }

    static TextView find(Activity activity, String words, boolean clickable) {
        // A one-element array lets the recursive walk hand back the first match.
        TextView[] found = new TextView[1];
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), words, found, clickable);
        if (found[0] == null) throw new AssertionError("no \"" + words + "\" on screen:\n" + screen(activity));
        return found[0];
    }

    static void tap(Activity activity, String words) {
        // Only views with a click listener match, so a plain label containing the same words is
        // skipped in favour of the button.
        TextView view = find(activity, words, true);
        // performClick returns false when no listener ran; the idle afterwards runs work the click
        // posted to the main looper.
        if (!view.performClick()) throw new AssertionError("\"" + words + "\" does not react");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<String> out, String words, TextView[] found, boolean clickable) {
        // A view that is not VISIBLE stops the walk for its whole subtree, so children of a hidden
        // parent are never read.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
                // Once found[0] is set it is kept, so the first match in tree order wins while the
                // text list goes on filling.
                if (words != null && found[0] == null && text.toString().contains(words) && (!clickable || view.hasOnClickListeners())) found[0] = (TextView) view;
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, words, found, clickable);
    }

    /** Draws the activity's window into a PNG file. */
    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at the full display size gives the decor view a size before it
        // draws into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the output folder, which RelatedAppsTest takes from the zerohour.target
        // property.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
