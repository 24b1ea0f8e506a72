/*
 * Counts running tasks: call enter before each task and leave after it. notify queues work until
 * the count drops to zero, and runs it at once if nothing is pending.
 */
package com.ralnonex.tvsdk.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts pending tasks; what is handed to {@link #notify(Runnable)} runs once none is pending.
 */
class UploadTaskGroup {
    private int pending = 0;
    private final List<Runnable> waiting = new ArrayList<>();

    synchronized void enter() {
        pending++;
    }

    void leave() {
        List<Runnable> ready;
        synchronized (this) {
            if (pending > 0) {
                pending--;
            }
            // The queued work runs only when the count reaches zero; after enter, enter, leave it
            // keeps waiting. Extra leaves keep the count at zero.
            if (pending > 0) {
                return;
            }
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        // Runs outside the lock, so a queued task may call back into the group; cancel drops
        // queued work but keeps the count.
        for (Runnable runnable : ready) {
            runnable.run();
        }
    }

    void notify(Runnable runnable) {
        synchronized (this) {
            if (pending > 0) {
                waiting.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    synchronized void cancel() {
        waiting.clear();
    }
}
