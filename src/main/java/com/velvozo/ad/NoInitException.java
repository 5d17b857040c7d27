package com.velvozo.ad;

/**
 * Thrown when an ad view is shown before its init(Activity) was called.
 */
public class NoInitException extends RuntimeException {

    public NoInitException() {
        super("init(Activity) must be called first");
    }
}
