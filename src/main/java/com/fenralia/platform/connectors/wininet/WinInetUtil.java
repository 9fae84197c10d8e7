/*
 * Static helpers that sit between JNA calls into WinINet and Java code. They turn the thread's
 * last native error code into a message from FormatMessage and an IOException subtype picked from
 * WinInetErr codes. They also resolve header names to integer info levels through a map that is
 * read from headers.properties when the class initializes.
 */
package com.fenralia.platform.connectors.wininet;

import com.fenralia.platform.connectors.exception.NativeConnectException;
import com.fenralia.platform.connectors.exception.NativeIOException;
import com.fenralia.platform.connectors.exception.NativeSSLException;
import com.fenralia.platform.connectors.exception.NativeTimeoutException;
import com.fenralia.platform.connectors.exception.NativeUnknownHostException;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WinInetUtil {

    /**
     * Built while the class initializes. If the resource cannot be read or parsed, loadHeaderMap
     * throws AssertionError, which makes initialization of WinInetUtil itself fail.
     */
    private static final Map<String, Integer> headerMap = loadHeaderMap();
    
    /**
     * Compares by identity against JNA's Unicode option set. formatMessage uses the result to
     * decide whether to read the message buffer as a wide string.
     */
    public static boolean isWide() {
        return W32APIOptions.DEFAULT_OPTIONS == W32APIOptions.UNICODE_OPTIONS;
    }

    /**
     * A name without a leading slash is looked up relative to c's package. The stream is closed in
     * finally whether or not load succeeds.
     */
    public static Properties loadProperties(Class<?> c, String name) throws IOException {
        InputStream in = c.getResourceAsStream(name);
        try {
            Properties p = new Properties();
            p.load(in);
            return p;
        } finally {
            in.close();
        }
    }

    /**
     * Reads the error code once, before any other native call can overwrite it. Example: 12002
     * gives NativeTimeoutException and 12038 gives NativeSSLException. A code with no case, such
     * as 12035, gives NativeIOException. msg may be null when formatMessage finds no text.
     */
    public static IOException getLastErrorException() {
        int err = getLastError();
        String msg = formatMessage(err);
        switch (err) {
        case WinInetErr.ERROR_INTERNET_TIMEOUT:
            return new NativeTimeoutException(msg, err);
        case WinInetErr.ERROR_INTERNET_CANNOT_CONNECT:
            return new NativeConnectException(msg, err);
        case WinInetErr.ERROR_INTERNET_NAME_NOT_RESOLVED:
            return new NativeUnknownHostException(msg, err);
        case WinInetErr.ERROR_INTERNET_CLIENT_AUTH_NOT_SETUP:
        case WinInetErr.ERROR_INTERNET_CLIENT_AUTH_CERT_NEEDED:
        case WinInetErr.ERROR_INTERNET_SEC_CERT_DATE_INVALID:
        case WinInetErr.ERROR_INTERNET_SEC_CERT_CN_INVALID:
            return new NativeSSLException(msg, err);
        default:
            return new NativeIOException(msg, err);
        }
    }

    public static int getLastError() {
        return Native.getLastError();
    }

    /**
     * With FORMAT_MESSAGE_ALLOCATE_BUFFER, FormatMessage allocates the text and stores the pointer
     * in buf. The system message table is tried first, then the messages in wininet.dll. Returns
     * null when neither call produces text.
     */
    public static String formatMessage(int err) {
        PointerByReference buf = new PointerByReference(); 
        // try system format
        if (Kernel32.INSTANCE.FormatMessage(
                WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER
                | WinBase.FORMAT_MESSAGE_FROM_SYSTEM
                | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS,
                null, err, 0, buf, 0, null) == 0) {
            // try wininet format ...
            WinDef.HMODULE m = Kernel32.INSTANCE.GetModuleHandle("wininet.dll");
            // GetModuleHandle does not load wininet.dll. If the module is not already in the
            // process, the second lookup is skipped and null is returned.
            if (m == null
                || Kernel32.INSTANCE.FormatMessage(
                        WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER
                        | WinBase.FORMAT_MESSAGE_FROM_HMODULE
                        | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS,
                        m.getPointer(), err, 0, buf, 0, null) == 0) {
                return null;
            }
        }
        try{
            // trim drops the trailing line break that system messages usually end with.
            return buf.getValue().getString(0, isWide()).trim();
        } finally {
            // The buffer was allocated by FormatMessage, so it is released with LocalFree. This
            // runs after the string is copied into Java.
            Kernel32.INSTANCE.LocalFree(buf.getValue());
        }
    }

    public static Integer getHeaderInfoLevel(String key) {
        // Upper-casing the key matches the upper-cased keys in headerMap, so lookup ignores case.
        // An unknown name returns null, and a null key throws NullPointerException.
        return headerMap.get(key.toUpperCase());
    }

    private static Map<String, Integer> loadHeaderMap() {
        try {
            Properties p = loadProperties(WinInetUtil.class, "headers.properties");
            Map<String, Integer> results = new HashMap<String, Integer>();
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                // If two keys differ only in case, the one iterated last wins, and Properties does
                // not fix that order.
                String k = e.getKey().toString().toUpperCase(); 
                // Values must be decimal integers. Otherwise NumberFormatException reaches the
                // catch below and becomes an AssertionError.
                Integer v = Integer.valueOf(e.getValue().toString());
                results.put(k, v);
            }
            return results;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
