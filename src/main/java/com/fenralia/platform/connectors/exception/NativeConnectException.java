/*
 * Reports a failed connect as a ConnectException, so callers that catch the standard java.net type
 * handle it unchanged, while getErrorCode still returns the native code it was built with.
 */
package com.fenralia.platform.connectors.exception;

import com.fenralia.platform.connectors.NativeException;

import java.net.ConnectException;

/**
 * ERROR_INTERNET_CANNOT_CONNECT: the server could not be reached.
 */
@SuppressWarnings("serial")
public class NativeConnectException extends ConnectException implements NativeException {
    private final int errorCode;

    public NativeConnectException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
