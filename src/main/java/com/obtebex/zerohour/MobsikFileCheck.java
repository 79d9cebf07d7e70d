/*
 * Verifies game files against an expected list and fingerprints the game folder. required checks
 * each listed file's size and SHA-256 and folds the path and hash pairs into one SHA-256 digest.
 * inventory walks the folder and rejects links, escaping paths and oversized trees, and maps
 * hashes the simulation-relevant files from that inventory in the same format. The checks poll
 * GameDelivery.checkCancelled, so a cancel interrupts long scans.
 */
package com.obtebex.zerohour;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

final class MobsikFileCheck {
    interface Progress { void file(String label); }

    /**
     * Sorting by path makes the digest independent of input order. The first missing or mismatched
     * file stops the check with an IOException that names it.
     */
    static String required(File directory, List<GameDelivery.Item> files, Progress progress) throws Exception {
        StringBuilder builder = new StringBuilder(); List<GameDelivery.Item> sorted = new ArrayList<>(files);
        sorted.sort(Comparator.comparing(item -> item.path));
        for (GameDelivery.Item required : sorted) {
            GameDelivery.checkCancelled();
            progress.file(required.path);
            File file = inside(directory, required.path);
            if (!file.isFile()) throw new IOException(MobsikText.t("Не найден файл ") + required.path
                    + MobsikText.t(". Восстановите файлы игры."));
            String sha256 = GameDelivery.hash(file);
            if (file.length() != required.size || !sha256.equals(required.sha)) {
                throw new IOException(MobsikText.t("Отличается файл ") + required.path
                        + MobsikText.t(". Восстановите файлы из загрузчика ZHLOADER."));
            }
            // Each line holds the path, a NUL separator, the hex hash and a newline, and the
            // digest covers all lines in sorted order.
            builder.append(required.path).append('\0').append(sha256).append('\n');
        }
        return digest(builder.toString());
    }

    /**
     * The canonical path must lie strictly under the directory, so entries like "../x" or links
     * leading outside are refused, as is a path that resolves to the directory itself.
     */
    static File inside(File directory, String path) throws IOException {
        File file = new File(directory, path);
        if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
            throw new IOException(MobsikText.t("Недопустимый путь игрового файла."));
        }
        return file;
    }

    static String digest(String text) throws Exception {
        return GameDelivery.hex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Keys are paths relative to the folder with '/' separators, kept in TreeMap order. A missing
     * folder gives an empty map, and a folder that is itself a link is refused.
     */
    static SortedMap<String, File> inventory(File directory) throws IOException {
        TreeMap<String, File> files = new TreeMap<>();
        File root = directory.toPath().toAbsolutePath().normalize().toFile();
        if (Files.isSymbolicLink(root.toPath()))
            throw new IOException(MobsikText.t("В папке игры найдена ссылка. Используйте обычные файлы.") + " [" + root.getName() + "]");
        if (!root.exists()) return files;
        root = root.getCanonicalFile();
        walk(root, root, files, 0);
        return files;
    }

    private static void walk(File root, File directory, SortedMap<String, File> files, int depth) throws IOException {
        GameDelivery.checkCancelled();
        // Stops past 32 nested levels or once 20,000 files are collected, so very deep or very
        // large trees fail instead of being scanned.
        if (depth > 32 || files.size() > 20_000) throw new IOException(MobsikText.t("Слишком много дополнительных файлов. Проверьте папку игры."));
        File[] children = directory.listFiles();
        if (children == null) throw new IOException(MobsikText.t("Не удалось прочитать папку игры."));
        for (File child : children) {
            GameDelivery.checkCancelled();
            if (files.size() >= 20_000) throw new IOException(MobsikText.t("Слишком много дополнительных файлов. Проверьте папку игры."));
            String relative = root.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
            if (Files.isSymbolicLink(child.toPath()))
                throw new IOException(MobsikText.t("В папке игры найдена ссылка. Используйте обычные файлы.") + " [" + relative + "]");
            // root is already canonical, so its plain path can be compared with the child's
            // canonical path.
            if (!child.getCanonicalPath().startsWith(root.getPath() + File.separator))
                throw new IOException(MobsikText.t("Недопустимый путь игрового файла.") + " [" + relative + "]");
            // Entries that are neither directories nor regular files are left out.
            if (child.isDirectory()) walk(root, child, files, depth + 1);
            else if (child.isFile()) files.put(root.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/'), child);
        }
    }

    /**
     * Maps each path's lower-case form to the path itself. Two paths that differ only in case,
     * e.g. Data/A.ini and data/a.ini, throw because a lower-case lookup could not tell them apart.
     */
    static Map<String, String> bundledPaths(Set<String> relativePaths) throws IOException {
        Map<String, String> paths = new HashMap<>();
        for (String path : relativePaths)
            if (paths.put(path.toLowerCase(Locale.ROOT), path) != null)
                throw new IOException("Ambiguous bundled path: " + path);
        return paths;
    }

    static boolean simulationFile(String path) {
        String value = path.toLowerCase(Locale.ROOT);
        // The match ignores case, e.g. MAP.BIG qualifies.
        return value.endsWith(".big") || value.endsWith(".ini") || value.endsWith(".map")
                || value.endsWith(".scb") || value.endsWith(".str") || value.endsWith(".w3d");
    }

    /**
     * Uses the same line format and digest as required, over the inventory's sorted keys. Progress
     * labels get a Maps/ prefix.
     */
    static String maps(File directory, Progress progress) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, File> entry : inventory(directory).entrySet()) {
            if (!simulationFile(entry.getKey())) continue;
            progress.file("Maps/" + entry.getKey());
            builder.append(entry.getKey()).append('\0').append(GameDelivery.hash(entry.getValue())).append('\n');
        }
        return digest(builder.toString());
    }
}
