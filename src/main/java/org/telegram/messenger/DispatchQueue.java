/*
 * Wraps a single-thread executor whose worker thread carries the given name.
 */
package org.telegram.messenger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs the posted work in order.
 */
public class DispatchQueue {

    private final ExecutorService executor;

    public DispatchQueue(String name) {
        // A daemon thread does not keep the process alive; the executor starts it on the first
        // post and, if a task throws, starts a new one for later tasks.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void postRunnable(Runnable runnable) {
        executor.execute(runnable);
    }
}
