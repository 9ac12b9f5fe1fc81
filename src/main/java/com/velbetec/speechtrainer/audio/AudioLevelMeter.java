package com.velbetec.speechtrainer.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import sdk.common.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the microphone (16 kHz mono PCM) on a thread of its own between start and stop, and keeps
 * the level of the latest block read: its RMS amplitude from 0 (silence) to 1 (full scale).
 * While paused the microphone is released; each block read is handed to the consumers.
 */
public class AudioLevelMeter {

    /** Takes the blocks the meter reads, on the meter's thread. */
    public interface Consumer {
        void onAudio(short[] block, int length);
    }

    public static final int SAMPLE_RATE = 16000;

    private static final String TAG = "SP_ST AudioLevelMeter";

    private static volatile double level;

    private volatile boolean running;
    private boolean paused;
    private Thread thread;
    private final List<Consumer> consumers = new CopyOnWriteArrayList<>();

    /** The level of the latest block read by the running meter; 0 when none runs. */
    public static double getLevel() {
        return level;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "AudioLevelMeter");
        thread.start();
    }

    public synchronized void pause() {
        paused = true;
        level = 0;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public void addConsumer(Consumer consumer) {
        consumers.add(consumer);
    }

    public void removeConsumer(Consumer consumer) {
        consumers.remove(consumer);
    }

    public synchronized void stop() {
        running = false;
        notifyAll();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        level = 0;
    }

    private void capture() {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            short[] block = new short[size / 2];
            while (running) {
                if (!awaitResumed(record)) {
                    break;
                }
                int n = record.read(block, 0, block.length);
                if (n <= 0) {
                    continue;
                }
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    sum += (double) block[i] * block[i];
                }
                double rms = Math.sqrt(sum / n) / Short.MAX_VALUE;
                synchronized (this) {
                    if (running && !paused) {
                        level = rms;
                    }
                }
                for (Consumer consumer : consumers) {
                    consumer.onAudio(block, n);
                }
            }
        } catch (RuntimeException e) {
            Logger.warn(TAG, "The microphone could not be read", e);
        } finally {
            if (record != null) {
                record.release();
            }
        }
    }

    /** Releases the microphone while paused; false once the meter stops. */
    private synchronized boolean awaitResumed(AudioRecord record) {
        if (paused && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
        }
        while (paused && running) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        boolean current = running && thread == Thread.currentThread();
        if (current && record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.startRecording();
        }
        return current;
    }
}
