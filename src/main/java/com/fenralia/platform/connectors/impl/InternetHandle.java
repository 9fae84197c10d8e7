/*
 * Wraps a native WinInet HINTERNET: open creates the root session, connect derives a ConnectHandle
 * from it, and the query and set helpers read and write handle options through InternetQueryOption
 * and InternetSetOption. Each wrapper turns a null native handle into an exception built from the
 * last error, and the new Java object takes over the native pointer. close and closeQuietly
 * release the handle and clear the pointer, so closing again does nothing; finalize calls close as
 * a fallback.
 */
package com.fenralia.platform.connectors.impl;

import com.fenralia.platform.connectors.wininet.WinInet;
import com.fenralia.platform.connectors.wininet.WinInetUtil;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;

/**
 * Internet handle
 * 
 */
@SuppressWarnings("serial")
public class InternetHandle extends WinInet.HINTERNET implements Closeable {
    /**
     * Byte size of the int buffer passed for numeric options.
     */
    static final int INT_SIZE = 4;

    /**
     * Wrapper for InternetOpen()
     */
    public static InternetHandle open(String lpszAgent, int dwAccessType,
            String lpszProxyName, String lpszProxyBypass, int dwFlags)
            throws IOException {
        WinInet.HINTERNET hInternet = WinInet.INSTANCE.InternetOpen(lpszAgent, dwAccessType,
                lpszProxyName, lpszProxyBypass, dwFlags);
        if (hInternet == null) {
            throw WinInetUtil.getLastErrorException();
        }
        InternetHandle handle = new InternetHandle();
        handle.setPointer(hInternet.getPointer());
        return handle;
    }

    /**
     * Close strictly
     */
    public void close() throws IOException {
        // Throws only when a live handle fails to close; the pointer is already cleared by then,
        // so a second close is a silent no-op.
        if (getPointer() != null && !closeQuietly()) {
            throw WinInetUtil.getLastErrorException();
        }
    }

    /**
     * Close quietly
     */
    public boolean closeQuietly() {
        boolean result = true;
        if (getPointer() != null) {
            // The pointer is cleared even when InternetCloseHandle fails, so the handle is never
            // closed twice.
            result = WinInet.INSTANCE.InternetCloseHandle(this);
            setPointer(null);
        }
        return result;
    }

    /**
     * Wrapper for InternetConnect()
     */
    public ConnectHandle connect(String lpszServerName, short nServerPort,
            String lpszUsername, String lpszPassword, int dwService,
            int dwFlags, IntByReference dwContext) throws IOException {
        WinInet.HINTERNET hConnect = WinInet.INSTANCE.InternetConnect(this, lpszServerName,
                nServerPort, lpszUsername, lpszPassword, dwService, dwFlags,
                dwContext);
        if (hConnect == null) {
            throw WinInetUtil.getLastErrorException();
        }
        ConnectHandle handle = new ConnectHandle();
        handle.setPointer(hConnect.getPointer());
        return handle;
    }

    // ------------------------------------------------------------
    // Option accessors
    // ------------------------------------------------------------

    /**
     * Query an option with no known default size.
     */
    public String queryOptionString(int dwOption) {
        // Tries a 1024-byte buffer first; on ERROR_INSUFFICIENT_BUFFER the call has written the
        // needed size into length, and one retry is made at that size. Any other failure returns
        // null.
        Memory buffer = new Memory(1024);
        IntByReference length = new IntByReference((int) buffer.size());
        if (!WinInet.INSTANCE.InternetQueryOption(this, dwOption, buffer, length)) {
            // retry with the reported size
            if (Native.getLastError() != WinError.ERROR_INSUFFICIENT_BUFFER) {
                return null;
            }
            buffer = new Memory(length.getValue());
            if (!WinInet.INSTANCE
                    .InternetQueryOption(this, dwOption, buffer, length)) {
                return null;
            }
        }
        // isWide() picks whether the bytes are read as wide or single-byte characters.
        return buffer.getString(0, WinInetUtil.isWide());
    }

    /**
     * Query an option with a boolean value
     */
    public Boolean queryOptionBoolean(int dwOption) {
        Integer result = queryOptionNumber(dwOption);
        // Null when the query fails; any nonzero number is true.
        return (result == null) ? null : result != 0;
    }

    /**
     * Query an option with a numeric value
     */
    public Integer queryOptionNumber(int dwOption) {
        IntByReference buffer = new IntByReference();
        IntByReference length = new IntByReference(INT_SIZE);
        if (!WinInet.INSTANCE.InternetQueryOption(this, dwOption, buffer.getPointer(),
                length)) {
            // Failure gives null rather than an exception, so callers must check.
            return null;
        }
        return buffer.getValue();
    }

    /**
     * Set an option with a String value
     */
    public boolean setOptionString(int dwOption, String value) {
        // Returns the native success flag without throwing; NativeAuthenticator.apply turns false
        // into an exception from the last error.
        return WinInet.INSTANCE.InternetSetOption(this, dwOption, value, 0);
    }

    /**
     * Set an option with a boolean value
     */
    public boolean setOptionBoolean(int dwOption, boolean value) {
        return setOptionNumber(dwOption, value ? 1 : 0);
    }

    /**
     * Set an option with a numeric value
     */
    public boolean setOptionNumber(int dwOption, int value) {
        // The value goes in a 4-byte native buffer whose pointer and size are passed.
        IntByReference buffer = new IntByReference(value);
        return WinInet.INSTANCE.InternetSetOption(this, dwOption, buffer.getPointer(),
                INT_SIZE);
    }

    // ------------------------------------------------------------
    // Safety
    // ------------------------------------------------------------

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the native handle if the object is collected without an explicit close.
        close();
    }
}
