package com.fenralia.platform.connectors.exception;

import com.fenralia.platform.connectors.NativeException;

import java.io.IOException;

/**
 * A failed WinInet call whose error code has no more specific exception.
 */
@SuppressWarnings("serial")
public class NativeIOException extends IOException implements NativeException {
    private final int errorCode;

    public NativeIOException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
