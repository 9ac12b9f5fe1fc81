package com.velbetec.speechtrainer.store;

/**
 * Listens to the store's work.
 */
public interface StoreListener {

    /** Told on the UI thread when a store task has finished. */
    interface Callback {
        void onWorkerFinished();
    }
}
