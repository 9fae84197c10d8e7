/*
 * Exposes the message and numeric error code of a failure reported by native code.
 */
package com.fenralia.platform.connectors;

public interface NativeException {
    String getMessage();

    int getErrorCode();
}
