/*
 * Handles plain http URLs and adds no extra request flags to the inherited native handler.
 */
package com.fenralia.platform.connectors.protocol.http;

import com.fenralia.platform.connectors.NativeHttpURLStreamHandler;

import java.net.URL;

public class Handler extends NativeHttpURLStreamHandler {

    @Override
    protected int resolveRequestFlags(URL url) {
        return 0;
    }
}
