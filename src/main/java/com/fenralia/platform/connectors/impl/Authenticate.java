package com.fenralia.platform.connectors.impl;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility to parse the WWW-Authenticate or Proxy-Authenticate header.
 */
public class Authenticate {

    /**
     * Scheme name (case-sensitive)
     */
    private String scheme;

    /**
     * Parameters, in insertion order
     */
    private final Map<String, String> params;

    /**
     * Public view of parameters
     */
    private final Map<String, String> unmodifiableParams;

    /**
     * Create a new Authenticate from a header String
     */
    public Authenticate(CharSequence input) throws IOException {
        // Keeps parameters in header order; a repeated key keeps its first position but takes the
        // last value.
        params = new LinkedHashMap<String, String>();
        // This is a live read-only view of params, so entries added later by parse() show through
        // it.
        unmodifiableParams = Collections.unmodifiableMap(params);
        parse(new HeaderScanner(input));
    }

    /**
     * The auth scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * The parameters, in insertion order
     */
    public Map<String, String> getParams() {
        return unmodifiableParams;
    }

    /**
     * Render to a string with the proper syntax
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(scheme);
        // The first parameter gets a space and no comma.
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                buffer.append(',');
            }
            buffer.append(' ');

            String key = entry.getKey();
            String value = entry.getValue();
            buffer.append(key);
            // A parameter parsed without '=' has a null value and renders as the bare key.
            if (value == null) {
                continue;
            }
            buffer.append('=');
            // An algorithm value is written unquoted unless it contains a quote. Every other
            // value is quoted with embedded quotes escaped: a"b becomes "a\"b".
            if (key.equals("algorithm") && value.indexOf('"') < 0) {
                buffer.append(value);
            } else {
                buffer.append('"');
                buffer.append(value.replace("\"", "\\\""));
                buffer.append('"');
            }
        }
        return buffer.toString();
    }

    /**
     * Parse input string
     */
    private void parse(HeaderScanner scanner) throws IOException {
        scanner.space();
        // An empty header, or one that starts with a separator such as '"', has no scheme token.
        scheme = scanner.token();
        if (scheme == null) {
            throw new ProtocolException("auth-scheme required");
        }
        for (;;) {
            scanner.space();
            String key = scanner.token();
            if (key == null) {
                break;
            }
            scanner.space();
            String value = null;
            if (scanner.accept('=')) {
                scanner.space();
                // A token is tried first, then a quoted-string. If neither matches, the value
                // stays null.
                value = scanner.token();
                if (value == null) {
                    value = scanner.quotedString();
                }
            }
            scanner.space();
            // The comma is optional, so "a=1 b=2" parses the same as "a=1, b=2".
            scanner.accept(',');
            // Keys are lower-cased, so callers look up "realm" whatever case the header used.
            params.put(key.toLowerCase(), value);
        }
        scanner.space();
        if (scanner.hasRemaining()) {
            // Trailing input that is not a parameter is skipped, not rejected
            scanner.unexpectedChar();
        }
    }
}
