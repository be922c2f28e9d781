package com.torbelio.taso;

/**
 * Cancelable that only records the request; the running work checks it and stops itself.
 */
public class CancelToken implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
