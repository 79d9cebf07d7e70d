/*
 * Fetches one game archive, checks its length and SHA-256 against expected values, and unpacks it
 * into a staging directory that is then swapped in as the game directory. download runs up to
 * three checks: it fetches through MobsikDownload only while the file length is wrong, then
 * hashes, and on a mismatch asks DownloadEvents.integrity whether to stop, retry or switch source.
 * install streams each zip entry, insists it is listed in files exactly once with matching size
 * and hash, then moves the old directory aside as GameData.previous so it can be restored if the
 * final rename fails. Long loops call checkCancelled, so a thread interrupt surfaces as
 * InterruptedIOException.
 */
package com.obtebex.zerohour;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/// Downloads, verifies and installs the packed game data archive.
final class GameDelivery {
  /**
   * One expected archive member: path is the zip entry name relative to the game directory, and
   * sha is lowercase hex compared with equals in install, so case matters.
   */
  static final class Item {
    final String path;
    final long size;
    final String sha;
    Item(String path, long size, String sha) {
      this.path = path; this.size = size; this.sha = sha;
    }
  }

  interface Progress {
    void update(String phase, long done, long total, long rate);
  }

  interface Resolver {
    String parse(String url) throws IOException;
  }

  interface DownloadEvents extends MobsikDownload.Listener {
    /// Reports a checksum mismatch. "stop" aborts, an https URL becomes the
    /// next download source, anything else retries the current one.
    default String integrity(String finalHost, String expectedSha, String actualSha,
                             long bytes, int checks, int resumes) throws Exception {
      // With this default a mismatch truncates the file and refetches from the same source until
      // the third check throws.
      return "retry";
    }
  }

  final long archiveSize;
  final String archiveSha;
  final long unpackedSize;
  final List<Item> files;
  /**
   * Passed on to MobsikDownload, and also lets a loopback http repair URL become the download
   * source.
   */
  final boolean localTest;

  GameDelivery(long archiveSize, String archiveSha, long unpackedSize,
               List<Item> files) {
    this(archiveSize, archiveSha, unpackedSize, files, false);
  }

  GameDelivery(long archiveSize, String archiveSha, long unpackedSize,
               List<Item> files, boolean localTest) {
    this.archiveSize = archiveSize;
    this.archiveSha = archiveSha;
    this.unpackedSize = unpackedSize;
    this.files = files;
    this.localTest = localTest;
  }

  /**
   * Checks only the size of .big files, never their hashes; INIZH.big must exist even when files
   * lists no .big entries.
   */
  boolean ready(File dir) {
    if (!dir.isDirectory()) return false;
    for (Item item : files) {
      if (!item.path.toLowerCase(Locale.ROOT).endsWith(".big")) continue;
      File file = new File(dir, item.path);
      if (!file.isFile() || file.length() != item.size) return false;
    }
    return new File(dir, "INIZH.big").isFile();
  }

  void download(String url, File target, Progress progress, Resolver resolver) throws Exception {
    download(url, target, progress, resolver, new DownloadEvents() {
      @Override
      public void progress(String phase, long done, long total, long rate) {
        progress.update(phase, done, total, rate);
      }
    });
  }

  void download(String url, File target, Progress progress, Resolver resolver,
                DownloadEvents events) throws Exception {
    if (!target.getParentFile().isDirectory()
        && !target.getParentFile().mkdirs())
      throw new IOException("storage_unavailable");
    String source = url;
    // Example: check 1 mismatches and integrity returns an https mirror URL, so check 2 downloads
    // from the mirror; if check 3 still mismatches, file_corrupt_server is thrown whatever
    // integrity returns, unless it said stop.
    for (int check = 1; check <= 3; check++) {
      MobsikDownload download = new MobsikDownload(localTest);
      MobsikDownload.Listener listener = new MobsikDownload.Listener() {
        @Override
        public void progress(String phase, long done, long total, long rate) {
          progress.update(phase, done, total, rate);
        }

        @Override
        public boolean online() {
          return events.online();
        }

        @Override
        public void event(String event, String detail) {
          events.event(event, detail);
        }

        @Override
        public void checksum(String value) {
          events.checksum(value);
          // A differing header checksum is only logged; the pass or fail decision uses the hash
          // computed below.
          if (!archiveSha.equalsIgnoreCase(value))
            events.event("checksum_header_diff",
                         "expected=" + archiveSha + " header=" + value);
        }
      };
      // A file that already has the full length is hashed without any download; any other length
      // goes to MobsikDownload together with the existing file.
      if (target.length() != archiveSize)
        download.download(source, target, archiveSize, resolver, listener);
      String actual = MobsikSha256.hash(target, progress);
      if (target.length() == archiveSize && actual.equalsIgnoreCase(archiveSha)) {
        events.event("checksum_ok", "bytes=" + target.length());
        return;
      }
      String repair;
      try {
        // resumes and check go to the callback so it can judge whether to switch sources.
        repair = events.integrity(download.finalHost, archiveSha, actual,
                                  target.length(), check, download.resumes);
      } catch (Exception e) {
        events.event("integrity_queued", e.getClass().getSimpleName());
        // A failing callback counts as retry, so a reporting error never aborts the download by
        // itself.
        repair = "retry";
      }
      // Logged before the stop check, so a stopped attempt is still recorded.
      events.event("checksum_mismatch",
                   "expected=" + archiveSha + " actual=" + actual
                   + " bytes=" + target.length() + " attempt=" + check);
      if ("stop".equals(repair)) throw new IOException("integrity_stop");
      if (check == 3) {
        events.event("file_corrupt_server", "checks=3");
        throw new IOException("file_corrupt_server");
      }
      // Truncating makes the length differ from archiveSize, so the next pass downloads again
      // instead of rehashing the same corrupt bytes.
      MobsikDownload.truncate(target);
      MobsikDownload.forget(new File(target + ".url"));
      // Any other answer keeps the current source.
      if (repair.startsWith("https://")
          || (localTest && repair.startsWith("http://127.0.0.1:")))
        source = repair;
    }
  }

  void verifyArchive(File target) throws Exception {
    // Uses exact equals, unlike download, so archiveSha has to be lowercase hex to pass here.
    if (target.length() == archiveSize
        && hash(target).equals(archiveSha)) return;
    // The bad archive is deleted before throwing, so a retry has to fetch it again.
    if (!target.delete()) throw new IOException(
        MobsikText.t("Повреждённый архив не удалось удалить"));
    throw new IOException(MobsikText.t("Архив не прошёл проверку. Нажмите «Повторить» для новой загрузки."));
  }

  void install(File archive, File finalDir, Progress progress) throws Exception {
    // Both work directories sit beside finalDir, so every rename below stays in one parent
    // directory.
    File staging = new File(finalDir.getParentFile(), "GameData.installing");
    File previous = new File(finalDir.getParentFile(), "GameData.previous");
    // Restores a backup left behind when an earlier install stopped between its two renames,
    // before staging is cleared.
    if (!finalDir.exists() && previous.exists() && !previous.renameTo(finalDir))
      throw new IOException(MobsikText.t("Не удалось восстановить игровые файлы"));
    erase(staging);
    if (!staging.mkdirs()) throw new IOException(MobsikText.t("Не удалось создать папку игры"));
    Map<String, Item> expected = new HashMap<>();
    for (Item item : files) expected.put(item.path, item);
    Set<String> installed = new HashSet<>();
    long done = 0;
    long lastUi = 0;
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(
        new FileInputStream(archive)))) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        checkCancelled();
        Item item = expected.get(entry.getName());
        // Rejects unknown names, directory entries and repeated names; getSize is -1 when the
        // header gives no size, so that check is skipped and the size is enforced while streaming.
        if (item == null || entry.isDirectory() || !installed.add(entry.getName())
            || (entry.getSize() >= 0 && entry.getSize() != item.size))
          throw new IOException(MobsikText.t("Состав архива не соответствует игре"));
        File output = new File(staging, entry.getName());
        // The separator is appended so a sibling such as GameData.installingX cannot pass the
        // prefix test, and names like ../x cannot escape staging.
        if (!output.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator))
          throw new IOException(MobsikText.t("Недопустимый путь в архиве"));
        output.getParentFile().mkdirs();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long written = 0;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
          byte[] buffer = new byte[256 * 1024];
          int read;
          while ((read = in.read(buffer)) != -1) {
            checkCancelled();
            written += read;
            // Stops as soon as an entry grows past its expected size instead of writing the whole
            // oversized file.
            if (written > item.size) throw new IOException(MobsikText.t("Повреждённый файл игры"));
            out.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            long now = System.nanoTime();
            // Reports progress at most every 0.25 s across all entries; done + written counts
            // unpacked bytes so far.
            if (now - lastUi > 250_000_000L) {
              progress.update("extract", done + written, unpackedSize, 0);
              lastUi = now;
            }
          }
        }
        if (written != item.size || !hex(digest.digest()).equals(item.sha))
          throw new IOException(MobsikText.t("Не прошёл проверку файл ") + item.path);
        in.closeEntry();
        done += written;
      }
    }
    // Each installed name is unique and listed, so an equal count means no listed file was
    // missing.
    if (installed.size() != files.size())
      throw new IOException(MobsikText.t("В архиве не хватает игровых файлов"));
    // Order matters: clear the old backup, move the current game aside, then move staging in; if
    // that last rename fails, the backup is moved back.
    erase(previous);
    if (finalDir.exists() && !finalDir.renameTo(previous))
      throw new IOException(MobsikText.t("Не удалось сохранить предыдущие файлы"));
    if (!staging.renameTo(finalDir)) {
      if (previous.exists() && !previous.renameTo(finalDir))
        throw new IOException(MobsikText.t("Не удалось завершить установку; предыдущие файлы сохранены в GameData.previous"));
      throw new IOException(MobsikText.t("Не удалось завершить установку"));
    }
    erase(previous);
    // Removed only after a successful swap; if deletion fails now, the archive is deleted when the
    // JVM exits.
    if (!archive.delete()) archive.deleteOnExit();
    MobsikDownload.forget(new File(archive + ".url"));
  }

  /**
   * Deletes depth first, so each directory is empty before its own delete; an unreadable listing
   * throws instead of leaving files behind unnoticed.
   */
  static void erase(File root) throws IOException {
    if (!root.exists()) return;
    if (root.isDirectory()) {
      File[] children = root.listFiles();
      if (children == null) throw new IOException(
          MobsikText.t("Не удалось прочитать временные файлы"));
      for (File child : children) erase(child);
    }
    if (!root.delete()) throw new IOException(
        MobsikText.t("Не удалось очистить временные файлы"));
  }

  /**
   * Interruption is only polled, so cancellation takes effect at the next chunk or entry.
   */
  static void checkCancelled() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(
        MobsikText.t("Загрузка приостановлена. Нажмите «Продолжить»."));
  }

  static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[1024 * 1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        checkCancelled();
        digest.update(buffer, 0, read);
      }
    }
    return hex(digest.digest());
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // Two lowercase digits per byte; byte -1 masks to 255 and becomes "ff", so a SHA-256 digest
    // gives 64 characters.
    for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }
}
