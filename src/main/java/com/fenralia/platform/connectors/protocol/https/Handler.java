/*
 * Supplies INTERNET_FLAG_SECURE, the WinInet SSL/TLS flag, as the request flags for every https
 * URL the inherited handler resolves.
 */
package com.fenralia.platform.connectors.protocol.https;

import com.fenralia.platform.connectors.NativeHttpURLStreamHandler;
import com.fenralia.platform.connectors.wininet.WinInetCons;

import java.net.URL;

public class Handler extends NativeHttpURLStreamHandler {

    @Override
    protected int resolveRequestFlags(URL url) {
        return WinInetCons.INTERNET_FLAG_SECURE;
    }
}
