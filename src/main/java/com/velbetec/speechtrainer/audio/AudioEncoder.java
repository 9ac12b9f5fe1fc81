package com.velbetec.speechtrainer.audio;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes the microphone's 16 kHz PCM into G.711 u-law at 8 kHz, in frames of 20 ms (160 bytes),
 * on a thread of its own between start and stop. The output ends with an empty frame.
 */
public class AudioEncoder {

    public static final int FRAME_BYTES = 160;
    /** The frame that ends the output. */
    public static final byte[] END = new byte[0];

    private final BlockingQueue<short[]> input;
    private final BlockingQueue<byte[]> output = new LinkedBlockingQueue<>();
    private Thread thread;

    public AudioEncoder(BlockingQueue<short[]> input) {
        this.input = input;
    }

    public BlockingQueue<byte[]> getOutput() {
        return output;
    }

    public synchronized void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, "AudioEncoder");
        thread.start();
    }

    public synchronized void stop() {
        input.add(AudioSplitter.END);
    }

    private void encode() {
        byte[] frame = new byte[FRAME_BYTES];
        int filled = 0;
        try {
            short[] block;
            while ((block = input.take()) != AudioSplitter.END) {
                // Two 16 kHz samples make one 8 kHz sample.
                for (int i = 0; i + 1 < block.length; i += 2) {
                    frame[filled++] = linearToUlaw((block[i] + block[i + 1]) / 2);
                    if (filled == FRAME_BYTES) {
                        output.add(frame);
                        frame = new byte[FRAME_BYTES];
                        filled = 0;
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        output.add(END);
    }

    /** G.711 u-law of one 16-bit sample. */
    static byte linearToUlaw(int sample) {
        final int bias = 0x84;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        sample = Math.min(sample, 32635) + bias;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
