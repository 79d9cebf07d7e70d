/*
 * Computes a file's SHA-256 as hex on a daemon reader thread while the calling thread polls about
 * every 400 ms to report progress, check cancellation and watch for file changes or stalls. The
 * two threads share four atomics: bytes read, the time of the last read, the opened stream and a
 * cancel flag. Whatever way the poll loop exits, the finally block sets the flag, cancels the task
 * and closes the stream on its own thread, so a read that is stuck does not hold the caller.
 */
package com.obtebex.zerohour;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class MobsikSha256 {
    interface Source { InputStream open(File file) throws IOException; }
    static String hash(File file,GameDelivery.Progress progress)throws Exception{
        // Uses a plain FileInputStream and a 30000 ms idle limit.
        return hash(file,progress,f->new FileInputStream(f),30000L);
    }
    static String hash(File file,GameDelivery.Progress p,Source source,long idle)throws Exception{
        // The size is sampled once, and every later check compares against it, so a file that
        // grows or shrinks while it is hashed fails.
        long size=file.length();
        AtomicLong done=new AtomicLong();
        // The idle clock starts now, so a slow open also counts toward the timeout.
        AtomicLong activity=new AtomicLong(System.nanoTime());
        AtomicReference<InputStream> stream=new AtomicReference<>();
        AtomicBoolean cancelled=new AtomicBoolean();
        FutureTask<String> task=new FutureTask<>(()->readAndHash(source,file,stream,cancelled,done,activity,size));
        Thread thread=new Thread(task,"Generals-hash-read");
        thread.setDaemon(true);
        thread.start();
        try {
            while(true) {
                GameDelivery.checkCancelled();
                // Bytes read above the sampled size mean the file grew, even if its length has
                // since changed back.
                if(!file.canRead()||file.length()!=size||done.get()>size)throw new IOException("hash_file_unavailable");
                try {
                    // The bounded wait lets the loop recheck cancellation, file state and idleness
                    // between waits.
                    String result=task.get(400,java.util.concurrent.TimeUnit.MILLISECONDS);
                    p.update("verify",size,size,0);
                    return result;
                } catch(TimeoutException ignored) {
                    // Idle time runs from the last read that returned data. With idle 30000 and
                    // the last read 31 s ago, this throws hash_read_timeout.
                    long idleMillis=(System.nanoTime()-activity.get())/1_000_000L;
                    if(idleMillis>=idle)throw new IOException("hash_read_timeout");
                    // Progress stops at 99% until the result arrives: for size 1000 at most 990 is
                    // shown.
                    p.update("verify",Math.min(done.get(),size*99L/100),size,0);
                } catch(java.util.concurrent.ExecutionException e) {
                    Throwable cause=e.getCause();
                    // Worker exceptions such as hash_size_changed reach the caller unwrapped, and
                    // other throwables are wrapped in hash_failed.
                    if(cause instanceof Exception)throw (Exception)cause;
                    throw new IOException("hash_failed",cause);
                }
            }
        } finally {
            cancelled.set(true);
            // The flag is set before the cancel so the worker's checks stop it at its next read.
            task.cancel(true);
            InputStream opened=stream.get();
            if(opened!=null){
                // Closing runs on a separate daemon thread because close can itself block on a
                // stalled stream.
                Thread closer=new Thread(()->{try{opened.close();}catch(IOException ignored){}},"Generals-hash-close");
                closer.setDaemon(true);
                closer.start();
            }
        }
    }
    private static String readAndHash(Source source,File file,AtomicReference<InputStream> stream,
                                      AtomicBoolean cancelled,AtomicLong done,AtomicLong activity,
                                      long size)throws Exception {
        try(InputStream in=source.open(file)){
            // The stream is published first so the caller's finally can close it even while a read
            // is blocked.
            stream.set(in);
            // This catches a cancel that came while the open was still in progress.
            if(cancelled.get())throw new InterruptedIOException("hash_cancelled");
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            byte[] buffer=new byte[1<<20];
            int n;
            while((n=in.read(buffer))!=-1){
                if(cancelled.get())throw new InterruptedIOException("hash_cancelled");
                // Zero-byte reads leave the activity time unchanged, so they do not reset the idle
                // clock.
                if(n==0)continue;
                digest.update(buffer,0,n);
                done.addAndGet(n);
                activity.set(System.nanoTime());
            }
            // A short or long total against the sampled size fails, even when the stream ended
            // cleanly.
            if(done.get()!=size)throw new IOException("hash_size_changed");
            return GameDelivery.hex(digest.digest());
        }
    }
}
