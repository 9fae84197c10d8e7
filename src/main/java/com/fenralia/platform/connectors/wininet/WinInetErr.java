/*
 * Holds WinINet error codes as int constants, each written as INTERNET_ERROR_BASE plus an offset
 * so that every value lands in the 12000 range. They are compile-time constants, so they can serve
 * as switch case labels: WinInetUtil.getLastErrorException uses seven of them to pick an exception
 * type. Callers inline the values when they compile, so a changed value takes effect only after
 * those callers are recompiled.
 */
package com.fenralia.platform.connectors.wininet;

/**
 * WinINET の各種例外。
 */
public interface WinInetErr {
    
    /**
     * Base that every other constant here is offset from, so ERROR_INTERNET_OUT_OF_HANDLES is
     * 12000 + 1 = 12001.
     */
    public static final int INTERNET_ERROR_BASE = 12000;

    public static final int ERROR_INTERNET_OUT_OF_HANDLES = INTERNET_ERROR_BASE + 1;
    /**
     * Equals 12002, and WinInetUtil turns this code into a NativeTimeoutException.
     */
    public static final int ERROR_INTERNET_TIMEOUT = INTERNET_ERROR_BASE + 2;
    public static final int ERROR_INTERNET_EXTENDED_ERROR = INTERNET_ERROR_BASE + 3;
    public static final int ERROR_INTERNET_INTERNAL_ERROR = INTERNET_ERROR_BASE + 4;
    public static final int ERROR_INTERNET_INVALID_URL = INTERNET_ERROR_BASE + 5;
    public static final int ERROR_INTERNET_UNRECOGNIZED_SCHEME = INTERNET_ERROR_BASE + 6;
    /**
     * Equals 12007, and WinInetUtil turns this code into a NativeUnknownHostException.
     */
    public static final int ERROR_INTERNET_NAME_NOT_RESOLVED = INTERNET_ERROR_BASE + 7;
    public static final int ERROR_INTERNET_PROTOCOL_NOT_FOUND = INTERNET_ERROR_BASE + 8;
    public static final int ERROR_INTERNET_INVALID_OPTION = INTERNET_ERROR_BASE + 9;
    public static final int ERROR_INTERNET_BAD_OPTION_LENGTH = INTERNET_ERROR_BASE + 10;
    public static final int ERROR_INTERNET_OPTION_NOT_SETTABLE = INTERNET_ERROR_BASE + 11;
    public static final int ERROR_INTERNET_SHUTDOWN = INTERNET_ERROR_BASE + 12;
    public static final int ERROR_INTERNET_INCORRECT_USER_NAME = INTERNET_ERROR_BASE + 13;
    public static final int ERROR_INTERNET_INCORRECT_PASSWORD = INTERNET_ERROR_BASE + 14;
    public static final int ERROR_INTERNET_LOGIN_FAILURE = INTERNET_ERROR_BASE + 15;
    public static final int ERROR_INTERNET_INVALID_OPERATION = INTERNET_ERROR_BASE + 16;
    public static final int ERROR_INTERNET_OPERATION_CANCELLED = INTERNET_ERROR_BASE + 17;
    public static final int ERROR_INTERNET_INCORRECT_HANDLE_TYPE = INTERNET_ERROR_BASE + 18;
    public static final int ERROR_INTERNET_INCORRECT_HANDLE_STATE = INTERNET_ERROR_BASE + 19;
    public static final int ERROR_INTERNET_NOT_PROXY_REQUEST = INTERNET_ERROR_BASE + 20;
    public static final int ERROR_INTERNET_REGISTRY_VALUE_NOT_FOUND = INTERNET_ERROR_BASE + 21;
    public static final int ERROR_INTERNET_BAD_REGISTRY_PARAMETER = INTERNET_ERROR_BASE + 22;
    public static final int ERROR_INTERNET_NO_DIRECT_ACCESS = INTERNET_ERROR_BASE + 23;
    public static final int ERROR_INTERNET_NO_CONTEXT = INTERNET_ERROR_BASE + 24;
    public static final int ERROR_INTERNET_NO_CALLBACK = INTERNET_ERROR_BASE + 25;
    public static final int ERROR_INTERNET_REQUEST_PENDING = INTERNET_ERROR_BASE + 26;
    public static final int ERROR_INTERNET_INCORRECT_FORMAT = INTERNET_ERROR_BASE + 27;
    public static final int ERROR_INTERNET_ITEM_NOT_FOUND = INTERNET_ERROR_BASE + 28;
    /**
     * Equals 12029, and WinInetUtil turns this code into a NativeConnectException.
     */
    public static final int ERROR_INTERNET_CANNOT_CONNECT = INTERNET_ERROR_BASE + 29;
    public static final int ERROR_INTERNET_CONNECTION_ABORTED = INTERNET_ERROR_BASE + 30;
    public static final int ERROR_INTERNET_CONNECTION_RESET = INTERNET_ERROR_BASE + 31;
    public static final int ERROR_INTERNET_FORCE_RETRY = INTERNET_ERROR_BASE + 32;
    public static final int ERROR_INTERNET_INVALID_PROXY_REQUEST = INTERNET_ERROR_BASE + 33;
    public static final int ERROR_INTERNET_NEED_UI = INTERNET_ERROR_BASE + 34;
    /**
     * Offset 35 is skipped, so no constant here equals 12035, and a code of 12035 falls to the
     * default NativeIOException branch in WinInetUtil.
     */
    public static final int ERROR_INTERNET_HANDLE_EXISTS = INTERNET_ERROR_BASE + 36;
    /**
     * This value (12037), ERROR_INTERNET_SEC_CERT_CN_INVALID (12038),
     * ERROR_INTERNET_CLIENT_AUTH_CERT_NEEDED (12044) and ERROR_INTERNET_CLIENT_AUTH_NOT_SETUP
     * (12046) are the four codes that WinInetUtil maps to NativeSSLException.
     */
    public static final int ERROR_INTERNET_SEC_CERT_DATE_INVALID = INTERNET_ERROR_BASE + 37;
    public static final int ERROR_INTERNET_SEC_CERT_CN_INVALID = INTERNET_ERROR_BASE + 38;
    public static final int ERROR_INTERNET_HTTP_TO_HTTPS_ON_REDIR = INTERNET_ERROR_BASE + 39;
    public static final int ERROR_INTERNET_HTTPS_TO_HTTP_ON_REDIR = INTERNET_ERROR_BASE + 40;
    public static final int ERROR_INTERNET_MIXED_SECURITY = INTERNET_ERROR_BASE + 41;
    public static final int ERROR_INTERNET_CHG_POST_IS_NON_SECURE = INTERNET_ERROR_BASE + 42;
    public static final int ERROR_INTERNET_POST_IS_NON_SECURE = INTERNET_ERROR_BASE + 43;
    public static final int ERROR_INTERNET_CLIENT_AUTH_CERT_NEEDED = INTERNET_ERROR_BASE + 44;
    public static final int ERROR_INTERNET_INVALID_CA = INTERNET_ERROR_BASE + 45;
    public static final int ERROR_INTERNET_CLIENT_AUTH_NOT_SETUP = INTERNET_ERROR_BASE + 46;
    public static final int ERROR_INTERNET_ASYNC_THREAD_FAILED = INTERNET_ERROR_BASE + 47;
    public static final int ERROR_INTERNET_REDIRECT_SCHEME_CHANGE = INTERNET_ERROR_BASE + 48;
    /**
     * The offsets jump from 48 to 110, and the FTP, Gopher and HTTP groups below start at 110, 130
     * and 150, leaving gaps that no constant here covers.
     */
    public static final int ERROR_FTP_TRANSFER_IN_PROGRESS = INTERNET_ERROR_BASE + 110;
    public static final int ERROR_FTP_DROPPED = INTERNET_ERROR_BASE + 111;
    public static final int ERROR_GOPHER_PROTOCOL_ERROR = INTERNET_ERROR_BASE + 130;
    public static final int ERROR_GOPHER_NOT_FILE = INTERNET_ERROR_BASE + 131;
    public static final int ERROR_GOPHER_DATA_ERROR = INTERNET_ERROR_BASE + 132;
    public static final int ERROR_GOPHER_END_OF_DATA = INTERNET_ERROR_BASE + 133;
    public static final int ERROR_GOPHER_INVALID_LOCATOR = INTERNET_ERROR_BASE + 134;
    public static final int ERROR_GOPHER_INCORRECT_LOCATOR_TYPE = INTERNET_ERROR_BASE + 135;
    public static final int ERROR_GOPHER_NOT_GOPHER_PLUS = INTERNET_ERROR_BASE + 136;
    public static final int ERROR_GOPHER_ATTRIBUTE_NOT_FOUND = INTERNET_ERROR_BASE + 137;
    public static final int ERROR_GOPHER_UNKNOWN_LOCATOR = INTERNET_ERROR_BASE + 138;
    /**
     * The HTTP codes run from 12150 to 12156, and the next constant jumps to 12160. The three
     * constants after it then take 12157 to 12159, so the source order does not follow numeric
     * order.
     */
    public static final int ERROR_HTTP_HEADER_NOT_FOUND = INTERNET_ERROR_BASE + 150;
    public static final int ERROR_HTTP_DOWNLEVEL_SERVER = INTERNET_ERROR_BASE + 151;
    public static final int ERROR_HTTP_INVALID_SERVER_RESPONSE = INTERNET_ERROR_BASE + 152;
    public static final int ERROR_HTTP_INVALID_HEADER = INTERNET_ERROR_BASE + 153;
    public static final int ERROR_HTTP_INVALID_QUERY_REQUEST = INTERNET_ERROR_BASE + 154;
    public static final int ERROR_HTTP_HEADER_ALREADY_EXISTS = INTERNET_ERROR_BASE + 155;
    public static final int ERROR_HTTP_REDIRECT_FAILED = INTERNET_ERROR_BASE + 156;
    public static final int ERROR_HTTP_NOT_REDIRECTED = INTERNET_ERROR_BASE + 160;
    /**
     * Every offset in this interface is different, which keeps the switch in WinInetUtil free of
     * duplicate case labels. Two constants with the same value would stop that switch from
     * compiling.
     */
    public static final int ERROR_INTERNET_SECURITY_CHANNEL_ERROR = INTERNET_ERROR_BASE + 157;
    public static final int ERROR_INTERNET_UNABLE_TO_CACHE_FILE = INTERNET_ERROR_BASE + 158;
    public static final int ERROR_INTERNET_TCPIP_NOT_INSTALLED = INTERNET_ERROR_BASE + 159;
    /**
     * Takes its value from ERROR_INTERNET_TCPIP_NOT_INSTALLED, which is 12159.
     */
    public static final int INTERNET_ERROR_LAST = ERROR_INTERNET_TCPIP_NOT_INSTALLED;

}
