package com.obtebex.zerohour;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scans the game's mods/ directory and tracks which mods are enabled.
 *
 * A mod is a folder inside the install's mods/ directory, optionally
 * with a mod.ini file - name, version, author, description, an
 * optional picture - next to its game files.
 *
 * Enabled mods are listed one folder per line in mods_active.txt inside
 * the app's files dir. The folder itself is the mod's identity - mod.ini
 * needs no id.
 */
final class ModManager
{
    private static final String TAG = "ModManager";

    static final String MODS_DIR = "mods";
    static final String ACTIVE_LIST_FILE = "mods_active.txt";

    // Boot marker: how many launches in a row were attempted with the
    // enabled list that follows it.
    static final String BOOT_PENDING_FILE = "mods_boot_pending";

    private static final String PREF_LAST_ENABLED = "mods_last_enabled";

    private ModManager() {}

    static File gameRoot(Context ctx)
    {
        String path = SetupActivity.getSavedGamePath(ctx);
        // A blank saved path counts as not set up, the same as none.
        if (path == null || path.trim().isEmpty()) return null;
        return new File(path);
    }

    static File modsRoot(Context ctx)
    {
        File root = gameRoot(ctx);
        return root == null ? null : new File(root, MODS_DIR);
    }

    /** Per-game state keys: the order/enabled list is kept separately
     *  for each game. */
    private static final String PREF_ORDER = "mods_order";
    private static final String PREF_ORDER_GENERALS = "mods_order_generals";

    private static String orderKey(Context ctx)
    {
        return SetupActivity.isGeneralsSelected(ctx)
                ? PREF_ORDER_GENERALS : PREF_ORDER;
    }

    /** The game that is not currently selected. */
    static String otherGame(Context ctx)
    {
        return SetupActivity.isGeneralsSelected(ctx) ? "zh" : "generals";
    }

    /** mods/ of the given game's install — null if that game isn't
     *  set up. Creating the folder is the caller's business. */
    static File modsRootFor(Context ctx, String game)
    {
        String path = SetupActivity.getSavedGamePath(ctx, game);
        if (path == null || path.trim().isEmpty()) return null;
        return new File(path, MODS_DIR);
    }

    /**
     * Moves a mod folder into the given game's mods/, keeping the
     * enabled flag in that game's order list. When the rename fails
     * the folder is copied and the source deleted.
     *
     * @return the folder's new location, or null when the move failed
     */
    static File moveToGame(Context ctx, Mod mod, String game)
    {
        File root = modsRootFor(ctx, game);
        if (root == null || (!root.isDirectory() && !root.mkdirs()))
            return null;
        // The folder name is kept, since it is the mod's identity in the order lists.
        File target = new File(root, mod.dir.getName());
        // Find a free name by adding a number.
        for (int i = 2; target.exists() && i < 100; i++)
            target = new File(root, mod.dir.getName() + " (" + i + ")");
        if (target.exists()) return null;
        if (!mod.dir.renameTo(target))
        {
            // Rename failed: copy, then delete the source.
            try
            {
                copyTree(mod.dir.toPath(), target.toPath());
            }
            catch (IOException ex)
            {
                Log.w(TAG, "could not copy " + mod.dir + " to " + target, ex);
                deleteTree(target);
                return null;
            }
            // The source goes only after a complete copy. A failed copy removes the partial target
            // and leaves the source untouched.
            deleteTree(mod.dir);
        }

        // Enabled mods go to the front of the other list, disabled ones to the end.
        String otherKey = "generals".equals(game)
                ? PREF_ORDER_GENERALS : PREF_ORDER;
        SharedPreferences p
                = ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE);
        // If the other game's list already has an entry with this folder name, listMods uses
        // whichever comes first. An enabled line put in front wins; a disabled line appended at
        // the end does not.
        String other = p.getString(otherKey, "");
        // Same "1|"/"0|" + folder-name format that readOrder accepts.
        String line = (mod.enabled ? "1|" : "0|") + target.getName();
        p.edit().putString(otherKey,
                other.isEmpty() ? line : (mod.enabled ? line + "\n" + other
                                                      : other + "\n" + line))
                .apply();
        return target;
    }

    /** Copies a whole directory tree. */
    private static void copyTree(Path from, Path to) throws IOException
    {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException
            {
                // The first call, for the root itself, relativizes to an empty path and so creates
                // "to". Resolving by string keeps the relative path free of the source path's file
                // system.
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException
            {
                // Without options, Files.copy throws if the file already exists. The target tree
                // is new, so that does not happen here.
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes a directory tree bottom-up; it follows directories
     *  only - a symlink is unlinked, never walked into. */
    private static void deleteTree(File dir)
    {
        File[] children = dir.listFiles();
        if (children != null)
            for (File c : children)
            {
                if (c.isDirectory() && !Files.isSymbolicLink(c.toPath()))
                    deleteTree(c);
                else
                    c.delete();
            }
        dir.delete();
    }

    // ------------------------------------------------------------------
    // Listing and order
    // ------------------------------------------------------------------

    static final class Mod
    {
        final File dir;
        final String name;
        final String version;
        final String author;
        final String description;
        final File picture;
        final Map<String, String> ini;
        boolean enabled;

        Mod(File dir, Map<String, String> ini, String lang, boolean enabled)
        {
            this.dir = dir;
            this.ini = ini;
            // Without a name in mod.ini, the folder name is shown.
            this.name = localized(ini, "name", lang, dir.getName());
            this.version = localized(ini, "version", lang, "");
            this.author = localized(ini, "author", lang, "");
            String desc = localized(ini, "description", lang, "");
            // Without a description in mod.ini the readme stands in.
            if (desc.isEmpty()) desc = readme(dir, lang);
            this.description = desc;
            // image= is read as is, without a language variant.
            this.picture = findPicture(dir, ini.get("image"));
            this.enabled = enabled;
        }
    }

    /**
     * Archives (.big/.gib) lying straight in mods/ get wrapped in a
     * folder:
     *   - exactly one loose archive: own folder named after it, without
     *     the leading '!' and the extension
     *   - several: one shared folder named "loose archives"
     *
     * @return the new folder's name, or null when nothing was wrapped
     */
    private static String wrapLooseArchives(File root)
    {
        File[] loose = root.listFiles(f -> f.isFile()
                && !f.getName().startsWith(".")
                && (f.getName().toLowerCase(Locale.US).endsWith(".big")
                        || f.getName().toLowerCase(Locale.US).endsWith(".gib")));
        if (loose == null || loose.length == 0) return null;
        String dirName = "loose archives";
        if (loose.length == 1)
        {
            // Both ".big" and ".gib" are four characters. "!!submod1.big" becomes "!!submod1" and
            // then "submod1".
            dirName = loose[0].getName().substring(0, loose[0].getName().length() - 4);
            while (dirName.startsWith("!")) dirName = dirName.substring(1);
            dirName = dirName.trim().isEmpty() ? "mod" : dirName.trim();
        }
        File dir = new File(root, dirName);
        // Tries " (2)" through " (99)". If all are taken, the check below gives up and returns
        // null.
        for (int i = 2; dir.exists() && i < 100; i++)
            dir = new File(root, dirName + " (" + i + ")");
        if (dir.exists() || !dir.mkdirs()) return null;
        int moved = 0;
        for (File f : loose)
            if (f.renameTo(new File(dir, f.getName()))) moved++;
        if (moved == 0)
        {
            dir.delete();
            return null;
        }
        ModPacker.renameGibArchives(dir);
        return dir.getName();
    }

    /**
     * The saved order (see saveOrder) becomes the list, followed by
     * every mod folder it doesn't mention yet. A new folder is enabled
     * when it is the freshly wrapped loose-archive group, or when it is
     * the only new folder and nothing is enabled yet. A saved entry
     * without a matching directory is skipped.
     */
    static List<Mod> listMods(Context ctx)
    {
        List<Mod> out = new ArrayList<>();
        File root = modsRoot(ctx);
        if (root == null || !root.isDirectory()) return out;
        // Wrapping runs before the directory listing so the new folder shows up in dirs on this
        // same pass.
        String looseGroup = wrapLooseArchives(root);
        File[] dirs = root.listFiles(f -> f.isDirectory()
                && !f.getName().startsWith(".")
                && !Files.isSymbolicLink(f.toPath()));
        // listFiles returns null when the directory cannot be read.
        if (dirs == null) return out;
        // listFiles order is arbitrary - sort for a stable appearance.
        Arrays.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        Map<String, File> byName = new HashMap<>();
        for (File d : dirs) byName.put(d.getName(), d);

        String lang = Locale.getDefault().getLanguage();
        for (String entry : readOrder(ctx))
        {
            // readOrder passes only "1|" and "0|" lines, so everything else is disabled.
            boolean enabled = entry.startsWith("1|");
            // Stripping the two-character "1|"/"0|" prefix leaves the folder name. Removing it
            // from byName means whatever stays in the map afterwards is a folder the saved order
            // never mentioned. A duplicate entry finds nothing the second time and is skipped, so
            // the first entry for a name wins.
            File dir = byName.remove(entry.substring(2));
            if (dir != null)
                out.add(new Mod(dir, readModIni(dir), lang, enabled));
        }
        boolean anyEnabled = false;
        for (Mod m : out) anyEnabled |= m.enabled;
        boolean autoAdded = false;
        List<File> fresh = new ArrayList<>();
        for (File d : dirs)
            if (byName.containsKey(d.getName())) fresh.add(d);
        for (File d : fresh)
        {
            // anyEnabled is taken before the new folders are added. If two or more folders are new
            // and nothing was enabled, none of them is switched on, apart from the loose-archive
            // group.
            boolean enabled = d.getName().equals(looseGroup)
                    || (!anyEnabled && fresh.size() == 1);
            autoAdded |= enabled;
            out.add(new Mod(d, readModIni(d), lang, enabled));
        }
        // Only an auto-enable is written back. Other new folders just trail the list until the
        // next saveOrder.
        if (autoAdded) saveOrder(ctx, out);
        return out;
    }

    static void saveOrder(Context ctx, List<Mod> order)
    {
        StringBuilder b = new StringBuilder();
        for (Mod m : order)
        {
            // Newline separators with no trailing line, the format readOrder splits.
            if (b.length() > 0) b.append('\n');
            b.append(m.enabled ? "1|" : "0|").append(m.dir.getName());
        }
        ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE)
                .edit().putString(orderKey(ctx), b.toString()).apply();
    }

    private static List<String> readOrder(Context ctx)
    {
        SharedPreferences p
                = ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE);
        String raw = p.getString(orderKey(ctx), "");
        List<String> out = new ArrayList<>();
        for (String line : raw.split("\n"))
            if (line.length() > 2 && (line.startsWith("1|") || line.startsWith("0|")))
                out.add(line);
        return out;
    }

    // ------------------------------------------------------------------
    // Activation
    // ------------------------------------------------------------------

    static int enabledCount(Context ctx)
    {
        // listMods may still wrap loose archives and save the order while counting.
        int n = 0;
        for (Mod m : listMods(ctx)) if (m.enabled) n++;
        return n;
    }

    /**
     * Writes the enabled mods' directories into mods_active.txt in the
     * app's files dir, packing each enabled mod on the way.
     *
     * Also writes the boot marker: the attempt count followed by the
     * enabled list. With nothing enabled both files are removed. The
     * attempt count carries over only for the identical list; any
     * change in the enabled set starts it over.
     */
    static void writeActiveList(Context ctx)
    {
        File bootList = new File(ctx.getFilesDir(), ACTIVE_LIST_FILE);
        List<String> paths = new ArrayList<>();
        for (Mod m : listMods(ctx))
        {
            if (!m.enabled) continue;
            paths.add(m.dir.getAbsolutePath());
            try
            {
                // A packing failure is only logged; the mod stays in the list.
                ModPacker.ensurePacked(m.dir);
            }
            catch (IOException e)
            {
                Log.w(TAG, "could not pack the loose files of " + m.dir, e);
            }
        }

        File pending = new File(ctx.getFilesDir(), BOOT_PENDING_FILE);
        // With nothing enabled, an earlier list and marker must not outlive the change.
        if (paths.isEmpty())
        {
            bootList.delete();
            pending.delete();
            return;
        }
        // This exact string is what failedStarts compares against the text after the marker's
        // first newline.
        String profile = String.join("\n", paths);
        // The count grows only while the enabled list stays byte-for-byte the same. With the
        // marker "2\n/a\n/b" and the same two paths it becomes 3; any other list starts at 1.
        int attempts = failedStarts(ctx, profile) + 1;
        try (FileWriter w = new FileWriter(pending, false))
        {
            w.write(attempts + "\n" + profile);
        }
        catch (IOException e)
        {
            Log.w(TAG, "could not write the mods boot marker", e);
        }
        try (FileWriter w = new FileWriter(bootList, false))
        {
            // The first line names the profile.
            w.write("#profile " + profileName(paths) + "\n");
            for (String p : paths) { w.write(p); w.write('\n'); }
        }
        catch (IOException e)
        {
            Log.w(TAG, "could not write the active mod list", e);
        }
    }

    /** "submod2 + pretty loading screen" — the folder names joined,
     *  with unusual characters replaced. */
    static String profileName(List<String> paths)
    {
        StringBuilder sb = new StringBuilder();
        for (String p : paths)
        {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(new File(p).getName());
        }
        // Anything but letters, digits, space, '_', '+', '.' and '-' becomes '_'.
        String name = sb.toString().replaceAll("[^A-Za-z0-9 _+.\\-]", "_");
        // Long names are cut and get a hash suffix instead.
        if (name.length() > 60)
            name = name.substring(0, 52) + "_" + Integer.toHexString(sb.toString().hashCode());
        // No leading dot.
        return name.startsWith(".") ? "_" + name.substring(1) : name;
    }

    /** The attempt count stored in the boot marker when it was written
     *  for the same list; 0 otherwise. */
    static int failedStarts(Context ctx, String profile)
    {
        File pending = new File(ctx.getFilesDir(), BOOT_PENDING_FILE);
        if (!pending.isFile()) return 0;
        // A marker longer than 65536 chars is cut short, no longer matches, and counts as 0.
        String raw = readText(pending, 65536);
        int nl = raw.indexOf('\n');
        // With no newline there is no list to compare, so the count starts over.
        if (nl < 0 || !raw.substring(nl + 1).equals(profile)) return 0;
        try
        {
            return Integer.parseInt(raw.substring(0, nl).trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** The enabled mods' directories, one per line, without writing
     *  any file. */
    static String activeList(Context ctx)
    {
        // No list file is written, but listMods may still wrap loose archives and save the order.
        List<String> paths = new ArrayList<>();
        for (Mod m : listMods(ctx))
            if (m.enabled) paths.add(m.dir.getAbsolutePath());
        return String.join("\n", paths);
    }

    static void noteEnabled(Context ctx, Mod mod)
    {
        ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE)
                .edit().putString(PREF_LAST_ENABLED, mod.dir.getName()).apply();
    }

    static String lastEnabled(Context ctx)
    {
        return ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE)
                .getString(PREF_LAST_ENABLED, null);
    }

    /** Disables the mod in the given folder, or every mod when the
     *  folder is null. */
    static void switchOff(Context ctx, String onlyFolder)
    {
        List<Mod> mods = listMods(ctx);
        for (Mod m : mods)
        {
            // A null folder matches every mod.
            if (onlyFolder != null && !m.dir.getName().equals(onlyFolder)) continue;
            m.enabled = false;
        }
        // The whole list is saved, so the order stays the same and only the flags change.
        saveOrder(ctx, mods);
    }

    // ------------------------------------------------------------------
    // mod.ini
    // ------------------------------------------------------------------

    /**
     * Minimal INI reader: ';' starts a comment anywhere, '#' comments
     * out a whole line, values keep everything after the first '=',
     * keys are lower-cased and "\n" in a value becomes a line break.
     */
    static Map<String, String> readModIni(File dir)
    {
        Map<String, String> out = new HashMap<>();
        File f = new File(dir, "mod.ini");
        // A mod.ini over 64 KiB is ignored entirely, so the mod falls back to its folder name and
        // the defaults.
        if (!f.isFile() || f.length() > 64 * 1024) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                // The comment cut happens before the '=' search, so a ';' inside a value ends it:
                // "name = A;B" gives "A".
                int c = line.indexOf(';');
                if (c >= 0) line = line.substring(0, c);
                line = line.trim();
                int eq = line.indexOf('=');
                // eq <= 0 skips lines without '=' and lines starting with it, so "[section]"
                // headers are ignored.
                if (line.startsWith("#") || eq <= 0) continue;
                // A later duplicate key overwrites the earlier one.
                out.put(line.substring(0, eq).trim().toLowerCase(Locale.US),
                        line.substring(eq + 1).trim().replace("\\n", "\n"));
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "could not read " + f, e);
        }
        return out;
    }

    /** Language-appropriate value: key.<lang>, then key.en, then key,
     *  then the fallback. */
    private static String localized(Map<String, String> ini, String key, String lang, String fallback)
    {
        // lang is the bare language code, e.g. "de" looks up "name.de". An empty value counts as
        // missing at every step.
        String v = ini.get(key + "." + lang);
        if (v == null || v.isEmpty()) v = ini.get(key + ".en");
        if (v == null || v.isEmpty()) v = ini.get(key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /** readme_<lang>.txt, then readme_en.txt, then readme.txt;
     *  file names compared case-insensitively. */
    static String readme(File dir, String lang)
    {
        String[] wanted = { "readme_" + lang + ".txt", "readme_en.txt", "readme.txt" };
        File[] files = dir.listFiles(f -> f.isFile());
        if (files == null) return "";
        for (String name : wanted)
            for (File f : files)
                if (f.getName().equalsIgnoreCase(name))
                    return readText(f, 4000);
        return "";
    }

    /** UTF-8 text, read capped; '\r' removed, trimmed. */
    static String readText(File f, int maxChars)
    {
        // The buffer is allocated at full size up front, e.g. 65536 chars for the boot marker.
        char[] buf = new char[maxChars];
        try (Reader r = new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))
        {
            int n = 0, k;
            while (n < buf.length && (k = r.read(buf, n, buf.length - n)) > 0) n += k;
            // Trimming comes after the cap, so the limit counts raw characters including '\r'.
            return new String(buf, 0, n).replace("\r", "").trim();
        }
        catch (IOException e)
        {
            Log.w(TAG, "could not read " + f, e);
            return "";
        }
    }

    private static final String[] PICTURE_NAMES = { "cover", "preview", "logo", "icon" };
    private static final String[] PICTURE_EXTENSIONS = { ".png", ".jpg", ".jpeg", ".webp" };

    /** The mod's picture: mod.ini's image= first (no ".." allowed),
     *  cover/preview/logo/icon on a miss. */
    private static File findPicture(File dir, String field)
    {
        if (field != null && !field.isEmpty() && !field.contains(".."))
        {
            File f = new File(dir, field);
            if (f.isFile()) return f;
        }
        File[] files = dir.listFiles(f -> f.isFile());
        if (files == null) return null;
        // PICTURE_NAMES order decides priority, so a cover beats a preview whatever the listing
        // order. Between extensions of the same name, the file listed first wins.
        for (String base : PICTURE_NAMES)
            for (File f : files)
            {
                String name = f.getName().toLowerCase(Locale.US);
                for (String ext : PICTURE_EXTENSIONS)
                    if (name.equals(base + ext)) return f;
            }
        return null;
    }

    /** The pictures in the mod's screenshots/ folder, sorted by name. */
    static List<File> screenshots(File dir)
    {
        List<File> out = new ArrayList<>();
        File[] files = new File(dir, "screenshots").listFiles(f -> f.isFile());
        if (files != null)
        {
            for (File f : files)
            {
                String name = f.getName().toLowerCase(Locale.US);
                for (String ext : PICTURE_EXTENSIONS)
                    if (name.endsWith(ext)) { out.add(f); break; }
            }
            out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        return out;
    }

    /** The .big archives starting with '!' that lie directly in the
     *  game root, sorted by name. */
    static List<String> legacyArchives(Context ctx)
    {
        List<String> out = new ArrayList<>();
        File root = gameRoot(ctx);
        File[] top = root == null ? null
                : root.listFiles(f -> f.isFile()
                        && f.getName().startsWith("!")
                        && f.getName().toLowerCase(Locale.US).endsWith(".big"));
        if (top != null)
        {
            for (File f : top) out.add(f.getName());
            out.sort((a, b) -> a.compareToIgnoreCase(b));
        }
        return out;
    }

    /** Wraps an archive sitting in the game root into a mod folder of
     *  its own. The leading '!' and the .big extension come off, so
     *  "!!submod1.big" becomes mods/submod1/. */
    static File moveLegacyArchive(Context ctx, String legacy)
    {
        File root = gameRoot(ctx);
        File modsRoot = modsRoot(ctx);
        // Plain file names only, no paths.
        if (root == null || modsRoot == null
                || legacy.contains("/") || legacy.contains("\\"))
            return null;
        File src = new File(root, legacy);
        // The archive must exist before mods/ is created.
        if (!src.isFile() || (!modsRoot.isDirectory() && !modsRoot.mkdirs()))
            return null;
        String name = legacy;
        while (name.startsWith("!")) name = name.substring(1);
        // The extension check ignores case. The archive keeps its original file name inside the
        // new folder.
        if (name.toLowerCase(Locale.US).endsWith(".big"))
            name = name.substring(0, name.length() - 4);
        name = name.trim().isEmpty() ? "mod" : name.trim();
        File dir = new File(modsRoot, name);
        for (int i = 2; dir.exists() && i < 100; i++)
            dir = new File(modsRoot, name + " (" + i + ")");
        if (dir.exists() || !dir.mkdirs()) return null;
        if (!src.renameTo(new File(dir, legacy)))
        {
            // Only the just-created, still empty folder is removed.
            dir.delete();
            return null;
        }
        return dir;
    }

    /**
     * Deletes a mod folder — only ones that really live as direct
     * children of mods/: canonical paths settle symlinks and ".."
     * before the check, and the tree walk never follows links.
     */
    static boolean deleteMod(Context ctx, File dir)
    {
        File root = modsRoot(ctx);
        if (root == null || dir == null) return false;
        try
        {
            File canonRoot = root.getCanonicalFile();
            File parent = dir.getCanonicalFile().getParentFile();
            // Both sides are canonical, so a path reaching mods/ through ".." or a symlinked
            // parent is compared by where it really lives.
            if (parent == null || !parent.equals(canonRoot)) return false;
            // Hidden dot-folders are never deleted here.
            if (dir.getName().startsWith(".")) return false;
            // Checked on the path as given, because the canonical file has already resolved the
            // link.
            if (Files.isSymbolicLink(dir.toPath())) return false;
            File target = dir.getCanonicalFile();
            // The canonical target can still be a plain file, which is not deleted here.
            if (!target.isDirectory()) return false;
            Files.walkFileTree(target.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException
                {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException exc)
                        throws IOException
                {
                    // A directory that could not be listed aborts the walk. The catch below then
                    // returns false, possibly after part of the tree is already gone.
                    if (exc != null) throw exc;
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
            // Success is judged by the folder being gone, not by the walk finishing.
            return !target.exists();
        }
        catch (IOException | SecurityException e)
        {
            Log.w(TAG, "could not delete " + dir, e);
            return false;
        }
    }
}
