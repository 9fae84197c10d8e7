/*
 * Drives NativeHttpURLConnection through the standard HttpURLConnection API against a
 * ScriptedInternet, so no WinInet call is made. Each test queues responses with respond, builds a
 * connection with open or streaming, then checks what the scripted handles recorded: connects,
 * request flags, options and each request's log of sends, writes and ends. Authentication tests
 * install a default Authenticator that notes every question in asked and answers with the given
 * user and "secret". removeAuthenticator clears it after each test so a later test never inherits
 * credentials. Helpers cover buffered and fixed-length output and canned OK, challenge and error
 * responses.
 */
package com.fenralia.platform.connectors;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenralia.platform.connectors.ScriptedInternet.Response;
import com.fenralia.platform.connectors.ScriptedInternet.ScriptedRequest;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NativeHttpURLConnectionTest {
    /**
     * Flag bit expected in every request opened here, including after an explicit
     * setAllowUserInteraction(false).
     */
    private static final int NO_UI = 0x200;

    private final ScriptedInternet internet = new ScriptedInternet();
    /**
     * Used only as the connection's handler; open passes the scripted internet beside it.
     */
    private final NativeHttpURLStreamHandler handler = new NativeHttpURLStreamHandler();
    /**
     * "requestor scheme prompt" of each question to the Authenticator.
     */
    private final List<String> asked = new ArrayList<String>();

    @After
    public void removeAuthenticator() {
        // Authenticator.setDefault is JVM-wide, so a leftover one would answer challenges in tests
        // that expect no credentials.
        Authenticator.setDefault(null);
    }

    @Test
    public void getConnectsOpensTheObjectAndReadsTheBodyToTheEnd() throws IOException {
        internet.respond(ok("hello world"));
        HttpURLConnection connection = open("http://example.test/a/b?x=1#top");
        assertEquals(200, connection.getResponseCode());
        assertEquals("OK", connection.getResponseMessage());
        assertEquals("hello world", read(connection.getInputStream()));
        // Port 80 comes from the http default, since the URL names none.
        assertEquals(asList("example.test:80"), internet.connects);
        // The fragment #top is dropped while path and query form the object name; "send |" means
        // an empty header block and no body.
        assertEquals(asList("GET /a/b?x=1", "send |"), internet.last().log);
    }

    @Test
    public void responseHeadersComeByInfoLevelOrFromTheRawHeaders() throws IOException {
        // Level 22 carries the raw header block with duplicate X-Tag lines, and levels 1, 5 and 11
        // carry typed answers; content-type later reads "text/html" from level 1, not "text/plain"
        // from the raw block.
        internet.respond(ok("").with(22, "HTTP/1.1 200 OK\r\nX-Tag: a\r\nx-tag: b\r\nContent-Type: text/plain\r\n")
                .with(1, "text/html").with(5, 42).with(11, new Date(5000)));
        HttpURLConnection connection = open("http://example.test/");
        // Before the request is sent there are no response headers, known names included.
        assertNull(connection.getContentType());
        assertEquals(-1, connection.getHeaderFieldInt("Content-Length", -1));
        assertEquals(0, connection.getLastModified());
        connection.getResponseCode();
        // Index 0 is the status line with a null key, and later indexes follow the raw order, so
        // the two X-Tag lines sit at 1 and 2.
        assertNull(connection.getHeaderFieldKey(0));
        assertEquals("HTTP/1.1 200 OK", connection.getHeaderField(0));
        assertEquals("X-Tag", connection.getHeaderFieldKey(1));
        assertEquals("b", connection.getHeaderField(2));
        // getHeaderFields merges differently cased duplicates under the first spelling, in order.
        assertEquals(asList("a", "b"), connection.getHeaderFields().get("X-Tag"));
        assertEquals("a", connection.getHeaderField("x-tag"));
        assertEquals("text/html", connection.getHeaderField("content-type"));
        assertEquals(42, connection.getHeaderFieldInt("Content-Length", -1));
        assertEquals(5000, connection.getHeaderFieldDate("Last-Modified", 0));
    }

    @Test
    public void requestPropertiesAndIfModifiedSinceGoWithTheSend() throws IOException {
        internet.respond(ok(""));
        HttpURLConnection connection = open("http://example.test/");
        // Both X-Tag values are kept, while the later setRequestProperty("accept") drops the
        // earlier Accept; the expected send shows the new accept line after the X-Tag pair.
        connection.setRequestProperty("Accept", "text/plain");
        connection.addRequestProperty("X-Tag", "a");
        connection.addRequestProperty("x-tag", "b");
        connection.setRequestProperty("accept", "*/*");
        // The tests run in a zone off GMT (pom.xml).
        connection.setIfModifiedSince(0);
        // Lookup ignores case and returns the first of the two X-Tag values.
        assertEquals("a", connection.getRequestProperty("X-TAG"));
        connection.getResponseCode();
        assertEquals("send X-Tag: a\r\nx-tag: b\r\naccept: */*\r\n"
                + "If-Modified-Since: Thu, 01 Jan 1970 00:00:00 GMT\r\n|", internet.last().log.get(1));
    }

    @Test
    public void getWithOutputSendsABufferedPost() throws IOException {
        internet.respond(ok(""));
        HttpURLConnection connection = open("http://example.test/form");
        // Without a streaming mode the output is buffered and sent whole with the send, with a
        // computed Content-Length: 3, and the verb becomes POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write("a=1".getBytes());
        assertEquals(200, connection.getResponseCode());
        assertEquals(asList("POST /form", "send Content-Length: 3\r\n|a=1"), internet.last().log);
    }

    @Test
    public void fixedLengthBodyIsStreamedBetweenSendAndEnd() throws IOException {
        internet.respond(ok(""));
        HttpURLConnection connection = streaming("http://example.test/up", 3);
        connection.getOutputStream().write("abc".getBytes());
        assertEquals(200, connection.getResponseCode());
        // Fixed-length mode adds Content-Length as its own header, then sendEx, a direct write and
        // end; the response is taken only at end.
        assertEquals(asList("POST /up", "add Content-Length: 3", "sendEx", "write abc", "end"), internet.last().log);
        assertEquals(NO_UI, internet.last().flags);
    }

    @Test
    public void fixedLengthBodyShortOfItsLengthFails() throws IOException {
        HttpURLConnection connection = streaming("http://example.test/up", 5);
        connection.getOutputStream().write("abc".getBytes());
        // Three of five declared bytes were written, so finishing the request fails.
        assertThrows(IOException.class, connection::getResponseCode);
    }

    @Test
    public void fixedLengthChallengeDisconnectsAndTheRetryReplaysTheCredentials() throws IOException {
        authenticateAs("user");
        internet.respond(challenge(401, 40, "Basic realm=\"r\""), ok(""));
        HttpURLConnection connection = streaming("http://example.test/up", 3);
        connection.getOutputStream().write("abc".getBytes());
        // A streamed body cannot be resent, so the 401 surfaces as HttpRetryException carrying the
        // code; writing again and asking again sends a second request whose option 28 holds the
        // user.
        HttpRetryException retry = assertThrows(HttpRetryException.class, connection::getResponseCode);
        assertEquals(401, retry.responseCode());

        connection.getOutputStream().write("abc".getBytes());
        assertEquals(200, connection.getResponseCode());
        assertEquals(2, internet.requests.size());
        assertEquals("user", internet.last().options.get(28));

        // Another host replays the proxy password, but not the one its server never asked for.
        internet.respond(challenge(407, 41, "Basic realm=\"p\""), ok(""));
        // Length 0 still counts as fixed-length streaming, so the 407 also ends in
        // HttpRetryException before the retry succeeds.
        connection = streaming("http://other.test/up", 0);
        assertThrows(HttpRetryException.class, connection::getResponseCode);
        assertEquals(200, connection.getResponseCode());
        assertEquals("user", internet.last().options.get(43));
        assertNull(internet.last().options.get(28));
    }

    @Test
    public void httpsHandlerAsksForASecureRequestWithoutCacheWrite() throws IOException {
        internet.respond(ok(""));
        HttpURLConnection connection = new NativeHttpURLConnection(
                new com.fenralia.platform.connectors.protocol.https.Handler(), new URL("https://example.test/up"),
                null, internet);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(0);
        assertEquals(200, connection.getResponseCode());
        assertEquals(asList("example.test:443"), internet.connects);
        // The https handler uses port 443 and sets two more flag bits beside NO_UI.
        assertEquals(0x800000 | NO_UI | 0x4000000, internet.last().flags);
    }

    @Test
    public void socksProxyIsRefusedAndAnHttpProxyIsUsed() throws IOException {
        URL url = new URL("http://example.test/");
        InetSocketAddress address = InetSocketAddress.createUnresolved("proxy.test", 1080);
        // SOCKS proxies are refused when the connection is opened, and usingProxy is true only for
        // an HTTP proxy, not NO_PROXY.
        assertThrows(UnsupportedOperationException.class,
                () -> handler.openConnection(url, new Proxy(Proxy.Type.SOCKS, address)));
        assertTrue(new NativeHttpURLConnection(handler, url, new Proxy(Proxy.Type.HTTP, address), internet).usingProxy());
        assertFalse(new NativeHttpURLConnection(handler, url, Proxy.NO_PROXY, internet).usingProxy());
    }

    @Test
    public void errorStatusesBecomeTheirExceptions() throws IOException {
        // 404 becomes FileNotFoundException with the URL as message, 408 and 504 become
        // SocketTimeoutException, and 500 a plain IOException with the status text; exact class
        // checks rule out subclasses.
        IOException notFound = failure(404, "Not Found");
        assertEquals(FileNotFoundException.class, notFound.getClass());
        assertEquals("http://example.test/x", notFound.getMessage());
        assertEquals(SocketTimeoutException.class, failure(408, "Request Timeout").getClass());
        assertEquals(SocketTimeoutException.class, failure(504, "Gateway Timeout").getClass());
        IOException serverError = failure(500, "Server Error");
        assertEquals(IOException.class, serverError.getClass());
        assertEquals("Server Error", serverError.getMessage());
    }

    @Test
    public void proxyAndServerChallengesAreAnsweredAndSentAgain() throws IOException {
        authenticateAs("user");
        // Proxy challenge first, then server: asked shows one question per challenge, typed PROXY
        // and SERVER with the realm as prompt, and the last request carries both user and password
        // pairs.
        internet.respond(challenge(407, 41, "Basic realm=\"p\""), challenge(401, 40, "Basic realm=\"r\""), ok("in"));
        HttpURLConnection connection = open("http://example.test/");
        assertEquals(200, connection.getResponseCode());
        assertEquals(asList("PROXY Basic p", "SERVER Basic r"), asked);
        ScriptedRequest request = internet.last();
        // The open line plus three sends: resends after a challenge reuse the same request handle
        // instead of opening a new one.
        assertEquals(4, request.log.size());
        assertEquals("user", request.options.get(43));
        assertEquals("secret", request.options.get(44));
        assertEquals("user", request.options.get(28));
        assertEquals("secret", request.options.get(29));
    }

    @Test
    public void challengeWithoutCredentialsFails() throws IOException {
        // A null answer from the Authenticator leaves the 401 unanswered, which surfaces as
        // ProtocolException.
        authenticateAs(null);
        internet.respond(challenge(401, 40, "Basic realm=\"r\""));
        assertThrows(ProtocolException.class, open("http://example.test/")::getResponseCode);
    }

    @Test
    public void thirdChallengeInARowEndsTheSends() throws IOException {
        authenticateAs("user");
        // Three 401s in a row: the log holds the open line plus exactly three sends, so no fourth
        // send is tried; it would fail anyway, because only three responses are queued.
        for (int i = 0; i < 3; i++) {
            internet.respond(challenge(401, 40, "Basic realm=\"r\""));
        }
        assertThrows(ProtocolException.class, open("http://example.test/")::getResponseCode);
        assertEquals(4, internet.last().log.size());
    }

    @Test
    public void optionsGiveFlagsAndTimeoutsAndDisconnectOpensNewHandles() throws IOException {
        internet.respond(ok(""), ok(""));
        HttpURLConnection connection = open("http://example.test:8080/");
        connection.getResponseCode();
        assertEquals(NO_UI, internet.last().flags);
        // With no timeouts set, options 2 and 6 are still set, to -1.
        assertEquals(-1, internet.last().options.get(2));
        assertEquals(-1, internet.last().options.get(6));

        // After disconnect the next getResponseCode connects again and opens a new request, so
        // settings changed in between take effect: turning off redirects and caches adds two flag
        // bits, and the timeouts arrive as options 2 and 6.
        connection.disconnect();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.getResponseCode();
        assertEquals(asList("example.test:8080", "example.test:8080"), internet.connects);
        assertEquals(2, internet.requests.size());
        assertEquals(NO_UI | 0x200000 | 0x80000000, internet.last().flags);
        assertEquals(5000, internet.last().options.get(2));
        assertEquals(7000, internet.last().options.get(6));
    }

    @Test
    public void offWindowsTheJdkHandlerServes() throws IOException {
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so no other test can
        // install a factory. Here getInstance is null, NativeURL returns the JDK's
        // HttpURLConnection, and the http Handler gives flags 0 for an https URL.
        assertNull(NativeHttpURLStreamHandler.getInstance());
        URL.setURLStreamHandlerFactory(new NativeURLStreamHandlerFactory());
        URLConnection connection = NativeURL.openConnection(new URL("http://example.test/"));
        assertTrue(connection instanceof HttpURLConnection);
        assertFalse(connection instanceof NativeHttpURLConnection);
        NativeHttpURLStreamHandler http = new com.fenralia.platform.connectors.protocol.http.Handler();
        assertEquals(0, http.resolveRequestFlags(new URL("https://example.test/")));
    }

    private HttpURLConnection open(String url) throws IOException {
        // Null proxy; the scripted internet replaces the native handle.
        return new NativeHttpURLConnection(handler, new URL(url), null, internet);
    }

    private HttpURLConnection streaming(String url, int length) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(length);
        return connection;
    }

    private IOException failure(int code, String text) throws IOException {
        internet.respond(new Response(code, text, ""));
        // getInputStream is where an error status is turned into an exception.
        return assertThrows(IOException.class, open("http://example.test/x")::getInputStream);
    }

    private void authenticateAs(final String user) {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The prompt is the challenge realm, so a server challenge with realm r records
                // "SERVER Basic r".
                asked.add(getRequestorType() + " " + getRequestingScheme() + " " + getRequestingPrompt());
                return (user == null) ? null : new PasswordAuthentication(user, "secret".toCharArray());
            }
        });
    }

    private static Response ok(String body) {
        return new Response(200, "OK", body);
    }

    private static Response challenge(int code, int infoLevel, String field) {
        // Status code plus the challenge under the given info level; these tests use 40 for server
        // and 41 for proxy challenges.
        return new Response(code, "Authentication Required", "").with(infoLevel, field);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4];
        // A 4-byte buffer makes the 11-byte body arrive over three reads, checking the stream
        // across chunk boundaries.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
