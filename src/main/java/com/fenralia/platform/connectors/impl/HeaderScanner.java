/*
 * Scans one header value left to right with a CharBuffer cursor over the input, offering small
 * steps (skip whitespace, read a token, read a quoted-string, take or require one character) that
 * a parser calls in grammar order. Each step peeks with mark() and reset() so a character that
 * does not fit is left for the next step. token and quotedString share one StringBuilder and
 * return copies of it. Errors are built, not thrown, by the factory methods, which put the whole
 * input in the message.
 */
package com.fenralia.platform.connectors.impl;

import java.io.IOException;
import java.net.ProtocolException;
import java.nio.CharBuffer;
import java.text.MessageFormat;

/**
 * Efficient header scanner
 * 
 */
public class HeaderScanner {
    private final StringBuilder buffer;
    private final CharSequence input;
    /**
     * Cursor shared by all steps; mark() is set before each character, so reset() only undoes the
     * last get().
     */
    private final CharBuffer state;

    public HeaderScanner(CharSequence input) {
        buffer = new StringBuilder();
        this.input = input;
        state = CharBuffer.wrap(input);
    }

    /**
     * Whether any characters are remaining
     */
    public boolean hasRemaining() {
        return state.hasRemaining();
    }

    /**
     * Skip whitespace characters
     */
    public boolean space() {
        boolean accepted = false;
        while (state.hasRemaining()) {
            state.mark();
            if (!Character.isWhitespace(state.get())) {
                state.reset();
                break;
            }
            accepted = true;
        }
        return accepted;
    }

    /**
     * Read a token
     */
    public String token() {
        // Reads the longest run of characters that are neither separators nor controls; non-ASCII
        // characters count as token characters. An empty run gives null with the cursor unmoved.
        buffer.setLength(0);
        while (state.hasRemaining()) {
            state.mark();
            char ch = state.get();
            if (isSeparator(ch) || isCTL(ch)) {
                state.reset();
                break;
            }
            buffer.append(ch);
        }
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        return null;
    }

    /**
     * Read a quoted-string
     */
    public String quotedString() throws IOException {
        // Without an opening quote the cursor stays put and null lets the caller try something
        // else.
        if (!accept('"')) {
            return null; // Not a quoted-string
        }
        buffer.setLength(0);
        while (state.hasRemaining()) {
            state.mark();
            char ch = state.get();
            // An escaped character is taken as is, even a quote or control, so the input "a\"b"
            // yields a"b. A backslash as the last character is kept, and expect then fails at end
            // of input.
            if (ch == '\\' && state.hasRemaining()) {
                // Backslash means the next character must be literal
                ch = state.get();
            } else if (ch == '"') {
                // The closing quote is pushed back so expect below consumes it; if input ends
                // first, expect reports end of line.
                state.reset();
                break;
            } else if (isCTL(ch)) {
                // Ok to use reset() like this as long as unexpectedChar() is
                // called right away
                state.reset();
                throw unexpectedChar();
            }
            buffer.append(ch);
        }
        expect('"');
        return buffer.toString();
    }

    /**
     * Consume the given character if it comes next
     */
    public boolean accept(int ch) {
        if (!state.hasRemaining()) {
            return false;
        }
        state.mark();
        if (state.get() != ch) {
            state.reset();
            return false;
        }
        return true;
    }

    /**
     * Require the given character to come next
     */
    public void expect(int ch) throws IOException {
        if (!accept(ch)) {
            // A wrong character and the end of input give different errors; expectedChar needs a
            // character left to read.
            if (state.hasRemaining()) {
                throw expectedChar(ch);
            } else {
                throw unexpectedEOL();
            }
        }
    }

    // ------------------------------------------------------------
    // Error push-backs
    // ------------------------------------------------------------

    /**
     * Unexpected end-of-line error
     */
    public IOException unexpectedEOL() {
        return new ProtocolException(MessageFormat.format(
                "Unexpected end of line in ''{0}''", input));
    }

    /**
     * Unexpected character error
     */
    public IOException unexpectedChar() {
        // state.get() consumes the character shown, so this must be called while one remains, or a
        // BufferUnderflowException is thrown instead.
        return new ProtocolException(MessageFormat.format(
                "Unexpected char ''{0}'' in ''{1}''", state.get(), input));
    }

    /**
     * Expected character error
     */
    public IOException expectedChar(int ch) {
        return new ProtocolException(MessageFormat.format(
                "Expected char ''{0}'' but got char ''{1}'' in ''{2}''", (char) ch,
                state.get(), input));
    }

    // ------------------------------------------------------------
    // Token Grammar
    // ------------------------------------------------------------
    // token = 1*<any CHAR except CTLs or separators>"
    // separators: ( " ) < > @ , ; : \ / [ ] ? = { } <space><tab>
    // CTL: 0-31 && 127
    // ------------------------------------------------------------

    private static boolean isSeparator(int ch) {
        switch (ch) {
        case '"':
        case '(':
        case ')':
        case '@':
        case '<':
        case '>':
        case ',':
        case ';':
        case ':':
        case '\\':
        case '/':
        case '[':
        case ']':
        case '?':
        case '=':
        case '{':
        case '}':
        case ' ':
        case '\t':
            return true;

        default:
            return false;
        }
    }

    private static boolean isCTL(int ch) {
        return (ch >= 0 && ch <= 0x1f) || ch == 0x7f;
    }
}
