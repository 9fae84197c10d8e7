/*
 * Implements HttpURLConnection on top of native internet handles supplied by the stream handler.
 * connect opens a connect handle and a request handle, and commit sends the request and checks its
 * status. A request body takes one of two paths. With a fixed content length, the headers go out
 * during connect and the body streams straight to the request handle. Otherwise the body is
 * buffered in memory and sent in one call at commit, with retries after authentication challenges.
 * Status and headers are read lazily from the request handle after commit and cached until
 * disconnect, which closes both handles and clears that state.
 */
package com.fenralia.platform.connectors;

import com.fenralia.platform.connectors.impl.ConnectHandle;
import com.fenralia.platform.connectors.impl.ContentLengthWritableChannel;
import com.fenralia.platform.connectors.impl.HeaderMap;
import com.fenralia.platform.connectors.impl.InternetHandle;
import com.fenralia.platform.connectors.impl.NativeAuthenticator;
import com.fenralia.platform.connectors.impl.NativeReadableChannel;
import com.fenralia.platform.connectors.impl.NativeWritableChannel;
import com.fenralia.platform.connectors.impl.RequestHandle;
import com.fenralia.platform.connectors.wininet.WinInetCons;
import com.fenralia.platform.connectors.wininet.WinInetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NativeHttpURLConnection extends HttpURLConnection {

    /**
     * Number of resends after the first, so sendRequest makes at most three sends in all.
     */
    private static final int RETRY_ATTEMPTS = 2;
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    /**
     * Holds the headers that are actually sent. Each property setter and getter first calls super,
     * which keeps the JDK's already-connected checks, and then keeps its value here.
     */
    private final HeaderMap requestProperties = new HeaderMap();
    private final NativeHttpURLStreamHandler handler;
    private final Proxy proxy;
    private final InternetHandle hInternet;
    private ConnectHandle hConnect;
    private RequestHandle hRequest;
    private NativeAuthenticator authenticator;
    /**
     * Set once the request has been sent (buffered path) or ended (streaming path). Response
     * getters and header queries depend on it.
     */
    private boolean committed;
    private OutputStream output;
    private InputStream input;
    private HeaderMap headers;

    NativeHttpURLConnection(NativeHttpURLStreamHandler handler, URL url, Proxy proxy, InternetHandle hInternet) {
        super(url);
        this.handler = handler;
        this.proxy = proxy;
        this.hInternet = hInternet;
    }

    @Override
    public boolean usingProxy() {
        return (proxy != null && !Proxy.NO_PROXY.equals(proxy));
    }

    @Override
    public void connect() throws IOException {
        // connected is set before request() runs, so request() runs at most once per
        // connect/disconnect cycle.
        if (!connected) {
            connected = true;
            request();
        }
    }

    @Override
    public void disconnect() {
        // The request handle is closed before the connect handle it was opened from. The cached
        // authenticator is kept, so a later reconnect applies its credentials up front.
        if (hRequest != null) {
            hRequest.closeQuietly();
            hRequest = null;
        }
        if (hConnect != null) {
            hConnect.closeQuietly();
            hConnect = null;
        }
        resetResponseCode();
        input = null;
        output = null;
        headers = null;
        committed = false;
        connected = false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // commit sends the request and turns error statuses into exceptions before any stream is
        // created. The stream is null when doInput is false.
        commit();
        if (doInput && input == null) {
            input = new BufferedInputStream(Channels.newInputStream(newReadableByteChannel()));
        }
        return input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Only connect, not commit, is needed here, because the body must be written before the
        // request is finished.
        connect();
        if (doOutput && output == null) {
            // With a fixed length, request() has already sent the headers, so bytes flow to the
            // request handle through a channel sized to that length. Without one, bytes gather in
            // memory until commit.
            if (fixedContentLength >= 0) {
                output = new BufferedOutputStream(Channels.newOutputStream(
                        new ContentLengthWritableChannel(newWritableByteChannel(), fixedContentLength)));
            } else {
                output = new ByteArrayOutputStream();
            }
        }
        return output;
    }

    @Override
    public int getResponseCode() throws IOException {
        // Inside commit, committed is already true, so handleResponseCode can call this method
        // without sending the request again. The status is cached until resetResponseCode sets it
        // back to -1.
        commit();
        if (responseCode < 0) {
            Integer number = hRequest.httpQueryInfoNumber(WinInetCons.HTTP_QUERY_STATUS_CODE);
            if (number != null) {
                responseCode = number;
            }
        }
        return responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
        commit();
        if (responseMessage == null) {
            responseMessage = hRequest.httpQueryInfoString(WinInetCons.HTTP_QUERY_STATUS_TEXT);
        }
        return responseMessage;
    }

    @Override
    public String getHeaderField(String name) {
        // After commit, headers known to WinInetUtil are queried from the handle. Others come from
        // the parsed raw headers, which are null until commit.
        Integer infoLevel = WinInetUtil.getHeaderInfoLevel(name);
        if (infoLevel == null || !committed) {
            HeaderMap headers = getHeaders();
            return (headers == null) ? null : headers.get(name);
        }
        return hRequest.httpQueryInfoString(infoLevel);
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        // The super fallback parses the value returned by getHeaderField(name). Before commit that
        // value is null, so defaultValue is returned.
        Integer infoLevel = WinInetUtil.getHeaderInfoLevel(name);
        if (infoLevel == null || !committed) {
            return super.getHeaderFieldInt(name, defaultValue);
        }
        Integer result = hRequest.httpQueryInfoNumber(infoLevel);
        return (result != null) ? result : defaultValue;
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        // Uses the same fallback as getHeaderFieldInt, but for date values.
        Integer infoLevel = WinInetUtil.getHeaderInfoLevel(name);
        if (infoLevel == null || !committed) {
            return super.getHeaderFieldDate(name, defaultValue);
        }
        Date result = hRequest.httpQueryInfoDate(infoLevel);
        return (result != null) ? result.getTime() : defaultValue;
    }

    @Override
    public String getHeaderField(int index) {
        // Does not commit. Before the request is sent, headers is null and so is the result.
        HeaderMap headers = getHeaders();
        return (headers == null) ? null : headers.getValue(index);
    }

    @Override
    public String getHeaderFieldKey(int index) {
        HeaderMap headers = getHeaders();
        return (headers == null) ? null : headers.getKey(index);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        HeaderMap headers = getHeaders();
        return (headers == null) ? null : headers.getAll();
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        super.setIfModifiedSince(ifmodifiedsince);
        // Stored as an HTTP date string under the same name, so it is sent like any other request
        // property.
        requestProperties.set("If-Modified-Since", formatHttpDate(new Date(ifmodifiedsince)));
    }

    @Override
    public String getRequestProperty(String key) {
        super.getRequestProperty(key);
        return requestProperties.get(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        super.getRequestProperties();
        return requestProperties.getAll();
    }

    @Override
    public void addRequestProperty(String key, String value) {
        super.addRequestProperty(key, value);
        requestProperties.add(key, value);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        super.setRequestProperty(key, value);
        requestProperties.set(key, value);
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        super.setAllowUserInteraction(allowuserinteraction);
        // Clearing the cached authenticator makes the next challenge fetch a new instance for the
        // changed interaction setting.
        this.authenticator = null;
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        // Only fixed-length streaming and fully buffered bodies are supported.
        throw new UnsupportedOperationException();
    }

    protected ReadableByteChannel newReadableByteChannel() {
        return new NativeReadableChannel(hRequest);
    }

    protected WritableByteChannel newWritableByteChannel() {
        return new NativeWritableChannel(hRequest);
    }

    private void request() throws IOException {
        // The port comes from the handler, so a URL without an explicit port gets the default for
        // its scheme.
        hConnect = hInternet.connect(url.getHost(), (short) handler.resolvePort(url), null, null,
                WinInetCons.INTERNET_SERVICE_HTTP, 0, null);
        int flags = getRequestFlags();
        // A GET with output enabled is sent as POST, since GET carries no body here.
        if (doOutput && "GET".equalsIgnoreCase(method)) {
            method = "POST";
        }
        // secure request with fixed-length body: not written to the cache
        if (fixedContentLength >= 0 && (flags & WinInetCons.INTERNET_FLAG_SECURE) != 0) {
            flags |= WinInetCons.INTERNET_FLAG_NO_CACHE_WRITE;
        }
        hRequest = hConnect.httpOpenRequest(method, getObjectName(), null, null, null, flags, null);
        // Non-positive timeouts are passed as -1, so a Java value of 0, meaning no timeout,
        // becomes -1.
        hRequest.setOptionNumber(WinInetCons.INTERNET_OPTION_CONNECT_TIMEOUT,
                convertTimeout(getConnectTimeout()));
        hRequest.setOptionNumber(WinInetCons.INTERNET_OPTION_RECEIVE_TIMEOUT,
                convertTimeout(getReadTimeout()));

        // Set by an earlier challenge and kept across disconnect. It lets a retried connection
        // send credentials without waiting for another challenge.
        if (authenticator != null) {
            authenticator.applyAuthorization(hRequest, url);
        }

        // fixed-length streaming: headers are sent before the body is written
        if (fixedContentLength >= 0) {
            requestProperties.set("Content-Length", String.valueOf(fixedContentLength));
            startRequest();
        }
    }

    /**
     * The order matters: closing output first flushes a BufferedOutputStream into the request
     * channel before endRequest finishes the request. For the in-memory case, close leaves the
     * bytes readable by sendRequest.
     */
    private void commit() throws IOException {
        connect();
        if (!committed) {
            committed = true;
            if (output != null) {
                output.close();
            }
            if (fixedContentLength >= 0) {
                endRequest();
            } else {
                sendRequest();
            }
        }
    }

    private HeaderMap getHeaders() {
        // The raw headers are parsed once per committed request. If the query returns nothing, an
        // empty map is cached, so later calls return an empty map rather than null.
        if (committed && headers == null) {
            String rawHeaders =
                    hRequest.httpQueryInfoString(WinInetCons.HTTP_QUERY_RAW_HEADERS_CRLF);
            headers = new HeaderMap();
            if (rawHeaders != null) {
                headers.parse(rawHeaders);
            }
        }
        return headers;
    }

    private int getRequestFlags() {
        // Example: for an https URL with instanceFollowRedirects false and caches and user
        // interaction on, the flags are SECURE | NO_AUTO_REDIRECT.
        int requestFlags = handler.resolveRequestFlags(url);
        if (!instanceFollowRedirects) {
            requestFlags |= WinInetCons.INTERNET_FLAG_NO_AUTO_REDIRECT;
        }
        if (!useCaches) {
            requestFlags |= WinInetCons.INTERNET_FLAG_RELOAD;
        }
        if (!allowUserInteraction) {
            requestFlags |= WinInetCons.INTERNET_FLAG_NO_UI;
        }
        return requestFlags;
    }

    private String getObjectName() {
        // Example: for a URL with path /a/b and query x=1, this gives /a/b?x=1.
        String path = url.getPath();
        String query = url.getQuery();
        if (query == null) {
            return path;
        }
        return path + '?' + query;
    }

    private void resetResponseCode() {
        responseCode = -1;
        responseMessage = null;
    }

    private void sendRequest() throws IOException {
        // With no buffered body, zero bytes and a null buffer are sent.
        int length = 0;
        ByteBuffer buffer = null;
        // buffered request body
        if (output instanceof ByteArrayOutputStream) {
            byte[] content = ((ByteArrayOutputStream) output).toByteArray();
            length = content.length;
            buffer = ByteBuffer.wrap(content);
            requestProperties.set("Content-Length", String.valueOf(length));
        }

        // The header string is built once, before the loop, so every retry sends the same headers,
        // including the computed Content-Length.
        String headers = requestProperties.toString();
        // A false result means an authentication challenge was answered. The status is cleared so
        // the next send reads it anew. If all three sends end in a challenge, a ProtocolException
        // carries the last status text.
        for (int i = 0; i <= RETRY_ATTEMPTS; i++) {
            hRequest.httpSendRequest(headers, buffer, length);
            if (handleResponseCode()) {
                return;
            }
            resetResponseCode();
        }
        throw new ProtocolException(getResponseMessage());
    }

    private void startRequest() throws IOException {
        // Headers are added to the handle one by one because the send below carries none. The
        // request starts with no body data, which is then written through the output channel.
        for (Map.Entry<String, String> entry : requestProperties) {
            hRequest.addRequestHeader(entry.getKey(), entry.getValue());
        }

        hRequest.httpSendRequestEx(null, null, 0, null);
    }

    private void endRequest() throws IOException {
        hRequest.httpEndRequest(null, 0, null);
        // A streamed body cannot be resent, so an authentication challenge here cannot be retried
        // in place.
        if (handleResponseCode()) {
            return;
        }

        // The code and message are read before disconnect, because disconnect resets both.
        int responseCode = getResponseCode();
        String responseMessage = getResponseMessage();
        disconnect(); // reset connection
        throw new HttpRetryException(responseMessage, responseCode);
    }

    private boolean handleResponseCode() throws IOException {
        // Statuses outside 400-599, such as 200 or 304, are returned to the caller without
        // exception.
        int responseCode = getResponseCode();
        // Only consider error codes
        if (responseCode < 400 || responseCode >= 600) {
            return true;
        }

        // A 401 or 407 is answered and retried. A 404 becomes FileNotFoundException, 408 and 504
        // become SocketTimeoutException, and any other status from 400 to 599, for example 500,
        // becomes an IOException with the status text.
        switch (responseCode) {
            case HTTP_UNAUTHORIZED:
                authenticate(Authenticator.RequestorType.SERVER);
                return false;
            case HTTP_NOT_FOUND:
                throw new FileNotFoundException(url.toExternalForm());
            case HTTP_PROXY_AUTH:
                authenticate(Authenticator.RequestorType.PROXY);
                return false;
            case HTTP_CLIENT_TIMEOUT:
            case HTTP_GATEWAY_TIMEOUT:
                throw new SocketTimeoutException(getResponseMessage());
            default:
                throw new IOException(getResponseMessage());
        }
    }

    private void authenticate(Authenticator.RequestorType requestorType) throws IOException {
        authenticator = NativeAuthenticator.getInstance(allowUserInteraction);
        // Declining to authenticate ends the request at once instead of using up the retries.
        if (!authenticator.authenticate(hRequest, url, requestorType)) {
            throw new ProtocolException(getResponseMessage());
        }
    }

    private int convertTimeout(int timeout) {
        return (timeout > 0) ? timeout : -1;
    }

    private String formatHttpDate(Date date) {
        // DATE_FORMAT is a shared static SimpleDateFormat. Cloning it leaves the shared instance
        // untouched and unshared between threads.
        DateFormat format = (DateFormat) DATE_FORMAT.clone();
        // HTTP dates are always GMT, whatever the default time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
