/*
 * Tests the helper types beneath the connection. HeaderMap parsing and replacement and
 * Authenticate challenge parsing run on plain strings. The channels run against an in-memory
 * stream or a ScriptedRequest. One shared request feeds the readable-channel test through a
 * response set directly and records the writable-channel test's writes in its log. Each test pins
 * an edge case: folded header lines, unquoted and bare parameters, short or overlong bodies, and
 * reads or writes that make no progress.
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
import com.fenralia.platform.connectors.impl.Authenticate;
import com.fenralia.platform.connectors.impl.ContentLengthWritableChannel;
import com.fenralia.platform.connectors.impl.HeaderMap;
import com.fenralia.platform.connectors.impl.NativeReadableChannel;
import com.fenralia.platform.connectors.impl.NativeWritableChannel;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;

public class HeaderToolsAndChannelsTest {
    /**
     * No response queue, empty opened text and flags 0: the log therefore starts with "", and the
     * readable test must set response itself because no send ever runs.
     */
    private final ScriptedRequest request = new ScriptedRequest(null, "", 0);

    @Test
    public void headerMapParsesFoldedLinesAndReplacesEveryMatch() {
        HeaderMap map = new HeaderMap();
        // The continuation line "  b" is folded into the previous value with one space, giving "a
        // b"; get matches names case-insensitively and returns the first match, not "c".
        map.parse("HTTP/1.1 200 OK\r\nHost: h:8080\r\nX-Long: a\r\n  b\r\nx-long: c\r\n");
        assertNull(map.getKey(0));
        assertEquals("h:8080", map.get("HOST"));
        assertEquals("a b", map.get("x-long"));
        // set on "X-LONG" removes both differently spelled X-Long lines and leaves one line with
        // the new spelling; the status line prints with a null key.
        map.set("X-LONG", "d");
        assertEquals("null: HTTP/1.1 200 OK\r\nHost: h:8080\r\nX-LONG: d\r\n", map.toString());
    }

    @Test
    public void authenticateParsesAndRendersItsParameters() throws IOException {
        // Names are lowercased (Realm becomes realm), \" inside quotes unescapes, the comma
        // between nonce and algorithm may be missing, and a bare stale is kept as a parameter;
        // toString quotes realm and nonce but leaves algorithm=MD5 unquoted.
        Authenticate authenticate = new Authenticate("Digest Realm=\"a \\\"b\\\"\", nonce=n1 algorithm=MD5, stale");
        assertEquals("Digest", authenticate.getScheme());
        assertEquals(asList("realm", "nonce", "algorithm", "stale"), new ArrayList<String>(authenticate.getParams().keySet()));
        assertEquals("a \"b\"", authenticate.getParams().get("realm"));
        assertEquals("Digest realm=\"a \\\"b\\\"\", nonce=\"n1\", algorithm=MD5, stale", authenticate.toString());
    }

    @Test
    public void malformedChallengesAreRefused() {
        // A parameter with no scheme before it and an unterminated quoted value are both refused.
        assertThrows(ProtocolException.class, () -> new Authenticate("=realm"));
        assertThrows(ProtocolException.class, () -> new Authenticate("Basic realm=\"open"));
    }

    @Test
    public void contentLengthChannelPassesOnlyItsLength() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentLengthWritableChannel channel = new ContentLengthWritableChannel(Channels.newChannel(out), 3);
        ByteBuffer src = ByteBuffer.wrap("abcde".getBytes());
        // Of five bytes only the declared three pass and the buffer advances by three; writing
        // past the length fails and the stream keeps just "abc".
        assertEquals(3, channel.write(src));
        assertEquals(3, src.position());
        assertThrows(IOException.class, () -> channel.write(src));
        assertEquals("abc", out.toString());
        channel.close();
        assertFalse(channel.isOpen());

        // Closing before the three declared bytes arrive fails and leaves the channel open.
        ContentLengthWritableChannel shortChannel = new ContentLengthWritableChannel(Channels.newChannel(out), 3);
        assertThrows(IOException.class, shortChannel::close);
        assertTrue(shortChannel.isOpen());
    }

    @Test
    public void readableChannelFillsFromThePositionAndEndsOnAReadOf0() throws IOException {
        request.response = new Response(200, "OK", "xyz");
        NativeReadableChannel channel = new NativeReadableChannel(request);
        ByteBuffer dst = ByteBuffer.allocate(8);
        dst.put((byte) '>');
        // The read appends after the '>' already at position 1; once the body is drained readFile
        // returns 0, which the channel reports as -1.
        assertEquals(3, channel.read(dst));
        assertEquals(">xyz", new String(dst.array(), 0, dst.position()));
        assertEquals(-1, channel.read(dst));
        channel.close();
        assertThrows(ClosedChannelException.class, () -> channel.read(dst));
    }

    @Test
    public void writableChannelWritesFromThePositionAndFailsOnNoProgress() throws IOException {
        NativeWritableChannel channel = new NativeWritableChannel(request);
        ByteBuffer src = ByteBuffer.wrap("-ab".getBytes());
        // Skipping '-' moves the position, so only "ab" reaches writeFile.
        src.get();
        assertEquals(2, channel.write(src));
        assertEquals(asList("", "write ab"), request.log);
        // writeFile now reports 0 bytes written, and the channel turns that lack of progress into
        // an IOException.
        request.writeLimit = 0;
        assertThrows(IOException.class, () -> channel.write(ByteBuffer.wrap("c".getBytes())));
    }
}
