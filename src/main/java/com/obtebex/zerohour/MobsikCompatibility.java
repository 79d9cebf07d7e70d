/*
 * Builds a JSON fingerprint of the installed game: the engine library hash, a hash of the
 * delivered data, a digest of extra simulation files matched against bundled assets, a maps
 * digest, and fixed schema, tick rate and version values. verify refuses while an install is
 * running and uses confirmPaths and marker to check that saved path settings point at the
 * delivery's game root. It then hashes each source in a fixed order. Any path mismatch, unknown
 * extra file or altered file ends the check with an IOException carrying a user-facing message.
 */
package com.obtebex.zerohour;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

final class MobsikCompatibility {
    /**
     * progress receives each file name before it is hashed, and cancellation is checked through
     * GameDelivery while assets are read.
     */
    static JSONObject verify(Context context, MobsikFileCheck.Progress progress) throws Exception {
        if (GameDeliveryService.busy())
            throw new IOException(MobsikText.t("Дождитесь окончания установки игры."));
        File root = GameDeliveryService.gameRoot(context);
        // Path settings are checked before the root is required to exist, so a wrong saved folder
        // is reported first.
        confirmPaths(context);
        GameDelivery manifest = GameDeliveryService.delivery(GameDeliveryService.config(context));
        if (!root.isDirectory())
            throw new IOException(MobsikText.t("Сначала скачайте файлы игры в загрузчике MOBSIK."));
        GameDeliveryService.ensureRuntime(context, root);
        // data covers only the files listed in the delivery manifest; the loop below checks what
        // else sits in the game folder.
        String data = MobsikFileCheck.required(root, manifest.files, progress);
        Set<String> delivered = new HashSet<>();
        for (GameDelivery.Item item : manifest.files) delivered.add(item.path);
        Set<String> bundled = new HashSet<>();
        assets(context, "gamedata", "", bundled);
        // Bundled asset paths are looked up by the lower-cased inventory path, so a folder file
        // that differs from its asset only by case still finds it.
        Map<String, String> bundledPaths = MobsikFileCheck.bundledPaths(bundled);
        SortedMap<String, String> runtime = new TreeMap<>();
        StringBuilder manifestText = new StringBuilder();
        for (Map.Entry<String, File> entry : MobsikFileCheck.inventory(root).entrySet()) {
            String path = entry.getKey();
            // Only extra simulation files outside the delivery and maps must match bundled assets
            if (delivered.contains(path) || path.startsWith("Maps/")
                    || !MobsikFileCheck.simulationFile(path)) continue;
            String assetPath = bundledPaths.get(path.toLowerCase(Locale.ROOT));
            if (assetPath == null)
                throw new IOException(MobsikText.t("Найден дополнительный файл ") + path
                    + MobsikText.t(". Для комнаты уберите модификацию из папки игры."));
            progress.file(path);
            String actual = GameDelivery.hash(entry.getValue());
            try (InputStream input = context.getAssets().open("gamedata/" + assetPath)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                // The asset is hashed in 64 KiB chunks with a cancellation check per chunk, so a
                // long check can be stopped midway.
                for (int read; (read = input.read(buffer)) != -1;) {
                    GameDelivery.checkCancelled();
                    digest.update(buffer, 0, read);
                }
                // The installed file's hash and the asset digest are compared as strings, so
                // GameDelivery.hash and GameDelivery.hex must produce the same text form.
                if (!actual.equals(GameDelivery.hex(digest.digest())))
                    throw new IOException(MobsikText.t("Изменён файл ") + path
                        + MobsikText.t(". Восстановите файлы игры."));
            }
            // Entries are keyed by asset path, so two folder files that differ only by case
            // resolve to one asset and fail here instead of being counted twice.
            if (runtime.put(assetPath, actual) != null)
                throw new IOException("Duplicate runtime path: " + path);
        }
        // TreeMap iteration sorts lines by asset path, which makes the digest independent of
        // directory listing order; each line is path, NUL, hash, newline.
        for (Map.Entry<String, String> item : runtime.entrySet())
            manifestText.append(item.getKey()).append('\0').append(item.getValue()).append('\n');
        File userData = DataPackInstaller.userDataDir(context);
        // The datapack map listing joins the runtime text only when the datapack is enabled, so
        // enabling it changes the runtime digest.
        if (DataPackInstaller.isEnabled(context))
            manifestText.append("datapack:").append(MobsikFileCheck.maps(
                new File(userData, "GeneralsOnlineGameData"), progress));
        // Game and user map listings are joined with a colon before a single digest, which keeps
        // the two sources apart.
        String maps = MobsikFileCheck.digest(MobsikFileCheck.maps(new File(root, "Maps"), progress)
            + ":" + MobsikFileCheck.maps(new File(userData, "Maps"), progress));
        progress.file(MobsikText.t("Движок игры"));
        // The engine hash is taken from the native library shipped in this app's native library
        // directory.
        String engine = GameDelivery.hash(new File(context.getApplicationInfo().nativeLibraryDir, "libmain.so"));
        return new JSONObject()
            .put("schema", 1)
            .put("engine", engine)
            .put("data", data)
            .put("runtime", MobsikFileCheck.digest(manifestText.toString()))
            .put("maps", maps)
            .put("simHz", 30)
            .put("version", "1.4.0-mobsik.36-match-survival");
    }

    /**
     * A saved game path is rejected only when it is an existing directory whose canonical form
     * differs from the root; a missing or non-directory saved path passes.
     */
    static void confirmPaths(Context context) throws IOException {
        File root = GameDeliveryService.gameRoot(context);
        String saved = SetupActivity.getSavedGamePath(context);
        if (saved != null && new File(saved).isDirectory()
                && !new File(saved).getCanonicalFile().equals(root.getCanonicalFile()))
            throw new IOException(MobsikText.t(
                "Для комнаты выберите папку GameData из загрузчика MOBSIK в настройках игры."));
        marker(context, "gamedata_path.txt", root);
        marker(context, "generals_base_path.txt", new File(root, "ZH_Generals"));
    }

    /**
     * A missing marker or an empty first line passes, and a file over 4096 bytes fails without
     * being read. Only the first line is compared, after both paths are canonicalized.
     */
    private static void marker(Context context, String name, File expected) throws IOException {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) return;
        if (file.length() > 4096)
            throw new IOException(MobsikText.t("Проверьте путь к файлам игры в настройках."));
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String saved = reader.readLine();
            if (saved == null || saved.isEmpty()) return;
            if (!new File(saved).getCanonicalFile().equals(expected.getCanonicalFile()))
                throw new IOException(MobsikText.t("В настройках выбрана другая папка игры. Выберите ")
                    + expected.getName() + MobsikText.t(" из загрузчика MOBSIK."));
        }
    }

    /**
     * Walks the asset tree depth-first and adds paths relative to the start folder. An entry
     * counts as a directory only when list returns children, so an empty asset directory is
     * recorded like a file.
     */
    private static void assets(Context context, String path, String prefix, Set<String> files)
            throws IOException {
        for (String name : context.getAssets().list(path)) {
            String child = path + "/" + name;
            String relative = prefix + name;
            if (context.getAssets().list(child).length > 0) assets(context, child, relative + "/", files);
            else files.add(relative);
        }
    }
}
