package com.torbelio.taso;

/**
 * A request to stop work that runs on another thread.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
