/*
 * Writes a bundled text file into data/<language>/ under the game root. Existing folder and file
 * names are reused regardless of case. The new text goes to a temporary file, which is checked
 * before and after an atomic move, and the static lock keeps two installs from interleaving.
 * Returns true only when the file was actually replaced.
 */
package com.obtebex.zerohour;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** Installs the bundled `generals.str` for a language; an identical existing file is left untouched. */
final class MobsikGameTextFiles {
    /**
     * Only russian and english are accepted, and the content must be between 1,000 bytes and 4
     * MiB.
     */
    static synchronized boolean install(File gameRoot, String language, byte[] content) throws IOException {
        if (!language.equals("russian") && !language.equals("english"))
            throw new IOException("Unsupported text language");
        if (content.length < 1_000 || content.length > 4_194_304)
            throw new IOException("Invalid bundled text size");
        if (!gameRoot.isDirectory()) throw new IOException("Game text root unavailable");

        File data = child(gameRoot.getCanonicalFile(), "data");
        File directory = child(data, language);
        File target = child(directory, "generals.str");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create game text directory");
        if (matches(target, content)) return false;

        // The temporary file is created in the target directory, so the atomic move stays within
        // one filesystem.
        File temporary = File.createTempFile(".zhloader-language-", ".part", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(content);
                output.getFD().sync();
            }
            if (!matches(temporary, content)) throw new IOException("Game text verification failed");
            // ATOMIC_MOVE throws if the filesystem cannot move atomically, leaving the existing
            // target as it was.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            if (!matches(target, content)) throw new IOException("Installed game text verification failed");
            return true;
        } finally {
            // After a successful move the temporary file no longer exists, so it is deleted here
            // only when a step failed.
            if (temporary.exists() && !temporary.delete())
                throw new IOException("Cannot remove game text temporary file");
        }
    }

    private static boolean matches(File file, byte[] content) throws IOException {
        // Length is compared first, so a size mismatch avoids reading the file.
        if (!file.isFile() || file.length() != content.length) return false;
        return Arrays.equals(content, Files.readAllBytes(file.toPath()));
    }

    // Finds an existing entry case-insensitively, refusing ambiguous or linked paths.
    private static File child(File parent, String name) throws IOException {
        File match = null;
        if (parent.exists()) {
            File[] children = parent.listFiles();
            if (children == null) throw new IOException("Cannot read game text directory");
            for (File candidate : children) {
                if (candidate.getName().equalsIgnoreCase(name)) {
                    if (match != null) throw new IOException("Ambiguous game text path: " + name);
                    match = candidate;
                }
            }
        }
        // With no match, including when the parent does not exist yet, the name is used exactly as
        // given.
        if (match == null) match = new File(parent, name);
        if (Files.isSymbolicLink(match.toPath())) throw new IOException("Linked game text path: " + name);
        return match;
    }
}
