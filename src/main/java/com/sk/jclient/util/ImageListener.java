package com.sk.jclient.util;

/**
 * Told when an image that was asked for has loaded: message 3 carries the Image for the source.
 */
public interface ImageListener {
    /**
     * This is called on the loader thread, or on the caller's thread when the image was already
     * ready.
     */
    void handleMessage(byte messageType, String source, Object data);
}
