/*
 * Reports a certificate failure as an SSLException, so handlers written for javax.net.ssl errors
 * catch it unchanged, while getErrorCode still returns the native code passed in.
 */
package com.fenralia.platform.connectors.exception;

import com.fenralia.platform.connectors.NativeException;

import javax.net.ssl.SSLException;

/**
 * A client or server certificate failure of a secure request.
 */
@SuppressWarnings("serial")
public class NativeSSLException extends SSLException implements NativeException {
    private final int errorCode;

    public NativeSSLException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
