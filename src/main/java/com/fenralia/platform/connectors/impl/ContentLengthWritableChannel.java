/*
 * Wraps a writable channel and caps the bytes written through it at a fixed Content-Length,
 * counting them in actualLength and refusing to close while the count falls short.
 */
package com.fenralia.platform.connectors.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * A writable channel with Content-Length checks
 * 
 */
public class ContentLengthWritableChannel implements WritableByteChannel {
    private final WritableByteChannel channel;
    private final int contentLength;
    private int actualLength;

    public ContentLengthWritableChannel(WritableByteChannel channel,
            int contentLength) {
        if (channel == null) {
            throw new NullPointerException();
        }
        if (contentLength < 0) {
            throw new IllegalArgumentException();
        }
        this.channel = channel;
        this.contentLength = contentLength;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public synchronized void close() throws IOException {
        // The throw comes before channel.close(), so a short body leaves the wrapped channel open;
        // once that channel is closed, close() passes straight through.
        if (isOpen() && contentLength != actualLength) {
            throw new IOException("Content-Length remaining");
        }
        channel.close();
    }

    @Override
    public synchronized int write(ByteBuffer src) throws IOException {
        ByteBuffer buffer = src;
        // A write larger than what is left is cut to a slice; e.g. contentLength 10, actualLength
        // 7 and src with 5 bytes remaining writes at most 3.
        int remaining = contentLength - actualLength;
        if (remaining < src.remaining()) {
            if (remaining <= 0) {
                throw new IOException("Content-Length exceeded");
            }
            buffer = src.slice();
            buffer.limit(remaining);
        }
        int length = channel.write(buffer);
        if (length > 0) {
            actualLength += length;
            if (buffer != src) {
                // The slice keeps its own position, so src is advanced by hand.
                src.position(src.position() + length);
            }
            return length;
        }
        // Give up
        return 0;
    }
}
