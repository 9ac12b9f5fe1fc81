package com.velbetec.speechtrainer.audio;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fans the microphone's PCM blocks out between start and stop to two queues: one for the encoder
 * that feeds the recognition server, one for the recording on disk. Stop ends both queues with an
 * empty block.
 */
public class AudioSplitter implements AudioLevelMeter.Consumer {

    /** The block that ends a queue. */
    public static final short[] END = new short[0];

    private final AudioLevelMeter meter;
    private final BlockingQueue<short[]> encoderOutput = new LinkedBlockingQueue<>();
    private final BlockingQueue<short[]> diskOutput = new LinkedBlockingQueue<>();

    public AudioSplitter(AudioLevelMeter meter) {
        this.meter = meter;
    }

    public BlockingQueue<short[]> getEncoderOutput() {
        return encoderOutput;
    }

    public BlockingQueue<short[]> getDiskOutput() {
        return diskOutput;
    }

    public void start() {
        meter.addConsumer(this);
    }

    public void stop() {
        meter.removeConsumer(this);
        encoderOutput.add(END);
        diskOutput.add(END);
    }

    @Override
    public void onAudio(short[] block, int length) {
        short[] copy = Arrays.copyOf(block, length);
        encoderOutput.add(copy);
        diskOutput.add(copy);
    }
}
