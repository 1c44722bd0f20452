/*
 * The wrapped runnable runs the task and re-posts itself every 500 ms on the handler of the thread
 * that created the Blinker, for as long as running is true. Clearing running stops it after the
 * current run, and handler.removeCallbacks(runnable) removes a pending post.
 */
package com.priteren.panduaniduladha;

import android.os.Handler;

/**
 * Runs a task at a fixed interval while running is set; the owner starts it by posting runnable.
 */
public class Blinker {
    public final Handler handler = new Handler();
    public final long interval;
    public boolean running;
    public final Runnable runnable;

    public Blinker(final Runnable task) {
        this.interval = 500;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, Blinker.this.interval);
                }
            }
        };
    }
}
