/*
 * Carries length-prefixed frames over one socket: a 4-byte big-endian length covering a 1-byte
 * marker (0 text, 1 binary) plus the payload. A reader thread hands frames to the Listener, while
 * a writer thread drains a bounded queue and sends a "{}" keep-alive after 2 idle seconds, which
 * stays under the 10-second read timeout. start() must be called after construction. Reader
 * failure, writer failure and send overflow all go through close(), which tells the listener
 * exactly once.
 */
package com.obtebex.zerohour;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class MobsikLanWire implements AutoCloseable {
    interface Listener {
        void frame(byte[] value, boolean binary) throws Exception;

        void closed();
    }

    private final Socket socket;
    private final Listener listener;
    /**
     * At most 512 frames wait; queued counts their bytes against a 1 MiB budget.
     */
    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(512);
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicBoolean closed = new AtomicBoolean();

    MobsikLanWire(Socket connection, Listener sink) throws IOException {
        socket = connection;
        listener = sink;
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(10000);
    }

    void start() {
        Thread reader = new Thread(() -> {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (!closed.get()) {
                    // The length includes the marker byte, so it ranges from 2 to 65537, and a
                    // binary payload is at most 16400 bytes, matching the limits in send().
                    int length = input.readInt();
                    if (length < 2 || length > 65536 + 1)
                        throw new IOException("Invalid local frame size");
                    int marker = input.readUnsignedByte();
                    if (marker > 1 || (marker == 1 && length > 16400 + 1))
                        throw new IOException("Invalid local frame type");
                    byte[] payload = new byte[length - 1];
                    input.readFully(payload);
                    // A text "{}" frame is a keep-alive and is not delivered.
                    if (marker != 0 || payload.length != 2 || payload[0] != '{' || payload[1] != '}')
                        listener.frame(payload, marker == 1);
                }
            } catch (Exception e) {
                if (!closed.get()) Log.i("MobsikLAN", "Local stream ended: " + e.getClass().getSimpleName());
            } finally {
                close();
            }
        }, "Generals-LAN-read");
        Thread writer = new Thread(() -> {
            try {
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                while (!closed.get()) {
                    // After 2 idle seconds a 3-byte keep-alive frame is written, so a silent peer
                    // never hits the other side's timeout.
                    byte[] frame = queue.poll(2, TimeUnit.SECONDS);
                    if (frame == null) frame = new byte[]{0, '{', '}'};
                    else queued.addAndGet(-frame.length);
                    output.writeInt(frame.length);
                    output.write(frame);
                    output.flush();
                }
            } catch (Exception e) {
                if (!closed.get()) Log.i("MobsikLAN", "Local writer ended: " + e.getClass().getSimpleName());
            } finally {
                close();
            }
        }, "Generals-LAN-write");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    boolean send(String value) {
        return send(value.getBytes(StandardCharsets.UTF_8), false);
    }

    boolean send(byte[] value, boolean binary) {
        // Empty or oversized values are refused without closing the connection.
        if (closed.get() || value.length == 0
                || value.length > (binary ? 16400 : 65536))
            return false;
        byte[] frame = new byte[value.length + 1];
        frame[0] = (byte) (binary ? 1 : 0);
        System.arraycopy(value, 0, frame, 1, value.length);
        // Passing the 1 MiB budget or a full queue closes the connection, and the byte count is
        // rolled back first.
        if (queued.addAndGet(frame.length) > 1_048_576 || !queue.offer(frame)) {
            queued.addAndGet(-frame.length);
            close();
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        // Only the first caller proceeds; closing the socket unblocks the other thread's read or
        // write.
        if (!closed.compareAndSet(false, true)) return;
        try {
            socket.close();
        } catch (IOException e) {
            Log.w("MobsikLAN", "Socket close failed", e);
        }
        queue.clear();
        // Runs on whichever thread closed the wire, possibly one that already holds the server's
        // lock.
        listener.closed();
    }
}
