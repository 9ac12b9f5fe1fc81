package com.velbetec.speechtrainer.store;

import android.os.AsyncTask;

/**
 * A piece of work with the store, done off the UI thread; its listener is told when it is over.
 */
public abstract class StoreTask extends AsyncTask<Void, Void, Void> {

    private StoreListener.Callback listener;

    public void setListener(StoreListener.Callback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onWorkerFinished();
        }
    }
}
