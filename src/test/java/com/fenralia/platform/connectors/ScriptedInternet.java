/*
 * Replaces the WinInet calls in tests. connect records host and port and returns a connect handle
 * whose httpOpenRequest builds a ScriptedRequest. Every request shares this object's responses
 * queue, so each send or end pops the next queued Response wherever it was opened. The query, read
 * and write overrides then answer from that response. Tests queue responses with respond before
 * acting and afterwards inspect connects, requests and each request's log, flags and options.
 */
package com.fenralia.platform.connectors;

import com.fenralia.platform.connectors.impl.ConnectHandle;
import com.fenralia.platform.connectors.impl.InternetHandle;
import com.fenralia.platform.connectors.impl.RequestHandle;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper, in place of WinInet: its connect and request handles answer from scripted responses
 * and record what the connection hands them. Only the methods that would call WinInet are
 * overridden.
 */
class ScriptedInternet extends InternetHandle {
    /**
     * Taken one by one by httpSendRequest and httpEndRequest.
     */
    final Deque<Response> responses = new ArrayDeque<Response>();
    /**
     * "host:port" of each connect.
     */
    final List<String> connects = new ArrayList<String>();
    /**
     * Every request opened through any connect, oldest first; last() throws
     * IndexOutOfBoundsException if none was opened.
     */
    final List<ScriptedRequest> requests = new ArrayList<ScriptedRequest>();

    ScriptedInternet respond(Response... scripted) {
        // Appends at the tail, so responses are used in the order given, across calls and across
        // requests.
        responses.addAll(Arrays.asList(scripted));
        return this;
    }

    ScriptedRequest last() {
        return requests.get(requests.size() - 1);
    }

    @Override
    public ConnectHandle connect(String lpszServerName, short nServerPort, String lpszUsername,
            String lpszPassword, int dwService, int dwFlags, IntByReference dwContext) {
        connects.add(lpszServerName + ":" + nServerPort);
        return new ConnectHandle() {
            @Override
            public RequestHandle httpOpenRequest(String lpszVerb, String lpszObjectName,
                    String lpszVersion, String lpszReferer, String[] lplpszAcceptTypes, int dwFlags,
                    IntByReference dwContext) {
                // The first log entry is verb and object name, e.g. "GET /a/b?x=1"; the flags are
                // kept for tests to compare.
                ScriptedRequest request = new ScriptedRequest(responses, lpszVerb + " " + lpszObjectName, dwFlags);
                requests.add(request);
                return request;
            }
        };
    }

    /**
     * A response: String, Integer or Date answers by HTTP_QUERY info level, and a body.
     */
    static class Response {
        /**
         * Keyed by info level: 19 holds the status code and 20 the status text.
         */
        final Map<Integer, Object> info = new HashMap<Integer, Object>();
        final ByteBuffer body;

        Response(int code, String text, String body) {
            info.put(19, code);
            info.put(20, text);
            // Encoded as UTF-8 once; reads drain this buffer, so a Response can be read through
            // only once.
            this.body = ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Replaces any value already at that level and returns this for chaining.
         */
        Response with(int infoLevel, Object value) {
            info.put(infoLevel, value);
            return this;
        }
    }

    static class ScriptedRequest extends RequestHandle {
        final Deque<Response> responses;
        final int flags;
        /**
         * The object opened, then each header added, send, write and end, in order.
         */
        final List<String> log = new ArrayList<String>();
        /**
         * Last value set for each option number, Integer or String.
         */
        final Map<Integer, Object> options = new HashMap<Integer, Object>();
        /**
         * Null until the first send or end, unless a test assigns it directly.
         */
        Response response;
        /**
         * Caps what each writeFile reports; 0 makes every write report no progress.
         */
        int writeLimit = Integer.MAX_VALUE;

        ScriptedRequest(Deque<Response> responses, String opened, int flags) {
            this.responses = responses;
            this.flags = flags;
            log.add(opened);
        }

        @Override
        public boolean setOptionNumber(int dwOption, int value) {
            options.put(dwOption, value);
            return true;
        }

        @Override
        public boolean setOptionString(int dwOption, String value) {
            options.put(dwOption, value);
            return true;
        }

        @Override
        public void addRequestHeader(String name, String value, int dwModifiers) {
            log.add("add " + name + ": " + value);
        }

        @Override
        public void httpSendRequest(String lpszHeaders, Buffer lpOptional, int dwOptionalLength) {
            // The body is taken from the backing array's offset for dwOptionalLength bytes, not
            // from the buffer's position.
            String body = (lpOptional == null) ? "" : text((ByteBuffer) lpOptional, dwOptionalLength);
            log.add("send " + lpszHeaders + "|" + body);
            // Throws NoSuchElementException when the script has run out, which fails the test.
            response = responses.remove();
        }

        @Override
        public void httpSendRequestEx(Pointer lpBuffersIn, Pointer lpBuffersOut, int dwFlags,
                IntByReference dwContext) {
            log.add("sendEx");
        }

        @Override
        public void httpEndRequest(Pointer lpBuffersOut, int dwFlags, IntByReference dwContext) {
            log.add("end");
            response = responses.remove();
        }

        @Override
        public String httpQueryInfoString(int dwInfoLevel, IntByReference lpdwIndex) {
            return answer(String.class, dwInfoLevel);
        }

        @Override
        public Integer httpQueryInfoNumber(int dwInfoLevel, IntByReference lpdwIndex) {
            return answer(Integer.class, dwInfoLevel);
        }

        @Override
        public Date httpQueryInfoDate(int dwInfoLevel, IntByReference lpdwIndex) {
            return answer(Date.class, dwInfoLevel);
        }

        /**
         * Like the native call, fills the buffer from its start and leaves its position alone.
         */
        @Override
        public int readFile(Buffer lpBuffer, int dwNumberOfBytesToRead) {
            // Writes at absolute indexes from 0 while advancing the body; once it is drained the
            // method returns 0, which ends readers.
            int length = Math.min(dwNumberOfBytesToRead, response.body.remaining());
            for (int i = 0; i < length; i++) {
                ((ByteBuffer) lpBuffer).put(i, response.body.get());
            }
            return length;
        }

        @Override
        public int writeFile(Buffer lpBuffer, int dwNumberOfBytesToWrite) {
            // With writeLimit 0 a one-byte write returns 0 and logs "write " with empty text.
            int length = Math.min(dwNumberOfBytesToWrite, writeLimit);
            log.add("write " + text((ByteBuffer) lpBuffer, length));
            return length;
        }

        private <T> T answer(Class<T> type, int infoLevel) {
            Object value = response.info.get(infoLevel);
            // A missing level or one of another type gives null, e.g. a String query for level 19,
            // which holds an Integer.
            return type.isInstance(value) ? type.cast(value) : null;
        }

        private static String text(ByteBuffer buffer, int length) {
            return new String(buffer.array(), buffer.arrayOffset(), length, StandardCharsets.UTF_8);
        }
    }
}
