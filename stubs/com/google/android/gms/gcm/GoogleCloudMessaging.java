package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push registration service (DESIGN.md): there is no push server here, so a
 * registration only hands out a new id of its own; no message is ever pushed.
 */
public class GoogleCloudMessaging {

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** A new registration id for the given senders. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender to register with");
		}
		return "push-" + UUID.randomUUID();
	}
}
