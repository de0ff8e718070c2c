package com.sk.jclient;

/**
 * An error passed to the script's errorCallback(code, message, detail) through event 123.
 */
public final class ErrorInfo {
    public final int code;
    public final String message;
    public final String detail;

    /**
     * Nothing here checks message or detail, so either may be null.
     */
    public ErrorInfo(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
