/*
 * Takes encoded frames from the encoder's output queue and sends each one as a UDP datagram with a
 * 12-byte RTP header, on its own thread. The SSRC, the first sequence number and the first
 * timestamp are drawn at random for each run, and the last two then advance per packet. stop puts
 * END on the same queue, so frames already queued are still sent before the socket closes.
 */
package com.velbetec.speechtrainer.audio;

import com.velbetec.speechtrainer.rtp.RtpServerConnection;

import sdk.common.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Random;

/**
 * Sends the encoder's frames to the recognition server as RTP packets (RFC 3550: version 2,
 * payload type 0, one 20 ms frame a packet) on a thread of its own between start and stop.
 */
public class RtpSender {

    private static final String TAG = "SP_ST RtpSender";
    private static final int HEADER_BYTES = 12;

    private final AudioEncoder encoder;
    private final RtpServerConnection connection;
    private Thread thread;

    public RtpSender(AudioEncoder encoder, RtpServerConnection connection) {
        this.encoder = encoder;
        this.connection = connection;
    }

    public synchronized void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "RtpSender");
        thread.start();
    }

    public synchronized void stop() {
        encoder.getOutput().add(AudioEncoder.END);
    }

    private void send() {
        Random random = new Random();
        int ssrc = random.nextInt();
        int sequence = random.nextInt(0x10000);
        // The mask keeps the 32-bit timestamp unsigned inside a long, so a negative random int
        // such as -1 becomes 4294967295.
        long timestamp = random.nextInt() & 0xFFFFFFFFL;
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] frame;
            while ((frame = encoder.getOutput().take()) != AudioEncoder.END) {
                byte[] packet = new byte[HEADER_BYTES + frame.length];
                // 0x80 sets version 2 in the top two bits, with no padding, no extension and no
                // CSRC entries.
                packet[0] = (byte) 0x80;
                // The marker bit stays 0, so this byte holds only the payload type.
                packet[1] = (byte) RtpServerConnection.PAYLOAD_PCMU;
                putInt(packet, 2, sequence, 2);
                putInt(packet, 4, timestamp, 4);
                putInt(packet, 8, ssrc, 4);
                System.arraycopy(frame, 0, packet, HEADER_BYTES, frame.length);
                socket.send(new DatagramPacket(packet, packet.length, connection.getAddress()));
                // Wraps 65535 to 0, as the 16-bit field requires.
                sequence = (sequence + 1) & 0xFFFF;
                // PCMU carries one byte per sample, so a 160-byte frame advances the timestamp by
                // 160. The mask wraps it at 2^32.
                timestamp = (timestamp + frame.length) & 0xFFFFFFFFL;
            }
        } catch (IOException e) {
            Logger.warn(TAG, "The audio could not be sent", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Big-endian, as the network orders it. */
    private static void putInt(byte[] packet, int offset, long value, int bytes) {
        // Fills from the last byte back, 8 bits a step: 0x1234 in 2 bytes gives 0x12, 0x34. Bits
        // above the field's width are dropped.
        for (int i = bytes - 1; i >= 0; i--) {
            packet[offset + i] = (byte) value;
            value >>= 8;
        }
    }
}
