/*
 * Wraps a WinInet connection handle so it can open HTTP requests: httpOpenRequest forwards its
 * arguments with this connection to HttpOpenRequest and returns the native result as a
 * RequestHandle.
 */
package com.fenralia.platform.connectors.impl;

import com.fenralia.platform.connectors.wininet.WinInet;
import com.fenralia.platform.connectors.wininet.WinInetUtil;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;

/**
 * Connect handle
 * 
 */
@SuppressWarnings("serial")
public class ConnectHandle extends InternetHandle {

    /**
     * Wrapper for HttpOpenRequest()
     */
    public RequestHandle httpOpenRequest(String lpszVerb, String lpszObjectName,
            String lpszVersion, String lpszReferer,
            String[] lplpszAcceptTypes, int dwFlags,
            IntByReference dwContext) throws IOException {
        WinInet.HINTERNET hRequest = WinInet.INSTANCE.HttpOpenRequest(this, lpszVerb,
                lpszObjectName, lpszVersion, lpszReferer, lplpszAcceptTypes,
                dwFlags, dwContext);
        // A null handle means the call failed; the exception is built from the last error code.
        if (hRequest == null) {
            throw WinInetUtil.getLastErrorException();
        }
        // The typed handle takes over hRequest's pointer.
        RequestHandle handle = new RequestHandle();
        handle.setPointer(hRequest.getPointer());
        return handle;
    }
}
