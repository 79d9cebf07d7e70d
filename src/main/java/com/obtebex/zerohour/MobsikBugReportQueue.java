package com.obtebex.zerohour;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Bug reports waiting to be sent, one file each in the queue folder. The name holds the due time
 * and the number of failed uploads: "<due>_<failures>_<id>.report".
 */
final class MobsikBugReportQueue {
    /** Each log contributes at most its last 512 KiB. */
    private static final long LOG_LIMIT = 512L * 1024L;
    private static final long RETRY = 60_000L, RETRY_LIMIT = 6L * 60L * 60L * 1000L;
    private final File dir;

    MobsikBugReportQueue(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create report queue");
        this.dir = dir;
    }

    /** Writes the header line and each listed log that exists; false when no log has anything to send. */
    static boolean collect(File report, String header, List<File> logs) throws IOException {
        boolean any = false;
        try (OutputStream output = new FileOutputStream(report)) {
            output.write((header + "\n").getBytes(StandardCharsets.UTF_8));
            for (File log : logs) {
                if (!log.isFile() || log.length() == 0) continue;
                any = true;
                output.write(("\n===== " + log.getName() + " =====\n").getBytes(StandardCharsets.UTF_8));
                try (RandomAccessFile input = new RandomAccessFile(log, "r")) {
                    input.seek(Math.max(0, input.length() - LOG_LIMIT));
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                }
            }
        }
        return any;
    }

    /** Keeps a copy of the report, with the device line first, due at once. */
    void enqueue(File report, String device) throws IOException {
        File temporary = new File(dir, UUID.randomUUID() + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary)) {
            output.write(("Device: " + device + "\n").getBytes(StandardCharsets.UTF_8));
            output.write(Files.readAllBytes(report.toPath()));
        }
        if (!temporary.renameTo(new File(dir, System.currentTimeMillis() + "_0_" + UUID.randomUUID() + ".report")))
            throw new IOException("Cannot queue report");
    }

    /**
     * Sends every report due by now. A report the server answered is removed; one whose upload
     * failed waits longer each time. Returns the last answer: "sent", "unknown_game", "rejected"
     * or "queued".
     */
    String drain(long now, MobsikBugReportTransport transport) throws IOException {
        String status = "";
        for (File item : items()) {
            String[] parts = item.getName().split("_", 3);
            if (Long.parseLong(parts[0]) > now) continue;
            try {
                status = transport.send(Files.readAllBytes(item.toPath()));
                if (!item.delete()) throw new IOException("Cannot remove sent report");
            } catch (IOException e) {
                int failures = Integer.parseInt(parts[1]) + 1;
                long due = now + Math.min(RETRY_LIMIT, RETRY << Math.min(failures - 1, 16));
                if (!item.renameTo(new File(dir, due + "_" + failures + "_" + parts[2])))
                    throw new IOException("Cannot reschedule report");
                status = "queued";
            }
        }
        return status.isEmpty() ? (items().length > 0 ? "queued" : "sent") : status;
    }

    /** The earliest due time, or -1 when nothing waits. */
    long next() {
        long next = -1;
        for (File item : items()) {
            long due = Long.parseLong(item.getName().split("_", 2)[0]);
            if (next < 0 || due < next) next = due;
        }
        return next;
    }

    private File[] items() {
        File[] items = dir.listFiles((parent, name) -> name.matches("\\d+_\\d+_[0-9a-f-]+\\.report"));
        if (items == null) return new File[0];
        Arrays.sort(items);
        return items;
    }
}
