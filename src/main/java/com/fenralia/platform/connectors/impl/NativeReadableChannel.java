/*
 * Adapts a RequestHandle's readFile to a ReadableByteChannel, reading into the free part of the
 * caller's buffer and reporting end of stream as -1.
 */
package com.fenralia.platform.connectors.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * Native readable channel
 * 
 */
public class NativeReadableChannel implements ReadableByteChannel {
    private final RequestHandle hFile;

    private boolean closed;

    public NativeReadableChannel(RequestHandle hFile) {
        this.hFile = hFile;
    }

    @Override
    public synchronized void close() throws IOException {
        // Only marks the channel closed; the RequestHandle is left as is.
        closed = true;
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    @Override
    public synchronized int read(ByteBuffer dst) throws IOException {
        ensureOpen();
        if (!dst.hasRemaining()) {
            return 0;
        }
        // A slice makes index 0 line up with dst's position, and dst's own position is then moved
        // here by the count read.
        ByteBuffer buffer = (dst.position() > 0) ? dst.slice() : dst;
        int length = hFile.readFile(buffer, buffer.remaining());
        if (length > 0) {
            dst.position(dst.position() + length);
            return length;
        } else {
            // Zero or fewer bytes is taken as end of stream.
            return -1;
        }
    }

    /**
     * Safety
     */
    private void ensureOpen() throws IOException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
    }
}
