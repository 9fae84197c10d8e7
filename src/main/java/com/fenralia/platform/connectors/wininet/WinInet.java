/*
 * Declares the wininet functions called through JNA and loads them once into INSTANCE. It uses
 * JNA's default Win32 options, which map each name to its Unicode or ANSI variant and each String
 * to the matching character type. Handles form a chain: InternetOpen yields a session,
 * InternetConnect a server connection on that session, and HttpOpenRequest a request on that
 * connection. The request is then sent, read or written, and finally released with
 * InternetCloseHandle. Several calls have both Pointer and java.nio.Buffer overloads, so native
 * memory or NIO buffers can be passed.
 */
package com.fenralia.platform.connectors.wininet;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.Buffer;

public interface WinInet extends W32APIOptions {

    WinInet INSTANCE = Native.loadLibrary("wininet", WinInet.class, DEFAULT_OPTIONS);

    /**
     * A distinct handle type, so only WinInet handles can be passed where these functions expect
     * one.
     */
    class HINTERNET extends WinNT.HANDLE {
    }

    HINTERNET InternetOpen(String lpszAgent, //
            int dwAccessType, //
            String lpszProxy, //
            String lpszProxyBypass, //
            int dwFlags);

    /**
     * Releases any handle in the chain; a false return signals failure.
     */
    boolean InternetCloseHandle(HINTERNET hInternet);

    HINTERNET InternetOpenUrl(HINTERNET hInternet, //
            String lpszUrl, //
            String lpszHeaders, //
            int dwHeadersLength, //
            int dwFlags, //
            IntByReference dwContext);

    /**
     * nServerPort is a signed short, so ports above 32767 are passed as their wrapped value: 50000
     * becomes (short) 50000, which is -15536.
     */
    HINTERNET InternetConnect(HINTERNET hInternet, //
            String lpszServerName, //
            short nServerPort, //
            String lpszUserName, //
            String lpszPassword, //
            int dwService, //
            int dwFlags, //
            IntByReference dwContext);

    boolean InternetQueryOption(HINTERNET hInternet, //
            int dwOption, //
            Pointer lpBuffer, //
            IntByReference lpdwBufferLength);

    boolean InternetSetOption(HINTERNET hInternet, //
            int dwOption, //
            Pointer lpBuffer, //
            int dwBufferLength);

    boolean InternetSetOption(HINTERNET hInternet, //
            int dwOption, //
            String lpBuffer, //
            int dwBufferLength);

    /**
     * JNA passes the String array as a pointer array ending in a null entry, the form WinInet
     * needs for accept types.
     */
    HINTERNET HttpOpenRequest(HINTERNET hConnect, //
            String lpszVerb, //
            String lpszObjectName, //
            String lpszVersion, //
            String lpszReferrer, //
            String[] lplpszAcceptTypes, //
            int dwFlags, //
            IntByReference dwContext);

    boolean HttpSendRequest(HINTERNET hRequest, //
            String lpszHeaders, //
            int dwHeadersLength, //
            Pointer lpOptional, //
            int dwOptionalLength);

    boolean HttpSendRequest(HINTERNET hRequest, //
            String lpszHeaders, //
            int dwHeadersLength, //
            Buffer lpOptional, //
            int dwOptionalLength);

    boolean HttpSendRequestEx(HINTERNET hRequest, //
            Pointer lpBuffersIn, //
            Pointer lpBuffersOut, //
            int dwFlags, //
            IntByReference dwContext);

    boolean HttpEndRequest(HINTERNET hRequest, //
            Pointer lpBuffersOut, //
            int dwFlags, //
            IntByReference dwContext);

    boolean HttpAddRequestHeaders(HINTERNET hRequest, //
            String lpszHeaders, //
            int dwHeadersLength, //
            int dwModifiers);

    /**
     * On ERROR_INSUFFICIENT_BUFFER, WinInet stores the required byte size in lpdwBufferLength;
     * lpdwIndex selects which occurrence of a repeated header is returned.
     */
    boolean HttpQueryInfo(HINTERNET hRequest, //
            int dwInfoLevel, //
            Pointer lpBuffer, //
            IntByReference lpdwBufferLength, //
            IntByReference lpdwIndex);

    /**
     * Succeeds with zero bytes read once the response body is exhausted.
     */
    boolean InternetReadFile(HINTERNET hFile, //
            Pointer lpBuffer, //
            int dwNumberOfBytesToRead, //
            IntByReference lpdwNumberOfBytesRead);

    boolean InternetReadFile(HINTERNET hFile, //
            Buffer lpBuffer, //
            int dwNumberOfBytesToRead, //
            IntByReference lpdwNumberOfBytesRead);

    boolean InternetWriteFile(HINTERNET hFile, //
            Pointer lpBuffer, //
            int dwNumberOfBytesToWrite, //
            IntByReference lpdwNumberOfBytesWritten);

    boolean InternetWriteFile(HINTERNET hFile, //
            Buffer lpBuffer, //
            int dwNumberOfBytesToWrite, //
            IntByReference lpdwNumberOfBytesWritten);

    /**
     * Returns a DWORD result code rather than a success flag.
     */
    int InternetErrorDlg(WinDef.HWND hWnd, //
            HINTERNET hRequest, //
            int dwError, //
            int dwFlags, //
            PointerByReference lppvData);
}
