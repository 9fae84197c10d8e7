/*
 * Reports a timed-out request as a SocketTimeoutException, so code that catches java.net or
 * InterruptedIOException timeouts handles it, while getErrorCode keeps the native code it was
 * built with.
 */
package com.fenralia.platform.connectors.exception;

import com.fenralia.platform.connectors.NativeException;

import java.net.SocketTimeoutException;

/**
 * ERROR_INTERNET_TIMEOUT: the request timed out.
 */
@SuppressWarnings("serial")
public class NativeTimeoutException extends SocketTimeoutException implements NativeException {
    private final int errorCode;

    public NativeTimeoutException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
