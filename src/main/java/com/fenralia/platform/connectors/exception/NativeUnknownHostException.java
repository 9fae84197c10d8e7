/*
 * Reports an unresolved server name as an UnknownHostException, so standard handlers of name
 * lookup failures catch it, while callers seeing it as a NativeException can still read its native
 * code.
 */
package com.fenralia.platform.connectors.exception;

import com.fenralia.platform.connectors.NativeException;

import java.net.UnknownHostException;

/**
 * ERROR_INTERNET_NAME_NOT_RESOLVED: the server name could not be resolved.
 */
@SuppressWarnings("serial")
public class NativeUnknownHostException extends UnknownHostException implements NativeException {
    private final int errorCode;

    public NativeUnknownHostException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
