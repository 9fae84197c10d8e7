/*
 * Wraps a WinInet HTTP request handle and passes itself as the HINTERNET argument to each native
 * call. Header, send and body read/write methods map one-to-one onto WinInet calls and turn a
 * false return into an IOException built from the thread's last error. The httpQueryInfo family
 * instead returns null on failure and converts the raw result into a String, Integer or UTC Date.
 * Reads and writes share one byte-count field, so those methods are synchronized.
 */
package com.fenralia.platform.connectors.impl;

import com.fenralia.platform.connectors.wininet.WinInet;
import com.fenralia.platform.connectors.wininet.WinInetCons;
import com.fenralia.platform.connectors.wininet.WinInetUtil;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.Buffer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * HTTP request handle.
 * 
 * @see WinInet#HttpOpenRequest
 */
public class RequestHandle extends InternetHandle {

    /**
     * Used by the date queries so the SYSTEMTIME fields are taken as UTC rather than the JVM's
     * default zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Receives the byte count from each read or write; it is shared across calls, which is why
     * those four methods are synchronized on the handle.
     */
    private final IntByReference length = new IntByReference();

    /**
     * With both flags set, WinInet replaces an existing header of this name or adds it when none
     * is present.
     */
    public void setRequestHeader(String name, String value) throws IOException {
        addRequestHeader(name, value,
                WinInetCons.HTTP_ADDREQ_FLAG_REPLACE | WinInetCons.HTTP_ADDREQ_FLAG_ADD);
    }

    public void addRequestHeader(String name, String value) throws IOException {
        addRequestHeader(name, value, WinInetCons.HTTP_ADDREQ_FLAG_ADD);
    }

    /**
     * Builds one header line with HeaderMap.appendLine and passes it to HttpAddRequestHeaders with
     * the given HTTP_ADDREQ_* modifiers; a failure throws the last-error exception.
     */
    public void addRequestHeader(String name, String value, int dwModifiers) throws IOException {

        StringBuilder buffer = new StringBuilder();

        HeaderMap.appendLine(buffer, name, value);

        String line = buffer.toString();

        // In wide mode the character count is passed; otherwise -1 tells WinInet the string is
        // zero-terminated and that it should measure it itself.
        int length = WinInetUtil.isWide() ? line.length() : -1;

        if (!WinInet.INSTANCE.HttpAddRequestHeaders(this, line, length, dwModifiers)) {
            throw WinInetUtil.getLastErrorException();
        }
    }

    /**
     * Returns the bytes actually read, which may be fewer than requested; WinInet reports the end
     * of data as a successful call with a count of zero.
     */
    public synchronized int readFile(Pointer lpBuffer, int dwNumberOfBytesToRead) throws IOException {
        if (!WinInet.INSTANCE.InternetReadFile(this, lpBuffer, dwNumberOfBytesToRead, length)) {
            throw WinInetUtil.getLastErrorException();
        }

        return length.getValue();
    }

    public synchronized int readFile(Buffer lpBuffer, int dwNumberOfBytesToRead) throws IOException {
        if (!WinInet.INSTANCE.InternetReadFile(this, lpBuffer, dwNumberOfBytesToRead, length)) {
            throw WinInetUtil.getLastErrorException();
        }

        return length.getValue();
    }

    /**
     * Returns the byte count WinInet reports as written by this call.
     */
    public synchronized int writeFile(Pointer lpBuffer, int dwNumberOfBytesToWrite) throws IOException {
        if (!WinInet.INSTANCE.InternetWriteFile(this, lpBuffer, dwNumberOfBytesToWrite, length)) {
            throw WinInetUtil.getLastErrorException();
        }

        return length.getValue();
    }

    public synchronized int writeFile(Buffer lpBuffer, int dwNumberOfBytesToWrite) throws IOException {
        if (!WinInet.INSTANCE.InternetWriteFile(this, lpBuffer, dwNumberOfBytesToWrite, length)) {
            throw WinInetUtil.getLastErrorException();
        }

        return length.getValue();
    }

    /**
     * Returns the result code of InternetErrorDlg directly instead of throwing, so the caller must
     * interpret it.
     */
    public int errorDlg(WinDef.HWND hWnd, int dwError, int dwFlags, PointerByReference lppvData) {
        return WinInet.INSTANCE.InternetErrorDlg(hWnd, this, dwError, dwFlags, lppvData);
    }

    public void httpSendRequest(String lpszHeaders, Pointer lpOptional, int dwOptionalLength) throws IOException {

        // Uses the same length rule as addRequestHeader: the character count in wide mode, or -1
        // for a zero-terminated string.
        int length = WinInetUtil.isWide() ? lpszHeaders.length() : -1;

        if (!WinInet.INSTANCE.HttpSendRequest(this, lpszHeaders, length, lpOptional, dwOptionalLength)) {
            throw WinInetUtil.getLastErrorException();
        }
    }

    public void httpSendRequest(String lpszHeaders, Buffer lpOptional, int dwOptionalLength) throws IOException {

        int length = WinInetUtil.isWide() ? lpszHeaders.length() : -1;

        if (!WinInet.INSTANCE.HttpSendRequest(this, lpszHeaders, length, lpOptional, dwOptionalLength)) {
            throw WinInetUtil.getLastErrorException();
        }
    }

    /**
     * Starts a request whose body is then streamed with writeFile; WinInet expects httpEndRequest
     * to finish it afterwards.
     */
    public void httpSendRequestEx(final Pointer lpBuffersIn, final Pointer lpBuffersOut, final int dwFlags,
            final IntByReference dwContext) throws IOException {
        if (!WinInet.INSTANCE.HttpSendRequestEx(this, lpBuffersIn, lpBuffersOut, dwFlags, dwContext)) {
            throw WinInetUtil.getLastErrorException();
        }
    }

    public void httpEndRequest(final Pointer lpBuffersOut, final int dwFlags, final IntByReference dwContext)
            throws IOException {
        if (!WinInet.INSTANCE.HttpEndRequest(this, lpBuffersOut, dwFlags, dwContext)) {
            throw WinInetUtil.getLastErrorException();
        }
    }

    public String httpQueryInfoString(int dwInfoLevel) {
        return httpQueryInfoString(dwInfoLevel, null);
    }

    /**
     * Starts with a 1024-byte buffer. A 3000-byte header value makes the first call fail with
     * ERROR_INSUFFICIENT_BUFFER and sets length to the needed size, so the second call succeeds.
     * Any other failure, such as an absent header, returns null.
     */
    public String httpQueryInfoString(int dwInfoLevel, IntByReference lpdwIndex) {
        Memory buffer = new Memory(1024);
        IntByReference length = new IntByReference((int) buffer.size());

        if (!WinInet.INSTANCE.HttpQueryInfo(this, dwInfoLevel, buffer, length, lpdwIndex)) {
            if (Native.getLastError() != WinError.ERROR_INSUFFICIENT_BUFFER) {
                return null;
            }

            // retry with the buffer size reported by the first call
            buffer = new Memory(length.getValue());

            if (!WinInet.INSTANCE.HttpQueryInfo(this, dwInfoLevel, buffer, length, lpdwIndex)) {
                return null;
            }
        }

        // Reads up to the terminating zero, as UTF-16 in wide mode and as narrow characters
        // otherwise.
        return buffer.getString(0, WinInetUtil.isWide());
    }

    public Integer httpQueryInfoNumber(int dwInfoLevel) {
        return httpQueryInfoNumber(dwInfoLevel, null);
    }

    public Integer httpQueryInfoNumber(int dwInfoLevel, IntByReference lpdwIndex) {
        IntByReference buffer = new IntByReference();
        IntByReference length = new IntByReference(INT_SIZE);

        // HTTP_QUERY_FLAG_NUMBER makes WinInet write the value into buffer as a 32-bit integer
        // instead of text; a failure returns null rather than throwing.
        if (!WinInet.INSTANCE.HttpQueryInfo(this, dwInfoLevel | WinInetCons.HTTP_QUERY_FLAG_NUMBER,
                buffer.getPointer(), length, lpdwIndex)) {
            return null;
        }

        return buffer.getValue();
    }

    public Date httpQueryInfoDate(int dwInfoLevel) {
        return httpQueryInfoDate(dwInfoLevel, null);
    }

    public Date httpQueryInfoDate(int dwInfoLevel, IntByReference lpdwIndex) {
        WinBase.SYSTEMTIME buffer = new WinBase.SYSTEMTIME();
        IntByReference length = new IntByReference(buffer.size());

        // HTTP_QUERY_FLAG_SYSTEMTIME makes WinInet parse the header date into the memory of the
        // SYSTEMTIME structure.
        if (!WinInet.INSTANCE.HttpQueryInfo(this, dwInfoLevel | WinInetCons.HTTP_QUERY_FLAG_SYSTEMTIME,
                buffer.getPointer(), length, lpdwIndex)) {
            return null;
        }

        // Copies the native memory into the Java fields; without this step they would stay zero.
        buffer.read();

        // Every field from year to millisecond is overwritten below, so none of the current time
        // that the calendar starts with survives.
        Calendar calendar = Calendar.getInstance(UTC);

        calendar.set(Calendar.YEAR, buffer.wYear);
        // SYSTEMTIME months run from 1 to 12 and Calendar months from 0 to 11, so March (3)
        // becomes 2.
        calendar.set(Calendar.MONTH, buffer.wMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, buffer.wDay);
        calendar.set(Calendar.HOUR_OF_DAY, buffer.wHour);
        calendar.set(Calendar.MINUTE, buffer.wMinute);
        calendar.set(Calendar.SECOND, buffer.wSecond);
        calendar.set(Calendar.MILLISECOND, buffer.wMilliseconds);

        return calendar.getTime();
    }
}
