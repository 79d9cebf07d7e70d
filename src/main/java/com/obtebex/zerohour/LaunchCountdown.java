/*
 * Tracks a pausable launch countdown of at most 7000 ms from clock readings the caller supplies;
 * time passes only between resume and pause, restore clamps a saved value into range, and consume
 * reports expiry only once.
 */
package com.obtebex.zerohour;

final class LaunchCountdown {
    private boolean running;
    private boolean consumed;
    private long resumedAt;
    private long remaining = 7000;
    void resume(long now) { if (!running && !consumed) { resumedAt = now; running = true; } }
    long remaining(long now) { return Math.max(0, remaining - (running ? Math.max(0, now - resumedAt) : 0)); }
    void pause(long now) { remaining = remaining(now); running = false; }
    int seconds(long now) { return (int) ((remaining(now) + 999) / 1000); }
    boolean consume(long now) {
        if (!running || consumed || remaining(now) > 0) return false;
        consumed = true;
        running = false;
        return true;
    }
    void restore(long milliseconds) { remaining = Math.max(0, Math.min(7000, milliseconds)); }
}
