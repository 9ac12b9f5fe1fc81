package com.velbetec.speechtrainer;

/**
 * The app's local storage failed, e.g. the user's database could not be written.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
