/*
 * Keeps one process-wide client for a speech recognition server that speaks text lines over TCP.
 * connect() registers the user on a background thread, stores the outcome in state and wakes the
 * callers waiting in awaitConnection. connect(listener) opens a socket for each dialog step and
 * stores it as the session. recognize sends the candidate sentences over that socket and reads
 * lines until a result, a no-match or the end of the stream. abort, stop and disconnect close the
 * session socket, which unblocks a recognize in progress so it returns null. state, connecting,
 * session and listener are read and written under the instance's lock.
 */
package com.velbetec.speechtrainer.network;

import android.content.Context;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.LmsConnectorImpl;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.recognition.DialogInput;
import com.velbetec.speechtrainer.recognition.RecognitionItem;
import com.velbetec.speechtrainer.recognition.RecognitionResult;
import com.velbetec.speechtrainer.recognition.Recognizer;
import com.velbetec.speechtrainer.rtp.RtpServerConnection;
import com.velbetec.speechtrainer.settings.Session;

import lib.common.lms.client.LmsException;
import sdk.common.util.Logger;
import sdk.core.server.config.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The process-wide connection to the speech recognition server. init makes it at the start of the
 * app, shutdown ends it. After a sign-in, connect registers the user's speech account with the
 * server; speaking needs a session with a speech account and a licence that has not expired.
 * <p>
 * Each dialog step opens a session of its own (connect with a listener), offers the sentences
 * that may be said and streams the audio to where the server asks for it (recognize).
 * The server speaks lines of text over TCP: REGISTER user device / OK; RECOGNIZE n followed by n
 * lines "index TAB text"; then RTP port, AUDIO, and RESULT index score flags or NOMATCH.
 */
public class ConnectionManager implements Recognizer {

    /** The states the connection can be in; all but Connected keep the user from speaking. */
    public enum ConnectionState {
        Connected, NetworkError, NoSessionKeyError, NoLicenseError, Disconnected
    }

    private static final String TAG = "SP_ST ConnectionManager";

    private static ConnectionManager instance;

    protected final Context context;

    /**
     * Disconnected until a registration ends or a session open fails.
     */
    private ConnectionState state = ConnectionState.Disconnected;
    /**
     * True while the registration thread runs; a second connect call returns at once instead of
     * starting another.
     */
    private boolean connecting;
    private Socket session;
    private Recognizer.Listener listener;

    protected ConnectionManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        instance = new ConnectionManager(context.getApplicationContext());
    }

    public static synchronized ConnectionManager getInstance() {
        return instance;
    }

    public static synchronized void shutdown() {
        // disconnect works through instance, so it must run before the instance is cleared.
        disconnect();
        instance = null;
    }

    /** Registers with the server on a thread of its own; awaitConnection tells the outcome. */
    public synchronized void connect() {
        if (connecting) {
            return;
        }
        connecting = true;
        // register does network I/O, so it runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionState result = register();
                Logger.info(TAG, "Connection state: " + result);
                // The result is published under the lock, and notifyAll wakes every
                // awaitConnection waiter.
                synchronized (ConnectionManager.this) {
                    state = result;
                    connecting = false;
                    ConnectionManager.this.notifyAll();
                }
            }
        }, "ConnectionManager").start();
    }

    /** Closes the connection, as when a sign-in failed. */
    public static synchronized void disconnect() {
        if (instance != null) {
            // A registration still running is not stopped; it sets the state again when it ends.
            instance.setState(ConnectionState.Disconnected);
            instance.stop();
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    /** Waits up to ms for a registration under way, then tells the state. */
    public synchronized ConnectionState awaitConnection(long ms) {
        // wait can return early, so the time left is recomputed against a fixed deadline. For
        // example, with ms 5000 and a wake-up after 2000, it waits 3000 more. With ms of 0 or
        // less, or on an interrupt, the current state is returned without further waiting.
        long end = System.currentTimeMillis() + ms;
        long left = ms;
        while (connecting && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return state;
    }

    private synchronized void setState(ConnectionState newState) {
        state = newState;
    }

    private ConnectionState register() {
        // The local checks come first, so a missing speech account or an expired licence is
        // reported without touching the network.
        if (!LmsConnectorImpl.isSipAvailable()) {
            return ConnectionState.NoSessionKeyError;
        }
        SyncClient lms = TrainerApplication.getLmsConnection();
        Session settings = lms.getSettings();
        if (LmsConnectorImpl.isExpired(settings.getLastSync())) {
            return ConnectionState.NoLicenseError;
        }
        try {
            String user = lms.fetchSipUserName();
            // The registration socket carries one request and one answer and is closed after it.
            try (Socket socket = open()) {
                Writer out = writer(socket);
                out.write("REGISTER " + user + " " + lms.getDeviceId() + "\n");
                out.flush();
                String answer = reader(socket).readLine();
                // Any answer other than exactly OK, including null when the server closes the
                // stream, counts as a network error.
                return "OK".equals(answer) ? ConnectionState.Connected : ConnectionState.NetworkError;
            }
        } catch (LmsException e) {
            // An LMS failure to give the speech user name means the session has no speech account;
            // any other failure is treated as unreachable.
            Logger.warn(TAG, "The LMS has no speech account for the session", e);
            return ConnectionState.NoSessionKeyError;
        } catch (Exception e) {
            Logger.warn(TAG, "The recognition server could not be reached", e);
            return ConnectionState.NetworkError;
        }
    }

    @Override
    public void connect(Recognizer.Listener listener) throws IOException {
        Socket socket;
        try {
            // The socket is opened outside the lock, so a slow connect does not block abort or
            // stop.
            socket = open();
        } catch (IOException e) {
            setState(ConnectionState.NetworkError);
            throw e;
        }
        synchronized (this) {
            // Any earlier session is closed before it is replaced, so only one session socket is
            // open at a time.
            closeSession();
            session = socket;
            this.listener = listener;
        }
    }

    @Override
    public RecognitionItem recognize(RecognitionItem[] items) throws IOException {
        Socket socket;
        Recognizer.Listener events;
        // The session and listener are read under the lock, but the I/O runs outside it so abort
        // or stop can close the socket from another thread.
        synchronized (this) {
            socket = session;
            events = listener;
        }
        // With no session, because none was opened or it was already closed, there is nothing to
        // recognize.
        if (socket == null) {
            return null;
        }
        try {
            Writer out = writer(socket);
            out.write("RECOGNIZE " + items.length + "\n");
            for (RecognitionItem item : items) {
                // Each item must fit on one line, so newlines become spaces and null text is sent
                // as empty. For example, index 3 with "Hi\nthere" is sent as "3\tHi there".
                String text = item.getText() == null ? "" : item.getText().replace('\n', ' ');
                out.write(item.getIndex() + "\t" + text + "\n");
            }
            out.flush();
            BufferedReader in = reader(socket);
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields[0].equals("RTP")) {
                    // The RTP line carries only a port; the host is the address this socket is
                    // connected to.
                    events.onRtpReady(new RtpServerConnection(socket.getInetAddress().getHostAddress(),
                            Integer.parseInt(fields[1])));
                } else if (fields[0].equals("AUDIO")) {
                    events.onAudioReceived();
                } else if (fields[0].equals("NOMATCH")) {
                    return new DialogInput();
                } else if (fields[0].equals("RESULT")) {
                    int index = Integer.parseInt(fields[1]);
                    // The fourth field holds one 0 or 1 per word. For example, "RESULT 2 85 1101"
                    // gives index 2, score 85 and words true, true, false, true.
                    boolean[] words = new boolean[fields[3].length()];
                    for (int i = 0; i < words.length; i++) {
                        words[i] = fields[3].charAt(i) == '1';
                    }
                    String text = null;
                    // The sentence text is found by matching the index. If several items match,
                    // the last one wins; if none does, the text is null.
                    for (RecognitionItem item : items) {
                        if (item.getIndex() == index) {
                            text = item.getText();
                        }
                    }
                    return new RecognitionResult(text, index, Integer.parseInt(fields[2]), words);
                }
            }
        } catch (IOException e) {
            // An IOException caused by abort or stop closing the socket is swallowed so recognize
            // returns null; any other is rethrown.
            if (!socket.isClosed()) {
                throw e;
            }
        } finally {
            synchronized (this) {
                // The session is closed only if it is still this socket, because a connect during
                // recognize may have installed a new one that must stay open.
                if (session == socket) {
                    closeSession();
                }
            }
        }
        // stopped or aborted
        return null;
    }

    @Override
    public synchronized void abort() {
        closeSession();
    }

    @Override
    public synchronized void stop() {
        closeSession();
    }

    /**
     * Callers hold the instance lock. The listener is dropped together with the session so it
     * cannot receive events from a closed socket.
     */
    private void closeSession() {
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                Logger.debug(TAG, "Closing the session: " + e.getMessage());
            }
            session = null;
            listener = null;
        }
    }

    private static Socket open() throws IOException {
        String server = ServerConfig.getActive().getSpeechServer();
        int colon = server.lastIndexOf(':');
        return new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    }

    private static Writer writer(Socket socket) throws IOException {
        // Both directions use UTF-8, so the sentence text reaches the server intact whatever the
        // device's default charset.
        return new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }
}
