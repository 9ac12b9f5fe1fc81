/*
 * Drains blocks of 16-bit samples from a shared queue into a WAV file on a worker thread. start
 * launches the thread, which writes a header with zero sizes and then appends each block. When the
 * END block arrives, it seeks back and rewrites the header with the byte count it summed. stop
 * only enqueues END, so blocks queued before it are still written.
 */
package com.velbetec.speechtrainer.audio;

import sdk.common.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.BlockingQueue;

/**
 * Writes the microphone's PCM to a WAV file (16 kHz, mono, 16 bit) that MediaPlayer plays, on a
 * thread of its own between start and stop. The file keeps its handle open to the end, so it may be
 * renamed while it is written; the header's sizes are set when the queue ends.
 */
public class RawAudioDiskWriter {

    private static final String TAG = "SP_ST RawAudioDiskWriter";
    private static final int HEADER_BYTES = 44;

    private final BlockingQueue<short[]> input;
    private final File file;
    private Thread thread;

    public RawAudioDiskWriter(BlockingQueue<short[]> input, File file) {
        this.input = input;
        this.file = file;
    }

    public synchronized void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                write();
            }
        }, "RawAudioDiskWriter");
        thread.start();
    }

    public synchronized void stop() {
        // write matches END by identity, so it must be this very array. This call returns at once,
        // without waiting for the writer to finish.
        input.add(AudioSplitter.END);
    }

    private void write() {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncates a file left by an earlier take, so a shorter recording leaves no old
            // samples after its data.
            out.setLength(0);
            // Sizes of zero for now; if the loop ends by an exception, the header keeps them.
            out.write(header(0));
            int dataBytes = 0;
            short[] block;
            while ((block = input.take()) != AudioSplitter.END) {
                byte[] bytes = new byte[block.length * 2];
                for (int i = 0; i < block.length; i++) {
                    // Low byte first, as WAV stores samples: -2 (0xFFFE) becomes 0xFE, 0xFF.
                    bytes[2 * i] = (byte) block[i];
                    bytes[2 * i + 1] = (byte) (block[i] >> 8);
                }
                out.write(bytes);
                dataBytes += bytes.length;
            }
            out.seek(0);
            // With 16000 samples written, dataBytes is 32000 and the RIFF size becomes 36 + 32000
            // = 32036.
            out.write(header(dataBytes));
        } catch (IOException e) {
            Logger.warn(TAG, "The recording could not be written to " + file, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] header(int dataBytes) {
        final int rate = AudioLevelMeter.SAMPLE_RATE;
        byte[] h = new byte[HEADER_BYTES];
        put(h, 0, "RIFF");
        putLittle(h, 4, 36 + dataBytes, 4);
        put(h, 8, "WAVEfmt ");
        putLittle(h, 16, 16, 4);
        putLittle(h, 20, 1, 2); // PCM
        putLittle(h, 22, 1, 2); // mono
        putLittle(h, 24, rate, 4);
        // Byte rate is two bytes per mono sample, so 32000 at 16 kHz. Block align at offset 32 is
        // those same 2 bytes.
        putLittle(h, 28, rate * 2, 4);
        putLittle(h, 32, 2, 2);
        putLittle(h, 34, 16, 2);
        put(h, 36, "data");
        putLittle(h, 40, dataBytes, 4);
        return h;
    }

    private static void put(byte[] h, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            h[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putLittle(byte[] h, int offset, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Least significant byte first: 32036 (0x7D24) is stored as 0x24, 0x7D, 0x00, 0x00.
            h[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
