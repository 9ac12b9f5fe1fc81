package com.velbetec.speechtrainer.network;

import android.content.Context;

/**
 * The process-wide connection to the speech recognition server. init makes it at the start of the
 * app, shutdown ends it.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    protected final Context context;

    protected ConnectionManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        instance = new ConnectionManager(context.getApplicationContext());
    }

    public static synchronized ConnectionManager getInstance() {
        return instance;
    }

    public static synchronized void shutdown() {
        instance = null;
    }

    private volatile boolean connected;

    /** Opens the connection after a sign-in. */
    public void connect() {
        connected = true;
    }

    /** Closes the connection, as when a sign-in failed. */
    public static synchronized void disconnect() {
        if (instance != null) {
            instance.connected = false;
        }
    }
}
