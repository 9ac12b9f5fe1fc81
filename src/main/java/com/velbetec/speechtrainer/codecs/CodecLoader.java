package com.velbetec.speechtrainer.codecs;

import sdk.common.util.Logger;

/**
 * Loads the native audio codec library ("codec") once per process. Where the device has none, as on
 * the JVM, the audio is encoded in Java and isNativeLoaded stays false.
 */
public final class CodecLoader {

    private static boolean loaded;
    private static boolean nativeLoaded;

    private CodecLoader() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            System.loadLibrary("codec");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.info("SP_ST CodecLoader", "No native codec library; the Java codec is used");
        }
        loaded = true;
    }

    public static synchronized boolean isNativeLoaded() {
        return nativeLoaded;
    }
}
