package com.velbetec.speechtrainer.rtp;

import java.net.InetSocketAddress;

/**
 * Where the recognition server receives the step's audio as RTP (G.711 u-law, payload type 0).
 */
public class RtpServerConnection {

	public static final int PAYLOAD_PCMU = 0;

	private final InetSocketAddress address;

	public RtpServerConnection(String host, int port) {
		this.address = new InetSocketAddress(host, port);
	}

	public InetSocketAddress getAddress() {
		return address;
	}
}
