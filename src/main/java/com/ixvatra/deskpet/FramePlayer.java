/*
 * Plays one clip at a time by decoding frames on a single background thread and posting each
 * bitmap to the Callback on the main thread. play, stop and release only set shared volatile
 * fields and bump generation under the object's lock. The worker captures generation and clip when
 * a clip starts and leaves the clip as soon as either changes. Posted frames check generation
 * again, so frames from a replaced clip never reach the callback. release ends the worker, and a
 * later play starts a new one.
 */
package com.ixvatra.deskpet;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * 动作播放器：独立解码线程逐帧送到 UI。
 */
public final class FramePlayer {

    public interface Callback {
        /** 每播放一帧回调一次（在 UI 线程）。 */
        void onFrame(Bitmap frame, int index);
        /** 最后一帧播完（非循环）回调。 */
        void onFinished();
    }

    private final ClipLibrary lib;
    private final Callback cb;
    /**
     * Bound to the main looper, so callbacks always run on the UI thread, whichever thread calls
     * play.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Thread worker;
    private volatile boolean running;
    private volatile boolean released;
    private volatile ClipLibrary.Clip clip;
    private volatile boolean loop;
    private volatile int startAt;      // 从第几帧开始
    private volatile int generation;   // 换片代号，解码线程用它判断是否要切片

    public FramePlayer(ClipLibrary lib, Callback cb) {
        this.lib = lib; this.cb = cb;
    }

    public ClipLibrary.Clip current() { return clip; }

    public void play(ClipLibrary.Clip c) { play(c, true, 0); }
    public void play(ClipLibrary.Clip c, boolean loop) { play(c, loop, 0); }

    /**
     * A negative startFrame becomes 0. If a worker is still alive, it is reused and picks up the
     * new clip on its next check.
     */
    public synchronized void play(ClipLibrary.Clip c, boolean loop, int startFrame) {
        this.clip = c;
        this.loop = loop;
        this.startAt = Math.max(0, startFrame);
        generation++;
        running = true;
        released = false;
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::loopBody, "pet-frames");
            worker.setPriority(Thread.NORM_PRIORITY + 1);
            worker.start();
        }
    }

    /**
     * stop leaves the worker alive, polling idle; release also sets released, which makes the
     * worker exit.
     */
    public synchronized void stop() {
        running = false;
        generation++;
        clip = null;
    }

    public synchronized void release() {
        running = false;
        released = true;
        generation++;
        clip = null;
    }

    private void loopBody() {
        while (!released) {
            ClipLibrary.Clip c = clip;
            // With nothing to play, the worker polls every 50 ms instead of waiting on a signal,
            // so a new play can take up to about 50 ms to start.
            if (!running || c == null) {
                sleepQuiet(50);
                continue;
            }
            final int myGen = generation;
            // A start beyond the end is clamped: with 10 frames and startAt 25, playback begins at
            // index 9.
            int fi = Math.min(startAt, c.frames - 1);
            // Frame period in ns, with fps floored at 6. At 24 fps this is about 41,666,666 ns.
            long frameNs = (long)(1000_000_000f / Math.max(6f, c.fps));
            while (running && generation == myGen && clip == c) {
                long t0 = System.nanoTime();
                final Bitmap b = lib.frame(c, fi);
                // A failed decode retries the same frame every 40 ms. The loop condition still
                // runs, so stop or play can end the retries.
                if (b == null) {
                    sleepQuiet(40);
                    continue;
                }
                final int frameIdx = fi;
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Once a bitmap is handed to the callback, the player keeps no reference
                        // to it.
                        if (generation == myGen) cb.onFrame(b, frameIdx);
                        else b.recycle(); // 已换片，这帧作废
                    }
                });
                fi++;
                if (fi >= c.frames) {
                    if (loop) {
                        fi = 0;
                    } else {
                        // 播完通知
                        // onFinished fires only if nothing was played or stopped after this clip.
                        ui.post(new Runnable() {
                            @Override public void run() { if (generation == myGen) cb.onFinished(); }
                        });
                        // The worker stays alive and polls every 50 ms until the next play. A play
                        // made since, such as from onFinished, keeps running.
                        synchronized (this) { if (generation == myGen) running = false; }
                        break;
                    }
                }
                // Decode time counts against the period. If decoding took 15 ms of a 41.7 ms
                // period, the worker sleeps about 26 ms. Waits of 2 ms or less are skipped, and a
                // slow decode lowers the frame rate instead of being made up.
                long done = System.nanoTime() - t0;
                long wait = frameNs - done;
                if (wait > 2_000_000) sleepQuiet(wait / 1_000_000);
            }
        }
    }

    private static void sleepQuiet(long ms) {
        // Waits at least 1 ms. Interrupts are swallowed because the callers recheck their flags
        // after every sleep.
        try { Thread.sleep(Math.max(1, ms)); } catch (InterruptedException ignored) {}
    }
}
