package com.velbetec.speechtrainer.recognition;

import com.velbetec.speechtrainer.rtp.RtpServerConnection;

import java.io.IOException;

/**
 * A speech recognizer on the recognition server: one session a step, in which the sentences that
 * may be said are offered and the server's answer is awaited while the audio is streamed to it.
 */
public interface Recognizer {

	/** What the server tells the step while it recognizes. */
	interface Listener {
		/** The server asks for the audio and names where to send it. */
		void onRtpReady(RtpServerConnection connection);

		/** The server has begun to receive the audio. */
		void onAudioReceived();
	}

	/** Opens the session of one step; the listener hears its events. */
	void connect(Listener listener) throws IOException;

	/**
	 * Offers the sentences and blocks until the server answers: a RecognitionResult, a DialogInput
	 * when none of them was said, or null when the session was stopped or failed.
	 */
	RecognitionItem recognize(RecognitionItem[] items) throws IOException;

	/** Ends the session after an error. */
	void abort();

	/** Ends the session from another thread, so that recognize returns. */
	void stop();
}
