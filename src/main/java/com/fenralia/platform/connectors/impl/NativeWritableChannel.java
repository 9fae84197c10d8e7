/*
 * Adapts a RequestHandle's writeFile to a WritableByteChannel, sending the unread part of the
 * caller's buffer and advancing its position by what was written.
 */
package com.fenralia.platform.connectors.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

/**
 * Native writable channel
 * 
 */
public class NativeWritableChannel implements WritableByteChannel {
    private final RequestHandle hFile;

    private boolean closed;

    public NativeWritableChannel(RequestHandle hFile) {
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
    public synchronized int write(ByteBuffer src) throws IOException {
        ensureOpen();
        if (!src.hasRemaining()) {
            return 0;
        }
        // Slicing lines index 0 up with src's position; src is then advanced by the count
        // returned.
        ByteBuffer buffer = (src.position() > 0) ? src.slice() : src;
        int length = hFile.writeFile(buffer, buffer.remaining());
        if (length > 0) {
            src.position(src.position() + length);
            return length;
        } else {
            // Unlike the read side, a zero-byte native write is an error, not a 0 return.
            throw new IOException("No bytes written");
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
